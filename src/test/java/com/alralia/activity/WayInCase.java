/*
 * Test helpers for the launcher screens: activities are built and resumed through Robolectric, the
 * set-up fragment is found by its tag, the four-digit centre code is typed and validated, and
 * dialog buttons are pressed by label. Waiting goes through the inherited waitFor with a
 * description and a condition. Started Intents are drained from the application's shadow into a
 * per-test list, and each one is handed to the first started or wasStarted call that matches it,
 * then dropped.
 */
package com.alralia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alralia.AppCase;
import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppSettings;
import app.theme.InstallationState;
import res.ViewIds;

/** Helpers of the way-in tests: the launcher's screens, the screens started, dialogs. */
public abstract class WayInCase extends AppCase {
    /**
     * Intents drained from the shadow but not yet matched; keeping them lets a later call find a
     * screen started earlier.
     */
    private final List<Intent> started = new ArrayList<>();

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * setup takes the screen through create, start and resume, so its views and fragments exist on
     * return.
     */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static UnificadaActivity launch(Intent intent) {
        return open(UnificadaActivity.class, intent);
    }

    /** The tag of the set-up fragment the launcher shows. */
    protected static String shown(UnificadaActivity activity) {
        // null when no fragment sits in the container, as when the launcher is offline.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
        return f == null ? null : f.getTag();
    }

    protected static void showing(UnificadaActivity activity, String tag) throws InterruptedException {
        waitFor(tag, () -> tag.equals(shown(activity)));
    }

    protected static void enterCode(UnificadaActivity activity, String code) {
        // Each digit goes in its own box; for "12" the boxes get 1, 2 and two blanks, and any
        // characters past the fourth are dropped.
        int[] digits = {ViewIds.DIGIT_1, ViewIds.DIGIT_2, ViewIds.DIGIT_3, ViewIds.DIGIT_4};
        for (int i = 0; i < 4; i++)
            ((TextView) activity.findViewById(digits[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        activity.findViewById(ViewIds.VALIDATE_BUTTON).performClick();
    }

    /** The Intent of the next screen of that class started (waits for it). */
    protected Intent started(Class<?> screen) throws InterruptedException {
        return started(screen.getSimpleName(), is(screen));
    }

    protected Intent started(String what, Predicate<Intent> which) throws InterruptedException {
        Intent[] found = new Intent[1];
        // The one-slot array lets the lambda hand the taken Intent back, since a lambda cannot
        // assign a local variable.
        waitFor(what + " started", () -> (found[0] = take(which)) != null);
        return found[0];
    }

    protected boolean wasStarted(Class<?> screen) {
        return take(is(screen)) != null;
    }

    private static Predicate<Intent> is(Class<?> screen) {
        // Intents without a component, such as a store ACTION_VIEW, never match here, so they are
        // looked for with a predicate instead.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
    }

    private Intent take(Predicate<Intent> which) {
        // Drains every Intent the shadow has recorded into the buffer before searching, keeping
        // the order in which they were started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            started.add(i);
        // The first match in start order is removed and returned at once, so the loop never goes
        // on over the changed list.
        for (Intent i : started)
            if (which.test(i) && started.remove(i))
                return i;
        return null;
    }

    /** A first start: the centre code typed on the launcher and the centre downloaded; the next screen's Intent. */
    protected Intent firstStart(String code) throws InterruptedException {
        UnificadaActivity activity = launch(null);
        showing(activity, "selectorcodigocentro");
        enterCode(activity, code);
        return started(LanmebexGenericaActivity.class);
    }

    /** A centre chosen and its configuration stored, as the download leaves them (without the files). */
    protected void centreChosen(int installation) throws Exception {
        // init must come before setInstallationId; the configuration is parsed from the server's
        // own data for that centre, so no download runs.
        InstallationState.init(app());
        InstallationState.setInstallationId(installation);
        AppSettings config = new AppSettings();
        config.fromJson(server.where("installations", "IDInstalacion", installation).get(0).getJSONObject("Configuracion"));
        InstallationState.saveConfig(config);
    }

    /** The child of the list that shows the text (after a layout pass). */
    protected static View row(ViewGroup list, String text) {
        // Idling 100 ms lets the list lay out its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not shown");
    }

    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list when no dialog is showing lets callers test contains without a null check.
        return dialog == null || !dialog.isShowing() ? List.of() : texts(dialog.getWindow().getDecorView());
    }

    /** Taps the button with that label of the dialog shown. */
    protected static void press(String label) {
        // The three standard AlertDialog button ids are tried; the label compare ignores case, so
        // Aceptar also finds ACEPTAR.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            Button button = ShadowDialog.getLatestDialog().findViewById(id);
            if (button != null && button.getText().toString().equalsIgnoreCase(label)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click to its handler
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + dialogTexts());
    }
}
