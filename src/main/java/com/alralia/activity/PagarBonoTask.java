/*
 * Runs the zero-amount purchase. prepare calls pagarBono for the stored voucher and keeps the
 * reply, and onComplete hands that reply to procesarRespuestaPago. confirmarCompraBono sets
 * tipoPago to 5 before creating the task.
 */
package com.alralia.activity;

import android.app.Activity;

import app.api.ActivityTask;
import app.model.VoucherAmount;

class PagarBonoTask extends ActivityTask {
    String respuesta;
    final BonosActivity bonosActivity;
    final VoucherAmount voucherAmount;

    PagarBonoTask(BonosActivity bonosActivity, Activity activity, VoucherAmount voucherAmount) {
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
