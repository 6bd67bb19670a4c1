/*
 * Shows one reservation's details and lets the user pay for it or cancel it. newInstance packs the
 * reservation into the arguments and onCreate unpacks it. onCreateView finds the views and wires
 * the two buttons, and onResume fills the views through bindReservation. Cancelling posts through
 * CancelReservationTask and shows the server's reply in a dialog whose button goes back to
 * ActividadesLibresV2. Paying posts through PaymentTask and opens TPVActivity with the parsed
 * operation. Both tasks show the shared progress bar when they are built, hide it when the reply
 * arrives, and ignore the reply once the fragment is no longer added.
 */
package app.reservas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.TPVActivity;
import com.alralia.gestores.ApiSecretBuilder;

import app.api.ApiClient;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.model.ApiUrls;
import app.model.Reserva;
import app.model.TpvOperation;
import app.network.HttpUtils;
import app.theme.InstallationState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReservaDetailFragment extends Fragment{
    
    /**
     * Shared by bindReservation and both tasks. It is shown while a request runs and hidden when
     * the reply arrives or when binding ends.
     */
    private ProgressBar progressBar;
    
    private TextView dateText;
    private TextView timeText;
    private TextView activityNameText;
    private TextView addressText;
    private TextView commentText;
    
    private TextView cancelLabel;
    private TextView cancelHint;
    
    /**
     * Only this format parses; the other four only render. None is given a Locale, so weekday and
     * month names follow the device's default locale.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat("dd");
    SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");
    
    Button payButton;
    Button cancelButton;
    
    /**
     * Set only from the arguments in onCreate. bindReservation, cancelReservation and startPayment
     * all read it, so the fragment has to be created through newInstance.
     */
    Reserva reservation;
    
    int reservationId;
    
    /**
     * The reservation travels under "reservaDetallada"; onCreate reads it back with the same key, so
     * keep both identical.
     */
    public static ReservaDetailFragment newInstance(Reserva reserva) {
        ReservaDetailFragment fragment = new ReservaDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada",reserva);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the views from onCreateView and the reservation from onCreate to be set first.
     */
    private void bindReservation() {

        Date startTime = null;
        Date endTime = null;
        try {
            // A value shaped like "yyyy-MM-ddTHH:mm:ss" only matches dateTimeFormat once the "T" is
            // replaced. If parsing fails, the dates stay null and their texts are left empty.
            startTime = dateTimeFormat.parse(reservation.getStartDateTime().replace("T"," "));
            endTime = dateTimeFormat.parse(reservation.getEndDateTime().replace("T"," "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        activityNameText.setText(reservation.getActivityName());
        addressText.setText(reservation.getPlace());
        reservationId = reservation.getReservationId();
        
        // The first letters of the weekday and the month are upper-cased. For example, "monday,
        // 05" and "march" give "Monday, 05 de March". A null start date gives an empty string.
        String date = startTime == null ? "" : dayFormat.format(startTime).substring(0,1).toUpperCase()+dayFormat.format(startTime).substring(1) + " de " + monthFormat.format(startTime).substring(0,1).toUpperCase() +monthFormat.format(startTime).substring(1);

        // Drop the leading zero of single-digit days
        if(startTime != null && Integer.parseInt(dayOfMonthFormat.format(startTime)) < 10){

            // In the example, the two-digit day holds the only zero in the text, so "Monday, 05 de
            // March" becomes "Monday, 5 de March".
            date = date.replace("0","");

        }

        dateText.setText(date);
        
        // The label is always shown, for example "<label>: 10:00 - 11:30". If either date failed
        // to parse, only "<label>: " remains.
        String time = getString(StringIds.scheduleLabel)+": "+(startTime == null || endTime == null ? "" : horaFormat.format(startTime)+" - "+horaFormat.format(endTime));

        timeText.setText(time);

        String comment = reservation.getComment();
        
        if(comment == null){
            comment = "";
        }
        
        commentText.setText(comment);
        
        // Only unpaid reservations change these views. For a paid reservation they keep whatever
        // visibility they already had, and the cancel button is never touched here.
        if(!reservation.isPaid()){
            cancelLabel.setVisibility(View.VISIBLE);
            cancelHint.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.VISIBLE);
        }
        
        // Reached even when date parsing failed, so the bar never stays on after binding.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every onResume call, so the views are refilled from the stored reservation each time.
        bindReservation();
    }
    
    private void onPayClicked(View v){
         // PaymentTask's constructor sets the same bar visible again.
         progressBar.setVisibility(View.VISIBLE);
        startPayment(v);
    }
    
    private void onCancelClicked(View v){
        cancelReservation(v);
    }

    public void cancelReservation(View v) {

        // Scoped to the centre. buildKey is called with the reservation's installation id, once
        // for the form list and once for the URL.
        ApiSecretBuilder actividadesKeyGenerator = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,getContext());

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("idInstalacion", Integer.toString(reservation.getInstallationId())));
        params.add(new BasicNameValuePair("idReserva", Integer.toString(reservation.getReservationId())));
        params.add(new BasicNameValuePair("idPersona", Integer.toString(InstallationState.getChainCode())));
        params.add(new BasicNameValuePair("secretKey", actividadesKeyGenerator.buildKey(reservation.getInstallationId())));

        ApiUrls apiUrls = new ApiUrls(getContext());

        // The URL query repeats the four form values and adds the current language. The task posts
        // the form list to this URL.
        new CancelReservationTask(params).execute(new String[]{
                "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.apiPath) + "Reservas/PostAnularReserva?idInstalacion="+reservation.getInstallationId()+"&idReserva="+reservation.getReservationId()+"&idPersona="+InstallationState.getChainCode()+"&secretKey="+actividadesKeyGenerator.buildKey(reservation.getInstallationId())+"&idioma="+apiUrls.currentLanguage()
        });

    }

    /**
     * doInBackground runs off the UI thread and onPostExecute runs back on it. As an inner class,
     * the task reads the fragment's progress bar and lifecycle state directly.
     */
    class CancelReservationTask extends AsyncTask {

        ArrayList params;

        public CancelReservationTask(ArrayList params){
            this.params = params;
            // The constructor runs on the clicking thread, so the bar is visible before the
            // request starts.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] objects) {

            // A null result is treated below as a connection failure.
            return HttpUtils.httpPostForm(((String[]) objects)[0], params);

        }

        @Override
        protected void onPostExecute(Object o) {

            // A screen left before the reply has no context to show it in.
            if (!isAdded())
                return;

            // Made INVISIBLE here, while PaymentTask uses GONE, so this keeps its layout space.
            getProgressBar().setVisibility(View.INVISIBLE);

            String jsonString = (String) o;

            if (jsonString != null) {

                try{

                    JSONObject json = new JSONObject(jsonString);

                    // The reply must have a boolean "reservaRealizada", which picks the title, and
                    // a string "mensaje". Text that is not JSON, or lacks either key, is only
                    // logged to Crashlytics, and no dialog appears.
                    String title = (json.getBoolean("reservaRealizada")) ? getString(StringIds.reservationSuccessTitle) : getString(StringIds.reservationErrorTitle);
                    String message = json.getString("mensaje");

                    new AlertDialog.Builder(requireContext())
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton("Ok", (dialog, which) -> returnToActivities(dialog, which))
                            .create()
                            .show();

                } catch(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(Anular - onPostExecute) - "+e.getMessage());
                }

            } else {
                // Shown when the POST gave no body.
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Closes the dialog, opens ActividadesLibresV2 and finishes the host so back does not
         * return here. requireContext() must be an Activity for the cast.
         */
        private void returnToActivities(DialogInterface dialogInterface, int i) {

            dialogInterface.dismiss();

            // The list screen is started before the host finishes, so the user lands on it.
            Intent intent = new Intent(getContext(), ActividadesLibresV2.class);
            startActivity(intent);

            ((Activity) requireContext()).finish();

        }

    }

    public void startPayment(View v){

        // The form list stays empty; everything the endpoint needs is in the URL.
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The reservation id goes in the path and the person in the query; the form list is sent
        // empty. PaymentTask receives the installation id.
        new PaymentTask(params,reservation.getInstallationId()).execute(new String[]{"https://" + getString(StringIds.paymentsApiHost) + "/api/activities/reservation/" + reservation.getReservationId() + "/pendingpayments?personID=" + InstallationState.getChainCode() + "&origen=1"});
    }

    class PaymentTask extends AsyncTask {

        ArrayList params;

        /**
         * Read by doInBackground off the UI thread. It is set once in the constructor.
         */
        public int installationId;

        public PaymentTask(ArrayList params, int installationId){
            getProgressBar().setVisibility((View.VISIBLE));
            this.params = params;
            this.installationId = installationId;
        }

        @Override
        protected String doInBackground(Object[] objects) {

            // Passes the installation id along with the URL and the empty form list.
            return ApiClient.postFromPairs(((String[]) objects)[0], params, installationId);

        }

        @Override
        protected void onPostExecute(Object o) {

            // A screen left before the reply has no context to show it in.
            if (!isAdded())
                return;

            getProgressBar().setVisibility(View.GONE);

            String jsonString = (String)o;

            if (jsonString != null){

                try{

                    // If the reply cannot be built into a TpvOperation, the catch shows the same
                    // connection-error toast as a null reply.
                    TpvOperation operacion = new TpvOperation(jsonString);

                    Intent intent = new Intent(getContext(), TPVActivity.class);
                    // The operation travels under "TPVOperacion" with these two fixed integer
                    // extras.
                    intent.putExtra("tipoDePago",0);
                    intent.putExtra("pagoViene",1);
                    intent.putExtra("TPVOperacion", operacion);

                    startActivity(intent);

                } catch (Exception e) {
                    Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the reservation stays null, so the fragment relies on newInstance
        // having set them.
        if (getArguments() != null) {
            reservation = getArguments().getParcelable("reservaDetallada");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LayoutIds.reservationDetailLayout, container, false);
        
        dateText = rootView.findViewById(ViewIds.reservationDate);
        timeText = rootView.findViewById(ViewIds.reservationTime);
        activityNameText = rootView.findViewById(ViewIds.reservationActivityName);
        addressText = rootView.findViewById(ViewIds.reservationAddress);
        commentText = rootView.findViewById(ViewIds.reservationComment);

        cancelLabel = rootView.findViewById(ViewIds.reservationCancelLabel);
        cancelHint = rootView.findViewById(ViewIds.reservationCancelHint);
        
         progressBar = rootView.findViewById(ViewIds.reservationProgress);
         
         cancelButton = rootView.findViewById(ViewIds.cancelReservationButton);
         
        payButton = rootView.findViewById(ViewIds.payReservationButton);
        
        // Both buttons are wired on every view creation, because the view fields are replaced each
        // time.
        payButton.setOnClickListener(v -> {
            onPayClicked(v);
        });
        
        cancelButton.setOnClickListener(v -> {
            onCancelClicked(v);
        });
        
        return rootView;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }
}
