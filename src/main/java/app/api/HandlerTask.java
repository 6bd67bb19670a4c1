package app.api;

/**
 * Work the caller waits for: prepare() runs on a worker thread while the calling (UI) thread
 * waits, then onComplete() runs on the calling thread, so execute() returns with the outcome set.
 */
public abstract class HandlerTask {

    public abstract void prepare();

    public abstract void onComplete();

    public void execute() {
        Thread worker = new Thread(this::prepare);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        onComplete();
    }
}
