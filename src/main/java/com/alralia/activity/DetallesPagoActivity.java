/*
 * Loads the details of one paid invoice and shows them as a receipt list. onCreate reads idFactura
 * from the intent, builds a GET URL with a per-center secret key and starts ReceiptLoadTask. On
 * the UI thread, the task's result is parsed into a Receipt and a matching array of row view
 * types, and both go to ReceiptAdapter. loaded is set only when that whole parse succeeds.
 */
package com.alralia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ReceiptAdapter;
import app.family.FamilySelectorActivity;
import app.model.LabelPair;
import app.model.PaymentItem;
import app.model.Receipt;
import app.network.HttpUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.util.ArrayList;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetallesPagoActivity extends FamilySelectorActivity {

    private RecyclerView recyclerView;

    ReceiptAdapter receiptAdapter;

    ProgressBar progressBar;
    TextView titleText;
    TextView amountText;
    public int lastPosition = 0;
    String invoiceId;
    /**
     * Reset in onCreate and set true only after the adapter is installed.
     */
    boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityDetallesPago);

        loadFamily();

        recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
        recyclerView.setLayoutManager( new LinearLayoutManager(this));

        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        titleText = (TextView) findViewById(ViewIds.headerText);
        amountText = (TextView) findViewById(ViewIds.amountText);
        // The launching intent must carry extras; a missing idFactura key reads as 0 and is sent
        // as "0".
        invoiceId = Integer.toString(getIntent().getExtras().getInt("idFactura"));
        lastPosition = 0;
        loaded = false;
        // Key scoped to the current center and built from the installation id, as on the other
        // screens that call this API.
        String secretKey = new ApiSecretBuilder( ApiSecretBuilder.KeyScope.EspecificaCentro, this ).buildKey( InstallationState.installationId );

        String[] invoiceUrl = {
                "https://" + InstallationState.installationConfig.getHost() +
                        getString( StringIds.apiPath ) +
                        "Pagos/GetDetallePagoRealizadoXID" +
                        "?idFactura=" + invoiceId +
                        "&idInstalacion=" + InstallationState.installationId +
                        "&secretKey=" + secretKey
        };

        // The request is made only here, so returning to this screen does not reload the receipt.
        new DetallesPagoActivity.ReceiptLoadTask().execute(invoiceUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes shared installation state on every return, without fetching the receipt again.
        InstallationState.init( this );
    }

    /**
     * execute passes the String[] as its varargs array, so the cast in doInBackground holds; the
     * constructor shows the progress bar and must run on the UI thread.
     */
    private class ReceiptLoadTask extends AsyncTask {
        public ReceiptLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestReceipt( String... params ) {
            return HttpUtils.getText( params[0] );
        }

        /**
         * A null result means the request failed, and the literal "null" means an empty answer.
         * Any exception while reading fields or numbers drops the whole receipt and shows the load
         * error toast.
         */
        protected void handleReceipt(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(DetallesPagoActivity.this, DetallesPagoActivity.this.getString(StringIds.emptyResponse), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject receiptJson = new JSONObject(result);
                        Receipt receipt = new Receipt();

                        // The id comes from the intent rather than the response, parsed back from
                        // the string built in onCreate.
                        receipt.invoiceId = Integer.parseInt(invoiceId);
                        receipt.receiptNumber = receiptJson.getString("Recibo");
                        receipt.date = receiptJson.getString("Fecha");
                        receipt.customerCode = receiptJson.getString("CodigoCliente");
                        receipt.vat = receiptJson.getInt("Iva");
                        receipt.taxableBase = receiptJson.getInt("BaseImponible");
                        receipt.concepts = new ArrayList();
                        receipt.taxLines = new ArrayList();

                        JSONArray conceptArray = receiptJson.getJSONArray("ListaConceptos");
                        JSONArray taxArray = receiptJson.getJSONArray("ListaIva");
                        // One view type per adapter row: 0, then 1 per concept, 2, then 3 per tax line, 4
                        int[] itemTypes = new int[conceptArray.length() + taxArray.length() + 3];
                        // With 2 concepts and 1 tax line the array has 6 slots and ends as
                        // [0,1,1,2,3,4]. index always points at the next free slot, so the closing
                        // 4 fills the last slot without another increment.
                        int index = 0;
                        itemTypes[index] = 0;
                        index = index + 1;
                        for (int i = 0; i < conceptArray.length(); i++) {
                            JSONObject conceptJson = conceptArray.getJSONObject(i);
                            LabelPair concept = new LabelPair();
                            // The amount goes into value and the concept label into key.
                            concept.value = conceptJson.getString("Base");
                            concept.key = conceptJson.getString("Concepto");
                            receipt.concepts.add(concept);
                            itemTypes[index] = 1;
                            index = index + 1;
                        }
                        itemTypes[index] = 2;
                        index = index + 1;
                        for (int i = 0; i < taxArray.length(); i++) {
                            JSONObject taxJson = taxArray.getJSONObject(i);
                            PaymentItem taxItem = new PaymentItem();
                            taxItem.subtotal = taxJson.getString("Subtotal");
                            taxItem.base = taxJson.getString("Base");
                            taxItem.vat = taxJson.getString("Iva");
                            taxItem.amount = taxJson.getString("Importe");
                            // Totals are summed by parsing the string fields as floats; one
                            // non-numeric value aborts the receipt through the catch below.
                            receipt.totalBase = receipt.totalBase + Float.parseFloat(taxItem.base);
                            receipt.totalSubtotal = receipt.totalSubtotal + Float.parseFloat(taxItem.subtotal);
                            receipt.totalAmount = receipt.totalAmount + Float.parseFloat(taxItem.amount);
                            receipt.taxLines.add(taxItem);
                            itemTypes[index] = 3;
                            index = index + 1;
                        }
                        itemTypes[index] = 4;
                        // The adapter receives the progress bar together with the receipt and the
                        // row types.
                        receiptAdapter = new ReceiptAdapter(receipt, itemTypes, progressBar);
                        recyclerView.setAdapter(receiptAdapter);
                        loaded = true;
                    } catch (Exception e) {
                        Toast.makeText(DetallesPagoActivity.this, StringIds.errorLoadingReceipt, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(DetallesPagoActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestReceipt((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleReceipt((String) result);
        }
    }
}
