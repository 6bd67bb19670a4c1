/*
 * Downloads the customization assets whose server date is newer than the cached copy, shows
 * progress, then saves the settings and opens the next screen. onCreate reads the settings passed
 * in, keeps the cached settings only when they belong to the same installation, and fills
 * slotOrder. onCreateView compares each date list with the cached one and queues the asset ids
 * whose dates are newer. It then hands that list to AssetDownloadTask. The task downloads each id
 * in the background and updates the progress bar. When it ends it marks failed images for another
 * download, saves the settings and starts the activity picked by chooseNextIntent.
 */
package app.lanmebex.setup;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.ApiSecretBuilder;

import app.model.AppSettings;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import util.ArrayUtils;

import java.util.ArrayList;

import res.LayoutIds;
import res.PrefKeys;
import res.StringIds;
import res.ViewIds;

/**
 * Needs a fragment argument "conf" holding the AppSettings of the installation being loaded, since
 * onCreate reads it from there.
 */
public class AssetLoadFragment extends Fragment {

    /**
     * Takes the asset ids in the order onCreateView queued them; that order sets the download
     * order and how the progress bar advances.
     */
    class AssetDownloadTask extends AsyncTask<String, Integer, ArrayList> {

        ArrayList ids;

        public AssetDownloadTask(ArrayList ids)
        {
            this.ids=ids;
        }

        /**
         * Runs on the background thread and makes one request per id. It returns the positions in
         * the image dates list of the images that could not be saved, so finishDownload can reset
         * their dates.
         */
        protected ArrayList downloadAssets(String... params) {
            int i=0;
            ArrayList problems=new ArrayList();
            for (Integer id:(ArrayList<Integer>)ids) {

                // The only id above 1000000 that onCreateView queues is the 2000000 marker, which
                // fetches strings.json for this installation. An empty or null reply is not saved,
                // and its failure is not recorded in problems.
                if (id > 1000000) {
                    // language strings
                    String resp="";
                    resp = HttpUtils.getText("https://" + config.getHost() + "/Personalizaciones/" + InstallationState.installationId + "/Idiomas/strings.json");
                    if (resp != null && !resp.equals("")) {
                        AppUtils.saveText(resp, 0, getContext());
                    }
                    publishProgress(i++);
                } else {

                    // Each image is asked for by installation id and image number, signed with a
                    // center-scoped ApiSecretBuilder signature.
                    String resp = HttpUtils.getText("https://" + config.getHost() + getString(StringIds.API_PATH) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + InstallationState.installationId + "&imagen=" + id + "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext()).getSignature());
                    boolean devolverGuardado = false;
                    // Stays false when saveImage reports failure or throws, so both cases count as
                    // a failed image.
                    try {
                        devolverGuardado = AppUtils.saveImage(resp, id, getContext());
                    } catch (Exception ex) {
                        Log.e("ERROR", "Error en DownloadAsset" + ex);
                    }
                    // Only image numbers below slotOrder.size(), that is 0 to 20, are mapped back
                    // to a date position; partner ids 90 to 99 and icon ids 100 to 130 that fail
                    // are not recorded. For example, if image 17 fails, indexOf(17) is 2, so
                    // position 2 is added.
                    if (!devolverGuardado && id < slotOrder.size()) {
                        problems.add(slotOrder.indexOf(id));
                    }
                    // Publishes the count from before this item: 0 for the first id, 1 for the
                    // second, and so on.
                    publishProgress(i++);
                }
            }
            return problems;
        }

        /**
         * Runs on the UI thread with the positions returned by downloadAssets.
         */
        protected void finishDownload(ArrayList problems)
        {
            config.setInstallId(InstallationState.installationId);
            // Setting a failed position's date to "0" makes it compare lower than the server date
            // on the next load, so that image is queued again. For example, problems [2] turns
            // position 2, image 17, into "0", and the config version is also reset to "0".
            if (problems.size() > 0) {
                // reset the dates of failed images so they are downloaded again
                ArrayList<String> oldDates = config.getImageDates();
                for (Integer idF:(ArrayList<Integer>)problems) {
                    oldDates.set(idF, "0");
                }
                config.setImageDates(oldDates);
                config.setConfigVersion("0");
            }
            // The settings are saved whether or not any download failed.
            InstallationState.saveConfig(config);
            // A null context means the fragment is no longer attached, so no installation reload
            // or navigation is tried.
            if (getContext()!=null) {
                InstallationState.loadInstallations(InstallationState.loadingChains, requireContext());
                startActivity(AssetLoadFragment.chooseNextIntent(requireContext()));
            } else {
                try {this.finalize();} catch (Throwable e) {e.printStackTrace();}
            }
        }

        protected void onPostExecute(ArrayList problems) {
            finishDownload(problems);
        }

        /**
         * The bar shows the published count plus one. With 3 ids the maximum is 4, and after the
         * last item the bar stands at 3.
         */
        protected void reportProgress(Integer... progress) {

            super.onProgressUpdate(progress);
            progressBar.setProgress(progress[0]+1);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            reportProgress(values);
        }

        @Override
        protected ArrayList doInBackground(String[] strings) {
            return downloadAssets(strings);
        }

    }
    /**
     * Checked in priority order: a pending reloadPerson leads to MenuCenterActivity, then
     * rememberLogin, then loadingChains or featureEnabled lead to FullLoginActivity. Otherwise the
     * target is LanmebexGenericaActivity.
     */
    public static Intent chooseNextIntent(Context context) {
        Intent intent=new Intent(context,LanmebexGenericaActivity.class);
        if (UnificadaActivity.reloadPerson!=null)
            intent = new Intent(context, MenuCenterActivity.class);
        else if (UnificadaActivity.rememberLogin)
            intent = new Intent(context,FullLoginActivity.class);
        else if (InstallationState.loadingChains || InstallationState.featureEnabled)
            intent = new Intent(context, FullLoginActivity.class);
        return intent;
    }

    ProgressBar progressBar;
    /**
     * The settings for the installation being loaded, taken from the "conf" argument.
     */
    AppSettings config;
    /**
     * The settings already installed for the same installation, or null. A null value makes every
     * asset count as changed.
     */
    AppSettings cachedConfig;

    final int        assetSlot0 = 0, assetSlot1 = 1, assetSlot2 = 2, assetSlot3 = 3, assetSlot4 = 4,
            assetSlot5 = 5, assetSlot6 = 6, assetSlot7 = 7, assetSlot8 = 8, assetSlot9 = 9,
            assetSlot10 = 10, assetSlot11 = 11, assetSlot12 = 12, assetSlot13 = 13, assetSlot14 = 14,
            assetSlot15 = 15, assetSlot16 = 16, assetSlot17 = 17, assetSlot18 = 18, assetSlot19 = 19,
            assetSlot20 = 20;

    /**
     * Partner image ids, indexed by position in the partner dates list, so that list is expected
     * to hold at most 10 dates.
     */
    final int[] personalizationIds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    /**
     * Icon ids, indexed by position in the icon dates list, so that list is expected to hold at
     * most 31 dates.
     */
    final int[] extraIds = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
            115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129,
            130};
    final int noneSlot = assetSlot0;
    /**
     * Maps a position in the image dates list to the image number used in the download request;
     * filled in onCreate.
     */
    ArrayList slotOrder = new ArrayList();

    AssetDownloadTask loadTask=null;

    public AssetLoadFragment()
    {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the download with interruption, so finishDownload does not run for a fragment
        // that is being destroyed.
        loadTask.cancel(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource can only turn loadingChains on here; it never turns it off.
        if (getResources().getBoolean(PrefKeys.LOADING_CHAINS))
            InstallationState.loadingChains = true;
        // Stays 9999 when there is no installed config or reading its id throws, and in that case
        // cachedConfig is left null.
        int cachedInstallId=9999;
        try {
            cachedInstallId=InstallationState.installationConfig.getInstallationId();
        } catch (Exception ex)
        {
            Log.e("ERROR","Error en DescargaAssets"+ex.getMessage());
        }
        config = getArguments().getParcelable("conf");

        // The cached settings are compared only when they belong to the same installation;
        // otherwise everything is downloaded.
        if (InstallationState.installationConfig!=null && cachedInstallId==config.getInstallationId())
            cachedConfig=InstallationState.installationConfig;

        // image number for each position of the image dates list
        slotOrder.add(0, 9);
        slotOrder.add(1, 10);
        // For example, position 2 in the image dates list refers to image 17.
        slotOrder.add(2, 17);
        slotOrder.add(3, 18);
        slotOrder.add(4, 7);
        slotOrder.add(5, 8);
        slotOrder.add(6, 15);
        slotOrder.add(7, 16);
        slotOrder.add(8, 1);
        slotOrder.add(9, 2);
        slotOrder.add(10, 0);
        slotOrder.add(11, 3);
        slotOrder.add(12, 4);
        slotOrder.add(13, 5);
        slotOrder.add(14, 6);
        slotOrder.add(15, 13);
        slotOrder.add(16, 14);
        slotOrder.add(17, 19);
        slotOrder.add(18, 20);
        slotOrder.add(19, 11);
        slotOrder.add(20, 12);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(LayoutIds.ASSET_LOAD,container,false);

        //hide keyboard from edit text
        InputMethodManager imm = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard still open from the previous screen.
        imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
        progressBar = fragmentView.findViewById(ViewIds.PROGRESS_BAR);
        final TextView infoText = fragmentView.findViewById(ViewIds.INFO_TEXT);
        final View background = requireActivity().findViewById(ViewIds.BACKGROUND_VIEW);
        background.setBackground(AppUtils.loadIcon(9,getResources(),getContext()));
        // The chain name is shown until the "PRIMERAVEZCADENA" preference for the installed center
        // id is true; after that the center name is shown. Demo and chain loading show the demo
        // title instead.
        if (!InstallationState.loadingChains && !InstallationState.featureEnabled ) {
            if (!requireActivity().getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getCenterId(), false)) { //La primera vez que accede al centro, muestra la cadena
                infoText.setText(config.getChainName() + "\n\n" + getString(StringIds.LOADING) + "\n");
            } else {
                infoText.setText(config.getCenterName() + "\n\n" + getString(StringIds.LOADING) + "\n");
            }
        } else {
            infoText.setText(getString(StringIds.DEMO_TITLE)+ "\n\n" + getString(StringIds.LOADING) + "\n");
        }

        // Asset ids to download, in the order the task will fetch them.
        ArrayList<Integer> neededImages = new ArrayList();

        // The build's installation id string must parse as an int.
        int idInstalacion=Integer.parseInt(getString(StringIds.INSTALL_ID));

        // This branch considers only the image positions and icon ids listed in validIcons, queues
        // no language strings, and orders images, icons, then partners.
        if (UnificadaActivity.reloadPerson == null && idInstalacion !=0 && idInstalacion!=9999 && InstallationState.loadingChains) {
            int[] validIcons = new int[] {0,1,4,5,8,9,10,100,101,102,113,114,115,116,117};
            int imgIt=0;
            for (String imgDate:config.getImageDates()) {
                // Dates are compared as whole numbers. For example, "20" against a cached "15"
                // queues the image, while "15" against "15" skips it. A date that is not a whole
                // number throws NumberFormatException.
                if ( (cachedConfig == null
                        || cachedConfig.getImageDates().size() == 0
                        || (Long.parseLong(imgDate) > Long.parseLong(cachedConfig.getImageDates().get(imgIt))))
                        &&
                    ArrayUtils.contains(validIcons,imgIt)) {
                    neededImages.add((Integer) slotOrder.get(imgIt));
                }
                imgIt++;
            }
            int iconIndex=0;
            for (String iconDate:config.getIconDates()) {
                if ( (cachedConfig == null
                        || cachedConfig.getIconDates().size() == 0
                        || (Long.parseLong(iconDate) > Long.parseLong(cachedConfig.getIconDates().get(iconIndex))))
                        &&
                    ArrayUtils.contains(validIcons,extraIds[iconIndex])) {
                    neededImages.add(extraIds[iconIndex]);
                }
                iconIndex++;
            }
            int partnerIndex=0;
            for (String imgDate:config.getPartnerDates()) {
                if (cachedConfig == null
                        || cachedConfig.getPartnerDates().size() == 0
                        || (Long.parseLong(imgDate) > Long.parseLong(cachedConfig.getPartnerDates().get(partnerIndex)))) {
                    neededImages.add(personalizationIds[partnerIndex]);
                }
                partnerIndex++;
            }
         } else {
            int imgIt=0;
            for (String imgDate:config.getImageDates()) {
                if (cachedConfig == null || cachedConfig.getImageDates().size() == 0 || (Long.parseLong(imgDate) > Long.parseLong(cachedConfig.getImageDates().get(imgIt)))) {
                    neededImages.add((Integer) slotOrder.get(imgIt));
                }
                imgIt++;
            }
            // 2000000 stands for the language strings download
            for (String langDate:config.getLanguageDates()) {
                // Each language date is compared only with the first cached language date, and
                // each newer one adds its own 2000000 entry.
                if (cachedConfig == null || cachedConfig.getLanguageDates().size() == 0 || (Long.parseLong(langDate) > Long.parseLong(cachedConfig.getLanguageDates().get(0)))) {
                    neededImages.add(2000000);
                }
            }
            int partnerIndex=0;
            for (String imgDate:config.getPartnerDates()) {
                if (cachedConfig == null || cachedConfig.getPartnerDates().size() == 0 || (Long.parseLong(imgDate) > Long.parseLong(cachedConfig.getPartnerDates().get(partnerIndex)))) {
                    neededImages.add(personalizationIds[partnerIndex]);
                }
                partnerIndex++;
            }
            int iconIndex=0;
            for (String iconDate:config.getIconDates()) {
                if (cachedConfig == null || cachedConfig.getIconDates().size() == 0 || (Long.parseLong(iconDate) > Long.parseLong(cachedConfig.getIconDates().get(iconIndex)))) {
                    neededImages.add(extraIds[iconIndex]);
                }
                iconIndex++;
            }
        }

        // The maximum is one more than the number of ids, matching the plus one that
        // reportProgress adds.
        progressBar.setMax(neededImages.size()+1);
        progressBar.setProgress(0);
        loadTask = new AssetDownloadTask(neededImages);
        loadTask.execute();

        return fragmentView;
    }
}
