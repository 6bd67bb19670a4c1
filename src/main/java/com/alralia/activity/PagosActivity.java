/*
 * Loads the member's payments from the server in the background and fills three lists: pending
 * payments and charge notes, both with checkable rows, and payments already made. Checking a row
 * in either checkable list shows the pay button. pagar sends the checked ids to the card screen,
 * and when that screen returns RESULT_OK the whole list is fetched again, which rebuilds every
 * adapter and clears the selection. The request runs off the main thread and its result is handled
 * on the main thread.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PaymentsAdapter;
import app.adapter.SelectableListAdapter;
import app.family.FamilySelectorActivity;
import app.model.ListItem;
import app.network.HttpUtils;
import app.network.JsonParser;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.util.List;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONObject;

/**
 * Pagos de la persona: los pendientes, las notas de cargo y los realizados. Tocar un pago realizado
 * abre su recibo (DetallesPagoActivity); los pendientes o las notas de cargo marcados se pagan con
 * tarjeta (TPVActivity).
 */
public class PagosActivity extends FamilySelectorActivity {

    RecyclerView paymentsList;
    RecyclerView pendingList;
    RecyclerView chargeNotesList;
    TextView pendingTitle;
    TextView emptyText;
    ProgressBar progressBar;
    View payButton;

    /**
     * Rebuilt on every successful load; pendingAdapter and chargeNotesAdapter stay null until the
     * first response has been parsed.
     */
    PaymentsAdapter paymentsAdapter;
    SelectableListAdapter pendingAdapter;
    SelectableListAdapter chargeNotesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_pagos);

        loadFamily();
        setTitle(InstallationState.installationConfig.getCenterName());

        paymentsList = (RecyclerView) findViewById(ViewIds.paymentsList);
        paymentsList.setLayoutManager(new LinearLayoutManager(this));
        pendingList = (RecyclerView) findViewById(ViewIds.pendingList);
        pendingList.setLayoutManager(new LinearLayoutManager(this));
        chargeNotesList = (RecyclerView) findViewById(ViewIds.chargeNotesList);
        chargeNotesList.setLayoutManager(new LinearLayoutManager(this));
        pendingTitle = (TextView) findViewById(ViewIds.pendingTitle);
        emptyText = (TextView) findViewById(ViewIds.emptyText);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        payButton = findViewById(ViewIds.payPendingButton);
        // The task constructor uses progressBar, so this first fetch must come after the
        // findViewById lines.
        loadPayments();
    }

    private void loadPayments() {
        // The center-scoped key is built from the same installation id that goes into
        // idInstalacion below.
        String secretKey = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this).buildKey(InstallationState.installationId);

        // A one-element array, because the task reads the URL as params[0].
        String[] paymentsUrl = {
                "https://" + InstallationState.installationConfig.getHost() +
                        getString(StringIds.apiPath) +
                        "Pagos/GetPagosXPersona" +
                        "?idInstalacion=" + InstallationState.installationId +
                        "&idPersona=" + InstallationState.getChainCode() +
                        "&secretKey=" + secretKey
        };

        // A new task each time, since an AsyncTask instance can be executed only once.
        new PagosActivity.PaymentsLoadTask().execute(paymentsUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        InstallationState.init(this);
    }

    /**
     * Pays the checked pending payments or charge notes by card; TPVActivity reads their ids from
     * IdsMovimientos, or, when that is empty, from IdsNotasDeCargo.
     */
    public void pagar(View v) {
        Intent intent = new Intent(this, TPVActivity.class);
        intent.putExtra("tipoDePago", 0);
        intent.putExtra("pagoViene", 0);
        // Both id lists are always sent; either is the empty string when nothing in that list is
        // checked.
        intent.putExtra("IdsMovimientos", ids(pendingAdapter));
        intent.putExtra("IdsNotasDeCargo", ids(chargeNotesAdapter));
        startActivityForResult(intent, 1001);
    }

    private static String ids(SelectableListAdapter adapter) {
        // Joins the ids of the checked rows with commas and no spaces, e.g. rows with ids 12 and
        // 15 give 12,15; no checked rows give an empty string.
        StringBuilder ids = new StringBuilder();
        for (Object item : adapter.getSelectedItems())
            ids.append(ids.length() > 0 ? "," : "").append(((ListItem) item).getId());
        return ids.toString();
    }

    /** The pay button shows while a pending payment or a charge note is checked. */
    private void onSelectionChanged() {
        // Both adapters are read on each change, so unchecking the last row in one list keeps the
        // button while the other list still has a checked row.
        payButton.setVisibility(pendingAdapter.getSelectedItems().isEmpty() && chargeNotesAdapter.getSelectedItems().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed payment leaves the lists as they are; only RESULT_OK starts a new
        // fetch.
        if (requestCode == 1001 && resultCode == RESULT_OK)
            loadPayments();
    }

    /**
     * Raw AsyncTask: the URL goes in as Object[] and the response text comes back as Object, cast
     * back in doInBackground and onPostExecute.
     */
    private class PaymentsLoadTask extends AsyncTask {
        public PaymentsLoadTask() {
            // Runs on the thread that creates the task, here the main thread, so the spinner shows
            // before the request starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestPayments(String... params) {
            // Runs on the background thread; handlePayments treats a null return as a connection
            // error.
            return HttpUtils.getText(params[0]);
        }

        protected void handlePayments(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // A body reading null, in any letter case, only shows the emptyResponse toast, and
                // the lists keep their previous contents.
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(PagosActivity.this, PagosActivity.this.getString(StringIds.emptyResponse), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject paymentsJson = new JSONObject(result);
                        JsonParser parser = new JsonParser();
                        // Pagos realizados: ID, Importe, FC, Fecha. Pagos pendientes y notas de cargo: ID, Fecha, Nombre, Descripcion.
                        List payments = parser.parseMovements(paymentsJson.getJSONArray("PagosRealizados"));
                        List pending = parser.parseRecords(paymentsJson.getJSONArray("PagosPendientes"));
                        List notes = parser.parseRecords(paymentsJson.getJSONArray("NotasDeCargo"));

                        // New adapters replace the old ones, so any earlier selection is dropped;
                        // the listeners ignore their arguments and recompute the button from both
                        // adapters.
                        pendingAdapter = new SelectableListAdapter(PagosActivity.this, pending);
                        pendingAdapter.setListener((anySelected, item) -> onSelectionChanged());
                        pendingList.setAdapter(pendingAdapter);
                        chargeNotesAdapter = new SelectableListAdapter(PagosActivity.this, notes);
                        chargeNotesAdapter.setListener((anySelected, item) -> onSelectionChanged());
                        chargeNotesList.setAdapter(chargeNotesAdapter);
                        // The shared title shows if either list has rows, e.g. 0 pending and 2
                        // charge notes show the title and the notes list but hide the pending
                        // list.
                        pendingTitle.setVisibility(pending.size() + notes.size() > 0 ? View.VISIBLE : View.GONE);
                        pendingList.setVisibility(pending.size() > 0 ? View.VISIBLE : View.GONE);
                        chargeNotesList.setVisibility(notes.size() > 0 ? View.VISIBLE : View.GONE);
                        payButton.setVisibility(View.GONE);

                        paymentsAdapter = new PaymentsAdapter(PagosActivity.this, payments);
                        paymentsList.setAdapter(paymentsAdapter);
                        emptyText.setVisibility(payments.size() > 0 ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        // Any exception while parsing or building the lists, such as a missing
                        // PagosPendientes array, ends in this toast.
                        Toast.makeText(PagosActivity.this, StringIds.pagos_error, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(PagosActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs call in loadPayments passes the String[] itself, so this cast succeeds.
            return requestPayments((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePayments((String) result);
        }
    }
}
