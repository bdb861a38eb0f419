/*
 * Runs one background step thread for the panels. About every 50 ms, unless paused, it advances
 * each registered Steppable and then calls repaint. Panels and animations are kept in two Vectors
 * that any thread may change. The step thread and getPaintables copy them under the Vector's own
 * lock, which is the same lock Vector's methods use, so a change made during a step takes effect
 * on the next one.
 */
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the panels and runs the step thread: about every 50 ms, unless paused, each animation is
 * advanced and the screen repainted.
 */
public abstract class SyncController implements PanelHost, Runnable {
    private static final long STEP_MS = 50;
    protected MIDlet midlet;
    private final Vector paintables = new Vector();
    private final Vector animations = new Vector();
    /**
     * Both flags are volatile because other threads write them while the step thread reads them.
     */
    private volatile boolean paused = false;
    private volatile boolean running = false;

    public void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The step thread sees the flag only after its current sleep, so it ends up to one step later.
     */
    public void shutdown() {
        running = false;
    }

    /**
     * Runs the command with the given label.
     */
    public abstract void execute(String command);

    protected abstract void repaint();

    public void attach(Paintable p) {
        paintables.addElement(p);
    }

    public void animate(Steppable s) {
        animations.addElement(s);
    }

    public void detach(Paintable p) {
        paintables.removeElement(p);
    }

    public void stopAnimation(Steppable s) {
        animations.removeElement(s);
    }

    /**
     * Returns a snapshot so callers can iterate while panels are attached or detached.
     */
    Paintable[] getPaintables() {
        synchronized (paintables) {
            Paintable[] result = new Paintable[paintables.size()];
            paintables.copyInto(result);
            return result;
        }
    }

    public void run() {
        while (running) {
            if (!paused) {
                Steppable[] steps;
                synchronized (animations) {
                    steps = new Steppable[animations.size()];
                    animations.copyInto(steps);
                }
                for (int i = 0; i < steps.length; i++) {
                    // The result is ignored; an animation keeps being stepped until stopAnimation
                    // removes it.
                    steps[i].advanceScroll();
                }
                repaint();
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread at once, whatever the running flag says.
                return;
            }
        }
    }
}
