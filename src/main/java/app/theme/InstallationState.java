/*
 * Keeps installation and session state in static fields shared across the process, mirrored to the
 * "AppPrefs" preferences. init must run before any method that reads context. It stores the
 * context and restores the installation name, id, configuration version and settings from
 * preferences, falling back to resource defaults. Login first tries a form POST; when that returns
 * "KO" it retries with a GET carrying query parameters, and onComplete applies the response. Each
 * setter writes both the static field and its preference key, so a later init restores the same
 * values.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import app.api.HandlerTask;
import app.data.NamedItem;
import app.model.AppSettings;
import app.model.LoginResponse;
import app.model.UrlSet;
import app.model.UserSession;

import com.alralia.gestores.ApiSecretBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import res.PrefKeys;
import res.StringIds;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// ============================================================
// InstallationState: Holds the current state of the installation and user session.
// ============================================================

public abstract class InstallationState {
    public static String appName = null;
    public static String installationName = null;
    public static String loggedInPassword = null;
    public static List sessionItems = new ArrayList();
    public static UserSession userSession = null;
    public static List installations = null;
    public static UrlSet endpointUrls = null;
    /**
     * -1 means no installation is chosen; init restores the saved id only while the field is still
     * -1.
     */
    public static int installationId = -1;
    /**
     * Snapshot taken in init after preferences are read; setInstallationId does not update it.
     */
    public static int cachedInstallationId;
    /**
     * "0" means no stored version. init replaces it only while it is "0", and sets it back to "0"
     * when the stored settings fail to parse.
     */
    public static String configVersion = "0";
    /**
     * Written only by setChainCode; getChainCode derives its value elsewhere and never reads this
     * field.
     */
    public static int chainCode = -1;
    public static int codeRetryLimit;
    public static boolean loadingChains = false;
    public static boolean featureEnabled = false;
    public static List pendingItems = null;
    /**
     * When set with a positive position, getChainCode and getClientTypeId use its values instead
     * of the session's.
     */
    public static app.data.Choice selectedMember = null;
    public static AppSettings installationConfig = null;

    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static boolean login(String password) {
        return loginWithFlag(password, false);
    }

    /**
     * The one-element array lets the anonymous task hand back its result. The method returns
     * whatever onComplete has stored by the time execute returns, or false if nothing has been
     * stored. silentMode suppresses every toast.
     */
    public static boolean loginWithFlag(final String password, final boolean silentMode) {
        final SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        final boolean[] outcome = new boolean[1];

        try {
            new HandlerTask() {
                private Boolean result;
                private String response;

                @Override
                public void prepare() {
                    // Only a literal "KO" from the POST triggers the GET fallback; any other
                    // reply, including null, is kept as it is.
                    response = requestLogin(password);
                    if ("KO".equals(response)) {
                        response = buildLoginUrl(password);
                    }
                }

                @Override
                public void onComplete() {
                    // A null response shows a connection error, and "null" shows the null-response
                    // message. "no" or "ko" in any case fails with no message. Anything else is
                    // parsed as a LoginResponse.
                    result = Boolean.FALSE;
                    if (response != null) {
                        if (response.equalsIgnoreCase("null")) {
                            if (!silentMode) {
                                Toast.makeText(getContext(), StringIds.loginNullResponse, Toast.LENGTH_LONG).show();
                            }
                        } else if (!(response.equalsIgnoreCase("no") || response.equalsIgnoreCase("ko"))) {
                            LoginResponse loginResponse = new LoginResponse(response);
                            if (loginResponse.success) {
                                UserSession session = loginResponse.userSession;
                                if (session != null) {
                                    // Re-sets the current id so that it is written to preferences
                                    // under IDInstalacion.
                                    InstallationState.setInstallationId(InstallationState.installationId);
                                    InstallationState.userSession = session;
                                    loggedInPassword = password;
                                    result = Boolean.TRUE;
                                }
                            } else {
                                // A rejected login clears the PassRecordado key, and the server's
                                // message is shown unless the login is silent.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PassRecordado", "");
                                editor.apply();
                                if (!silentMode) {
                                    Toast.makeText(getContext(), loginResponse.message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else if (!silentMode) {
                        Toast.makeText(getContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
                    }
                    // outcome becomes true only for a success that carries a non-null session.
                    outcome[0] = result;
                }
            }.execute();
        } catch (Exception e) {
            Log.wtf("Log: " + e.getMessage(), e.toString());
        }
        return outcome[0];
    }

    /**
     * Sends the same credentials as requestLogin, but as UTF-8 encoded query parameters, plus a
     * key from ApiSecretBuilder for this installation. Returns "no" without a request when
     * installationConfig is null.
     */
    public static String buildLoginUrl(String password) {
        if (installationConfig == null) {
            return "no";
        }
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String baseUrl = "https://" + installationConfig.getHost() + context.getString(StringIds.apiPath) + "login/GetPersonaXEmailPassword?idInstalacion=" + installationId + "&email=" + encodeQueryValue(prefs.getString("UsuarioRecordado", "")) + "&password=" + encodeQueryValue(password) + "&secretKey=" + encodeQueryValue(String.valueOf(new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, context).buildKey(installationId)));
        // idCadena is added only when the settings are both passport and chain and have a positive
        // chain id.
        if (installationConfig.isPassport() && installationConfig.isChain() && installationConfig.getChainId() > 0) {
            baseUrl = baseUrl + "&idCadena=" + installationConfig.getChainId();
        }
        return app.network.HttpUtils.getText(baseUrl);
    }

    /**
     * UTF-8 is always supported on Java, so the checked exception is rethrown as an unchecked one.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts the remembered email (empty if none), the password, the device id and the device type
     * as form fields. Returns "no" without a request when no settings are loaded.
     */
    public static String requestLogin(String password) {
        if (installationConfig == null) {
            return "no";
        }
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String androidId = app.network.DeviceUtils.getAndroidId(context);
        String urlString = "https://" + installationConfig.getHost() + context.getString(StringIds.apiPath) + "login/GetPersonaXEmailPassword";
        ArrayList<BasicNameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("idInstallation", String.valueOf(installationId)));
        params.add(new BasicNameValuePair("email", prefs.getString("UsuarioRecordado", "")));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("idDispositivo", androidId));
        params.add(new BasicNameValuePair("tipoDispositivo", "Android"));
        return app.network.HttpUtils.httpPostForm(urlString, params);
    }

    /**
     * A null response only shows a toast and leaves endpointUrls unchanged. Malformed JSON or a
     * missing key installs an empty UrlSet instead.
     */
    public static void loadUrls(String jsonResponse) {
        if (jsonResponse != null) {
            try {
                JSONObject json = new JSONObject(jsonResponse);
                UrlSet urls = new UrlSet();
                urls.signUpUrl = json.getString("URL_DarDeAlta");
                urls.recoverPasswordUrl = json.getString("URL_RecordarCotnraseña");
                endpointUrls = urls;
            } catch (JSONException e) {
                endpointUrls = new UrlSet();
            }
        } else {
            Toast.makeText(context, StringIds.connectionError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A selected member with a position above 0 comes first, then the session's person id, then 0.
     * For example, member position 3 returns 3 even when a session exists.
     */
    public static int getChainCode() {
        if (selectedMember != null && selectedMember.position > 0) {
            return selectedMember.position;
        }
        UserSession session = userSession;
        if (session != null) {
            return session.getPersonId();
        }
        return 0;
    }

    /**
     * Follows getChainCode's selection rule, but with no usable member it reads userSession
     * directly, so a logged-in session is required.
     */
    public static int getClientTypeId() {
        if (selectedMember == null || selectedMember.position <= 0) {
            return userSession.getClientType().getClientTypeId();
        }
        return selectedMember.quantity;
    }

    public static List getSessionItems() {
        return sessionItems;
    }

    /**
     * Returns null when no installations are loaded, and skips inactive installations when
     * activeOnly is set. Each subtitle is cut at its first comma, so "Madrid, Centro" gives
     * "Madrid". The names are sorted with compareNames.
     */
    public static List getInstallationNames(boolean activeOnly) {
        List names;
        if (installations == null || installations.isEmpty()) {
            return null;
        }
        names = new ArrayList();
        Iterator iterator = installations.iterator();
        while (iterator.hasNext()) {
            NamedItem item = (NamedItem)iterator.next();
            if (!(activeOnly && !item.isActive())) {
                String subtitle = item.getSubtitle();
                if (item.getSubtitle().contains(",")) {
                    subtitle = item.getSubtitle().substring(0, item.getSubtitle().indexOf(','));
                }
                // singletonList(names).get(0) is names itself, so this checks against every name
                // added so far and adds no duplicates.
                if (names.isEmpty() || !Collections.singletonList(names).get(0).contains(subtitle)) {
                    names.add(subtitle);
                }
            }
        }
        if (names.size() > 0) {
            Collections.sort(names, (a, b) -> compareNames((String) a, (String) b));
        }
        return names;
    }

    /**
     * Only the first context is kept. Later calls re-read preferences, but each restored field is
     * filled only while it still holds its unset value.
     */
    public static void init(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (context == null) {
            context = ctx;
        }
        if (appName == null) {
            appName = context.getResources().getString(StringIds.appName);
        }
        if (prefs.contains("NombreInstalacion") && installationName == null) {
            installationName = prefs.getString("NombreInstalacion", "");
        }
        if (prefs.contains("IDInstalacion") && installationId == -1) {
            installationId = prefs.getInt("IDInstalacion", -1);
        }
        cachedInstallationId = installationId;
        if (prefs.contains("VersionConfiguracion") && configVersion.equals("0")) {
            configVersion = prefs.getString("VersionConfiguracion", "0");
        }
        // Stored settings are used when they parse. If no installation id is set, or the stored
        // settings carry a different one, the API url, installation id and linked id on that same
        // object are reset to the resource defaults.
        AppSettings config = new AppSettings();
        if (prefs.contains("DatosConfiguracion")) {
            try {
                config.fromJson(new JSONObject(prefs.getString("DatosConfiguracion", "")));
                installationConfig = config;
                if (installationId <= 0 || config.getInstallationId() != installationId) {
                    config.setApiUrl(context.getString(StringIds.defaultApiUrl));
                    config.setInstallId(Integer.parseInt(context.getString(StringIds.defaultInstallationId)));
                    config.setLinkedId(Integer.parseInt(context.getString(StringIds.defaultLinkedId)));
                }
            } catch (Exception e) {
                configVersion = "0";
                e.printStackTrace();
            }
        } else {
            config.setApiUrl(context.getString(StringIds.defaultApiUrl));
            config.setInstallId(Integer.parseInt(context.getString(StringIds.defaultInstallationId)));
            config.setLinkedId(Integer.parseInt(context.getString(StringIds.defaultLinkedId)));
            installationConfig = config;
        }
        featureEnabled = context.getResources().getBoolean(PrefKeys.featureEnabled);
        // AppVersionHolder receives the stored context, not necessarily the ctx passed in.
        AppVersionHolder.init(context);
    }

    /**
     * Compares the two strings after passing each through AppUtils.quitarAcentos, ignoring case.
     */
    private static int compareNames(String a, String b) {
        String normalizedA = AppUtils.quitarAcentos(a);
        return normalizedA.compareToIgnoreCase(AppUtils.quitarAcentos(b));
    }

    /**
     * With fetchAll set, the list for the current chain is fetched asynchronously and
     * installations keeps its old value until the task finishes; installationConfig must be set.
     * Without fetchAll, the list becomes empty at once.
     */
    public static void loadInstallations(boolean fetchAll, Context ctx) {
        loadingChains = fetchAll;
        if (loadingChains) {
            try {
                String[] urls = {"https://" + ctx.getString(StringIds.installationsHost) + "/api/installations/bychain?chainid=" + installationConfig.getChainId() + "&app=true"};
                new InstallationsFetchTask().execute(urls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            installations = new ArrayList();
        }
    }

    /**
     * Each setter updates the field first, then persists it with apply, which writes
     * asynchronously.
     */
    public static void setChainCode(int code) {
        chainCode = code;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CodigoCadena", chainCode);
        editor.apply();
    }

    /**
     * Saves the JSON and the version together before updating memory, so a later init restores the
     * same settings.
     */
    public static void saveConfig(AppSettings config) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DatosConfiguracion", config.toJson());
        editor.putString("VersionConfiguracion", config.getConfigVersion());
        editor.apply();
        configVersion = config.getConfigVersion();
        installationConfig = config;
    }

    public static void setSelectedMember(app.data.Choice selection) {
        selectedMember = selection;
    }

    public static void setInstallationId(int id) {
        installationId = id;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("IDInstalacion", installationId);
        editor.apply();
    }

    public static void setInstallationName(String name) {
        installationName = name;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NombreInstalacion", installationName);
        editor.apply();
    }

    public static void setSessionItems(List items) {
        sessionItems = items;
    }
}
