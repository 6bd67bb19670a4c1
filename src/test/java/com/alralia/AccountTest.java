/*
 * Drives the account and access-log screens end to end under Robolectric against the stub server
 * from AppCase. Each test signs in, opens the menu, taps an entry by its visible title and starts
 * the activity that the menu launched. The account tests edit the form, then check the keys a save
 * sends, the stored record afterwards and what the form shows once that record is fetched again.
 * They also cover refused saves, a missing web configuration and an unreadable birth date. The
 * access-log tests seed access records and page through months with the arrow buttons.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.MiCuentaActivity;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model.Country;
import res.ViewIds;

/** My account (MiCuentaActivity) and the access log (AccesosActivity), opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppCase {

    /** Signs Ana in (remembering her password, as the login's checkbox does) and taps the menu entry. */
    private <T extends Activity> T open(Class<T> screen, String title) throws Exception {
        signIn("ana@example.com", "secreto1");
        // The remembered password goes under the key the login checkbox uses, and commit writes it
        // synchronously, before the menu is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("PassRecordado", "secreto1").commit();
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView grid = menu.findViewById(app.res.ViewIds.menuGrid);
        // Cells are built from the adapter and clicked when their texts include the title, so
        // every matching cell is clicked, not only the first.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (texts(item).contains(title))
                item.performClick();
        }
        // The menu only asks for the start; the recorded intent must name the expected screen, and
        // it is then used to build that screen so its extras reach it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private MiCuentaActivity openAccount() throws Exception {
        MiCuentaActivity a = open(MiCuentaActivity.class, "Mi cuenta");
        // The form counts as ready once the loaded flag is set and the name field has been filled.
        waitFor("the form", () -> a.dataLoaded && a.nameInput.getText().length() > 0);
        return a;
    }

    private long count(String path) {
        // Counts the recorded server calls whose request line contains the path; comparing counts
        // before and after an action shows whether a new request was made.
        return server.calls.stream().filter(c -> c.contains(path)).count();
    }

    /**
     * Taps save and waits for the message, for it to go, and for the person's record fetched again
     * afterwards. A message shown while another is still up waits in a queue that the material
     * library holds only weakly, so a garbage collection could drop it.
     */
    private JSONObject save(MiCuentaActivity a, String message) throws Exception {
        // The countries request marks a fresh fetch of the person, so its count is taken before
        // the tap and must grow before the sent body is read.
        long fetches = count("installations/countries");
        a.findViewById(ViewIds.primaryButton).performClick();
        waitFor(message, () -> texts(a.getWindow().getDecorView()).contains(message));
        // Waiting for the message to go lets the next save's message show directly instead of
        // waiting in the queue.
        waitFor("the message gone", () -> !texts(a.getWindow().getDecorView()).contains(message));
        waitFor("the person fetched again", () -> count("installations/countries") > fetches && a.dataLoaded);
        JSONArray sent = server.data.getJSONArray("accountChanges");
        // The last element of accountChanges is the body this save sent.
        return sent.getJSONObject(sent.length() - 1);
    }

    private static Set<String> keys(JSONObject o) {
        Set<String> k = new HashSet<>();
        o.keys().forEachRemaining(k::add);
        return k;
    }

    private JSONObject ana() {
        // The stored record of person 12, which the tests read and edit directly in the server's
        // data.
        return server.where("members", "IDPersona", 12).get(0);
    }

    @Test
    public void myAccountShowsThePersonTheCountriesAndWhatMayBeEdited() throws Exception {
        MiCuentaActivity a = openAccount();
        List<String> shown = texts(a.getWindow().getDecorView());
        // The password field shows a fixed mask of asterisks, not the password itself.
        for (String t : new String[]{"12345678Z", "Ana", "Ruiz Gil", "anar", "15-04-1990", "Calle Mayor 3", "Madrid", "28001", "+34", "600111222", "910000000", "ana@example.com", "********"})
            assertTrue(t + " in " + shown, shown.contains(t));
        assertTrue(a.femaleRadio.isChecked() && a.commercialYesRadio.isChecked() && a.socialShareNoRadio.isChecked() && a.thirdPartyNoRadio.isChecked() && a.biometricYesRadio.isChecked());
        // the centre does not let the NIF be edited; the country with a non-numeric id is left out
        assertFalse(a.dniInput.isFocusable());
        assertTrue(a.nameInput.isFocusable());
        assertEquals(3, a.countrySpinner.getCount());
        // Each country is shown by its name followed by its dialling code in brackets.
        assertEquals("España (+34)", ((TextView) a.countrySpinner.getAdapter().getDropDownView(0, null, a.countrySpinner)).getText().toString());
    }

    @Test
    public void savingSendsOnlyTheChangedFieldsAndShowsTheStoredRecord() throws Exception {
        MiCuentaActivity a = openAccount();
        a.addressInput.setText("Avenida del Parque 8");
        a.cityInput.setText("Alcobendas");
        // Position 1 is the country whose id is 351, as the stored record shows after the save.
        a.countrySpinner.setSelection(1);
        a.passwordInput.setText("nueva123");
        a.passwordConfirmInput.setText("nueva123");
        a.commercialNoRadio.performClick();
        a.socialShareYesRadio.performClick();
        // the picker opens on the stored birth date (April is month 3), the pick is shown dd-MM-yyyy
        a.birthDateView.performClick();
        waitFor("the date picker", () -> a.getSupportFragmentManager().findFragmentByTag("Fecha de nacimiento") != null);
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Fecha de nacimiento")).getDialog();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months count from 0, so the picked month 11 is December and is shown as 12 in
        // dd-MM-yyyy.
        assertEquals(Arrays.asList(1990, 3, 15), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(1991, 11, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the picked date", () -> a.birthDateView.getText().toString().equals("03-12-1991"));

        JSONObject sent = save(a, "Cambios guardados correctamente");
        // Only the changed fields go out. The one consent choice fans out into the LOPD flag and
        // four commercial channel flags, the password confirmation is not sent, and idPersona goes
        // along with every save.
        assertEquals(new HashSet<>(Arrays.asList("Direccion", "Localidad", "IDPaisMovil", "Contrasena", "FechaDeNacimiento",
                "PermitirNotificacionesComercialesLOPD", "EnviarMailingsComerciales", "EnviarSMSComerciales", "EnviarEmailsComerciales",
                "EnviarNotificacionesComerciales", "PermitirCompartirEnRedesSociales", "idPersona")), keys(sent));
        // The date is sent as shown, in dd-MM-yyyy, while the stored record holds it in ISO form
        // with a midnight time.
        assertEquals("03-12-1991", sent.getString("FechaDeNacimiento"));
        JSONObject ana = ana();
        // The password is sent as Contrasena but stored as Password, and the country goes as
        // IDPaisMovil.
        assertEquals("Avenida del Parque 8|Alcobendas|351|nueva123|1991-12-03T00:00:00|false|true",
                String.join("|", ana.getString("Direccion"), ana.getString("Localidad"), ana.getString("IDPaisMovil"), ana.getString("Password"),
                        ana.getString("FechaDeNacimiento"), ana.getString("PermitirNotificacionesComercialesLOPD"), ana.getString("PermitirCompartirEnRedesSociales")));
        // the record fetched again is what the form shows; saving it unchanged sends nothing but the person
        assertEquals("351", ((Country) a.countrySpinner.getSelectedItem()).idText);
        assertTrue(a.commercialNoRadio.isChecked() && a.socialShareYesRadio.isChecked());
        assertEquals("03-12-1991", a.birthDateView.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("idPersona")), keys(save(a, "Cambios guardados correctamente")));
    }

    @Test
    public void aHiddenConsentBlockAndAnEmptyFieldChangeNothing() throws Exception {
        // With the consent block hidden, its radios are neither shown nor sent, so the stored flag
        // stays true.
        server.data.getJSONArray("webConfigs").getJSONObject(0).put("MostrarNotificacionesComercialesLOPD", false);
        MiCuentaActivity a = openAccount();
        assertEquals(View.GONE, a.findViewById(ViewIds.commercialGroup).getVisibility());
        // An emptied name is not sent, and the form shows the stored name again after the save;
        // the phone is sent as Telefono and stored as Telefono1.
        a.nameInput.setText("");
        a.phoneInput.setText("910000001");
        assertEquals(new HashSet<>(Arrays.asList("Telefono", "idPersona")), keys(save(a, "Cambios guardados correctamente")));
        assertEquals("Ana|910000001|true", ana().getString("Nombre") + "|" + ana().getString("Telefono1") + "|" + ana().getString("PermitirNotificacionesComercialesLOPD"));
        assertEquals("Ana", a.nameInput.getText().toString());
    }

    @Test
    public void refusedSavesShowTheirMessagesAndKeepTheRecord() throws Exception {
        // A second member already holds the email and NIF that the first will try to take, so the
        // server refuses each change with its own code; PermitirModificarNif makes the NIF field
        // editable.
        server.data.getJSONArray("members").put(new JSONObject().put("IDPersona", 13).put("IDInstalacion", 100)
                .put("Email", "luis@example.com").put("Nif", "87654321X").put("Nombre", "Luis"));
        server.data.getJSONArray("webConfigs").getJSONObject(0).put("PermitirModificarNif", true);
        MiCuentaActivity a = openAccount();
        a.emailInput.setText("luis@example.com");
        a.emailConfirmInput.setText("luis@example.com");
        // Each refusal shows the server's code and reason, and the stored record stays as it was,
        // which the form shows again afterwards.
        save(a, "No se han podido guardar los cambios (50): el email ya lo usa otro socio");
        a.dniInput.setText("87654321X");
        save(a, "No se han podido guardar los cambios (60): el DNI ya lo usa otro socio");
        a.passwordInput.setText("abc");
        a.passwordConfirmInput.setText("abc");
        // The password is refused for being shorter than 6 characters.
        save(a, "No se han podido guardar los cambios (70): la contraseña debe tener al menos 6 caracteres");
        assertEquals("ana@example.com|12345678Z|secreto1", ana().getString("Email") + "|" + ana().getString("Nif") + "|" + ana().getString("Password"));
        assertEquals("ana@example.com", a.emailInput.getText().toString());
        // a record gone from the server: "KO"
        server.data.put("members", new JSONArray().put(server.where("members", "IDPersona", 13).get(0)));
        a.nickInput.setText("ana2");
        long fetches = count("GetPersonaXID");
        a.findViewById(ViewIds.primaryButton).performClick();
        waitFor("the save error", () -> texts(a.getWindow().getDecorView()).contains("No se han podido guardar los cambios"));
        waitFor("the person asked for again", () -> count("GetPersonaXID") > fetches);
    }

    @Test
    public void withoutWebConfigurationTheFormStaysEmpty() throws Exception {
        // An empty webConfigs list gives no configuration, so the screen shows the null-reply
        // toast, fills nothing and never asks for the countries.
        server.data.put("webConfigs", new JSONArray());
        MiCuentaActivity a = open(MiCuentaActivity.class, "Mi cuenta");
        waitFor("the null-reply message", () -> "El servidor no ha devuelto datos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", a.nameInput.getText().toString());
        assertEquals(0, count("installations/countries"));
        // without the configuration that says whether it may be edited, the birth date opens nothing
        a.birthDateView.performClick();
        // Idling the main looper runs whatever the click posted, so a null fragment afterwards
        // means no picker was opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Fecha de nacimiento"));
    }

    @Test
    public void aBirthDateTooShortToReadIsLeftEmptyAndThePickerOpensOnToday() throws Exception {
        // The text null is too short to be read as a date, so the field stays empty and the picker
        // opens on today; java.time months are 1-based, hence the minus 1.
        ana().put("FechaDeNacimiento", "null");
        MiCuentaActivity a = openAccount();
        assertEquals("", a.birthDateView.getText().toString());
        a.birthDateView.performClick();
        waitFor("the date picker", () -> a.getSupportFragmentManager().findFragmentByTag("Fecha de nacimiento") != null);
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Fecha de nacimiento")).getDialog();
        LocalDate today = LocalDate.now();
        assertEquals(Arrays.asList(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth()),
                Arrays.asList(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth()));
        // The dialog is dismissed without a choice, so the date stays empty and is not sent.
        dialog.dismiss();
        // an empty date in the record fetched again after a save
        ana().put("FechaDeNacimiento", "");
        // Only idPersona is sent, and the empty stored date leaves the field empty too.
        assertEquals(new HashSet<>(Arrays.asList("idPersona")), keys(save(a, "Cambios guardados correctamente")));
        assertEquals("Ana|", a.nameInput.getText() + "|" + a.birthDateView.getText());
    }

    /** The texts of the list's rows (a ListView lays out no rows under Robolectric). */
    private static List<String> rows(AccesosActivity a) {
        List<String> found = new java.util.ArrayList<>();
        android.widget.ListView list = a.findViewById(ViewIds.j3);
        // The adapter check covers a list that has no adapter yet, while the first month is still
        // loading.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            found.addAll(texts(list.getAdapter().getView(i, null, list)));
        return found;
    }

    private static String label(YearMonth m) {
        // Formats the first day of the month as full month name and year in the first default
        // locale; the deprecated Date constructor takes years since 1900 and a 0-based month.
        return new SimpleDateFormat("MMMM yyyy", androidx.core.os.LocaleListCompat.getDefault().get(0))
                .format(new Date(m.getYear() - 1900, m.getMonthValue() - 1, 1));
    }

    @Test
    public void accessLogShowsThisMonthAndTheArrowsChangeIt() throws Exception {
        YearMonth now = YearMonth.now();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // Three accesses belong to person 12, two this month and one last month; the fourth
        // belongs to person 13 and must never be listed.
        Object[][] accesses = {{12, now.atDay(2), "08:00", "Entrada por torno 2"}, {12, now.atDay(3), "20:15", "Salida por torno 2"},
                {12, now.minusMonths(1).atDay(28), "10:00", "Entrada a piscina"}, {13, now.atDay(5), "11:00", "De otro socio"}};
        JSONArray stored = server.data.getJSONArray("accesses");
        for (Object[] x : accesses)
            stored.put(new JSONObject().put("IDPersona", x[0]).put("IDInstalacion", 100)
                    .put("Fecha", day.format((java.time.LocalDate) x[1])).put("Hora", x[2]).put("Mensaje", x[3]));
        // Index length - 2 is last month's access, which gets a level and an installation name so
        // the test can check that those fields are shown.
        stored.getJSONObject(stored.length() - 2).put("Nivel", "Piscina").put("Instalacion", "Centro Deportivo Norte");
        AccesosActivity a = open(AccesosActivity.class, "Accesos");
        TextView month = a.findViewById(ViewIds.B1);
        // The label and a row are awaited together, so the asserts below run on a loaded list.
        waitFor("this month", () -> month.getText().toString().equals(label(now)) && rows(a).contains("Salida por torno 2"));
        assertTrue(rows(a).containsAll(Arrays.asList("Entrada por torno 2", "08:00", day.format(now.atDay(3)))));
        assertFalse(rows(a).contains("De otro socio"));

        // K2 steps back one month and M2 forward one; each step requests the month with fecha in
        // yyyyMM form, as the last recorded call shows.
        a.findViewById(ViewIds.K2).performClick();
        waitFor("last month", () -> month.getText().toString().equals(label(now.minusMonths(1))) && rows(a).contains("Entrada a piscina"));
        assertTrue(rows(a).containsAll(Arrays.asList("Piscina", "Centro Deportivo Norte")));
        assertTrue(server.calls.get(server.calls.size() - 1).endsWith("&fecha=" + now.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"))));
        a.findViewById(ViewIds.M2).performClick();
        waitFor("this month again", () -> month.getText().toString().equals(label(now)));
        a.findViewById(ViewIds.M2).performClick();
        // The month after this one has no accesses, so the empty-state view T3 shows and the list
        // j3 is hidden.
        waitFor("next month, empty", () -> month.getText().toString().equals(label(now.plusMonths(1))) && a.findViewById(ViewIds.T3).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(ViewIds.j3).getVisibility());
    }

    @Test
    public void theMonthArrowsWaitForTheFirstMonth() throws Exception {
        signIn("ana@example.com", "secreto1");
        // With the server stopped before the screen opens, the first month's request fails with
        // the connection error toast.
        server.stop();
        AccesosActivity a = Robolectric.buildActivity(AccesosActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccesosActivity.class)).setup().get();
        waitFor("the connection error", () -> "Error de conexión".equals(ShadowToast.getTextOfLatestToast()));
        // While no month has loaded, taps on both arrows change nothing, so the month label stays
        // empty.
        a.findViewById(ViewIds.K2).performClick();
        a.findViewById(ViewIds.M2).performClick();
        assertEquals("", ((TextView) a.findViewById(ViewIds.B1)).getText().toString());
    }
}
