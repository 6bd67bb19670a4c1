/*
 * Runs the reservation screens under Robolectric against the stub server inherited from AppCase,
 * starting from the menu, whose "Reservas" entry opens ReservasActivity or ActividadesLibresV2
 * depending on InstallationState.featureEnabled. The static helpers read the screen as text, join
 * each view's texts with " | ", and act on the latest dialog, a picker fragment or a list row. The
 * tests then compare that text and the server's tables and recorded calls. Several tests hold
 * AsyncTask work through ShadowPausedAsyncTask.overrideExecutor so that replies arrive after the
 * screen has been paused, stopped or left. They reset the executor to null afterwards, so that
 * later requests run normally again. The booking screen is also opened directly through
 * onReservationReady or a BookingFragment built from slot.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.NuevaReserva;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.TPVActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.booking.BookingFragment;
import app.data.ActivityDetail;
import app.model.TpvOperation;
import app.theme.InstallationState;
import res.ViewIds;
import stub.Gateway;
import tpv.LegacyTpvRequest;

/** Reservations of courts and free activities (ReservasActivity, ActividadesLibresV2, NuevaReserva). */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest extends AppCase {

    /** Signs Ana in and taps "Reservas" in the menu; featureEnabled stands for the build's resource. */
    private Intent menuIntent(boolean featureEnabled) throws Exception {
        // Signs in first, because the menu and the screens it opens need a signed-in person.
        signIn("ana@example.com", "secreto1");
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        // Set after the menu is built but before its items are tapped; open() then checks which
        // screen the tap chose for each value.
        InstallationState.featureEnabled = featureEnabled;
        GridView grid = menu.findViewById(ViewIds.menuGrid);
        // Each grid item is rendered through the adapter and clicked if its texts contain
        // "Reservas"; every matching item is clicked, not only the first.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (texts(item).contains("Reservas"))
                item.performClick();
        }
        // Returns the Intent started by the tap, or null when nothing was started.
        return shadowOf(menu).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> open(boolean featureEnabled, Class<T> screen, int list, int rows) throws Exception {
        // Fails here if the flag led the menu to a screen other than the one expected.
        Intent intent = menuIntent(featureEnabled);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        // Waits until the list shows exactly the given number of rows; with too many or too few
        // rows it times out rather than passing early.
        waitFor("my reservations", () -> rows(c.get(), list).size() == rows);
        return c;
    }

    /** NuevaReserva hosting the booking screen for one zone at one hour, as SlotAdapter builds it. */
    private ActivityController<NuevaReserva> bookingScreen(int activity, int zone, String hour) throws Exception {
        // Built without an Intent; the fragment receives the slot and the number 100 as its second
        // argument.
        ActivityController<NuevaReserva> c = Robolectric.buildActivity(NuevaReserva.class).setup();
        c.get().addFragment(BookingFragment.newInstance(slot(activity, zone, hour), 100));
        // The price text is empty until the detail reply has been shown, because text() returns ""
        // for hidden views.
        waitFor("the booking screen", () -> text(c.get(), ViewIds.priceText).length() > 0);
        return c;
    }

    /** What HoursListFragment (and SlotAdapter) hand on when a zone of an hour is tapped. */
    static ActivityDetail slot(int activity, int zone, String hour) {
        ActivityDetail d = new ActivityDetail();
        d.activityId = activity;
        d.zoneId = zone;
        d.startDateTime = hour;
        // The zone's title is what the booking screen shows as its zone, e.g. zone 72 appears as
        // "Zona: Zona 72".
        d.title = "Zona " + zone;
        d.description = "Actividad " + activity;
        d.location = "Centro Deportivo Norte";
        return d;
    }

    static List<String> rows(Activity a, int list) {
        List<String> rows = new ArrayList<>();
        // Covers only the children the RecyclerView has laid out, not every adapter item, and
        // gives an empty list when the view is absent.
        RecyclerView l = a.findViewById(list);
        for (int i = 0; l != null && i < l.getChildCount(); i++)
            rows.add(String.join(" | ", texts(l.getChildAt(i))));
        return rows;
    }

    static void tap(Activity a, int list, String text) throws Exception {
        // Matches by substring, so when "Pádel" appears in several rows the first laid-out one is
        // clicked.
        waitFor(text, () -> rows(a, list).stream().anyMatch(r -> r.contains(text)));
        RecyclerView l = a.findViewById(list);
        for (int i = 0; i < l.getChildCount(); i++)
            if (String.join(" | ", texts(l.getChildAt(i))).contains(text)) {
                l.getChildAt(i).performClick();
                return;
            }
    }

    static String text(Activity a, int id) {
        TextView t = a.findViewById(id);
        // Missing or hidden views read as "", so waiting for a non-empty text also waits until the
        // view is shown.
        return t == null || !t.isShown() ? "" : t.getText().toString();
    }

    static String shown(Activity a) {
        return String.join(" | ", texts(a.getWindow().getDecorView()));
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts; a dismissed one reads as "".
        return d != null && d.isShowing() ? String.join(" | ", texts(d.getWindow().getDecorView())) : "";
    }

    static void press(int button) {
        // Accepts both the androidx and the framework AlertDialog; any other dialog type throws
        // ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button)).performClick();
    }

    /** The payment options of the dialog just shown. */
    static List<String> options() {
        // Reads the item list of the latest dialog; a dialog with no options gives an empty list.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
            options.add(d.getListView().getAdapter().getItem(i).toString());
        return options;
    }

    static void pick(String option) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // Picks the first option that starts with the prefix; if none does, options().get throws
        // IndexOutOfBoundsException.
        while (!options().get(i).startsWith(option))
            i++;
        d.getListView().performItemClick(null, i, i);
    }

    /** Opens a picker with the view, lets it be set, confirms it and waits until it is gone. */
    static <T extends Dialog> void choose(FragmentActivity a, int view, String tag, java.util.function.Consumer<T> set) throws Exception {
        // The picker is a DialogFragment found by its tag once the click has shown it.
        a.findViewById(view).performClick();
        waitFor(tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Both DatePickerDialog and TimePickerDialog extend the framework AlertDialog, which makes
        // the later button lookup work.
        T d = (T) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        set.accept(d);
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the fragment is gone, so that the form has taken the picked value before the
        // next step.
        waitFor(tag + " closed", () -> a.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** Picks activity, date and hour in the search form of ReservasActivity and searches. */
    static void search(ReservasActivity a, String activity, LocalDate day, int hour) throws Exception {
        // The form only exists once the activities list has loaded, so its spinner is awaited
        // first.
        waitFor("the search form", () -> a.findViewById(ViewIds.activitySpinner) != null);
        Spinner activities = a.findViewById(ViewIds.activitySpinner);
        // Every matching entry is selected in turn, so the last match wins.
        for (int i = 0; i < activities.getCount(); i++)
            if (activities.getItemAtPosition(i).equals(activity))
                activities.setSelection(i);
        // DatePickerDialog months start at zero, hence getMonthValue() - 1; for example, May is
        // passed as 4.
        ReservationsTest.<DatePickerDialog>choose(a, ViewIds.bookingDateText, "datePicker", d -> d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()));
        // Sets the first hour at the full hour, for example 10:00 when hour is 10.
        ReservationsTest.<TimePickerDialog>choose(a, ViewIds.bookingTimeText, "primeraHoraPicker", t -> t.updateTime(hour, 0));
        a.findViewById(ViewIds.searchButton).performClick();
    }

    Intent started(Activity a) throws Exception {
        // Peeks first, because getNextStartedActivity removes the Intent it returns.
        waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    long count(String path) {
        // Counts recorded calls containing the path anywhere, so a shorter path can also match
        // longer calls.
        return server.calls.stream().filter(c -> c.contains(path)).count();
    }

    JSONObject reservation(Object id) {
        List<JSONObject> found = server.where("reservations", "IDReserva", id);
        // Returns null when the server no longer holds the reservation, e.g. after a cancel.
        return found.isEmpty() ? null : found.get(0);
    }

    JSONObject last() {
        // The newest reservation is the last element of the server's array, which is where a
        // booking made by a test ends up.
        JSONArray all = server.data.optJSONArray("reservations");
        return all.optJSONObject(all.length() - 1);
    }

    JSONObject credit() {
        // The credit balance of person 12, the signed-in person in these tests.
        return server.where("creditBalances", "IDPersona", 12).get(0);
    }

    JSONObject voucher() {
        // The owned voucher with id 900, whose available sessions these tests check.
        return server.where("ownedVouchers", "IDBonoPersona", 900).get(0);
    }

    @Test
    public void myReservationsListOpenAndCancel() throws Exception {
        // The flag false leads to ReservasActivity, which here shows two reservations.
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        // The first row gives weekday and date, activity, zone and start hour.
        assertEquals("Wednesday, 14 de May | Pádel | Pista 2 - Hora: 10:00", rows(a, ViewIds.reservasRecycler).get(0));
        assertEquals(View.GONE, a.findViewById(ViewIds.emptyLayout).getVisibility());
        // The second reservation's row ends with its access state.
        assertTrue(rows(a, ViewIds.reservasRecycler).get(1).endsWith("Calle 1 - Hora: 19:00 | Sin acceso"));
        tap(a, ViewIds.reservasRecycler, "Pádel");
        waitFor("the reservation", () -> shown(a).contains("Horario: 10:00 - 11:00 | Pádel | Pista 2 | Reservada en recepción"));
        a.findViewById(ViewIds.anularButton).performClick();
        waitFor("the cancel", () -> dialogText().equals("Reserva anulada | Se ha anulado la reserva de Pádel | Ok"));
        // The cancel deletes reservation 501 on the server and leaves 503 in place.
        assertNull(reservation(501));
        assertTrue(reservation(503) != null);
        press(DialogInterface.BUTTON_NEGATIVE);
        // After the dialog closes, the list reloads; by then the list request has been made three
        // times in all and one row remains.
        waitFor("the list without it", () -> rows(a, ViewIds.reservasRecycler).size() == 1 && count("GetDatosReservasXPersona") == 3);
    }

    @Test
    public void newReservationInReservasActivity() throws Exception {
        ActivityController<ReservasActivity> c = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2);
        ReservasActivity a = c.get();
        a.findViewById(ViewIds.btn_nueva_reserva).performClick();
        // Tomorrow, so that the search can find hours that are still free.
        LocalDate day = LocalDate.now().plusDays(1);
        search(a, "Pádel", day, 10);
        // the verification passes, the hours of the day from 10:00 with their free zones
        waitFor("the hours", () -> rows(a, ViewIds.itemsList).size() == 3);
        // Each hour row shows its count of free zones, beginning at the chosen 10:00.
        assertEquals(List.of("10:00 | Zonas: 2", "11:00 | Zonas: 2", "18:00 | Zonas: 2"), rows(a, ViewIds.itemsList));
        // The verification asks about the whole day, at midnight of the chosen date.
        assertEquals(1, count("/api/activities/7/verification/?dateTime=" + day + "T00:00:00"));
        // The desired date is sent as day-month-year without leading zeros, with the space and
        // colon form-encoded; for 2031-05-20 at 10 it reads "20-5-2031+10%3A00".
        assertEquals(1, count("fechaHoraDeseada=" + day.getDayOfMonth() + "-" + day.getMonthValue() + "-" + day.getYear() + "+10%3A00"));
        tap(a, ViewIds.itemsList, "10:00");
        tap(a, ViewIds.itemsList, "Pista 1");
        // The hour's price shows both money and sessions.
        waitFor("the booking", () -> text(a, ViewIds.priceText).equals("8.00 € o 1 sesiones"));
        assertTrue(shown(a), shown(a).contains("Hora: 10:00 - 11:00 | Zona: Pista 1 | Pádel"));
        // The second duration entry gives 90 minutes with its own price and sessions.
        assertEquals("90 min - 12.0 € - 2.0 sesiones", ((Spinner) a.findViewById(ViewIds.durationSpinner)).getItemAtPosition(1));
        tap(a, ViewIds.itemsList, "Luz artificial");
        // Adding the light raises the 8.00 to 10.00, so the light here costs 2.00.
        waitFor("the price with the light", () -> text(a, ViewIds.priceText).equals("10.00€"));
        a.findViewById(ViewIds.payButton).performClick();
        // The credit option shows the amount due and, in brackets, the balance.
        assertEquals(List.of("Bonos: 4.0 sesiones", "Tarjeta", "Crédito: 10.00 € (30.00 €)", "Pagar más tarde"), options());
        pick("Crédito");
        waitFor("the booking made", () -> dialogText().startsWith("Reserva realizada | Reserva de Pádel en Pista 1 el "));
        JSONObject made = last();
        assertEquals(day + "T10:00:00|71|true|31", made.get("FechaInicio") + "|" + made.get("IDZona") + "|" + made.get("Pagada") + "|" + made.get("Articulos"));
        // Credit pays the 10.00 from a 30.00 balance, which leaves 20.00.
        assertEquals(20.0, credit().getDouble("Saldo"), 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the list with it", () -> rows(a, ViewIds.reservasRecycler).size() == 3);
    }

    @Test
    public void myReservationsNewStyleListOnResumeCancelAndPay() throws Exception {
        ActivityController<ActividadesLibresV2> c = open(true, ActividadesLibresV2.class, ViewIds.reservationList, 2);
        // A pause and resume alone makes the list request a second time.
        c.pause().resume();
        waitFor("the list again", () -> count("GetDatosReservasXPersona") == 2 && !c.get().findViewById(ViewIds.reservasProgress).isShown());
        ActividadesLibresV2 a = c.get();
        tap(a, ViewIds.reservationList, "Pádel");
        waitFor("the reservation", () -> shown(a).contains("Horario: 10:00 - 11:00 | Pádel | Pista 2 | Reservada en recepción | Anular reserva"));
        // A reservation made at reception gets a cancel button but no pay button.
        assertFalse(a.findViewById(ViewIds.payReservationButton).isShown());
        a.findViewById(ViewIds.cancelReservationButton).performClick();
        waitFor("the cancel", () -> dialogText().equals("Reserva anulada | Se ha anulado la reserva de Pádel | Ok"));
        assertNull(reservation(501));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Pressing Ok finishes the screen, which starts itself again; started(a) returns that
        // Intent.
        waitFor("the screen closed", a::isFinishing);
        // the screen starts again; the unpaid reservation is paid by card
        ActividadesLibresV2 b = Robolectric.buildActivity(ActividadesLibresV2.class, started(a)).setup().get();
        tap(b, ViewIds.reservationList, "Calle de piscina");
        waitFor("the pending one", () -> shown(b).contains("Reserva pendiente de pago") && b.findViewById(ViewIds.payReservationButton).isShown());
        b.findViewById(ViewIds.payReservationButton).performClick();
        Intent tpv = started(b);
        assertEquals(TPVActivity.class.getName(), tpv.getComponent().getClassName());
        // The reservation's card payment opens TPVActivity with tipoDePago 0 and pagoViene 1,
        // carrying an operation with result code 0 whose body holds the merchant parameters.
        assertEquals(0, tpv.getIntExtra("tipoDePago", -1));
        assertEquals(1, tpv.getIntExtra("pagoViene", -1));
        TpvOperation operation = tpv.getParcelableExtra("TPVOperacion");
        assertEquals(0, operation.getResultCode());
        assertTrue(operation.getBody().contains("DS_MERCHANTPARAMETERS"));
        // no server: the connection error
        server.stop();
        b.findViewById(ViewIds.payReservationButton).performClick();
        waitFor("the connection error", () -> "Error de conexión".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myReservationsLeftBeforeTheirReplyAndReloadedEmpty() throws Exception {
        // Only create() runs here, so that the executor can be overridden before the list is
        // requested.
        ActivityController<ActividadesLibresV2> c = Robolectric.buildActivity(ActividadesLibresV2.class, menuIntent(true)).create();
        // the list's request is held until the screen has been left (home)
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are collected instead of run, so the list reply is held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        c.start().postCreate(null).resume().visible();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The screen is stopped before any reply has arrived.
        c.pause().stop();
        // The held requests then run while the screen is stopped, and idling the main looper
        // delivers their results to it.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // On return the list shows both reservations, which the reply delivered while stopped has
        // filled.
        c.restart().resume();
        waitFor("my reservations", () -> rows(c.get(), ViewIds.reservationList).size() == 2);
        // every reservation gone by the next resume: the empty text without the old list
        server.data.put("reservations", new JSONArray());
        c.pause().resume();
        waitFor("the empty list", () -> count("GetDatosReservasXPersona") == 3 && c.get().findViewById(ViewIds.reservasProgress).getVisibility() != View.VISIBLE);
        // The empty text must replace the earlier rows rather than sit beside them.
        assertTrue(shown(c.get()), shown(c.get()).contains("No tienes reservas activas") && !shown(c.get()).contains("Pádel"));
    }

    @Test
    public void hoursAndPricesComingAfterTheScreenWasLeftAreThereOnReturn() throws Exception {
        ActivityController<ReservasActivity> c = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2);
        ReservasActivity a = c.get();
        a.findViewById(ViewIds.btn_nueva_reserva).performClick();
        // each request is held; the hours' and the prices' replies come once the screen has been left (home)
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        search(a, "Pádel", LocalDate.now().plusDays(1), 10);
        // Each held request is run one at a time, so the test decides when each reply comes.
        waitFor("the verification asked for", () -> held.size() == 1);
        // The verification reply comes while the screen is visible, and it triggers the hours
        // request.
        held.remove(0).run();
        waitFor("the hours asked for", () -> held.size() == 1);
        c.pause().stop();
        // The hours reply is produced after stop, then delivered on the main looper while the
        // screen is still stopped.
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        c.restart().resume();
        // After restart the hours must be there without a new search.
        waitFor("the hours", () -> rows(a, ViewIds.itemsList).size() == 3);
        tap(a, ViewIds.itemsList, "10:00");
        tap(a, ViewIds.itemsList, "Pista 1");
        waitFor("the prices asked for", () -> held.size() == 1);
        c.pause().stop();
        // The prices reply is also produced while stopped; the executor is reset afterwards so
        // later requests run normally.
        held.remove(0).run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        c.restart().resume();
        waitFor("the booking", () -> text(a, ViewIds.priceText).equals("8.00 € o 1 sesiones"));
    }

    @Test
    public void newReservationThroughNuevaReserva() throws Exception {
        ActividadesLibresV2 list = open(true, ActividadesLibresV2.class, ViewIds.reservationList, 2).get();
        list.findViewById(ViewIds.nuevaReservaButton).performClick();
        NuevaReserva n = Robolectric.buildActivity(NuevaReserva.class, started(list)).setup().get();
        // Set again after NuevaReserva is built, for the steps that follow.
        InstallationState.featureEnabled = true;
        waitFor("the groups", () -> rows(n, ViewIds.groupsList).equals(List.of("Deportes de raqueta", "Piscina")));
        tap(n, ViewIds.groupsList, "Deportes de raqueta");
        waitFor("the activities", () -> rows(n, ViewIds.bookingList).equals(List.of("Pádel", "Tenis")));
        tap(n, ViewIds.bookingList, "Pádel");
        waitFor("the installations", () -> rows(n, ViewIds.bookingList).equals(List.of("Centro Deportivo Norte", "Pabellón Norte")));
        tap(n, ViewIds.bookingList, "Centro Deportivo Norte");
        // With no date picked, the hours listed are today's.
        waitFor("the hours of today", () -> rows(n, ViewIds.bookingList).equals(List.of("09:00 | Zonas libres: 2", "10:00 | Zonas libres: 2", "11:00 | Zonas libres: 2")));
        tap(n, ViewIds.bookingList, "10:00");
        tap(n, ViewIds.bookingList, "Pista 2");
        // Here the price shows money only, without the sessions that ReservasActivity adds.
        waitFor("the booking", () -> text(n, ViewIds.priceText).equals("8.00 €"));
        assertTrue(shown(n), shown(n).contains("Zona: Pista 2 | Instalación: Centro Deportivo Norte | Pádel"));
        n.findViewById(ViewIds.bookButton).performClick();
        // NuevaReserva lists card first and formats the balance as "30.0€", unlike the
        // ReservasActivity dialog.
        assertEquals(List.of("Tarjeta", "Crédito: 30.0€", "Bonos: 4.0 sesiones", "Pagar más tarde"), options());
        pick("Tarjeta");
        Intent tpv = started(n);
        assertEquals(TPVActivity.class.getName() + "|0|1", tpv.getComponent().getClassName() + "|" + tpv.getIntExtra("tipoDePago", -1) + "|" + tpv.getIntExtra("pagoViene", -1));
        assertTrue(tpv.getParcelableExtra("TPVOperacion") instanceof TpvOperation);
        // Choosing card starts TPVActivity with type 0 and origin 1, and finishes the booking
        // screen.
        assertTrue(n.isFinishing());
        JSONObject made = last();
        // The reservation is stored before the payment, unpaid, for today at 10:00 in zone 72.
        assertEquals(LocalDate.now() + "T10:00:00|72|false", made.get("FechaInicio") + "|" + made.get("IDZona") + "|" + made.get("Pagada"));
    }

    @Test
    @Config(shadows = Gateway.Page.class)
    public void aCardBookingAtAnotherSiteGoesToTheGatewayByTheMembersCentre() throws Exception {
        ActividadesLibresV2 list = open(true, ActividadesLibresV2.class, ViewIds.reservationList, 2).get();
        list.findViewById(ViewIds.nuevaReservaButton).performClick();
        NuevaReserva n = Robolectric.buildActivity(NuevaReserva.class, started(list)).setup().get();
        InstallationState.featureEnabled = true;
        tap(n, ViewIds.groupsList, "Deportes de raqueta");
        // Here the installation is "Pabellón Norte", not the centre used elsewhere.
        for (String step : new String[]{"Pádel", "Pabellón Norte", "10:00", "Pista 2"})
            tap(n, ViewIds.bookingList, step);
        waitFor("the booking", () -> text(n, ViewIds.priceText).equals("8.00 €"));
        n.findViewById(ViewIds.bookButton).performClick();
        pick("Tarjeta");
        TPVActivity tpv = Robolectric.buildActivity(TPVActivity.class, started(n)).setup().get();
        // Without setPaid the gateway ends on the failure URL, which shows a toast; the
        // reservation stays unpaid and is stored with installation 101.
        assertTrue(new Gateway(server).finish(tpv.findViewById(ViewIds.tpv_webview)).contains("URL_KO.aspx"));
        assertEquals("El pago no se ha completado", ShadowToast.getTextOfLatestToast());
        assertEquals("101|false", last().get("IDInstalacion") + "|" + last().get("Pagada"));
    }

    @Test
    public void bookingRepliesTakenWrongAmountNoCreditAndTheLegacyCardRequest() throws Exception {
        // TipoTPV -1 on installation 100 makes the card request take its legacy form; credit
        // starts at 20.00.
        server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion").put("TipoTPV", -1);
        credit().put("Saldo", 20.0);
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        // taken by someone else meanwhile
        a.onReservationReady(slot(7, 71, "2031-05-20T10:00:00"), 3);
        waitFor("the booking", () -> text(a, ViewIds.priceText).length() > 0);
        // A copy of reservation 503 from 09:30 to 10:30 is added after the screen has loaded, so
        // the 10:00 booking now overlaps it and is refused.
        server.data.getJSONArray("reservations").put(new JSONObject(reservation(503).toString()).put("IDReserva", 504)
                .put("FechaInicio", "2031-05-20T09:30:00").put("FechaFin", "2031-05-20T10:30:00"));
        a.findViewById(ViewIds.payButton).performClick();
        pick("Pagar más tarde");
        waitFor("taken", () -> "Esa hora ya está reservada".equals(ShadowToast.getTextOfLatestToast()));
        // the price changed meanwhile
        a.onReservationReady(slot(7, 72, "2031-05-20T10:00:00"), 3);
        waitFor("the other zone", () -> shown(a).contains("Zona: Zona 72"));
        // The price changes on the server after the screen showed the old one, so a card booking
        // gets "El importe no es correcto".
        server.where("freeActivities", "IDActividadLibre", 7).get(0).getJSONArray("listaPrecios").getJSONObject(0).put("importe", "9.00");
        a.findViewById(ViewIds.payButton).performClick();
        pick("Tarjeta");
        waitFor("wrong amount", () -> "El importe no es correcto".equals(ShadowToast.getTextOfLatestToast()));
        // by card, in the installation's legacy request format (TipoTPV -1)
        a.onReservationReady(slot(7, 72, "2031-05-20T10:00:00"), 3);
        waitFor("the new price", () -> text(a, ViewIds.priceText).equals("9.00 € o 1 sesiones"));
        a.findViewById(ViewIds.payButton).performClick();
        pick("Tarjeta");
        Intent tpv = started(a);
        LegacyTpvRequest request = tpv.getParcelableExtra("TPVOperacion");
        // The legacy request carries its signature version, plus the same type 0 and origin 1 as
        // other card payments.
        assertEquals("HMAC_SHA256_V1|0|1", request.getSignatureVersion() + "|" + tpv.getIntExtra("tipoDePago", -1) + "|" + tpv.getIntExtra("pagoViene", -1));
        // tennis: no card, no pending payment, and its price is over the credit
        a.onReservationReady(slot(8, 81, "2031-05-20T10:00:00"), 3);
        waitFor("tennis", () -> text(a, ViewIds.priceText).equals("25.00 €"));
        a.findViewById(ViewIds.payButton).performClick();
        assertEquals(List.of(), options());
        ActivityController<NuevaReserva> c = bookingScreen(8, 81, "2031-05-20T10:00:00");
        NuevaReserva n = c.get();
        // The duration text must still be shown after a pause and resume.
        c.pause().resume();
        assertEquals("Duración: 60 min", text(n, ViewIds.durationText));
        n.findViewById(ViewIds.bookButton).performClick();
        // NuevaReserva still lists the credit option; picking it is then refused with a toast, and
        // the balance stays at 20.00.
        assertEquals(List.of("Crédito: 20.0€"), options());
        pick("Crédito");
        waitFor("no credit", () -> "No tienes crédito suficiente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20.0, credit().getDouble("Saldo"), 0);
    }

    @Test
    public void searchStopsOnTheVerificationAndWhenNoHourIsFree() throws Exception {
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        a.findViewById(ViewIds.btn_nueva_reserva).performClick();
        // On this date Ana already has a Pádel reservation, so the verification warns and the
        // hours request is never made.
        search(a, "Pádel", LocalDate.of(2031, 5, 14), 9);
        waitFor("the verification", () -> dialogText().equals("Aviso | Ya tienes 1 reserva(s) de Pádel ese día | Ir a pagos | Cerrar"));
        assertEquals(0, count("GetReservasPosibles"));
        // The positive button closes the warning, so the same screen can search again.
        press(DialogInterface.BUTTON_POSITIVE);
        // Tennis on the next Sunday has no free hour.
        search(a, "Tenis", LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY)), 9);
        waitFor("no hours", () -> dialogText().startsWith("Sin horas"));
        // Confirming "Sin horas" restarts ReservasActivity and finishes the current one.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent again = started(a);
        assertEquals(ReservasActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Ana owes pending payments: the verification sends her to pay them
        ReservasActivity b = Robolectric.buildActivity(ReservasActivity.class, again).setup().get();
        waitFor("the list", () -> rows(b, ViewIds.reservasRecycler).size() == 2);
        b.findViewById(ViewIds.btn_nueva_reserva).performClick();
        search(b, "Pádel", LocalDate.of(2031, 5, 14), 9);
        waitFor("the verification", () -> dialogText().contains("Ir a pagos"));
        // The negative button of the warning opens PagosActivity and finishes the screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PagosActivity.class.getName(), started(b).getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void theSearchFormKeepsItsDateAndWaitsForTheList() throws Exception {
        Intent intent = menuIntent(false);
        // the list fails (KO): no search form without the activities
        JSONArray activities = (JSONArray) server.data.remove("freeActivities");
        ActivityController<ReservasActivity> c = Robolectric.buildActivity(ReservasActivity.class, intent).setup();
        ReservasActivity a = c.get();
        waitFor("the failed list", () -> count("GetDatosReservasXPersona") == 1 && !a.findViewById(ViewIds.progress_bar).isShown());
        a.findViewById(ViewIds.btn_nueva_reserva).performClick();
        // Without the activities the form does not open, and a toast asks the user to wait.
        assertEquals("Espera, se están cargando los datos", ShadowToast.getTextOfLatestToast());
        server.data.put("freeActivities", activities);
        // Calling cargarReservas directly reloads the list once the activities are back.
        a.cargarReservas();
        waitFor("the list", () -> rows(a, ViewIds.reservasRecycler).size() == 2);
        a.findViewById(ViewIds.btn_nueva_reserva).performClick();
        // Two days ahead, so the picked date differs from any default.
        LocalDate day = LocalDate.now().plusDays(2);
        waitFor("the form", () -> a.findViewById(ViewIds.activitySpinner) != null);
        ReservationsTest.<DatePickerDialog>choose(a, ViewIds.bookingDateText, "datePicker", d -> d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()));
        String shown = text(a, ViewIds.bookingDateText);
        c.pause().resume();
        // The picked date survives a pause and resume, and the hour keeps its "6:00" default.
        assertEquals(shown, text(a, ViewIds.bookingDateText));
        assertEquals("6:00", text(a, ViewIds.bookingTimeText));
    }

    @Test
    public void aPricelessDurationWithSessionsIsPaidByTheMembersVoucher() throws Exception {
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        // Day 20 books with the voucher; day 21 runs with no sessions left and must be refused.
        for (int day = 20; day <= 21; day++) {
            a.onReservationReady(slot(9, 91, "2031-05-" + day + "T19:00:00"), 3);
            waitFor("the booking", () -> text(a, ViewIds.priceText).length() > 0);
            ((Spinner) a.findViewById(ViewIds.durationSpinner)).setSelection(2);
            waitFor("an hour", () -> text(a, ViewIds.priceText).equals("1 sesiones"));
            a.findViewById(ViewIds.payButton).performClick(); // a total of 0: booked at once (5)
            if (day == 20) {
                waitFor("the booking made", () -> dialogText().startsWith("Reserva realizada"));
                // Paid at once with type 5, which takes the voucher from 4 sessions to 3.
                assertEquals("true|5|3", last().get("Pagada") + "|" + last().get("TipoDePago") + "|" + voucher().getInt("SesionesDisponibles"));
                press(DialogInterface.BUTTON_NEGATIVE);
                waitFor("the list with it", () -> rows(a, ViewIds.reservasRecycler).size() == 3);
                voucher().put("SesionesDisponibles", 0); // no sessions left: refused
            }
        }
        waitFor("the refusal", () -> "No tienes bonos suficientes para esta reserva".equals(ShadowToast.getTextOfLatestToast()));
        // The refused day 21 adds nothing, so the newest reservation is still day 20.
        assertEquals("2031-05-20T19:00:00", last().get("FechaInicio"));
    }

    @Test
    public void durationsWithoutPriceShowAndBookRight() throws Exception {
        // ReservasActivity: a mandatory cap is the 45 minutes' price; the hour paid by a voucher, the towel later
        ActivityController<ReservasActivity> c = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2);
        ReservasActivity a = c.get();
        a.onReservationReady(slot(9, 91, "2031-05-20T19:00:00"), 3);
        waitFor("the booking", () -> text(a, ViewIds.priceText).length() > 0);
        Spinner durations = a.findViewById(ViewIds.durationSpinner);
        // Index 2 is the 60 minutes, priced in sessions only.
        assertEquals("60 min - 1.0 sesiones", durations.getItemAtPosition(2));
        durations.setSelection(1);
        // Index 1 is the 45 minutes, whose money price of 2.00 is shown.
        waitFor("45 minutes", () -> text(a, ViewIds.priceText).equals("2.00€"));
        c.pause().resume();
        // Only the start is compared after resume; the rest of the text is not fixed here.
        assertTrue(text(a, ViewIds.priceText).startsWith("2.00"));
        durations.setSelection(2);
        waitFor("an hour", () -> text(a, ViewIds.priceText).equals("1 sesiones"));
        tap(a, ViewIds.itemsList, "Toalla");
        // With the hour paid in sessions, only the towel's 1.50 is left in money.
        waitFor("with the towel", () -> text(a, ViewIds.priceText).equals("1.50€"));
        a.findViewById(ViewIds.payButton).performClick();
        assertEquals(List.of("Bonos: 4.0 sesiones"), options());
        // Picking the voucher covers the session, and a second dialog then offers ways to pay the
        // 1.50 that remains.
        pick("Bonos");
        assertEquals(List.of("Tarjeta", "Crédito: 30.0 €", "Pagar más tarde"), options());
        pick("Pagar más tarde");
        waitFor("the booking made", () -> dialogText().startsWith("Reserva realizada"));
        // Paying later stores the reservation unpaid with type 4 and an amount of 1.5, and the
        // voucher still loses one session.
        assertEquals("false|4|42|1.5", last().get("Pagada") + "|" + last().get("TipoDePago") + "|" + last().get("Articulos") + "|" + last().get("Importe"));
        assertEquals(3, voucher().getInt("SesionesDisponibles"));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the list with it", () -> rows(a, ViewIds.reservasRecycler).size() == 3);
        // a priceless hour of padel with the light: the credit pays the light alone
        server.where("freeActivities", "IDActividadLibre", 7).get(0).getJSONArray("listaPrecios").getJSONObject(0).put("importe", JSONObject.NULL);
        a.onReservationReady(slot(7, 71, "2031-05-21T10:00:00"), 3);
        tap(a, ViewIds.itemsList, "Luz artificial");
        a.findViewById(ViewIds.payButton).performClick();
        pick("Crédito: 2.00 €");
        waitFor("paid by credit", () -> dialogText().startsWith("Reserva realizada"));
        // Credit pays the light's 2.00 out of 30.00, which leaves 28.00.
        assertEquals(28.0, credit().getDouble("Saldo"), 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        // NuevaReserva: half an hour without price or sessions is booked free at once
        NuevaReserva n = bookingScreen(9, 91, "2031-05-21T19:00:00").get();
        Spinner times = n.findViewById(ViewIds.durationSpinner);
        times.setSelection(1);
        waitFor("45 minutes", () -> text(n, ViewIds.priceText).equals("2.00€"));
        times.setSelection(2);
        tap(n, ViewIds.articlesList, "Toalla");
        waitFor("an hour with the towel", () -> text(n, ViewIds.priceText).equals("1.50€"));
        times.setSelection(0);
        // Index 0, the half hour, has neither price nor sessions, so the price text shows only its
        // length.
        waitFor("half an hour", () -> text(n, ViewIds.priceText).equals("30 min"));
        n.findViewById(ViewIds.bookButton).performClick();
        // With nothing to pay, the button books at once with type 5 and marks the reservation
        // paid.
        waitFor("booked free", () -> last().optInt("TipoDePago") == 5 && dialogText().startsWith("Reserva realizada"));
        assertEquals("2031-05-21T19:00:00|true|5", last().get("FechaInicio") + "|" + last().get("Pagada") + "|" + last().get("TipoDePago"));
    }

    @Test
    public void pricesKeepTheirLastCent() throws Exception {
        // A price of 4.95 checks that the cents are kept: with the light's 2.00, the total must be
        // 6.95 in both screens.
        server.where("freeActivities", "IDActividadLibre", 7).get(0).getJSONArray("listaPrecios").getJSONObject(0).put("importe", "4.95");
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        a.onReservationReady(slot(7, 71, "2031-05-20T10:00:00"), 3);
        waitFor("the booking", () -> text(a, ViewIds.priceText).length() > 0);
        assertEquals("4.95 € o 1 sesiones", text(a, ViewIds.priceText));
        tap(a, ViewIds.itemsList, "Luz artificial");
        waitFor("with the light", () -> text(a, ViewIds.priceText).equals("6.95€"));
        NuevaReserva n = bookingScreen(7, 71, "2031-05-20T10:00:00").get();
        assertEquals("4.95 €", text(n, ViewIds.priceText));
        tap(n, ViewIds.articlesList, "Luz artificial");
        waitFor("with the light", () -> text(n, ViewIds.priceText).equals("6.95€"));
    }

    @Test
    public void aReservationWithADateOfAnotherShapeStillOpens() throws Exception {
        // A start date without seconds leaves the hour blank in the list and in the detail, yet
        // both screens still open the reservation.
        reservation(501).put("FechaInicio", "2031-05-14T10:00");
        ActividadesLibresV2 list = open(true, ActividadesLibresV2.class, ViewIds.reservationList, 2).get();
        assertEquals("Pádel | Pista 2 - Hora: ", rows(list, ViewIds.reservationList).get(0));
        tap(list, ViewIds.reservationList, "Pádel");
        waitFor("the reservation", () -> shown(list).contains("Horario:  | Pádel | Pista 2 | Reservada en recepción"));
        ReservasActivity a = open(false, ReservasActivity.class, ViewIds.reservasRecycler, 2).get();
        tap(a, ViewIds.reservasRecycler, "Pádel");
        waitFor("the reservation", () -> shown(a).contains("Horario:  | Pádel | Pista 2 | Reservada en recepción"));
    }

    /** Runs the main looper once the background requests are all answered. */
    static void afterTheReplies() throws Exception {
        // Assumes AsyncTask's pool is a ThreadPoolExecutor, so its active count and queue can be
        // read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the replies", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Once no task is running or waiting, idling the main looper delivers every reply that has
        // been posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheBookingScreensBeforeTheirRepliesArrive() throws Exception {
        // a pending reservation's payment
        ActividadesLibresV2 list = open(true, ActividadesLibresV2.class, ViewIds.reservationList, 2).get();
        tap(list, ViewIds.reservationList, "Calle de piscina");
        waitFor("the pending one", () -> shown(list).contains("Reserva pendiente de pago") && list.findViewById(ViewIds.payReservationButton).isShown());
        // Back is pressed right after the pay tap, so the payment reply arrives after the screen
        // has been left.
        list.findViewById(ViewIds.payReservationButton).performClick();
        list.onBackPressed();
        waitFor("the payment asked", () -> count("pendingpayments") == 1);
        // The test checks no state here; delivering the late replies must simply raise no
        // exception.
        afterTheReplies();
        // the booking screen's detail, then its booking
        NuevaReserva n = Robolectric.buildActivity(NuevaReserva.class).setup().get();
        n.addFragment(BookingFragment.newInstance(slot(8, 81, "2031-05-20T10:00:00"), 100));
        // Runs the transaction at once, so the fragment is attached and its detail request sent
        // before back is pressed.
        n.getSupportFragmentManager().executePendingTransactions();
        n.onBackPressed();
        waitFor("the detail asked", () -> count("GetDetallesNuevaReserva") == 1);
        afterTheReplies();
        // A second fragment, left open this time, gives the booking screen that is needed for the
        // credit booking.
        n.addFragment(BookingFragment.newInstance(slot(8, 81, "2031-05-20T10:00:00"), 100));
        waitFor("the booking screen", () -> text(n, ViewIds.priceText).equals("25.00 €"));
        n.findViewById(ViewIds.bookButton).performClick();
        pick("Crédito");
        n.onBackPressed();
        waitFor("the booking sent", () -> count("PutIntentarReservarPista") == 1);
        afterTheReplies();
        // Although the screen was left, the credit booking still reached the server, stored as
        // paid.
        assertEquals("2031-05-20T10:00:00|81|true", last().get("FechaInicio") + "|" + last().get("IDZona") + "|" + last().get("Pagada"));
        // a cancel that gets no reply, told once the screen was left
        tap(list, ViewIds.reservationList, "Pádel");
        waitFor("the reservation", () -> shown(list).contains("Anular reserva"));
        List<Runnable> held = new ArrayList<>();
        // The cancel request is held and the server is stopped, so that the request fails only
        // after back has been pressed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list.findViewById(ViewIds.cancelReservationButton).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        server.stop();
        list.onBackPressed();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
