/*
 * Shows a person's active reservations at an installation and drives the booking flow inside one
 * fragment container, frame_contenido. Each AsyncTask subclass shows the progress bar, sets the
 * shared cargando flag in the background, and hands its response to a mostrar/procesar method on
 * the UI thread, which swaps fragments and clears cargando. Booking runs through fragment
 * callbacks in order: onSearch checks verification and then loads hours, onReservationReady loads
 * prices, and onPaymentStarted creates the reservation and may open TPVActivity. comprobarSesion
 * gates each step on cargando and datosCargados. recargarAlVolver and anulacionPendiente make
 * onResume reload the list.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.LocaleListCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alralia.gestores.ApiSecretBuilder;

import app.api.ApiClient;
import app.data.ActivityDetail;
import app.data.Catalog;
import app.data.Supplement;
import app.data.SupplementGroup;
import app.data.SupplementOption;
import app.family.FamilySelectorActivity;
import app.model.ApiUrls;
import app.model.FreeActivity;
import app.model.Reserva;
import app.model.TpvOperation;
import app.network.HttpUtils;
import res.AppAnimations;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;
import tpv.LegacyTpvRequest;
import tpv.TpvRequest;
import app.reservas.ui.BookingDetailFragment;
import app.reservas.ui.BookingFragment;
import app.reservas.ui.HoursListFragment;
import app.reservas.ui.ReservaDetailFragment;
import app.reservas.ui.ReservaListFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the booking and list fragments, so each fragment calls
 * back into this activity. The activity then starts the next network task and replaces the
 * fragment in frame_contenido.
 */
public class ReservasActivity extends FamilySelectorActivity implements BookingDetailFragment.OnPaymentRequestListener, HoursListFragment.OnReservationReadyListener, BookingFragment.SearchListener, ReservaListFragment.ListLoadListener, ReservaDetailFragment.ReservaDetailListener, HoursListFragment.HoursHost, ReservaListFragment.ReservaListListener {

    /**
     * Starts at 0. onCreate sets it from the installation config and falls back to
     * InstallationState.installationId when the config gives 0 or less. cargarReservas, anular and
     * procesarAnulacion use this field, while onCreate's first query uses
     * InstallationState.installationId directly.
     */
    int idInstalacion = 0;

    ProgressBar progressBar;
    /**
     * Raw list of Reserva objects, rebuilt by every successful parse in mostrarReservas. It stays
     * null until the first one.
     */
    ArrayList reservas;
    /**
     * Stays -1 until onReservaSelected stores the chosen reservation's id. anular sends this
     * value, so it refers to the last reservation opened in detail.
     */
    public int idReserva = -1;
    /**
     * FreeActivity entries parsed from listaActividadesAReservar and handed to BookingFragment
     * when a new reservation is started.
     */
    ArrayList actividadesAReservar;
    RecyclerView recyclerView;
    FrameLayout frameContenido;
    /**
     * Written only by NuevaReserva, where it records whether the list held no reservations when
     * the form opened.
     */
    boolean sinReservas = false;

    Fragment fragmentReservas;
    Fragment fragmentDetalle;

    LinearLayout panelReservas;

    Context context;

    Button btnNuevaReserva;

    Button btnLogin;

    TextView textoSinReservas;
    /**
     * Set after TPVActivity is started, so that coming back from the payment screen reloads the
     * list in onResume.
     */
    boolean recargarAlVolver = false;
    /**
     * True from the moment a task's doInBackground starts until its result method finishes.
     * comprobarSesion reads it to refuse overlapping actions.
     */
    boolean cargando = false;
    /**
     * Becomes true after the first reservations response parses fully. Shown code never resets it,
     * so later failed loads do not block actions again.
     */
    boolean datosCargados = false;
    /**
     * Set by anular before the cancellation request, so a resume afterwards triggers a reload as
     * well.
     */
    boolean anulacionPendiente = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_reservas);
        loadFamily();


        setTitle(InstallationState.installationConfig.getCenterName());

        context = this;


        recyclerView = (RecyclerView) findViewById(ViewIds.recycler_reservas);
        textoSinReservas = (TextView) findViewById(ViewIds.texto_sin_reservas);
        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        frameContenido = (FrameLayout) findViewById(ViewIds.frame_contenido);

        btnNuevaReserva = (Button) findViewById(ViewIds.btn_nueva_reserva);
        btnLogin = (Button) findViewById(ViewIds.btn_login);
        panelReservas = (LinearLayout) findViewById(ViewIds.panel_reservas);

        // With no web URL configured, the external login that abrirLoginExterno builds on that URL
        // cannot work, so the button is removed from the layout.
        if (InstallationState.installationConfig.getWebUrl().equals("")){
            btnLogin.setVisibility(View.GONE);
        }

        btnNuevaReserva.setTextColor(InstallationState.installationConfig.getTextColor());
        btnNuevaReserva.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());

        btnLogin.setTextColor(InstallationState.installationConfig.getTextColor());
        btnLogin.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());


        findViewById(ViewIds.fondo_icono_11).setBackground(AppUtils.loadIcon(11,getResources(),getApplicationContext()));
        findViewById(ViewIds.fondo_icono_12).setBackground(AppUtils.loadIcon(12,getResources(),getApplicationContext()));


        // One background drawable is tinted with the configured button colour using DST_ATOP and
        // then set on both buttons. If the resource lookup returns null, both buttons get a null
        // background.
        Drawable d = ResourcesCompat.getDrawable(getResources(), DrawableIds.fondo_boton,null);
        if (d != null){
            d.setColorFilter(InstallationState.installationConfig.getButtonColor(), PorterDuff.Mode.DST_ATOP);
        }

        btnNuevaReserva.setBackground(d);
        btnLogin.setBackground(d);

        // The icon is scaled to 32 by 32 through AppUtils and tinted with the text colour using
        // MULTIPLY. It replaces only the left compound slot, and indexes 1 to 3 (top, right,
        // bottom) are copied back unchanged.
        d = AppUtils.scaleDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.ic_nueva_reserva,null),32,32,getApplicationContext());
        d.setColorFilter(InstallationState.installationConfig.getTextColor(), PorterDuff.Mode.MULTIPLY);
        Drawable[] compoundDrawables = btnNuevaReserva.getCompoundDrawables();
        btnNuevaReserva.setCompoundDrawablesWithIntrinsicBounds(d,compoundDrawables[1],compoundDrawables[2],compoundDrawables[3]);

        d = AppUtils.scaleDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.ic_login,null),32,32,getApplicationContext());
        d.setColorFilter(InstallationState.installationConfig.getTextColor(), PorterDuff.Mode.MULTIPLY);
        compoundDrawables = btnLogin.getCompoundDrawables();
        btnLogin.setCompoundDrawablesWithIntrinsicBounds(d,compoundDrawables[1],compoundDrawables[2],compoundDrawables[3]);

        // Keeps a usable id for later queries: for example, a config id of 0 makes idInstalacion
        // take InstallationState.installationId.
        idInstalacion = InstallationState.installationConfig.getInstallationId();
        if (idInstalacion <= 0) {
            idInstalacion = InstallationState.installationId;
        }

        btnNuevaReserva.setOnClickListener(this::onNuevaReservaClick);

        btnLogin.setOnClickListener(this::onLoginClick);

        // First load of reservations and bookable activities. The response goes through
        // LoadReservasTask to mostrarReservas, which sets datosCargados.
        String query = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_ruta) +
                "Reservas/GetDatosReservasXPersona?" +
                "idInstalacion=" + InstallationState.installationId +
                "&idPersona=" + InstallationState.getChainCode() +
                "&tipoDeCliente=" + InstallationState.getClientTypeId() +
                "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this).buildKey(InstallationState.installationId);
        new LoadReservasTask().execute(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads after returning from payment or from a cancellation. Both flags are cleared
        // after the call so a later resume does not reload again. cargarReservas also pops every
        // pushed screen.
        if (recargarAlVolver || anulacionPendiente) {
            cargarReservas();
            anulacionPendiente = false;
            recargarAlVolver = false;
        }
    }

    /**
     * Called by HoursListFragment once a time and zone are chosen. The same actividad object goes
     * to LoadPreciosTask, and mostrarPrecios fills in its prices, payment options and extras
     * before opening BookingDetailFragment.
     */
    @Override
    public void onReservationReady(ActivityDetail actividad, int idActividad) {
        if (!comprobarSesion()) {
            // The desired date-time is read from actividad.startDateTime and the zone id from
            // actividad.zoneId.
            final String queryPrecios = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_ruta) +
                    "Reservas/GetDetallesNuevaReservaXActividadYPersona?" +
                    "idInstalacion=" + ((idInstalacion > 0) ? idInstalacion : InstallationState.installationId) + "&" +
                    "idActividad=" + actividad.activityId + "&" +
                    "idPersona=" + InstallationState.getChainCode() + "&" +
                    "idTipoCliente=" + InstallationState.getClientTypeId() + "&" +
                    "fechaHoraDeseada=" + actividad.startDateTime + "&" +
                    "secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this).buildKey((idInstalacion > 0) ? idInstalacion : InstallationState.installationId) + "&" +
                    "idZona=" + actividad.zoneId + "&" +
                    "idioma="+new ApiUrls(context).currentLanguage();
            new LoadPreciosTask(actividad).execute(queryPrecios);
        }
    }

    /**
     * Opens WebViewActivity with redirect type 2. The ReturnUrl is percent-encoded so that its own
     * query string stays inside the single ReturnUrl parameter.
     */
    public void abrirLoginExterno() {
        int tipoWeb = 2;

        String ir = InstallationState.installationConfig.getWebUrl() + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fReservas%2fMisReservas%3fintegration%3dtrue&integration=true";

        Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
        i.putExtra("tipoRedireccion", tipoWeb);
        i.putExtra("ir", ir);

        startActivity(i);

    }

    // Blocks new actions while a request is running or before the data has been loaded
    public boolean comprobarSesion() {
        // The toast tells the user why the tap was ignored. The return value is true when the
        // action is blocked, so callers proceed only on false. For example, during a
        // LoadReservasTask cargando is true and every booking step is refused.
        if (cargando || !datosCargados) {
            Toast.makeText(context, StringIds.espere_cargando, Toast.LENGTH_SHORT).show();
        }

        return (cargando || !datosCargados);
    }

    @Override
    public void onPaymentStarted(final String datos, final int tipoPago, final int pagoViene) {

        if (!comprobarSesion()) {
            new CreateReservaTask(tipoPago).execute(datos);
        }
    }

    private void onNuevaReservaClick(View view) {
        NuevaReserva(view);
    }

    /**
     * Replaces the container with BookingFragment and adds the change to the back stack, so Back
     * animates back to the list. The reservations panel and the empty-list text are hidden while
     * the form is shown.
     */
    public void NuevaReserva(View view) {
        if (!comprobarSesion() && datosCargados) {
            BookingFragment form = BookingFragment.newInstance(actividadesAReservar);

            FragmentTransaction tf = getSupportFragmentManager().beginTransaction();
            tf.setCustomAnimations(AppAnimations.entrada_formulario,AppAnimations.salida_lista,AppAnimations.entrada_lista,AppAnimations.salida_formulario);
            tf.replace(ViewIds.frame_contenido, form);
            tf.addToBackStack(null);
            tf.commit();

            panelReservas.setVisibility(View.INVISIBLE);

            textoSinReservas.setVisibility(View.INVISIBLE);

            if (reservas != null) {
                sinReservas = (reservas.size() <= 0);
            }
        }
    }

    private void onLoginClick(View view) {
        abrirLoginExterno();
    }

    /**
     * Popping the back stack inclusively with a null name removes every pushed form, hours, price
     * or detail screen before the list is fetched again. The panel is shown right away, while
     * LoadReservasTask hides the content until the response arrives.
     */
    public void cargarReservas() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final String query = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_ruta) +
                "Reservas/GetDatosReservasXPersona?" +
                "idInstalacion=" + idInstalacion +
                "&idPersona=" + InstallationState.getChainCode() +
                "&tipoDeCliente=" + InstallationState.getClientTypeId() +
                "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,context).buildKey(idInstalacion);
        new LoadReservasTask().execute(query);

        panelReservas.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReservaSelected(Reserva reserva, int index) {
        if (index == 0 && !comprobarSesion()) {
            fragmentDetalle = ReservaDetailFragment.newInstance(reserva);
            idReserva = reserva.getReservationId();

            FragmentTransaction tf = getSupportFragmentManager().beginTransaction();
            tf.setCustomAnimations(AppAnimations.entrada_detalle,AppAnimations.salida_lista,AppAnimations.entrada_lista,AppAnimations.salida_detalle);
            tf.replace(ViewIds.frame_contenido, fragmentDetalle);
            tf.addToBackStack(null);
            tf.commit();

            panelReservas.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onListLoaded(int reservasCount) {
        panelReservas.setVisibility(View.VISIBLE);
    }

    /**
     * Triggered from the detail screen for the reservation in idReserva. The same values go both
     * into the query string and into the form body that AnularReservaTask posts, and the result is
     * handled by procesarAnulacion.
     */
    public void anular(View view) {
        anulacionPendiente = true;

        final String query = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_ruta) + "Reservas/PostAnularReserva?" +
                "idInstalacion=" + idInstalacion +
                "&idReserva=" + idReserva +
                "&idPersona=" + InstallationState.getChainCode() +
                "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this).buildKey(idInstalacion) +
                "&idioma="+new ApiUrls(context).currentLanguage();

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("idInstalacion", Integer.toString(idInstalacion)));
        params.add(new BasicNameValuePair("idReserva", Integer.toString(idReserva)));
        params.add(new BasicNameValuePair("idPersona", Integer.toString(InstallationState.getChainCode())));
        params.add(new BasicNameValuePair("secretKey", new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this).buildKey(idInstalacion)));

        new AnularReservaTask(params).execute(query);
    }

    @Override
    public void onSearch(final String queryHorarios, final String actividad, final int idActividad, final String fecha, final int length) {
        if (!comprobarSesion()) {
            new CheckVerificationTask(actividad, idActividad, fecha, queryHorarios).execute();
        }
    }

    /**
     * The constructor runs on the calling UI thread. It shows the progress bar and hides the
     * content, and mostrarReservas reverses both when the response arrives.
     */
    class LoadReservasTask extends AsyncTask {
        public LoadReservasTask(){
            progressBar.setVisibility(View.VISIBLE);
            frameContenido.setVisibility(View.INVISIBLE);
        }
        protected String doInBackground(Object[] params) {
            cargando = true;
            return RecuperarReservas(params);
        }

        protected void onPostExecute(Object result) {
            mostrarReservas((String)result);
        }
    }

    /**
     * Any exception during the fetch is logged to Crashlytics and turned into null, which
     * mostrarReservas reports as a connection error toast.
     */
    protected String RecuperarReservas(Object[] params) {
        String jsonString=null;
        try{
            jsonString = HttpUtils.getText((String)params[0]);
            return jsonString;
        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().log("Exception - ReservasActivity(RecuperarReservas) - "+ex.getMessage());
            return null;
        }
    }

    /**
     * Parses listaReservasActivas into Reserva objects and listaActividadesAReservar into
     * FreeActivity objects, then shows a fresh ReservaListFragment. Both arrays must be present
     * for datosCargados to be set.
     */
    protected void mostrarReservas(String jsonString) {

        progressBar.setVisibility(View.INVISIBLE);
        frameContenido.setVisibility(View.VISIBLE);

        if(jsonString != null){
            try {
                JSONObject resultadoJson = new JSONObject(jsonString);
                JSONArray arrayJson = resultadoJson.getJSONArray("listaReservasActivas");

                // New lists on each load, so repeated loads replace earlier entries instead of
                // appending to them.
                actividadesAReservar = new ArrayList();
                reservas = new ArrayList();

                for (int x = 0; x < arrayJson.length(); x++) {
                    final Reserva reserva = new Reserva();
                    reserva.loadFromJson(arrayJson.getString(x));
                    reservas.add(reserva);
                }

                arrayJson = resultadoJson.getJSONArray("listaActividadesAReservar");

                for (int x = 0; x < arrayJson.length(); x++) {
                    final FreeActivity actividad = new FreeActivity(arrayJson.getString(x));
                    actividadesAReservar.add(actividad);
                }

                datosCargados = true;

                // The empty-list message shows only when the active list has zero reservations.
                if (reservas.size() > 0) {
                    textoSinReservas.setVisibility(View.INVISIBLE);
                } else {
                    textoSinReservas.setVisibility(View.VISIBLE);
                }

                fragmentReservas = ReservaListFragment.newInstance(reservas);
                ((ReservaListFragment)fragmentReservas).setReservas(reservas);

                FragmentManager fm = getSupportFragmentManager();
                // The list fragment is swapped in only when the state is not saved yet.
                if (!fm.isStateSaved()) {
                    // Clears any pushed screens first. The list replace is not added to the back
                    // stack, so afterwards nothing remains to pop.
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction tf = fm.beginTransaction();
                    tf.setCustomAnimations(AppAnimations.entrada_lista, AppAnimations.salida_lista);
                    tf.replace(ViewIds.frame_contenido, fragmentReservas);
                    tf.commit();
                }

            } catch (JSONException ex) {
            }
        }else{
            Toast.makeText(ReservasActivity.this,StringIds.error_conexion,Toast.LENGTH_LONG).show();
        }
        // Reached on the null path, after a parse failure and after success, so later actions are
        // not blocked forever.
        cargando = false;
    }

    /**
     * Asks the verification service whether the person may book the activity on the given day. A
     * message from it stops the flow with a dialog; otherwise it continues with LoadHorariosTask.
     */
    class CheckVerificationTask extends AsyncTask{
        private final String actividad;
        private final int idActividad;
        private final String idioma;
        private final String fechaIso;
        private final String queryHorarios;

        /**
         * The activity name and id go on to LoadHorariosTask, and queryHorarios becomes the URL
         * LoadHorariosTask fetches. The date argument only feeds fechaIso.
         */
        public CheckVerificationTask(String actividad, int idActividad, String fecha, String queryHorarios){
            progressBar.setVisibility(View.VISIBLE);
            // Splits day-month-year and rebuilds it as an ISO date at midnight, padding the year
            // to four digits and the others to two. For example, "1-2-3" becomes
            // "0003-02-01T00:00:00". A non-numeric part, or fewer than three parts, throws here in
            // the constructor.
            String fechaAux[] = fecha.split("-",-1);
            fechaIso = String.format("%04d",Integer.parseInt(fechaAux[2])) + "-" + String.format("%02d",Integer.parseInt(fechaAux[1])) + "-" + String.format("%02d",Integer.parseInt(fechaAux[0]))+"T00:00:00";
            this.actividad = actividad;
            this.idActividad = idActividad;
            // Takes the first two letters of the device language, so a three-letter code is cut to
            // two.
            String idiomaTelefono = Locale.getDefault().getLanguage().substring(0,2);
            // The locale tags are used only when it is longer than two characters, and then only its
            // first two. Otherwise the device language is used.
            this.idioma = (LocaleListCompat.getDefault().toLanguageTags().length() > 2) ? LocaleListCompat.getDefault().toLanguageTags().substring(0,2) : idiomaTelefono;

            this.queryHorarios = queryHorarios;
        }
        protected String doInBackground(Object[] params) {
            cargando = true;
            // Starts empty, and any failure in the call leaves it empty, which onPostExecute
            // treats as no verification message.
            String resultado = "";

            try {
                resultado = ApiClient.get("https://"+getString(StringIds.api_verificacion_host)+"/api/activities/"+idActividad+
                        "/verification/?dateTime="+fechaIso+
                        "&personid="+InstallationState.getChainCode()+
                        "&installationid="+InstallationState.installationId+
                        "&language="+this.idioma+"-"+this.idioma);
            } catch (Exception e) {
            }

            return resultado;
        }

        protected void onPostExecute(Object result) {
            boolean hayVerificacion = false;
            String texto = "";

            String resultado = (String) result;
            // The response must hold a result object with texto and redireccionPagosPendientes. A
            // parse failure is treated like an empty message, so the hours still load.
            if (resultado != null && !resultado.equals("")) {

                try {

                    JSONObject json = new JSONObject(resultado);
                    json = (JSONObject) json.get("result");

                    texto = (String) json.get("texto");
                    boolean redireccion = (boolean) json.get("redireccionPagosPendientes");

                    if (!texto.equals("")) {
                        hayVerificacion = true;

                        progressBar.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
                        dialogo.setTitle(getString(StringIds.titulo_verificacion));
                        dialogo.setMessage(texto);

                        dialogo.setPositiveButton(getString(StringIds.cerrar), (dialog, which) -> {
                            dialog.cancel();
                        });

                        // Only when the server asks for it, a second button opens PagosActivity
                        // and finishes this activity, so Back does not return here.
                        if (redireccion) {
                            dialogo.setNegativeButton(getString(StringIds.ir_a_pagos), (dialog, which) -> {
                                Intent intent = new Intent(context, PagosActivity.class);
                                startActivity(intent);
                                finish();
                            });
                        }
                        dialogo.show();

                    }
                } catch (Exception e) {

                }
            }
            // After a dialog, cargando is cleared here because no further task runs. Otherwise
            // LoadHorariosTask takes over, and its result method clears the flag and hides the
            // progress bar, which stays visible in between.
            if (hayVerificacion) {
                cargando = false;
            } else {
                new LoadHorariosTask(actividad, idActividad).execute(queryHorarios);
            }
        }
    }

    /**
     * Carries the activity name and id through the background fetch so mostrarHorarios can pass
     * them to HoursListFragment.
     */
    class LoadHorariosTask extends AsyncTask{
        private final String actividad;
        private final int idActividad;

        public LoadHorariosTask(String actividad, int idActividad){
            progressBar.setVisibility(View.VISIBLE);
            this.actividad = actividad;
            this.idActividad = idActividad;
        }

        protected String doInBackground(Object[] params) {
            cargando = true;
            return RecuperarHorarios(params);
        }

        protected void onPostExecute(Object result) {
            mostrarHorarios((String)result, actividad, idActividad);
        }

    }

    /**
     * Plain GET of the hours URL built by BookingFragment. A null result is reported as a
     * connection error.
     */
    protected String RecuperarHorarios(Object[] params) {
        return HttpUtils.httpGet((String)params[0], false, false);
    }

    /**
     * Builds one Catalog per hour slot from the hora key, with one Entry per zone from listaZonas,
     * and pushes HoursListFragment onto the back stack. A malformed response shows the hours error
     * toast instead.
     */
    protected void mostrarHorarios(String jsonString, String actividad, int idActividad) {

        progressBar.setVisibility(View.INVISIBLE);
        if(jsonString != null){
            try {
                ArrayList list = new ArrayList();

                JSONArray arrayJson = new JSONArray(jsonString);

                HoursListFragment frHoras;
                // Equivalent to x < length. An empty array still opens the fragment, with no
                // slots.
                for (int x = 0; x <= arrayJson.length() - 1; x++){

                    JSONObject json = arrayJson.getJSONObject(x);
                    Catalog catalog = new Catalog();
                    catalog.title = json.getString("hora");
                    catalog.entries = new ArrayList();

                    JSONArray arrayZonas = json.getJSONArray("listaZonas");

                    for (int y = 0; y < arrayZonas.length(); y++){
                        JSONObject zonaJson = arrayZonas.getJSONObject(y);

                        Catalog.Entry zona = catalog.new Entry();
                        zona.entryCode = zonaJson.getInt("IDZona");
                        zona.label = zonaJson.getString("NombreZona");

                        // Occupancy fields are optional, and an absent key leaves the entry's
                        // default.
                        if (zonaJson.has("SimultaneasOcupadas"))
                            zona.count = zonaJson.getInt("SimultaneasOcupadas");

                        if (zonaJson.has("SimultaneasTotal"))
                            zona.total = zonaJson.getInt("SimultaneasTotal");

                        catalog.entries.add(zona);

                    }

                    list.add(catalog);
                }

                // Name and id go with the list so HoursListFragment can report the choice through
                // onReservationReady.
                frHoras = HoursListFragment.newInstance(list,actividad,idActividad);

                FragmentTransaction tf = getSupportFragmentManager().beginTransaction();
                tf.setCustomAnimations(AppAnimations.entrada_formulario,AppAnimations.salida_detalle,AppAnimations.entrada_detalle,AppAnimations.salida_formulario);
                tf.replace(ViewIds.frame_contenido, frHoras);
                tf.addToBackStack(null);
                // The hours may come after the screen was left; they are shown on return.
                tf.commitAllowingStateLoss();
            }catch (JSONException ex) {
                Toast.makeText(ReservasActivity.this, StringIds.error_cargar_horarios, Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(ReservasActivity.this,StringIds.error_conexion,Toast.LENGTH_LONG).show();
        }
        // Cleared on every path, including parse errors and null responses.
        cargando = false;
    }

    /**
     * Holds the ActivityDetail that mostrarPrecios fills in. The same instance that came from
     * HoursListFragment is handed on to BookingDetailFragment.
     */
    class LoadPreciosTask extends AsyncTask{

        private final ActivityDetail actividad;

        public LoadPreciosTask(ActivityDetail actividad){
            this.actividad=actividad;
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Object[] params) {
            cargando = true;

            String jsonString = HttpUtils.getText((String)params[0]);

            return jsonString;
        }
        @Override
        protected void onPostExecute(Object result) {
            progressBar.setVisibility(View.INVISIBLE);
            mostrarPrecios((String)result, actividad);
        }
    }

    /**
     * When puedeReservar is false, only the server's mensaje is shown as a toast and no screen
     * changes. Otherwise balances, payment switches, duration groups and extra articles are copied
     * onto actividad.
     */
    protected void mostrarPrecios(String jsonString, ActivityDetail actividad) {
        if (jsonString != null) {
            try {
                JSONObject prevReservaJson = new JSONObject(jsonString);
                boolean puedeReservar = prevReservaJson.getBoolean("puedeReservar");
                if (puedeReservar) {
                    // Amounts arrive as strings and are parsed as floats.
                    actividad.voucherCount=Float.parseFloat(prevReservaJson.getString("cantidadBonos"));
                    actividad.creditBalance=Float.parseFloat(prevReservaJson.getString("cantidadCredito"));
                    actividad.allowsPendingPayment=prevReservaJson.getBoolean("permitirPagosPendientes");
                    actividad.allowsPaypal=prevReservaJson.getBoolean("permitirPagarPaypal");
                    actividad.allowsTpv=prevReservaJson.getBoolean("permitirPagarTPV");
                    actividad.allowsVouchers=prevReservaJson.getBoolean("permitirPagarBonos");
                    // Optional keys. When a key is absent, allowsQuotaVouchers or quotaVoucherCount keeps its previous
                    // value.
                    if (prevReservaJson.has("permitirPagarBonosCuota")) {
                        actividad.allowsQuotaVouchers=prevReservaJson.getBoolean("permitirPagarBonosCuota");
                    }
                    if (prevReservaJson.has("cantidadBonosCuota")) {
                        actividad.quotaVoucherCount=Float.parseFloat(prevReservaJson.getString("cantidadBonosCuota"));
                    }

                    // Replaced on each load, so choosing another slot does not add to groups or
                    // extras from an earlier price lookup.
                    actividad.groups=new ArrayList();
                    actividad.extras=new ArrayList();

                    JSONArray array = prevReservaJson.getJSONArray("listaPrecios");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        final SupplementGroup g = new SupplementGroup();
                        g.minutes=obj.getInt("duracion");
                        
                        // A JSON null is stored as -1 for price, sessions and quota sessions. For
                        // example, importe null gives g.price = -1, while importe "12.5" gives
                        // 12.5.
                        if (obj.isNull("importe")) {
                            g.price=-1;
                        }else{
                            g.price=Float.parseFloat(obj.getString("importe"));
                        }
                        
                        if (obj.isNull("sesiones")) {
                            g.sessions=-1;
                        }else{
                            g.sessions=Float.parseFloat(obj.getString("sesiones"));
                        }
                        
                        if (obj.isNull("sesionesCuota")) {
                            g.quotaSessions=-1;
                        }else{
                            g.quotaSessions=Float.parseFloat(obj.getString("sesionesCuota"));
                        }

                        // The supplement list is optional per duration. When present, each entry
                        // is built by Supplement.fromJson and added to the group.
                        if (!obj.isNull("listaSuplementos")) {
                            JSONArray suplementos = obj.getJSONArray("listaSuplementos");

                            for (int j=0;j<suplementos.length();j++) {
                                JSONObject sup=suplementos.getJSONObject(j);

                                final Supplement s=Supplement.fromJson(sup);

                                g.supplements.add(s);
                            }
                        }

                        actividad.groups.add(g);

                    }

                    // listaArticulos is required, and each article needs idArticulo, nombre,
                    // importe and esObligatorio. A missing key sends control to the price error
                    // toast.
                    array = prevReservaJson.getJSONArray("listaArticulos");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject extraJson = array.getJSONObject(i);

                        SupplementOption extra=new SupplementOption();
                        extra.supplementId=extraJson.getInt("idArticulo");
                        extra.name=extraJson.getString("nombre");
                        extra.price=Float.parseFloat(extraJson.getString("importe"));
                        extra.mandatory=extraJson.getBoolean("esObligatorio");

                        actividad.extras.add(extra);
                    }

                    // The detail screen opens only when at least one duration group came back.
                    // With none, the user gets a toast and stays on the hours screen.
                    if (actividad.groups.size()>0) {
                        BookingDetailFragment det = BookingDetailFragment.newInstance(actividad);

                        FragmentTransaction tf = getSupportFragmentManager().beginTransaction();
                        tf.setCustomAnimations(AppAnimations.entrada_formulario,AppAnimations.salida_detalle,AppAnimations.entrada_detalle,AppAnimations.salida_formulario);
                        tf.replace(ViewIds.frame_contenido, det);
                        tf.addToBackStack(null);
                        // As the hours: the prices may come after the screen was left.
                        tf.commitAllowingStateLoss();
                    } else {
                        //cluster sin duraciones
                        Toast toast = Toast.makeText(ReservasActivity.this, StringIds.sin_duraciones, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    String mensajeValidacion = prevReservaJson.getString("mensaje");

                    Toast toast = Toast.makeText(ReservasActivity.this, mensajeValidacion, Toast.LENGTH_LONG);
                    toast.show();
                }
            }catch (JSONException ex) {
                Log.e("error loading",ex.getMessage());
                Toast toast = Toast.makeText(ReservasActivity.this, StringIds.error_cargar_precios, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(ReservasActivity.this,StringIds.error_conexion,Toast.LENGTH_LONG).show();
        }

        // Cleared after success, refusal or failure alike.
        cargando = false;
    }

    /**
     * Sends the booking request as a PUT to the URL built by the payment fragment. tipoPago
     * travels with the task so the result can be routed.
     */
    class CreateReservaTask extends AsyncTask {

        private final int tipoPago;

        public CreateReservaTask(int tipoPago){
            this.tipoPago = tipoPago;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            cargando = true;

            String jsonString = HttpUtils.httpPut((String)params[0]);

            return jsonString;
        }
        @Override
        protected void onPostExecute(Object result) {
            progressBar.setVisibility(View.INVISIBLE);
            mostrarCreateReserva((String) result, tipoPago);
        }
    }

    /**
     * Handles known error words sent as bare JSON strings first, compared with their quotes. Any
     * other response must be a JSON object whose status decides between a KO toast, a TPV hand-off
     * for payment types 1, 0 and 7, or a result dialog.
     */
    protected void mostrarCreateReserva(String jsonString, int tipoPago) {
        Intent i;
        if (jsonString != null) {
            if (jsonString.equalsIgnoreCase("\"ImporteIncorrecto\"")) {
                Toast.makeText(ReservasActivity.this, StringIds.importe_incorrecto, Toast.LENGTH_LONG).show();
            } else if (jsonString.equalsIgnoreCase("\"ReservaOcupada\"")) {
                Toast.makeText(ReservasActivity.this, StringIds.reserva_ocupada, Toast.LENGTH_LONG).show();
            } else if (jsonString.equalsIgnoreCase("\"CreditoInsuficiente\"")) {
                Toast.makeText(ReservasActivity.this, StringIds.credito_insuficiente, Toast.LENGTH_LONG).show();
            }else{
                try {
                    String texto = "";
                    JSONObject jsonObj = new JSONObject(jsonString);
                    Log.e("RECILAR",jsonString);
                    // Checked before the payment type, so a KO response never opens the payment
                    // screen.
                    if ("KO".equalsIgnoreCase(jsonObj.getString("status"))) {
                        Toast.makeText(ReservasActivity.this,jsonObj.getString("mensaje"), Toast.LENGTH_SHORT).show();

                    } else {
                        // Type 1 stores the DS_MERCHANT_MERCHANTCODE value in the static
                        // TPVActivity.pendingUrl before TPVActivity starts. It then builds a
                        // TpvRequest from the same JSON and passes it with tipoDePago 1.
                        if (tipoPago==1) {
                            TPVActivity.pendingUrl = jsonObj.getString("DS_MERCHANT_MERCHANTCODE");
                            final TpvRequest tpvOperacion = new TpvRequest();
                            tpvOperacion.loadFromJson(jsonString);

                            i = new Intent(ReservasActivity.this,TPVActivity.class);
                            i.putExtra("TPVOperacion",tpvOperacion);
                            i.putExtra("tipoDePago", 1);
                            i.putExtra("pagoViene", 1);

                            recargarAlVolver=true;
                            startActivity(i);
                        }else if (tipoPago==7 || tipoPago==0){
                            i = new Intent(ReservasActivity.this,TPVActivity.class);
                            i.putExtra("tipoDePago", 0);
                            i.putExtra("pagoViene", 1);

                            recargarAlVolver=true;
                            if (InstallationState.installationConfig.getTpvId()>-1 || !getString(StringIds.tpv_pasarela).isEmpty()) {
                                final TpvOperation tpvOperacion = new TpvOperation(jsonString);
                                i.putExtra("TPVOperacion",tpvOperacion);
                            } else {
                                final LegacyTpvRequest tpvOperacion = new LegacyTpvRequest(jsonString);
                                i.putExtra("TPVOperacion",tpvOperacion);
                            }
                            startActivity(i);
                        }else {
                            // For other payment types the title comes from reservaRealizada when
                            // present, otherwise from status compared with "ok" ignoring case.
                            // With neither key the title stays empty. mensaje is required; if it
                            // is missing, the create error toast is shown instead.
                            boolean realizada = false;
                            if (jsonObj.has("reservaRealizada")) {
                                realizada = jsonObj.getBoolean("reservaRealizada");
                                if (realizada) {
                                    texto= getString(StringIds.reserva_realizada);
                                } else {
                                    texto= getString(StringIds.reserva_no_realizada);
                                }
                            } else if (jsonObj.has("status")){
                                String ok = jsonObj.getString("status");
                                if (ok.equalsIgnoreCase("ok")) {
                                    texto= getString(StringIds.reserva_realizada);
                                } else {
                                    texto= getString(StringIds.reserva_no_realizada);
                                }
                            }
                            String mensaje = jsonObj.getString("mensaje");
                            // Tapping Ok reloads the list, which also pops the form and price
                            // screens from the back stack.
                            new AlertDialog.Builder(context)
                                    .setTitle(texto)
                                    .setMessage(mensaje)
                                    .setNegativeButton("Ok",(dialog, which) -> {dialog.dismiss();
                                        cargarReservas();
                                    })
                                    .create()
                                    .show();
                        }
                    }

                }catch (JSONException ex) {
                    Toast.makeText(ReservasActivity.this, StringIds.error_crear_reserva, Toast.LENGTH_LONG).show();
                }

            }
        } else {
            Toast.makeText(ReservasActivity.this,StringIds.error_conexion,Toast.LENGTH_LONG).show();
        }

        // Cleared here for every outcome. For TPV payments the reload happens later in onResume
        // through recargarAlVolver.
        cargando = false;
    }

    /**
     * Keeps the form parameters built in anular. doInBackground posts them to the URL passed to
     * execute.
     */
    class AnularReservaTask extends AsyncTask{
        ArrayList parametros;

        public AnularReservaTask(ArrayList parametros){
            this.parametros=parametros;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object[] params) {
            cargando = true;

            String jsonString = HttpUtils.httpPostForm((String)params[0], parametros);

            return jsonString;
        }
        @Override
        protected void onPostExecute(Object result) {
            progressBar.setVisibility(View.INVISIBLE);
            procesarAnulacion((String) result);
        }
    }

    /**
     * Reads reservaRealizada and mensaje and shows them in a dialog. cargarReservas at the end
     * runs right after the dialog is shown on every path, so the list reloads at once and again
     * when Ok is tapped. anulacionPendiente is still true, so the next resume reloads once more.
     */
    protected void procesarAnulacion(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);

                String texto = "";
                boolean reservaRealizada = jsonObj.getBoolean("reservaRealizada");
                if (reservaRealizada) {
                    texto= getString(StringIds.anulacion_realizada);
                } else {
                    texto= getString(StringIds.anulacion_no_realizada);
                }

                String mensaje = jsonObj.getString("mensaje");
                new AlertDialog.Builder(context)
                        .setTitle(texto)
                        .setMessage(mensaje)
                        .setNegativeButton("Ok", (dialog, which) -> {dialog.dismiss();

                            // Removes the detail fragment stored by onReservaSelected before
                            // fetching the reservations again with idInstalacion.
                            FragmentTransaction tf = getSupportFragmentManager().beginTransaction();
                            tf.setCustomAnimations(AppAnimations.entrada_detalle,AppAnimations.salida_detalle);
                            tf.remove(fragmentDetalle);
                            tf.commit();

                            final String queryReservas = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_ruta) +
                                    "Reservas/GetDatosReservasXPersona?" +
                                    "idInstalacion=" + idInstalacion +
                                    "&idPersona=" +InstallationState.getChainCode() +
                                    "&tipoDeCliente=" + InstallationState.getClientTypeId() +
                                    "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,context).buildKey(idInstalacion);
                            new LoadReservasTask().execute(queryReservas);
                            panelReservas.setVisibility(View.VISIBLE);


                        })
                        .create()
                        .show();
            }catch (Exception e) {}
        } else {
            Toast.makeText(ReservasActivity.this,StringIds.error_conexion,Toast.LENGTH_LONG).show();
        }
        // Cleared before cargarReservas, though the new LoadReservasTask sets it again once its
        // background work starts.
        cargando = false;
        cargarReservas();
    }
}
