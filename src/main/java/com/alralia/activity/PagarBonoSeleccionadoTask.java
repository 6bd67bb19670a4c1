package com.alralia.activity;

import android.app.Activity;

import app.api.ActivityTask;
import app.model.VoucherAmount;

/**
 * Used after a payment method is picked in the dialog. tipoPago must already be set, because
 * pagarBono reads it.
 */
class PagarBonoSeleccionadoTask extends ActivityTask {
    String respuesta;
    final BonosActivity bonosActivity;
    final VoucherAmount voucherAmount;
    PagarBonoSeleccionadoTask(BonosActivity bonosActivity, Activity activity, VoucherAmount voucherAmount) {
        super(activity);
        this.bonosActivity = bonosActivity;
        this.voucherAmount = voucherAmount;
    }

    @Override
    public void prepare() {
        respuesta = bonosActivity.pagarBono(voucherAmount);
    }

    @Override
    public void onComplete() {
        bonosActivity.procesarRespuestaPago(respuesta);
    }
}
