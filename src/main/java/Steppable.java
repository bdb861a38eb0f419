/**
 * An animation that the controller's step thread advances; false once it has finished.
 */
public interface Steppable {
    public boolean advanceScroll();
}
