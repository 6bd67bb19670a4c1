package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.api.ApiClient;
import app.data.ActivityGroup;
import app.family.FamilySelectorActivity;
import app.model.ApiUrls;
import app.reservation.list.CategoryAdapter;
import app.theme.InstallationState;
import res.AppAnimations;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New booking of a free activity (started from ActividadesLibresV2). The first screen lists the
 * activity groups; each later step (activities, installations, hours, zones, booking) is a fragment
 * added with addFragment, so back returns to the previous step.
 */
public class NuevaReserva extends FamilySelectorActivity {

    RecyclerView groupsList;
    ProgressBar progressBar;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_nueva_reserva);
        loadFamily();

        groupsList = (RecyclerView) findViewById(ViewIds.groupsList);
        progressBar = (ProgressBar) findViewById(ViewIds.nuevaReservaProgress);
        emptyText = (TextView) findViewById(ViewIds.emptyGroupsText);
        groupsList.setLayoutManager(new LinearLayoutManager(this));

        // The group list is the first step: it is hidden while a later step is shown.
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                groupsList.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));

        String idioma = new ApiUrls(this).currentLanguage();
        new LoadGroupsTask().execute("https://" + getString(StringIds.apiHost) + "/api/activities/groups?installationid=" + InstallationState.installationId
                + "&personid=" + InstallationState.getChainCode()
                + "&language=" + idioma + "-" + idioma);
    }

    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppAnimations.enter, AppAnimations.exit);
        transaction.replace(ViewIds.nuevaReservaContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    class LoadGroupsTask extends AsyncTask<String, Void, String> {

        public LoadGroupsTask() {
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
                    // {"result":[{idAgrupacion, nombre, color, imagen}]}
                    JSONArray array = new JSONObject(result).getJSONArray("result");
                    ArrayList<ActivityGroup> groups = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        groups.add(new ActivityGroup(array.getJSONObject(i)));
                    }
                    emptyText.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
                    groupsList.setAdapter(new CategoryAdapter(NuevaReserva.this, groups));
                } catch (JSONException e) {
                    Toast.makeText(NuevaReserva.this, StringIds.bookingOptionsLoadError, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(NuevaReserva.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
