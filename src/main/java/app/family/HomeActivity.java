/*
 * Base home screen that applies installation settings and lists the facilities a user can pick.
 * onCreate reads the static InstallationState configuration and styles the navigation buttons and
 * the three main buttons: colours, labels, icon size and which side each icon sits on.
 * onPostResume animates those buttons in and hides the ones the configuration does not support.
 * CentrosLoadTask turns a downloaded JSON array into Facility objects and a sorted province list
 * for the spinner; picking a province filters the list, and picking a facility goes through
 * onChoice. InstallationDataTask loads endpoint URLs and then calls entrar, which subclasses
 * override. The animating and hidingPanel flags make onChoice ignore taps while the panel slides
 * out.
 */
package app.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.ApiSecretBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.res.AppAnimations;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.PrefKeys;
import app.res.StringIds;
import app.res.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ChoiceAdapter;
import app.model.Facility;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

public abstract class HomeActivity extends FamilySelectorActivity implements ChoiceAdapter.OnChoiceListener {
    protected Context context;
    protected RelativeLayout layoutRoot;
    protected ListView listCentros;
    protected ProgressBar progressBar;
    protected Button buttonPrimary;
    protected Button buttonSecondary;
    protected Button buttonCentros;
    protected Spinner spinnerCentros;
    protected RelativeLayout layoutCentros;
    protected RelativeLayout layoutButtons;
    protected RelativeLayout layoutLoading;

    /**
     * Spinner entries; index 0 is always the all-provinces label, and the rest are distinct
     * provinces sorted without regard to case.
     */
    protected String[] centroNames;
    /**
     * True from the start to the end of the slide-out animation; onChoice ignores taps while it is
     * set.
     */
    protected boolean animating = false;
    protected String selectedCentro = "";
    /**
     * Facility objects parsed by CentrosLoadTask, in download order; filterCentros and
     * showAllCentros read it only after centrosLoaded is true.
     */
    protected List centrosList;
    protected TextView textTitle;
    /**
     * Gate for showAllCentros and filterCentros, which do nothing until the facility list has been
     * parsed.
     */
    protected boolean centrosLoaded = false;
    /**
     * Set by hideUnifiedPanel; onChoice ignores taps while it is true.
     */
    protected boolean hidingPanel = false;
    protected boolean loginPending = false;
    boolean transparentButtons;
    /**
     * Index into a button's compound drawables (0 left, 1 top, 2 right, 3 bottom), read from the
     * installation config in onCreate.
     */
    int drawableIndex;
    /**
     * Translation map from AppUtils.cargarTraducciones, used to look up the button labels.
     */
    HashMap translations = null;

    @Override
    public void onChoice(Facility centro) {
        // Taps are dropped while the panel animates or is hiding.
        if (!this.animating && !this.hidingPanel) {
            // An active facility becomes the current installation in the shared static state
            // before the unified screen opens, so that screen reads this id and name.
            if (centro.active) {
                InstallationState.setInstallationId(centro.id);
                InstallationState.setInstallationName(centro.name);
                startActivity(new Intent(this, UnificadaActivity.class));
            } else if (centro.externalUrl == null || centro.externalUrl.isEmpty()) {
                Toast.makeText(this.context, "Aplicación En desarrollo", Toast.LENGTH_LONG).show();
            } else {
                Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(centro.externalUrl));
                this.context.startActivity(redirectIntent);
                finish();
            }
        }
    }

    /**
     * onCreate has already found the views of activity_home; a subclass finds its own after it.
     */
    protected void initViews() {
    }

    public void clasesColectivas(View v) {
        startActivity(new Intent(this, ActividadesColectivasActivityGeneral.class));
    }

    /**
     * Opens the sign-up page in the in-app web view; redirect type 2 and the "ir" extra carry the
     * target. The URL comes from the installation config when one is loaded, otherwise from the
     * endpoint URLs.
     */
    public void darDeAlta(View v) {
        String signUpUrl;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if (InstallationState.installationConfig != null) {
            signUpUrl = InstallationState.installationConfig.getSignUpUrl();
        } else {
            signUpUrl = InstallationState.endpointUrls.signUpUrl;
        }
        intent.putExtra("ir", signUpUrl);
        startActivity(intent);
    }

    /**
     * Empty hook; the options menu and InstallationDataTask call it with a null view, so an
     * override must not rely on the view.
     */
    public void entrar(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int autoSendLocationPresent;
        int autoSendOptInPresent;
        HomeActivity homeActivity = this;
        // setContentView must come before every findViewById below, and InstallationState.init
        // before any read of installationConfig.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_home);
        InstallationState.init(this);
        loadFamily();
        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar);
        supportActionBar.setDisplayShowHomeEnabled(false);
        homeActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        homeActivity.context = this;
        homeActivity.translations = AppUtils.cargarTraducciones(0, getApplicationContext());
        homeActivity.transparentButtons = InstallationState.installationConfig.getTransparentButtons();
        homeActivity.drawableIndex = InstallationState.installationConfig.getButtonImagePosition();
        homeActivity.listCentros = (ListView) findViewById(ViewIds.list_centros);
        homeActivity.progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        homeActivity.layoutRoot = (RelativeLayout) findViewById(ViewIds.layout_root);
        homeActivity.layoutCentros = (RelativeLayout) findViewById(ViewIds.layout_centros);
        homeActivity.layoutLoading = (RelativeLayout) findViewById(ViewIds.layout_loading);
        homeActivity.layoutButtons = (RelativeLayout) findViewById(ViewIds.layout_buttons);
        homeActivity.layoutLoading = (RelativeLayout) findViewById(ViewIds.layout_loading);
        homeActivity.textTitle = (TextView) findViewById(ViewIds.text_title);
        findViewById(ViewIds.background_primary).setBackground(AppUtils.loadIcon(1, getResources(), getApplicationContext()));
        findViewById(ViewIds.background_secondary).setBackground(AppUtils.loadIcon(2, getResources(), getApplicationContext()));
        // One tinted drawable instance is shared by the three nav buttons and, unless buttons are
        // transparent, the three main buttons.
        Drawable bckGround = ResourcesCompat.getDrawable(getResources(), DrawableIds.button_background, null);
        // DST_ATOP draws the nav background colour only where the drawable has pixels, so the
        // button shape is kept and recoloured.
        bckGround.setColorFilter(InstallationState.installationConfig.getNavBackgroundColor(), PorterDuff.Mode.DST_ATOP);
        homeActivity.layoutCentros.setBackground(AppUtils.loadIcon(9, getResources(), getApplicationContext()));
        findViewById(ViewIds.nav_button_first).setBackground(bckGround);
        findViewById(ViewIds.nav_button_second).setBackground(bckGround);
        findViewById(ViewIds.nav_button_third).setBackground(bckGround);
        ((Button) findViewById(ViewIds.nav_button_first)).setTextColor(InstallationState.installationConfig.getNavTextColor());
        ((Button) findViewById(ViewIds.nav_button_second)).setTextColor(InstallationState.installationConfig.getNavTextColor());
        ((Button) findViewById(ViewIds.nav_button_third)).setTextColor(InstallationState.installationConfig.getNavTextColor());
        boolean showOptIn = false;
        // A flag string counts as set when it is non-empty and not "0": "1" gives 1, while "" and
        // "0" give 0.
        if (getResources().getString(StringIds.auto_send_opt_in) != null && !getResources().getString(StringIds.auto_send_opt_in).isEmpty() && !getResources().getString(StringIds.auto_send_opt_in).equals("0")) {
            autoSendOptInPresent = 1;
        } else {
            autoSendOptInPresent = 0;
        }
        if (getResources().getString(StringIds.auto_send_location) != null && !getResources().getString(StringIds.auto_send_location).isEmpty() && !getResources().getString(StringIds.auto_send_location).equals("0")) {
            autoSendLocationPresent = 1;
        } else {
            autoSendLocationPresent = 0;
        }
        if (autoSendOptInPresent != 0 || autoSendLocationPresent != 0) {
            showOptIn = true;
        }
        // The opt-in text is shown, styled like the nav buttons, only when both flag strings are
        // unset.
        if (!showOptIn) {
            TextView textOptIn = (TextView) findViewById(ViewIds.text_opt_in);
            textOptIn.setTextColor(InstallationState.installationConfig.getNavTextColor());
            Drawable optInbckGround = ResourcesCompat.getDrawable(homeActivity.context.getResources(), DrawableIds.button_background, null);
            optInbckGround.setColorFilter(InstallationState.installationConfig.getNavBackgroundColor(), PorterDuff.Mode.DST_ATOP);
            textOptIn.setBackground(optInbckGround);
            textOptIn.setVisibility(View.VISIBLE);
        }
        homeActivity.buttonSecondary = (Button) findViewById(ViewIds.button_secondary);
        // Button labels are looked up in the translation map by fixed label codes.
        homeActivity.buttonSecondary.setText(AppUtils.getTextoEtiqueta(getApplicationContext(), "02000001", homeActivity.translations));
        homeActivity.buttonCentros = (Button) findViewById(ViewIds.button_centros);
        homeActivity.buttonCentros.setText(AppUtils.getTextoEtiqueta(getApplicationContext(), "02000002", homeActivity.translations));
        homeActivity.buttonPrimary = (Button) findViewById(ViewIds.button_primary);
        homeActivity.buttonPrimary.setText(AppUtils.getTextoEtiqueta(getApplicationContext(), "02000000", homeActivity.translations));
        // Transparent buttons get a layout rule and a
        // plain framework colour instead of the shared drawable.
        if (homeActivity.transparentButtons) {
            ((RelativeLayout.LayoutParams) homeActivity.layoutButtons.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            homeActivity.buttonPrimary.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            homeActivity.buttonCentros.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            homeActivity.buttonSecondary.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            homeActivity.buttonPrimary.setBackground(bckGround);
            homeActivity.buttonSecondary.setBackground(bckGround);
            homeActivity.buttonCentros.setBackground(bckGround);
        }
        // setCompoundDrawables draws nothing for a drawable without bounds, so each icon gets a
        // 120 px square here.
        Drawable iconLock = AppUtils.loadIcon(100, getResources(), getApplicationContext());
        iconLock.setBounds(0, 0, 120, 120);
        Drawable iconUnified = AppUtils.loadIcon(101, getResources(), getApplicationContext());
        iconUnified.setBounds(0, 0, 120, 120);
        Drawable iconCenters = AppUtils.loadIcon(102, getResources(), getApplicationContext());
        iconCenters.setBounds(0, 0, 120, 120);
        // Large-button mode drops the text of the primary and centres buttons, makes them at least
        // 500 px square and resizes their icons; the secondary button's icon stays at 120 px.
        if (context.getResources().getBoolean(PrefKeys.large_buttons)) {
            homeActivity.buttonPrimary.setText("");
            homeActivity.buttonPrimary.setMinimumHeight(500);
            homeActivity.buttonPrimary.setMinimumWidth(500);
            // Converts 125 dp to pixels, rounding to nearest: at density 2.0, 125 × 2.0 + 0.5 =
            // 250.5, which truncates to 250.
            int small = (int) ((125.0f * getApplicationContext().getResources().getDisplayMetrics().density) + 0.5f);
            iconLock.setBounds(0, 0, small, small);
            homeActivity.buttonCentros.setText("");
            homeActivity.buttonCentros.setMinimumHeight(500);
            homeActivity.buttonCentros.setMinimumWidth(500);
            iconCenters.setBounds(0, 0, small, small);
        }
        // Place each icon on the side of its button given by drawableIndex
        Drawable[] drawables = homeActivity.buttonPrimary.getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom; drawableIndex picks which slot
        // gets the icon, so for example 1 puts it above the text. A value outside 0–3 throws
        // ArrayIndexOutOfBoundsException.
        drawables[homeActivity.drawableIndex] = iconLock;
        homeActivity.buttonPrimary.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        Drawable[] secondaryDrawables = homeActivity.buttonSecondary.getCompoundDrawables();
        secondaryDrawables[homeActivity.drawableIndex] = iconUnified;
        homeActivity.buttonSecondary.setCompoundDrawables(secondaryDrawables[0], secondaryDrawables[1], secondaryDrawables[2], secondaryDrawables[3]);
        Drawable[] centrosDrawables = homeActivity.buttonCentros.getCompoundDrawables();
        centrosDrawables[homeActivity.drawableIndex] = iconCenters;
        homeActivity.buttonCentros.setCompoundDrawables(centrosDrawables[0], centrosDrawables[1], centrosDrawables[2], centrosDrawables[3]);
        homeActivity.buttonSecondary.setTextColor(InstallationState.installationConfig.getNavTextColor());
        homeActivity.buttonPrimary.setTextColor(InstallationState.installationConfig.getNavTextColor());
        homeActivity.buttonCentros.setTextColor(InstallationState.installationConfig.getNavTextColor());
        // Stores the configured centre name in preferences through saveCentroId.
        saveCentroId(InstallationState.installationConfig.getCenterName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_home, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the panel and hides itself again.
        if (id == android.R.id.home) {
            hideUnifiedPanel();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            return true;
        } else if (id == ViewIds.action_enter) {
            // The enter menu item runs the same hook as the subclass's enter action.
            entrar(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostResume() {
        super.onPostResume();
        // A no-argument Handler posts to the looper of the thread that creates it, here the main
        // thread; the 400 ms delay runs the entry animations after the screen resumes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation primaryAnimation = AnimationUtils.loadAnimation(HomeActivity.this.context, AppAnimations.button_appear);
                // Fill-after keeps each button in the animation's end state instead of snapping
                // back.
                primaryAnimation.setFillAfter(true);
                HomeActivity.this.buttonPrimary.startAnimation(primaryAnimation);
                Animation centrosAnimation = AnimationUtils.loadAnimation(HomeActivity.this.context, AppAnimations.button_appear);
                centrosAnimation.setFillAfter(true);
                // Start offsets of 0, 150 and 300 ms stagger the three buttons.
                centrosAnimation.setStartOffset(150);
                boolean hasChain = true;
                // A chain id counts only within 1–9998; 0 or 9999 hides the centres button. It is
                // also hidden when the installation is itself a chain.
                if (InstallationState.installationConfig.getChainId() <= 0 || InstallationState.installationConfig.getChainId() >= 9999) {
                    hasChain = false;
                }
                if (!hasChain || InstallationState.installationConfig.isChain()) {
                    HomeActivity.this.buttonCentros.setVisibility(View.GONE);
                } else {
                    if (!HomeActivity.this.context.getResources().getBoolean(PrefKeys.large_buttons)) {
                        HomeActivity.this.buttonCentros.setText("Centros\n" + InstallationState.installationConfig.getChainName());
                    }
                    HomeActivity.this.buttonCentros.startAnimation(centrosAnimation);
                }
                Animation secondaryAnimation = AnimationUtils.loadAnimation(HomeActivity.this.context, AppAnimations.button_appear);
                secondaryAnimation.setFillAfter(true);
                secondaryAnimation.setStartOffset(300);
                // The secondary button appears only when the config exists and has group classes.
                if (InstallationState.installationConfig == null || !InstallationState.installationConfig.getHasGroupClasses()) {
                    HomeActivity.this.buttonSecondary.setVisibility(View.GONE);
                } else {
                    HomeActivity.this.buttonSecondary.startAnimation(secondaryAnimation);
                }
            }
        }, 400);
    }

    public void recordarContrasena(View v) {
        String resetPasswordUrl;
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if (InstallationState.installationConfig != null) {
            resetPasswordUrl = InstallationState.installationConfig.getRecoverPasswordUrl();
        } else {
            resetPasswordUrl = InstallationState.endpointUrls.recoverPasswordUrl;
        }
        intent.putExtra("ir", resetPasswordUrl);
        startActivity(intent);
    }

    public void irAlLogin(View v) {
        startActivity(new Intent(this, FullLoginActivity.class));
    }

    private void goHome(DialogInterface dialog, int id) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.exit_dialog_title);
        // The dialog can only be closed by its buttons; confirming sends the user to the launcher
        // without finishing this activity.
        builder.setCancelable(false).setPositiveButton(StringIds.exit_confirm, (dialog, id) -> goHome(dialog, id)).setNegativeButton(StringIds.cancel, (dialog, id) -> cancelDialog(dialog, id));
        builder.create().show();
    }

    /**
     * Slides layoutRoot out and sets it to GONE when the animation ends; animating brackets the
     * animation, and hidingPanel is set before it starts.
     */
    private void hideUnifiedPanel() {
        this.hidingPanel = true;
        Animation slideOut = AnimationUtils.loadAnimation(this.context, AppAnimations.slide_out);
        slideOut.setFillBefore(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                HomeActivity.this.runOnUiThread(() -> layoutRoot.setVisibility(View.GONE));
                HomeActivity.this.animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                HomeActivity.this.animating = true;
            }
        });
        this.layoutRoot.startAnimation(slideOut);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void setupCentroSpinner() {
        // Requires centroNames to be filled first; CentrosLoadTask sets it just before calling
        // this method.
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.centroNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerCentros.setAdapter(adapter);
        this.spinnerCentros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                HomeActivity homeActivity = HomeActivity.this;
                // Remembers the chosen entry and filters the list by it; entry 0 (all provinces)
                // filters by "", which every facility matches.
                homeActivity.filterCentros(homeActivity.selectedCentro = i == 0 ? "" : homeActivity.centroNames[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public class CentrosLoadTask extends AsyncTask {
        /**
         * Case-insensitive order; when either name is null the pair compares as equal, and because
         * Collections.sort is stable a null province stays where it is relative to its neighbours.
         */
        private static int compareCentroNames(String cA, String cB) {
            return ((cA != null ? 1 : 0) & (cB != null ? 1 : 0)) != 0 ? cA.compareToIgnoreCase(cB) : 0;
        }

        /**
         * Fetches the text of the first URL only.
         */
        protected String download(String... url) {
            return HttpUtils.getText(url[0]);
        }

        /**
         * Runs on the UI thread through onPostExecute. Null data shows an error and hides the
         * loading layout. A JSON error ends parsing but keeps the facilities read so far, and the
         * spinner is still built from them.
         */
        protected void onCentrosLoaded(String data) {
            HomeActivity homeActivity = HomeActivity.this;
            homeActivity.progressBar.setVisibility(View.INVISIBLE);
            if (data != null) {
                homeActivity.centrosList = new ArrayList();
                List<String> provinceList = new ArrayList<>();
                try {
                    JSONArray centrosArray = new JSONArray(data);
                    for (int i = 0; i < centrosArray.length(); i++) {
                        JSONObject c = centrosArray.getJSONObject(i);
                        Facility centro = new Facility();
                        centro.parseJson(c);
                        // Province deduplication is exact and case-sensitive, so "Madrid" and
                        // "madrid" become two entries.
                        if (!provinceList.contains(centro.province)) {
                            provinceList.add(centro.province);
                        }
                        homeActivity.centrosList.add(centro);
                    }
                } catch (JSONException unused) {
                }
                Collections.sort(provinceList,(left, right)-> compareCentroNames(left,right));
                // The all-provinces entry is inserted after sorting so it stays at index 0, the
                // index the spinner listener maps to an empty filter.
                provinceList.add(0, homeActivity.getString(StringIds.all_provinces));
                HomeActivity.this.centroNames = provinceList.toArray(new String[0]);
                HomeActivity.this.setupCentroSpinner();
                // Must be set before showAllCentros, which otherwise does nothing.
                homeActivity.centrosLoaded = true;
                homeActivity.showAllCentros();
            } else {
                Toast.makeText(homeActivity.context, StringIds.load_error, Toast.LENGTH_LONG).show();
                homeActivity.layoutLoading.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // Expects the first argument to be the URL string.
            return download((String) objects[0]);
        }


        @Override
        protected void onPostExecute(Object o) {
            onCentrosLoaded((String) o);
        }

    }

    protected void showAllCentros() {
        HomeActivity homeActivity = this;
        if (homeActivity.centrosLoaded) {
            ChoiceAdapter chAd = new ChoiceAdapter(homeActivity.context, homeActivity.centrosList);
            chAd.setListener(homeActivity);
            homeActivity.listCentros.setAdapter(chAd);
        }
    }

    /**
     * A facility matches when its province contains the filter, equals it ignoring case, or is
     * contained in it. An empty filter matches every facility, and a facility with an empty
     * province matches any filter.
     */
    protected void filterCentros(String filteredProv) {
        HomeActivity homeActivity = this;
        if (homeActivity.centrosLoaded) {
            List<Facility> centrosFiltered = new ArrayList();
            for (Facility c : (List<Facility>) homeActivity.centrosList) {
                if (c.province.contains(filteredProv) || c.province.equalsIgnoreCase(filteredProv) || filteredProv.contains(c.province)) {
                    centrosFiltered.add(c);
                }
            }
            // A new adapter replaces the list contents each time; the activity stays the choice
            // listener.
            ChoiceAdapter chAd = new ChoiceAdapter(homeActivity.context, centrosFiltered);
            chAd.setListener(homeActivity);
            homeActivity.listCentros.setAdapter(chAd);
        }
    }

    /**
     * The constructor shows the progress bar, so the task must be created on the UI thread after
     * onCreate has set progressBar.
     */
    protected class InstallationDataTask extends AsyncTask {
        public InstallationDataTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String download(String... url) {
            return HttpUtils.getText(url[0]);
        }

        protected void onDownloaded(String data) {
            HomeActivity.this.progressBar.setVisibility(View.INVISIBLE);
            // InstallationState.loadUrls parses the response; entrar runs only if that leaves
            // endpointUrls non-null.
            InstallationState.loadUrls(data);
            if (InstallationState.endpointUrls != null)
                HomeActivity.this.entrar(null);
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            // Passes the whole argument array to download, which uses only the first element.
            return download((String[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            onDownloaded((String) o);
        }
    }

    /**
     * Writes under the key "CENTROELEGIDOB" in "AppPrefs"; apply commits in the background without
     * blocking.
     */
    public void saveCentroId(String id) {
        SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("CENTROELEGIDOB", id);
        editor.apply();
    }

    /**
     * Builds an HTTPS URL from the configured host, the API path resource and the installation
     * data endpoint. The request carries the current installationId and a key that
     * ApiSecretBuilder derives for that id with the centre-specific scope.
     */
    public void loadInstallationData() {
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        AsyncTask task = new InstallationDataTask();
        task.execute(new String[]{"https://" + InstallationState.installationConfig.getHost() + getString(StringIds.api_path)
                + "RecuperarDatosApp/GetDatosInstalacion?idInstalacion=" + InstallationState.installationId
                + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId)});
    }


}
