/**
 * A value that moves linearly from one number to another over a time in milliseconds.
 */
public class Tween {
    private final int from;
    private final int to;
    private final long duration;
    private long startTime;

    private Tween(int from, int to, long duration) {
        this.from = from;
        this.to = to;
        this.duration = duration;
    }

    public static Tween create(int from, int to, long durationMs) {
        return new Tween(from, to, durationMs);
    }

    /**
     * Has to run before getValue or isFinished, which measure elapsed time from startTime.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    public int getValue() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= duration) {
            return to;
        }
        // Interpolates in long arithmetic so the product can't overflow. From 0 to 100 over 200
        // ms, 50 ms in gives 0 + 100*50/200 = 25.
        return from + (int) ((to - from) * elapsed / duration);
    }
}
