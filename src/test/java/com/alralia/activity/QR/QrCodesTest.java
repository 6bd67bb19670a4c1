/*
 * Robolectric tests cover the access-QR screens against the base case's test server. QRCodeUnico
 * draws the member's code on the device. QRCodeEntradas lists fees, vouchers and bookings, each
 * with its own code shown by VerQR, and QRCode shows the personal code. The helpers decode the
 * drawn bitmap with ZXing, check its CRC32 suffix and timestamp and mask the time so payloads
 * compare as fixed strings; they also read and pick the options of the latest AlertDialog. Tests
 * set configuration flags on the server data before signing in, and drive location, connectivity
 * and the refresh timer through Robolectric shadows.
 */
package com.alralia.activity.QR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LocationFinder;
import app.data.Choice;
import app.model.AppSettings;
import app.res.ViewIds;
import app.theme.InstallationState;

import com.alralia.AppCase;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Access QR codes: the personal code drawn on the device, the entitlements list and one entitlement's code. */
@RunWith(RobolectricTestRunner.class)
public class QrCodesTest extends AppCase {
    /**
     * The Robolectric application, used for system services, permission grants and reading the
     * next started activity outside any single screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installation 100's configuration in the server data; the tests rely on put on the returned
     * object changing what the server serves, so they edit it before signing in or opening a
     * screen.
     */
    private JSONObject config() throws Exception {
        return server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion");
    }

    /** The intent the home menu's QR entry starts. */
    private Intent openQrFromMenu() throws Exception {
        // Builds a fresh menu, renders each grid entry through the adapter and clicks the one
        // whose texts include Acceso QR. As the tests show, the click opens QRCodeUnico when
        // QRUnico is set and QRCodeEntradas otherwise. If nothing matches, nothing is clicked and
        // the result is null.
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView grid = menu.findViewById(ViewIds.menuGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View entry = grid.getAdapter().getView(i, null, grid);
            if (texts(entry).contains("Acceso QR"))
                entry.performClick();
        }
        return shadowOf(menu).getNextStartedActivity();
    }

    private static String payload(Drawable drawable) throws Exception {
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        // The buffer holds one ARGB int per pixel, width times height: a 600 by 600 bitmap needs
        // 360000. A drawable that is not a BitmapDrawable fails the cast, and an unreadable code
        // makes the ZXing reader throw.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    /** The fields of the device's code, after checking its checksum and its time. */
    private static String fields(QRCodeUnico screen) throws Exception {
        String code = payload(screen.qrImage.getDrawable());
        // The last eight characters are a CRC32 of the rest in lowercase hex. %08x keeps leading
        // zeros, so a checksum of 0x1a2b must appear as 00001a2b.
        String text = code.substring(0, code.length() - 8);
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("UTF-8"));
        assertEquals(String.format("%08x", crc.getValue()), code.substring(code.length() - 8));
        // A limit of -1 keeps trailing empty fields, so the empty place fields and the empty field
        // after the last bar stay in the array, and index 4 remains the time.
        String[] f = text.split("\\|", -1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time is parsed as UTC and must lie within ten seconds of now; it is then replaced by
        // TIME, so assertions can compare the whole payload.
        assertTrue(code, Math.abs(utc.parse(f[4]).getTime() - System.currentTimeMillis()) < 10000);
        return text.replace(f[4], "TIME");
    }

    /**
     * Casts the most recent dialog to the AndroidX AlertDialog, so it fails if the latest dialog
     * is of another class.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Object> options() {
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < dialog().getListView().getAdapter().getCount(); i++)
            items.add(dialog().getListView().getAdapter().getItem(i));
        return items;
    }

    /**
     * Clicks the list item equal to the given text, at its own index; the option is expected to be
     * listed.
     */
    private static void pick(String option) {
        ListView list = dialog().getListView();
        list.performItemClick(null, options().indexOf(option), options().indexOf(option));
    }

    private String lastAccessShown(QRCodeUnico screen) throws Exception {
        // The call count is taken before choosing Último acceso, so the later assertion proves a
        // new request was made. After the bar is gone, the result is the showing dialog's texts as
        // a list string, or the latest toast when no dialog is showing.
        int calls = server.calls.size();
        screen.optionsButton.performClick();
        pick("Último acceso");
        waitFor("the last access", () -> screen.progressBar.getVisibility() == View.GONE);
        assertTrue(server.calls.size() > calls);
        return dialog().isShowing() ? texts(dialog().getWindow().getDecorView()).toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void personalCodeFromTheMenuCarriesTheMemberAndShowsTodaysAccess() throws Exception {
        // QRUnico on the server configuration makes the menu's QR entry open QRCodeUnico instead
        // of the entitlements list.
        config().put("QRUnico", true);
        signIn("ana@example.com", "secreto1");
        Intent intent = openQrFromMenu();
        assertEquals(QRCodeUnico.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("modoAvion", true));
        QRCodeUnico screen = Robolectric.buildActivity(QRCodeUnico.class, intent).setup().get();
        // Idling the main looper runs the posted work, so the bitmap is drawn before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // installation, centre, member, time, no place (not required), device id
        assertEquals("TAG2|100|1|12|TIME|||9774d56d682e549c|", fields(screen));

        // An access dated today at 09:05 is added. The dialog then lists its message, the date and
        // time joined by a space, and the Aceptar button, in that order.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        server.data.getJSONArray("accesses").put(new JSONObject().put("IDPersona", 12).put("IDInstalacion", 100)
                .put("Fecha", today).put("Hora", "09:05").put("Mensaje", "Entrada por torno 2"));
        assertEquals("[Entrada por torno 2, " + today + " 09:05, Aceptar]", lastAccessShown(screen));
        assertTrue(server.calls.contains("GET /api/access/last?installationid=100&personid=12"));
    }

    @Test
    public void lastAccessCountsOnlyTodayAndAnUnknownMemberIsAQueryError() throws Exception {
        signIn("ana@example.com", "secreto1");
        QRCodeUnico screen = Robolectric.buildActivity(QRCodeUnico.class).setup().get();
        // seed: the last access was long ago
        assertEquals("[Sin accesos hoy, No consta ningún acceso en el día de hoy, Aceptar]", lastAccessShown(screen));
        // Dismissing matters: otherwise dialog() would still return this showing dialog when the
        // next query fails and only shows a toast.
        dialog().dismiss();
        // same day of the month, another month
        Date monthAgo = new Date(System.currentTimeMillis() - 31L * 86400000);
        String sameDay = new SimpleDateFormat("dd/MM/yyyy").format(new Date()).substring(0, 3)
                + new SimpleDateFormat("MM/yyyy").format(monthAgo);
        server.data.getJSONArray("accesses").put(new JSONObject().put("IDPersona", 12).put("IDInstalacion", 100)
                .put("Fecha", sameDay).put("Hora", "09:05").put("Mensaje", "Entrada por torno 2"));
        assertTrue(lastAccessShown(screen).startsWith("[Sin accesos hoy"));
        dialog().dismiss();
        // A selected member built with position 99 matches no seeded member, so the query fails
        // and lastAccessShown returns the toast.
        Choice stranger = new Choice();
        stranger.position = 99;
        InstallationState.setSelectedMember(stranger);
        assertEquals("No se ha podido consultar el último acceso", lastAccessShown(screen));
    }

    @Test
    public void requiredPlaceGoesIntoTheCodeWithAPointAfterPermissionAndSettings() throws Exception {
        Locale device = Locale.getDefault();
        // The Spanish locale writes decimals with a comma; the coordinates asserted below must
        // still use a point. The device locale is restored in finally, so later tests do not
        // inherit it.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            config().put("QRRequiereUbicacion", true);
            signIn("ana@example.com", "secreto1");
            LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            QRCodeUnico screen = Robolectric.buildActivity(QRCodeUnico.class).setup().get();
            assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions.length > 0);

            // the request is cancelled: Android answers with empty arrays
            screen.onRequestPermissionsResult(2, new String[0], new int[0]);
            assertEquals("Sin el permiso de ubicación no se puede mostrar el código QR", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, screen.permissionLayout.getVisibility());

            screen.settingsButton.performClick();
            // The settings button opens this app's details page for a result, with the package as
            // a package: URI.
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals(Uri.parse("package:com.alralia"), settings.getData());

            // Both location permissions are granted before the settings result is fed back. The
            // screen then shows its content and draws the code with empty place fields, because no
            // fix has arrived yet.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
            assertEquals(View.VISIBLE, screen.contentLayout.getVisibility());
            assertEquals("TAG2|100|1|12|TIME|||9774d56d682e549c|", fields(screen));

            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(40.416775);
            here.setLongitude(-3.70379);
            here.setTime(System.currentTimeMillis());
            shadowOf(location).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            // The fix is written with seven decimals: 40.416775 becomes 40.4167750 and -3.70379
            // becomes -3.7037900.
            assertEquals("TAG2|100|1|12|TIME|40.4167750|-3.7037900|9774d56d682e549c|", fields(screen));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void withoutAFixInTenSecondsTheLastKnownPlaceComesOnceAndUpdatesStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(40.416775);
        known.setLongitude(-3.70379);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        List<Location> found = new CopyOnWriteArrayList<>();
        // With permission granted and GPS on, requestLocation returns true. A last-known location
        // is set but no fix is simulated, so the callback can only be fed by the fallback.
        assertTrue(new LocationFinder().requestLocation(app, new LocationFinder.LocationCallback() {
            public void onLocationFound(Location l) {
                found.add(l);
            }
        }));
        waitFor("the last-known place", () -> !found.isEmpty());
        assertEquals(40.416775, found.get(0).getLatitude(), 0);
        // An empty listener list shows the updates were removed once the last-known place was
        // delivered.
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        // A fix sent afterwards reaches no listener, so the callback count stays at one.
        shadowOf(location).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
    }

    @Test
    public void airplaneModeFromTheStartShowsTheDevicesCodeWithoutMember() throws Exception {
        // The installation and a configuration with QRModoAvion and QRDispositivoVinculado are
        // saved locally without signing in, so the start-up has the configuration but no member.
        InstallationState.init(app);
        InstallationState.setInstallationId(100);
        AppSettings offline = new AppSettings();
        offline.fromJson(config().put("QRModoAvion", true).put("QRDispositivoVinculado", true));
        InstallationState.saveConfig(offline);
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every known network is marked disconnected, so the start-up sees no connection and shows
        // its offline dialog.
        for (NetworkInfo n : networks.getAllNetworkInfo())
            shadowOf(networks).setNetworkInfo(n.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    n.getType(), 0, false, NetworkInfo.State.DISCONNECTED));

        UnificadaActivity start = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        waitFor("the offline dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog starts the QR screen with modoAvion set to true.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("modoAvion", false));

        QRCodeUnico screen = Robolectric.buildActivity(QRCodeUnico.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no member, the member field is 0 while installation, centre and device id remain.
        // The options then lack the last-access entry.
        assertEquals("TAG2|100|1|0|TIME|||9774d56d682e549c|", fields(screen));
        screen.optionsButton.performClick();
        assertEquals("[Ir a la web, Recargar código, Cancelar]", options().toString());
    }

    @Test
    public void timerRedrawsOnTheMainThreadAndStopsWithTheScreen() throws Exception {
        config().put("RefrescoAutomaticoQR", true);
        signIn("ana@example.com", "secreto1");
        ActivityController<QRCodeUnico> controller = Robolectric.buildActivity(QRCodeUnico.class).setup();
        QRCodeUnico screen = controller.get();
        // RefrescoAutomaticoQR shows the progress bar and starts the screen's timer. Cancelling
        // that timer lets the test drive a ProgressTickTask by hand.
        assertEquals(View.VISIBLE, screen.progressIndicator.getVisibility());
        screen.timer.cancel();
        // ten seconds of 250 ms ticks fill the bar, then the code is redrawn
        screen.progressIndicator.setProgress(0);
        // Ten seconds in 250 ms ticks is 10000 / 250 = 40 ticks, so 40 runs fill the bar to 100.
        ProgressTickTask ticks = new ProgressTickTask(screen, 10, 250);
        for (int i = 0; i < 40; i++)
            ticks.run();
        assertEquals(100, screen.progressIndicator.getProgress());
        Drawable first = screen.qrImage.getDrawable();
        // The tick after a full bar runs on another thread and must not touch the view: the
        // drawable is unchanged after join and changes only once the main looper runs the redraw
        // that was posted.
        Thread tick = new Thread(ticks);
        tick.start();
        tick.join();
        assertSame(first, screen.qrImage.getDrawable());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, screen.qrImage.getDrawable());
        assertEquals("TAG2|100|1|12|TIME|||9774d56d682e549c|", fields(screen));
        // After a redraw, the screen is expected to replace the cancelled timer with a new one for
        // the next cycle.
        java.util.Timer cancelled = screen.timer;
        waitFor("the next cycle", () -> screen.timer != cancelled);

        controller.pause().stop().destroy();
        // After destroy the timer is cancelled, which java.util.Timer reports by throwing
        // IllegalStateException from schedule.
        assertThrows(IllegalStateException.class, () -> screen.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void entitlementsListShowsCurrentFeesVouchersBookingsAndThePersonalCode() throws Exception {
        signIn("ana@example.com", "secreto1");
        Intent intent = openQrFromMenu();
        // Without QRUnico, the menu's QR entry opens the entitlements list.
        assertEquals(QRCodeEntradas.class.getName(), intent.getComponent().getClassName());
        QRCodeEntradas screen = Robolectric.buildActivity(QRCodeEntradas.class, intent).setup().get();
        waitFor("the entitlements", () -> screen.bonosList.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the voucher list is visible, every expected header, name and detail must be among
        // the window's texts and nothing containing sauna may be. The data must come from the
        // by-id request for member 12.
        List<String> shown = texts(screen.getWindow().getDecorView());
        for (String s : new String[]{"Código personal", "Ana Ruiz Gil", "Cuotas", "Cuota mensual", "Bonos",
                "Bono 10 baños", "Usos: 3/10", "Reservas", "Pista de pádel 2", "19:30"})
            assertTrue(s + " in " + shown, shown.contains(s));
        assertFalse(shown.toString().contains("sauna"));
        assertTrue(server.calls.contains("GET /api/access/qrcode/byid?installationid=100&personid=12"));

        // The personal button starts QRCode, whose drawn payload matches the one QRCodeUnico
        // draws.
        screen.findViewById(ViewIds.personal_button).performClick();
        Intent personal = shadowOf(app).getNextStartedActivity();
        assertEquals(QRCode.class.getName(), personal.getComponent().getClassName());
        QRCode code = Robolectric.buildActivity(QRCode.class, personal).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TAG2|100|1|12|TIME|||9774d56d682e549c|", fields(code));
    }

    /** What the QR button of the list's row that holds the name starts. */
    private Intent entitlement(String name) throws Exception {
        // Opens a new list, waits for voucher rows and clicks the QR button of each row in the
        // three lists whose texts include the name. Only rows currently laid out as children are
        // searched, and the started intent must carry the name under Nombre.
        QRCodeEntradas list = Robolectric.buildActivity(QRCodeEntradas.class).setup().get();
        waitFor("the entitlements", () -> list.bonosList.getChildCount() > 0);
        for (RecyclerView r : new RecyclerView[]{list.cuotasList, list.bonosList, list.reservasList})
            for (int i = 0; i < r.getChildCount(); i++)
                if (texts(r.getChildAt(i)).contains(name))
                    r.getChildAt(i).findViewById(ViewIds.qrButton).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(name, intent.getStringExtra("Nombre"));
        return intent;
    }

    @Test
    public void entitlementCodeComesFromTheServerAndIsShared() throws Exception {
        signIn("ana@example.com", "secreto1");
        VerQR screen = Robolectric.buildActivity(VerQR.class, entitlement("Bono 10 baños")).setup().get();
        // Share stays disabled until the server's code arrives. The kept qrBitmap is wrapped so
        // payload can decode it, and its text is the server's bar-separated fields with no
        // checksum appended.
        assertFalse(screen.shareButton.isEnabled());
        waitFor("the code", () -> screen.shareButton.isEnabled());
        assertEquals("100|12|bono|31", payload(new BitmapDrawable(screen.getResources(), screen.qrBitmap)));
        assertTrue(server.calls.contains("POST /api/access/qrcode/bytype"));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Bono 10 baños"));

        screen.shareButton.performClick();
        // Sharing starts a chooser around an ACTION_SEND intent. Its text is a prefix and the
        // entitlement's name joined by a dash, and its stream is a content URI of the app's
        // provider for a non-empty image under the external pictures directory.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Norte - Bono 10 baños", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alralia.provider", image.getAuthority());
        File file = new File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), image.getLastPathSegment());
        assertTrue(file.length() > 0);
    }

    @Test
    public void expiredEntitlementsAreLeftOutAndFailedCodesCannotBeShared() throws Exception {
        signIn("ana@example.com", "secreto1");
        // the voucher expires while its row is listed: the server refuses its code ("KO")
        Intent voucher = entitlement("Bono 10 baños");
        // The end date is moved into the past after the intent was taken, so VerQR's request is
        // refused. The bar then goes invisible, share stays disabled and no bitmap is kept.
        server.where("qrEntitlements", "id", 31).get(0).put("fechaFin", "2025-03-01T00:00:00");
        VerQR expired = Robolectric.buildActivity(VerQR.class, voucher).setup().get();
        waitFor("the refusal", () -> expired.progressBar.getVisibility() == View.INVISIBLE);
        assertFalse(expired.shareButton.isEnabled());
        assertTrue(expired.qrBitmap == null);

        // only expired entitlements and a personal code: the personal code opens at once
        for (int i = 0; i < server.data.getJSONArray("qrEntitlements").length(); i++)
            server.data.getJSONArray("qrEntitlements").getJSONObject(i).put("fechaFin", "2025-03-01T00:00:00");
        QRCodeEntradas list = Robolectric.buildActivity(QRCodeEntradas.class).setup().get();
        waitFor("the personal code", list::isFinishing);
        assertEquals(QRCode.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // and without a personal code, the notice
        server.where("qrCentres", "IDInstalacion", 100).get(0).put("MostrarQRPersonal", false);
        QRCodeEntradas empty = Robolectric.buildActivity(QRCodeEntradas.class).setup().get();
        waitFor("the notice", () -> empty.avisoTxt.getVisibility() == View.VISIBLE);
        assertTrue(texts(empty.getWindow().getDecorView()).contains("No tiene códigos QR disponibles"));

        // no server: the code screen closes
        server.stop();
        // With the server stopped, VerQR shows the connection toast and finishes.
        VerQR unreachable = Robolectric.buildActivity(VerQR.class, voucher).setup().get();
        waitFor("the connection error", unreachable::isFinishing);
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
    }
}
