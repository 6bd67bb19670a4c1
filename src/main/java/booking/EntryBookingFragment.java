/*
 * Fifth booking step: shows the zones of one chosen hour, which arrives as a Catalog under the key
 * "hora". Nothing is loaded here. onCreateView reformats the hour for the date line, shows the
 * empty text when the hour has no entries, and hands the hour and the ids from
 * InstallationStepFragment to SlotAdapter, which opens the booking screen.
 */
package booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;

import app.data.Catalog;
import app.reservation.list.SlotAdapter;
import resources.LayoutIds;
import resources.ViewIds;

/**
 * New booking, fifth step: the zones free at the chosen hour. Choosing one opens the booking
 * screen (app.booking.BookingFragment).
 */
public class EntryBookingFragment extends InstallationStepFragment {

    /**
     * The chosen hour: its title is the time text and its entries are the zones.
     */
    private Catalog hour;

    public static EntryBookingFragment newInstance(Catalog hour, String activityName, int activityId, int installationId, String installationName) {
        EntryBookingFragment fragment = new EntryBookingFragment();
        // The shared helper writes the activity and installation keys that the base onCreate
        // reads.
        Bundle args = arguments(activityName, activityId, installationId, installationName);
        args.putParcelable("hora", hour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hour = getArguments().getParcelable("hora");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_booking_list, container, false);
        ((TextView) view.findViewById(ViewIds.bookingListTitle)).setText(activityName);

        // The hour is "yyyy-MM-ddTHH:mm:ss"; the date line shows it as "dd/MM/yyyy HH:mm".
        TextView dateView = view.findViewById(ViewIds.bookingListDate);
        try {
            // The "T" is replaced so the second pattern can parse it. For example, a title ending
            // in "T09:30:00" shows with "09:30" after the day, month and year.
            dateView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(hour.title.replace("T", " "))));
        } catch (Exception e) {
            dateView.setText(hour.title);
        }
        dateView.setVisibility(View.VISIBLE);

        ((ProgressBar) view.findViewById(ViewIds.bookingListProgress)).setVisibility(View.GONE);
        // The empty-state text shows when the hour has no zones.
        view.findViewById(ViewIds.bookingListEmpty).setVisibility(hour.entries.size() > 0 ? View.GONE : View.VISIBLE);

        RecyclerView list = view.findViewById(ViewIds.bookingList);
        list.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The hour and all four ids go to the adapter, which needs them to open the next step.
        list.setAdapter(new SlotAdapter(requireActivity(), hour, activityId, activityName, installationId, installationName));
        return view;
    }
}
