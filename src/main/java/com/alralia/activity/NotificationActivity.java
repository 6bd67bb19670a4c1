package com.alralia.activity;

import android.os.Bundle;
import android.widget.TextView;

import app.family.FamilySelectorActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * Shows a custom push notification ("tipo" = "Personalizada") the member tapped. The launcher
 * passes on all the notification's data extras: "titulo" and "mensaje" are shown.
 */
public class NotificationActivity extends FamilySelectorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_notification);
        setupView("", true, false);

        ((TextView) findViewById(ViewIds.notificationTitle)).setText(getIntent().getStringExtra("titulo"));
        ((TextView) findViewById(ViewIds.notificationMessage)).setText(getIntent().getStringExtra("mensaje"));
    }
}
