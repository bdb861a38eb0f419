/**
 * Holds the panels: what is painted and what is animated.
 */
public interface PanelHost {
    public void detach(Paintable p);

    public void stopAnimation(Steppable s);
}
