/*
 * Robolectric tests drive the pre-login home, the password login screen and the fingerprint login
 * through their views, against the test server held by the base case. Each test checks which
 * activity an action starts, what the shared preferences keep and which server calls were logged.
 * The helpers text and logIn read and fill the login form by view id. rememberedWithAFingerprint
 * seeds the preferences and the session that both fingerprint tests start from, and shown counts
 * fragments by tag. Static state such as InstallationState.userSession and the Fingerprint
 * shadow's touch and KEYS is read between steps, so each test's assertions depend on the order of
 * its clicks.
 */
package com.alralia.activity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.res.ViewIds;
import app.theme.InstallationState;

/** The pre-login home, the password login (remember me, the silent login of a later start), the fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WayInCase {
    /**
     * The exact flags a successful login must put on the menu's intent: a new task that clears the
     * old one. Because assertEquals compares the whole int, any extra flag on the intent fails the
     * test.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * Reads the current text of a TextView on the login screen by id; an id that names another
     * kind of view fails with ClassCastException.
     */
    private static String text(FullLoginActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets email, password and remember-me, then clicks enter, because the click is what submits
     * the form. The checkbox is set explicitly on every call, so a previous call's state does not
     * carry over.
     */
    private static void logIn(FullLoginActivity screen, String email, String password, boolean remember) {
        ((TextView) screen.findViewById(ViewIds.loginUser)).setText(email);
        ((TextView) screen.findViewById(ViewIds.loginPassword)).setText(password);
        ((CheckBox) screen.findViewById(ViewIds.loginRemember)).setChecked(remember);
        screen.findViewById(ViewIds.loginEnter).performClick();
    }

    @Test
    public void thePreLoginHomeEntersAndLinksOut() throws Exception {
        LanmebexGenericaActivity home = open(LanmebexGenericaActivity.class, firstStart("100"));
        assertTrue(texts(home.findViewById(ViewIds.layout_buttons)).contains("Acceder al club")); // the centre's label
        home.findViewById(ViewIds.button_secondary).performClick(); // the public class timetable
        started(ActividadesColectivasActivityGeneral.class);
        home.findViewById(ViewIds.nav_button_first).performClick(); // sign up (forgot-password is alike)
        assertEquals("https://localhost:8443/portal/alta", started(WebViewActivity.class).getStringExtra("ir"));

        // Entering first requests the installation's data, which fills
        // InstallationState.endpointUrls. The sign-up URL is checked only after this click because
        // that request is what sets it, and the logged call carries installation 100 as its first
        // query parameter.
        home.findViewById(ViewIds.button_primary).performClick(); // Entrar: the installation's data, then the login
        started(FullLoginActivity.class);
        assertEquals("https://localhost:8443/portal/alta", InstallationState.endpointUrls.signUpUrl);
        assertTrue(server.calls.stream().anyMatch(c -> c.contains("GetDatosInstalacion?idInstalacion=100&")));

        // Back on the home asks for confirmation, and Salir must hand over to the launcher, an
        // intent with CATEGORY_HOME, rather than only close the screen.
        home.onBackPressed();
        press("Salir");
        started("the home screen", i -> i.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void unreachableInstallationDataIsNotAskedForever() throws Exception {
        centreChosen(100);
        LanmebexGenericaActivity home = open(LanmebexGenericaActivity.class, null);
        // Waiting for the adapter lets the start-up requests finish before the server stops, so
        // only the click's request meets the outage.
        waitFor("the centre list", () -> ((android.widget.ListView) home.findViewById(ViewIds.list_centros)).getAdapter() != null);
        server.stop();
        home.findViewById(ViewIds.button_primary).performClick();
        waitFor("the connection error", () -> "Error de conexión".equals(ShadowToast.getTextOfLatestToast()));
        // An invisible bar and a toast count of exactly one show the failed request was not
        // retried, and the login screen must not have been started.
        assertEquals(View.INVISIBLE, home.findViewById(ViewIds.progress_bar).getVisibility()); // no new request
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(wasStarted(FullLoginActivity.class));
    }

    @Test
    public void aRememberedLoginIsRepeatedSilentlyOnTheNextStart() throws Exception {
        // No fingerprint reader is reported, so this login involves no fingerprint step.
        Fingerprint.reader(false);
        firstStart("100");
        FullLoginActivity login = open(FullLoginActivity.class, null);
        logIn(login, "ana@example.com", "secreto1", true);
        assertEquals(NEW_TASK, started(MenuCenterActivity.class).getFlags());
        assertTrue(login.isFinishing());
        assertEquals(12, InstallationState.userSession.getPersonId());
        // A remembered login stores the password under PassRecordado and sets recordarAuto, and
        // the device id sent with it is saved on member 12's server record.
        assertEquals("secreto1", prefs().getString("PassRecordado", ""));
        assertTrue(prefs().getBoolean("recordarAuto", false));
        assertEquals("9774d56d682e549c", server.where("members", "IDPersona", 12).get(0).getString("IDDispositivo"));

        newProcess();
        // The call log is cleared after newProcess, so the contains check below can only be met by
        // a request of the second start.
        server.calls.clear();
        launch(null);
        // userSession stays null after a refused login, as the wrong-password test asserts, so its
        // appearance here shows the remembered credentials were posted during launch.
        waitFor("the silent login", () -> InstallationState.userSession != null); // before any screen
        FullLoginActivity again = open(FullLoginActivity.class, started(FullLoginActivity.class));
        assertEquals("ana@example.com", text(again, ViewIds.loginUser));
        assertEquals("secreto1", text(again, ViewIds.loginPassword));
        assertTrue(((CheckBox) again.findViewById(ViewIds.loginRemember)).isChecked());
        assertTrue(server.calls.contains("POST /api/login/GetPersonaXEmailPassword"));

        again.onBackPressed(); // to the centre's home, which stays
        open(LanmebexGenericaActivity.class, started(LanmebexGenericaActivity.class));
        // The home reached by back does not start the login screen again by itself.
        assertFalse(wasStarted(FullLoginActivity.class));
    }

    @Test
    public void aWrongPasswordOrAnUnknownMemberIsRefused() throws Exception {
        centreChosen(100);
        // A stale password is seeded so the failed login can be seen overwriting it with an empty
        // string; had the key been removed, getString would return the null default instead.
        prefs().edit().putString("PassRecordado", "antigua").commit();
        FullLoginActivity login = open(FullLoginActivity.class, null);
        logIn(login, "ana@example.com", "secreto9", true);
        assertEquals("La contraseña no es correcta", ShadowToast.getTextOfLatestToast()); // the server's message
        assertEquals("", prefs().getString("PassRecordado", null));
        logIn(login, "nadie@example.com", "secreto1", false);
        assertEquals("No se ha encontrado el usuario", ShadowToast.getTextOfLatestToast());
        // Neither refusal finishes the screen, opens the menu or leaves a session behind.
        assertFalse(login.isFinishing());
        assertFalse(wasStarted(MenuCenterActivity.class));
        assertNull(InstallationState.userSession);
    }

    /** A remembered member with a fingerprint reader, after the start-up's silent login. */
    private void rememberedWithAFingerprint(boolean consentGiven) throws Exception {
        // primeraVezHuella is stored as the negation of consentGiven: true makes the login screen
        // ask first, and false skips the question. loginWithFlag then logs in with the remembered
        // password, so the session exists before the screen opens.
        Fingerprint.reader(true);
        centreChosen(100);
        prefs().edit().putString("UsuarioRecordado", "ana@example.com").putString("PassRecordado", "secreto1")
                .putBoolean("recordarAuto", true).putBoolean("primeraVezHuella", !consentGiven).commit();
        InstallationState.loginWithFlag("secreto1", true);
    }

    @Test
    @Config(shadows = Fingerprint.class)
    public void theFingerprintOpensTheMenu() throws Exception {
        rememberedWithAFingerprint(false);

        // On this first open the consent question is shown. Answering Sí stores
        // consentimientoUsarHuella, clears primeraVezHuella and finishes the screen, which starts
        // a new login screen in its place.
        FullLoginActivity login = open(FullLoginActivity.class, null); // the first time, the member is asked
        assertTrue(dialogTexts().contains("¿Quieres usar tu huella para entrar en la aplicación?"));
        press("Sí");
        assertTrue(prefs().getBoolean("consentimientoUsarHuella", false));
        assertFalse(prefs().getBoolean("primeraVezHuella", true));
        assertTrue(login.isFinishing());

        // The restarted screen holds the fragment tagged huella above the filled password form.
        // Running the captured touch callback completes the login as a recognised finger would.
        FullLoginActivity again = open(FullLoginActivity.class, started(FullLoginActivity.class));
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("huella"));
        assertEquals("ana@example.com", text(again, ViewIds.loginUser)); // the password form below, filled in
        waitFor("the fingerprint prompt", () -> Fingerprint.touch != null);
        Fingerprint.touch.run();
        assertEquals(NEW_TASK, started(MenuCenterActivity.class).getFlags());
        assertEquals(1, Fingerprint.KEYS.size()); // the key the touch unlocked
    }

    /**
     * Counts the attached fragments that carry the tag; a count above one after recreation would
     * mean a second copy was added beside the restored one.
     */
    private static long shown(FullLoginActivity screen, String tag) {
        return screen.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count();
    }

    @Test
    @Config(shadows = Fingerprint.class)
    public void theFingerprintLoginOutlivesATurnOfTheScreen() throws Exception {
        rememberedWithAFingerprint(true);
        // Consent is already given, so no question is shown and the fingerprint prompt starts
        // during setup.
        ActivityController<FullLoginActivity> screen = Robolectric.buildActivity(FullLoginActivity.class).setup();
        waitFor("the fingerprint prompt", () -> Fingerprint.touch != null);
        // The prompt callback and a copy of the key pairs are kept before recreate, so afterwards
        // they can be compared by identity and by content.
        Runnable prompt = Fingerprint.touch;
        List<KeyPair> keys = new ArrayList<>(Fingerprint.KEYS.values());
        screen.recreate(); // the screen turns: one fingerprint login, one password form, the same key and prompt
        assertEquals(1, shown(screen.get(), "huella"));
        assertEquals(1, shown(screen.get(), "credenciales"));
        assertEquals(keys, new ArrayList<>(Fingerprint.KEYS.values()));
        assertSame(prompt, Fingerprint.touch);
        Fingerprint.touch.run(); // the prompt, still shown, answers the turned screen
        assertEquals(NEW_TASK, started(MenuCenterActivity.class).getFlags());
    }
}
