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
 * Pagos de la persona: los pendientes y los realizados. Tocar un pago realizado abre su recibo
 * (DetallesPagoActivity); los pendientes marcados se pagan con tarjeta (TPVActivity).
 */
public class PagosActivity extends FamilySelectorActivity {

    RecyclerView paymentsList;
    RecyclerView pendingList;
    TextView pendingTitle;
    TextView emptyText;
    ProgressBar progressBar;
    View payButton;

    PaymentsAdapter paymentsAdapter;
    SelectableListAdapter pendingAdapter;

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
        pendingTitle = (TextView) findViewById(ViewIds.pendingTitle);
        emptyText = (TextView) findViewById(ViewIds.emptyText);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        payButton = findViewById(ViewIds.payPendingButton);
        loadPayments();
    }

    private void loadPayments() {
        String secretKey = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this).buildKey(InstallationState.installationId);

        String[] paymentsUrl = {
                "https://" + InstallationState.installationConfig.getHost() +
                        getString(StringIds.apiPath) +
                        "Pagos/GetPagosXPersona" +
                        "?idInstalacion=" + InstallationState.installationId +
                        "&idPersona=" + InstallationState.getChainCode() +
                        "&secretKey=" + secretKey
        };

        new PagosActivity.PaymentsLoadTask().execute(paymentsUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        InstallationState.init(this);
    }

    /** Pays the checked pending payments by card; TPVActivity reads their ids from IdsMovimientos. */
    public void pagar(View v) {
        StringBuilder ids = new StringBuilder();
        for (Object item : pendingAdapter.getSelectedItems())
            ids.append(ids.length() > 0 ? "," : "").append(((ListItem) item).getId());
        Intent intent = new Intent(this, TPVActivity.class);
        intent.putExtra("tipoDePago", 0);
        intent.putExtra("pagoViene", 0);
        intent.putExtra("IdsMovimientos", ids.toString());
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK)
            loadPayments();
    }

    private class PaymentsLoadTask extends AsyncTask {
        public PaymentsLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String requestPayments(String... params) {
            return HttpUtils.getText(params[0]);
        }

        protected void handlePayments(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(PagosActivity.this, PagosActivity.this.getString(StringIds.emptyResponse), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONObject paymentsJson = new JSONObject(result);
                        JsonParser parser = new JsonParser();
                        // Pagos realizados: ID, Importe, FC, Fecha. Pagos pendientes: Fecha, Nombre, Descripcion.
                        List payments = parser.parseMovements(paymentsJson.getJSONArray("PagosRealizados"));
                        List pending = parser.parseRecords(paymentsJson.getJSONArray("PagosPendientes"));

                        if (pending.size() > 0) {
                            pendingAdapter = new SelectableListAdapter(PagosActivity.this, pending);
                            pendingAdapter.setListener((anySelected, item) -> payButton.setVisibility(anySelected ? View.VISIBLE : View.GONE));
                            pendingList.setAdapter(pendingAdapter);
                            pendingTitle.setVisibility(View.VISIBLE);
                            pendingList.setVisibility(View.VISIBLE);
                        } else {
                            pendingTitle.setVisibility(View.GONE);
                            pendingList.setVisibility(View.GONE);
                        }
                        payButton.setVisibility(View.GONE);

                        paymentsAdapter = new PaymentsAdapter(PagosActivity.this, payments);
                        paymentsList.setAdapter(paymentsAdapter);
                        emptyText.setVisibility(payments.size() > 0 ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        Toast.makeText(PagosActivity.this, StringIds.pagos_error, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(PagosActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestPayments((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePayments((String) result);
        }
    }
}
