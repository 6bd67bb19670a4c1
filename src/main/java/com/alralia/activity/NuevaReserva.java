package com.alralia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.data.ActivityGroup;
import app.family.FamilySelectorActivity;
import app.reservation.list.CategoryAdapter;
import booking.ListLoadTask;
import res.AppAnimations;
import res.LayoutIds;
import res.ViewIds;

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

        groupsList = findViewById(ViewIds.groupsList);
        progressBar = findViewById(ViewIds.nuevaReservaProgress);
        emptyText = findViewById(ViewIds.emptyGroupsText);
        groupsList.setLayoutManager(new LinearLayoutManager(this));

        // The group list is the first step: it is hidden while a later step is shown.
        getSupportFragmentManager().addOnBackStackChangedListener(() ->
                groupsList.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));

        new ListLoadTask<ActivityGroup>(this, progressBar) {
            @Override
            protected ActivityGroup parse(JSONObject json) {
                // {"result":[{idAgrupacion, nombre, color, imagen}]}
                return new ActivityGroup(json);
            }

            @Override
            protected void onLoaded(ArrayList<ActivityGroup> groups) {
                emptyText.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
                groupsList.setAdapter(new CategoryAdapter(NuevaReserva.this, groups));
            }
        }.load("groups");
    }

    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppAnimations.enter, AppAnimations.exit);
        transaction.replace(ViewIds.nuevaReservaContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
