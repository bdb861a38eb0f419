/**
 * A style handed to paintStyled.
 */
public interface PaintStyle {
}
