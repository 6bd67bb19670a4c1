/*
 * Loads activity or place-type pictures into ImageViews. displayImage compares a per-picture
 * version string kept in SharedPreferences with the requested value: on a match it tries the
 * memory cache, and otherwise it queues a LoadTask on a single background thread. LoadTask calls
 * downloadBitmap, which reuses the cached file while the version still matches, or else fetches a
 * quoted Base64 image over HTTPS, writes it to the file cache and records the new version. The
 * bitmap goes into the memory cache and then to DisplayTask on the handler's thread. DisplayTask
 * draws it only if pendingViewKeys still ties that view to the same id, so recycled views drop
 * late results.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res.DrawableIds;
import app.res.StringIds;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import app.theme.AppUtils;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {

    /**
     * Keys are the mode prefix ("Imagen" or "ImagenPlaza") followed by the installation and the
     * id, the same keys used for the file cache and the version preferences.
     */
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * The UI thread writes this map and the worker reads it, hence the synchronized wrapper; weak
     * keys let a discarded view drop out without an explicit remove.
     */
    private final Map pendingViewKeys = Collections
            .synchronizedMap(new WeakHashMap());
    ExecutorService executor;
    /**
     * Handler() binds to the Looper of the thread that builds the loader, so construction has to
     * happen on a thread with a Looper, normally the main thread.
     */
    Handler mainHandler = new Handler();
    Context context;
    /**
     * Holds the option of the latest displayImage call and is copied into each request when it is
     * queued.
     */
    public int imageType;

    private int placeholderRes;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public ImageLoader(Context context) {
        this.context = context;
        fileCache = new FileCache(context);
        // This preferences file stores, per picture key, the version value of the last successful
        // download; "0" is read back when nothing has been stored.
        prefs = this.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // With one thread, downloads run one at a time in the order they were submitted.
        executor = Executors.newFixedThreadPool(1);
        this.placeholderRes = DrawableIds.placeholder;
        // Every new loader asks both caches to clear before first use.
        clearCaches();
    }

    // Static entry point the background task uses to download an image.
    static Bitmap downloadFromTask(ImageLoader loader, String id, String idInstallation, String value,
                                   String currentValue, ProgressBar bar, int mode) {
        return loader.downloadBitmap(id, idInstallation, value, currentValue, bar, mode);
    }

    public void load(int id, int idInstallation,
                          ImageView imageView, ProgressBar progressBar, String value, int option) {
        // The ids are passed on as decimal strings, and the placeholder last given to displayImage
        // is reused.
        displayImage(Integer.toString(id), Integer.toString(idInstallation), imageView, progressBar, value, option,
                this.placeholderRes);
    }

    public void displayImage(String id, String idInstallation,
                             ImageView imageView, ProgressBar progressBar, String value, int option, int placeholderRes) {
        // The stored placeholder becomes the default for later load calls as well as this one.
        this.placeholderRes = placeholderRes;
        Bitmap bitmap = null;
        String keyImage = "";
        String actualValue = null;
        // Only options 0 and 1 select a prefix; any other option leaves the key empty and
        // actualValue null, so the version never matches and the picture is always queued.
        switch (option) {
            case 0:
                keyImage = "Imagen";
                actualValue = prefs.getString(keyImage + idInstallation + id, "0");
                break;
            case 1:
                keyImage = "ImagenPlaza";
                actualValue = prefs.getString(keyImage + idInstallation + id, "0");
                break;
        }
        // The view is registered before any early return, so a download still running for an
        // earlier id becomes stale even when the placeholder branch is taken.
        pendingViewKeys.put(imageView, id);
        imageType = option;
        // value must not be null. For example, with "5" stored and value "5" the memory cache is
        // consulted; with value "6" the memory cache is skipped and a download is queued.
        if (value.equalsIgnoreCase(actualValue))
            bitmap = memoryCache.get(keyImage + idInstallation + id);
        else if (value.equalsIgnoreCase("null")) {
            // The literal "null" means the item has no picture: the placeholder is drawn and no
            // task is queued.
            Glide.with(context).load(this.placeholderRes).apply(RequestOptions.centerCropTransform()).into(imageView);
            return;
        }

        if (bitmap != null) {
            Glide.with(context).load(bitmap).apply(RequestOptions.centerCropTransform()).into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Reached on a version mismatch or when the memory cache has no entry for the key.
            submitLoad(id, idInstallation, imageView, progressBar, value);
        }
    }


    /** Forgets the view's last request, so a download still running for it is not shown there. */
    public void cancelDisplay(ImageView imageView) {
        pendingViewKeys.remove(imageView);
    }

    private void submitLoad(String id, String idInstallation, ImageView imageView, ProgressBar progressBar, String value) {

        // The request snapshots imageType now, so a later displayImage with another option does
        // not change this request's mode.
        ImageRequest imageRequest = new ImageRequest(id, idInstallation, imageView, progressBar, value, imageType);
        this.executor.submit(new LoadTask(imageRequest));

    }

    public void clearCaches() {
        memoryCache.clear();
        fileCache.clear();
    }

    private class ImageRequest {
        public String id, idInstallation, value;
        public ImageView view;
        public ProgressBar bar;
        public int mode;

        public ImageRequest(String id, String idInstallation, ImageView view, ProgressBar progressBar, String value, int mode) {
            this.id = id;
            this.view = view;
            this.idInstallation = idInstallation;
            this.bar = progressBar;
            this.value = value;
            this.mode = mode;
        }
    }

    class LoadTask implements Runnable {
        ImageRequest imageRequest;

        LoadTask(ImageRequest imageRequest) {
            this.imageRequest = imageRequest;
        }

        @Override
        public void run() {
            try {
                String currentValue = prefs.getString("Imagen" + imageRequest.idInstallation + imageRequest.id, "0");
                // Work is skipped only when both conditions hold. A stale request whose version
                // differs still downloads, which refreshes the file cache and the stored version
                // even though nothing will be drawn.
                if (currentValue.equalsIgnoreCase(imageRequest.value) && isRequestStale(imageRequest)) {
                    return;
                }

                Bitmap bmp = downloadFromTask(ImageLoader.this, imageRequest.id, imageRequest.idInstallation, imageRequest.value, currentValue, imageRequest.bar, imageRequest.mode);
                String key = "";
                switch (imageRequest.mode) {
                    case 0:
                        key = "Imagen";
                        break;
                    case 1:
                        key = "ImagenPlaza";
                        break;
                }


                memoryCache.put(key + imageRequest.idInstallation + imageRequest.id, bmp);

                DisplayTask displayTask = new DisplayTask(bmp, imageRequest);
                // Drawing is posted to mainHandler because views may only be touched on the thread
                // that owns them.
                mainHandler.post(displayTask);

            } catch (Throwable th) {
                // Any Throwable ends the task without posting a DisplayTask, so the view and
                // progress bar stay as they were.
                th.printStackTrace();
            }
        }
    }


    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size so that neither side falls below 85 pixels.
     */
    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            int REQUIRED_SIZE = 85;
            int width_temp = o.outWidth;
            int height_temp = o.outHeight;
            int scale = 1;
            // For example, a 400x300 image halves once to 200x150 (scale 2); the next halving
            // would give 75 for the height, so the loop stops and the image is decoded at about
            // 200x150.
            while (true) {
                if (width_temp / 2 < REQUIRED_SIZE
                        || height_temp / 2 < REQUIRED_SIZE)
                    break;
                width_temp /= 2;
                height_temp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest imageRequest;

        public DisplayTask(Bitmap bitmap, ImageRequest imageRequest) {
            this.bitmap = bitmap;
            this.imageRequest = imageRequest;
        }

        private void hideProgressBar() {
            if (imageRequest.bar != null) {
                imageRequest.bar.setVisibility(View.GONE);
            }
        }

        /**
         * The progress bar is hidden before the staleness check, so it disappears even when the
         * bitmap is not drawn. context must be an Activity for the cast to succeed.
         */
        public void run() {
            ((Activity) context).runOnUiThread(() -> hideProgressBar());
            // A view that has since asked for another image (a recycled row) keeps that one.
            if (context != null && !((Activity) context).isFinishing() && !isRequestStale(imageRequest)) {
                try {
                    if (bitmap != null) {
                        imageRequest.view.setVisibility(View.VISIBLE);
                        imageRequest.view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        Glide.with(context.getApplicationContext()).load(bitmap).apply(RequestOptions.centerCropTransform()).into(imageRequest.view);
                    } else {
                        // A null bitmap, meaning the download or decode failed, shows an icon
                        // built by AppUtils instead of placeholderRes.
                        Bitmap placeholder = AppUtils.convertToBitmap(AppUtils.loadIcon(0, context.getResources(), context));
                        Glide.with(context.getApplicationContext()).load(placeholder).apply(RequestOptions.centerCropTransform()).into(imageRequest.view);
                    }

                } catch (Exception ex) {
                    // String.valueOf turns a null exception message into the text "null" so the
                    // log call still gets a string.
                    Log.e("GLIDE", String.valueOf(ex.getMessage()));
                }
            }
        }
    }

    /**
     * A request is stale when the view's entry is gone, after cancelDisplay or garbage collection,
     * or names another id. Only the id is compared: a view registered for "12" makes a request for
     * "7" stale.
     */
    boolean isRequestStale(ImageRequest imageRequest) {
        String key = (String) pendingViewKeys.get(imageRequest.view);
        if (key == null || !key.equals(imageRequest.id))
            return true;
        return false;
    }

    private Bitmap downloadBitmap(String id, String idInstallation, String value, String currentValue, ProgressBar bar, int mode) {
        Bitmap bitmap = null;
        String url = null;

        String key = "";
        switch (mode) {
            case 0:
                key = "Imagen";
                break;
            case 1:
                key = "ImagenPlaza";
                break;
        }

        // The cache file name uses the same key as the memory cache and the version preferences.
        File cachedFile = fileCache.fileFor(key + idInstallation + id);

        // A decodable cached file of the same version is returned without showing progress or
        // touching the network.
        if (cachedFile.exists() && value.equalsIgnoreCase(currentValue)) {
            Bitmap fileBitmap = decodeFile(cachedFile);
            if (fileBitmap != null)
                return fileBitmap;
        }


        try {

            ((Activity) context).runOnUiThread(() -> showProgress(bar));
            switch (mode) {
                case 0:
                    url = "https://" + context.getString(StringIds.serverHost) + context.getString(StringIds.servicePath) + "ActividadesColectivas/GetImagenActividadColectiva?id=" + id + "&idInstalacion=" + idInstallation;
                    break;
                case 1:
                    url = "https://" + context.getString(StringIds.serverHost) + context.getString(StringIds.servicePath) + "ActividadesColectivas/GetImagenTipoDePlaza?id=" + id + "&idInstalacion=" + idInstallation;
                    break;
            }

            BasicHttpParams connParams = new BasicHttpParams();
            // Both the connect and the read timeout are 200000 ms, that is 200 seconds.
            HttpConnectionParams.setConnectionTimeout(connParams, 200000);
            HttpConnectionParams.setSoTimeout(connParams, 200000);
            DefaultHttpClient client = new DefaultHttpClient(connParams);
            HttpGet get = new HttpGet(url);

            BasicResponseHandler handler = new BasicResponseHandler();

            File file = fileCache.fileFor(key + idInstallation + id);
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for a status of 300 or above, which ends in the catch below.
            String result = FirebasePerfHttpClient.execute(client, get, handler);

            // An empty body or the quoted "ERROR" reply writes nothing; execution then falls
            // through to reading whatever file is already cached.
            if (result != null && !result.equalsIgnoreCase("") && !result.equalsIgnoreCase("\"ERROR\"")) {

                // The response is a quoted Base64 string; drop the quotes.
                String imagen = result.substring(1, result.length() - 1);

                // Flag 0 is Base64.DEFAULT.
                byte[] decompress = Base64.decode(imagen, 0);

                Bitmap bm = BitmapFactory.decodeByteArray(decompress, 0, decompress.length);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int quality = 0;
                // PNG is lossless, so the quality argument of 0 is ignored.
                bm.compress(Bitmap.CompressFormat.PNG, quality, bos);
                byte[] bb = bos.toByteArray();

                ByteArrayInputStream inputStream = new ByteArrayInputStream(bb);


                OutputStream output = new FileOutputStream(file);
                AppUtils.copyStream(inputStream, output);

                switch (mode) {
                    case 0:
                        // The version is recorded only after the file has been written, so a
                        // failed write keeps the old version and a later call tries again.
                        prefsEditor.putString("Imagen" + idInstallation + id, value);
                        break;
                    case 1:
                        prefsEditor.putString("ImagenPlaza" + idInstallation + id, value);
                        break;
                }

                prefsEditor.commit();

                output.close();
            }

            // Reading the result back through decodeFile downsamples a fresh download the same way
            // as a cache hit. When nothing was written, an older cached file or null is returned.
            bitmap = decodeFile(file);


        } catch (Throwable ex) {
            ex.printStackTrace();
            // Out of memory clears the memory cache to free space for later requests, and null is
            // returned.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }
        return bitmap;

    }

    private static void showProgress(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
