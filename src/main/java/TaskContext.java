/**
 * The running task's state: its caller may cancel or pause it, and the file system reports its
 * progress here.
 */
public class TaskContext {
    private boolean cancelled = false;
    private boolean paused = false;
    private int progressChannel = -1;
    private int progressTotal;
    private int progressValue;

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        notifyAll();
    }

    public synchronized void checkCancel() throws RemoteFsException {
        if (cancelled) {
            throw new RemoteFsException("cancelled");
        }
    }

    /**
     * Waits while the task is paused and not cancelled.
     */
    public synchronized void checkPause() {
        while (paused && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setProgress(int channel, int total, int value) {
        progressChannel = channel;
        progressTotal = total;
        progressValue = value;
    }

    public int getProgressChannel() {
        return progressChannel;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    public int getProgressValue() {
        return progressValue;
    }
}
