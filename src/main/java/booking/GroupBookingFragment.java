/*
 * Second booking step: lists the activities of the group passed in under the key "agrupacion". The
 * group's id builds the request path, and its name is the title. Each activity row is parsed into
 * an ActivityItem and shown with ServiceAdapter.
 */
package booking;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.data.ActivityGroup;
import app.data.ActivityItem;
import app.reservation.list.ServiceAdapter;

import org.json.JSONObject;

/**
 * New booking, second step: the activities of the chosen group.
 */
public class GroupBookingFragment extends BookingListFragment<ActivityItem> {

    private ActivityGroup group;

    public static GroupBookingFragment newInstance(ActivityGroup group) {
        GroupBookingFragment fragment = new GroupBookingFragment();
        Bundle args = new Bundle();
        args.putParcelable("agrupacion", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // title and path both read this field, so it must be present before the view is built.
            group = getArguments().getParcelable("agrupacion");
        }
    }

    @Override
    protected String title() {
        return group.getName();
    }

    @Override
    protected String path() {
        // Group id 3 gives "groups/3/activities" under /api/activities/.
        return "groups/" + group.getGroupId() + "/activities";
    }

    @Override
    protected ActivityItem parse(JSONObject json) {
        // {"result":[{idActividadLibre, idAgrupacion, nombre, imagen, colorHex}]}
        return new ActivityItem(json);
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(ArrayList<ActivityItem> activities) {
        // Only the parsed activities are passed to the adapter; the group itself is not.
        return new ServiceAdapter(requireActivity(), activities);
    }
}
