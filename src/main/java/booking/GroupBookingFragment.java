package booking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.data.ActivityGroup;
import app.data.ActivityItem;
import app.model.ApiUrls;
import app.reservation.list.ServiceAdapter;
import app.theme.InstallationState;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New booking, second step: the activities of the chosen group.
 */
public class GroupBookingFragment extends Fragment {

    private ActivityGroup group;
    private ArrayList<ActivityItem> activities;

    private RecyclerView list;
    private ProgressBar progressBar;
    private TextView emptyText;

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
            group = getArguments().getParcelable("agrupacion");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_booking_list, container, false);
        ((TextView) view.findViewById(ViewIds.bookingListTitle)).setText(group.getName());
        list = view.findViewById(ViewIds.bookingList);
        progressBar = view.findViewById(ViewIds.bookingListProgress);
        emptyText = view.findViewById(ViewIds.bookingListEmpty);
        list.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // The list is loaded once; coming back from a later step shows it again.
        if (activities == null) {
            String idioma = new ApiUrls(getContext()).currentLanguage();
            new LoadActivitiesTask().execute("https://" + getString(StringIds.apiHost) + "/api/activities/groups/" + group.getGroupId()
                    + "/activities?installationid=" + InstallationState.installationId
                    + "&personid=" + InstallationState.getChainCode()
                    + "&language=" + idioma + "-" + idioma);
        } else {
            showActivities();
        }
        return view;
    }

    private void showActivities() {
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(activities.size() > 0 ? View.GONE : View.VISIBLE);
        list.setAdapter(new ServiceAdapter(requireActivity(), activities));
    }

    class LoadActivitiesTask extends AsyncTask<String, Void, String> {

        public LoadActivitiesTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            return ApiClient.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    // {"result":[{idActividadLibre, idAgrupacion, nombre, imagen, colorHex}]}
                    JSONArray array = new JSONObject(result).getJSONArray("result");
                    activities = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        activities.add(new ActivityItem(array.getJSONObject(i)));
                    }
                    showActivities();
                } catch (JSONException e) {
                    Toast.makeText(getContext(), StringIds.bookingOptionsLoadError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
