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
import app.data.ActivityItem;
import app.data.Facility;
import app.model.ApiUrls;
import app.reservation.list.ImageListAdapter;
import app.theme.InstallationState;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New booking, third step: the installations where the chosen activity can be booked.
 */
public class ActivityBookingFragment extends Fragment {

    private ActivityItem activity;
    private ArrayList<Facility> facilities;

    private RecyclerView list;
    private ProgressBar progressBar;
    private TextView emptyText;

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
            activity = getArguments().getParcelable("actividad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_booking_list, container, false);
        ((TextView) view.findViewById(ViewIds.bookingListTitle)).setText(activity.getName());
        list = view.findViewById(ViewIds.bookingList);
        progressBar = view.findViewById(ViewIds.bookingListProgress);
        emptyText = view.findViewById(ViewIds.bookingListEmpty);
        list.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // The list is loaded once; coming back from a later step shows it again.
        if (facilities == null) {
            String idioma = new ApiUrls(getContext()).currentLanguage();
            new LoadFacilitiesTask().execute("https://" + getString(StringIds.apiHost) + "/api/activities/" + activity.getActivityId()
                    + "/installations?installationid=" + InstallationState.installationId
                    + "&personid=" + InstallationState.getChainCode()
                    + "&language=" + idioma + "-" + idioma);
        } else {
            showFacilities();
        }
        return view;
    }

    private void showFacilities() {
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(facilities.size() > 0 ? View.GONE : View.VISIBLE);
        list.setAdapter(new ImageListAdapter(requireActivity(), facilities, activity.getName(), activity.getActivityId()));
    }

    class LoadFacilitiesTask extends AsyncTask<String, Void, String> {

        public LoadFacilitiesTask() {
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
                    // {"result":[{idInstalacion, nomInstalacion, imagen}]}
                    JSONArray array = new JSONObject(result).getJSONArray("result");
                    facilities = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        facilities.add(new Facility(array.getJSONObject(i)));
                    }
                    showFacilities();
                } catch (JSONException e) {
                    Toast.makeText(getContext(), StringIds.bookingOptionsLoadError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
