/*
 * Shows one month at a time of access records for the current person at the configured
 * installation, fetched as JSON from a remote service. onCreate builds a secret key and makes a
 * first request with no month given. The month in the reply's "Fecha" becomes date, which the two
 * arrow handlers move by one month before requesting again. Each request runs in an ActivityTask:
 * performRequest fetches the text in prepare, then onDataLoaded in onComplete updates the month
 * label and either fills the list or shows the empty view.
 */
package com.alralia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.InvoiceAdapter;
import app.api.ActivityTask;
import app.family.FamilySelectorActivity;
import app.network.HttpUtils;
import app.model.TextRecord;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccesosActivity extends FamilySelectorActivity
{

    ListView listView;
    ProgressBar progressBar;
    TextView monthLabel;
    TextView emptyView;

    InvoiceAdapter adapter;

    String secretKey;
    String date;
    public int position = 0;
    boolean loaded = false;


    /**
     * Returns the month before or after date as a new yyyyMM string and leaves date unchanged.
     * Months wrap across years: 202312 forward gives 202401, and 202401 back gives 202312. date
     * must be non-null and start with six digits.
     */
    private String shiftMonth(boolean forward) {
        // The date is kept as yyyyMM
        int m = Integer.parseInt(this.date.substring(4, 6));
        int y = Integer.parseInt(this.date.substring(0, 4));

        if (forward) {
            m++;
        } else {
            m--;
        }
        if (m > 12) {
            m = 1;
            y++;
        } else if (m < 1) {
            m = 12;
            y--;
        }

        // Pads single-digit months so the result stays six characters: y=2024 and m=3 give
        // "202403".
        return y + (m > 9 ? Integer.toString(m) : "0" + m);
    }

    public void updateMonthLabel() {
        // Formats with the first locale of the default locale list, otherwise the device default.
        Locale primary = androidx.core.os.LocaleListCompat.getDefault().size() > 0 ? androidx.core.os.LocaleListCompat.getDefault().get(0) : Locale.getDefault();
        DateFormat format = new SimpleDateFormat("MMMM yyyy", primary);
        int y = Integer.parseInt(this.date.substring(0, 4));
        int m = Integer.parseInt(this.date.substring(4, 6));
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // 202403 becomes new Date(124, 2, 1), the first of March 2024.
        this.monthLabel.setText(format.format(new Date(y - 1900, m - 1, 1)));
    }

    /**
     * Blocks until the reply text arrives, so it is called only from the prepare step of each
     * ActivityTask.
     */
    public String performRequest(String url) {
        return HttpUtils.getText(url);
    }

    /**
     * A null result shows the r0 toast, a literal "null" body shows s2, and any parse failure
     * shows e1. In each of these cases date and the list are left as they were.
     */
    public void onDataLoaded(String result){

        progressBar.setVisibility(View.INVISIBLE);

        if (result != null)
        {

            if (result.equalsIgnoreCase("null")) Toast.makeText(this, StringIds.s2, Toast.LENGTH_LONG).show();
            else
            {
                try
                {
                    JSONObject obj_datos = new JSONObject(result);
                    // The month comes from the server's reply, not from the request, so the next
                    // arrow press shifts from whatever month the server returned.
                    date = obj_datos.getString("Fecha");
                    updateMonthLabel();

                    // org.json's isNull is true both when the key is absent and when it holds JSON
                    // null, and either case shows the empty view.
                    if (obj_datos.isNull("Accesos")) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        populateList(obj_datos.getJSONArray("Accesos"));
                    }

                    // Reached only when the whole reply parsed and rendered without an exception.
                    loaded = true;
                }
                catch(Exception ex) { Toast.makeText(this, StringIds.e1, Toast.LENGTH_LONG).show(); }}
        }
        else Toast.makeText(this, StringIds.r0, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds one TextRecord per array element, with "Nivel" and "Instalacion" optional and empty
     * when absent. An exception stops the loop, but the adapter is created after the catch, so
     * records read before the bad element are still shown.
     */
    public void populateList(JSONArray jsonArray) {
        List<Object> list = new ArrayList<Object>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj_datos = jsonArray.getJSONObject(i);
                TextRecord r = new TextRecord();
                r.value1 = obj_datos.getString("Fecha");
                r.value2 = obj_datos.getString("Hora");
                r.value3 = obj_datos.getString("Mensaje");
                r.value4 = "";
                r.value5 = "";
                if (obj_datos.has("Nivel")) r.value4 = obj_datos.getString("Nivel");
                if (obj_datos.has("Instalacion")) r.value5 = obj_datos.getString("Instalacion");
                list.add(r);
            }
        } catch(Exception ex) { }
        adapter = new InvoiceAdapter(this,list);
        listView.setAdapter(adapter);
    }


    /**
     * Requests the following month. The date field changes only when the reply arrives, so two
     * quick presses both shift from the same month.
     */
    public void derecha(View vista)
    {
        // No month to move from until a reply has given one.
        if (this.date == null) return;

        // This local shadows the date field and only feeds the fecha parameter of the URL.
        final String date = shiftMonth(true);
        final String url =  "https://" + InstallationState.installationConfig.getHost() +
                getString(StringIds.A2) + "Accesos/GetAccesosXPersona?idInstalacion=" + InstallationState.installationConfig.getInstallationId() +
                "&idPersona=" + InstallationState.getChainCode() + "&secretKey=" + secretKey + "&fecha=" + date;

        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The view's context is cast to Activity because the task needs an Activity, not a plain
        // Context.
        new ActivityTask((Activity)vista.getContext())
        {
            String result;
            @Override
            public void prepare()
            {
                result = performRequest(url);
            }

            @Override
            public void onComplete()
            {
                onDataLoaded(result);
            }
        }.execute();

    }


    /**
     * Same as derecha but requests the previous month.
     */
    public void izquierda(View vista) {
        if (this.date == null) return;
        final String date = shiftMonth(false);
        final String url =  "https://" + InstallationState.installationConfig.getHost() +
                getString(StringIds.A2) + "Accesos/GetAccesosXPersona?idInstalacion=" + InstallationState.installationConfig.getInstallationId() +
                "&idPersona=" + InstallationState.getChainCode() + "&secretKey=" + secretKey + "&fecha=" + date;

        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        new ActivityTask((Activity)vista.getContext())
        {
            String result;
            @Override
            public void prepare()
            {
                result = performRequest(url);
            }

            @Override
            public void onComplete()
            {
                onDataLoaded(result);
            }
        }.execute();
    }



    /**
     * Styles the views from the installation config and then starts the first request. That
     * request has no fecha parameter, so date stays null until a reply sets it, and the arrow
     * handlers do nothing before that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.a);
        loadFamily();

        setTitle(InstallationState.installationConfig.getAppName());
        listView = (ListView)     findViewById(ViewIds.j3);
        progressBar = (ProgressBar)  findViewById(ViewIds.q4);
        monthLabel = (TextView) findViewById(ViewIds.B1);
        emptyView = (TextView) findViewById(ViewIds.T3);

        findViewById(ViewIds.h0).setBackground(AppUtils.loadIcon(9, getResources(), getApplicationContext()));
        findViewById(ViewIds.l2).setBackground(AppUtils.loadIcon(10, getResources(), getApplicationContext()));

        ((TextView) findViewById(ViewIds.L2)).setTextColor(InstallationState.installationConfig.getTextColor()); findViewById(ViewIds.L2).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        ((TextView) findViewById(ViewIds.C1)).setTextColor(InstallationState.installationConfig.getTextColor()); findViewById(ViewIds.C1).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        ((TextView) findViewById(ViewIds.N2)).setTextColor(InstallationState.installationConfig.getTextColor()); findViewById(ViewIds.N2).setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        monthLabel.setTextColor(InstallationState.installationConfig.getTextColor());  monthLabel.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
        // The empty view swaps the configured colours, using the background colour for text and
        // the text colour for background, unlike the other labels.
        emptyView.setTextColor(InstallationState.installationConfig.getBackgroundColor());  emptyView.setBackgroundColor(InstallationState.installationConfig.getTextColor());


        ((ImageView)  findViewById(ViewIds.K2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView)  findViewById(ViewIds.K2)).setImageDrawable(AppUtils.loadIcon(113, getResources(), getApplicationContext()));

        ((ImageView)  findViewById(ViewIds.M2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView)  findViewById(ViewIds.M2)).setImageDrawable(AppUtils.loadIcon(114, getResources(), getApplicationContext()));


        this.position = 0;
        this.loaded = false;

        // The key is scoped to the installation ID and is sent in every request URL, so it must be
        // built before any URL is.
        secretKey = (new ApiSecretBuilder (ApiSecretBuilder.KeyScope.EspecificaCentro, this)).buildKey(InstallationState.installationConfig.getInstallationId());

        final String url =  "https://" + InstallationState.installationConfig.getHost() +
                getString(StringIds.A2) + "Accesos/GetAccesosXPersona?idInstalacion=" + InstallationState.installationConfig.getInstallationId() +
                "&idPersona=" + InstallationState.getChainCode() + "&secretKey=" + secretKey;

        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        new ActivityTask(this)
        {
            String result;
            @Override
            public void prepare()
            {
                result = performRequest(url);
            }

            @Override
            public void onComplete()
            {
                onDataLoaded(result);
            }
        }.execute();
    }



    @Override
    public void onResume()
    {
        super.onResume();
        // Reinitialises the shared InstallationState on every resume, which covers both the first
        // start and returns from other screens.
        InstallationState.init(this);
    }
}
