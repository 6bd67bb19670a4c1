package booking;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import app.api.ApiClient;
import app.model.ApiUrls;
import app.theme.InstallationState;
import resources.StringIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one list of the new booking (groups, activities, installations) from /api/activities:
 * {"result":[...]}, one item per object. The progress bar shows while it loads; a failed request or
 * an answer that can't be read is told with a toast.
 */
public abstract class ListLoadTask<T> extends AsyncTask<String, Void, String> {

    private final Context context;
    private final ProgressBar progressBar;

    public ListLoadTask(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Requests /api/activities/{path} for the current installation, person and language.
     */
    public void load(String path) {
        String idioma = new ApiUrls(context).currentLanguage();
        execute("https://" + context.getString(StringIds.apiHost) + "/api/activities/" + path
                + "?installationid=" + InstallationState.installationId
                + "&personid=" + InstallationState.getChainCode()
                + "&language=" + idioma + "-" + idioma);
    }

    protected abstract T parse(JSONObject json);

    protected abstract void onLoaded(ArrayList<T> items);

    @Override
    protected String doInBackground(String... urls) {
        return ApiClient.get(urls[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressBar.setVisibility(View.GONE);
        if (result != null) {
            try {
                JSONArray array = new JSONObject(result).getJSONArray("result");
                ArrayList<T> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(parse(array.getJSONObject(i)));
                }
                onLoaded(items);
            } catch (JSONException e) {
                Toast.makeText(context, StringIds.bookingOptionsLoadError, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, StringIds.connectionError, Toast.LENGTH_LONG).show();
        }
    }
}
