package app.net.result.http;

/** A running transfer of {@link HttpTransferClient}; it can be cancelled. */
public class TransferTask {

    private volatile boolean cancelled;
    private Thread thread;

    void setThread(Thread thread) {
        this.thread = thread;
    }

    public void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
