/*
 * Robolectric tests drive the launcher screen, UnificadaActivity, through its start-up against the
 * server object inherited from the base case. They cover the automatic-time check, the centre
 * code, the version, configuration and image downloads, the centre list and a tapped notification.
 * Each test launches the launcher, waits for a set-up fragment tag, toast or dialog text, presses
 * dialog buttons, then checks the Intents started, the AppPrefs values, the files in the app's
 * files directory and how many logged server calls contain a fragment. Some tests edit the
 * server's JSON data in place before launching, so that its answers change.
 */
package com.alralia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;

import com.alralia.CollectiveClassesTest;
import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.theme.*;
import res.StringIds;
import res.ViewIds;

/** Start-up, the centre code, the configuration and customisation download, the centre list, a notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WayInCase {

    /**
     * Counts the logged server calls whose text contains the fragment, so 0 proves a request never
     * went out; the ampersands around a fragment such as &imagen=1& keep it from also matching
     * image 10 or 12.
     */
    private long calls(String part) {
        return server.calls.stream().filter(c -> c.contains(part)).count();
    }

    /**
     * Waits until the latest toast is exactly this text, then resets the toast record so a later
     * wait for the same text cannot pass on this one.
     */
    private static void toast(String text) throws InterruptedException {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void startUpChecksTheTimeAndTheNetworkThenShowsItsFirstScreen() throws Exception {
        // With automatic time off, the launcher stops at the date dialog before any other screen.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        UnificadaActivity first = launch(null);
        waitFor("the date dialog", () -> dialogTexts().contains("Fecha y hora"));
        press("Aceptar");
        // Pressing the button starts the system date settings for a result; the request is kept so
        // that its result can be sent back below.
        ShadowActivity.IntentForResult settings = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.intent.getAction());
        // back from the settings with automatic time on, the start-up goes on
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(first).receiveResult(settings.intent, Activity.RESULT_OK, null);
        showing(first, "selectorcodigocentro");

        first.onBackPressed(); // back asks before leaving
        assertTrue(dialogTexts().contains("¿Quieres salir de la aplicación?"));
        // Pressing back only raises the exit dialog; the activity stays alive until Salir is
        // pressed.
        assertFalse(first.isFinishing());
        press("Salir");
        assertTrue(first.isFinishing());

        // offline: nothing to show
        shadowOf(app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // With the default network inactive, the launcher shows a toast and attaches no set-up
        // fragment, so shown returns null.
        UnificadaActivity offline = launch(null);
        toast("No hay conexión a internet");
        assertNull(shown(offline));
    }

    @Test
    public void aCentreCodeDownloadsTheCentreAndItsCustomisation() throws Exception {
        // where returns the stored rows whose field has that value; the first row of centre 100 is
        // edited in place, so the change reaches the server's answers.
        JSONArray images = server.where("installations", "IDInstalacion", 100).get(0).getJSONArray("Imagenes");
        images.remove(0); // image 0 fails to come
        firstStart("100");
        // The configuration is stored as a JSON string; if it were missing, the empty default
        // would make the JSONObject constructor throw and fail the test.
        JSONObject saved = new JSONObject(prefs().getString("DatosConfiguracion", ""));
        assertEquals("Centro Deportivo Norte", saved.getString("NombreInstalacion"));
        assertEquals(1, calls("GetComprobarInstalacionApp?idInstalacion=100&"));
        // every image, the three home icons and the labels, each stored under its name (the loading background first)
        assertEquals(1 + 21 + 3, calls("GetImagenPersonalizada?idInstalacion=100&imagen="));
        for (String file : new String[]{"InicialBackground.png", "PartidosSrc.png", "Menu0_Entrar", "Menu0_Cadena", "MenuCenter.json"})
            assertTrue(file, new File(app().getFilesDir(), file).exists());
        // labels keep their accents through the app's Latin-1 reading
        assertEquals("Recargar crédito", AppUtils.getTextoEtiqueta(app(), "02002005", AppUtils.cargarTraducciones(0, app())));
        // the image that failed is marked to come again: its date (image 0 is 11th in the list) and the version
        assertEquals("0", saved.getJSONArray("FechasImagenes").getString(10));
        // With version 0 stored, the later start below asks for versionConfiguracion=0.
        assertEquals("0", saved.getString("VersionConfiguracion"));

        images.put(0); // a later start, with the centre stored: its configuration, then only that image
        assertTrue(new File(app().getFilesDir(), "MiCuentaSrc.png").delete()); // and image 6, lost since
        newProcess();
        // Clearing the log after newProcess makes every count below cover only the later start.
        server.calls.clear();
        UnificadaActivity later = launch(null);
        showing(later, "descargarconfiguracion");
        started(LanmebexGenericaActivity.class);
        // The app's version is asked once, and the market version the server gives, 1, is kept in
        // AppVersionHolder.
        assertEquals(1, calls("GET /api/apps/com.alralia/version"));
        assertEquals("1", AppVersionHolder.marketVersion);
        assertEquals(2, calls("&versionConfiguracion=0&idInstalacion=100")); // to the app's host, then to the centre's
        assertTrue(new File(app().getFilesDir(), "Logo.png").exists());
        // Only the image marked with date 0 and the one whose file was deleted are fetched again;
        // image 1, stored and in date, is not.
        assertEquals(1, calls("&imagen=0&"));
        assertEquals(1, calls("&imagen=6&"));
        assertEquals(0, calls("&imagen=1&"));
    }

    /** A chain build for centre 100: LOADING_CHAINS set and the build's centre (the shipped resources stay). */
    @Implements(Resources.class)
    public static class ChainBuild extends CollectiveClassesTest.ChainBuild {
        @Implementation
        protected CharSequence getText(int id) {
            // For the INSTALL_ID string this shadow answers 100; every other id goes through Real
            // to the framework's own getText, since calling getText on the shadowed object would
            // come back into this method.
            return id == StringIds.INSTALL_ID ? "100" : reflector(Real.class, resources).getText(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    @Config(shadows = ChainBuild.class)
    public void aChainBuildDownloadsTheImagesAndIconsItUses() throws Exception {
        UnificadaActivity activity = launch(null);
        showing(activity, "selectorcodigocentro");
        enterCode(activity, "100");
        started(FullLoginActivity.class);
        // the loading background, the seven images at the positions it uses, and the three home icons
        assertEquals(1 + 7 + 3, calls("GetImagenPersonalizada?idInstalacion=100&imagen="));
        // Image 102 is fetched once, as one of the positions the chain build uses.
        assertEquals(1, calls("&imagen=102&"));
    }

    @Test
    public void aCodeCheckAnsweredAfterTheScreenTurnedIsDropped() throws Exception {
        // A controller, rather than launch, keeps hold of the activity so that the test can
        // recreate it.
        ActivityController<UnificadaActivity> screen = Robolectric.buildActivity(UnificadaActivity.class).setup();
        showing(screen.get(), "selectorcodigocentro");
        enterCode(screen.get(), "100");
        // Real time is polled, for up to 30 seconds, until the code check shows in the server's
        // log.
        for (long end = System.currentTimeMillis() + 30000; calls("GetComprobarInstalacionApp") == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(10); // the main looper left alone: the answer waits in its queue
        // The extra half second gives the answer time to be posted to the main queue before the
        // recreate.
        Thread.sleep(500);
        screen.recreate(); // the screen turns before it arrives
        showing(screen.get(), "selectorcodigocentro");
        // Idling a second delivers the queued answer after the recreate, and the new screen stays
        // on the code selector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("selectorcodigocentro", shown(screen.get())); // the code is typed again
    }

    @Test
    public void theCentreCheckAnswersEachCode() throws Exception {
        UnificadaActivity activity = launch(null);
        showing(activity, "selectorcodigocentro");
        // Two digits leave the last two boxes blank, and the launcher rejects the code without
        // asking the server.
        enterCode(activity, "12");
        toast("El código no es correcto");
        enterCode(activity, "9999"); // not in the list of centres: not checked further
        toast("Centro desconocido");
        // No check call proves that both codes were refused before any request.
        assertEquals(0, calls("GetComprobarInstalacionApp"));

        enterCode(activity, "103"); // access withdrawn
        waitFor("the access-denied dialog", () -> dialogTexts().contains("Acceso denegado"));
        press("ACEPTAR");
        enterCode(activity, "102"); // not open yet: the retry limit is 0, so the centre list is offered at once
        waitFor("the retry-limit dialog", () -> dialogTexts().contains("Demasiados intentos"));
        press("Ver centros");
        assertEquals("cargarCentros", started(LanmebexGenericaActivity.class).getStringExtra("action"));
    }

    @Test
    public void theConfigurationAnswersEachCode() throws Exception {
        // init comes before setInstallationId here, as in every other test that sets a stored
        // centre.
        InstallationState.init(app());
        InstallationState.setInstallationId(103); // access withdrawn from the stored centre: change centre
        UnificadaActivity withdrawn = launch(null);
        waitFor("the dialog", () -> dialogTexts().contains("IMPORTANTE"));
        press("CAMBIAR CENTRO");
        showing(withdrawn, "codigocentro");

        // the centre now has its own app: the store opens on it
        server.where("installations", "IDInstalacion", 100).get(0).put("AppPropiaAndroid", "com.otro.app");
        InstallationState.setInstallationId(100);
        launch(null);
        waitFor("the dialog", () -> dialogTexts().contains("Aplicación no disponible"));
        press("Descargar");
        // The store Intent has no component, so it is found by its ACTION_VIEW action; its data
        // names the centre's own app package.
        assertEquals("market://details?id=com.otro.app", started("the store", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // 200: the configuration is asked again from the centre's own API host, which has moved away
        server.where("installations", "IDInstalacion", 101).get(0).getJSONObject("Configuracion").put("UrlApi", "localhost:8443/antiguo");
        InstallationState.setInstallationId(101);
        UnificadaActivity moved = launch(null);
        // The failure leaves the launcher on the codigo fragment.
        showing(moved, "codigo");
        assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
        // Exactly one configuration request went to the path under /antiguo, the host set in
        // UrlApi.
        assertEquals(1, calls("GET /antiguo/api/InstalacionesApp/GetConfiguracionInstalacionApp"));
    }

    /** A later start of centre 100 after an earlier one stored the market's version (2) above the installed one (1). */
    private UnificadaActivity startWithUpdate(int code) throws Exception {
        // CodigoActualizacion picks the dialog: 100 gives the required update below, 102 the one
        // that can be left for later.
        server.data.getJSONObject("apps").getJSONObject("com.alralia").put("versionAndroid", "2").put("CodigoActualizacion", code);
        // commit writes synchronously, so the stored market version is in place before the launch
        // reads it.
        app().getSharedPreferences("AppGlobalVersion", Context.MODE_PRIVATE).edit().putString("versionMarket", "2").commit();
        InstallationState.init(app());
        InstallationState.setInstallationId(100);
        UnificadaActivity activity = launch(null);
        waitFor("the update dialog", () -> dialogTexts().contains("Nueva versión disponible"));
        // By the time the dialog shows, one configuration request, with version -1, has gone out
        // for centre 100.
        assertEquals(1, calls("&versionConfiguracion=-1&idInstalacion=100"));
        return activity;
    }

    @Test
    public void aRequiredUpdateOpensTheMarket() throws Exception {
        startWithUpdate(100);
        assertTrue(dialogTexts().contains("Para continuar usando la aplicación, es NECESARIO actualizar"));
        press("Actualizar");
        assertEquals("market://details?id=com.alralia", started("the store", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void anOfferedUpdateLeftForLaterGoesOnToTheConfigurationDownload() throws Exception {
        UnificadaActivity activity = startWithUpdate(102);
        press("Cancelar");
        // Cancelling moves on to the descargarassets fragment, and the configuration is stored as
        // the download leaves it.
        showing(activity, "descargarassets");
        started(LanmebexGenericaActivity.class);
        assertEquals("Centro Deportivo Norte", new JSONObject(prefs().getString("DatosConfiguracion", "")).getString("NombreInstalacion"));
    }

    @Test
    public void aCentreWithoutCustomisationIsSavedWithoutImages() throws Exception {
        InstallationState.init(app());
        InstallationState.setInstallationId(102);
        launch(null);
        started(LanmebexGenericaActivity.class);
        assertEquals(102, new JSONObject(prefs().getString("DatosConfiguracion", "")).getInt("IDInstalacion"));
        // A centre without customisation causes not a single image request.
        assertEquals(0, calls("GetImagenPersonalizada"));
    }

    @Test
    public void theCentreListIsFilteredByProvinceAndACentreChosenOrLeft() throws Exception {
        UnificadaActivity start = launch(null);
        showing(start, "selectorcodigocentro");
        // The centres button starts the list screen, which is then built from the Intent the
        // launcher started.
        start.findViewById(ViewIds.CENTERS_BUTTON).performClick();
        LanmebexGenericaActivity list = open(LanmebexGenericaActivity.class, started(LanmebexGenericaActivity.class));
        ListView centres = list.findViewById(app.res.ViewIds.list_centros);
        // The centres may arrive later, so the test waits for an adapter holding all 4.
        waitFor("the centres", () -> centres.getAdapter() != null && centres.getAdapter().getCount() == 4);
        list.findViewById(app.res.ViewIds.v1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, centres.getAdapter().getCount()); // "all provinces", as the spinner starts

        Spinner provinces = list.findViewById(app.res.ViewIds.P4);
        assertEquals("Todas las provincias", provinces.getItemAtPosition(0));
        assertEquals("Sevilla", provinces.getItemAtPosition(3));
        provinces.setSelection(2); // Madrid
        // Madrid has 2 of the 4 centres; going back to position 0 shows all 4 again.
        waitFor("Madrid's centres", () -> centres.getAdapter().getCount() == 2);
        provinces.setSelection(0);
        waitFor("all centres", () -> centres.getAdapter().getCount() == 4);

        row(centres, "Centro Deportivo Norte").performClick();
        // Choosing a row stores its IDInstalacion, 100, and starts the launcher again.
        assertEquals(100, prefs().getInt("IDInstalacion", 0));
        UnificadaActivity chosen = open(UnificadaActivity.class, started(UnificadaActivity.class));
        showing(chosen, "descargarconfiguracion");
        started(LanmebexGenericaActivity.class);

        // leaving the centre drops it and its customisation
        list.findViewById(app.res.ViewIds.D3).performClick();
        assertTrue(dialogTexts().contains("¿Quieres dejar el centro Centro Deportivo Norte y elegir otro?"));
        press("Aceptar");
        // Leaving sets IDInstalacion to -1, deletes the centre's files such as Logo.png, then
        // reopens the launcher.
        assertEquals(-1, prefs().getInt("IDInstalacion", 0));
        assertFalse(new File(app().getFilesDir(), "Logo.png").exists());
        started(UnificadaActivity.class);
    }

    @Test
    public void aNotificationShowsItsMessageInsteadOfTheStartUp() throws Exception {
        // The extras tipo, titulo and mensaje are what the launcher reads as a tapped
        // notification.
        Intent tapped = new Intent().putExtra("tipo", "Personalizada").putExtra("titulo", "Piscina cerrada")
                .putExtra("mensaje", "Mañana la piscina abre a las 10:00.");
        UnificadaActivity launcher = launch(tapped);
        // The launcher finishes at once and hands the message to NotificationActivity.
        assertTrue(launcher.isFinishing());
        NotificationActivity shown = open(NotificationActivity.class, started(NotificationActivity.class));
        assertTrue(texts(shown.getWindow().getDecorView()).containsAll(List.of("Piscina cerrada", "Mañana la piscina abre a las 10:00.")));
        // Idling 3 seconds gives any delayed start-up work time to run; the empty log shows that
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(server.calls.isEmpty()); // the start-up did not run behind it
    }
}
