package app.reservas.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.Reserva;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

/**
 * Shows one Reserva taken from the arguments under "reservaDetallada". The host context must
 * implement ReservaDetailListener, or attaching throws.
 */
public class ReservaDetailFragment extends Fragment{

    private ReservaDetailListener listener;

    private Reserva reserva;
    private TextView dateView;
    private TextView timeView;
    private TextView titleView;
    private TextView detailView;
    private TextView commentView;


    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dayFormat;
    SimpleDateFormat monthFormat;
    SimpleDateFormat dayNumberFormat;
    SimpleDateFormat timeFormat;

    /**
     * These patterns use the default locale, so day and month names follow the device language.
     */
    public ReservaDetailFragment() {
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dayFormat = new SimpleDateFormat("EEEE, dd");
        monthFormat = new SimpleDateFormat("MMMM");
        dayNumberFormat = new SimpleDateFormat("dd");
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReservaDetailFragment.
     */
    public static ReservaDetailFragment newInstance(Reserva reserva) {
        ReservaDetailFragment fragment = new ReservaDetailFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putParcelable("reservaDetallada", reserva);
        fragment.setArguments(args);
        return fragment;
    }

    private void showReserva() {

        Date startTime = null;
        Date endTime = null;
        try {
            // The "T" between date and time becomes a space so that "yyyy-MM-ddTHH:mm:ss" text
            // fits the "yyyy-MM-dd HH:mm:ss" pattern. If parsing fails, the dates stay null and
            // their texts are left empty.
            startTime = dateTimeFormat.parse(reserva.getStartDateTime().replace("T"," "));
            endTime = dateTimeFormat.parse(reserva.getEndDateTime().replace("T"," "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Capitalises the day name and the month name separately, e.g. "lunes, 05" and "mayo" give
        // "Lunes, 05 de Mayo".
        String tmpDate = startTime == null ? "" : dayFormat.format(startTime).substring(0, 1).toUpperCase() + dayFormat.format(startTime).substring(1)
                + " de " + monthFormat.format(startTime).substring(0, 1).toUpperCase() + monthFormat.format(startTime).substring(1);
        // Drop the leading zero of single-digit days
        if (startTime != null && Integer.parseInt(dayNumberFormat.format(startTime)) < 10) {
            // Every "0" in the text is removed. Only the day is touched, because the names hold no
            // digits and a day below 10 has just one zero, so "05" becomes "5".
            tmpDate = tmpDate.replace("0", "");
        }

        dateView.setText(tmpDate);
        // For example, the label, then ": 18:30 - 20:00".
        String tmpTime = getString(StringIds.scheduleLabel) + ": " + (startTime == null || endTime == null ? "" : timeFormat.format(startTime) + " - " + timeFormat.format(endTime));
        timeView.setText(tmpTime);
        titleView.setText(reserva.getActivityName());
        detailView.setText(reserva.getPlace());
        String comment = reserva.getComment();
        if (comment != null) {
            commentView.setText(comment);
        } else {
            commentView.setText("");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the views bound in onCreateView and reserva read in onCreate to be set before this runs.
        showReserva();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ReservaDetailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.reservaDetail, container, false);
        dateView = (TextView) view.findViewById(ViewIds.reservaDateText);
        timeView = (TextView) view.findViewById(ViewIds.reservaTimeText);
        titleView = (TextView) view.findViewById(ViewIds.reservaTitleText);
        detailView = (TextView) view.findViewById(ViewIds.reservaDetailText);
        commentView = (TextView) view.findViewById(ViewIds.reservaCommentText);
        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface ReservaDetailListener {
    }
}
