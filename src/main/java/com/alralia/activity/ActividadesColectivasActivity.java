/*
 * Shows a day-by-day pager of group classes fetched from the server one block of days at a time,
 * and lets the user filter them and book or cancel them. onCreate calls loadCurrentWeek, which
 * leads to loadClassesForWeek, then ClassListTask and finally populateSchedule, which fills
 * dayGroups and activityGroups and gives the pager a ScheduleAdapter; refreshDayView keeps the
 * labels and weekday buttons in step with currentDayIndex. Tapping a class opens a details dialog
 * with cancellation (through CancelTask), a snackbar with the reason it can't be booked, the plaza
 * picker, or the booking dialog. bookClassSlot then pays with a voucher, with credit after the
 * price and credit lookups, or with a plain PUT. Each completed booking or cancellation reloads
 * the schedule and jumps back to the weekday saved in selectedWeekday. The dialogs, the handlers
 * and the tasks pass their shared state through fields such as selectedClass, pendingClass,
 * startDateTime, selectedPlazaId and pendingDayShift.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.family.FamilySelectorActivity;
import app.data.NamedItem;
import app.model.ApiUrls;
import app.model.ClassSession;
import app.model.DayGroup;
import app.model.Voucher;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import adapter.ScheduleAdapter;

public class ActividadesColectivasActivity extends FamilySelectorActivity {
    ProgressBar progressBar;
    LinearLayout searchPanel;
    RelativeLayout filterPanel;
    ViewPager dayPager;
    ListView filterListView;
    ScheduleAdapter scheduleAdapter;
    /**
     * Voucher parsed by BonoFetchTask; showBonoDialog and PassBookingTask read it. It is set to
     * null when the reply can't be parsed as a voucher.
     */
    public Voucher bonoInfo;
    /**
     * Class being booked. The click handlers set it before any booking dialog, and
     * showBookingDialog, bookClassSlot and the booking tasks read its id, times, voucher and
     * article.
     */
    ClassSession selectedClass;
    /**
     * Class the person has already reserved whose details dialog is open; cancelBooking takes the
     * class id to cancel from here, not from selectedClass.
     */
    ClassSession pendingClass;
    /**
     * Index into dayGroups of the visible page. The pager's page listeners, the arrow handlers and
     * goToDayOfWeek all move it, and refreshDayView pushes it back to the pager and labels.
     */
    public int currentDayIndex;
    TextView dayDateLabel;
    TextView weekRangeLabel;
    TextView filterTitleLabel;
    com.google.android.play.core.review.ReviewInfo reviewInfo;
    com.google.android.play.core.review.ReviewManager reviewManager;
    Button tuesdayButton;
    Button wednesdayButton;
    Button thursdayButton;
    Button fridayButton;
    Button saturdayButton;
    Button sundayButton;
    Button mondayButton;
    Button myReservationsButton;
    Button allFilterButton;
    Button activityFilterButton;
    Button activityFilterSecondaryButton;
    Button nameFilterButton;
    Button nameFilterSecondaryButton;
    Button siteFilterButton;
    Button siteFilterSecondaryButton;
    Context activityContext;
    private String selectedActivityName;
    public String selectedFilterValue;
    /**
     * DayGroup list backing the unfiltered schedule. Null tells populateSchedule to start a fresh
     * list and not restore a pager position. The filter methods build filtered copies and leave
     * this list as it is.
     */
    List dayGroups;
    /**
     * Maps each activity group name to its list of distinct class names. populateSchedule rebuilds
     * it from each response, and it drives the filter lists and which filter buttons
     * restoreMainView shows.
     */
    HashMap activityGroups = new HashMap();
    /**
     * Keys are the ids of trainers flagged as having an image; every value is null.
     */
    HashMap trainerIdsWithImage = new HashMap();
    /**
     * False until a schedule reply has been handled. The day navigation and filter handlers refuse
     * to act while it is false. A "null" or "KO" reply also sets it, after disabling the buttons.
     */
    boolean scheduleLoaded = false;
    /**
     * Set by a reservation answered with OK; the next schedule load then tries the in-app review
     * flow.
     */
    boolean reviewEligible = false;
    /**
     * Start of the class in the last booking or details dialog. bookClassSlot and cancelBooking
     * derive selectedWeekday from it, so one of those dialogs must have run first.
     */
    Date startDateTime = null;
    Date endDateTime = null;
    SharedPreferences preferences;
    /**
     * Credit balance from CreditFetchTask, compared against classPrice in onRequestCompleted.
     */
    float creditBalance = 0.0F;
    /**
     * Price from PriceFetchTask; it is also the amount CreditBookingTask sends.
     */
    float classPrice = 0.0F;
    /**
     * Block counter: -1 means nothing is loaded yet. loadClassesForWeek increments it before use,
     * so the first request starts today (0 × daysPerPage) and each later one starts daysPerPage
     * days further on. reloadSchedule and a site change set it back to -1.
     */
    int weekOffset = -1;
    /**
     * Configured number of days per request, copied in onCreate before the first load; it is the
     * step between loaded blocks.
     */
    int daysPerPage = 0;
    /**
     * Filter layout from the configuration. Mode 0 hides the filter panel and secondary buttons.
     * Mode 1 shows the secondary buttons after a load. Mode 2 adds an "all" row to the group list
     * and goes on to the name list. Modes 2 and 3 open the group list by themselves after a load
     * until a filter has been applied.
     */
    int filterMode = -1;
    /**
     * Installation picked in the site filter; 0 means the session installation. When it is
     * positive and differs from the session, booking and cancel URLs target it and add
     * idinstalacionorigen.
     */
    public int originSiteId = 0;
    /**
     * Plaza chosen in the picker, or -1 when the booking dialog was opened without one (class full
     * or no spots).
     */
    int selectedPlazaId = 0;
    /**
     * Counts the numeric price and credit answers; onRequestCompleted acts at 2, and bookClassSlot
     * resets it before asking again.
     */
    public int pendingRequestCount = 0;
    /**
     * True while the filter list covers the schedule; back and home then close the list through
     * restoreMainView instead of leaving the screen.
     */
    private boolean filterListShown = false;
    /**
     * True once an activity group is chosen; the name list is then limited to that group's class
     * names.
     */
    private boolean filterByActivity = false;
    /**
     * Spanish default locale for the formats below; onCreate replaces every format with the first
     * user locale when one exists.
     */
    Locale locale = new Locale("es", "ES");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",locale);
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM",locale);
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd",locale);
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",locale);
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE",locale);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",locale);
    /**
     * Weekday to return to after the reload that follows a booking or cancellation: Monday 1 …
     * Saturday 6. 0 means none, and onClassesLoaded sets it back to 0 after the jump.
     */
    public int selectedWeekday = 0;
    /**
     * Set once any group, name or site filter has been used; it stops modes 2 and 3 from reopening
     * the group list after every load.
     */
    boolean filterApplied = false;
    /**
     * Extra pages to move after the next block loads. populateSchedule and the filter methods add
     * it to the saved pager position and then clear it.
     */
    int pendingDayShift = 0;

    // Activa o desactiva los botones de días y de filtros y oculta paneles si se deshabilita
    private void setButtonsEnabled(boolean enabled) {
        tuesdayButton.setClickable(enabled);
        wednesdayButton.setClickable(enabled);
        thursdayButton.setClickable(enabled);
        fridayButton.setClickable(enabled);
        saturdayButton.setClickable(enabled);
        sundayButton.setClickable(enabled);
        mondayButton.setClickable(enabled);
        findViewById(ViewIds.imageView22).setClickable(enabled);
        findViewById(ViewIds.imageView23).setClickable(enabled);
        activityFilterButton.setClickable(enabled);
        activityFilterSecondaryButton.setClickable(enabled);
        nameFilterButton.setClickable(enabled);
        nameFilterSecondaryButton.setClickable(enabled);
        // Panels are hidden only when disabling; enabling leaves their visibility to the filter
        // handlers.
        if (!enabled) {
            filterPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.INVISIBLE);
        }
    }

    // Va al día de la semana indicado desplazando el pager si hace falta
    private void goToDayOfWeek(int targetDow) {
        // No days at all means the first load failed, so the screen closes after the no-connection
        // message.
        if (dayGroups == null || dayGroups.size() == 0) {
            Context context = activityContext;
            Toast.makeText(context, context.getText(StringIds.sinconexionalaplicacion), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Days may exist while a load is still running; the user is asked to refresh instead of
        // jumping.
        if (!scheduleLoaded) {
            Toast.makeText(this, StringIds.pulsarrefrescar, Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar cal = Calendar.getInstance();
        Locale loc = locale;
        if (LocaleListCompat.getDefault().size() > 0) loc = LocaleListCompat.getDefault().get(0);
        DateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", loc);
        try {
            Date d = fmt.parse(((DayGroup) dayGroups.get(currentDayIndex)).date);
            Objects.requireNonNull(d);
            cal.setTime(d);
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            // Converts Calendar's Sunday-first numbering to Monday 1 … Sunday 7, the numbering of
            // targetDow: Wednesday (4) becomes 3 and Sunday (1) becomes 7.
            if (dow != Calendar.SUNDAY) dow--;
            else dow = 7;
            // Example: the visible day is a Wednesday (3) at index 2 and Friday (5) is tapped, so
            // steps is 2 and the target is index 4. With 7 loaded days the pager jumps there. With
            // 4 days the shift is stored and the next block is loaded. A negative index, for a day
            // before the first loaded one, does nothing.
            int stepsToTarget = targetDow - dow;
            int targetIndex = currentDayIndex + stepsToTarget;
            if (targetIndex >= 0 && targetIndex < dayGroups.size()) {
                currentDayIndex += stepsToTarget;
                dayPager.setCurrentItem(currentDayIndex, true);
            } else if (targetIndex >= 0) {
                pendingDayShift = stepsToTarget;
                loadCurrentWeek();
            }
        } catch (ParseException e) {
            // Parse failures are only logged; the visible day stays unchanged.
            FirebaseCrashlytics.getInstance().log("Exception - ActividadesColectivas(ponerDiaEnPantalla) - " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Actualiza el label de la fecha del día actualmente visible
    private void updateDateLabel() {
        // Re-parses the visible day's dd-MM-yyyy date and shows it with the month name in the
        // user's locale. Any failure, such as no days yet, leaves the label's previous text.
        try {
            Locale loc = Locale.getDefault();
            if (LocaleListCompat.getDefault().size() > 0) loc = LocaleListCompat.getDefault().get(0);
            DateFormat outFmt = new SimpleDateFormat("dd-MMMM-yyyy", loc);
            DateFormat inFmt = new SimpleDateFormat("dd-MM-yyyy", loc);
            Date d = inFmt.parse(((DayGroup) dayGroups.get(currentDayIndex)).date);
            Objects.requireNonNull(d);
            dayDateLabel.setText(outFmt.format(d));
        } catch (Exception ex) {
        }
    }

    // Descarta los días cargados y vuelve a cargar el horario desde el servidor
    private void reloadSchedule() {
        // Dropping the days and resetting weekOffset makes the next load start again at today with
        // a fresh list, so populateSchedule does not restore a pager position.
        dayPager.setVisibility(View.INVISIBLE);
        weekOffset = -1;
        dayGroups = null;
        int siteId = originSiteId;
        // A different installation picked in the site filter is loaded explicitly. Otherwise the
        // site argument is 0; loadClassesForWeek still substitutes originSiteId whenever it is
        // positive.
        if (siteId > 0 && siteId != InstallationState.installationId) {
            loadClassesForWeek(siteId);
        } else {
            loadCurrentWeek();
        }
    }

    /**
     * Gives the booking tasks, which are separate classes, access to the private reloadSchedule.
     */
    static void reloadScheduleOf(ActividadesColectivasActivity activity) {
        activity.reloadSchedule();
    }

    // Agrupa un nombre de clase bajo su tipo de actividad
    private void addToGroup(String activityName, String className) {
        // A class name is stored once per group but may appear under several groups. For example,
        // adding "Pilates" twice to "Fitness" leaves one entry.
        List names;
        if (activityGroups.containsKey(activityName)) {
            names = (List) activityGroups.get(activityName);
            if (!names.contains(className)) names.add(className);
        } else {
            names = new ArrayList();
            names.add(className);
        }
        activityGroups.put(activityName, names);
    }

    // Registra un id en el mapa si no estaba ya
    private void addTrainerIdWithImage(int id) {
        // Existing ids are left alone, so repeated trainers add no duplicates.
        if (!trainerIdsWithImage.containsKey(id)) {
            trainerIdsWithImage.put(id, null);
        }
    }

    // Oculta filtros y lista, restaurando la vista principal con los botones de filtro visibles
    private void restoreMainView() {
        // Resets the filter area to its resting state: everything is hidden first, then each
        // button is shown again only if the loaded data gives it something to choose.
        filterListView.setVisibility(View.INVISIBLE);
        activityFilterButton.setVisibility(View.GONE);
        nameFilterButton.setVisibility(View.GONE);
        siteFilterButton.setVisibility(View.GONE);
        if (activityGroups != null) {
            // The activity filter is only useful with at least two groups.
            if (activityGroups.size() > 1) {
                activityFilterButton.setVisibility(View.VISIBLE);
            }
            // Example: groups Yoga=[A, B] and Spinning=[C]. With no group chosen the count is 3
            // and the name filter is shown; with Spinning chosen it is 1 and the button is hidden.
            int totalClasses = 0;
            if (filterByActivity) {
                List classList = (List) activityGroups.get(selectedActivityName);
                totalClasses = classList != null ? classList.size() : 0;
            } else {
                for (Map.Entry entry : (Set<Map.Entry>) activityGroups.entrySet()) {
                    totalClasses += ((List) entry.getValue()).size();
                }
            }
            if (totalClasses > 1) {
                nameFilterButton.setVisibility(View.VISIBLE);
            } else {
                nameFilterButton.setVisibility(View.GONE);
            }
        }
        // Site filtering needs more than one installation, a selected centre that allows changing
        // centre, and no LoginLocal preference; failing any one hides the button.
        if (InstallationState.installations == null ||
                InstallationState.installations.size() <= 1 ||
                !InstallationState.installationConfig.isCenterSelected() ||
                !InstallationState.installationConfig.allowsCenterChange() ||
                preferences.getBoolean("LoginLocal", false)) {
            siteFilterButton.setVisibility(View.GONE);
        } else {
            siteFilterButton.setVisibility(View.VISIBLE);
        }
        filterTitleLabel.setVisibility(View.INVISIBLE);
        filterListShown = false;
    }

    // Muestra la lista de filtros y oculta los botones de filtro
    private void showFilterList() {
        // Marks the list as open so back and home close it through restoreMainView.
        filterListView.setVisibility(View.VISIBLE);
        activityFilterButton.setVisibility(View.GONE);
        nameFilterButton.setVisibility(View.GONE);
        siteFilterButton.setVisibility(View.GONE);
        filterTitleLabel.setVisibility(View.VISIBLE);
        filterListShown = true;
    }

    // Gestiona la selección de una actividad concreta desde el listado de filtros
    private void onSpecificNamePicked(String[] labels, AdapterView parent, View view, int pos, long id) {
        // Used while a group is chosen. Row 0 clears the name and group filters alike, and the
        // empty query that follows matches every class because contains("") is always true.
        restoreMainView();
        if (pos == 0) {
            nameFilterButton.setText(getString(StringIds.todas));
            nameFilterSecondaryButton.setText(getString(StringIds.todas));
            selectedFilterValue = "";
            activityFilterButton.setText(getString(StringIds.todos));
            selectedActivityName = "";
            filterByActivity = false;
        } else {
            nameFilterButton.setText(labels[pos]);
            nameFilterSecondaryButton.setText(labels[pos]);
            selectedFilterValue = labels[pos];
        }
        // Filters the full dayGroups by name only; the group choice shapes the list of names
        // offered, not this filter.
        filterByClassName(selectedFilterValue);
    }

    // Gestiona la selección de un nombre de clase desde el listado de filtros
    private void onNameFilterPicked(String[] labels, AdapterView parent, View view, int pos, long id) {
        // Used when no group is chosen; the labels are every group's names and row 0 means all.
        restoreMainView();
        if (pos == 0) {
            nameFilterButton.setText(getString(StringIds.todas));
            nameFilterSecondaryButton.setText(getString(StringIds.todas));
            // An empty query keeps every class, since every name contains "".
            filterByClassName("");
        } else {
            nameFilterButton.setText(labels[pos]);
            nameFilterSecondaryButton.setText(labels[pos]);
            filterByClassName(labels[pos]);
        }
    }

    // Gestiona la selección de una categoría de actividad desde el listado de filtros
    private void onGroupFilterPicked(String[] labels, AdapterView parent, View view, int pos, long id) {
        // In mode 2 row 0 is "all" and clears both the group and the name filters. In other modes
        // the list has no "all" row, so every row is a group name.
        restoreMainView();
        if (filterMode == 2) {
            if (pos == 0) {
                activityFilterButton.setText(StringIds.todos);
                activityFilterSecondaryButton.setText(StringIds.todos);
                selectedActivityName = "";
                filterByActivity = false;
                nameFilterButton.setText(StringIds.todas);
                nameFilterSecondaryButton.setText(StringIds.todas);
                selectedFilterValue = "";
            } else {
                activityFilterButton.setText(labels[pos]);
                activityFilterSecondaryButton.setText(labels[pos]);
                selectedActivityName = labels[pos];
                filterByActivity = true;
            }
        } else {
            activityFilterButton.setText(labels[pos]);
            activityFilterSecondaryButton.setText(labels[pos]);
            selectedActivityName = labels[pos];
            filterByActivity = true;
        }
        // An empty name matches every group. In mode 2 filterByActivityName goes on to open the
        // name list at once.
        filterByActivityName(selectedActivityName);
        filterApplied = true;
    }

    // Gestiona el tap en una clase cuando se usa filtrado por agrupación
    private void handleGroupFilteredClassClick(ClassSession cls) {
        // Order matters: a class the person already holds opens its details for cancelling, a
        // server-given reason blocks booking with a snackbar, and only then is a booking
        // attempted.
        if (cls.reservedByPerson) {
            pendingClass = cls;
            showClassDetailsDialog(cls);
        } else if (cls.reservationReason != null) {
            showSnackbar(cls.reservationReason);
        } else {
            selectedClass = cls;
            // Full means reservations have reached capacity, for example 20 of 20. The dialog is
            // then titled as a waiting list. Full classes and classes with no spots skip the plaza
            // picker and book with plaza -1.
            boolean full = cls.reservationsMade >= cls.capacity;
            if (cls.spots <= 0 || full) {
                showBookingDialog("", -1, full);
            } else {
                Intent plazasIntent = new Intent(activityContext, ActividadesColectivasPlazasActivity.class);
                plazasIntent.putExtra("idZona", cls.zone);
                plazasIntent.putExtra("idClaseColectiva", cls.id);
                plazasIntent.putExtra("idInstalacion", cls.installationId);
                // Request code 2 is what onActivityResult matches to get the chosen plaza back.
                startActivityForResult(plazasIntent, 2);
            }
        }
    }

    // Igual que handleGroupFilteredClassClick pero para el filtrado por clase
    private void handleNameFilteredClassClick(ClassSession cls) {
        // Same flow as handleGroupFilteredClassClick. This one is attached while the class-name filter is
        // active.
        if (cls.reservedByPerson) {
            // Uses the installation stored on the class by populateSchedule.
            pendingClass = cls;
            showClassDetailsDialog(cls);
        } else if (cls.reservationReason != null) {
            showSnackbar(cls.reservationReason);
        } else {
            selectedClass = cls;
            boolean full = cls.reservationsMade >= cls.capacity;
            if (cls.spots <= 0 || full) {
                showBookingDialog("", -1, full);
            } else {
                Intent plazasIntent = new Intent(activityContext, ActividadesColectivasPlazasActivity.class);
                plazasIntent.putExtra("idZona", cls.zone);
                plazasIntent.putExtra("idClaseColectiva", cls.id);
                plazasIntent.putExtra("idInstalacion", cls.installationId);
                startActivityForResult(plazasIntent, 2);
            }
        }
    }

    // Ejecuta la reserva con crédito tras confirmar el diálogo de reserva con crédito del usuario
    private void onCreditBookingConfirmed(DialogInterface dlg, int choice) {
        // The progress bar shown here is hidden by CreditBookingTask when its reply arrives.
        progressBar.setVisibility(View.VISIBLE);
        new ActividadesColectivasActivity$CreditBookingTask(this, this).execute();
    }

    // Dispara las peticiones necesarias para intentar la reserva según el tipo de pago disponible
    private void bookClassSlot(int plazaId, DialogInterface dlg, int choice) {
        // Chooses the payment path by sentinels on the selected class. A voucherId other than -1
        // pays with the voucher, an articleId other than -1 pays with credit, and anything else is
        // a plain reservation. Only the plain path uses plazaId directly; the voucher and credit
        // tasks read selectedPlazaId instead.
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        if (selectedClass.voucherId != -1) {
            String url = "https://" + InstallationState.installationConfig.getHost()
                    + getString(StringIds.controlador)
                    + "Bonos/GetSesionesDisponiblesXIdBonoXIdPersona?idBono=" + selectedClass.voucherId
                    + "&idPersona=" + InstallationState.getChainCode()
                    + "&idInstalacion=" + InstallationState.installationId
                    + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);
            // Its reply opens the voucher dialog, which in turn starts PassBookingTask.
            new BonoFetchTask().execute(new String[]{url});
        } else if (selectedClass.articleId != -1) {
            // Se esperan de nuevo las dos respuestas (precio y crédito)
            pendingRequestCount = 0;
            String priceUrl = "https://" + InstallationState.installationConfig.getHost()
                    + getString(StringIds.controlador)
                    + "ActividadesColectivas/GetImporteXIDArticulo?idActividadColectiva=" + selectedClass.imageId
                    + "&idTipoDeCliente=" + InstallationState.getClientTypeId()
                    + "&idInstalacion=" + InstallationState.installationId
                    + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);
            new PriceFetchTask().execute(new String[]{priceUrl});
            String creditUrl = "https://" + InstallationState.installationConfig.getHost()
                    + getString(StringIds.controlador)
                    + "Creditos/GetCreditoXPersona?idInstalacion=" + InstallationState.installationId
                    + "&idPersona=" + InstallationState.getChainCode()
                    + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);
            new CreditFetchTask().execute(new String[]{creditUrl});
        } else {
            ApiUrls urls = new ApiUrls(activityContext);
            String url = "https://" + InstallationState.installationConfig.getHost()
                    + getString(StringIds.controlador)
                    + "ActividadesColectivas/PutIntentarReservarClaseColectiva?idPersona=" + InstallationState.getChainCode()
                    + "&idClaseColectiva=" + selectedClass.id
                    + "&idPlaza=" + plazaId
                    + "&idioma=" + urls.currentLanguage();
            // Browsing another installation sends the request to it, with that installation's key
            // and the session installation as idinstalacionorigen.
            if (originSiteId > 0 && InstallationState.installationId != originSiteId) {
                url += "&idInstalacion=" + originSiteId
                    + "&secretKey=" + secretBuilder.buildKey(originSiteId)
                    + "&idinstalacionorigen=" + InstallationState.installationId;
            } else {
                url += "&idInstalacion=" + InstallationState.installationId
                    + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);
            }
            Calendar selCal = Calendar.getInstance();
            selCal.setTime(startDateTime);
            // Minus 1 gives Monday 1 … Saturday 6, and Sunday 0, so the reload
            // jumps back to this day except on Sundays.
            selectedWeekday = selCal.get(Calendar.DAY_OF_WEEK) - 1;
            // Asks for review info ahead of time so onClassesLoaded can launch the review right
            // after the reload. Any failure is only logged and does not block the booking.
            if (AppUtils.isPlayServicesAvailable((Activity) activityContext)) {
                try {
                    Date now = Calendar.getInstance().getTime();
                    // When no review time is stored yet, a fixed old default time is used so that
                    // parsing still succeeds.
                    String lastReview = preferences.getString("ultimaReview", "2000-01-01 00:00:00");
                    Date lastReviewDate = dateTimeFormat.parse(lastReview);
                    long diff = now.getTime() - lastReviewDate.getTime();
                    TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    reviewManager = com.google.android.play.core.review.ReviewManagerFactory.create(activityContext);
                    reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                        if (task.isSuccessful())
                            reviewInfo = task.getResult();
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Exception - ReviewManager (InAppReview) - " + e.getMessage());
                }
            }
            // The reply goes to onReservationResponse, which shows the message and reloads the
            // schedule.
            new ActividadesColectivasActivity$ReservationTask(this, this, url).execute();
        }
    }

    // Envía la cancelación de la clase colectiva seleccionada con un POST
    private void cancelBooking(DialogInterface dlg, int choice) {
        // The form body names the session installation, while the query string names the browsed
        // installation when one is picked, as in bookClassSlot.
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("idInstalacion", Integer.toString(InstallationState.installationId)));
        params.add(new BasicNameValuePair("idClaseColectiva", Integer.toString(pendingClass.id)));
        params.add(new BasicNameValuePair("idPersona", Integer.toString(InstallationState.getChainCode())));
        params.add(new BasicNameValuePair("secretKey", secretBuilder.buildKey(InstallationState.installationId)));
        ApiUrls urls = new ApiUrls(activityContext);
        String url = "https://" + InstallationState.installationConfig.getHost()
                + getString(StringIds.controlador)
                + "ActividadesColectivas/PostAnularClaseColectiva?idPersona=" + InstallationState.getChainCode()
                + "&idClaseColectiva=" + pendingClass.id
                + "&idioma=" + urls.currentLanguage();
        if (originSiteId > 0 && InstallationState.installationId != originSiteId) {
            url += "&idInstalacion=" + originSiteId
                + "&secretKey=" + secretBuilder.buildKey(originSiteId)
                + "&idinstalacionorigen=" + InstallationState.installationId;
        } else {
            url += "&idInstalacion=" + InstallationState.installationId
                + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);
        }
        Calendar cancelCal = Calendar.getInstance();
        // Depends on showClassDetailsDialog having set startDateTime for the same class; the
        // weekday found drives the jump back after the reload.
        cancelCal.setTime(startDateTime);
        selectedWeekday = cancelCal.get(Calendar.DAY_OF_WEEK) - 1;
        // The reply goes to onCancelResponse, which hides the progress bar and reloads the
        // schedule.
        new ActividadesColectivasActivity$CancelTask(this, this, url, params).execute();
    }

    // Inicia la reserva usando el bono disponible tras confirmar el diálogo
    private void startPassBooking(DialogInterface dlg, int choice) {
        // The voucher dialog's confirm button calls this; the task hides the progress bar when
        // done.
        new ActividadesColectivasActivity$PassBookingTask(this, this).execute();
    }

    // Abre en el webview la página de mis reservas a través del login externo
    private void openMyReservations(View btn) {
        // Opens the site's external login with a URL-encoded return path, so the web view lands on
        // the reservations page in integration mode.
        String targetUrl = InstallationState.installationConfig.getWebUrl() + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fActividadesColectivas%2fMisReservas%3fintegration%3dtrue&integration=true";
        Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
        webIntent.putExtra("tipoRedireccion", 2);
        webIntent.putExtra("ir", targetUrl);
        startActivity(webIntent);
    }

    // Gestiona el tap en una clase con contexto de instalación cuando se usa desde la vista principal
    private void handleClassClickWithVenue(ClassSession cls) {
        // Attached to the unfiltered schedule. It follows the same order as the filtered handlers;
        // only the installation given to the picker is computed here.
        if (cls.reservedByPerson) {
            pendingClass = cls;
            showClassDetailsDialog(cls);
        } else if (cls.reservationReason != null) {
            showSnackbar(cls.reservationReason);
        } else {
            selectedClass = cls;
            boolean full = cls.reservationsMade >= cls.capacity;
            if (cls.spots <= 0 || full) {
                showBookingDialog("", -1, full);
            } else {
                Intent plazasIntent = new Intent(activityContext, ActividadesColectivasPlazasActivity.class);
                plazasIntent.putExtra("idZona", cls.zone);
                plazasIntent.putExtra("idClaseColectiva", cls.id);
                // The same installation that populateSchedule stores in installationId, worked out again
                // from the current originSiteId.
                int venueId = originSiteId > 0 ? originSiteId : InstallationState.installationId;
                plazasIntent.putExtra("idInstalacion", venueId);
                startActivityForResult(plazasIntent, 2);
            }
        }
    }

    // Cuando se han completado ambas peticiones (precio y crédito), comprueba si hay crédito suficiente
    private void onRequestCompleted() {
        // Called once per numeric price or credit answer; only the second one acts.
        pendingRequestCount++;
        if (pendingRequestCount >= 2) {
            progressBar.setVisibility(View.INVISIBLE);
            if (creditBalance >= classPrice) {
                // Number of classes the credit covers, rounded down: credit 25 and price 10 gives
                // floor(2.5) = 2.
                int spots = (int) Math.floor((creditBalance / classPrice));
                String body = getString(StringIds.tienesDisponibles) + spots + getString(StringIds.plazasClaseColectiva) + "\n\n" + getString(StringIds.deseaReservar);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getString(StringIds.pedirPlaza));
                alertBuilder.setMessage(body);
                alertBuilder.setPositiveButton(getString(StringIds.reservar), (dlg, choice) -> this.onCreditBookingConfirmed(dlg, choice));
                alertBuilder.setNegativeButton(getString(StringIds.cancelar), null);
                alertBuilder.show();
            } else {
                // Credit below the price shows a snackbar and no dialog.
                showSnackbar(getString(StringIds.noHayCreditoSuficiente));
            }
        }
    }

    // Cuando el usuario elige plaza, muestra el diálogo de reserva con el nombre de esa plaza
    private void onPlazaChosen(String plazaName, int plazaId) {
        // The plaza picker's answer reopens the booking dialog with that plaza; it is never a
        // waiting-list booking.
        showBookingDialog(plazaName, plazaId, false);
    }

    // Muestra el diálogo de reserva con la información de la clase seleccionada
    private void showBookingDialog(String spotName, int plazaId, boolean onWaitingList) {
        // Dates arrive in ISO form with a T; swapping it for a space fits the yyyy-MM-dd HH:mm:ss
        // parser. Parse errors are only printed.
        try {
            String startRaw = selectedClass.startTime.replace("T", " ");
            startDateTime = dateTimeFormat.parse(startRaw);
            // The end time is optional; without it the label shows only the start time.
            if (selectedClass.endTime != null && !selectedClass.endTime.equals("")) {
                String endRaw = selectedClass.endTime.replace("T", " ");
                endDateTime = dateTimeFormat.parse(endRaw);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.selectedPlazaId = plazaId;
        // Each formatted part gets its first letter upper-cased, so a lower-case weekday or month
        // name starts with a capital, while digits are unchanged.
        String rangeLabel = weekdayFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + weekdayFormat.format(startDateTime).substring(1) + " "
            + dayOfMonthFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + dayOfMonthFormat.format(startDateTime).substring(1) + " "
            + monthFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + monthFormat.format(startDateTime).substring(1) + "\n"
            + timeFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + timeFormat.format(startDateTime).substring(1)
            + (endDateTime != null ? " - " + timeFormat.format(endDateTime).substring(0, 1).toUpperCase() + timeFormat.format(endDateTime).substring(1) : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (onWaitingList) builder.setTitle(getString(StringIds.listaEspera));
        else builder.setTitle(getString(StringIds.pedirPlaza));
        String body = "\n" + selectedClass.name
            + "\n\n" + rangeLabel
            + "\n\n" + selectedClass.zoneName
            + "\n" + (!spotName.equals("") ? "\n" + spotName : "");
        builder.setMessage(body);
        // Confirming books with the plaza this dialog was opened with.
        builder.setPositiveButton(getString(StringIds.reservar), (dlg, choice) -> bookClassSlot(plazaId, dlg, choice));
        builder.setNegativeButton(getString(StringIds.cancelar), null);
        AlertDialog dlg = builder.show();
        // The message view exists only once the dialog is shown, so centring it has to wait until
        // after show().
        TextView tv = (TextView) dlg.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        dlg.show();
    }

    // Muestra el diálogo con los detalles de la clase que el usuario ya tiene reservada, con opción a anularla
    private void showClassDetailsDialog(ClassSession cls) {
        try {
            String startRaw = cls.startTime.replace("T", " ");
            // Sets startDateTime, which cancelBooking later uses to pick the weekday to return to.
            startDateTime = dateTimeFormat.parse(startRaw);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String rangeLabel = getString(StringIds.date) + " "
            + dayOfMonthFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + dayOfMonthFormat.format(startDateTime).substring(1) + "  "
            + weekdayFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + weekdayFormat.format(startDateTime).substring(1) + " "
            + getString(StringIds.at) + " "
            + timeFormat.format(startDateTime).substring(0, 1).toUpperCase()
            + timeFormat.format(startDateTime).substring(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringIds.checkIn));
        // A positive waiting-list position, for example 3, adds a "3º" line and turns the button
        // into a waiting-list cancel; otherwise it cancels the reservation.
        String waitLabel = cls.waitlistPosition > 0 ? getString(StringIds.waitlistPosition) + " " + cls.waitlistPosition + "º" + "\n\n" : "";
        builder.setMessage(cls.name + "\n\n" + rangeLabel + "\n\n" + waitLabel + cls.zoneName + "\n\n" + cls.spotName);
        builder.setNegativeButton(getString(StringIds.volver), null);
        int cancelLabel = cls.waitlistPosition > 0 ? StringIds.cancelar0 : StringIds.anularReserva;
        // Cancelling acts on pendingClass, which the click handler set before opening this dialog.
        builder.setPositiveButton(getString(cancelLabel), (dlg, choice) -> cancelBooking(dlg, choice));
        AlertDialog dlg = builder.show();
        TextView tv = (TextView) dlg.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);
        dlg.show();
    }

    // Muestra el diálogo con la información del bono disponible antes de confirmar la reserva por bono
    private void showBonoDialog() {
        // The family member line appears only when the voucher names one.
        String familiarPrefix = bonoInfo.familiarName != null ? getString(StringIds.voucherFamiliar) + bonoInfo.familiarName + "\n\n" : "";
        // Sessions are cut to a whole number for display, for example 4.0 shows as 4.
        int visitsLeft = (int) bonoInfo.sessionsAvailable;
        String msg = familiarPrefix + getString(StringIds.tienesDisponibles) + visitsLeft + " " + getString(StringIds.visitas0) + "\n\n" + getString(StringIds.deseaReservar);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringIds.pedirPlaza));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(StringIds.reservar), (dlg, choice) -> this.startPassBooking(dlg, choice));
        builder.setNegativeButton(getString(StringIds.cancelar), null);
        builder.show();
    }

    public void loadClassesForWeek(int siteId) {
        // Moves to the next block before building the request: with 7 days per page the first call
        // asks from today and the second from today plus 7.
        weekOffset++;
        Calendar cal = Calendar.getInstance();
        Locale loc = locale;
        if (LocaleListCompat.getDefault().size() > 0) loc = LocaleListCompat.getDefault().get(0);
        DateFormat fmt = new SimpleDateFormat("yyy-dd-MM", loc);
        int offsetDays = weekOffset * daysPerPage;
        cal.add(Calendar.DAY_OF_MONTH, offsetDays);
        String startDate = fmt.format(cal.getTime());
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        int sessionInstallationId = InstallationState.installationId;
        // A site picked in the filter always wins; otherwise a site of 0 or less means the session
        // installation.
        if (originSiteId > 0) {
            siteId = originSiteId;
        } else if (siteId <= 0) {
            siteId = sessionInstallationId;
        }
        try {
            int chainCode = InstallationState.getChainCode();
            ApiUrls urls = new ApiUrls(activityContext);
            // Both the target installation and the session one are sent, plus the number of days
            // configured per block.
            String url = "https://" + InstallationState.installationConfig.getHost()
                    + getString(StringIds.controlador)
                    + "ActividadesColectivas/GetClasesColectivasParaReservar?idPersona=" + chainCode
                    + "&idTipoDeCliente=" + InstallationState.getClientTypeId()
                    + "&idInstalacion=" + siteId
                    + "&secretKey=" + secretBuilder.buildKey(siteId)
                    + "&fechaAEmpezar=" + startDate
                    + "&dias=" + InstallationState.installationConfig.getScheduleDays()
                    + "&idinstalacionOrigen=" + sessionInstallationId
                    + "&idioma=" + urls.currentLanguage();
            // The reply reaches onClassesLoaded on the UI thread.
            new ClassListTask().execute(new String[]{url});
        } catch (Exception ex) {
            // A failure while building the request closes the screen.
            finish();
        }
    }

    public void populateSchedule(JSONArray json) {
        // -500 marks a fresh list, whose pager position is not restored. An existing list means
        // this block is appended to the loaded days, and the pager returns to its page plus
        // pendingDayShift.
        int scrollPos = -500;
        if (dayGroups == null) {
            dayGroups = new ArrayList();
        } else {
            scrollPos = dayPager.getCurrentItem();
        }
        try {
            // Starts from the first day, and groups are rebuilt from this response alone.
            currentDayIndex = 0;
            activityGroups = new HashMap();
            if (json.length() > 0) {
                for (int i = 0; i < json.length(); i++) {
                    DayGroup group = new DayGroup();
                    List classes = new ArrayList();
                    JSONObject dayObj = json.getJSONObject(i);
                    group.date = dayObj.getString("fecha");
                    JSONArray sessions = dayObj.getJSONArray("clases");
                    for (int j = 0; j < sessions.length(); j++) {
                        JSONObject sessionObj = sessions.getJSONObject(j);
                        ClassSession cls = new ClassSession();
                        cls.parseJson(sessionObj);
                        addToGroup(cls.groupName, cls.name);
                        if (cls.trainerHasImage) addTrainerIdWithImage(cls.trainerId);
                        // Every class is tagged with the installation it was loaded for, the
                        // picked site when there is one; the picker and filtered handlers read it
                        // back.
                        cls.installationId = InstallationState.installationId;
                        if (originSiteId > 0) cls.installationId = originSiteId;
                        classes.add(cls);
                    }
                    group.classes = classes;
                    dayGroups.add(group);
                }
            } else {
                // An empty reply still yields one empty day per configured day, each dated from
                // today plus weekOffset × daysPerPage + i, so the pager and labels have pages to
                // show.
                for (int i = 0; i < InstallationState.installationConfig.getScheduleDays(); i++) {
                    DayGroup emptyGroup = new DayGroup();
                    Calendar cal = Calendar.getInstance();
                    int dayOffset = weekOffset * daysPerPage + i;
                    cal.add(Calendar.DAY_OF_MONTH, dayOffset);
                    emptyGroup.date = dateFormat.format(cal.getTime());
                    emptyGroup.classes = new ArrayList();
                    dayGroups.add(emptyGroup);
                }
            }
        } catch (Exception ex) {
            // A malformed day or class stops parsing there; the days built so far are still shown.
            ex.printStackTrace();
        }
        // A new adapter is made on every load so the pager shows the whole, possibly extended,
        // list.
        scheduleAdapter = new ScheduleAdapter(this, dayGroups);
        scheduleAdapter.setOnClassClickListener(

                this::handleClassClickWithVenue
        );
        dayPager.setAdapter(scheduleAdapter);
        if (scrollPos != -500) {
            // Example: on the last of 7 days, tapping the right arrow set pendingDayShift to 1.
            // After the next block loads, the pager goes to page 6 + 1 = 7, the first new day.
            dayPager.setCurrentItem(scrollPos + pendingDayShift);
            pendingDayShift = 0;
        }
        refreshDayView();
        // Keeps currentDayIndex and the labels following the user's swipes.
        dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                currentDayIndex = position;
                refreshDayView();
            }
        });
        dayPager.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights the weekday button of the visible day; an unparseable date leaves the buttons as
     * they were.
     */
    public void highlightCurrentDay() {
        Calendar cal = Calendar.getInstance();
        try {
            Date d = dateFormat.parse(((DayGroup) dayGroups.get(currentDayIndex)).date);
            Objects.requireNonNull(d);
            cal.setTime(d);
            // Converts Calendar's DAY_OF_WEEK (Sunday 1) to highlightWeekday's Monday 1 … Sunday 7.
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            highlightWeekday(dow == Calendar.SUNDAY ? 7 : dow - 1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every button is reset to the theme colours first, so only one stays highlighted. The
     * numbering runs Monday 1 … Sunday 7, and any other value leaves none highlighted.
     */
    public void highlightWeekday(int dow) {
        tuesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        tuesdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        wednesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        wednesdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        thursdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        thursdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        fridayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        fridayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        saturdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        saturdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        sundayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        sundayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        mondayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        mondayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        switch (dow) {
            case 1:
                mondayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                mondayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                mondayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 2:
                tuesdayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                tuesdayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                tuesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 3:
                wednesdayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                wednesdayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                wednesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 4:
                thursdayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                thursdayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                thursdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 5:
                fridayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                fridayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                fridayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 6:
                saturdayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                saturdayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                saturdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
            case 7:
                sundayButton.setBackgroundResource(DrawableIds.boton_horario_seleccionado);
                sundayButton.setTextColor(InstallationState.installationConfig.getThemeColor());
                sundayButton.setBackgroundColor(InstallationState.installationConfig.getThemeTextColor());
                break;
        }
    }

    /**
     * Shows the Monday-to-Sunday range holding the visible day, formatted as day and month name in
     * the user's locale.
     */
    public void updateWeekRange() {
        Calendar cal = Calendar.getInstance();
        Locale loc = locale;
        if (LocaleListCompat.getDefault().size() > 0) loc = LocaleListCompat.getDefault().get(0);
        DateFormat fmt = new SimpleDateFormat("dd MMMM", loc);
        try {
            Date d = dateFormat.parse(((DayGroup) dayGroups.get(currentDayIndex)).date);
            Objects.requireNonNull(d);
            cal.setTime(d);
            boolean isMonday = false;
            // Walks back to Monday, at most 6 steps.
            while (!isMonday) {
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    isMonday = true;
                }
            }
            // The range ends six days after the Monday found, on the Sunday. A Thursday, for
            // instance, walks back three days to its Monday.
            Calendar weekEnd = (Calendar) cal.clone();
            weekEnd.add(Calendar.DAY_OF_MONTH, 6);
            String range = fmt.format(cal.getTime()) + " - " + fmt.format(weekEnd.getTime());
            weekRangeLabel.setText(range);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Colours the whole message with the app's quaternary colour and anchors the snackbar to the
     * coordinator layout.
     */
    public void showSnackbar(String msg) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
            ContextCompat.getColor(this,
                ColorIds.app_quaternary_color));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(msg);
        stringBuilder.setSpan(colorSpan, 0, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar.make(findViewById(ViewIds.coordinatorLayout), stringBuilder, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Used by CancelTask; the parameters go as form fields.
     */
    public String postRequest(String url, ArrayList params) {
        return HttpUtils.httpPostForm(url, params);
    }

    /**
     * Handles the cancel reply. It hides the progress bar, reports errors as toasts and reads the
     * status before the bar.
     */
    public void onCancelResponse(String response) {
        progressBar.setVisibility(View.INVISIBLE);
        if (response == null) {
            Toast.makeText(this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
            return;
        }
        // A bare "KO" stops here as a database error, so the KO branch below only sees replies
        // such as KO|text.
        if (response.equalsIgnoreCase("null") || response.equalsIgnoreCase("KO")) {
            Toast.makeText(this, getString(StringIds.errorBBDD), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String clean = response.replace("\"", "");
            // Example: a reply of "OK|done" loses its quotes, its first field is OK, and the
            // reservation shows as cancelled. A status of KO shows the too-late message, and
            // anything else shows cancellation not done.
            boolean ok = clean.equalsIgnoreCase("OK")
                    || clean.split("\\|")[0].equalsIgnoreCase("OK");
            boolean ko = clean.equalsIgnoreCase("KO")
                    || clean.split("\\|")[0].equalsIgnoreCase("KO");
            if (ok) {
                showSnackbar(getString(StringIds.reservaAnulada));
            } else if (ko) {
                showSnackbar(getString(StringIds.cancelacionFueraTiempo));
            } else {
                showSnackbar(getString(StringIds.cancelacionNoRealizada));
            }
            // The schedule is reloaded whatever the status, so the list reflects the server.
            reloadSchedule();
        } catch (Exception ex) {
            Toast.makeText(this, StringIds.cancelacionNoRealizada, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by ReservationTask for the plain reservation PUT.
     */
    public String putRequest(String url) {
        return HttpUtils.httpPut(url);
    }

    /**
     * Only hides the search panel.
     */
    public void buscarCC(View v) {
        searchPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles the plain reservation reply. A reply such as OK|text marks the person eligible for a
     * review prompt, then the text is shown and the schedule reloaded.
     */
    public void onReservationResponse(String response) {
        progressBar.setVisibility(View.INVISIBLE);
        if (response == null) {
            Toast.makeText(this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
            return;
        }
        if (response.equalsIgnoreCase("null") || response.equalsIgnoreCase("KO")) {
            Toast.makeText(this, getString(StringIds.errorBBDD), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String resp = response.replace("\"", "");
            // A reply without a bar makes parts[1] fail, so a data-error toast is shown and no
            // reload happens.
            String[] parts = resp.split("\\|");
            if (parts[0].equalsIgnoreCase("OK")) {
                reviewEligible = true;
            }
            showSnackbar(parts[1]);
            reloadSchedule();
        } catch (Exception ex) {
            Toast.makeText(this, StringIds.errorDatos, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every later step reads currentDayIndex, so the pager is moved first and the date label,
     * weekday highlight and week range follow.
     */
    public void refreshDayView() {
        dayPager.setCurrentItem(currentDayIndex);
        updateDateLabel();
        highlightCurrentDay();
        updateWeekRange();
    }

    /**
     * Steps forward one day. Past the last loaded day the index is put back, the shift is
     * remembered and the next block is requested; after it loads the pager moves one page on.
     */
    public void derecha(View v) {
        if (scheduleLoaded) {
            currentDayIndex++;
            if (dayGroups != null && currentDayIndex < dayGroups.size()) {
                refreshDayView();
            } else {
                currentDayIndex--;
                pendingDayShift++;
                loadCurrentWeek();
            }
        } else {
            Toast.makeText(this, StringIds.pulsarrefrescar, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The weekday button handlers pass Monday 1 … Sunday 7 to goToDayOfWeek.
     */
    public void domingo(View v) {
        goToDayOfWeek(7);
    }

    /**
     * Opens the class-name filter list. Its source depends on whether an activity group is chosen,
     * and row 0 always means all.
     */
    public void filtrarActividad(View v) {
        if (!scheduleLoaded) {
            Toast.makeText(this, getString(StringIds.debe_seleccionar_familiar), Toast.LENGTH_SHORT).show();
            return;
        }
        filterPanel.setVisibility(View.GONE);
        filterTitleLabel.setVisibility(View.VISIBLE);
        filterTitleLabel.setText(getString(StringIds.filtroNiveles));
        String[] labels;
        if (filterByActivity) {
            List typeNames = (List) activityGroups.get(selectedActivityName);
            Objects.requireNonNull(typeNames);
            // Sorting happens in place, so the group's list inside activityGroups stays sorted
            // afterwards.
            Collections.sort(typeNames);
            labels = new String[typeNames.size() + 1];
            labels[0] = getString(StringIds.todos0);
            int idx = 1;
            for (Object name : typeNames) {
                labels[idx++] = (String) name;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, LayoutIds.item_filtro, labels) {
                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(pos, convertView, parent);
                    tv.setTextColor(InstallationState.installationConfig.getThemeTextColor());
                    return tv;
                }
            };
            showFilterList();
            filterListView.setAdapter(adapter);
            filterListView.setOnItemClickListener((parent, view, pos, id) -> this.onSpecificNamePicked(labels, parent, view, pos, id));
        } else {
            // Names from all groups are joined; a name listed under two groups appears twice.
            List allNames = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) activityGroups.entrySet()) {
                allNames.addAll((List) entry.getValue());
            }
            Collections.sort(allNames);
            labels = new String[allNames.size() + 1];
            labels[0] = getString(StringIds.todos0);
            int idx = 1;
            for (Object name : allNames) {
                labels[idx++] = (String) name;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, LayoutIds.item_filtro, labels) {
                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(pos, convertView, parent);
                    tv.setTextColor(InstallationState.installationConfig.getThemeTextColor());
                    return tv;
                }
            };
            showFilterList();
            filterListView.setAdapter(adapter);
            filterListView.setOnItemClickListener((parent, view, pos, id) -> this.onNameFilterPicked(labels, parent, view, pos, id));
        }
        filterApplied = true;
    }

    /**
     * Opens the activity-group list. Only mode 2 gets an "all" row at index 0, which pushes the
     * group names to start at index 1. With three groups, for example, mode 2 has 4 rows and other
     * modes 3.
     */
    public void filtrarAgrupacion(View v) {
        if (!scheduleLoaded) {
            Toast.makeText(this, StringIds.debe_seleccionar_familiar, Toast.LENGTH_SHORT).show();
            return;
        }
        filterPanel.setVisibility(View.GONE);
        filterTitleLabel.setVisibility(View.VISIBLE);
        filterTitleLabel.setText(StringIds.todos);
        String[] labels;
        int idx = 0;
        if (filterMode == 2) {
            labels = new String[activityGroups.size() + 1];
            idx++;
            labels[0] = getString(StringIds.todos0);
        } else {
            labels = new String[activityGroups.size()];
        }
        // HashMap keys come in no set order, so the group list is not sorted.
        for (Iterator it = activityGroups.entrySet().iterator(); it.hasNext(); idx++) {
            labels[idx] = (String) ((Map.Entry) it.next()).getKey();
        }
        ArrayAdapter adapter = new ArrayAdapter(this, LayoutIds.item_filtro, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(InstallationState.installationConfig.getThemeTextColor());
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        };
        showFilterList();
        filterListView.setAdapter(adapter);
        filterListView.setOnItemClickListener((parent, view, pos, id) -> this.onGroupFilterPicked(labels, parent, view, pos, id));
    }

    /**
     * Site filtering takes two taps. The first list shows the names from
     * getInstallationNames(true). Tapping one replaces the list with the active installations
     * whose subtitle contains it, and tapping an installation selects it.
     */
    public void filtrarInstalacion(View v) {
        if (!scheduleLoaded) {
            Toast.makeText(this, StringIds.debe_seleccionar_familiar, Toast.LENGTH_SHORT).show();
            return;
        }
        filterPanel.setVisibility(View.GONE);
        filterTitleLabel.setVisibility(View.VISIBLE);
        filterTitleLabel.setText(StringIds.filtroInstalacion);
        List ids = InstallationState.getInstallationNames(true);
        Objects.requireNonNull(ids);
        String[] installationNames = (String[]) ids.toArray(new String[0]);
        ArrayAdapter adapter = new ArrayAdapter(this, LayoutIds.item_filtro, installationNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(InstallationState.installationConfig.getThemeTextColor());
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        };
        showFilterList();
        filterListView.setAdapter(adapter);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Clears the groups, trainers and loaded days, since they belong to the previous
            // installation, then finds the installation by name, stores its id and reloads. When
            // names repeat, the last match wins.
            private void selectSite(String[] labels, List installations, AdapterView parent, View view, int pos, long id) {
                restoreMainView();
                activityGroups = new HashMap();
                trainerIdsWithImage = new HashMap();
                siteFilterButton.setText(labels[pos]);
                siteFilterSecondaryButton.setText(labels[pos]);
                dayPager.setVisibility(View.INVISIBLE);
                weekOffset = -1;
                dayGroups = null;
                filterApplied = true;
                NamedItem chosen = null;
                for (Object o : installations) {
                    NamedItem ins = (NamedItem) o;
                    if (ins.getName().equals(labels[pos])) chosen = ins;
                }
                originSiteId = chosen.getItemId();
                setTitle2(chosen.getName());
                reloadSchedule();
            }

            @Override
            public void onItemClick(AdapterView parent, View view, int pos, long id) {
                List venueList = InstallationState.installations;
                List filtered = new ArrayList();
                for (Object o : venueList) {
                    NamedItem ins = (NamedItem) o;
                    // Only active installations whose subtitle contains the first-step name are
                    // offered.
                    if (ins.active && ins.getSubtitle().contains(installationNames[pos])) {
                        filtered.add(ins);
                    }
                }
                String[] venueNames = new String[filtered.size()];
                int idx = 0;
                for (Object o : filtered) {
                    venueNames[idx++] = ((NamedItem) o).getName();
                }
                ArrayAdapter venueAdapter = new ArrayAdapter(getApplicationContext(), LayoutIds.item_filtro, venueNames) {
                    @Override
                    public View getView(int pos, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(pos, convertView, parent);
                        tv.setTextColor(InstallationState.installationConfig.getThemeTextColor());
                        tv.setGravity(Gravity.CENTER);
                        return tv;
                    }
                };
                filterListView.setAdapter(venueAdapter);
                synchronized (filterListView) {
                    filterListView.notify();
                }
                // Replaces this listener so the next tap selects an installation instead of
                // filtering again.
                filterListView.setOnItemClickListener((venueParent, venueView, venuePos, venueRowId) -> selectSite(venueNames, venueList, venueParent, venueView, venuePos, venueRowId));
            }
        });
    }

    /**
     * Keeps the classes whose group name contains the query, ignoring case: "yoga" matches "Yoga
     * Suave", and "" matches all. Empty days remain as pages. The result is a filtered copy, so
     * dayGroups keeps every class for later filters.
     */
    public void filterByActivityName(String query) {
        query = query.toLowerCase();
        int savedPos = -500;
        if (dayGroups == null) {
            dayGroups = new ArrayList();
        } else {
            savedPos = dayPager.getCurrentItem();
        }
        List filteredDays = new ArrayList();
        for (int i = 0; i < dayGroups.size(); i++) {
            DayGroup origDay = (DayGroup) dayGroups.get(i);
            DayGroup newDay = new DayGroup();
            newDay.date = origDay.date;
            List matchingClasses = new ArrayList();
            for (int j = 0; j < origDay.classes.size(); j++) {
                ClassSession cls = (ClassSession) origDay.classes.get(j);
                if (cls.groupName.toLowerCase().contains(query)) {
                    matchingClasses.add(cls);
                }
            }
            newDay.classes = matchingClasses;
            filteredDays.add(newDay);
        }
        scheduleAdapter = new ScheduleAdapter(this, filteredDays);
        scheduleAdapter.setOnClassClickListener(


                this::handleGroupFilteredClassClick
        );
        dayPager.setAdapter(scheduleAdapter);
        // The pager keeps its page, plus any pending shift, when the filter is applied.
        if (savedPos != -500) {
            dayPager.setCurrentItem(savedPos + pendingDayShift);
            pendingDayShift = 0;
        }
        refreshDayView();
        dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                currentDayIndex = position;
                refreshDayView();
            }
        });
        dayPager.setVisibility(View.VISIBLE);
        // Mode 2 goes from the group choice straight to choosing a class name within it.
        if (filterMode == 2) {
            filtrarActividad(null);
        }
    }

    /**
     * Same as filterByActivityName, but it matches the class name instead of the group name.
     */
    public void filterByClassName(String query) {
        query = query.toLowerCase();
        int savedPos = -500;
        if (dayGroups == null) {
            dayGroups = new ArrayList();
        } else {
            savedPos = dayPager.getCurrentItem();
        }
        List filteredDays = new ArrayList();
        for (int i = 0; i < dayGroups.size(); i++) {
            DayGroup origDay = (DayGroup) dayGroups.get(i);
            DayGroup newDay = new DayGroup();
            newDay.date = origDay.date;
            List matchingClasses = new ArrayList();
            for (int j = 0; j < origDay.classes.size(); j++) {
                ClassSession cls = (ClassSession) origDay.classes.get(j);
                if (cls.name.toLowerCase().contains(query)) {
                    matchingClasses.add(cls);
                }
            }
            newDay.classes = matchingClasses;
            filteredDays.add(newDay);
        }
        scheduleAdapter = new ScheduleAdapter(this, filteredDays);
        scheduleAdapter.setOnClassClickListener(
                this::handleNameFilteredClassClick
        );
        dayPager.setAdapter(scheduleAdapter);
        if (savedPos != -500) {
            dayPager.setCurrentItem(savedPos + pendingDayShift);
            pendingDayShift = 0;
        }
        refreshDayView();
        dayPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                currentDayIndex = position;
                refreshDayView();
            }
        });
        dayPager.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one day. Days before the first loaded one are never fetched, so index 0 just
     * stays put.
     */
    public void izquierda(View v) {
        if (scheduleLoaded) {
            currentDayIndex--;
            if (currentDayIndex >= 0) {
                refreshDayView();
            } else {
                currentDayIndex++;
            }
        } else {
            Toast.makeText(this, StringIds.pulsarrefrescar, Toast.LENGTH_SHORT).show();
        }
    }

    public void jueves(View v) {
        goToDayOfWeek(4);
    }

    public void lunes(View v) {
        goToDayOfWeek(1);
    }

    public void martes(View v) {
        goToDayOfWeek(2);
    }

    public void miercoles(View v) {
        goToDayOfWeek(3);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only the plaza picker's request code counts, and a result without data, for example
        // after backing out, is ignored. A missing plaza id becomes -1.
        if (reqCode == 2 && data != null) {
            int selectedPlazaId = data.getIntExtra("idPlaza", -1);
            String spotName = data.getStringExtra("nombrePlaza");
            onPlazaChosen(spotName, selectedPlazaId);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter list and only then leaves the screen.
        if (filterListShown) {
            restoreMainView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(LayoutIds.activity_actividades_colectivas);
        // A selected centre titles the screen with its name; otherwise the family member list is
        // loaded.
        if (InstallationState.installationConfig.isCenterSelected()) {
            setTitle2(InstallationState.installationConfig.getCenterName());
        } else {
            loadFamily();
        }
        // Rebuilds every formatter with the first user locale, so weekday and month names follow
        // the device language.
        if (LocaleListCompat.getDefault().size() > 0) {
            Locale loc = LocaleListCompat.getDefault().get(0);
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", loc);
            monthFormat = new SimpleDateFormat("MMMM", loc);
            dayOfMonthFormat = new SimpleDateFormat("dd", loc);
            timeFormat = new SimpleDateFormat("HH:mm", loc);
            weekdayFormat = new SimpleDateFormat("EEEE", loc);
            dateFormat = new SimpleDateFormat("dd-MM-yyyy", loc);
        }
        activityContext = this;
        preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        progressBar = findViewById(ViewIds.loadingBar);
        dayDateLabel = findViewById(ViewIds.labelDia2);
        weekRangeLabel = findViewById(ViewIds.labelSemana);
        filterTitleLabel = findViewById(ViewIds.labelTituloFiltro);
        tuesdayButton = findViewById(ViewIds.btnMartes2);
        wednesdayButton = findViewById(ViewIds.btnMiercoles2);
        thursdayButton = findViewById(ViewIds.btnJueves2);
        fridayButton = findViewById(ViewIds.btnViernes2);
        saturdayButton = findViewById(ViewIds.btnSabado);
        sundayButton = findViewById(ViewIds.btnDomingo);
        mondayButton = findViewById(ViewIds.btnLunes2);
        activityFilterButton = findViewById(ViewIds.btnFiltraCategoria);
        activityFilterSecondaryButton = findViewById(ViewIds.btnFiltraCategoria2);
        nameFilterButton = findViewById(ViewIds.btnFiltraNombre);
        nameFilterSecondaryButton = findViewById(ViewIds.btnFiltraNombre2);
        siteFilterButton = findViewById(ViewIds.btnFiltraSede);
        siteFilterSecondaryButton = findViewById(ViewIds.btnFiltraSede2);
        myReservationsButton = findViewById(ViewIds.btnMisReservas);
        allFilterButton = findViewById(ViewIds.btnFiltrarTodo);
        filterListView = findViewById(ViewIds.listViewFiltro);
        dayPager = findViewById(ViewIds.pager);
        filterPanel = findViewById(ViewIds.panelfiltros);
        searchPanel = findViewById(ViewIds.buscaCC);
        findViewById(ViewIds.tabPropiedades).setBackground(AppUtils.loadIcon(7, getResources(), getApplicationContext()));
        findViewById(ViewIds.tabAmistades).setBackground(AppUtils.loadIcon(8, getResources(), getApplicationContext()));
        searchPanel.setBackgroundColor(InstallationState.installationConfig.getPanelColor());
        nameFilterButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        nameFilterSecondaryButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        activityFilterButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        activityFilterSecondaryButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        siteFilterButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        siteFilterSecondaryButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        myReservationsButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        allFilterButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        nameFilterButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        nameFilterSecondaryButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        activityFilterButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        activityFilterSecondaryButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        siteFilterButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        siteFilterSecondaryButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        myReservationsButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        allFilterButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        tuesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        wednesdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        thursdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        fridayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        saturdayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        sundayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        mondayButton.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        tuesdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        wednesdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        thursdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        fridayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        saturdayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        sundayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        mondayButton.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        dayDateLabel.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        weekRangeLabel.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        filterTitleLabel.setTextColor(InstallationState.installationConfig.getThemeTextColor());
        dayDateLabel.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        weekRangeLabel.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        filterTitleLabel.setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        findViewById(ViewIds.listViewFiltro).setBackgroundColor(InstallationState.installationConfig.getThemeColor());
        ((ImageView) findViewById(ViewIds.imageView22)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(ViewIds.imageView22)).setImageDrawable(AppUtils.loadIcon(113, activityContext.getResources(), getApplicationContext()));
        ((ImageView) findViewById(ViewIds.imageView23)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(ViewIds.imageView23)).setImageDrawable(AppUtils.loadIcon(114, activityContext.getResources(), getApplicationContext()));
        // The navigation and filter handlers stay blocked until the first schedule reply arrives.
        scheduleLoaded = false;
        // With no web address configured the reservations page can't be opened, so its button is
        // hidden.
        if (InstallationState.installationConfig.getWebUrl().equals("")) {
            myReservationsButton.setVisibility(View.GONE);
        }
        myReservationsButton.setOnClickListener(v -> this.openMyReservations(v));
        // The same conditions as restoreMainView, except that here only an empty installation list
        // hides the site buttons; restoreMainView later hides it with one installation too.
        if (InstallationState.installations == null ||
                InstallationState.installations.size() == 0 ||
                !InstallationState.installationConfig.isCenterSelected() ||
                !InstallationState.installationConfig.allowsCenterChange() ||
                preferences.getBoolean("LoginLocal", false)) {
            siteFilterButton.setVisibility(View.GONE);
            siteFilterSecondaryButton.setVisibility(View.GONE);
        }
        filterMode = InstallationState.installationConfig.getFilterMode();
        // Mode 0 removes the filter panel and every secondary button. Mode 1 keeps the panel, with
        // the buttons hidden until data loads, and other modes hide the panel and the search
        // panel.
        if (filterMode == 0) {
            allFilterButton.setVisibility(View.GONE);
            activityFilterSecondaryButton.setVisibility(View.GONE);
            nameFilterSecondaryButton.setVisibility(View.GONE);
            siteFilterSecondaryButton.setVisibility(View.GONE);
            filterPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.INVISIBLE);
        } else if (filterMode == 1) {
            allFilterButton.setVisibility(View.INVISIBLE);
            activityFilterSecondaryButton.setVisibility(View.GONE);
            nameFilterSecondaryButton.setVisibility(View.GONE);
            siteFilterSecondaryButton.setVisibility(View.GONE);
        } else { // resto de modos
            filterPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.GONE);
        }
        // Must be set before the first load, because the start of each later block is weekOffset ×
        // daysPerPage days from today.
        daysPerPage = InstallationState.installationConfig.getScheduleDays();
        try {
            loadCurrentWeek();
        } catch (Exception ex) {
            // An exception from the first load rebuilds the activity.
            recreate();
        }
    }

    // Infla el menú y le pone al filtro el icono escalado
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_actividades_colectivas, menu);
        // The filter icon is scaled to 100 × 100 px; the cast assumes loadIcon returns a
        // BitmapDrawable.
        Bitmap src = ((BitmapDrawable) AppUtils.loadIcon(117, getResources(), getApplicationContext())).getBitmap();
        BitmapDrawable scaled = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(src, 100, 100, true));
        menu.findItem(ViewIds.menu_filtro).setIcon(scaled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes an open filter list before its normal handling.
            if (filterListShown) {
                restoreMainView();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == ViewIds.menu_refrescar) {
            // Refresh drops the loaded days and starts again from today.
            reloadSchedule();
            return true;
        } else if (item.getItemId() == ViewIds.menu_filtro) {
            toggleFilterPanel();
            return true;
        } else if (item.getItemId() == ViewIds.menu_ajustes) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restores the page saved under "posicionPager" by onSaveInstanceState.
        dayPager.setCurrentItem(savedState.getInt("posicionPager"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-initialises the shared installation state each time the screen returns to the
        // foreground.
        InstallationState.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posicionPager", dayPager.getCurrentItem());
    }

    public void sabado(View v) {
        goToDayOfWeek(6);
    }

    public void viernes(View v) {
        goToDayOfWeek(5);
    }

    public void toggleFilterPanel() {
        // The panel toggles only while neither the search panel nor the filter
        // list is showing.
        if (searchPanel.getVisibility() != View.VISIBLE && filterListView.getVisibility() != View.VISIBLE) {
            // Example: with the filter list closed and the panel visible, a tap hides it; a second
            // tap shows it again.
            if (filterPanel.getVisibility() == View.VISIBLE) filterPanel.setVisibility(View.GONE);
            else filterPanel.setVisibility(View.VISIBLE);
        }
    }

    // Carga el siguiente bloque de días sin indicar una instalación concreta
    public void loadCurrentWeek() {
        // Site 0 lets loadClassesForWeek choose the picked site or the session installation.
        loadClassesForWeek(0);
    }

    // Carga el listado de clases colectivas del rango de días configurado
    class ClassListTask extends AsyncTask {
        // Activa la barra de progreso en el hilo de UI
        private void showLoading() { progressBar.setVisibility(View.VISIBLE); }

        /**
         * Stores the current time under "ultimaReview", which bookClassSlot reads back; the review
         * result itself is not examined.
         */
        private void saveLastReview(SharedPreferences.Editor editor, com.google.android.gms.tasks.Task reviewResult) {
            editor.putString("ultimaReview", dateTimeFormat.format(Calendar.getInstance().getTime()));
            editor.apply();
        }

        // Hace el GET del horario de clases colectivas en background
        protected String loadClassesInBackground(String... apiEndpoint) {
            // This runs on AsyncTask's worker thread, so the progress bar has to be shown through
            // the UI thread.
            runOnUiThread(this::showLoading);
            try {
                // Any exception becomes a null reply, which onClassesLoaded reports as a
                // server-access error.
                return HttpUtils.getText(apiEndpoint[0]);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().log("Exception - ActividadesColectivas (RecuperarClasesColectivas) - " + ex.getMessage());
                return null;
            }
        }

        // Procesa la respuesta del servidor, construye el horario y aplica los filtros activos
        protected void onClassesLoaded(String json) {
            // Runs on the UI thread, and the buttons are re-enabled before the reply is examined.
            progressBar.setVisibility(View.INVISIBLE);
            setButtonsEnabled(true);
            if (json == null) {
                filterTitleLabel.setVisibility(View.INVISIBLE);
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
                return;
            }
            // "null" or "KO" shows the error in both labels and disables navigation.
            // scheduleLoaded is still set, so the handlers stop asking the user to refresh.
            if (json.equalsIgnoreCase("null") || json.equalsIgnoreCase("KO")) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorRecuperarClases), Toast.LENGTH_LONG).show();
                setButtonsEnabled(false);
                weekRangeLabel.setText(getString(StringIds.errorRecuperarClases));
                dayDateLabel.setText(getString(StringIds.errorRecuperarClases));
                scheduleLoaded = true;
            } else if (json.equalsIgnoreCase("[]")) {
                populateSchedule(new JSONArray());
                scheduleLoaded = true;
                restoreMainView();
                if (selectedWeekday > 0) {
                    goToDayOfWeek(selectedWeekday);
                    selectedWeekday = 0;
                }
            } else {
                try {
                    JSONArray jsonArr = new JSONArray(json);
                    populateSchedule(jsonArr);
                    scheduleLoaded = true;
                    restoreMainView();
                    // Re-applies the filter shown on the buttons to the new data. A name filter
                    // takes precedence over a group filter when both are set.
                    if (!nameFilterButton.getText().toString().equalsIgnoreCase(getString(StringIds.todas))) {
                        filterByClassName(nameFilterButton.getText().toString());
                    } else if (!activityFilterButton.getText().toString().equalsIgnoreCase(getString(StringIds.todos))) {
                        filterByActivityName(activityFilterButton.getText().toString());
                    }
                    // Mode 1 shows the secondary filter row once there is data. Its site button
                    // also needs a selected centre, known installations and no local login.
                    if (filterMode == 1) {
                        allFilterButton.setVisibility(View.VISIBLE);
                        activityFilterSecondaryButton.setVisibility(View.VISIBLE);
                        nameFilterSecondaryButton.setVisibility(View.VISIBLE);
                        if (InstallationState.installationConfig.isCenterSelected() &&
                                InstallationState.installations != null && InstallationState.installations.size() > 0 &&
                                !preferences.getBoolean("LoginLocal", false)) {
                            siteFilterSecondaryButton.setVisibility(View.VISIBLE);
                        }
                    } else if (!filterApplied && (filterMode == 2 || filterMode == 3)) {
                        filtrarAgrupacion(null);
                    }
                    // After a booking or cancellation, returns to that class's weekday, then
                    // clears the request.
                    if (selectedWeekday > 0) {
                        goToDayOfWeek(selectedWeekday);
                        selectedWeekday = 0;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    filterTitleLabel.setVisibility(View.INVISIBLE);
                    Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorFormatoDatos), Toast.LENGTH_LONG).show();
                }
            }
            // After an OK booking, the review flow is launched when the prepared review info is
            // ready, and the time is stored once it completes. Without review info, the time is
            // stored at once.
            if (reviewEligible && AppUtils.isPlayServicesAvailable((Activity) activityContext)) {
                SharedPreferences.Editor reviewPrefs = preferences.edit();
                if (reviewManager != null && reviewInfo != null) {
                    reviewManager.launchReviewFlow((Activity) activityContext, reviewInfo)
                            .addOnCompleteListener(info -> saveLastReview(reviewPrefs, info));
                } else {
                    reviewPrefs.putString("ultimaReview", dateTimeFormat.format(Calendar.getInstance().getTime()));
                    reviewPrefs.apply();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a single String[], which arrives as the varargs array, so the cast
            // recovers the URLs.
            return loadClassesInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, where the views can be touched.
            onClassesLoaded((String) result);
        }
    }

    // Obtiene la información del bono activo de la persona para usarlo en la reserva
    class BonoFetchTask extends AsyncTask {
        // Activa la barra de progreso en el hilo de UI
        private void showLoading() { progressBar.setVisibility(View.VISIBLE); }

        // Hace el GET del bono en background
        protected String fetchBonoInBackground(String... apiEndpoint) {
            runOnUiThread(this::showLoading);
            // Shows the progress bar from the worker thread, then fetches the voucher text.
            return HttpUtils.getText(apiEndpoint[0]);
        }

        // Parsea el bono y muestra el diálogo de reserva; si no hay bono activo, avisa al usuario
        protected void onBonoLoaded(String json) {
            progressBar.setVisibility(View.INVISIBLE);
            if (json == null) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
                return;
            }
            // The literal "null" means the person has no active voucher.
            if (json.equalsIgnoreCase("null")) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorNoBonosActivos), Toast.LENGTH_LONG).show();
            } else {
                bonoInfo = new Voucher();
                try {
                    JSONObject obj = new JSONObject(json);
                    bonoInfo.parseJson(obj);
                } catch (Exception ex) {
                    // A reply that is not a voucher leaves no voucher to book with.
                    Log.e("ERROR", "Error en RecuperarBonoPersona" + ex.getMessage());
                    bonoInfo = null;
                }
                if (bonoInfo != null) {
                    // A parsed voucher opens the confirmation dialog, whose confirm button starts
                    // PassBookingTask.
                    showBonoDialog();
                } else {
                    Toast.makeText(activityContext, StringIds.errorNoBonos, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBonoInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBonoLoaded((String) result);
        }
    }

    // Obtiene el precio de la clase colectiva antes de intentar la reserva por crédito
    class PriceFetchTask extends AsyncTask {
        public PriceFetchTask() {
            // The constructor runs on the thread that creates the task, here the UI thread inside
            // bookClassSlot, so the bar can be shown directly.
            progressBar.setVisibility(View.VISIBLE);
        }

        // Hace el GET del precio del artículo en background
        protected String fetchPriceInBackground(String... apiEndpoint) {
            return HttpUtils.getText(apiEndpoint[0]);
        }

        // Guarda el precio y avanza el contador de peticiones pendientes para decidir si tiene crédito
        protected void onPriceLoaded(String json) {
            if (json == null) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
                return;
            }
            // Only a numeric answer advances the count; "null" gives a database error and any
            // other text is shown to the user as it stands.
            if (json.equalsIgnoreCase("null")) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorBBDD), Toast.LENGTH_LONG).show();
            } else if (AppUtils.isNumeric(json)) {
                // Stored before onRequestCompleted, so the comparison sees this price when the
                // credit has already arrived.
                classPrice = Float.parseFloat(json);
                onRequestCompleted();
            } else {
                Toast.makeText(activityContext, json, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPriceInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPriceLoaded((String) result);
        }
    }

    // Obtiene el saldo de crédito de la persona para mostrar cuántas plazas puede permitirse
    class CreditFetchTask extends AsyncTask {
        // Activa la barra de progreso en el hilo de UI
        private void showLoading() { progressBar.setVisibility(View.VISIBLE); }

        // Hace el GET del saldo de crédito en background
        protected String fetchCreditInBackground(String... apiEndpoint) {
            runOnUiThread(this::showLoading);
            return HttpUtils.getText(apiEndpoint[0]);
        }

        // Guarda el saldo y avanza el contador de peticiones pendientes para decidir si tiene crédito
        protected void onCreditLoaded(String json) {
            if (json == null) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
                return;
            }
            if (json.equalsIgnoreCase("null")) {
                Toast.makeText(ActividadesColectivasActivity.this, getString(StringIds.errorBBDD), Toast.LENGTH_LONG).show();
            } else if (AppUtils.isNumeric(json)) {
                // Stored before onRequestCompleted; if the price has already arrived, this second
                // call opens the dialog.
                creditBalance = Float.parseFloat(json);
                onRequestCompleted();
            } else {
                // Non-numeric text from the server is shown as it stands, and the count is not
                // advanced.
                Toast.makeText(activityContext, json, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCreditInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCreditLoaded((String) result);
        }
    }
}
