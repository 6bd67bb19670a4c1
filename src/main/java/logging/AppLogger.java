package logging;

import android.util.Log;

public class AppLogger {
    private static final AppLogger LOGGER = new AppLogger("App");

    private final String tag;

    AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger getLogger() {
        return LOGGER;
    }

    public void i(String message) {
        Log.i(tag, message);
    }
}
