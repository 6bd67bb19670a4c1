/*
 * Third booking step: lists the installations of the activity passed in. The activity arrives
 * through arguments under the key "actividad", which newInstance writes and onCreate reads back.
 * Its id builds the request path and the adapter, and its name is the title.
 */
package booking;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.data.ActivityItem;
import app.data.Facility;
import app.reservation.list.ImageListAdapter;

import org.json.JSONObject;

/**
 * New booking, third step: the installations where the chosen activity can be booked.
 */
public class ActivityBookingFragment extends BookingListFragment<Facility> {

    private ActivityItem activity;

    public static ActivityBookingFragment newInstance(ActivityItem activity) {
        ActivityBookingFragment fragment = new ActivityBookingFragment();
        Bundle args = new Bundle();
        args.putParcelable("actividad", activity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // title, path and adapter all read this field, so a fragment created without these
            // arguments fails when its view is built.
            activity = getArguments().getParcelable("actividad");
        }
    }

    @Override
    protected String title() {
        return activity.getName();
    }

    @Override
    protected String path() {
        // Activity id 12 gives "12/installations", which the base class requests under
        // /api/activities/.
        return activity.getActivityId() + "/installations";
    }

    @Override
    protected Facility parse(JSONObject json) {
        // {"result":[{idInstalacion, nomInstalacion, imagen}]}
        return new Facility(json);
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(ArrayList<Facility> facilities) {
        // The adapter gets the activity's name and id as well as the list, so the next step knows
        // which activity was chosen.
        return new ImageListAdapter(requireActivity(), facilities, activity.getName(), activity.getActivityId());
    }
}
