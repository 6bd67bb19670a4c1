package com.alralia.activity.QR;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.data.Choice;

/**
 * Personal access QR of the selected family member, opened from QRCodeEntradas when the server
 * says mostrarQRPersonal. The code is built and refreshed as in QRCodeUnico, whose payload carries
 * InstallationState.getChainCode(), the selected member. Unlike QRCodeUnico it shows the family
 * selector, and choosing another member goes back to that member's QRCodeEntradas.
 */
public class QRCode extends QRCodeUnico {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFamily();
    }

    @Override
    public void onItemClick(Choice dropDownItem) {
        progressBar.setVisibility(View.VISIBLE);
        selectMember(dropDownItem);
        prefsEditor.putBoolean("VistaQRCambioFamiliares", true);
        prefsEditor.apply();
        Intent detallesQR = new Intent(this, QRCodeEntradas.class);
        detallesQR.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detallesQR);
        finish();
    }
}
