/*
 * Fourth booking step: asks the server for the free hours of one activity at one installation on
 * one day, and lists them. The day is kept as text in the request format. It is shown in a longer
 * form, can be changed through a date picker, and each change reloads the hours. LoadHoursTask
 * parses the answer into one Catalog per hour with its zones, stores it in hours, and showHours
 * hands it to DateAdapter, which leads to the zones step. Loading runs again only when there are
 * no hours yet or a new day is picked.
 */
package booking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.gestores.ApiSecretBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.data.Catalog;
import app.network.HttpUtils;
import app.pickers.DatePickerDialogFragment;
import app.reservation.list.DateAdapter;
import app.theme.InstallationState;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New booking, fourth step: the free hours of the activity at one installation on the chosen day.
 */
public class SlotBookingFragment extends InstallationStepFragment {

    /**
     * Day shown, as "d-M-yyyy" (the form the hours request sends). Empty means today.
     */
    private String date;
    /**
     * Null until the first successful load; a failed load leaves the previous value.
     */
    private ArrayList<Catalog> hours;

    private RecyclerView list;
    private ProgressBar progressBar;
    private TextView dateView;
    private TextView emptyText;

    /**
     * Day and month are not padded, so day 5 of month 3 is written as "5-3-" followed by the year.
     */
    SimpleDateFormat requestFormat = new SimpleDateFormat("d-M-yyyy");
    /**
     * Full weekday name, then the padded date.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, dd/MM/yyyy");

    public static SlotBookingFragment newInstance(String activityName, int activityId, String date, int installationId, String installationName) {
        SlotBookingFragment fragment = new SlotBookingFragment();
        Bundle args = arguments(activityName, activityId, installationId, installationName);
        args.putString("fecha", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            date = getArguments().getString("fecha");
        }
        // A missing or empty date becomes today, so showDate, the picker and the request always
        // get text in the request format.
        if (date == null || date.isEmpty()) {
            date = requestFormat.format(new Date());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_booking_list, container, false);
        ((TextView) view.findViewById(ViewIds.bookingListTitle)).setText(TextUtils.isEmpty(installationName) ? activityName : activityName + " - " + installationName);
        list = view.findViewById(ViewIds.bookingList);
        progressBar = view.findViewById(ViewIds.bookingListProgress);
        emptyText = view.findViewById(ViewIds.bookingListEmpty);
        dateView = view.findViewById(ViewIds.bookingListDate);
        dateView.setVisibility(View.VISIBLE);
        // Tapping the date line opens the picker so the user can choose another day.
        dateView.setOnClickListener(v -> showDatePicker());
        list.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // The hours are loaded once per day; coming back from a later step shows them again.
        if (hours == null) {
            loadHours();
        } else {
            showHours();
        }
        return view;
    }

    private void showDate() {
        try {
            String text = displayFormat.format(requestFormat.parse(date));
            // Only the first letter is upper-cased, which capitalises the weekday name at the
            // start.
            dateView.setText(text.substring(0, 1).toUpperCase() + text.substring(1));
        } catch (ParseException e) {
            // If the text cannot be parsed, the raw date is shown.
            dateView.setText(date);
        }
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        try {
            // Opens on the day shown. If parsing fails, the calendar stays at the current time.
            c.setTime(requestFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // Calendar.MONTH is 0 to 11, which is what setDate expects.
        dialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Past days cannot be picked.
        dialog.setMinDate(System.currentTimeMillis());
        dialog.setOnDateSetListener((year, month, day) -> {
            // The listener gives the month as 1 to 12, which matches "d-M-yyyy". Day 5 of month 3
            // becomes "5-3-" plus the year.
            date = day + "-" + month + "-" + year;
            // Reloading replaces the hours of the previous day.
            loadHours();
        });
        dialog.show(getParentFragmentManager(), "datePicker");
    }

    /**
     * Same request as the classic booking search, from the start of the chosen day.
     */
    private void loadHours() {
        // The date line is updated before the request, so it shows the new day while loading.
        showDate();
        // The secret key is built for the installation id sent in the same request.
        ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext());
        try {
            // The date gets " 0:00" so the search starts at midnight. URL encoding turns the space
            // into "+" and the colon into "%3A".
            new LoadHoursTask().execute("https://" + InstallationState.installationConfig.getHost() + getString(StringIds.apiPath)
                    + "Reservas/GetReservasPosiblesXIDActividadYIDPersona?idInstalacion=" + installationId
                    + "&idActividad=" + activityId
                    + "&idPersona=" + InstallationState.getChainCode()
                    + "&fechaHoraDeseada=" + URLEncoder.encode(date + " 0:00", "utf-8")
                    + "&idTipoCliente=" + InstallationState.getClientTypeId()
                    + "&secretKey=" + apiSecretBuilder.buildKey(installationId));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset in Java, so this branch is not expected to run.
            e.printStackTrace();
        }
    }

    private void showHours() {
        // The date is shown again here, because this path is also used when the view is rebuilt
        // without reloading.
        showDate();
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(hours.size() > 0 ? View.GONE : View.VISIBLE);
        // The hours and ids go to the adapter, which opens the zones step for a chosen hour.
        list.setAdapter(new DateAdapter(requireActivity(), hours, activityId, activityName, installationId, installationName));
    }

    class LoadHoursTask extends AsyncTask<String, Void, String> {

        /**
         * The constructor runs on the calling thread before execute. It clears the old list and
         * empty text and shows the progress bar while the request runs.
         */
        public LoadHoursTask() {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            list.setAdapter(null);
        }

        @Override
        protected String doInBackground(String... urls) {
            return HttpUtils.httpGet(urls[0], false, false);
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden in every outcome, including a connection failure or a
            // parse error.
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    // [{hora, listaZonas:[{IDZona, NombreZona, SimultaneasOcupadas?, SimultaneasTotal?}]}]
                    JSONArray array = new JSONArray(result);
                    ArrayList<Catalog> list = new ArrayList<>();
                    for (int x = 0; x < array.length(); x++) {
                        JSONObject json = array.getJSONObject(x);
                        Catalog catalog = new Catalog();
                        // This text becomes the hour title that EntryBookingFragment reformats.
                        catalog.title = json.getString("hora");
                        catalog.entries = new ArrayList<>();

                        JSONArray zonas = json.getJSONArray("listaZonas");
                        for (int y = 0; y < zonas.length(); y++) {
                            JSONObject zonaJson = zonas.getJSONObject(y);
                            // Entry is an inner class, so each zone is created through the Catalog
                            // it belongs to.
                            Catalog.Entry zona = catalog.new Entry();
                            zona.entryCode = zonaJson.getInt("IDZona");
                            zona.label = zonaJson.getString("NombreZona");
                            // Both counts are optional; when a key is absent, that field keeps its
                            // default.
                            if (zonaJson.has("SimultaneasOcupadas"))
                                zona.count = zonaJson.getInt("SimultaneasOcupadas");
                            if (zonaJson.has("SimultaneasTotal"))
                                zona.total = zonaJson.getInt("SimultaneasTotal");
                            catalog.entries.add(zona);
                        }
                        list.add(catalog);
                    }
                    // Stored only after the whole array has parsed, so a JSONException leaves
                    // hours unchanged and the list empty.
                    hours = list;
                    showHours();
                } catch (JSONException e) {
                    // The answer arrived but could not be read, which is a different message from
                    // the connection error below.
                    Toast.makeText(getContext(), StringIds.bookingOptionsLoadError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
