/*
 * Lists the user's active reservations and offers a button to start a new one. Each onResume calls
 * loadReservas, which clears the fragment back stack and runs LoadReservasTask against the
 * reservations endpoint for the current installation and person. The task hides the container
 * while loading, parses active reservations and bookable activities, and either puts a
 * ReservationListFragment into the container or shows the empty text. replaceFragment is also how
 * other fragments, such as a reservation detail, are swapped in, and a detail hides the
 * new-reservation button.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alralia.gestores.ApiSecretBuilder;

import app.family.FamilySelectorActivity;
import app.model.FreeActivity;
import app.model.Reserva;
import app.network.HttpUtils;
import app.reservas.ReservaDetailFragment;
import app.reservas.ReservationListFragment;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.util.ArrayList;

import res.AppAnimations;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActividadesLibresV2 extends FamilySelectorActivity {

    /**
     * Static, like nuevaReservaButton, so it refers to the view of the most recently created
     * instance.
     */
    static ProgressBar loadingBar;
    FrameLayout fragmentContainer;
    TextView emptyText;
    FragmentManager fragmentManager;
    /**
     * Within this class it becomes visible again only when a load finds at least one reservation.
     */
    public static Button nuevaReservaButton;
    ArrayList reservas;
    /**
     * Bookable activities from listaActividadesAReservar, rebuilt on every successful response.
     */
    ArrayList actividades;
    Fragment currentFragment;
    Context context;

    /**
     * Adds to the back stack, so Back returns to the fragment that was shown before.
     */
    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Set before replace so the animations apply to this transaction.
        transaction.setCustomAnimations(AppAnimations.enter, AppAnimations.exit);
        transaction.replace(ViewIds.fragmentContainer, fragment);
        // A detail view hides the button even when it is not added to the back stack.
        if (fragment instanceof ReservaDetailFragment) {
            nuevaReservaButton.setVisibility(View.GONE);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void loadReservas() {
        // Popping inclusively from null removes every back-stack entry, so details opened with
        // showFragment are dropped before the list reloads.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, context);
        LoadReservasTask task = new LoadReservasTask();
        // The person is identified by the chain code, and the key is built for the same
        // installation id sent in the query.
        task.execute("https://"+ InstallationState.installationConfig.getHost() + getString(StringIds.apiPath) + "Reservas/GetDatosReservasXPersona?idInstalacion=" + InstallationState.installationId + "&idPersona=" + InstallationState.getChainCode() + "&tipoDeCliente=" + InstallationState.getClientTypeId() + "&secretKey=" + apiSecretBuilder.buildKey(InstallationState.installationId));
    }

    /**
     * The View parameter fits a layout onClick handler; coming back from NuevaReserva runs
     * onResume, which reloads the list.
     */
    public void nuevaReserva(View v) {
        Intent intent = new Intent(context, NuevaReserva.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityActividadesLibres);
        loadFamily();
        fragmentManager = getSupportFragmentManager();
        loadingBar = (ProgressBar) findViewById(ViewIds.reservasProgress);
        fragmentContainer = (FrameLayout) findViewById(ViewIds.fragmentContainer);
        nuevaReservaButton = (Button)findViewById(ViewIds.nuevaReservaButton);
        emptyText = (TextView) findViewById(ViewIds.emptyReservasText);
        context = this;

        emptyText.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        emptyText.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        findViewById(ViewIds.reservasBackground).setBackground(AppUtils.loadIcon(11, getResources(), getApplicationContext()));
        findViewById(ViewIds.reservasSecondaryBackground).setBackground(AppUtils.loadIcon(12, getResources(), getApplicationContext()));


        Drawable nuevaReservaBackground=ResourcesCompat.getDrawable(context.getResources(), DrawableIds.nuevaReservaBackground,null);
        // DST_ATOP paints the primary color over the background drawable's shape.
        nuevaReservaBackground.setColorFilter(InstallationState.installationConfig.getPrimaryColor(), PorterDuff.Mode.DST_ATOP);
        nuevaReservaButton.setBackground(nuevaReservaBackground);

        Drawable nuevaReservaIcon=ResourcesCompat.getDrawable(context.getResources(), DrawableIds.nuevaReservaIcon,null);
        // MULTIPLY tints the icon with the secondary color.
        nuevaReservaIcon.setColorFilter(InstallationState.installationConfig.getSecondaryColor(), PorterDuff.Mode.MULTIPLY);
        Drawable[] compoundDrawables = nuevaReservaButton.getCompoundDrawables();
        // Only the left drawable is replaced; top, right and bottom are kept from the layout.
        nuevaReservaButton.setCompoundDrawablesWithIntrinsicBounds(nuevaReservaIcon,compoundDrawables[1],compoundDrawables[2],compoundDrawables[3]);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Reloading on every resume shows reservations made in other screens.
        loadReservas();
    }

    class LoadReservasTask extends AsyncTask<String, String, String> {

        public LoadReservasTask() {
            // Runs on the UI thread when the task is created, hiding any old list until the
            // response arrives.
            loadingBar.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                return HttpUtils.getText(strings[0]);
            } catch (Exception e) {
                // Failures are logged and turned into null, which onPostExecute reports as a
                // connection error.
                FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(RecuperarReservas) - " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {

            loadingBar.setVisibility(View.INVISIBLE);
            fragmentContainer.setVisibility(View.VISIBLE);

            if (response != null) {

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray reservasJSON = json.getJSONArray("listaReservasActivas");
                    actividades = new ArrayList();
                    reservas = new ArrayList();

                    for (int i = 0; i < reservasJSON.length(); i++) {
                        Reserva item = new Reserva();
                        // getString on an object element yields its JSON text, which loadFromJson
                        // parses.
                        item.loadFromJson(reservasJSON.getString(i));
                        reservas.add(item);
                    }

                    JSONArray actividadesJSON = json.getJSONArray("listaActividadesAReservar");
                    for (int i = 0; i < actividadesJSON.length(); i++) {
                        FreeActivity item = new FreeActivity(actividadesJSON.getString(i));
                        actividades.add(item);
                    }

                    // At least one active reservation is needed to show the list and the
                    // new-reservation button.
                    if (reservas.size() > 0) {
                        emptyText.setVisibility(View.INVISIBLE);
                        currentFragment = ReservationListFragment.newInstance(reservas);
                        // Swapped in only while the state is not saved: onResume loads the list again.
                        if (!fragmentManager.isStateSaved()) replaceFragment(currentFragment,false);
                        nuevaReservaButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyText.setVisibility(View.VISIBLE);
                        // An earlier list, still in the container, is not shown under the empty text.
                        fragmentContainer.setVisibility(View.INVISIBLE);

                    }

                } catch (JSONException e) {
                    // Parse errors are only logged; the bar is already hidden and the container
                    // visible, so the previous contents stay on screen.
                    FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(RecuperarReservas - onPostExecute) - " + e.getMessage());
                }

            } else {
                // The application context is used so the toast does not hold this activity.
                Toast.makeText(ActividadesLibresV2.this.getApplicationContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }
    }
}
