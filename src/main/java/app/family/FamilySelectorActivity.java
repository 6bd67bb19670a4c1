/*
 * Builds the shared toolbar and a family-member selector for subclass screens. Subclasses call
 * loadFamily, reload or setTitle2, which all end in setupView. setupView picks the toolbar title,
 * then fills the selector from the session's member list or runs FamilyLoadTask to download it.
 * FamilyLoadTask fetches in the background, and parseFamily rebuilds familyList on the main
 * thread, highlighting the member whose id equals InstallationState.getChainCode(). Tapping the
 * selector swaps it for a RecyclerView of members, and selectMember stores the chosen member in
 * InstallationState or, for the add-member entry, opens a web form.
 */
package app.family;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.QR.QRCode;
import com.alralia.activity.QR.QRCodeEntradas;
import com.alralia.activity.QR.VerQR;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.res.DrawableIds;
import app.res.MenuIds;
import app.res.StringIds;
import app.res.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ItemAdapter;
import app.api.ApiClient;
import app.data.Choice;
import app.model.UserSession;
import app.theme.AppUtils;
import app.theme.InstallationState;

public abstract class FamilySelectorActivity extends AppCompatActivity implements ItemAdapter.OnItemClickListener {
    /**
     * Set in every onCreate from the base context, so it holds the package name of the most
     * recently created subclass instance.
     */
    public static String packageName;

    /**
     * Set by setupView from its hideMenu argument and read when the options menu is built; false
     * until setupView runs.
     */
    private boolean menuEnabled;
    /**
     * Member list shared with FamilyLoadTask and the adapter. setupView may point it at the
     * session's list, parseFamily clears and refills whatever list it points to, and logout swaps
     * in a new empty one.
     */
    private List familyList = new ArrayList();
    /**
     * This and the next three view references are assigned only in setupView, so onSelectorClicked
     * and parseFamily need setupView to have run first.
     */
    RecyclerView memberRecycler;
    RelativeLayout selectorLayout;

    TextView selectedName;

    ImageView selectedIcon;

    class FamilyLoadTask extends AsyncTask {

        /**
         * Case-insensitive label order: "ana" sorts before "Bruno", although 'B' precedes 'a' in
         * plain compareTo.
         */
        private static int compareByName(Choice choice, Choice choice2) {
            return choice.label.compareToIgnoreCase(choice2.label);
        }

        protected String fetchFamily(String... strArr) {
            // The arguments are ignored. The query carries the installation id and the logged-in
            // person's id, and the host comes from a string resource.
            String familyUrl = "https://" + getString(StringIds.apiHost) +
                    "/api/person/family/management?installationID=" + InstallationState.installationId +
                    "&clientID=" + InstallationState.userSession.getPersonId();
            return ApiClient.get(familyUrl);
        }

        protected void parseFamily(String response) {
            // Clears in place rather than replacing, so the list object that setupView passed to
            // ItemAdapter is the one refilled here.
            FamilySelectorActivity.getMembers(FamilySelectorActivity.this).clear();
            if (response != null && !response.isEmpty()) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Members are read only when the message equals success, ignoring case. A
                    // JSONException partway through the array keeps the members added before it
                    // and skips setSessionItems.
                    if (jsonObj.getString("message").equalsIgnoreCase("success")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject memberJson = jsonArray.getJSONObject(i);
                            Choice member = new Choice();
                            // Choice fields are reused: position holds the person id, quantity the
                            // client type id, and selected marks the head of family, which
                            // selectMember later searches for.
                            member.position = (memberJson.getInt("idPersona"));
                            member.quantity = memberJson.getInt("idTipoDeCliente");
                            member.label = memberJson.getString("nombre") + " " + memberJson.getString("apellidos");
                            member.selected = memberJson.getBoolean("esCabezaDeFamilia");
                            FamilySelectorActivity.getMembers(FamilySelectorActivity.this).add(member);
                        }
                        InstallationState.setSessionItems(FamilySelectorActivity.getMembers(FamilySelectorActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Without family data, the logged-in client is the only member
            if (FamilySelectorActivity.getMembers(FamilySelectorActivity.this).size() <= 0) {
                Choice owner = new Choice();
                owner.position = (InstallationState.userSession.getPersonId());
                owner.quantity = InstallationState.userSession.getClientType().getClientTypeId();
                owner.label = InstallationState.userSession.getName() + " " + InstallationState.userSession.getSurname();
                owner.selected = true;
                FamilySelectorActivity.getMembers(FamilySelectorActivity.this).add(owner);
            }
            // Sorting runs before the add-member entry is appended, so that entry always ends up
            // last whatever its label; it is appended only when the session's client type is
            // enabled.
            Collections.sort((List<Choice>) FamilySelectorActivity.getMembers(FamilySelectorActivity.this), (first, second) ->
                    compareByName(first, second));
            // Entry with a negative id opens the form for adding a family member
            if (InstallationState.userSession.getClientType().isEnabled()) {
                Choice newMember = new Choice();
                newMember.label = ("Nuevo Familiar");
                newMember.position = (-1);
                newMember.selected = (false);
                FamilySelectorActivity.getMembers(FamilySelectorActivity.this).add(newMember);
            }
            for (Choice member : (List<Choice>) FamilySelectorActivity.getMembers(FamilySelectorActivity.this)) {
                // When the matching member is not the logged-in person, the background gets a red
                // tint, otherwise the configured text colour. If several members match, the last
                // one's label is shown; if none match, the selector stays as setupView left it.
                if (member.position == InstallationState.getChainCode()) {
                    Drawable background = ResourcesCompat.getDrawable(FamilySelectorActivity.this.getResources(), DrawableIds.familySelectorBackground, null);
                    UserSession userSession = InstallationState.userSession;
                    if (background != null) {
                        boolean isOwner = userSession.getPersonId() == InstallationState.getChainCode();
                        if (!isOwner) {
                            background.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        } else {
                            background.setColorFilter((InstallationState.installationConfig.getTextColor()), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                    FamilySelectorActivity.this.selectorLayout.setVisibility(View.VISIBLE);
                    FamilySelectorActivity.this.selectorLayout.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());
                    FamilySelectorActivity.this.selectorLayout.setBackground(background);
                    FamilySelectorActivity.this.selectedName.setTextColor(InstallationState.installationConfig.getTextColor());
                    FamilySelectorActivity.this.selectedIcon.setImageDrawable(AppCompatResources.getDrawable(FamilySelectorActivity.this.getApplicationContext(), DrawableIds.familySelectedIcon));
                    FamilySelectorActivity.this.selectedName.setText(member.label);
                }
            }
            // Wakes any thread waiting on this list's monitor. notify must be called while holding
            // that monitor, hence the synchronized block.
            synchronized (FamilySelectorActivity.getMembers(FamilySelectorActivity.this)) {
                FamilySelectorActivity.getMembers(FamilySelectorActivity.this).notify();
            }
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // The cast needs execute to receive a String array, as setupView does with new
            // String[0].
            return fetchFamily((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            parseFamily((String) obj);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // InstallationState.init runs before subclasses continue their own onCreate, so it
        // precedes any setupView call they make there.
        super.onCreate(bundle);
        InstallationState.init(this);
        packageName = getBaseContext().getPackageName();
    }

    // Only these screens allow switching the family member
    private void onSelectorClicked(View view) {
        // On other subclasses the tap only shows a toast. On the four listed screens the selector
        // row is hidden and the member list shown; onItemClick or selectMember swaps them back.
        if (!(this instanceof MenuCenterActivity) && !(this instanceof QRCode) && !(this instanceof QRCodeEntradas) && !(this instanceof VerQR)) {
            Toast.makeText(this, StringIds.familyChangeNotAvailable, Toast.LENGTH_LONG).show();
            return;
        }

        selectorLayout.setVisibility(View.GONE);
        memberRecycler.setVisibility(View.VISIBLE);
    }

    public void loadFamily() {
        setTitle2("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown even when nothing was inflated, so it stays empty
        // when setupView was told to hide it.
        if (menuEnabled) {
            getMenuInflater().inflate(MenuIds.mainMenu, menu);
        }
        return true;
    }

    /**
     * Lets FamilyLoadTask reach the outer instance's list. The field is read at call time, so a
     * list swapped in later is the one returned.
     */
    static List getMembers(FamilySelectorActivity familySelectorActivity) {
        return familySelectorActivity.familyList;
    }

    @Override
    public void onItemClick(Choice choice) {
        // Only restores the selector row, hides the list and toasts the label; storing the choice
        // is left to selectMember.
        findViewById(ViewIds.familySelector).setVisibility(View.VISIBLE);
        findViewById(ViewIds.familyRecycler).setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), choice.label, Toast.LENGTH_LONG).show();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (itemId == ViewIds.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (itemId == ViewIds.logout) {
            // Clearing the session items and selected member makes the next setupView refetch the
            // family list instead of reusing the old session.
            InstallationState.setSessionItems(new ArrayList());
            InstallationState.setSelectedMember(null);
            familyList = new ArrayList();
            Intent intent = new Intent(this, UnificadaActivity.class);
            // NEW_TASK combined with CLEAR_TASK removes every activity of the current task, so
            // back cannot return to screens of the logged-out session.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("logout", true);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }

    }

    /**
     * Empty title plus hideMenu. Whether the family list loads is decided by the installation
     * config's isFamilyEnabled.
     */
    public void reload(boolean hideMenu) {
        setTitleAndReload("", hideMenu);
    }

    public void selectMember(Choice choice) {
        View selectorView = findViewById(ViewIds.familySelector);
        selectorView.setVisibility(View.VISIBLE);
        findViewById(ViewIds.familyRecycler).setVisibility(View.GONE);
        Drawable icon;
        // A negative position means the add-member entry. The loop keeps the last selected entry
        // in sessionItems as the family head, or null if none is marked, and stores it as the
        // selected member before the web form opens. The ReturnUrl value is percent-encoded so
        // that it nests inside the outer query.
        if (choice.position < 0) {
            Choice familyHead = null;
            for (Choice member : (List<Choice>) InstallationState.sessionItems) {
                if (member.selected) {
                    familyHead = member;
                }
            }
            InstallationState.setSelectedMember(familyHead);
            String url = InstallationState.installationConfig.getWebUrl()
                    + "/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fMisFamiliares%2fNuevo%3fintegration%3dtrue&integration=true";

            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);

            intent.putExtra("tipoRedireccion", 2);
            intent.putExtra("ir", url);
            startActivity(intent);
        } else {
            Drawable background = ResourcesCompat.getDrawable(getResources(), DrawableIds.familySelectorBackground, null);
            // The logged-in person gets the selected icon and a text-colour tint; any other member
            // gets the member icon and a red tint, the same colour rule used in parseFamily and
            // setupView.
            if (choice.position == InstallationState.userSession.getPersonId()) {
                icon = AppCompatResources.getDrawable(getApplicationContext(), DrawableIds.familySelectedIcon);
                if (background != null) {
                    background.setColorFilter((InstallationState.installationConfig.getTextColor()), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                icon = AppCompatResources.getDrawable(getApplicationContext(), DrawableIds.familyMemberIcon);
                if (background != null) {
                    background.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
            }
            selectorLayout.setBackground(background);
            ((ImageView) findViewById(ViewIds.familyIcon)).setImageDrawable(icon);
            ((TextView) findViewById(ViewIds.familyName)).setText(choice.label);
        }
        // A real member is stored as the chosen one; the add-member entry keeps the family head
        // stored above.
        if (choice.position >= 0)
            InstallationState.setSelectedMember(choice);
        // Some layouts have no prompt view, so it is hidden only where findViewById finds one.
        if (findViewById(ViewIds.familyPrompt) != null) {
            findViewById(ViewIds.familyPrompt).setVisibility(View.GONE);
        }
    }

    public void setTitle2(String title) {
        setTitleAndReload(title, false);
    }

    public void setTitleAndReload(String title, boolean hideMenu) {
        // Reads installationConfig without a null check, so the config must be loaded before
        // calling this or the wrappers above.
        setupView(title, hideMenu, InstallationState.installationConfig.isFamilyEnabled());
    }

    public void setupView(String title, boolean hideMenu, boolean forceLoad) {
        boolean canShowFamily = true;
        this.menuEnabled = !hideMenu;
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        TextView textView = (TextView) findViewById(ViewIds.toolbarTitle);
        this.memberRecycler = (RecyclerView) findViewById(ViewIds.familyRecycler);
        this.selectorLayout = (RelativeLayout) findViewById(ViewIds.familySelector);
        this.selectedName = (TextView) findViewById(ViewIds.familyName);
        this.selectedIcon = (ImageView) findViewById(ViewIds.familyIcon);

        // For an empty title, setupView chooses one. With no installation config, the toolbar
        // falls back to white with black text. Otherwise the first matching rule wins: the default
        // title when installations are listed, then the chain name, then the centre name, and
        // finally the default title.
        if (title.isEmpty()) {
            if (InstallationState.installationConfig == null) {
                toolbar.setBackgroundColor(Color.WHITE);
                toolbar.setTitleTextColor(Color.BLACK);
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                if (InstallationState.installations != null && InstallationState.installations.size() > 0) {
                    textView.setText(getString(StringIds.defaultTitle));
                } else if (InstallationState.featureEnabled) {

                    textView.setText(InstallationState.installationConfig.getChainName());

                } else if (InstallationState.installationConfig.getChainId() > 0 && !sharedPreferences.getBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), false) && Integer.parseInt(getString(StringIds.chainId)) > 0) {
                    // Reached for a positive chain id whose preference flag is still unset, when
                    // the chainId string resource parses to a positive int; for chain id 7 the key
                    // checked is PRIMERAVEZCADENA7. A non-numeric resource makes Integer.parseInt
                    // throw NumberFormatException.
                    textView.setText(InstallationState.installationConfig.getChainName());

                } else if (InstallationState.installationConfig.getCenterName() != null) {
                    textView.setText(InstallationState.installationConfig.getCenterName());
                } else {
                    textView.setText(getText(StringIds.defaultTitle));

                }

            }
        } else {
            textView.setText(title);
        }

        // The family selector is hidden on screens without a session and on these three activity
        // types, whatever forceLoad says.
        if (InstallationState.userSession == null || this instanceof LoginActivity || this instanceof LanmebexGenericaActivity || this instanceof ActividadesColectivasActivityGeneral) {
            canShowFamily = false;
        }
        if (canShowFamily && forceLoad) {
            List sessionItems = InstallationState.getSessionItems();

            // Assigned before the task starts, so parseFamily clears and fills this list through
            // getMembers. A non-null result from getSessionItems is reused as it is.
            this.familyList = sessionItems != null ? sessionItems : new ArrayList();

            // Downloads when no members are stored, and on MenuCenterActivity every time.
            if (sessionItems == null || sessionItems.size() == 0  ||  this instanceof MenuCenterActivity) {
                AsyncTask familyLoadTask = new FamilyLoadTask();
                // Waits until the family list has been downloaded
                try {
                    // get() blocks only until doInBackground returns. onPostExecute, and so
                    // parseFamily, is posted to the main thread and runs after setupView returns,
                    // repeating the highlight for the downloaded list. Exceptions from the task
                    // are printed and ignored.
                    familyLoadTask.execute(new String[0]).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Shows the label of the member whose id equals getChainCode(); the background tint
            // for that case is applied in the toolbar block further down.
            for (Choice choice : (List<Choice>) this.familyList) {
                if (choice.position == InstallationState.getChainCode()) {
                    this.selectorLayout.setVisibility(View.VISIBLE);
                    this.selectedName.setTextColor((InstallationState.installationConfig.getTextColor()));
                    Drawable icon = AppCompatResources.getDrawable(getApplicationContext(), DrawableIds.familySelectedIcon);
                    this.selectedIcon.setImageDrawable(icon);
                    this.selectedName.setText(choice.label);
                }
            }
            // The selector starts visible and the list hidden. Through setListener, the adapter
            // reports taps to onItemClick.
            this.selectorLayout.setOnClickListener(this::onSelectorClicked);
            this.memberRecycler.setVisibility(View.GONE);
            this.selectorLayout.setVisibility(View.VISIBLE);
            this.memberRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            ItemAdapter itemAdapter = new ItemAdapter(getApplicationContext(), this.familyList, null);
            itemAdapter.setListener(this);
            this.memberRecycler.setAdapter(itemAdapter);
        } else {
            this.memberRecycler.setVisibility(View.GONE);
            this.selectorLayout.setVisibility(View.GONE);
        }

        // Styling runs only when the layout has a toolbar. Objects.requireNonNull throws
        // NullPointerException if the action bar, navigation icon or overflow icon is missing.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable navigationIcon = toolbar.getNavigationIcon();
            Objects.requireNonNull(navigationIcon);
            navigationIcon.setColorFilter((InstallationState.installationConfig.getTextColor()), PorterDuff.Mode.SRC_ATOP);
            ImageView imageView = (ImageView) findViewById(ViewIds.toolbarLogo);

            imageView.setImageDrawable(AppUtils.loadIcon(0, getResources(),getApplicationContext()));

            toolbar.setBackgroundColor((InstallationState.installationConfig.getBackgroundColor()));
            textView.setTextColor((InstallationState.installationConfig.getTextColor()));
            Drawable overflowIcon = toolbar.getOverflowIcon();
            Objects.requireNonNull(overflowIcon);
            overflowIcon.setColorFilter((InstallationState.installationConfig.getTextColor()), PorterDuff.Mode.SRC_ATOP);
            View parent = (View) toolbar.getParent();
            Drawable background = ResourcesCompat.getDrawable(getResources(), DrawableIds.familySelectorBackground, null);
            UserSession userSession = InstallationState.userSession;
            if (userSession != null && background != null) {
                // Same tint rule as parseFamily: red when getChainCode() differs from the
                // logged-in person's id, the configured text colour otherwise. Skipped without a
                // session or when the drawable lookup returns null.
                boolean isOwner = userSession.getPersonId() == InstallationState.getChainCode();

                if (!isOwner) {
                    background.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                } else {
                    background.setColorFilter((InstallationState.installationConfig.getTextColor()), PorterDuff.Mode.MULTIPLY);
                }
                selectorLayout.setBackground(background);
            }
        }
    }
}
