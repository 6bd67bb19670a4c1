/*
 * Fetches the installation list off the main thread and installs it into
 * InstallationState.installations. doInBackground performs a GET on the first url only.
 * onPostExecute parses on the main thread, so the shared list is replaced there.
 */
package app.theme;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.data.NamedItem;

class InstallationsFetchTask extends AsyncTask {
    protected String fetchInstallations(String... urls) {
        return ApiClient.get(urls[0]);
    }

    protected void parseInstallations(String response) {
        // A null reply, or a "null" or "KO" reply in any case, leaves the previous list untouched.
        if (response != null && !response.equalsIgnoreCase("null") && !response.equalsIgnoreCase("KO")) {
            try {
                JSONArray array = new JSONArray(response);
                // The new list is assigned before the loop, so items parsed before any exception
                // stay in it.
                InstallationState.installations = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    NamedItem item = new NamedItem();
                    item.name = obj.getString("nomInstalacion");
                    item.itemId = obj.getInt("idInstalacion");
                    item.subtitle = obj.getString("region");
                    // Each item is active by default; the flag field, when present, overrides
                    // that.
                    item.active = true;
                    if (obj.has("tieneModuloDeClasesColectivasCadena")) {
                        item.active = obj.getBoolean("tieneModuloDeClasesColectivasCadena");
                    }
                    InstallationState.installations.add(item);
                }
                Collections.sort(InstallationState.installations, (a, b) -> compareByName((NamedItem)a, (NamedItem)b));
            } catch (Exception e) {
                Log.e("ERROR", "Error en RecuperarCadena" + e.getMessage());
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchInstallations((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        parseInstallations((String) result);
    }

    /* Sorts alphabetically by name, ignoring case */
    private static int compareByName(NamedItem a, NamedItem b) {
        return a.name.compareToIgnoreCase(b.name);
    }
}
