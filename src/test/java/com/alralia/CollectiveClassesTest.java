package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;
import static res.ViewIds.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.api.ImageLoader;
import app.api.MonitorImageLoader;
import app.model.AppSettings;
import app.theme.InstallationState;
import res.PrefKeys;

import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.ActividadesColectivasPlazasActivity;
import com.alralia.activity.UnificadaActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Collective classes: timetable, filters, bookings, cancel, refusals, my reservations, public timetable. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CollectiveClassesTest extends AppCase {
    /**
     * Fixed when the test instance is made; all expected dates and the day-first query dates below
     * are built from it.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    public void timetableMovesByDaysAndLoadsTheNextBlock() throws Exception {
        ActividadesColectivasActivity a = open();
        // Counts recorded requests containing the substring: the timetable request with the
        // signed-in member's person id 12 and client type 3, made once on opening.
        assertEquals(1, calls("GetClasesColectivasParaReservar?idPersona=12&idTipoDeCliente=3&idInstalacion=100&secretKey="));
        // The first block starts today and spans 7 days; `ydm` puts the day before the month, as
        // the request expects.
        assertEquals(1, calls("&fechaAEmpezar=" + ydm(today) + "&dias=7&idinstalacionOrigen=100&idioma="));
        assertTrue(page(a).containsAll(List.of("20:00-21:00", "Yoga", "Sala 1", "Luis", "3/12", "Spinning", "1/5")));
        // `highlighted` returns 1 for Monday through 7 for Sunday, matching
        // `getDayOfWeek().getValue()`.
        assertEquals(today.getDayOfWeek().getValue(), highlighted(a));
        waitFor("the trainer's picture", () -> calls("GET /api/staff/basicdata/41?installationid=100") > 0);
        // a picture the server doesn't have (HTTP error) is asked for once
        new MonitorImageLoader(a).load(99, 100, new ImageView(a), "2024-01-10");
        waitFor("the request", () -> calls("/api/staff/basicdata/99?") > 0);
        // Waiting a further second and still counting one request shows the loader does not ask
        // again after the error.
        Thread.sleep(1000);
        assertEquals(1, calls("/api/staff/basicdata/99?"));
        // `right` clicks the next-day arrow; `imageView22` below is the previous-day arrow.
        right(a);
        assertEquals(day(today.plusDays(1)), label(a));
        shows(a, "Pilates", "Zumba", "Body pump");
        a.findViewById(imageView22).performClick();
        assertEquals(day(today), label(a));
        // a swipe to the last day of the block, then past it: the next block is fetched and appended
        ((ViewPager) a.findViewById(pager)).setCurrentItem(6);
        assertEquals(day(today.plusDays(6)), label(a));
        assertEquals(today.plusDays(6).getDayOfWeek().getValue(), highlighted(a));
        // Moving past the last day triggers the fetch of the next block, starting 7 days from
        // today.
        right(a);
        waitFor("the next block", () -> day(today.plusDays(7)).equals(label(a)));
        assertEquals(1, calls("&fechaAEmpezar=" + ydm(today.plusDays(7)) + "&dias=7"));
        right(a);
        shows(a, "Yoga");
        // Monday: the Monday of the week shown
        a.findViewById(btnLunes2).performClick();
        // Goes from day 8 back by its weekday minus one: if day 8 is a Wednesday (3), that is 2
        // days back, to the Monday of the week shown.
        assertEquals(day(today.plusDays(8).minusDays(today.plusDays(8).getDayOfWeek().getValue() - 1)), label(a));
        shadowOf(a).clickMenuItem(menu_refrescar);
        // Refresh reloads from today, making the second request from today's date, and the label
        // returns to today.
        waitFor("the reload from today", () -> calls("&fechaAEmpezar=" + ydm(today) + "&") == 2 && day(today).equals(label(a)));
    }

    @Test
    public void filtersByGroupAndClassName() throws Exception {
        // Edits the server's stored configuration of centre 100 before the app first downloads it.
        config().put("ModoFiltro", 1).put("CentroSeleccionado", true).put("PermitirCambiarCentro", true);
        start(false);
        // Resets the app's static fields but keeps preferences and files, so the second launcher
        // run is a later start with the stored configuration.
        newProcess(); // a later start, the configuration unchanged
        launcher(false);
        ActividadesColectivasActivity a = open();
        // not a chain build: no chain centres are asked for at either start, no site filter, and the load still ends well
        assertEquals(0, calls("/api/installations/bychain"));
        assertEquals(View.GONE, a.findViewById(btnFiltraSede).getVisibility());
        assertEquals(View.GONE, a.findViewById(btnFiltraSede2).getVisibility());
        // The load must not end in the data-format error toast.
        assertNotEquals("Formato de datos incorrecto", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(btnFiltrarTodo).getVisibility());
        pick(a, btnFiltraCategoria, "Fuerza");
        assertEquals("Fuerza", ((Button) a.findViewById(btnFiltraCategoria)).getText().toString());
        right(a);
        shows(a, "Body pump");
        assertFalse(page(a).contains("Pilates"));
        pick(a, btnFiltraNombre, "Boxeo");
        // a reload keeps the filter the buttons show
        reload(a);
        // Filtered to `Boxeo` after the reload, the class is three days ahead; the exact row texts
        // show nothing else is listed.
        right(a, 3);
        shows(a, "Boxeo");
        assertEquals(List.of("20:00-21:00", "Boxeo", "Sala 1", "2/2"), page(a));
    }

    @Test
    public void aChainBuildFiltersByTheChainsSitesAndBooksThere() throws Exception {
        config().put("ModoFiltro", 1).put("CentroSeleccionado", true).put("PermitirCambiarCentro", true);
        // a chain build loads the chain's centres at start: the site filter offers their regions
        start(true);
        assertEquals(1, calls("GET /api/installations/bychain?chainid=7&app=true"));
        ActividadesColectivasActivity c = open();
        c.findViewById(btnFiltraSede).performClick();
        ListView regions = c.findViewById(listViewFiltro);
        assertEquals(List.of("Madrid", "Sevilla"), List.of(regions.getAdapter().getItem(0), regions.getAdapter().getItem(1)));
        // The first pick in the filter list chooses the region, the second the centre within it.
        choose(c, "Sevilla");
        choose(c, "Club Náutico Sur");
        shows(c, "Natación");
        // Classes are then requested for centre 101, while the origin stays the signed-in centre
        // 100.
        assertEquals(1, calls("GetClasesColectivasParaReservar", "&idInstalacion=101&", "&idinstalacionOrigen=100&"));
        assertTrue(texts(c.findViewById(app.res.ViewIds.toolbar)).contains("Club Náutico Sur"));
        tap(c, "Natación");
        press(dialog("Natación"), DialogInterface.BUTTON_POSITIVE);
        snackbar(c, "Reserva realizada");
        // The booking is also sent to centre 101 with origin 100, and the server records it for
        // person 12.
        assertEquals(1, calls("PutIntentarReservarClaseColectiva?idPersona=12&idClaseColectiva=520&", "&idInstalacion=101&", "&idinstalacionorigen=100"));
        assertEquals(12, cls(520).getJSONArray("reservas").getJSONObject(0).getInt("IDPersona"));
    }

    @Test
    @Config(shadows = ChainBuild.class)
    public void aChainBuildsLaterStartLoadsTheChainsSitesToo() throws Exception {
        config().put("ModoFiltro", 1).put("CentroSeleccionado", true).put("PermitirCambiarCentro", true);
        start(true);
        // `newProcess` returns the static chain flag to its initial value, so on this start only
        // the shadowed resource can make the launcher load the chain's centres.
        newProcess(); // a later start finds the configuration unchanged
        // Clearing the log makes the count below cover only the later start.
        server.calls.clear();
        launcher(true);
        assertEquals(1, calls("GET /api/installations/bychain?chainid=7&app=true"));
        ActividadesColectivasActivity c = open();
        c.findViewById(btnFiltraSede).performClick();
        ListView regions = c.findViewById(listViewFiltro);
        assertEquals(List.of("Madrid", "Sevilla"), List.of(regions.getAdapter().getItem(0), regions.getAdapter().getItem(1)));
    }

    /** LOADING_CHAINS as a chain build gives it (the shipped resource stays false). */
    @Implements(Resources.class)
    public static class ChainBuild extends ShadowResources {
        @RealObject
        protected Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Answers true for the chain resource and hands every other id to the real method;
            // `@Direct` goes past this shadow, so the call does not recurse.
            return id == PrefKeys.LOADING_CHAINS || reflector(Real.class, resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    public void bookingAClassWithASpotMapSendsTheChosenSpot() throws Exception {
        ActividadesColectivasActivity a = open();
        tap(a, "Spinning");
        // Tapping a class with a spot map starts the spot screen for result with request code 2.
        ShadowActivity.IntentForResult spots = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, spots.requestCode);
        ActividadesColectivasPlazasActivity p = Robolectric.buildActivity(ActividadesColectivasPlazasActivity.class, spots.intent).setup().get();
        RecyclerView grid = p.findViewById(plazasRecycler);
        // The map fills asynchronously; 6 cells are expected, some of them empty.
        waitFor("the spot map", () -> grid.getChildCount() == 6);
        assertEquals(1, calls("GetPlazasClaseColectiva?idZona=8&idClaseColectiva=502&idInstalacion=100&secretKey="));
        assertEquals(1, calls("&version=7.3"));
        // an empty cell can't be tapped; a taken spot can't be chosen
        assertEquals(View.INVISIBLE, grid.getChildAt(4).getVisibility());
        // The badge marks cell 0 as taken; tapping it only shows a message, and the screen stays
        // open.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(badge).getVisibility());
        grid.getChildAt(0).performClick();
        snackbar(p, "Plaza ocupada");
        assertFalse(p.isFinishing());
        grid.getChildAt(1).performClick();
        assertTrue(p.isFinishing());
        // Hands the spot screen's result back to the timetable, which then asks to confirm with
        // the chosen spot's name.
        shadowOf(a).receiveResult(spots.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        press(dialog("Bici 2"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "Reserva realizada");
        assertEquals(1, calls("PutIntentarReservarClaseColectiva?idPersona=12&idClaseColectiva=502&idPlaza=2&idioma="));
        assertEquals(2, booking(502).getInt("idPlaza"));
        // After the reload the row shows the spot and one more booked place.
        shows(a, "Plaza: Bici 2", "2/5");
    }

    @Test
    public void bookingByVoucherAndByCredit() throws Exception {
        ActividadesColectivasActivity a = open();
        right(a);
        tap(a, "Pilates");
        press(dialog("Pilates"), DialogInterface.BUTTON_POSITIVE);
        // The second dialog offers the member's voucher with 4 visits; accepting books with
        // voucher 900, leaving 3.
        press(dialog("Tienes disponibles 4 visitas"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "Reserva realizada. Le quedan 3 sesiones en el bono");
        // `idPlaza=-1` is sent because no spot was chosen for this class.
        assertEquals(1, calls("ConBono?idPersona=12&idClaseColectiva=503&idPlaza=-1&idBonoPersona=900&idInstalacion=100&"));
        assertEquals(3, server.where("ownedVouchers", "IDBonoPersona", 900).get(0).getInt("SesionesDisponibles"));
        assertEquals(900, booking(503).getInt("IDBonoPersona"));
        // Waits for the reload that follows the booking (the second request from today) before
        // moving on.
        waitFor("the reload", () -> calls("fechaAEmpezar=" + ydm(today)) == 2 && day(today).equals(label(a)));
        right(a);
        tap(a, "Zumba");
        press(dialog("Zumba"), DialogInterface.BUTTON_POSITIVE);
        press(dialog("Tienes disponibles 4 plazas de clase colectiva"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "Reserva realizada. Crédito restante: 22.5 €");
        // The credit path first asks the server for the class's price, then sends it as `importe`:
        // 7.5 charged leaves 22.5.
        assertEquals(1, calls("GetImporteXIDArticulo?idActividadColectiva=34&idTipoDeCliente=3&idInstalacion=100&"));
        assertEquals(1, calls("ConCredito?idPersona=12&idClaseColectiva=504&idPlaza=-1&importe=7.5&idInstalacion=100&"));
        assertEquals(22.5, server.where("creditBalances", "IDPersona", 12).get(0).getDouble("Saldo"), 0);
        assertNotNull(booking(504));
    }

    @Test
    public void openingABookedClassAndCancellingIt() throws Exception {
        ActividadesColectivasActivity a = open();
        // The class booked in advance with spot `Bici 4` is two days ahead.
        right(a, 2);
        shows(a, "Plaza: Bici 4");
        tap(a, "Spinning");
        press(dialog("Bici 4"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "Reserva anulada");
        assertEquals(1, calls("POST /api/ActividadesColectivas/PostAnularClaseColectiva?idPersona=12&idClaseColectiva=505&idioma="));
        assertNull(booking(505));
        // Waits for the reload after the cancel, then steps forward to that day again.
        toDay(a, 2);
        shows(a, "0/5");
        assertFalse(page(a).contains("Plaza: Bici 4"));
    }

    @Test
    public void aClassTheServerRefusesShowsTheServersReason() throws Exception {
        ActividadesColectivasActivity a = open();
        right(a, 3);
        tap(a, "Crossfit");
        // The server's refusal comes back as a snackbar, and no confirmation dialog is opened.
        snackbar(a, "Clase reservada a otro tipo de abonado");
        assertNull(ShadowDialog.getLatestDialog());
        // full, without a waiting list: the server says no
        tap(a, "Boxeo");
        // The full class without a waiting list still offers the waiting list, and the server then
        // refuses.
        press(dialog("Lista de espera"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "La clase está completa");
        assertNull(booking(508));
    }

    @Test
    public void fullClassesTakeAWaitingListPlaceAndLateCancelsAreRefused() throws Exception {
        ActividadesColectivasActivity a = open();
        right(a, 2);
        tap(a, "Aquagym");
        press(dialog("Lista de espera"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "Está en la lista de espera, posición 1");
        toDay(a, 2);
        // The row's count now includes the one member waiting for a place.
        shows(a, "2/2 (1 \uf017)");
        tap(a, "Aquagym");
        // The dialog for a waiting-list place shows the position; the negative button closes it.
        press(dialog("Posición en lista de espera: 1º"), DialogInterface.BUTTON_NEGATIVE);
        // less than 48 hours before the class
        a.findViewById(imageView22).performClick();
        tap(a, "Body pump");
        press(dialog("Body pump"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "La reserva no se puede anular fuera de plazo");
        assertNotNull(booking(509));
    }

    @Test
    public void voucherAndCreditRepliesThatStopABooking() throws Exception {
        // Voucher 61 is one the member does not hold, and a balance of 5.0 is below the 7.5 price.
        cls(503).put("IDBono", 61);
        server.where("creditBalances", "IDPersona", 12).get(0).put("Saldo", 5.0);
        ActividadesColectivasActivity a = open();
        right(a);
        // a voucher the member doesn't hold: a bare null
        tap(a, "Pilates");
        press(dialog("Pilates"), DialogInterface.BUTTON_POSITIVE);
        toast("No tiene bonos activos");
        tap(a, "Zumba");
        press(dialog("Zumba"), DialogInterface.BUTTON_POSITIVE);
        snackbar(a, "No tiene crédito suficiente");
        // a withdrawn voucher: an HTTP error, so no voucher and no voucher dialog
        cls(504).put("IDBono", 77);
        reload(a);
        right(a);
        tap(a, "Zumba");
        AlertDialog asked = dialog("Zumba");
        press(asked, DialogInterface.BUTTON_POSITIVE);
        toast("No hay bonos disponibles");
        // The confirmation is still the latest dialog, so no voucher dialog was opened after the
        // error.
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void myReservationsPageAndOptionsMenu() throws Exception {
        ActividadesColectivasActivity a = open();
        a.findViewById(btnMisReservas).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("com.alralia.activity.WebViewActivity", web.getComponent().getClassName());
        // The web screen is opened with redirect type 2 and the portal's external-login address
        // for the reservations page.
        assertEquals(2, web.getIntExtra("tipoRedireccion", 0));
        assertEquals("https://localhost:8443/portal/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fActividadesColectivas%2fMisReservas%3fintegration%3dtrue&integration=true", web.getStringExtra("ir"));
        assertNotNull(((Toolbar) a.findViewById(app.res.ViewIds.toolbar)).getMenu().findItem(menu_filtro).getIcon());
        // The filter item toggles the filter panel: shown on the first click, hidden on the
        // second.
        shadowOf(a).clickMenuItem(menu_filtro);
        assertEquals(View.VISIBLE, a.findViewById(panelfiltros).getVisibility());
        shadowOf(a).clickMenuItem(menu_filtro);
        assertEquals(View.GONE, a.findViewById(panelfiltros).getVisibility());
        shadowOf(a).clickMenuItem(menu_ajustes);
        assertEquals("com.alralia.activity.SettingsActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // a centre without a web portal has no such button
        AppSettings config = InstallationState.installationConfig;
        // An empty portal address, saved as the centre's configuration, removes the button from a
        // newly opened timetable.
        config.fromJson(new JSONObject().put("UrlWeb", ""));
        InstallationState.saveConfig(config);
        Activity other = Robolectric.buildActivity(ActividadesColectivasActivity.class).setup().get();
        assertEquals(View.GONE, other.findViewById(btnMisReservas).getVisibility());
    }

    @Test
    public void publicTimetableWithoutLogin() throws Exception {
        // Centre 100 and its configuration are stored, and nobody is signed in.
        chooseCentre();
        // as HomeActivity's and LanmebexGenericaActivity's clasesColectivas buttons open it
        ActividadesColectivasActivityGeneral g = Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class,
                new Intent(RuntimeEnvironment.getApplication(), ActividadesColectivasActivityGeneral.class)).setup().get();
        TextView date = g.findViewById(textDate);
        waitFor("today's public classes", () -> page(g, viewPager).contains("Yoga"));
        assertEquals(1, calls("GetRecuperarClasesColectivasPublica?idInstalacion=100&secretKey="));
        // The date text is the Spanish day and month followed by the year.
        assertEquals(dm(today) + " " + today.getYear(), date.getText().toString());
        int[] week = {buttonMonday, buttonTuesday, buttonWednesday, buttonThursday, buttonFriday, buttonSaturday, buttonSunday};
        int selected = InstallationState.installationConfig.getBackgroundColor();
        // The current weekday's button uses the centre's background colour as its text colour to
        // mark the day selected.
        assertEquals(selected, ((Button) g.findViewById(week[today.getDayOfWeek().getValue() - 1])).getCurrentTextColor());
        waitFor("the class picture for this centre", () -> calls("GetImagenActividadColectiva?id=31&idInstalacion=100") > 0);
        // one loader asked for a spot's picture, then for a class picture before its worker is free: each as asked
        ImageLoader images = new ImageLoader(g);
        CountDownLatch busy = new CountDownLatch(1);
        Field worker = ImageLoader.class.getDeclaredField("executor");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(images)).submit(() -> { busy.await(); return null; });
        int classPictures = calls("GetImagenActividadColectiva?id=31&idInstalacion=100");
        images.load(2, 100, new ImageView(g), null, "2", 1);
        images.load(31, 100, new ImageView(g), null, "2", 0);
        busy.countDown();
        // Once the worker is free, both the spot-type picture (type 2) and the class picture (31)
        // must be requested, each as it was asked for.
        waitFor("the class picture", () -> calls("GetImagenActividadColectiva?id=31&idInstalacion=100") > classPictures);
        assertEquals(1, calls("GetImagenTipoDePlaza?id=2&idInstalacion=100"));
        g.findViewById(imageArrowRight).performClick();
        waitFor("tomorrow's classes", () -> page(g, viewPager).containsAll(List.of("Pilates", "Zumba", "Body pump")));
        g.findViewById(imageArrowLeft).performClick();
        // Two steps back from tomorrow goes before today, which has no classes, so a toast says
        // so.
        g.findViewById(imageArrowLeft).performClick();
        assertEquals("No hay actividades ese día", ShadowToast.getTextOfLatestToast());
        // Sunday: the coming Sunday
        g.findViewById(buttonSunday).performClick();
        // The coming Sunday is `7 - weekday` days ahead: from a Wednesday (3) that is 4 days; on a
        // Sunday it is today.
        assertTrue(date.getText().toString().startsWith(dm(today.plusDays(7 - today.getDayOfWeek().getValue()))));
        assertEquals(selected, ((Button) g.findViewById(buttonSunday)).getCurrentTextColor());
    }

    @Test
    public void publicTimetableWithNoClasses() throws Exception {
        chooseCentre();
        // Replaces the server's classes with an empty array before the public screen loads.
        server.data.put("classSessions", new JSONArray());
        ActividadesColectivasActivityGeneral g = Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class).setup().get();
        toast("No hay clases");
        assertEquals("No hay clases", ((TextView) g.findViewById(textDate)).getText().toString());
        // every weekday button keeps the centre's text colour, Friday too
        assertEquals(InstallationState.installationConfig.getForegroundColor(), ((Button) g.findViewById(buttonFriday)).getCurrentTextColor());
        g.findViewById(buttonMonday).performClick();
        // With nothing loaded, a weekday button only shows a toast.
        assertEquals("Los datos aún no se han cargado", ShadowToast.getTextOfLatestToast());
    }

    /** Signed in as Ana, the timetable opened as the menu's "clasesColectivas" item opens it. */
    private ActividadesColectivasActivity open() throws Exception {
        signIn("ana@example.com", "secreto1");
        ActividadesColectivasActivity a = Robolectric.buildActivity(ActividadesColectivasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ActividadesColectivasActivity.class)).setup().get();
        // Polls until the day label reads today and the shown page has rows, so callers start from
        // a loaded timetable.
        waitFor("today's classes", () -> day(today).equals(label(a)) && !page(a).isEmpty());
        return a;
    }

    /** The launcher's start with centre 100 stored; a chain build has LOADING_CHAINS, which AssetLoadFragment copies to the flag. */
    private void start(boolean chainBuild) throws Exception {
        InstallationState.init(RuntimeEnvironment.getApplication());
        InstallationState.setInstallationId(100);
        // Sets the static flag directly, standing in for the step that copies the chain resource
        // into it.
        InstallationState.loadingChains = chainBuild;
        launcher(chainBuild);
    }

    /** The launcher run until its next screen; a chain build's start loads the chain's centres. */
    private void launcher(boolean chainBuild) throws Exception {
        Robolectric.buildActivity(UnificadaActivity.class).setup();
        String next = chainBuild ? "FullLoginActivity" : "LanmebexGenericaActivity";
        // Each poll takes the next started intent, so intents for other screens are consumed and
        // skipped until the expected one appears.
        waitFor(next, () -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && started.getComponent().getClassName().endsWith(next);
        });
        // For a chain build, also waits until the chain's centre list has been stored.
        waitFor("the chain's centres", () -> !chainBuild || InstallationState.installations != null);
    }

    /** The centre chosen and its configuration downloaded, nobody logged in. */
    private void chooseCentre() throws Exception {
        InstallationState.init(RuntimeEnvironment.getApplication());
        InstallationState.setInstallationId(100);
        AppSettings config = new AppSettings();
        config.fromJson(config());
        InstallationState.saveConfig(config);
    }

    private JSONObject config() throws Exception {
        // The server's live configuration object of centre 100, so changes made through it are
        // what the server returns.
        return server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion");
    }

    private JSONObject cls(int id) {
        return server.where("classSessions", "Id", id).get(0);
    }

    /** Ana's booking in the class on the server, or null. */
    private JSONObject booking(int classId) throws Exception {
        // Returns the booking whose `IDPersona` is 12, or null when that person has none in the
        // class.
        JSONArray all = cls(classId).getJSONArray("reservas");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("IDPersona") == 12)
                return all.getJSONObject(i);
        return null;
    }

    private int calls(String... parts) {
        // Locks the request log while streaming it, as requests are recorded while the test runs;
        // a line counts only if it contains every part.
        synchronized (server.calls) {
            return (int) server.calls.stream().filter(c -> Arrays.stream(parts).allMatch(c::contains)).count();
        }
    }

    private static String ydm(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("yyyy-dd-MM"));
    }

    /** Day and month as the public timetable shows them (its own Spanish month names). */
    private static String dm(LocalDate d) {
        // Spanish month names, independent of the device locale.
        return d.format(DateTimeFormatter.ofPattern("dd MMMM", new Locale("es")));
    }

    /** A date as the timetable's day label shows it. */
    private static String day(LocalDate d) {
        // Formats with the app's first default locale; the `LocalDate` goes through
        // `java.sql.Date` because `SimpleDateFormat` needs a `Date`.
        return new SimpleDateFormat("dd-MMMM-yyyy", LocaleListCompat.getDefault().get(0)).format(java.sql.Date.valueOf(d));
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(labelDia2)).getText().toString();
    }

    /** 1 (Monday) … 7 (Sunday): the weekday button shown as selected. */
    private static int highlighted(Activity a) {
        int[] week = {btnLunes2, btnMartes2, btnMiercoles2, btnJueves2, btnViernes2, btnSabado, btnDomingo};
        for (int i = 0; i < 7; i++)
            if (((Button) a.findViewById(week[i])).getCurrentTextColor() == InstallationState.installationConfig.getThemeColor())
                return i + 1;
        return -1;
    }

    private static void right(Activity a, int... times) {
        // With no count given, clicks once; otherwise clicks `times[0]` times.
        for (int i = 0; i < (times.length == 0 ? 1 : times[0]); i++)
            a.findViewById(imageView23).performClick();
    }

    private void reload(Activity a) throws Exception {
        // Counting before the refresh lets the wait below tell the new request apart from earlier
        // ones.
        int before = calls("fechaAEmpezar=" + ydm(today));
        shadowOf(a).clickMenuItem(menu_refrescar);
        waitFor("the reload", () -> calls("fechaAEmpezar=" + ydm(today)) > before && day(today).equals(label(a)));
    }

    /** After the reload that follows a booking or a cancel, the day that many days from today. */
    private void toDay(Activity a, int days) throws Exception {
        // Exactly two requests from today means the first load plus the reload after a booking or
        // cancel.
        waitFor("the reload", () -> calls("fechaAEmpezar=" + ydm(today)) == 2 && !page(a).isEmpty());
        while (!label(a).equals(day(today.plusDays(days))))
            right(a);
    }

    private static List<String> page(Activity a) {
        return page(a, pager);
    }

    /** The texts of the rows of the pager's page on screen. */
    private static List<String> page(Activity a, int pagerId) {
        View shown = shownPage(a.findViewById(pagerId));
        // Returns an empty list when no page child sits at the current item.
        return shown == null ? new ArrayList<>() : texts(shown);
    }

    private static View shownPage(ViewPager pages) {
        try {
            // `ViewPager` keeps neighbouring pages as children too; the private `position` field
            // of each child's layout params tells which one is the current item.
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            for (int i = 0; i < pages.getChildCount(); i++)
                if (position.getInt(pages.getChildAt(i).getLayoutParams()) == pages.getCurrentItem())
                    return pages.getChildAt(i);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void shows(Activity a, String... items) throws Exception {
        waitFor(String.join(", ", items), () -> page(a).containsAll(List.of(items)));
    }

    /** Taps the row of the class on the page shown. */
    private static void tap(Activity a, String name) throws Exception {
        shows(a, name);
        ListView rows = (ListView) shownPage(a.findViewById(pager));
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(name))
                rows.getChildAt(i).performClick();
    }

    /** Clicks the filter button, then the item of the list it opens. */
    private static void pick(Activity a, int button, String item) throws Exception {
        a.findViewById(button).performClick();
        choose(a, item);
    }

    private static void choose(Activity a, String item) throws Exception {
        ListView list = a.findViewById(listViewFiltro);
        // The filter list must be open before an item is picked from it.
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i))) {
                // Clicks through the adapter with a freshly made row view, so the item need not be
                // on screen; throws below if no item matches.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(item + " not in the list");
    }

    /** The dialog on screen once it shows the text. */
    private static AlertDialog dialog(String text) throws Exception {
        waitFor("a dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matches the latest dialog only while it is showing and its window's texts contain
            // the given text.
            return d != null && d.isShowing() && String.join("\n", texts(d.getWindow().getDecorView())).contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        // Waits for the dialog to close, which also runs the work its button started.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    private static void snackbar(Activity a, String text) throws Exception {
        // The message counts as shown once any visible text in the activity's window equals it.
        waitFor("the message " + text, () -> texts(a.getWindow().getDecorView()).contains(text));
    }

    private static void toast(String text) throws Exception {
        // Compares with the latest toast only, so a later toast hides an earlier one.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
