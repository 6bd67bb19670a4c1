/*
 * Lists the open days for one activity, then the hours of a chosen day, and hands the picked hour
 * to the host as a booking to detail. The arguments supply the dates, the activity name and the
 * id. onResume lists the days with ForecastAdapter, onForecastClick swaps in an HourlyAdapter for
 * that day and keeps its title, and onEntryClick builds an ActivityDetail from that title and the
 * entry. With no dates, a dialog that cannot be cancelled sends the user to ReservasActivity. The
 * host activity must implement both listener interfaces.
 */
package app.reservas.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ForecastAdapter;
import app.adapter.HourlyAdapter;
import app.data.ActivityDetail;
import app.data.Catalog;
import app.ids.LayoutIds;
import app.ids.ViewIds;

import com.alralia.activity.ReservasActivity;

import java.util.ArrayList;

public class HoursListFragment extends Fragment implements ForecastAdapter.OnForecastClickListener, HourlyAdapter.OnHourlyClickListener {

    private ArrayList dates;
    private RecyclerView recyclerView;
    private TextView titleView;
    private String activityName, selectedDate;
    private int activityId;
    private HoursHost hoursListener;
    private OnReservationReadyListener reservationListener;

    /**
     * Clears the whole back stack, opens ReservasActivity and finishes the current activity, so
     * the user cannot return here.
     */
    private void goToReservations(DialogInterface dialogInterface, int i) {
        requireActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent abrir = new Intent(getContext(), ReservasActivity.class);
        startActivity(abrir);
        dialogInterface.dismiss();
        requireActivity().finish();
    }

    public static HoursListFragment newInstance(ArrayList dates, String activityName, int activityId) {
        HoursListFragment fragment = new HoursListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("fechasListado", dates);
        args.putString("nombreActividad", activityName);
        args.putInt("idActividad", activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hoursListener = null;
        reservationListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no dates the list is never filled and only the dialog is shown; the title is set in
        // both cases.
        if (dates.size() == 0)
            showNoHoursDialog();
        else {

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            ForecastAdapter adapter = new ForecastAdapter(getActivity(), dates);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }
        titleView.setText(activityName);
    }

    public void showNoHoursDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sin horas");
        builder.setMessage("\nNo hay reservas disponibles para ese dia\n");
        builder.setPositiveButton("Aceptar", (dialogInterface, i) -> goToReservations(dialogInterface, i));
        // Not cancellable, so the Aceptar button is the only way out of the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onForecastClick(Catalog forecast) {
        HourlyAdapter adapter = new HourlyAdapter(getContext(), forecast);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Kept for onEntryClick, which uses this title as the booking's start date-time.
        selectedDate = forecast.title;
    }

    @Override
    public void onEntryClick(Catalog.Entry entry) {
        // Needs onForecastClick to have run first; otherwise selectedDate is still unset.
        ActivityDetail booking = new ActivityDetail();
        // BookingDetailFragment parses startDateTime as the start date-time and sends zoneId as
        // IDZona. That is why the selected date and the entry code go into these fields.
        booking.zoneId = entry.entryCode;
        booking.title = entry.label;
        booking.description = activityName;
        booking.activityId = activityId;
        booking.startDateTime = selectedDate;
        // Operation code 3 is passed to the host as given.
        reservationListener.onReservationReady(booking, 3);
    }

    @Override
    public void onAttach(Activity context) {
        // The host is cast to both interfaces, and a host missing either one fails with
        // ClassCastException.
        super.onAttach(context);
        try {
            hoursListener = (HoursHost) context;
            reservationListener = (OnReservationReadyListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys must match those written in newInstance.
        if (getArguments() != null) {
            dates = getArguments().getParcelableArrayList("fechasListado");
            activityName = getArguments().getString("nombreActividad");
            activityId = getArguments().getInt("idActividad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.hoursList, container, false);
        recyclerView = view.findViewById(ViewIds.itemsList);
        titleView = view.findViewById(ViewIds.activityNameText);
        return view;
    }

    public interface HoursHost {
    }

    public interface OnReservationReadyListener {
        void onReservationReady(ActivityDetail booking, int operation);
    }
}
