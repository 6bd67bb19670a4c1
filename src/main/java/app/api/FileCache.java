package app.api;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images kept as files under the app's cache folder, one file per key.
 */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public File fileFor(String key) {
        return new File(cacheDir, key);
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
