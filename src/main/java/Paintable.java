/**
 * Something that the canvas paints on each repaint while it is attached.
 */
public interface Paintable {
    public void paint(GraphicsWrapper g);
}
