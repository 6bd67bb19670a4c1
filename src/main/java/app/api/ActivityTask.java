package app.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of a screen: prepare() runs on a worker thread, then onComplete() on the
 * activity's UI thread.
 */
public abstract class ActivityTask {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Activity activity;

    public ActivityTask(Activity activity) {
        this.activity = activity;
    }

    public abstract void prepare();

    public abstract void onComplete();

    public void execute() {
        executor.execute(() -> {
            prepare();
            activity.runOnUiThread(this::onComplete);
        });
    }
}
