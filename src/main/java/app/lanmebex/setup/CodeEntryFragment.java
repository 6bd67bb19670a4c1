/*
 * Reads an installation code from four single-digit fields and sends it to the server for
 * checking. A shared TextWatcher keeps each field to one digit and moves the focus forward as
 * digits are typed and back as fields are cleared. When a secret key is configured, validateCode
 * starts a CodeCheckTask that first fetches the list of allowed installations and rejects codes
 * outside it. The task then asks the server to check the code, and onPostExecute turns the numeric
 * "Code" in the reply into a toast, a dialog, or a move on to LoadConfigFragment.
 */
package app.lanmebex.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.ApiSecretBuilder;

import app.network.HttpUtils;
import app.theme.InstallationState;

import java.util.ArrayList;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects an installation code of three or four digits, one per field, and checks it on the
 * server. The centers button skips the check and opens LanmebexGenericaActivity with action
 * "cargarCentros".
 */
public class CodeEntryFragment extends Fragment {
    /**
     * Each field holds at most one character, and the code is their text joined in field order.
     */
    EditText digitField1, digitField2, digitField3, digitField4;
    Button validateButton, centersButton;
    /**
     * Kept up to date by the TextWatcher, while validateCode builds its own local copy and passes
     * that to the task.
     */
    String code;
    int retryCount = 0;
    /**
     * Kept so onDestroy can cancel a check that is still running.
     */
    CodeCheckTask ctask;

    class CodeCheckTask extends AsyncTask<String, Void, String> {
        String code;

        public CodeCheckTask(String code){
            this.code = code;
        }

        /**
         * Runs in the background. Any reply it returns here is parsed by onPostExecute, and the
         * made-up "{Code: 202}" reply is shown as an unknown center.
         */
        protected String checkInstallation(String... urls) {
            String url;
            ArrayList<String> centrosPermitidos = new ArrayList<>();
            // The allowed-installations step runs only when a secret key string is configured;
            // otherwise the code goes straight to the server check.
            if (!getString(StringIds.SECRET_KEY).isEmpty()) {
                ApiSecretBuilder sign = new ApiSecretBuilder(requireContext());
                String centros = HttpUtils.getText("https://" + getString(StringIds.API_HOST) + getString(StringIds.API_PATH) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + sign.getSignature() + "&demo=demo&all=1");
                try {
                    JSONArray array = new JSONArray(centros);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = new JSONObject(array.get(i).toString());
                        // Ids are compared as strings. For example, a server id of 123 matches the
                        // code "123" but not "0123".
                        centrosPermitidos.add(jsonObject.get("IDInstalacion").toString());
                    }
                    if (!centrosPermitidos.contains(code))
                        return "{Code: 202}";
                } catch (Exception e) {
                    return "{Code: 202}";
                }
            }
            url = "https://" + getString(StringIds.API_HOST) + getString(StringIds.API_PATH) + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + code + "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, getContext()).getSignature();

            return HttpUtils.getText(url);
        }

        protected String doInBackground(String... urls) {
            return checkInstallation(urls);
        }

        /**
         * Does the same as openCenters, then closes the dialog it was called from.
         */
        private void goToCenters(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(getContext(), LanmebexGenericaActivity.class);
            intent.putExtra("action", "cargarCentros");
            startActivity(intent);
            dialogInterface.cancel();
        }

        /**
         * No reply, text that is not a JSON object, or one without a "Code" field, leaves intResult
         * at 0 and shows the generic error.
         */
        protected void onPostExecute(String result) {

            int intResult=0;
            try {
                JSONObject jObject = new JSONObject(result);
                intResult = Integer.parseInt(jObject.get("Code").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (intResult) {

                case 0:
                    Toast.makeText(requireActivity().getApplicationContext(), getString(StringIds.GENERIC_ERROR),Toast.LENGTH_SHORT).show();
                    break;

                case 100:
                    // The code is stored as an int, so "0123" is stored as 123.
                    InstallationState.setInstallationId(Integer.parseInt(code));
                    ((UnificadaActivity)requireActivity()).showFragment(new LoadConfigFragment(),"descargarconfiguracion");
                    break;

                case 202:
                    //Center unknown
                    Toast.makeText(requireActivity().getBaseContext(), getString(StringIds.UNKNOWN_CENTER), Toast.LENGTH_SHORT).show();
                    break;

                case 110:
                    // retryCount belongs to the fragment, not to the task, so it adds up across
                    // attempts and is never reset in this class. Once it reaches
                    // InstallationState.codeRetryLimit, each further 110 shows the dialog.
                    retryCount++;
                    if (retryCount >= InstallationState.codeRetryLimit) {
                        new AlertDialog.Builder(requireContext())
                                .setTitle(getString(StringIds.RETRY_LIMIT_TITLE))
                                .setMessage(getString(StringIds.RETRY_LIMIT_MESSAGE))
                                .setPositiveButton(getString(StringIds.RETRY_LIMIT_CONFIRM), (dialog, which) -> goToCenters(dialog, which))
                                .setNegativeButton(getString(StringIds.CANCEL), null)
                                .show();
                    } else
                    {
                        Toast.makeText(getContext(), getString(StringIds.RETRY_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 403:
                    //Access denied
                    new AlertDialog.Builder(requireContext())
                            .setTitle(getString(StringIds.ACCESS_DENIED_TITLE))
                            .setMessage(getString(StringIds.ACCESS_DENIED_MESSAGE))
                            .setNegativeButton("ACEPTAR", null)
                            .show();
                    break;
                // Any code not listed above shows the same generic error as a reply that could not
                // be read.
                default:
                    Toast.makeText(requireActivity().getApplicationContext(), getString(StringIds.GENERIC_ERROR),Toast.LENGTH_SHORT).show();
                    break;
              }
        }
    }

    /**
     * Accepts three or four characters. Because empty fields add nothing, "1", "", "2", "3" gives
     * "123" and is accepted.
     */
    private void validateCode(View view)
    {
        String code=digitField1.getText().toString()+digitField2.getText().toString()+digitField3.getText().toString()+digitField4.getText().toString();
        if (code.length()>2 && code.length()<5)
        {
            ctask = new CodeCheckTask(code);
            ctask.execute();
        }
        else
        {
            Toast.makeText(getContext(),"El código no es correcto",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the center list directly, with no code check.
     */
    private void openCenters(View view)
    {
        Intent intent = new Intent(getContext(), LanmebexGenericaActivity.class);
        intent.putExtra("action", "cargarCentros");
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a check still running must not reach a fragment that is gone
        if (ctask != null)
            ctask.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.CODE_ENTRY, container, false);

        validateButton=fragmentView.findViewById(ViewIds.VALIDATE_BUTTON);
        centersButton=fragmentView.findViewById(ViewIds.CENTERS_BUTTON);
        code="";

        digitField1 =fragmentView.findViewById(ViewIds.DIGIT_1);
        digitField2 =fragmentView.findViewById(ViewIds.DIGIT_2);
        digitField3 =fragmentView.findViewById(ViewIds.DIGIT_3);
        digitField4 =fragmentView.findViewById(ViewIds.DIGIT_4);
        digitField1.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        digitField2.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        digitField3.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        digitField4.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The keyboard is forced visible only when the first field actually got focus.
        boolean ok = digitField1.requestFocus();
        if (ok) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // One watcher is shared by all four fields, so s is the text of whichever field changed.
        TextWatcher codeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                code=digitField1.getText().toString()+digitField2.getText().toString()+digitField3.getText().toString()+digitField4.getText().toString();
                // Focus starts at the first field and moves one step past each field holding a
                // digit. For example, with "1", "2", "", "", it ends on the third field.
                digitField1.requestFocus();
                if (digitField1.getText().toString().length()==1)
                    digitField2.requestFocus();
                if (digitField2.getText().toString().length()==1)
                    digitField3.requestFocus();
                if (digitField3.getText().toString().length()==1)
                    digitField4.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // keep a single digit per field
                if (s != null && s.length() > 1) {
                    s.delete(0, 1);
                    Selection.setSelection(s, s.length());
                }
                // When a field is emptied, focus steps back to the last field that still holds a
                // digit, going no further than the first field. For example, clearing the fourth
                // field while the third holds "7" leaves the focus on the third.
                if (s.length()==0) {
                    digitField3.requestFocus();
                    if (digitField3.getText().toString().length()==0)
                        digitField2.requestFocus();
                    if (digitField2.getText().toString().length()==0)
                        digitField1.requestFocus();
                }

            }

        };

        digitField1.addTextChangedListener(codeTextWatcher);
        digitField2.addTextChangedListener(codeTextWatcher);
        digitField3.addTextChangedListener(codeTextWatcher);
        digitField4.addTextChangedListener(codeTextWatcher);
        validateButton.setOnClickListener(view -> validateCode(view));
        centersButton.setOnClickListener(view -> openCenters(view));

        return fragmentView;
    }

}
