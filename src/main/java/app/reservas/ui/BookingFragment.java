/*
 * Lets the user pick an activity, a date and a time, then builds a reservation search URL and
 * hands it to the hosting activity. newInstance puts the activity list in the arguments, onCreate
 * reads it back, and onCreateView binds and colours the views. onResume then fills the spinner,
 * wires the click handlers and shows the date and time. The picker dialogs feed showDate and
 * showTime, which store the chosen strings. searchReservas combines those strings with the matched
 * activity id and InstallationState values and passes the result to SearchListener.onSearch, so
 * the host must implement SearchListener or onAttach throws.
 */
package app.reservas.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alralia.gestores.ApiSecretBuilder;

import app.model.FreeActivity;

import app.theme.InstallationState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.pickers.DatePickerDialogFragment;
import app.pickers.TimePickerDialogFragment;

public class BookingFragment extends Fragment {

    /**
     * Raw list whose elements are cast to FreeActivity wherever they are read; it is null until
     * onCreate finds arguments.
     */
    private List actividades;

    private SearchListener callback;

    private Spinner activitySpinner;
    private TextView dateView;
    private TextView timeView;
    private TextView dayNameView;
    private Button searchButton;

    /**
     * Seeds for the pickers, with month kept as 1 to 12; onResume resets all five to today at 6:00
     * on every call.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * Held as "d-m-yyyy" and "H:mm" text; selectedDate is also the date part of the search
     * request.
     */
    private String selectedDate;
    private String selectedTime;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param activities The activities to choose from.
     * @return A new instance of fragment BookingFragment.
     */
    public static BookingFragment newInstance(ArrayList activities) {
        BookingFragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putParcelableArrayList("param1", activities);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses "d-m-yyyy", shows the capitalised weekday in dayNameView and the day, connector and
     * capitalised month in dateView.
     */
    private void showDate(String date) {
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date selectedDate = null;
        try {
            selectedDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dayWeek = new SimpleDateFormat("EEEE").format(selectedDate);
        String month = new SimpleDateFormat("MMMM").format(selectedDate);

        dayWeek = dayWeek.substring(0, 1).toUpperCase() + dayWeek.substring(1);
        dayNameView.setText(dayWeek);

        // The first two characters are the day, plus a dash when the day has one digit, which is
        // removed: "5-3-2024" gives "5", "15-03-2024" gives "15".
        String tmp = date.substring(0, 2).replace("-", "") + " " + getString(StringIds.dateConnector) + " " + month.substring(0, 1).toUpperCase() + month.substring(1);
        dateView.setText(tmp);

        this.selectedDate = date;
    }

    private void showTime(String hour) {
        timeView.setText(hour);
        this.selectedTime = hour;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference so the detached activity is not kept alive through this
        // fragment.
        callback = null;
    }

    private AdapterView.OnItemSelectedListener spinnerItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Child 0 is the view showing the current selection; it may not exist yet, so it is
            // styled only when present.
            if (parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(InstallationState.installationConfig.getPrimaryTextColor());
                ((TextView) parent.getChildAt(0)).setTextSize(30);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        String[] actividadData;
        // With exactly one activity the spinner holds just its name and no prompt, so a search
        // always proceeds; otherwise the prompt sits at index 0, giving size + 1 entries, e.g. 3
        // activities give 4.
        if (actividades.size() == 1) {
            actividadData = new String[] {((FreeActivity) actividades.get(0)).getName()};
        } else {
            actividadData = new String[actividades.size() + 1];
            actividadData[0] = getString(StringIds.selectActivity);

            int count = 1;
            for (Object obj : actividades) {
                FreeActivity a = (FreeActivity) obj;
                actividadData[count] = a.getName();
                count ++;
            }
        }

        ArrayAdapter<String> actividadAdapter = new ArrayAdapter<String>(getContext(), LayoutIds.spinnerItem, actividadData);
        actividadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(actividadAdapter);
        activitySpinner.setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
        activitySpinner.setOnItemSelectedListener(spinnerItemListener);

        // Listeners are set here rather than in onCreateView, so every resume re-registers them on
        // the same views.
        searchButton.setOnClickListener(view -> {onSearchClick(view);});
        dateView.setOnClickListener(view -> {onDateClick(view);});
        dayNameView.setOnClickListener(view -> {onDateLabelClick(view);});
        timeView.setOnClickListener(view -> {onTimeClick(view);});

        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Calendar months run 0 to 11, so 1 is added here and subtracted again before seeding the
        // date picker.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = 6;
        minute = 0;

        // Today and 6:00 on the first display; later resumes keep the date and time chosen.
        showDate(selectedDate != null ? selectedDate : day + "-" + month + "-" + year);
        showTime(selectedTime != null ? selectedTime : hour + ":" + minute + "0");
    }

    void onDateClick(View v) {
        showDatePicker();
    }

    void onDateLabelClick(View v) {
        showDatePicker();
    }

    void onTimeClick(View v) {
        showTimePicker();
    }

    void onSearchClick(View v) {
        searchReservas();
    }

    private void onDatePicked(int y, int m, int d) {

        // Builds the same "d-m-yyyy" form that showDate parses, e.g. 7, 4, 2025 becomes
        // "7-4-2025".
        String fechaStr = d +
                "-" + m +
                "-" + y;
        showDate(fechaStr);
    }

    private void onTimePicked(String time){
        showTime(time);
    }

    public void searchReservas() {

        Object object = activitySpinner.getSelectedItem();
        // The spinner holds plain strings, so the selected entry is identified by its text.
        String selected = object.toString();

        // A case-insensitive match against the prompt text means no real activity was chosen.
        if (!selected.equalsIgnoreCase(getString(StringIds.selectActivity))) {
            int actividadId = 0;
            // Names are compared ignoring case; the last match wins, and with no match the id
            // stays 0.
            for (Object obj : actividades) {
                FreeActivity actividad = (FreeActivity) obj;
                if (actividad.getName().equalsIgnoreCase(selected)) {
                    actividadId = actividad.getId();
                }
            }

            // Joins date and shown time, e.g. "5-3-2024 6:00", which URLEncoder turns into
            // "5-3-2024+6%3A00" for the fechaHoraDeseada parameter.
            String tmpDate = selectedDate + " " + timeView.getText();

            // Its buildKey result for the installation id is sent as the secretKey query
            // parameter.
            ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext());

            String searchUrl;
            try {

                searchUrl = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.apiPath) + "Reservas/GetReservasPosiblesXIDActividadYIDPersona?idInstalacion=" + InstallationState.installationId +
                                        "&idActividad=" + actividadId + "&idPersona=" + InstallationState.getChainCode() + "&fechaHoraDeseada=" + URLEncoder.encode(tmpDate, "utf-8")
                                        + "&idTipoCliente=" + InstallationState.getClientTypeId() + "&secretKey=" +
                                        apiSecretBuilder.buildKey(InstallationState.installationId);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On an encoding failure the listener still runs, receiving a null URL.
                searchUrl = null;
            }
            // Passes the URL, the activity name, its id, the "d-m-yyyy" date and the literal 2.
            callback.onSearch(searchUrl, selected, actividadId, selectedDate, 2);
        } else {
            // No se ha seleccionado ninguna actividad
            Toast.makeText(getContext(), StringIds.noActivitySelected, Toast.LENGTH_LONG).show();
        }
    }

    public void showDatePicker() {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        dialog.setDate(year, month - 1, day); //números de mes del [0, 11]
        // The current time is passed to the picker as its lower bound.
        dialog.setMinDate(System.currentTimeMillis());
        dialog.setOnDateSetListener((year, month, day) -> {
            onDatePicked(year, month, day);
        });
        dialog.show(getParentFragmentManager(), "datePicker");
    }

    public void showTimePicker() {

        TimePickerDialogFragment dialog = new TimePickerDialogFragment();
        dialog.setTime(hour, minute);
        dialog.setOnTimeSetListener(time -> {
            onTimePicked(time);
        });
        // Shown through the parent fragment manager under its own tag, separate from the date
        // picker's.
        dialog.show(getParentFragmentManager(), "primeraHoraPicker");
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity is cast here; if it does not implement SearchListener, a new
            // ClassCastException is thrown with a message naming the activity.
            callback = (SearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the list under the key written by newInstance; onResume and searchReservas
            // both depend on it.
            actividades = getArguments().getParcelableArrayList("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.booking, container, false);

        // These references must be set before onResume, which uses all of them.
        activitySpinner = view.findViewById(ViewIds.activitySpinner);
        dateView = view.findViewById(ViewIds.bookingDateText);
        timeView = view.findViewById(ViewIds.bookingTimeText);
        dayNameView = view.findViewById(ViewIds.bookingDayNameText);
        searchButton = view.findViewById(ViewIds.searchButton);

        TextView expressionText = view.findViewById(ViewIds.bookingLabelText);
        expressionText.setTextColor(InstallationState.installationConfig.getTitleColor());

        searchButton.setTextColor(InstallationState.installationConfig.getPrimaryTextColor());
        searchButton.setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());

        return view;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface SearchListener {
        /**
         * Called once per accepted search; url may be null and fecha is the "d-m-yyyy" string.
         */
        void onSearch(String url, String actividad, int actividadId, String fecha, int length);
    }
}
