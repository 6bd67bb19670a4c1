/*
 * Shows the person's vouchers and runs the voucher purchase flow. On create,
 * cargarBonosDisponibles fetches the owned vouchers through CargarBonosTask, and
 * parsearBonosDisponibles fills the list or shows the empty message. The buy button calls
 * comprarBonos, which loads the purchasable vouchers and payment permissions into an overlay list.
 * Tapping a row calls onVoucherAmountClick, which sets the shared field tipoPago and then starts a
 * task. That task calls pagarBono and procesarRespuestaPago, which either launches TPVActivity or
 * shows a result dialog. tipoPago must be set before pagarBono runs, because pagarBono reads the
 * field rather than taking it as a parameter.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DailyAdapter;
import app.adapter.FoldableAdapter;
import app.api.ActivityTask;
import com.alralia.gestores.ApiSecretBuilder;
import app.family.FamilySelectorActivity;
import app.model.ApiUrls;
import app.model.TpvOperation;
import app.model.Voucher;
import app.model.VoucherAmount;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.util.ArrayList;
import java.util.List;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

import tpv.LegacyTpvRequest;

/**
 * Implements the DailyAdapter click listener so that taps on rows of the purchase overlay reach
 * onVoucherAmountClick.
 */
public class BonosActivity extends FamilySelectorActivity implements DailyAdapter.OnDailyClickListener {

    /**
     * Signals that the complete voucher list has been received from the API.
     */
    public boolean listaCargada = false;

    /**
     * Signals whether purchasable vouchers and payment method data have been loaded.
     */
    public boolean datosCargados = false;

    /**
     * Signals that voucher purchase data has been requested by the user.
     */
    public boolean comprarSolicitado = false;

    /**
     * Set just before TPVActivity is launched. It is cleared by a RESULT_OK return or by a back
     * press, and while it is true a back press hides the overlay instead of leaving the screen.
     */
    public boolean tpvPendiente = false;

    /**
     * Set by mostrarOverlay and cleared by a back press or on return from TPVActivity, so that
     * back closes the overlay before closing the screen.
     */
    public boolean overlayVisible = false;

    /**
     * Signals that TPVActivity has been launched for a payment transaction.
     */
    boolean tpvLanzado = false;

    /**
     * Always this activity, assigned in onCreate. It is used for the drawable lookups and the
     * result dialog.
     */
    public Context context;

    TextView emptyMessage;
    TextView titleText;
    TextView subtitleText;
    Button comprarButton;
    RecyclerView bonosRecycler;
    RecyclerView comprarRecycler;
    RelativeLayout overlayLayout;
    ProgressBar loadingBar;
    ProgressBar paymentProgressBar;


    /**
     * Holds Voucher objects. It stays null until the first parse, and each parse replaces it with
     * a fresh list.
     */
    List bonosDisponibles;
    /**
     * Holds VoucherAmount objects. It stays null until the first purchase load, and
     * parsearDatosBonos replaces it on each call.
     */
    List bonosParaComprar;
    /**
     * These permission flags change only when the response carries the matching non-null key, so a
     * missing key keeps the value from the previous response (false at first).
     */
    public boolean permitirComprar;
    public boolean permitirPagarTpv;
    public boolean permitirPagarPaypal;
    public boolean permitirPagarCredito;
    public boolean permitirPagosPendientes;
    /**
     * Server text shown as a toast when buying is allowed but the purchasable list is empty.
     */
    public String mensaje;
    /**
     * Compared with each voucher amount to decide whether credit is offered as a payment method.
     */
    private double credito;
    /**
     * Payment code sent to the API: 0, 7, 1, 2 and 4 come from the method labels, -1 means no
     * label matched, and 5 marks a zero-amount voucher (sent as 0).
     */
    int tipoPago;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(LayoutIds.activity_bonos);
        context = this;

        loadFamily();
        setTitle(InstallationState.installationConfig.getCenterName());

        emptyMessage = findViewById(ViewIds.empty_message);
        titleText = findViewById(ViewIds.title_text);
        subtitleText = findViewById(ViewIds.subtitle_text);
        comprarButton = findViewById(ViewIds.buy_button);
        bonosRecycler = findViewById(ViewIds.bonos_list);
        comprarRecycler = findViewById(ViewIds.buy_list);
        overlayLayout = findViewById(ViewIds.overlay_layout);
        loadingBar = findViewById(ViewIds.loading_bar);
        paymentProgressBar = findViewById(ViewIds.payment_progress_bar);

        // Each list needs a layout manager before the adapters created later are attached.
        bonosRecycler.setLayoutManager(new LinearLayoutManager(this));
        comprarRecycler.setLayoutManager(new LinearLayoutManager(this));


        // When the feature is on, fixed Spanish texts replace the layout defaults.
        if(InstallationState.featureEnabled) {

            titleText.setText("Mis Bonos / Entradas");
            subtitleText.setText("Selecciona el bono o entrada que desea comprar");
            emptyMessage.setText("No hay ning\u00fan bono o entrada disponible, puedes comprar uno pulsando en el bot\u00f3n de comprar");
            comprarButton.setText("Comprar bono o entrada");
        }

        findViewById(ViewIds.first_background).setBackground(AppUtils.loadIcon(17, this.getResources(), this.getApplicationContext()));
        findViewById(ViewIds.second_background).setBackground(AppUtils.loadIcon(18, this.getResources(), this.getApplicationContext()));

        comprarButton.setTextColor(InstallationState.installationConfig.getSecondaryColor());
        comprarButton.setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());

        titleText.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        titleText.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

        subtitleText.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        subtitleText.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

      overlayLayout.setBackground(AppUtils.loadIcon(15, this.getResources(), this.getApplicationContext()));
        // Tints the button shape with the primary colour using DST_ATOP. This background replaces
        // the plain colour set a few lines above.
        Drawable layer = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.button_background, null);
        layer.setColorFilter(InstallationState.installationConfig.getPrimaryColor(), PorterDuff.Mode.DST_ATOP);
        comprarButton.setBackground(layer);

        Drawable buttonIcon = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.button_icon, null);
        buttonIcon.setColorFilter(InstallationState.installationConfig.getSecondaryColor(), PorterDuff.Mode.MULTIPLY);

        // The compound drawables come back as left, top, right and bottom. Only the left one is
        // replaced with the tinted icon; the other three are kept.
        Drawable[] drawables = comprarButton.getCompoundDrawables();
        comprarButton.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, drawables[1], drawables[2], drawables[3]);

        // The first load of the owned vouchers. Every later refresh goes through this same method.
        cargarBonosDisponibles();
    }

    @Override
    public void onResume() {
        super.onResume();
        InstallationState.init(this);
    }


    /**
     * Its signature matches DialogInterface.OnClickListener so that it can be passed as a method
     * reference. It hides the overlay and reloads the owned list so that a finished purchase shows
     * up.
     */
    private void reiniciarCompra(DialogInterface dialog, int which) {
                    /* efectuar la solicitud con la API */
        overlayLayout.setVisibility(View.INVISIBLE);
        cargarBonosDisponibles();
    }


    /**
     * Sets tipoPago to 5 before the task starts, because pagarBono reads the field. pagarBono
     * sends 5 as 0, but procesarRespuestaPago still routes 5 to TPVActivity.
     */
    private void confirmarCompraBono(final VoucherAmount clickedItem, DialogInterface dialog, int which) {
        tipoPago = 5;
        new PagarBonoTask(this, this, clickedItem).execute();
        dialog.dismiss();
    }

    private static void cerrarDialogo(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Maps the chosen label to tipoPago by substring checks. The checks run in order and a later
     * match overwrites an earlier one, so a label containing both the TPV and the alternative TPV
     * text ends as 7. If no label matches, -1 is sent.
     */
    private void seleccionarMetodoPago(final String[] stringArray, final VoucherAmount clickedItem, DialogInterface dialog, int which) {

        paymentProgressBar.setVisibility(View.INVISIBLE);
        String metodoPago = stringArray[which];

        tipoPago = -1;
        if (metodoPago.contains(getString(StringIds.payment_tpv))) {
            tipoPago = 0;
        }
        if (metodoPago.contains(getString(StringIds.payment_tpv_alt))) {
            tipoPago = 7;
        }
        if (metodoPago.contains(getString(StringIds.payment_paypal))) {
            tipoPago = 1;
        }
        if (metodoPago.contains(getString(StringIds.payment_credit))) {
            tipoPago = 2;
        }
        if (metodoPago.contains(getString(StringIds.payment_other))) {
            tipoPago = 4;
        }

        new PagarBonoSeleccionadoTask(this, this, clickedItem).execute();
        dialog.dismiss();
    }

    /**
     * These static wrappers let CargarBonosTask reach the private view helpers through an activity
     * reference.
     */
    static void mostrarListaBonosAsync(BonosActivity activity) {
        activity.mostrarListaBonos();
    }

    static void mostrarMensajeVacioAsync(BonosActivity activity) {
        activity.mostrarMensajeVacio();
    }

    static void cargarAdaptadorBonosAsync(BonosActivity activity) {
        activity.cargarAdaptadorBonos();
    }

    private void mostrarListaBonos() {
        bonosRecycler.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
    }

    /**
     * Sets the flag along with the visibility so that onBackPressed knows the overlay is open.
     */
    private void mostrarOverlay() {
        overlayVisible = true;
        overlayLayout.setVisibility(View.VISIBLE);
    }

    private void mostrarMensajeVacio() {
        bonosRecycler.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new adapter on every load, so the list always reflects the latest parse.
     */
    private void cargarAdaptadorBonos() {
        FoldableAdapter adapter = new FoldableAdapter(this, bonosDisponibles);
        bonosRecycler.setAdapter(adapter);
    }

    /**
     * Registers this activity as the listener, which routes row taps to onVoucherAmountClick.
     */
    private void cargarAdaptadorComprar() {
        DailyAdapter adapter = new DailyAdapter(this, bonosParaComprar);
        adapter.setListener(this);
        comprarRecycler.setAdapter(adapter);
    }

    /**
     * Each call builds a GET URL with the person, the installation and a per-installation secret
     * key, then starts a new CargarBonosTask, which shows the loading bar as soon as it is
     * constructed.
     */
    private void cargarBonosDisponibles() {
        String secretKey = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this).buildKey(InstallationState.installationId);
        String url = "https://"
                + InstallationState.installationConfig.getHost()
                + getString(StringIds.api_path)
                + "Bonos/GetBonosDisponiblesPersona?idPersona="
                + InstallationState.getChainCode()
                + "&idInstalacion="
                + InstallationState.installationId
                + "&secretKey="
                + secretKey;
        /* la tarea espera un String[] como parámetros */
        new CargarBonosTask().execute(new String[]{url});
    }

    /**
     * Same request shape as the owned-voucher URL plus idTipoCliente. The task's prepare step
     * fetches the reply, and onComplete passes it to procesarBonosParaComprar.
     */
    private void cargarBonosParaComprar() {
        String secretKey = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this).buildKey(InstallationState.installationId);
        String url = "https://"
                + InstallationState.installationConfig.getHost()
                + getString(StringIds.api_path)
                + "Bonos/GetBonosParaComprar?idPersona="
                + InstallationState.getChainCode()
                + "&idInstalacion="
                + InstallationState.installationId
                + "&idTipoCliente="
                + InstallationState.getClientTypeId()
                + "&secretKey="
                + secretKey;
        // The anonymous task keeps the reply in respuesta between its prepare step and its
        // onComplete step.
        new ActivityTask(this) {
            String respuesta;

            @Override
            public void prepare() {
                respuesta = solicitarBonosParaComprar(url);
            }

            @Override
            public void onComplete() {
                procesarBonosParaComprar(respuesta);
            }
        }.execute();
    }
                /**
                 * Clears listaCargada and then performs the GET. A null return is treated as no
                 * response by procesarBonosParaComprar.
                 */
                public String solicitarBonosParaComprar(String url) {
                    listaCargada = false;
                    return HttpUtils.getText(url);
                }
                /**
                 * If the reply is the literal text "null", only a toast is shown. Otherwise the
                 * data is parsed, and the overlay opens when at least one voucher exists and
                 * buying is allowed. If buying is allowed but the list is empty, the server's
                 * mensaje is shown. A parse failure leaves an empty list, so it ends in one of the
                 * toast branches.
                 */
                public void procesarBonosParaComprar(String response) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    if (response != null) {
                        if (response.equalsIgnoreCase("null")) {
                            Toast.makeText(this, StringIds.error_null_response, Toast.LENGTH_LONG).show();
                        } else {
                            parsearDatosBonos(response);
                            if (bonosParaComprar.size() >= 1 && permitirComprar) {
                                cargarAdaptadorComprar();
                                mostrarOverlay();
                            } else if (permitirComprar) {
                                Toast.makeText(this, mensaje, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, StringIds.purchase_not_allowed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, StringIds.error_no_response, Toast.LENGTH_LONG).show();

                    }
                    // A load that failed lets the next tap ask again.
                    comprarSolicitado = datosCargados;

    }

/**
 * Clears listaCargada and sends a PUT whose data is all in the query string. The reply text goes
 * back to pagarBono.
 */
public String enviarPeticionPago(String url) {
    listaCargada = false;
    return HttpUtils.httpPut(url);
}

/**
 * Builds the purchase URL, sends the PUT request and returns the server's reply. It is only
 * called from task prepare steps.
 */
public String pagarBono(final VoucherAmount clickedItem) {
    String secretKey = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,  this).buildKey(InstallationState.installationId);
    int idAEnviar = clickedItem.id;
    // For an activityId of 220, amountId is sent as idBono instead of the item id.
    if (clickedItem.activityId == 220) {
        idAEnviar = clickedItem.amountId;
    }
    ApiUrls apiUrls = new ApiUrls(getApplicationContext());
    // tipoPago 5 is sent as 0, and every other code is sent as it is. For example, 7 goes out as
    // tipoDePago=7.
    String url = apiUrls.buildVoucherPurchaseUrl()
            + "?idInstalacion=" + InstallationState.installationId
            + "&idPersona=" + InstallationState.getChainCode()
            + "&idTipoDeActividad=" + clickedItem.activityId
            + "&idBono=" + idAEnviar
            + "&importe=" + clickedItem.amount
            + "&tipoDePago=" + (tipoPago == 5 ? 0 : tipoPago)
            + "&secretKey=" + secretKey;

    return enviarPeticionPago(url);
    }

/**
 * A reply of null, "null" or "KO" (case-insensitive) only produces a toast. Codes 0 and 7 launch
 * TPVActivity with their own code, and code 5 launches it with 5. Any other code is read as JSON
 * and shown in a dialog.
 */
public void procesarRespuestaPago(String response) {
        // The progress bar is hidden before branching, so every outcome clears it.
        paymentProgressBar.setVisibility(View.INVISIBLE);
        if (response != null) {
            if (!response.equalsIgnoreCase("null") && !response.equalsIgnoreCase("KO")) {
                if (tipoPago == 0 || tipoPago == 7) {
        Log.e("RECILAR", response);
                    /*SI ES TPV*/
        Intent intent = new Intent(this, TPVActivity.class);
        // pagoViene is always 1 from this screen. TPVActivity receives the payment code under
        // tipoDePago.
        intent.putExtra("tipoDePago", tipoPago);
        intent.putExtra("pagoViene", 1);
        // Set before the launch so that a back press on return clears the pending state instead of
        // leaving the screen.
        tpvPendiente = true;
        // The legacy request type is used only when no TPV id is configured (-1 or lower) and the
        // tpv_config string resource is empty. Both types are built from the same reply text.
        if (InstallationState.installationConfig.getTpvId() <= -1 && getString(StringIds.tpv_config).isEmpty()) {
        intent.putExtra("TPVOperacion", new LegacyTpvRequest(response));
        } else {
        intent.putExtra("TPVOperacion", new TpvOperation(response));
        }
        // The request code 1001 must match the check in onActivityResult for the overlay and flag
        // reset to run.
        startActivityForResult(intent, 1001);

        } else {
      if (tipoPago == 5) {
          /*SI ES UN BONO SIN IMPORTE*/
        Intent intent = new Intent(this, TPVActivity.class);
        intent.putExtra("tipoDePago", 5);
        intent.putExtra("pagoViene", 1);
        tpvPendiente = true;
        if (InstallationState.installationConfig.getTpvId() <= -1 && getString(StringIds.tpv_config).isEmpty()) {
        intent.putExtra("TPVOperacion", new LegacyTpvRequest(response));
        } else {
        intent.putExtra("TPVOperacion", new TpvOperation(response));
        }
        startActivityForResult(intent, 1001);

        } else {
            /*SI ES otro*/
            try {
                // getBoolean and getString throw if compraBonoRealizada or mensaje is missing.
                // That lands in the catch, which shows no dialog.
                JSONObject respuestaJSON = new JSONObject(response);
                String titulo = "No se ha podido comprar el bono";

                if(respuestaJSON.getBoolean("compraBonoRealizada")){
                    titulo = "Bono comprado correctamente";
                }
                String mensaje = respuestaJSON.getString("mensaje");

                // The dialog's only button calls reiniciarCompra, which hides the overlay and
                // reloads the owned list.
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(titulo)
                        .setMessage(mensaje)
                        .setNegativeButton(getString(StringIds.accept), this::reiniciarCompra)
                        .create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }

        } else {
            // Reached when the reply text is "null" or "KO".
            Toast.makeText(this, StringIds.error_null_response, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this, StringIds.error_no_response, Toast.LENGTH_LONG).show();
    }

}

    // Se ejecuta cuando la ruta es correcta y locarga correctamente la info de bonos disponibles

    public void parsearBonosDisponibles(String response) {
        // A fresh list is assigned before parsing, so callers can check its size even when parsing
        // throws. Vouchers added before a failure stay in the list.
        bonosDisponibles = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                /* datos del bono disponible */
                JSONObject voucherJson = jsonArray.getJSONObject(i);
                /* objeto de tipo bono disponible */
                Voucher voucher = new Voucher();
                voucher.parseJson(voucherJson);
                /* solo se añaden los bonos válidos */
                if (voucher.valid) {
                    bonosDisponibles.add(voucher);
                }
            }
            // Becomes true only when every element was parsed. An exception skips it and shows a
            // parse toast.
            listaCargada = true;
        } catch (Exception e) {
            Toast.makeText(this, StringIds.error_parsing, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Parse data for vouchers that can be purchased.
     *
     * @param response string received from the API
     */
    public void parsearDatosBonos(String response) {
        // Assigned first so that the caller's size check never meets null, even when the reply is
        // not JSON.
        bonosParaComprar = new ArrayList<>();
        try {
            /* principal del response */
            JSONObject dataObject = new JSONObject(response);

            /* datos del bono disponible */
            JSONArray jsonArray = null;

            // Each optional key is read only when present and non-null. For example,
            // {"PermitirComprar":true,"ListaBonos":[a,b]} sets permitirComprar and adds two items
            // while leaving the other flags as they were.
            if (!dataObject.isNull("PermitirComprar")) {
                permitirComprar = dataObject.getBoolean("PermitirComprar");
            }

            if (!dataObject.isNull("PermitirPagarTPV")) {
                permitirPagarTpv = dataObject.getBoolean("PermitirPagarTPV");
            }
            if (!dataObject.isNull("PermitirPagarPaypal")) {
                permitirPagarPaypal = dataObject.getBoolean("PermitirPagarPaypal");
            }
            if (!dataObject.isNull("PermitirPagarCredito")) {
                permitirPagarCredito = dataObject.getBoolean("PermitirPagarCredito");
            }
            if (!dataObject.isNull("PermitirPagosPendientes")) {
                permitirPagosPendientes = dataObject.getBoolean("PermitirPagosPendientes");
            }
            if (!dataObject.isNull("Credito")) {
                credito = dataObject.getDouble("Credito");
            }
            if (!dataObject.isNull("Mensaje")) {
                mensaje = dataObject.getString("Mensaje");
            }

            // Without ListaBonos the list stays empty, but datosCargados still becomes true.
            if (!dataObject.isNull("ListaBonos")) {
                jsonArray = dataObject.getJSONArray("ListaBonos");
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject bonoDisponible = jsonArray.getJSONObject(i);
                    /* objeto de tipo bono disponible */
                    VoucherAmount voucherAmount = new VoucherAmount();
                    voucherAmount.parseJson(bonoDisponible);
                    bonosParaComprar.add(voucherAmount);
                }
            }
            // Once set, nothing in this class sets it back to false.
            datosCargados = true;
        } catch (Exception e) {
            Toast.makeText(this, StringIds.error_parsing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle the buy vouchers button click.
     * It loads the vouchers and shows the dialog or (if already loaded) it just shows the dialog.
     *
     * @param view affected view.
     */
    public void comprarBonos(View view) {
        // datosCargados is only set after bonosParaComprar was assigned, so the size check cannot
        // hit null. The first tap only starts the load. Later taps reopen the overlay, when buying
        // is allowed, or explain why they can't.
        if (datosCargados && comprarSolicitado && permitirComprar && bonosParaComprar.size() > 0) {
            mostrarOverlay();
        } else if (!comprarSolicitado) {
            comprarSolicitado = true;
            // comprarSolicitado is already true here, so taps made while the request is in flight
            // fall through to the toast branches instead of starting a second load.
            cargarBonosParaComprar();
        } else if (!permitirComprar || bonosParaComprar == null || bonosParaComprar.size() <= 0) {
            Toast.makeText(this, getString(StringIds.purchase_not_allowed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(StringIds.no_vouchers_for_sale), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle an specific voucher click.
     * Shows confirmation, pays directly with the only payment method or asks for the payment method.
     *
     * @param clickedItem affected item.
     */
    @Override
    public void onVoucherAmountClick(final VoucherAmount clickedItem) {

        // A zero amount needs no payment method, so a confirmation dialog calls
        // confirmarCompraBono directly.
        if (clickedItem.amount == 0) {
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(StringIds.confirm_purchase))
                    .setPositiveButton(getString(StringIds.accept),
                            (dialog, which) -> confirmarCompraBono(clickedItem, dialog, which))
                    .setNegativeButton(getString(StringIds.cancel),
                            (dialog, which) -> cerrarDialogo(dialog, which))
                    .create().show();
        } else {
            // Options are added in a fixed order: TPV, alternative TPV, PayPal, credit. The
            // alternative TPV depends on the installation config rather than the server flags.
            // Credit is offered only when the balance covers the price; for example, a balance of
            // 10.0 against 12.5 leaves it out.
            List listaPagosPermitidos = new ArrayList();
            if (permitirPagarTpv) {
                listaPagosPermitidos.add(getString(StringIds.payment_tpv));
            }
            if (InstallationState.installationConfig.isSecondaryTpvEnabled()) {
                listaPagosPermitidos.add(getString(StringIds.payment_tpv_alt));
            }
            if (permitirPagarPaypal) {
                listaPagosPermitidos.add(getString(StringIds.payment_paypal));
            }
            if (permitirPagarCredito && credito >= clickedItem.amount) {
                listaPagosPermitidos.add(getString(StringIds.payment_credit));
            }

            final String[] stringArray = (String[]) listaPagosPermitidos.toArray(new String[listaPagosPermitidos.size()]);
            final ArrayAdapter adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, stringArray);
            /* en caso de que la lista solo tenga una opción de pago */
            if (listaPagosPermitidos.size() == 1) {
                loadingBar.setVisibility(View.VISIBLE);
                paymentProgressBar.setVisibility(View.VISIBLE);
                /* con una sola opción de pago se selecciona y procesa directamente */
                String metodoPago = (String) listaPagosPermitidos.get(0);
                // Uses the same mapping as seleccionarMetodoPago, and it must finish before the
                // task runs because pagarBono reads tipoPago.
                if (metodoPago.contains(getString(StringIds.payment_tpv))) {
                    tipoPago = 0;
                }
                if (metodoPago.contains(getString(StringIds.payment_tpv_alt))) {
                    tipoPago = 7;
                }
                if (metodoPago.contains(getString(StringIds.payment_paypal))) {
                    tipoPago = 1;
                }
                if (metodoPago.contains(getString(StringIds.payment_credit))) {
                    tipoPago = 2;
                }
                if (metodoPago.contains(getString(StringIds.payment_other))) {
                    tipoPago = 4;
                }
                /* invocación de pago del bono (por servicio) con el objeto y la url de invocación */
                new ActivityTask(this) {
                    String respuesta;

                    @Override
                    public void prepare() {
                        respuesta = pagarBono(clickedItem);
                    }

                    @Override
                    public void onComplete() {
                        procesarRespuestaPago(respuesta);
                    }
                }.execute();
            } else {
                /* cuando no hay una única opción de pago */

                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(getString(StringIds.choose_payment_method))
                        .setAdapter(adaptador, (dialog1, which) -> seleccionarMetodoPago(stringArray, clickedItem, dialog1, which))
                        .create();
                dialog.show();
                // The selection is applied after show(), since the list view is only populated
                // once the dialog is shown.
                dialog.getListView().setSelection(0);
            }
        }
    }

    /**
     * Handle the return of the TPVActivity.
     * Update the available vouchers list.
     *
     * @param requestCode request code.
     * @param resultCode  result code.
     * @param data        intent that contains the results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request 1001 clears tpvPendiente. Whatever the codes, the list is
        // reloaded and the overlay is hidden afterwards.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                overlayLayout.setVisibility(View.INVISIBLE);
                tpvPendiente = false;
                cargarBonosDisponibles();
            }
        }
        /* siempre cargarBonos (también en caso de error) */
        cargarBonosDisponibles();
        // overlayVisible is reset for any request or result code, so the next back press leaves
        // the screen unless a TPV payment is still pending.
        try {
            overlayVisible = false;
            overlayLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes a pending TPV state first, then an open overlay, and only then the screen
        // itself.
        if (tpvPendiente) {
            overlayLayout.setVisibility(View.GONE);
            tpvPendiente = false;
        } else if (overlayVisible) {
            overlayLayout.setVisibility(View.INVISIBLE);
            overlayVisible = false;
        } else {
            super.onBackPressed();
        }
    }

    public void irTPV(View view) {

    }


    /**
     * Asynchronous task designed to work in the background and obtain the vouchers list for the specified person.
     */
    class CargarBonosTask extends AsyncTask {
        /**
         * The constructor runs on the caller's thread, so the loading bar is shown when the task
         * is created, before it executes.
         */
        public CargarBonosTask() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Sends the request for the available vouchers in the background.
         *
         * @return data received.
         */
        protected String consultarBonosEnSegundoPlano(String... params) {
            // Runs inside doInBackground on a worker thread. params[0] is the single URL passed to
            // execute.
            listaCargada = false;
            /* invocación de lista de bonos por servicio con la url de invocación */
            return HttpUtils.getText(params[0]);

        }

        /**
         * Handle the vouchers data received.
         *
         * @param result received data.
         */
        protected void procesarBonosCargados(String result) {
            // Runs on the UI thread through onPostExecute. A literal "null" reply shows a toast;
            // otherwise the list or the empty message is chosen by size.
            loadingBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(BonosActivity.this, StringIds.error_null_response, Toast.LENGTH_LONG).show();
                } else {
                    parsearBonosDisponibles(result);
                    // parsearBonosDisponibles always assigns the list first, so this size check
                    // runs even after a parse failure and then shows the empty message.
                    if (bonosDisponibles.size() >= 1) {
                        cargarAdaptadorBonosAsync(BonosActivity.this);
                        mostrarListaBonosAsync(BonosActivity.this);
                    } else {
                        mostrarMensajeVacioAsync(BonosActivity.this);
                    }
                }
            } else {
                Toast.makeText(BonosActivity.this, StringIds.error_no_response, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[] as its varargs array, so the array arrives here as a
            // String[] and the cast succeeds.
            return consultarBonosEnSegundoPlano((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            procesarBonosCargados((String) result);
        }
    }
}
