/*
 * Loads the installation's configuration from the server when the fragment's view is built and
 * routes the app to its next screen. onCreateView initialises InstallationState and starts two
 * background tasks: one stores the store version in AppVersionHolder, the other fetches the
 * configuration and hands the reply to handleConfigResponse. That method switches on the reply's
 * Code and may show an update, access or error dialog, restart the process, open a login or menu
 * activity, or swap in AssetLoadFragment or CodeEntryFragment. A 200 or 201 reply is fetched
 * twice, guarded by downloadPending, and assets are only loaded on the second pass. The dialog
 * button handlers below are the private methods with the (dialog, which) signature.
 */
package app.lanmebex.setup;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.model.AppSettings;
import app.network.HttpUtils;
import resources.LayoutIds;
import resources.PrefKeys;
import resources.StringIds;
import resources.ThemeRes;
import resources.ViewIds;
import app.theme.AppUtils;
import app.theme.AppVersionHolder;
import app.theme.InstallationState;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.QR.QRCodeUnico;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.ApiSecretBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadConfigFragment extends Fragment {

    /**
     * Remembered password read from the "PassRecordado" preference just before the code switch;
     * InstallationState.login uses it when choosing the next screen, and it is empty when nothing
     * was stored.
     */
    String savedPassword;
    /**
     * True until the first 200/201 (or 308 with a changed config version) reply triggers a second
     * configuration fetch; after that, the next such reply saves the image and opens
     * AssetLoadFragment instead of fetching again.
     */
    boolean downloadPending = true;

    /**
     * Relaunches the app's launcher activity in a fresh task and then ends the process, so all
     * static state such as InstallationState is rebuilt on the next start.
     */
    public static void restartApp(Context context) {
        try {
            // getLaunchIntentForPackage can return null, and getComponent would then throw; the
            // catch below only logs and the app keeps running.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            ComponentName componentName = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            context.startActivity(mainIntent);
            // Exiting the VM right after startActivity is what turns the new task into a cold
            // start rather than a second copy on top of live static state.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.e(ContentValues.TAG, "Was not able to restart application");
        }
    }

    /**
     * Opens QRCodeUnico with the modoAvion extra set to true and finishes the host activity, so
     * Back does not return to this loading screen.
     */
    private void openQrLogin(DialogInterface dialog, int which) {
        Intent intent = new Intent(requireActivity(), QRCodeUnico.class);
        intent.putExtra("modoAvion", true);
        startActivity(intent);
        requireActivity().finish();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Used as the cancel action of the optional-update dialog for code 102: it parses the reply's
     * Configuracion object, stores the centre name, and hands the settings to AssetLoadFragment as
     * the "conf" parcelable.
     */
    private void applyConfigAndDownload(JSONObject json, DialogInterface dialog, int which) {
        AppSettings settings = new AppSettings();
        try {
            settings.fromJson(json.getJSONObject("Configuracion"));
            InstallationState.setInstallationName(settings.getCenterName());

            AssetLoadFragment assetLoadFragment = new AssetLoadFragment();
            Bundle args = new Bundle();
            args.putParcelable("conf", settings);
            assetLoadFragment.setArguments(args);
            ((UnificadaActivity) requireActivity()).showFragment(assetLoadFragment, "descargarassets");

        } catch (Exception e) {
            // Any failure in parsing or showing the fragment falls back to the generic activity
            // with a warning that colours and images may be missing; the dialog is dismissed on
            // both paths.
            Toast.makeText(requireContext(), "Puede que los colores e imágenes no se muestren correctamente", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LanmebexGenericaActivity.class));
        }
        dialog.dismiss();
    }

    private void openMarketUpdate(DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName())));
        dialog.dismiss();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        requireActivity().finish();
    }

    /**
     * Finishing the activity also ends the dialog attached to it, so no separate dismiss call is
     * made here.
     */
    private void finishActivity(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void dismissAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        requireActivity().finish();
    }

    /**
     * "REINTENTAR" action for a centre that refused access: it clears the in-memory configuration,
     * re-seeds the chain code and installation id from string resources when they are positive,
     * and restarts the process so the load runs again.
     */
    private void resetCenterAndRestart(DialogInterface dialog, int which) {
        dialog.dismiss();
        InstallationState.installationConfig = new AppSettings();
        // Both resource strings must parse as integers; a non-numeric value throws
        // NumberFormatException here.
        if (Integer.parseInt(getString(StringIds.CHAIN_CODE)) > 0)
            InstallationState.setChainCode(Integer.parseInt(getString(StringIds.CHAIN_CODE)));

        if (Integer.parseInt(getString(StringIds.INSTALLATION_ID)) > 0)
            InstallationState.setInstallationId(Integer.parseInt(getString(StringIds.INSTALLATION_ID)));

        restartApp(requireContext());
    }

    /**
     * "CAMBIAR CENTRO" action: shows CodeEntryFragment under the tag "codigocentro" so the user
     * can type another centre code.
     */
    private void openCenterSelector(DialogInterface dialog, int which) {
        dialog.dismiss();
        CodeEntryFragment codeSelectorFragment = new CodeEntryFragment();
        ((UnificadaActivity) requireActivity()).showFragment(codeSelectorFragment, "codigocentro");
    }

    private void openMarketForPackage(String productId, DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productId)));
        dialog.dismiss();
    }

    /**
     * "Volver a la selección de centro" action for a centre that now needs a different app
     * package. When the build has a chain code other than empty or "0", it resets the per-chain
     * and per-installation preference flags, stores IDInstalacion as -1 and restarts; otherwise it
     * just shows the code entry screen.
     */
    private void clearPrefsAndRestart(SharedPreferences prefs, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!getString(StringIds.CHAIN_CODE).isEmpty() && !getString(StringIds.CHAIN_CODE).equals("0")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), false);
            editor.putBoolean("PRIMERAVEZPREGUNTAS" + InstallationState.installationConfig.getInstallationId(), true);
            editor.putBoolean("PRIMERAVEZPREGUNTAS" + getString(StringIds.INSTALLATION_ID), true);
            editor.putInt("IDInstalacion", -1);
            // apply writes asynchronously; the restart right after exits the process, so the flags
            // are only certain to be on disk once the asynchronous write has finished.
            editor.apply();
            restartApp(requireContext());
        } else {
            CodeEntryFragment codeSelectorFragment = new CodeEntryFragment();
            ((UnificadaActivity) requireActivity()).showFragment(codeSelectorFragment, "codigocentro");
        }
    }

    private void openMarketDownload(DialogInterface dialog, int which) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().getPackageName())));
        dialog.dismiss();
    }

    /**
     * Cancel action of the optional-update dialog for code 101: it copies the current installation
     * id into the stored configuration and continues to the generic screen without loading assets.
     */
    private void openGenericAfterUpdate(DialogInterface dialog, int which) {
        dialog.dismiss();
        InstallationState.installationConfig.setInstallId(InstallationState.installationId);
        startActivity(new Intent(getActivity(), LanmebexGenericaActivity.class));
    }

    /**
     * Runs on the background side of an ActivityTask and asks API_HOST for this package's
     * published version; any exception yields an empty string, which parseAppVersion ignores.
     */
    public String fetchAppVersion() {
        try {
            return ApiClient.get("https://" + getString(StringIds.API_HOST) + "/api/apps/" + requireContext().getPackageName() + "/version");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Expects {"result":{"versionAndroid":...}}; an empty, null or malformed body leaves the
     * market version in AppVersionHolder unchanged.
     */
    public void parseAppVersion(String result) {
        if (result == null || result.equals("")) return;
        try {
            JSONObject json = new JSONObject(result);
            JSONObject resultJson = json.getJSONObject("result");
            AppVersionHolder.setMarketVersion(resultJson.getString("versionAndroid"));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds the configuration request URL and performs it synchronously, so it must only be
     * called from a background task such as ActivityTask.prepare.
     */
    public String fetchConfiguration() {
        String baseUrl = "https://" + getString(StringIds.BASE_HOST);

        // Host precedence: a non-empty test override wins, then a non-empty host from the
        // stored configuration, else BASE_HOST.
        if (!getString(StringIds.TEST_API_HOST_OVERRIDE).isEmpty())
            baseUrl = "https://pruebasapi.example";
        else if (InstallationState.installationConfig.getHost() != null && !InstallationState.installationConfig.getHost().isEmpty())
            baseUrl = "https://" + InstallationState.installationConfig.getHost();


        // The secretKey parameter is the centre-scoped signature from ApiSecretBuilder, added
        // before the installation parameters.
        String url = baseUrl + getString(StringIds.API_PATH) + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, requireContext()).getSignature();

        // A runtime installation id wins over the one in the string resource. versionConfiguracion
        // is "0" when AppVersionHolder reports no update and "-1" when one is available; for
        // example, installationId 0 with the INSTALLATION_ID resource "12" and no update gives
        // &versionConfiguracion=0&idInstalacion=12.
        if (InstallationState.installationId > 0)
            url += "&versionConfiguracion=" + (!AppVersionHolder.isUpdateAvailable() ? "0" : "-1")
                    + "&idInstalacion=" + InstallationState.installationId;
        else if (Integer.parseInt(getString(StringIds.INSTALLATION_ID)) > 0)
            url += "&versionConfiguracion=" + (!AppVersionHolder.isUpdateAvailable() ? "0" : "-1")
                    + "&idInstalacion=" + getString(StringIds.INSTALLATION_ID);
        else
            return null;

        return HttpUtils.getText(url);
    }

    /**
     * Runs on the main thread with the raw reply. A null, empty or "KO" body is treated as a
     * connection failure; otherwise the JSON Code selects the next screen or dialog.
     */
    public void handleConfigResponse(String result) {
        try {
            if (result == null || result.isEmpty() || result.equals("KO")) {
                // The failure branch picks one of three outcomes: QR airplane mode with a linked
                // device offers QR login; a build with a fixed installation or chain shows a
                // non-cancellable error that closes the activity; otherwise a toast is shown and
                // the code entry screen lets the user pick a centre.
                if (InstallationState.installationConfig.getQrAirplaneMode() && InstallationState.installationConfig.getQrLinkedDevice()) {
                    new android.app.AlertDialog.Builder(getActivity()).setMessage(getString(StringIds.DIALOG_MESSAGE))
                            .setPositiveButton(getString(StringIds.POSITIVE_BUTTON), this::openQrLogin)
                            .setNegativeButton(getString(StringIds.NEGATIVE_BUTTON), LoadConfigFragment::dismissDialog)
                            .create()
                            .show();
                } else if (Integer.parseInt(getString(StringIds.INSTALLATION_ID)) > 0 || Integer.parseInt(getString(StringIds.CHAIN_CODE)) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), ThemeRes.DIALOG_THEME);
                    builder.setTitle("Ha ocurrido un error");
                    builder.setMessage("No se ha podido conectar con el servidor.\n Por favor, contacta con tu centro.");
                    builder.setNegativeButton("Cerrar", this::finishActivity);
                    builder.setCancelable(false);
                    builder.show();
                    return;
                } else {
                    Toast.makeText(requireContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                    ((UnificadaActivity) requireActivity()).showFragment(new CodeEntryFragment(), "codigo");
                }
                return;
            }

            JSONObject json = new JSONObject(result);
            // Going through toString lets Code arrive as either a JSON number or a string; for
            // example, "200" and 200 both become 200.
            int code = Integer.parseInt(json.get("Code").toString());

            // A configuration that belongs to another chain resets the installation
            if (!getString(StringIds.CHAIN_CODE).isEmpty() && Integer.parseInt(getString(StringIds.CHAIN_CODE)) > 0) {
                AppSettings receivedSettings = new AppSettings();
                receivedSettings.fromJson(json.getJSONObject("Configuracion"));
                if (receivedSettings.getChainId() != Integer.parseInt(getString(StringIds.CHAIN_CODE))) {
                    InstallationState.setInstallationId(-1);
                    InstallationState.saveConfig(new AppSettings());
                    startActivity(new Intent(requireContext(), UnificadaActivity.class));
                    if (getActivity() != null)
                        getActivity().finish();
                    return;
                }
            }

            // Read here so that savedPassword is set before either screen-choice expression below
            // calls InstallationState.login.
            SharedPreferences prefs = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            savedPassword = prefs.getString("PassRecordado", "");

            switch (code) {
                case 200:
                case 201:
                    runAssetDownload(json);
                    break;
                case 308:
                    // The package comes from the nested Configuracion.Configuracion object. A JSON
                    // null converts to the string "null", which the next check treats the same as
                    // this app's own package.
                    String packageValidar = ((JSONObject) ((JSONObject) json.get("Configuracion")).get("Configuracion")).get("AppPropiaAndroid").toString();
                    if (!packageValidar.equals("null") && !packageValidar.equals(requireContext().getPackageName())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), ThemeRes.DIALOG_THEME);
                        builder.setTitle("Aplicación no disponible");
                        builder.setMessage("Para seguir utilizando el servicio descarga la nueva App");
                        // Both lambdas capture values from this reply, the target package and the
                        // preferences, which the plain method references used elsewhere cannot
                        // carry.
                        builder.setPositiveButton("Descargar", (dialog, which) -> openMarketForPackage(packageValidar, dialog, which));
                        builder.setNegativeButton("Volver a la selección de centro", (dialog, which) -> clearPrefsAndRestart(prefs, dialog, which));
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        AppSettings settings = new AppSettings();
                        settings.fromJson(json.getJSONObject("Configuracion"));
                        settings.setInstallId(InstallationState.installationId);
                        // An unchanged config version means the stored assets are current, so the
                        // asset download is skipped and the next screen is opened directly.
                        if (settings.getConfigVersion().equals(InstallationState.installationConfig.getConfigVersion())) {
                            // Screen choice: a pending reloadPerson goes to the center menu.
                            // Remembered login is tried only when rememberLogin is set, because of
                            // short-circuiting. The generic screen is used only when neither
                            // loadingChains nor featureEnabled is set; otherwise the full login is
                            // shown. As in AssetLoadFragment, a chain build sets loadingChains and
                            // the chain's centres are loaded first.
                            if (getResources().getBoolean(PrefKeys.LOADING_CHAINS))
                                InstallationState.loadingChains = true;
                            InstallationState.loadInstallations(InstallationState.loadingChains, requireContext());
                            startActivity(UnificadaActivity.reloadPerson != null
                                    ? new Intent(getActivity(), MenuCenterActivity.class)
                                    : UnificadaActivity.rememberLogin && InstallationState.login(savedPassword)
                                    ? new Intent(getActivity(), FullLoginActivity.class)
                                    : !InstallationState.loadingChains && !InstallationState.featureEnabled
                                    ? new Intent(getActivity(), LanmebexGenericaActivity.class)
                                    : new Intent(getActivity(), FullLoginActivity.class));
                        } else {
                            // Same two-pass flow as runAssetDownload: the first changed-version
                            // reply stores the received host and fetches the configuration again,
                            // and the second one downloads the image and assets. Unlike there,
                            // this re-fetch calls handleConfigResponse without first checking that
                            // the fragment is still attached.
                            InstallationState.installationConfig.setApiUrl(settings.getHost());
                            if (downloadPending) {
                                downloadPending = false;
                                new ActivityTask(requireActivity()) {
                                    String response;

                                    @Override
                                    public void prepare() {
                                        response = fetchConfiguration();
                                    }

                                    @Override
                                    public void onComplete() {
                                        handleConfigResponse(response);
                                    }
                                }.execute();
                            } else {
                                InstallationState.setInstallationName(settings.getCenterName());
                                try {
                                    // The image request has to run off the main thread, so it is
                                    // done on a plain thread.
                                    Thread saveImageThread = new Thread() {
                                        public void run() {
                                            try {
                                                AppUtils.saveImage(HttpUtils.getText("https://" + requireContext().getString(StringIds.BASE_HOST) + getString(StringIds.API_PATH) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + settings.getInstallationId() + "&imagen=9&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, requireContext()).getSignature()),
                                                        9, requireContext());
                                                interrupt();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    saveImageThread.start();
                                    // join blocks the main thread until the image is saved, so
                                    // AssetLoadFragment only starts after it is on disk; a failure
                                    // is only logged and the fragment is still shown.
                                    saveImageThread.join();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AssetLoadFragment assetLoadFragment = new AssetLoadFragment();
                                Bundle args = new Bundle();
                                args.putParcelable("conf", settings);
                                assetLoadFragment.setArguments(args);
                                ((UnificadaActivity) requireActivity()).showFragment(assetLoadFragment, "descargarassets");
                            }
                        }
                    }
                    break;
                // Access to the center is not available
                case 202:
                case 403:
                    // While chain centres are loading, a refused centre is dropped and the app
                    // restarts instead of prompting the user.
                    if (InstallationState.loadingChains) {
                        InstallationState.installationConfig = new AppSettings();
                        restartApp(requireContext());
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), ThemeRes.DIALOG_THEME);
                        builder.setTitle("IMPORTANTE");
                        builder.setMessage("El acceso a este centro no está disponible actualmente, contácta con tu centro");
                        builder.setPositiveButton("CERRAR APP", this::dismissAndExit);
                        // The second button depends on the build: one with neither a fixed
                        // installation nor a chain lets the user change centre, and one with
                        // either fixed retries after a restart.
                        if (Integer.parseInt(getString(StringIds.INSTALLATION_ID)) <= 0 && Integer.parseInt(getString(StringIds.CHAIN_CODE)) <= 0) {
                            builder.setNegativeButton("CAMBIAR CENTRO", this::openCenterSelector);
                        } else {
                            builder.setNegativeButton("REINTENTAR", this::resetCenterAndRestart);
                        }
                        builder.setCancelable(false);
                        builder.show();
                    }
                    break;
                // Mandatory update: the only choices are opening the store page or closing the
                // activity, and the dialog cannot be dismissed with Back.
                case 100:
                    AlertDialog.Builder mandatoryBuilder = new AlertDialog.Builder(requireContext(), ThemeRes.DIALOG_THEME);
                    mandatoryBuilder.setTitle("Nueva versión disponible");
                    mandatoryBuilder.setMessage("Para continuar usando la aplicación, es NECESARIO actualizar");
                    mandatoryBuilder.setPositiveButton("Actualizar", this::openMarketUpdate);
                    mandatoryBuilder.setNegativeButton("Cancelar", this::dismissAndFinish);
                    mandatoryBuilder.setCancelable(false);
                    mandatoryBuilder.show();
                    break;
                // Optional update: both codes offer the store page, and the code only decides what
                // Cancel does. For 101 it continues to the generic screen; for 102 it applies this
                // reply's configuration and loads assets.
                case 101:
                case 102:
                    AlertDialog.Builder updateBuilder = new AlertDialog.Builder(requireContext(), ThemeRes.DIALOG_THEME);
                    updateBuilder.setTitle("Nueva versión disponible");
                    updateBuilder.setMessage("Puedes descargar ahora la nueva version de la App");
                    updateBuilder.setPositiveButton("Actualizar", this::openMarketDownload);
                    if (code == 101)
                        updateBuilder.setNegativeButton("Cancelar", this::openGenericAfterUpdate);
                    if (code == 102)
                        updateBuilder.setNegativeButton("Cancelar", (dialog, which) -> applyConfigAndDownload(json, dialog, which));
                    updateBuilder.setCancelable(false);
                    updateBuilder.show();
                    break;
                // Accepts the new configuration at once: it saves it, links it to the current
                // installation id, deletes the stored personalisation through
                // AppUtils.eliminarPersonalizacion, and then picks the next screen by the same
                // rules as the unchanged-version case of 308.
                case 199:
                    AppSettings settings = new AppSettings();
                    settings.fromJson(json.getJSONObject("Configuracion"));
                    InstallationState.setInstallationName(settings.getCenterName());
                    InstallationState.saveConfig(settings);
                    InstallationState.installationConfig.setInstallId(InstallationState.installationId);
                    AppUtils.eliminarPersonalizacion(requireContext());
                    startActivity(UnificadaActivity.reloadPerson != null
                            ? new Intent(getActivity(), MenuCenterActivity.class)
                            : UnificadaActivity.rememberLogin && InstallationState.login(savedPassword)
                            ? new Intent(getActivity(), FullLoginActivity.class)
                            : !InstallationState.loadingChains && !InstallationState.featureEnabled
                            ? new Intent(getActivity(), LanmebexGenericaActivity.class)
                            : new Intent(getActivity(), FullLoginActivity.class));
                    break;
                // Any other code is treated as an unusable centre, and the code entry screen is
                // shown.
                default:
                    ((UnificadaActivity) requireActivity()).showFragment(new CodeEntryFragment(), "selectorcodigocentro");
                    break;
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; a toast asks the user to contact the centre, and
            // the fragment stays on its progress view.
            Toast.makeText(requireContext(), "No se ha podido cargar la aplicación, por favor, contacte con su centro", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Handles 200/201. The first call stores the received host as the API URL and fetches the
     * configuration once more; the reply to that second fetch reaches this method with
     * downloadPending false, which saves the image and shows AssetLoadFragment with the parsed
     * settings.
     */
    private void runAssetDownload(JSONObject json) throws JSONException {
        AppSettings settings = new AppSettings();
        settings.fromJson(json.getJSONObject("Configuracion"));
        settings.setInstallId(InstallationState.installationId);
        InstallationState.installationConfig.setApiUrl(settings.getHost());
        if (downloadPending) {
            downloadPending = false;
            new ActivityTask(requireActivity()) {
                String response;

                @Override
                public void prepare() {
                    response = fetchConfiguration();
                }

                @Override
                public void onComplete() {
                    try {
                        // requireContext throws IllegalStateException once the fragment is
                        // detached. Calling it first makes a late reply get logged to Crashlytics
                        // instead of crashing, and the same catch covers exceptions of that type
                        // from handleConfigResponse.
                        requireContext();
                        handleConfigResponse(response);
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().log("Exception - (onPostExecute - DescargarConfPost) - " + e.getMessage());
                    }
                }
            }.execute();
            // Returning here leaves the asset step to the reply of the second fetch.
            return;
        }
        InstallationState.setInstallationName(settings.getCenterName());
        try {
            Thread saveImageThread = new Thread() {
                public void run() {
                    try {
                        AppUtils.saveImage(HttpUtils.getText("https://" + requireActivity().getString(StringIds.BASE_HOST) + getString(StringIds.API_PATH) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + settings.getInstallationId() + "&imagen=9&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, requireContext()).getSignature()),
                                9, requireContext());
                        interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            saveImageThread.start();
            // The calling thread waits for the image thread before building AssetLoadFragment, so
            // the two never overlap; exceptions from either are printed and the fragment is shown
            // regardless.
            saveImageThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AssetLoadFragment assetLoadFragment = new AssetLoadFragment();
        Bundle args = new Bundle();
        args.putParcelable("conf", settings);
        assetLoadFragment.setArguments(args);
        ((UnificadaActivity) requireActivity()).showFragment(assetLoadFragment, "descargarassets");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only a progress indicator, tinted white, and stays up while both background
        // tasks run.
        View view = inflater.inflate(LayoutIds.LOAD_CONFIG, container, false);
        ((ProgressBar) view.findViewById(ViewIds.PROGRESS_BAR)).getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // InstallationState is initialised and the local files are checked before the tasks start,
        // because fetchConfiguration and handleConfigResponse read installationId and
        // installationConfig.
        InstallationState.init(requireContext());
        AppUtils.checkFileIntegrity(requireContext());

        // The version lookup and the configuration load are separate tasks started one after the
        // other. Nothing in this fragment makes the configuration request wait for
        // parseAppVersion, and the request reads AppVersionHolder.isUpdateAvailable.
        new ActivityTask(requireActivity()) {
            String response;

            @Override
            public void prepare() {
                response = fetchAppVersion();
            }

            @Override
            public void onComplete() {
                parseAppVersion(response);
            }
        }.execute();

        new ActivityTask(requireActivity()) {
            String response;

            @Override
            public void prepare() {
                response = fetchConfiguration();
            }

            @Override
            public void onComplete() {
                handleConfigResponse(response);
            }
        }.execute();

        return view;
    }
}
