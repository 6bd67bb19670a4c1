/*
 * Shows a QR code built on the device from installation data, the current GMT time, the last
 * location fix and the Android id, and redraws it on a timer. When the configuration requires
 * location, onCreate checks permission and location services and asks LocationFinder for a fix;
 * otherwise it posts refreshTask at once. locationCallback stores the fix and posts refreshTask,
 * which leads to startRefresh. With auto-refresh enabled, startRefresh hands off to
 * scheduleRefresh and ProgressTickTask, which redraw the code every ten seconds. An options dialog
 * offers a web page, a reload, a last-access query through AccessCheckTask, and the street address
 * of the stored fix.
 */
package com.alralia.activity.QR;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.LocaleListCompat;

import app.api.ApiClient;
import app.api.LocationFinder;
import app.family.FamilySelectorActivity;
import app.network.DeviceUtils;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONObject;

public class QRCodeUnico extends FamilySelectorActivity {
    Button settingsButton, optionsButton;
    /**
     * Last fix stored by locationCallback. A value of 0,0 means no fix yet: refreshTask and
     * updateQrCode then ask LocationFinder again, and updateQrCode writes a 0 coordinate as an
     * empty field.
     */
    double longitude, latitude;
    Handler handler;
    /**
     * Replaced by each scheduleRefresh call. It is cancelled by ProgressTickTask when the bar is
     * full and by onDestroy.
     */
    Timer timer;
    ProgressBar progressBar;
    LinearProgressIndicator progressIndicator;
    ImageView qrImage;
    LinearLayout permissionLayout, contentLayout;
    Runnable refreshTask;
    /**
     * Set to this in onCreate. The dialogs and the permission request are built on it, so it must
     * be assigned before any of them runs.
     */
    Context activityContext;
    SharedPreferences.Editor prefsEditor;
    /**
     * locationRequired comes from the installation configuration and gates every location step
     * before the code is drawn.
     */
    Boolean airplaneMode, locationRequired;
    /**
     * On a fix, the callback stores the coordinates and posts refreshTask, which now passes its
     * 0,0 check and calls startRefresh. A null location shows a dialog the back key cannot
     * dismiss: the user either opens a maps app to get a fix or returns to the menu.
     */
    public LocationFinder.LocationCallback locationCallback = new LocationFinder.LocationCallback() {
        @Override
        public void onLocationFound(Location location) {
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                Log.i("LOCATION", "Longitude" + longitude
                        + ", Latitude" + latitude);
                // handler was created on the main thread in onCreate, so refreshTask and
                // startRefresh run there and may touch the views.
                handler.post(refreshTask);
            } else {
                /*
                 * No se pudo geolocalizar. Se pregunta si quiere pedir el QR o más tarde -
                 * Pedirlo: se abre Google Maps - No hacerlo: se vuelve al menú
                 */
                AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                        .setMessage(getString(StringIds.location_not_found))
                        .setCancelable(false)
                        .setPositiveButton(getString(StringIds.dialog_yes), (dialog, which) -> {
                            // Any app that handles the URL can open it. setPackage pins Google
                            // Maps only when AppUtils reports it installed, so the intent still
                            // resolves without it.
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));

                            if (AppUtils.isGoogleMapsInstalled(activityContext)) {
                                mapIntent.setPackage("com.google.android.apps.maps");
                            }
                            startActivity(mapIntent);
                        })
                        .setNegativeButton(getString(StringIds.dialog_no), (dialog, which) -> {
                            dialog.cancel();
                            Intent intent = new Intent(getApplicationContext(), MenuCenterActivity.class);
                            startActivity(intent);
                            finish();
                        }).create();
                alertDialog.show();
            }
        }
    };

    /**
     * Reverse-geocodes with the first locale of the user's list, or Locale.getDefault when the
     * list is empty, and asks for at most one result. It returns that result's first address line,
     * or an empty string when nothing is found or geocoding throws. Geocoder.getFromLocation
     * blocks the calling thread while it looks up.
     */
    private String getAddress(double lat, double lng) {
        StringBuilder result = new StringBuilder();
        try {
            Locale locale = Locale.getDefault();
            if (LocaleListCompat.getDefault().size() > 0) {
                locale = LocaleListCompat.getDefault().get(0);
            }
            Geocoder gc = new Geocoder(getApplicationContext(), locale);
            List<Address> addresses = gc.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                result.append(address.getAddressLine(0));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.e("tag", message);
        }
        return result.toString();
    }

    /**
     * The set that onCreate, refreshTask and onActivityResult check with AppUtils.hasPermissions
     * before they use location.
     */
    String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!InstallationState.installationConfig.isScreenshotAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); // Evita captura de pantalla.
        setContentView(LayoutIds.qr_unico);
        airplaneMode = false;
        // The extra is optional; without it airplaneMode stays false.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("modoAvion"))
            airplaneMode = getIntent().getExtras().getBoolean("modoAvion");
        locationRequired = InstallationState.installationConfig.isLocationRequired();

        setupView("", true, false);

        prefsEditor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
        activityContext = this;
        /* Elementos de la vista */
        qrImage = findViewById(ViewIds.qr_Image);
        progressBar = findViewById(ViewIds.idPBLoading);
        permissionLayout = findViewById(ViewIds.permisoUbicacion);
        contentLayout = findViewById(ViewIds.contenidoUbicacion);
        settingsButton = findViewById(ViewIds.b_ajustes_localizacion);
        optionsButton = findViewById(ViewIds.button_more);
        progressIndicator = findViewById(ViewIds.determinate_progress_indicator);

        findViewById(ViewIds.fondoSuperiorQR).setBackgroundTintList(ColorStateList.valueOf(InstallationState.installationConfig.getPrimaryColor()));
        ((TextView) findViewById(ViewIds.AppNombre)).setTextColor(InstallationState.installationConfig.getPrimaryColor());

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // The eight values are x,y radius pairs for the four corners, so every corner gets a
        // 40-pixel radius.
        gd.setCornerRadii(new float[]{40, 40, 40, 40, 40, 40, 40, 40});
        gd.setColor(InstallationState.installationConfig.getPrimaryColor());

        optionsButton.setBackground(gd);
        optionsButton.setTextColor(InstallationState.installationConfig.getPrimaryTextColor());

        settingsButton.setOnClickListener(this::openAppSettings);
        optionsButton.setOnClickListener(this::onOptionsButton);

        // The spinner stays until startRefresh hides it, or until a denied permission does.
        progressBar.setVisibility(View.VISIBLE);

        /* Preparamos el task */
        handler = new Handler();
        // Decides what is still missing before the code can be drawn. Without permission it asks
        // again. With permission but coordinates still 0,0, it asks LocationFinder, whose callback
        // posts this task again. Otherwise, or when location is not required, it starts the
        // refresh.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (locationRequired) {
                    if (!AppUtils.hasPermissions(getApplicationContext(), locationPermissions))
                        AppUtils.checkLocationPermission((Activity) activityContext);
                    else if (longitude == 0 && latitude == 0) { // Si no tiene coordenadas volvemos a preguntar
                        // Removing every pending post of this handler means only the location
                        // callback brings the task back, and earlier posts do not run as well.
                        handler.removeCallbacksAndMessages(null);
                        new LocationFinder().requestLocation(getApplicationContext(), locationCallback);
                    } else
                        startRefresh();
                } else
                    startRefresh();
            }
        };

        // Prueba a obtener la localización a ver si funciona
        if (locationRequired) {
            // With location required, nothing is drawn here. A permission request ends in
            // onRequestPermissionsResult, a fix ends in locationCallback, and disabled location
            // services end in the checkLocationEnabled dialog.
            if (!AppUtils.hasPermissions(getApplicationContext(), locationPermissions))
                AppUtils.checkLocationPermission((Activity) activityContext);
            else {
                if (checkLocationEnabled()) {
                    new LocationFinder().requestLocation(getApplicationContext(), locationCallback);
                }
            }
        } else {
            /* Inicia el task */
            handler.post(refreshTask);
        }
    }

    /**
     * Request code 101 routes the return from the app's system settings page to onActivityResult,
     * which repeats the permission and location checks.
     */
    private void openAppSettings(View view) {
        startActivityForResult(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())), 101);
    }

    private void onOptionsButton(View view) {
        showDialogOpciones(view);
    }

    /**
     * Pairs each requested permission with its result by position. Content and refresh start only
     * when both coarse and fine location map to PERMISSION_GRANTED. A permission missing from the
     * request maps to null, fails that test, and leaves the permission panel with its settings
     * button showing. startRefresh runs at once, possibly before any fix; updateQrCode then asks
     * for a location and draws with empty coordinates until the callback posts refreshTask.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Integer> perms = new HashMap<>();
        int i = 0;
        for (String permission : permissions) {
            perms.put(permission, grantResults[i++]);
        }
        // Objects.equals compares the boxed values, so a null entry gives false instead of failing
        // on unboxing.
        if (Objects.equals(perms.get(Manifest.permission.ACCESS_COARSE_LOCATION), PackageManager.PERMISSION_GRANTED) &&
                Objects.equals(perms.get(Manifest.permission.ACCESS_FINE_LOCATION), PackageManager.PERMISSION_GRANTED)) {
            contentLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
            startRefresh();
        } else {
            Toast.makeText(this, getString(StringIds.location_permission_denied), Toast.LENGTH_LONG).show();
            contentLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both panels are hidden until the checks below decide which one to show.
        if (requestCode == 101) {
            contentLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.GONE);
            if (locationRequired) {
                if (!AppUtils.hasPermissions(this, locationPermissions)) { // No tiene permisos de ubicación y hay que pedírselos
                    AppUtils.checkLocationPermission(this);
                } else {
                    if (checkLocationEnabled()) {
                        // True shows the content and draws the code at once, with coordinates that
                        // may still be 0 until the callback posts refreshTask. That later
                        // startRefresh goes through scheduleRefresh, which cancels the running
                        // timer, so the cycles do not stack. False closes the screen.
                        if (new LocationFinder().requestLocation(getApplicationContext(), locationCallback)) {
                            contentLayout.setVisibility(View.VISIBLE);
                            startRefresh();
                        } else {
                            Toast.makeText(getApplicationContext(), "No ha podido geolocalizarse", Toast.LENGTH_LONG).show();
                            finish();

                        }
                    }
                }
            } else { // No necesitamos la ubicación
                contentLayout.setVisibility(View.VISIBLE);
                startRefresh();
            }
        }
    }

    /**
     * Joins, in a fixed order and separated by pipes: the literal TAG2, the installation id, the
     * center id or an empty field, the chain code, a timestamp to the second, latitude, longitude
     * and the Android id, with a trailing pipe. DeviceUtils.checksumHex of that text is appended,
     * and the whole string is rendered as a square bitmap.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateQrCode() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // TimeZone.getTimeZone falls back to GMT for any ID it does not recognise, so the
        // timestamp is in GMT either way.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

        String android_id = DeviceUtils.getAndroidId(activityContext);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        // This only starts a request; the code below is still drawn with the current 0 values, and
        // the callback redraws it later.
        if (locationRequired && (latitude == 0 && longitude == 0)) // Si no ha conseguido la geolocalización, intentará de nuevo obtenerla
            new LocationFinder().requestLocation(getApplicationContext(), locationCallback);

        String qr = "TAG2|" + InstallationState.installationId +
                "|" + (InstallationState.installationConfig.hasCenterId() ? InstallationState.installationConfig.getCenterId() : "") +
                "|" + InstallationState.getChainCode() +
                "|" + sdf.format(new Date()) +
                "|" + (latitude != 0 ? String.format(Locale.US, "%.7f", latitude) : "") +
                "|" + (longitude != 0 ? String.format(Locale.US, "%.7f", longitude) : "") +
                "|" + android_id +
                "|";
        try {
            // Each side is half of heightPixels, e.g. 1000 px on a 2000-pixel-tall display. If
            // rendering throws, the previous image stays.
            Bitmap bitmap = net.glxn.qrgen.android.QRCode.from(qr + DeviceUtils.checksumHex(qr)).withSize(height / 2, height / 2).bitmap();
            qrImage.setImageBitmap(bitmap);
            qrImage.setAdjustViewBounds(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws one code and hides the spinner. Only when auto-refresh is configured does it show the
     * indicator and start a 10-second cycle of 250 ms ticks. ProgressTickTask starts from the
     * indicator's current value, so a call in mid-cycle resumes from where the bar stands instead
     * of from 0.
     */
    public void startRefresh() {
        updateQrCode();
        progressBar.setVisibility(View.INVISIBLE);
        progressIndicator.setVisibility(View.GONE);
        if (InstallationState.installationConfig.isAutoRefreshEnabled()) {
            progressIndicator.setVisibility(View.VISIBLE);
            progressIndicator.setIndicatorColor(InstallationState.installationConfig.getPrimaryColor());
            scheduleRefresh(10, 250);
        }
    }

    /**
     * Any running timer is cancelled first so repeated calls do not stack cycles. A cancelled
     * Timer cannot be reused, hence the new one. The first tick runs immediately. Once the screen
     * is destroyed no cycle starts.
     */
    public void scheduleRefresh(int seconds, long ms_period) {
        if (isDestroyed())
            return;
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // ProgressTickTask sizes each step from the same period it runs at, so a full bar always
        // takes the given number of seconds.
        timer.scheduleAtFixedRate(new ProgressTickTask(this, seconds, ms_period), 0, ms_period);
    }

    /**
     * The refresh cycle stops with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. With both off, it shows
     * a dialog the back key cannot dismiss, offering location settings or a return to the menu,
     * and returns false so callers skip requestLocation.
     */
    public boolean checkLocationEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(activityContext)
                    .setMessage(getString(StringIds.location_services_disabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(StringIds.dialog_yes), (dialog, which) -> {
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(settingsIntent);
                    })
                    .setNegativeButton(getString(StringIds.dialog_no), (dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), MenuCenterActivity.class);
                        startActivity(intent);
                        finish();
                    }).create().show();
            return false;
        }
        return true;
    }

    /**
     * Builds the list each time it opens. The web entry appears only when the URL is neither empty
     * nor the text "null"; reload and cancel always appear; last access appears only with a
     * network; location only when it is required. Because positions shift with the list, the click
     * handler matches the chosen label by its text.
     */
    public void showDialogOpciones(View view) {
        List<String> arrayList = new ArrayList<>();
        if (!Objects.equals(InstallationState.installationConfig.getWebUrl(), "") && !Objects.equals(InstallationState.installationConfig.getWebUrl(), "null")) {
            arrayList.add(getString(StringIds.option_web));
        }
        arrayList.add(getString(StringIds.option_reload));

        if (DeviceUtils.isNetworkAvailable(activityContext))
            arrayList.add(getString(StringIds.option_last_access));
        if (locationRequired)
            arrayList.add(getString(StringIds.option_location));
        arrayList.add(getString(StringIds.option_cancel));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccione una opción").setItems(arrayList.toArray(new String[0]), (dialog, opcion) -> {
            if (arrayList.get(opcion).contains(getString(StringIds.web_option_key))) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("tipoRedireccion", 2);
                intent.putExtra("ir", InstallationState.installationConfig.getWebUrl());
                startActivity(intent);
                finish();
            } else if (arrayList.get(opcion).contains(getString(StringIds.option_reload))) {
                // Relaunches with the same intent, so extras such as modoAvion carry over and
                // onCreate runs from scratch.
                finish();
                startActivity(getIntent());
            } else if (arrayList.get(opcion).contains(getString(StringIds.option_last_access))) {
                progressBar.setVisibility(View.VISIBLE);
                // The spinner stays until AccessCheckTask's showResult hides it. The installation
                // id and chain code travel as query parameters.
                new AccessCheckTask().execute(new String[]{"https://" + getString(StringIds.api_host) + "/api/access/last?installationid=" + InstallationState.installationId + "&personid=" + InstallationState.getChainCode()});
            } else if (arrayList.get(opcion).contains(getString(StringIds.option_location))) {
                dialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                // getAddress blocks here on the UI thread until the geocoder answers; with no fix
                // yet it is asked about 0,0.
                String informacion = getAddress(latitude, longitude);
                new AlertDialog.Builder(this).setTitle(getString(StringIds.location_dialog_title)).setMessage(informacion).setPositiveButton(getString(StringIds.location_dialog_button), (dialog2, which) -> dialog2.dismiss()).create().show();
                progressBar.setVisibility(View.INVISIBLE);
            } else
                dialog.dismiss();

        }).create().show();
    }

    /**
     * Runs the last-access GET off the UI thread and reports the outcome on it. It is a raw
     * AsyncTask, so its parameters and result are cast to String[] and String.
     */
    class AccessCheckTask extends AsyncTask {
        AlertDialog.Builder dialogBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the request, so showResult can show the dialog once
            // the reply arrives.
            dialogBuilder = new AlertDialog.Builder(activityContext);
        }

        @Override
        protected String doInBackground(Object[] params) {
            return fetchAccessInfo((String[]) params);
        }

        protected String fetchAccessInfo(String... params) {
            return ApiClient.get(params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        /**
         * A null response means no reply and gets a connection toast; the literals null or ko get
         * a query-error toast. Otherwise the JSON code field decides. Only code 10 with a
         * result.fecha dated today shows the server's mensaje as the title, with fecha and hora as
         * the body. Code 80, any other code, or an empty or older date show the no-recent-access
         * texts. Any parsing error is only logged, so no dialog appears.
         */
        @SuppressLint("SimpleDateFormat")
        protected void showResult(String response) {
            progressBar.setVisibility(View.GONE);
            qrImage.setVisibility(View.VISIBLE);
            if (response != null) {
                if (!response.equalsIgnoreCase("null") && !response.equalsIgnoreCase("ko")) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        int codigo = responseObject.getInt("code");
                        String mensaje;
                        String titulo;
                        switch (codigo) {
                            case 10:
                                Date fecha;
                                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                                if (!TextUtils.isEmpty(responseObject.getJSONObject("result").getString("fecha")) && !responseObject.getJSONObject("result").getString("fecha").equals("null")) {
                                    fecha = format.parse(responseObject.getJSONObject("result").getString("fecha"));
                                } else {
                                    fecha = null;
                                }
                                // Both dates pass through the same dd/MM/yyyy format, so only the
                                // day is compared and an access at any time earlier today counts.
                                if (fecha != null && format.format(fecha).equals(format.format(new Date()))) {
                                    mensaje = responseObject.getJSONObject("result").getString("mensaje");
                                    titulo = responseObject.getJSONObject("result").getString("fecha") + " " + (responseObject.getJSONObject("result").getString("hora"));
                                } else {
                                    mensaje = getString(StringIds.no_recent_access);
                                    titulo = getString(StringIds.no_recent_access_detail);
                                }
                                break;
                            case 80:
                                mensaje = getString(StringIds.no_recent_access);
                                titulo = getString(StringIds.no_recent_access_detail);
                                break;
                            default:
                                mensaje = getString(StringIds.no_recent_access);
                                titulo = getString(StringIds.no_recent_access_detail);
                                break;
                        }
                        dialogBuilder.setTitle(mensaje).setMessage(titulo).setCancelable(false).setPositiveButton(getString(StringIds.access_dialog_button), (dialog, which) -> dialog.dismiss()
                        ).create().show();
                    } catch (Exception ex) {
                        Log.wtf("QR", ex.toString());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(StringIds.access_query_error), Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(getApplicationContext(), StringIds.connection_error, Toast.LENGTH_LONG).show();
        }
    }
}
