package com.alralia;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.model.AppSettings;
import com.google.firebase.FirebaseApp;
import app.theme.AppVersionHolder;
import app.theme.InstallationState;
import com.alralia.activity.UnificadaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stub.CenterServer;

/**
 * Base of the tests that run the app's screens against the server stand-in: a fresh server with
 * its seed data for every test, the app's global state as at a first start, automatic time on.
 */
public abstract class AppCase {
    private static final Map<Field, Object> INITIAL = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[]{InstallationState.class, AppVersionHolder.class, UnificadaActivity.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        INITIAL.put(f, f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
    }

    protected CenterServer server;

    /** A later start of the app: the stored preferences and files, the app's static state as at start. */
    protected static void newProcess() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : INITIAL.entrySet())
            e.getKey().set(null, e.getValue() instanceof List ? new ArrayList<>() : e.getValue());
    }

    @Before
    public void startServer() throws Exception {
        newProcess();
        // library singletons that outlive a test: the snackbar queue and FileProvider's folder roots
        Field bars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        bars.setAccessible(true);
        bars.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // what the manifest's FirebaseInitProvider does on a device (Robolectric starts no providers)
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        server = CenterServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The state the app reaches after choosing centre 100, downloading its configuration and
     * logging in (through the app's own login call): for tests of the screens behind the login.
     */
    protected void signIn(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        InstallationState.init(app);
        InstallationState.setInstallationId(100);
        AppSettings config = new AppSettings();
        config.fromJson(server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion"));
        InstallationState.saveConfig(config);
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("UsuarioRecordado", email).commit();
        assertTrue("login of " + email, InstallationState.login(password));
    }

    /** Runs the main looper (and its clock) until the condition holds; background work runs meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** Saves a PNG of the screen under target/screenshots when run with native graphics. */
    public static void screenshot(Activity activity, String name) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")))
            return;
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
