/*
 * Loads staff portraits into ImageViews as circular crops with a cross-fade. load looks in the
 * memory cache under a key built from the installation and the id, and on a miss queues a
 * MonitorLoadTask on a pool of five threads. The task calls downloadBitmap, which returns any
 * decodable file already cached for the picture, or else fetches a signed JSON reply holding a
 * Base64 image. It stores the image as PNG in the file cache and records the UTC download time in
 * SharedPreferences. The bitmap then goes into the memory cache, and MonitorDisplayTask draws it
 * on the handler's thread if the view still waits for the same installation-and-id key.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.res.StringIds;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

import app.theme.AppUtils;
import com.bumptech.glide.request.RequestOptions;

public class MonitorImageLoader {

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;
    /**
     * Maps each view to the installation text followed by the id of its latest request. The weak
     * keys let discarded views drop out, and the synchronized wrapper covers access from the UI
     * thread and the pool.
     */
    private final Map pendingViewKeys = Collections
            .synchronizedMap(new WeakHashMap());
    ExecutorService executor;
    /**
     * Bound to the Looper of the constructing thread, which is where every MonitorDisplayTask
     * runs.
     */
    Handler mainHandler = new Handler();
    SimpleDateFormat dateFormat;
    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public MonitorImageLoader(Context context) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.context = context;
        fileCache = new FileCache(context);
        prefs = this.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Up to five downloads run at once and may finish in any order; the key check in
        // MonitorDisplayTask keeps a late result off a view that moved on.
        executor = Executors.newFixedThreadPool(5);
        // Each new loader asks both caches to clear before first use.
        clearCaches();
    }

    // Static entry point the background task uses to download an image.
    static Bitmap fetchBitmap(MonitorImageLoader loader, String id, String idInstallation, String value, String currentValue) {
        return loader.downloadBitmap(id, idInstallation, value, currentValue);
    }

    /**
     * value is passed along but not compared here, so a memory-cache hit is shown whatever value
     * is given.
     */
    public void load(int id, int idInstallation,
                     ImageView imageView, String value) {
        String idText = Integer.toString(id);
        String installationText = Integer.toString(idInstallation);
        // Registering before the cache lookup makes any earlier download still running for this
        // view stale.
        pendingViewKeys.put(imageView, installationText + id);
        Bitmap bitmap = memoryCache.get("ImagenMonitor" + installationText + id);
        if(bitmap != null){
            imageView.setVisibility(View.VISIBLE);
            Glide.with(context).load(bitmap).apply(RequestOptions.circleCropTransform()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
        }else {
            submitLoad(idText, installationText, imageView, value);
        }
    }


    /** Forgets the view's last request, so a download still running for it is not shown there. */
    public void cancelDisplay(ImageView imageView) {
        pendingViewKeys.remove(imageView);
    }

    private void submitLoad(String id, String idInstallation, ImageView imageView, String value) {

        MonitorImageRequest imageRequest = new MonitorImageRequest(id, idInstallation, imageView, value);
        this.executor.submit(new MonitorLoadTask(imageRequest));
    }



    public void clearCaches() {
        memoryCache.clear();
        fileCache.clear();
    }

    private class MonitorImageRequest {
        public String id, idInstallation, value;
        public ImageView view;

        public MonitorImageRequest(String id, String idInstallation, ImageView view, String value) {
            this.id = id;
            this.view = view;
            this.idInstallation = idInstallation;
            this.value = value;
        }
    }

    class MonitorLoadTask implements Runnable {
        MonitorImageRequest imageRequest;

        MonitorLoadTask(MonitorImageRequest imageRequest) {
            this.imageRequest = imageRequest;
        }

        @Override
        public void run() {
            try {
                String currentValue = prefs.getString("ImagenMonitor" + imageRequest.idInstallation + imageRequest.id, "0");
                Bitmap bmp = fetchBitmap(MonitorImageLoader.this,imageRequest.id, imageRequest.idInstallation, imageRequest.value, currentValue);

                // The result is cached under the same key that load looks up.
                memoryCache.put("ImagenMonitor" + imageRequest.idInstallation + imageRequest.id, bmp);

                MonitorImageLoader.MonitorDisplayTask displayTask = new MonitorDisplayTask(bmp, imageRequest);
                mainHandler.post(displayTask);

            } catch (Throwable th) {
                // On any Throwable nothing is posted, so the view keeps whatever it showed before.
                th.printStackTrace();
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size that keeps both sides at or above 85 pixels. For example, a 170x170
     * image halves once to 85x85 (scale 2); the next halving would give 42, so the loop stops.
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
            // A missing or unreadable file ends here, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }


    class MonitorDisplayTask implements Runnable {
        Bitmap bitmap;
        MonitorImageRequest imageRequest;

        public MonitorDisplayTask(Bitmap bitmap, MonitorImageRequest imageRequest) {
            this.bitmap = bitmap;
            this.imageRequest = imageRequest;
        }

        public void run() {
            // A null bitmap leaves the view unchanged; no placeholder is drawn. A view that has since
            // asked for another picture (a recycled row) keeps that one.
            if (context != null && !((Activity) context).isFinishing() && (imageRequest.idInstallation + imageRequest.id).equals(pendingViewKeys.get(imageRequest.view))) {
                if (bitmap != null) {
                    imageRequest.view.setVisibility(View.VISIBLE);
                    Glide.with(context).load(bitmap).apply(RequestOptions.circleCropTransform()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageRequest.view);
                }
            }
        }
    }

    /**
     * Called on a pool thread. The result is the downsampled file bitmap, or null when nothing
     * usable is cached or fetched.
     */
    private Bitmap downloadBitmap(String id, String idInstallation, String value, String currentValue) {
        Bitmap bitmap = null;
        String url = "";

        File file = fileCache.fileFor("ImagenMonitor" + idInstallation + id);

        // The file's presence alone decides reuse: value and currentValue do not force a fresh
        // download here.
        if (file.exists()) {
            Bitmap fileBitmap = decodeFile(file);
            if (fileBitmap != null)
                return fileBitmap;
        }

        try {


            url = "https://" + context.getString(StringIds.staffApiHost) + "/api/staff/basicdata/" + id + "?installationid=" + idInstallation;
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            // The installation id is parsed as an int. Text that is not a number throws
            // NumberFormatException, which the catch below turns into a null result.
            String result = ApiClient.getSigned(url, Integer.parseInt(idInstallation));


            // An empty body or the literal "null" writes nothing, and only an already cached file
            // could then be returned.
            if (result != null && !result.equalsIgnoreCase("") && !result.equalsIgnoreCase("null")) {

                JSONObject object = new JSONObject(result);
                // getString throws JSONException when the reply has no "imagen" field, which ends
                // in the catch.
                String imagen = object.getString("imagen");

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

                // The stored value is the download moment in UTC, formatted as
                // yyyy-MM-dd'T'HH:mm:ss, and is written only after the file copy has finished.
                prefsEditor.putString("ImagenMonitor" + idInstallation + id, sdf.format(date));


                prefsEditor.commit();

                output.flush();
                output.close();
                bos.flush();
                bos.close();
                inputStream.close();

            }

            // Reading back through decodeFile gives fresh downloads the same downsampling as
            // cached files; when no file exists the result is null.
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


}
