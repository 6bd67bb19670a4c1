/*
 * Shows the signed-in person's profile as an editable form and sends back to the server only the
 * fields that differ from the loaded data. Loading is a chain of background tasks started in
 * onCreate: the person download replaces userData, then the configuration download fills
 * appConfig, then the countries download fills the country spinner and finally calls populateForm,
 * which needs both appConfig and userData. guardar compares each input with userData, queues one
 * name/value pair per change into pendingChanges and posts them. After the save response is shown,
 * the whole chain runs again so the form shows the server's data. The dataLoaded flag gates the
 * street-address overlay, and autoAdvanceEnabled gates focus jumps between the four bank-account
 * parts.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.alralia.gestores.ApiSecretBuilder;

import app.adapter.CountryCodeAdapter;
import app.api.ApiClient;
import app.family.FamilySelectorActivity;
import app.model.AppConfig;
import app.model.Address2;
import app.model.Country;
import app.model.LoginResponse;
import app.model.UserSession;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import res.ColorIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import app.pickers.DatePickerDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de perfil con pantalla de edición de datos personales.
 */
public class MiCuentaActivity extends FamilySelectorActivity {

    /**
     * Web configuration parsed by ConfigLoadTask. Its canEdit and show flags decide in
     * populateForm which fields are read-only or hidden. It stays null until that task succeeds,
     * which is why fecha checks it.
     */
    public AppConfig appConfig;
    /**
     * Profile being edited. It starts as the installation's session in onCreate and is replaced by
     * each PersonFetchTask result. guardar updates it field by field as changes are queued, so a
     * second save without edits queues nothing for those fields.
     */
    private UserSession userData;
    /**
     * Name/value pairs for the save request. Each guardar rebuilds the list empty, and
     * SavePersonTask reads it on its background thread.
     */
    public List pendingChanges;

    /**
     * The bank account split over four inputs holding 4, 4 and 2 characters and then the
     * remainder. guardar joins them back in this order.
     */
    public EditText bankPart1Input, bankPart2Input, bankPart3Input, bankPart4Input;
    public EditText nameInput, dniInput, surnameInput, nickInput, addressInput, streetNameInput, streetNumberInput, floorInput, doorInput, blockInput, stairsInput, cityInput, postalCodeInput, mobileInput, phoneInput, emailInput, emailConfirmInput, passwordInput, passwordConfirmInput;
    RadioGroup sexGroup,  commercialGroup, socialGroup, thirdPartyGroup, biometricGroup;
    public RadioButton maleRadio, femaleRadio, otherSexRadio, commercialYesRadio, commercialNoRadio, socialShareYesRadio, socialShareNoRadio, thirdPartyYesRadio, thirdPartyNoRadio, biometricYesRadio, biometricNoRadio;
    public TextView birthDateView, linkView;
    public Spinner provinceSpinner, streetTypeSpinner, countrySpinner;
    String statusText ="";String errorText="";
    public ProgressBar progressBar;
    /**
     * dataLoaded becomes true only once the countries step has received a response, and it gates
     * the address overlay. autoAdvanceEnabled lets the bank TextWatchers move focus.
     * overlayVisible tracks the address overlay, so cerrar only rebuilds the address when the
     * overlay was open.
     */
    public boolean hasChanges=false,dataLoaded=false, autoAdvanceEnabled=true, overlayVisible=false;
    public RelativeLayout overlayLayout;
    /**
     * Fifty provinces in spinner order. populateForm picks the entry that matches the stored name,
     * ignoring accents and case. For a stored index from 1 to 50 it picks position index minus
     * one, so 1 selects Álava and 50 selects Zaragoza.
     */
    String[] provinces={"Álava", "Albacete", "Alicante", "Almería", "Asturias", "Ávila", "Badajoz", "Barcelona", "Burgos", "Cáceres", "Cádiz", "Cantabria", "Castellón", "Ciudad Real", "Córdoba", "La Coruña", "Cuenca", "Gerona", "Granada", "Guadalajara", "Guipúzcoa", "Huelva", "Huesca", "Islas Baleares", "Jaén", "León", "Lérida", "Lugo", "Madrid", "Málaga", "Murcia", "Navarra", "Orense", "Palencia", "Las Palmas", "Pontevedra", "La Rioja", "Salamanca", "Segovia", "Sevilla", "Soria", "Tarragona", "Santa Cruz de Tenerife", "Teruel", "Toledo", "Valencia", "Valladolid", "Vizcaya", "Zamora", "Zaragoza"};
    /**
     * Kept in step with streetTypeNames: the spinner shows a name and guardar sends the code at
     * the same position, so position 1 shows Calle and sends C. Both arrays must keep the same
     * length and order.
     */
    String[] streetTypeCodes={"AV", "C", "CA", "CO", "CR", "GL", "PA", "PL", "PS", "R", "UR"};
    String[] streetTypeNames={"Avenida", "Calle", "Camino", "Callejón", "Carretera", "Glorieta", "Paseo", "Plaza", "Pasaje", "Ronda", "Urbanizacion"};


    /**
     * Starts empty, so the length checks in populateForm and guardar skip the country spinner
     * until CountriesLoadTask has filled it.
     */
    Country[] countries = new Country[0];

    /**
     * Asigna el userSession.
     *
     * @param activity actividad propietaria
     * @param userSession userSession
     */
    static void setUserData(MiCuentaActivity activity, UserSession userSession){
        // Static entry used by PersonFetchTask to swap in the freshly downloaded session.
        activity.userData=userSession;
    }

    /**
     * Writes the picked date into the view as dd-MM-yyyy, padding a day or month below 10 with a
     * zero. For example, 1990, 5, 7 gives 07-05-1990. guardar later reads this text back and
     * compares it with the stored date in the same form.
     */
    private void setBirthDate(int y, int m , int d){
        String day, month;
        day=Integer.toString(d);
        month=Integer.toString(m);
        if(d<=9){day="0"+day;}
        if(m<=9){month="0"+month;}
        day=day+"-"+month+"-"+y;
        birthDateView.setText(day);
    }

    /**
     * Click handler for read-only fields, attached by makeReadOnly.
     */
    private void showDefaultMessage(View v){
        showSnackbar(getString(StringIds.fieldNotEditable));
    }

    /**
     * Both email inputs use this, but it only acts when focus leaves the field. An empty value, or
     * one that fails the platform email pattern, gets an inline error. The error is only shown:
     * guardar checks only that the two fields match and are not empty.
     */
    private static void validateEmailOnFocus(View view, boolean hasFocus){
            EditText editText=(EditText)view;
            final String value=editText.getText().toString();

        if (!hasFocus
                && (TextUtils.isEmpty(value)
                || !Patterns.EMAIL_ADDRESS.matcher(value).matches())) {
            editText.setError("Email no válido");
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Attached to the No biometric radio in onCreate. The dialog only informs: the No choice stays
     * checked and guardar picks it up.
     */
    private void showBiometricWarning(View v){new AlertDialog.Builder(this).setMessage("La no aceptación del uso de la biometría implicará que no se podrá utilizar la biometría para el control de accesos y deberá ponerse en contacto con el centro para que le habiliten otro método para acceder.").setNegativeButton(StringIds.accept, (dialog, which) -> dismissDialog(dialog, which)).create().show();}

    private void onAddressButtonClick(View view) {
        showAddressPicker();
    }

    private void onAddressFieldClick(View view) {
        showAddressPicker();
    }

    /**
     * Folds case and the five acute vowels before comparing, so Álava, ALAVA and alava all match.
     * populateForm uses it to find the stored province in the spinner list. toUpperCase uses the
     * default locale.
     */
    private boolean equalsIgnoringAccents(String string1, String string2) {
        String string1Without = string1.toUpperCase().replace("Á", "A").replace("É", "E")
                .replace("Ú", "U").replace("Í", "I").replace("Ó", "O");
        String string2Without = string2.toUpperCase().replace("Á", "A").replace("É", "E")
                .replace("Ú", "U").replace("Í", "I").replace("Ó", "O");
        return string1Without.equalsIgnoreCase(string2Without);
    }

    /**
     * Opens the street-address overlay only after the loading chain has finished, so populateForm
     * has already filled its inputs.
     */
    public void showAddressPicker(){
        if(dataLoaded){
            overlayLayout.setVisibility(View.VISIBLE);
            overlayVisible=true;
        }
    }

    /**
     * Each call appends one pair. The list keeps duplicates and order, and guardar sends it as it
     * is.
     */
    public void addChange(String key, String value){
        pendingChanges.add(new BasicNameValuePair(key, value));
    }

    /**
     * Joins the street type name and the six street parts into the main address field, separated
     * by single spaces. Empty parts still add their space, so Calle, Mayor, 3 and four blank parts
     * give Calle Mayor 3 followed by four spaces.
     */
    public void updateAddressField(){
        String address=streetTypeSpinner.getSelectedItem().toString()+" ";
        address+=streetNameInput.getText()+" ";
        address+=streetNumberInput.getText()+" ";
        address+=floorInput.getText()+" ";
        address+=doorInput.getText()+" ";
        address+=blockInput.getText()+" ";
        address+=stairsInput.getText();
        addressInput.setText(address);
    }

    /**
     * Makes the field gray and unfocusable, and a click explains that it can't be edited. The text
     * stays and guardar still reads it, but an unchanged value queues nothing.
     */
    public void makeReadOnly(EditText editText){editText.setTextColor(Color.GRAY);
        editText.setOnClickListener(createReadOnlyClickListener());
        editText.setFocusable(false);
    }

    public View.OnClickListener createReadOnlyClickListener() {
        return v -> showDefaultMessage(v);
    }

    /**
     * Muestra los datos de la persona en los elementos de la interfaz
     */
    public void populateForm(){
        // Fills the form from userData and applies the appConfig edit flags. It needs appConfig
        // and userData to be non-null, which holds because CountriesLoadTask only runs after
        // ConfigLoadTask has parsed the configuration. A field is filled and locked only when its
        // stored value is non-null; a null value leaves the field editable whatever the flag says.
        if(userData.getDni() != null) {
            dniInput.setText(userData.getDni());
            if(!appConfig.canEditDni){ makeReadOnly(dniInput);}
        }
        if(userData.getName() != null){
            nameInput.setText(userData.getName());
            if(!appConfig.canEditName){ makeReadOnly(nameInput);}
        }
        if(userData.getSurname() != null){
            surnameInput.setText(userData.getSurname());
            if(!appConfig.canEditSurname){ makeReadOnly(surnameInput);}
        }
        if(userData.getNick() != null){
            nickInput.setText(userData.getNick());
            if(!appConfig.canEditNick){ makeReadOnly(nickInput);}
        }
        if(userData.getSex() != null){
            // H checks male and M checks female. Any other value, even an empty one, checks the
            // third option. guardar maps the buttons back to H, M and X.
            String val=userData.getSex();
            if(val.equalsIgnoreCase("H")){
                maleRadio.setChecked(true);
            }else if (val.equalsIgnoreCase("M")) {
                femaleRadio.setChecked(true);
            }else{
                otherSexRadio.setChecked(true);
            }
            if(!appConfig.canEditSex){
                maleRadio.setEnabled(false);
                femaleRadio.setEnabled(false);
                otherSexRadio.setEnabled(false);
            }
        }
        if(userData.getBirthDate() != null) {
            // The literal text "null", and a text shorter than yyyy-MM-dd, are also treated as no
            // birth date.
            if (!(userData.getBirthDate().equalsIgnoreCase("null")) && userData.getBirthDate() != null && userData.getBirthDate().length() >= 10) {
                String val = userData.getBirthDate().substring(0, 10);
                // Reorders the ISO date into the dd-MM-yyyy form used by the view. For example,
                // "1990-05-17T00:00:00" is cut to "1990-05-17", then becomes "17" + "-05-" +
                // "1990" = "17-05-1990". The text must be in yyyy-MM-dd order.
                val = val.substring(8, 10) + val.substring(4, 8) + val.substring(0, 4);
                birthDateView.setText(val);
            }
        }

        // The overlay with separate street parts is wired up only when the address is editable and
        // a detailed address exists. Otherwise the single address field is edited directly.
        if(userData.getAddress() != null) {
            addressInput.setText(userData.getAddress());
            if (!appConfig.canEditAddress) {
                makeReadOnly(addressInput);
            } else if (userData.getAddressDetail() != null) {
                // Unfocusable, so a tap opens the overlay through the click listener instead of
                // bringing up the keyboard.
                addressInput.setFocusable(false);
                findViewById(ViewIds.addressButton).setOnClickListener(v -> onAddressButtonClick(v));
                addressInput.setOnClickListener(v -> onAddressFieldClick(v));

                Address2 address2 = userData.getAddressDetail();
                if (address2 != null) {
                    if ((address2.getStreetName() != null) && (!address2.getStreetName().equalsIgnoreCase(""))) {
                        streetNameInput.setText(address2.getStreetName());
                    }
                    if ((address2.getNumber() != null) && (!address2.getNumber().equalsIgnoreCase(""))) {
                        streetNumberInput.setText(address2.getNumber());
                    }
                    if ((address2.getFloor() != null) && (!address2.getFloor().equalsIgnoreCase(""))) {
                        floorInput.setText(address2.getFloor());
                    }

                    if ((address2.getDoor() != null) && (!address2.getDoor().equalsIgnoreCase(""))) {
                        doorInput.setText(address2.getDoor());
                    }
                    if ((address2.getBlock() != null) && (!address2.getBlock().equalsIgnoreCase(""))) {
                        blockInput.setText(address2.getBlock());
                    }
                    if ((address2.getStairs() != null) && (!address2.getStairs().equalsIgnoreCase(""))) {
                        stairsInput.setText(address2.getStairs());
                    }

                    if ((address2.getStreetType() != null) && (!address2.getStreetType().equalsIgnoreCase(""))) {
                        // Selects the spinner position whose code matches the stored type,
                        // ignoring case. With no match the spinner keeps its current position.
                        int index=0;
                        for(String code: streetTypeCodes) {
                            if((address2.getStreetType()).equalsIgnoreCase(code)){
                                streetTypeSpinner.setSelection(index, true);
                            }
                            index++;
                        }
                    }
                }
            }
        }
        if(userData.getCity() != null){
            cityInput.setText(userData.getCity());
            if(!appConfig.canEditCity){ makeReadOnly(cityInput);}
        }
        if(userData.getPostalCode() != null) {
            postalCodeInput.setText(userData.getPostalCode());
            if (!appConfig.canEditPostalCode) {
                makeReadOnly(postalCodeInput);
            }
        }
        if(userData.getProvince() != null){
            String val=userData.getProvince();
            // The loop has no break, so the last accent-insensitive match wins. The names are
            // distinct, so at most one matches. With no match the spinner keeps its position.
            int index=0;
            for(String province: provinces){
                if(equalsIgnoringAccents(val,province)){
                    provinceSpinner.setSelection(index, true);
                }
                index++;
            }
            if(!appConfig.canEditProvince){
                provinceSpinner.setEnabled(false);
            }
        } else if(userData.getProvinceIndex()>0 && userData.getProvinceIndex()<=50){
            provinceSpinner.setSelection(userData.getProvinceIndex()-1, true);
        }
        if(userData.getCountryId() != null && countries.length>0){
            // The stored id must parse as an int. It is matched by number against each country's
            // id, and the last match wins.
            int val=Integer.parseInt(userData.getCountryId());
            int index=0;
            for (Country country:countries) {
                if(val==country.getId()){
                    countrySpinner.setSelection(index, true);
                }
                index++;
            }
        }
        if(userData.getMobile() != null){
            mobileInput.setText(userData.getMobile());
            if(!appConfig.canEditMobile){ makeReadOnly(mobileInput);}
        }
        if(userData.getPhone() != null){
            phoneInput.setText(userData.getPhone());
            if(!appConfig.canEditPhone){makeReadOnly(phoneInput);}
        }
        if(userData.getEmail() != null){
            emailInput.setText(userData.getEmail());
            emailConfirmInput.setText(userData.getEmail());
            if(!appConfig.canEditEmail){
                makeReadOnly(emailInput);
                makeReadOnly(emailConfirmInput);
            }
        }
        if(userData.getBankAccount() != null){
            // Auto-advance is off while the four parts are filled, so setting the text does not
            // make the TextWatchers jump focus.
            autoAdvanceEnabled=false;
            String val=userData.getBankAccount();
            // Splits by position into 4, 4 and 2 characters and then the rest. A 20-character
            // value 12345678901234567890 gives 1234, 5678, 90 and 1234567890. A value of 8 or 9
            // characters fills only the first two parts, and one of exactly 10 leaves the last
            // part empty.
            if(val.length()>=4 ) {bankPart1Input.setText(val.substring(0, 4));}
            if(val.length()>=8) {bankPart2Input.setText(val.substring(4, 8));}
            if(val.length()>=10) {bankPart3Input.setText(val.substring(8,10));}
            if(val.length()>=10) {
                bankPart4Input.setText(val.substring(10));
                // The last part shows its first six characters as bullets; its focus listener in
                // onCreate removes the mask while the field is focused.
                bankPart4Input.setTransformationMethod(new MaskedPasswordTransformation());
            }
            // Re-enabled only after all bank parts hold their text.
            autoAdvanceEnabled=true;
            if(!appConfig.canEditBank){
                makeReadOnly(bankPart1Input);
                makeReadOnly(bankPart2Input);
                makeReadOnly(bankPart3Input);
                makeReadOnly(bankPart4Input);
            }
        }
        if(userData.getBiometricConsent()!=null){
            // Only the text true, in any case, checks Yes; any other non-null value checks No. A
            // null value leaves both buttons unchecked, and guardar then falls back to the stored
            // value.
            if((userData.getBiometricConsent()).equalsIgnoreCase("true")){
                biometricYesRadio.setChecked(true);
            }else{
                biometricNoRadio.setChecked(true);
            }
        }

        // A hidden consent block takes both its radio group and its label out of the layout.
        if(appConfig.showCommercialConsent) {
            if(userData.getCommercialConsent()!=null) {
                if (userData.getCommercialConsent().equalsIgnoreCase("true")) {
                    commercialYesRadio.setChecked(true);
                } else {
                    commercialNoRadio.setChecked(true);
                }
            }
        }else{
            findViewById(ViewIds.commercialGroup).setVisibility(View.GONE);
            findViewById(ViewIds.commercialLabel).setVisibility(View.GONE);
        }

        if(appConfig.showThirdPartyConsent) {
            if(userData.getThirdPartyConsent()!=null) {
                if (userData.getThirdPartyConsent().equalsIgnoreCase("true")) {
                    thirdPartyYesRadio.setChecked(true);
                } else {
                    thirdPartyNoRadio.setChecked(true);
                }
            }
        }else{
            findViewById(ViewIds.thirdPartyGroup).setVisibility(View.GONE);
            findViewById(ViewIds.thirdPartyLabel).setVisibility(View.GONE);
        }

        if(appConfig.showSocialShareConsent) {
            if(userData.getSocialShareConsent()!=null) {
                if (userData.getSocialShareConsent().equalsIgnoreCase("true")) {
                    socialShareYesRadio.setChecked(true);
                } else {
                    socialShareNoRadio.setChecked(true);
                }
            }
        }else{
            findViewById(ViewIds.socialGroup).setVisibility(View.GONE);
            findViewById(ViewIds.socialLabel).setVisibility(View.GONE);
        }

        // The remembered password itself is never put in the form. When one exists, both password
        // inputs show eight asterisks. guardar ignores any password that contains two asterisks in
        // a row, so this mask is never sent as a new password.
        SharedPreferences myPrefs=getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
        String userPass=myPrefs.getString("PassRecordado","");
        if(!userPass.equalsIgnoreCase("")){
            passwordInput.setText("********");
            passwordConfirmInput.setText("********");
            if(!appConfig.canEditPassword){
                makeReadOnly(passwordInput);
                makeReadOnly(passwordConfirmInput);
            }
        }
    }

    /**
     * Closes the address overlay, if it is open, and rebuilds the single address line from the
     * street parts. It also runs from onBackPressed with a null view, which it never reads.
     */
    public void cerrar(View v){
        if(overlayVisible){
            overlayLayout.setVisibility(View.INVISIBLE);
            overlayVisible=false;
            updateAddressField();
        }
    }

    @Override
    public void onBackPressed() {
        // Writes back the address before the default back handling closes the screen.
        cerrar(null);
        super.onBackPressed();
    }

    /**
     * Muestra un <code>Snackbar</code> temporal.
     *
     * @param text texto
     */
    public void showSnackbar(String text) {
        // Uses the app's snackbar color resource and shows the message over the main layout for
        // the long duration.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, ColorIds.snackbarText));
        SpannableStringBuilder message = new SpannableStringBuilder(text);
        // The span colors the whole message.
        message.setSpan(colorSpan, 0, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        Snackbar.make(findViewById(ViewIds.mainLayout), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu whose close item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(MenuIds.miCuenta, menu);
        return true;
    }


    /**
     * Muestra un selector de fechas.
     *
     * @param view vista
     */
    public void fecha(View view){
       // Nothing to decide on until the configuration has arrived.
       if(appConfig == null) return;
       // Opens the picker only when the configuration allows editing the birth date; otherwise it
       // shows the not-editable message.
       if(appConfig.canEditBirthDate) {
           DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
           datePicker.init();
           // Defaults to today, then is replaced by the stored date once data is loaded. The
           // stored value must start with yyyy-MM-dd; the picker takes the month from 0 to 11.
           datePicker.setDateMillis(System.currentTimeMillis());
           if(dataLoaded){
           // The stored date is parsed only after loading has finished, and only when it holds at
           // least the 10 characters of yyyy-MM-dd. For 1990-05-17 the picker gets 1990, 4 and 17.
           if ((userData.getBirthDate() != null) && userData.getBirthDate().length() >= 10 && userData.getBirthDate() != null) {
               String date = userData.getBirthDate().substring(0, 10);
               datePicker.setDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)));
           }
           }
           String tag = getString(StringIds.birthDateTitle);
           // The chosen date only lands in birthDateView; nothing is sent until guardar runs.
           datePicker.setOnDateSetListener((year, month, day) -> setBirthDate(year, month, day));
           datePicker.show(getSupportFragmentManager(), tag);
       } else {
               // Same message as showDefaultMessage, but colored with the installation text color
               // instead of the snackbar color resource.
               ForegroundColorSpan colorSpan = new ForegroundColorSpan(InstallationState.installationConfig.getTextColor());
               SpannableStringBuilder message = new SpannableStringBuilder(this.getString(StringIds.fieldNotEditable));
               message.setSpan(colorSpan, 0, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
               Snackbar.make(findViewById(ViewIds.mainLayout), message, Snackbar.LENGTH_LONG).show();
           }
    }

    /**
     * Envía al servidor los datos de la persona que han cambiado.
     *
     * @param view vista
     */
    public void guardar(View view){
        // Each save starts from an empty change list, so pairs from an earlier press are never
        // sent again.
        statusText=""; errorText="";
        pendingChanges=new ArrayList();
        hasChanges=false;
        String name = this.nameInput.getText().toString();
        String dni = this.dniInput.getText().toString();
        String surname = this.surnameInput.getText().toString();
        String nick = this.nickInput.getText().toString();

        String address = this.addressInput.getText().toString();
        String city = this.cityInput.getText().toString();
        String postalCode = this.postalCodeInput.getText().toString();
        // The spinner's accented name, compared further down after its accents are removed.
        String province = this.provinceSpinner.getSelectedItem().toString();

        String countryId;
        // The country id is read only when countries have loaded and the spinner is still shown.
        // Otherwise it stays empty and no country change is queued.
        if(countries.length>0 && countrySpinner.getVisibility()==View.VISIBLE) {
            countryId= String.valueOf(((Country) countrySpinner.getSelectedItem()).getId());
        }else{
            countryId= "";
        }

        String mobile = this.mobileInput.getText().toString();
        String phone = this.phoneInput.getText().toString();
        String email = this.emailInput.getText().toString();
        String emailConfirm = this.emailConfirmInput.getText().toString();
        // Joins the four parts in order. With all parts empty the result is empty and no bank
        // change is queued.
        String bankAccount = this.bankPart1Input.getText().toString()+ this.bankPart2Input.getText().toString()+ this.bankPart3Input.getText().toString()+ this.bankPart4Input.getText().toString();
        String password = this.passwordInput.getText().toString();
        String passwordConfirm = this.passwordConfirmInput.getText().toString();
        String birthDate = this.birthDateView.getText().toString();

        String sex;
        // Female maps to M and the third option to X. Male, and also no selection at all, map to
        // H, so an unchecked group always yields H.
        int sexId = this.sexGroup.getCheckedRadioButtonId();
        if (sexId == ViewIds.femaleRadio) {
            sex = "M";
        } else if (sexId == ViewIds.otherSexRadio) {
            sex = "X";
        } else {
            sex = "H";
        }

        // With neither option checked (also when the installation hides the block), the stored
        // consent is used, so no change is queued. A null result is skipped further down.
        String commercial = this.commercialGroup.getCheckedRadioButtonId()==ViewIds.commercialYesRadio ? "true" : (this.commercialGroup.getCheckedRadioButtonId()==ViewIds.commercialNoRadio ?"false": userData.getCommercialConsent());
        String socialShare = this.socialGroup.getCheckedRadioButtonId()==ViewIds.socialShareYesRadio ? "true" : (this.socialGroup.getCheckedRadioButtonId()==ViewIds.socialShareNoRadio ?"false": userData.getSocialShareConsent());
        String thirdParty = this.thirdPartyGroup.getCheckedRadioButtonId()==ViewIds.thirdPartyYesRadio ? "true" : (this.thirdPartyGroup.getCheckedRadioButtonId()==ViewIds.thirdPartyNoRadio ?"false": userData.getThirdPartyConsent());

        // Biometric consent is read only when the link view is shown; onCreate hides it when the
        // installation has biometrics turned off.
        String biometric = "";
        if(linkView.getVisibility()==View.VISIBLE) {
            int biometricId = this.biometricGroup.getCheckedRadioButtonId();
            if (biometricId == ViewIds.biometricYesRadio) {
                biometric="true";
            } else if (biometricId == ViewIds.biometricNoRadio) {
                biometric="false";
            } else {
                biometric=userData.getBiometricConsent();
            }
        }

        // Each simple field follows the same rule: it is queued and copied into userData only when
        // it differs exactly from the stored value and is not empty. Clearing a field therefore
        // never sends an empty value. Copying into userData means a second press without edits
        // queues nothing for these fields.
        if( !(dni.equals(this.userData.getDni()) ) && !dni.equalsIgnoreCase("") ){this.addChange("DNI",dni); this.userData.setDni(dni);}
        if( !(name.equals(this.userData.getName()) ) && !name.equalsIgnoreCase("") ){this.addChange("Nombre",name);this.userData.setName(name);}
        if( !(surname.equals(this.userData.getSurname()) ) && !surname.equalsIgnoreCase("") ){this.addChange("Apellidos",surname);this.userData.setSurname(surname);}
        if( !(nick.equals(this.userData.getNick()) ) && !nick.equalsIgnoreCase("") ){this.addChange("Nick",nick);this.userData.setNick(nick);}
        // Sex has no emptiness check, since the mapping above always yields H, M or X.
        if( !(sex.equals(this.userData.getSex()) ) ){this.addChange("Sexo",sex);this.userData.setSex(sex);}

        String storedBirthDate ;
        // Builds the stored date in dd-MM-yyyy form so it can be compared with the view text. A
        // stored value shorter than 10 characters counts as empty.
        if(userData.getBirthDate() != null && userData.getBirthDate().length()>=10) {
            String date= this.userData.getBirthDate().substring(0, 10);
            storedBirthDate = date.substring(8, 10) + date.substring(4, 8) + date.substring(0, 4);
        } else { storedBirthDate ="";}

        // With the view showing 03-06-1991, the pieces 1991, -06- and 03 give 1991-06-03T00:00:00.
        // That value is stored locally, while the request carries the view text 03-06-1991.
        if( !(birthDate.equals(storedBirthDate) ) && !birthDate.equalsIgnoreCase("") ){
        String	date= birthDate.substring(6, 10) + birthDate.substring(2, 6) + birthDate.substring(0, 2)+ "T00:00:00" ;
            this.addChange("FechaDeNacimiento",birthDate);
            this.userData.setBirthDate(date);}

        // Without a detailed address, the single address line is compared like the simple fields.
        // With one, each street part is compared on its own.
        if(this.userData.getAddressDetail() ==null){
            if( !(address.equals(this.userData.getAddress()) ) && !address.equalsIgnoreCase("") ){this.addChange("Direccion",address); this.userData.setAddress(address);}
        }else {
            Address2 addressDetail = this.userData.getAddressDetail();
            if(addressDetail!=null) {
                boolean addressChanged = false;
                // Each part is compared ignoring case, and only when the stored part holds a
                // value, so a part stored empty is not sent from here. A changed part is queued
                // under its own key and written into the detail, and the address line is rebuilt.
                if((addressDetail.getStreetType() != null) && !(addressDetail.getStreetType()).equalsIgnoreCase("")){
                    // The code comes from the spinner's position, which relies on streetTypeCodes
                    // and streetTypeNames sharing positions.
                    if( !(streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()].equalsIgnoreCase((addressDetail.getStreetType())))){
                        this.addChange("DireccionTipoDeVia",streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()]);
                        addressDetail.setStreetType(streetTypeCodes[streetTypeSpinner.getSelectedItemPosition()]);
                        updateAddressField();
                        addressChanged = true;
                    }
                }

                if((addressDetail.getStreetName() != null) && !(addressDetail.getStreetName()).equalsIgnoreCase("")){
                    if( !(streetNameInput.getText().toString().equalsIgnoreCase((addressDetail.getStreetName())))){
                        this.addChange("DireccionNombreVia",streetNameInput.getText().toString());
                        addressDetail.setStreetName(streetNameInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }

                if((addressDetail.getNumber() != null) && !(addressDetail.getNumber()).equalsIgnoreCase("")){
                    if( !(streetNumberInput.getText().toString().equalsIgnoreCase((addressDetail.getNumber())))){
                        this.addChange("DireccionNumero",streetNumberInput.getText().toString());
                        addressDetail.setNumber(streetNumberInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }

                if((addressDetail.getFloor() != null) && !(addressDetail.getFloor()).equalsIgnoreCase("")){
                    if( !(floorInput.getText().toString().equalsIgnoreCase((addressDetail.getFloor())))){
                        this.addChange("DireccionPiso",floorInput.getText().toString());
                        addressDetail.setFloor(floorInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }

                if((addressDetail.getDoor() != null) && !(addressDetail.getDoor()).equalsIgnoreCase("")){
                    if( !(doorInput.getText().toString().equalsIgnoreCase((addressDetail.getDoor())))){
                        this.addChange("DireccionPuerta",doorInput.getText().toString());
                        addressDetail.setDoor(doorInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }

                if((addressDetail.getBlock() != null) && !(addressDetail.getBlock()).equalsIgnoreCase("")){
                    if( !(blockInput.getText().toString().equalsIgnoreCase((addressDetail.getBlock())))){
                        this.addChange("DireccionBloque",blockInput.getText().toString());
                        addressDetail.setBlock(blockInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }
                // Resets the block input to the detail's block value once the comparison above is
                // done.
                blockInput.setText(addressDetail.getBlock());

                if((addressDetail.getStairs() != null) && !(addressDetail.getStairs()).equalsIgnoreCase("")){
                    if( !(stairsInput.getText().toString().equalsIgnoreCase((addressDetail.getStairs())))){
                        this.addChange("DireccionEscalera",stairsInput.getText().toString());
                        addressDetail.setStairs(stairsInput.getText().toString());
                        updateAddressField();
                        addressChanged = true;
                    }
                }
                // When any part changed, the full line is also sent, using the address text read
                // at the start of this method.
                if(addressChanged){this.addChange("Direccion", address); this.userData.setAddress(address);}
                this.userData.setAddressDetail(addressDetail);
            }
    }

        if( !(city.equals(this.userData.getCity()) ) && !city.equalsIgnoreCase("") ){this.addChange("Localidad",city);this.userData.setCity(city);}
        if( !(postalCode.equals(this.userData.getPostalCode()) ) && !postalCode.equalsIgnoreCase("") ){this.addChange("CP",postalCode); this.userData.setPostalCode(postalCode);}

        // The spinner name is compared case-insensitively, after AppUtils.quitarAcentos, with the
        // stored province. The accented name is what gets sent and stored.
        if( !(AppUtils.quitarAcentos(province).equalsIgnoreCase(this.userData.getProvince()) ) && !province.equalsIgnoreCase("") ){this.addChange("Provincia",province);this.userData.setProvince(province);}

        if( !(countryId.isEmpty()) && !countryId.equalsIgnoreCase(this.userData.getCountryId()) ){this.addChange("IDPaisMovil",countryId);this.userData.setCountryId(countryId);}

        if( !(mobile.equals(this.userData.getMobile()) ) && !mobile.equalsIgnoreCase("") ){this.addChange("Movil",mobile); this.userData.setMobile(mobile);}
        if( !(phone.equals(this.userData.getPhone()) ) && !phone.equalsIgnoreCase("") ){this.addChange("Telefono",phone); this.userData.setPhone(phone);}

        // The email is queued only when both email inputs hold the same text.
        if( !(email.equals(this.userData.getEmail()) ) && email.equals(emailConfirm)  && !email.equalsIgnoreCase("")){this.addChange("Email",email); this.userData.setEmail(email);}

        if( !(bankAccount.equalsIgnoreCase(this.userData.getBankAccount()) ) && !bankAccount.equalsIgnoreCase("") && !(bankAccount.equalsIgnoreCase("")) ){this.addChange("Banco",bankAccount); this.userData.setBankAccount(bankAccount);}
        // A password is sent only when both inputs match, the text is not empty and it holds no
        // double asterisk; that last check keeps out the mask written by populateForm. The
        // password is never copied into userData.
        if(  password.equals(passwordConfirm)  && !password.equalsIgnoreCase("") && !password.contains("**")){this.addChange("Contrasena",password);}

        // A commercial consent change is sent under five keys, all carrying the same true or false
        // value.
        if(commercial != null && !commercial.equals(userData.getCommercialConsent())){
            this.addChange("PermitirNotificacionesComercialesLOPD",commercial);
            this.addChange("EnviarMailingsComerciales",commercial);
            this.addChange("EnviarSMSComerciales",commercial);
            this.addChange("EnviarEmailsComerciales",commercial);
            this.addChange("EnviarNotificacionesComerciales",commercial);
            this.userData.setCommercialConsent(commercial);}

        // These consents are queued but not copied into userData. The download that follows the
        // save brings them back from the server.
        if(socialShare != null && !socialShare.equals(userData.getSocialShareConsent())){
            this.addChange("PermitirCompartirEnRedesSociales",socialShare);
        }
        if(thirdParty != null && !thirdParty.equals(userData.getThirdPartyConsent())){
            this.addChange("PermitirCompartirDatosATerceros",thirdParty);
        }
        if(biometric != null && !biometric.equals(userData.getBiometricConsent())){
            this.addChange("PermitirUtilizarDatosBiometricos",biometric);
        }
        // The person id is added as one more pair after all changes, so the request holds at least
        // this pair even when nothing changed.
        pendingChanges.add(new BasicNameValuePair("idPersona", Integer.toString(InstallationState.getChainCode())));

        // The query key is built for this installation. The POST body is pendingChanges, which
        // SavePersonTask reads.
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this);
        // Its constructor shows the progress bar, so it must be created on the UI thread, as it is
        // here.
        AsyncTask saveTask = new MiCuentaActivity.SavePersonTask();

        try {
            saveTask.execute(new String[]{"https://" + InstallationState.installationConfig.getHost() + this.getString(StringIds.apiPath) + "MiCuenta/PostActualizarPersona?secretKey=" + secretBuilder.buildKey(InstallationState.installationId) + "&idInstalacion=" + InstallationState.installationId});
        }
        catch(Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        this.setContentView(LayoutIds.activityMiCuenta);
        this.loadFamily();
        this.setTitle(InstallationState.installationConfig.getCenterName());
        // Initial data until the first PersonFetchTask replaces it.
        userData=InstallationState.userSession;

        nameInput = findViewById(ViewIds.nameInput);
        dniInput = findViewById(ViewIds.dniInput);
        surnameInput = findViewById(ViewIds.surnameInput);
        nickInput = findViewById(ViewIds.nickInput);
        addressInput = findViewById(ViewIds.addressInput);
        cityInput = findViewById(ViewIds.cityInput);
        postalCodeInput = findViewById(ViewIds.postalCodeInput);
        mobileInput = findViewById(ViewIds.mobileInput);
        phoneInput = findViewById(ViewIds.phoneInput);
        emailInput = findViewById(ViewIds.emailInput);
        emailConfirmInput = findViewById(ViewIds.emailConfirmInput);
        bankPart4Input = findViewById(ViewIds.bankPart4Input);
        bankPart3Input = findViewById(ViewIds.bankPart3Input);
        bankPart2Input = findViewById(ViewIds.bankPart2Input);
        bankPart1Input = findViewById(ViewIds.bankPart1Input);

        streetNameInput = findViewById(ViewIds.streetNameInput);
        streetNumberInput = findViewById(ViewIds.streetNumberInput);
        floorInput = findViewById(ViewIds.floorInput);
        doorInput = findViewById(ViewIds.doorInput);
        blockInput = findViewById(ViewIds.blockInput);
        stairsInput = findViewById(ViewIds.stairsInput);


        passwordInput = findViewById(ViewIds.passwordInput);
        passwordConfirmInput = findViewById(ViewIds.passwordConfirmInput);

        sexGroup = findViewById(ViewIds.sexGroup);
        maleRadio = findViewById(ViewIds.maleRadio);
        femaleRadio = findViewById(ViewIds.femaleRadio);
        otherSexRadio = findViewById(ViewIds.otherSexRadio);

        commercialGroup = findViewById(ViewIds.commercialGroup);
        commercialYesRadio = findViewById(ViewIds.commercialYesRadio);
        commercialNoRadio = findViewById(ViewIds.commercialNoRadio);

        socialGroup = findViewById(ViewIds.socialGroup);
        socialShareYesRadio = findViewById(ViewIds.socialShareYesRadio);
        socialShareNoRadio = findViewById(ViewIds.socialShareNoRadio);

        thirdPartyGroup = findViewById(ViewIds.thirdPartyGroup);
        thirdPartyYesRadio = findViewById(ViewIds.thirdPartyYesRadio);
        thirdPartyNoRadio = findViewById(ViewIds.thirdPartyNoRadio);

        linkView = findViewById(ViewIds.biometricLink);
        biometricGroup = findViewById(ViewIds.biometricGroup);
        biometricYesRadio = findViewById(ViewIds.biometricYesRadio);
        biometricNoRadio = findViewById(ViewIds.biometricNoRadio);
        birthDateView = findViewById(ViewIds.birthDateView);

        provinceSpinner = findViewById(ViewIds.provinceSpinner);
        streetTypeSpinner = findViewById(ViewIds.streetTypeSpinner);
        countrySpinner = findViewById(ViewIds.countrySpinner);

        progressBar = findViewById(ViewIds.progressBar);
        overlayLayout = findViewById(ViewIds.addressOverlay);

        // With biometrics off, both the group and the link view are hidden. guardar checks the
        // link view's visibility to decide whether to send biometric consent.
        if (!InstallationState.installationConfig.isBiometricEnabled()) {findViewById(ViewIds.biometricGroup).setVisibility(View.GONE);linkView.setVisibility(View.GONE);    }
        // When an info address is set, the link text becomes an HTML anchor and LinkMovementMethod
        // makes it tappable.
        if (!(InstallationState.installationConfig.getBiometricInfoUrl()==null) && !(InstallationState.installationConfig.getBiometricInfoUrl().isEmpty()) ) {
            String link = "<a href='" + InstallationState.installationConfig.getBiometricInfoUrl() + "'>" + getString(StringIds.biometricLinkText) + "</a>";
            linkView.setMovementMethod(LinkMovementMethod.getInstance());
            linkView.setText(Html.fromHtml(link));
        }

        findViewById(ViewIds.firstIconView).setBackground(AppUtils.loadIcon(5, getResources(), this.getApplicationContext()));
        findViewById(ViewIds.secondIconView).setBackground(AppUtils.loadIcon(6, getResources(), this.getApplicationContext()));

        ((RadioButton)findViewById(ViewIds.maleRadio)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((RadioButton)findViewById(ViewIds.femaleRadio)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((RadioButton)findViewById(ViewIds.otherSexRadio)).setTextColor(InstallationState.installationConfig.getTextColor());

        ((RadioButton)findViewById(ViewIds.commercialNoRadio)).setTextColor(InstallationState.installationConfig.getTextColor());
        ((RadioButton)findViewById(ViewIds.commercialYesRadio)).setTextColor(InstallationState.installationConfig.getTextColor());
        maleRadio.setTextColor(InstallationState.installationConfig.getBackgroundColor());
        femaleRadio.setTextColor(InstallationState.installationConfig.getBackgroundColor());
        otherSexRadio.setTextColor(InstallationState.installationConfig.getBackgroundColor());
        socialShareYesRadio.setTextColor(InstallationState.installationConfig.getTextColor());
        socialShareNoRadio.setTextColor(InstallationState.installationConfig.getTextColor());
        thirdPartyYesRadio.setTextColor(InstallationState.installationConfig.getTextColor());
        thirdPartyNoRadio.setTextColor(InstallationState.installationConfig.getTextColor());

        biometricYesRadio.setTextColor(InstallationState.installationConfig.getTextColor());
        biometricNoRadio.setTextColor(InstallationState.installationConfig.getTextColor());

        ((TextView)findViewById(ViewIds.birthDateView)).setTextColor(InstallationState.installationConfig.getBackgroundColor());

        ((Button)findViewById(ViewIds.primaryButton)).setTextColor(InstallationState.installationConfig.getTextColor());
        findViewById(ViewIds.primaryButton).setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
        ((Button)findViewById(ViewIds.secondaryButton)).setTextColor(InstallationState.installationConfig.getTextColor());
        findViewById(ViewIds.secondaryButton).setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());

        bankPart4Input.setTextColor(InstallationState.installationConfig.getTextColor());
        bankPart3Input.setTextColor(InstallationState.installationConfig.getTextColor());
        bankPart2Input.setTextColor(InstallationState.installationConfig.getTextColor());
        bankPart1Input.setTextColor(InstallationState.installationConfig.getTextColor());

        streetNameInput.setTextColor(InstallationState.installationConfig.getTextColor());
        streetNumberInput.setTextColor(InstallationState.installationConfig.getTextColor());
        floorInput.setTextColor(InstallationState.installationConfig.getTextColor());
        doorInput.setTextColor(InstallationState.installationConfig.getTextColor());
        blockInput.setTextColor(InstallationState.installationConfig.getTextColor());
        stairsInput.setTextColor(InstallationState.installationConfig.getTextColor());

        overlayLayout.setBackgroundColor(InstallationState.installationConfig.getBackgroundColor());

        ((Button)findViewById(ViewIds.overlayButton)).setTextColor(InstallationState.installationConfig.getTextColor());

            // Pans the window when the keyboard opens, so the focused input stays visible.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Shared by the first three bank parts. The text is masked as a password while the
            // field is unfocused and shown in full while it is focused. The selection is read
            // before the transformation is swapped and set back afterwards, so the cursor keeps
            // its place.
            View.OnFocusChangeListener showHidePassword=new View.OnFocusChangeListener() {
                EditText editText;
                int selStart,selEnd;
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    editText=(EditText)v;
                    if (!hasFocus) {
                        selStart = editText.getSelectionStart();
                        selEnd = editText.getSelectionEnd();
                        editText.setTransformationMethod(new PasswordTransformationMethod());
                        editText.setSelection(selStart, selEnd);
                    } else {
                        selStart = editText.getSelectionStart();
                        selEnd = editText.getSelectionEnd();
                        editText.setTransformationMethod(null);
                        editText.setSelection(selStart, selEnd);
                    }
                }
            };
        // One listener serves both email inputs.
        View.OnFocusChangeListener validateEmail= (v, hasFocus) ->{ validateEmailOnFocus(v,hasFocus); };

        emailInput.setOnFocusChangeListener(validateEmail);
        emailConfirmInput.setOnFocusChangeListener(validateEmail);

        // Typing the fourth character of the first part moves focus to the second part. Parts two
        // and three follow the same way at 4 and 2 characters.
        bankPart1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>=4 && autoAdvanceEnabled){
                    bankPart2Input.requestFocus();
                }
            }
        });
        bankPart1Input.setOnFocusChangeListener(showHidePassword);

        bankPart2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>=4 && autoAdvanceEnabled){
                    bankPart3Input.requestFocus();
                }
            }
        });
        bankPart2Input.setOnFocusChangeListener(showHidePassword);

        bankPart3Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>=2 && autoAdvanceEnabled){
                    bankPart4Input.requestFocus();
                }
            }
        });
        bankPart3Input.setOnFocusChangeListener(showHidePassword);

        bankPart4Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // When the last part reaches 10 characters, auto-advance is switched off for every
                // part. It stays off until populateForm runs again.
                if(s.toString().length()>=10 && autoAdvanceEnabled){
                    autoAdvanceEnabled=false;
                }
            }
        });
        // Works like showHidePassword, but on losing focus MaskedPasswordTransformation hides only
        // the first six characters, so the end of the account stays readable.
        bankPart4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            int selStart,selEnd;
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    selStart = bankPart4Input.getSelectionStart();
                    selEnd = bankPart4Input.getSelectionEnd();
                    bankPart4Input.setTransformationMethod(new MaskedPasswordTransformation());
                    bankPart4Input.setSelection(selStart, selEnd);
                } else {
                    selStart = bankPart4Input.getSelectionStart();
                    selEnd = bankPart4Input.getSelectionEnd();
                    bankPart4Input.setTransformationMethod(null);
                    bankPart4Input.setSelection(selStart, selEnd);
                }
            }
        });

        // The warning appears on every tap of No, including when it is already checked.
        biometricNoRadio.setOnClickListener(v -> showBiometricWarning(v));

        // Every row, whether in the closed spinner or in the open list, takes the installation's
        // text and background colors and is centered.
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.provinces){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(InstallationState.installationConfig.getTextColor());
                view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                view.setGravity(Gravity.CENTER);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(InstallationState.installationConfig.getTextColor());
                view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                view.setGravity(Gravity.CENTER);
                return view;
            }
        };

        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Recolors the view shown in the closed spinner after each selection. The null
                // check covers a spinner that has no child yet.
                TextView selectedTextView = (TextView) parentView.getChildAt(0);
                if (selectedTextView != null) {
                    selectedTextView.setTextColor(InstallationState.installationConfig.getTextColor());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Shows the street type names, whose positions match streetTypeCodes.
        ArrayAdapter<String> streetTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, streetTypeNames){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(InstallationState.installationConfig.getTextColor());
                view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                view.setGravity(Gravity.CENTER);
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(InstallationState.installationConfig.getTextColor());
                view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                view.setGravity(Gravity.CENTER);
                return view;
            }
        };
        streetTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        streetTypeSpinner.setAdapter(streetTypeAdapter);

        // Starts the loading chain: person, then configuration, then countries, then populateForm.
        ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,this);
        String personUrl = "https://" + InstallationState.installationConfig.getHost() + this.getString(StringIds.apiPath) + "login/GetPersonaXID?idInstalacion=" + InstallationState.installationId + "&idPersona=" + InstallationState.getChainCode() + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);

        new PersonFetchTask().execute(new String[]{personUrl});
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item finishes the activity without saving; any other item goes to the parent
        // class.
        if(item.getItemId() == ViewIds.closeMenuItem) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * AsyncTask que descarga los datos de persona de la API.
     */
    class PersonFetchTask extends AsyncTask {
        /**
         * Runs on the background thread through doInBackground; the URL is the first argument.
         */
        protected String downloadPerson(String... urls) {
            return HttpUtils.getText(urls[0]);
        }

        /**
         * Runs on the UI thread. A null or empty response, or one without a session, stops the
         * chain and leaves the form as it was. A parsed session replaces userData and starts the
         * configuration download.
         */
        protected void handlePersonResponse(String response) {
            if(response != null && !response.isEmpty()) {
                UserSession userSession;
                LoginResponse loginResponse = new LoginResponse(response);
                userSession=loginResponse.userSession;
                if(userSession != null) {
                    MiCuentaActivity.setUserData(MiCuentaActivity.this,userSession);
                    ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,getApplicationContext());
                    AsyncTask configTask = new ConfigLoadTask();
                    configTask.execute(new String[]{"https://" + InstallationState.installationConfig.getHost() + MiCuentaActivity.this.getString(StringIds.apiPath) + "MiCuenta/GetConfiguracionWeb?idInstalacion=" + InstallationState.installationId + "&sha=" + secretBuilder.buildKey(InstallationState.installationId)});
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadPerson((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handlePersonResponse((String)result);
        }
    }


    /**
     * Partial mask for the last bank part: the first six characters show as bullets and the rest
     * as typed. For 1234567890 the field shows six bullets followed by 7890.
     */
    public static class MaskedPasswordTransformation extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Wraps the text without copying it; masking happens as each character is read.
            return new MaskedCharSequence(source);
        }

        private static class MaskedCharSequence implements CharSequence {
            private final CharSequence source;

            public MaskedCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public int length() {
                // Same length as the source, so cursor and selection positions line up with the
                // real text.
                return source.length();
            }

            @Override
            public char charAt(int index) {
                // Show the first 6 characters as bullets
                if (index < 6) {
                    return (char) 0x2022; // Unicode code point for bullet
                }
                // For characters after the 6th, return the original character
                return source.charAt(index);
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return source.subSequence(start, end);
            }
        }
    }

    /**
     * AsyncTask que envía los cambios de datos personales mediante el método POST.
     */
    class SavePersonTask extends AsyncTask {

        public SavePersonTask() {
            // Shown here and hidden again when the response arrives.
            progressBar.setVisibility(View.VISIBLE);
        }
        protected String postPerson(String... urls) {
            // Sends pendingChanges as JSON to the URL built in guardar.
            return HttpUtils.httpPostJson(urls[0], pendingChanges);
        }

        /**
         * The literal null and the quoted OK are checked first. Any other body is parsed as a JSON
         * object, where Code 50, 60 or 70 picks a specific message, any other code keeps the
         * generic one, and Details, when present, is appended. A body that is not JSON gives the
         * generic error. A null response shows the connection error message.
         */
        protected void handleSaveResponse(String response) {
            progressBar.setVisibility(View.INVISIBLE);
            if(response != null) {
                if(response.equalsIgnoreCase("null")) {
                    showSnackbar(MiCuentaActivity.this.getString(StringIds.nullResponse));
                } else if(response.equalsIgnoreCase("\"OK\"")) {
                    showSnackbar(MiCuentaActivity.this.getString(StringIds.changesSaved));
                } else {
                    String message;
                    try {
                        JSONObject json = new JSONObject(response);
                        message = MiCuentaActivity.this.getString(StringIds.saveError);
                        if(json.has("Code")) {
                            switch(json.getInt("Code")) {
                                case 50:
                                    message = MiCuentaActivity.this.getString(StringIds.code50Error);
                                    break;
                                case 60:
                                    message = MiCuentaActivity.this.getString(StringIds.code60Error);
                                    break;
                                case 70:
                                    message = MiCuentaActivity.this.getString(StringIds.code70Error);
                            }

                            if(json.has("Details")) {
                                message = message + json.getString("Details");
                            }
                        }

                        showSnackbar(message);
                    } catch (Exception e) {
                        message = MiCuentaActivity.this.getString(StringIds.saveError);
                        showSnackbar(message);
                    }
                }
            } else {
                showSnackbar( MiCuentaActivity.this.getString(StringIds.connectionError));
            }
            // Whatever the outcome, the person is downloaded again. That reruns the chain and
            // fills the form with the server's data.
            progressBar.setVisibility(View.VISIBLE);
            ApiSecretBuilder secretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,MiCuentaActivity.this);
            String personUrl = "https://" + InstallationState.installationConfig.getHost() + MiCuentaActivity.this.getString(StringIds.apiPath) + "login/GetPersonaXID?idInstalacion=" + InstallationState.installationId + "&idPersona=" + InstallationState.getChainCode() + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId);

            new PersonFetchTask().execute(new String[]{personUrl});
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.postPerson((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleSaveResponse((String)result);
        }
    }


    /**
     * AsyncTask que descarga la configuración (appConfig).
     */
    class ConfigLoadTask extends AsyncTask {
        public ConfigLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
            // Clearing dataLoaded keeps the address overlay closed until the countries step sets
            // the flag again.
            dataLoaded=false;
        }
        protected String downloadConfig(String... urls) {
            return HttpUtils.getText(urls[0]);
        }

        /**
         * The countries download starts only after the configuration has parsed, so populateForm
         * never runs without appConfig. A null response, a literal null or an unparsable body
         * shows a toast and ends the chain there.
         */
        protected void handleConfigResponse(String response) {
            progressBar.setVisibility(View.INVISIBLE);

            if(response != null) {
                if(response.equalsIgnoreCase("null")) {
                    Toast.makeText(MiCuentaActivity.this,MiCuentaActivity.this.getString(StringIds.nullResponse), Toast.LENGTH_LONG).show();
                } else {
                        try {
                            appConfig = new AppConfig();
                            appConfig.parse(response);
                            new CountriesLoadTask().execute(new String[]{"https://" + getApplicationContext().getString(StringIds.countriesHost) + "api/installations/countries"});
                        } catch (Exception e) {
                            Toast.makeText(MiCuentaActivity.this,StringIds.unexpectedError, Toast.LENGTH_LONG).show();
                        }

                }
            } else {
                Toast.makeText(MiCuentaActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadConfig((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleConfigResponse((String)result);
        }
    }

    /**
     * AsyncTask que descarga los datos de países de la API.
     */
    class CountriesLoadTask extends AsyncTask {
        protected String downloadCountries(String... urls) {
            // Uses ApiClient against the host from the countriesHost resource, not the
            // installation's host.
            return ApiClient.get(urls[0]);
        }

        /**
         * Keeps each country whose idText is all digits, since populateForm and guardar handle the
         * id as a number. After a JSON error, the countries parsed before it are still kept.
         */
        protected void handleCountriesResponse(String response) {
            if(response != null && !response.isEmpty()) {
                ArrayList countryList = new ArrayList<>();

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray results = json.getJSONArray("result");
                    if(results.length() > 0) {
                        for(int i = 0; i < results.length(); ++i) {
                            Country country = new Country();
                            country.parse(results.getJSONObject(i).toString());
                            if(TextUtils.isDigitsOnly(country.idText)) {
                                // Only add the country if 'id' is numeric
                                countryList.add(country);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With no usable country the spinner is hidden, so guardar sends no country.
                if(countryList.size()>0){
                    countries= new Country[countryList.size()];
                    countries=(Country[])countryList.toArray(countries);

                    CountryCodeAdapter countryAdapter = new CountryCodeAdapter(MiCuentaActivity.this.getApplicationContext(), android.R.layout.simple_spinner_item, countries) {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                            view.setTextColor(InstallationState.installationConfig.getTextColor());
                            view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                            return view;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView view = (TextView) super.getView(position, convertView, parent);
                            view.setTextColor(InstallationState.installationConfig.getTextColor());
                            view.setBackgroundColor( InstallationState.installationConfig.getBackgroundColor());
                            view.setGravity(Gravity.CENTER);
                            return view;
                        }
                    };

                    countrySpinner.setAdapter(countryAdapter);
                }else{
                countrySpinner.setVisibility(View.GONE);}
                // Set whenever a non-empty response arrived, even if no country was usable. A null
                // or empty response leaves dataLoaded false, so the address overlay stays closed.
                dataLoaded=true;
            }else{countrySpinner.setVisibility(View.GONE);}
            // Runs for every response, null or not, as the last step of the chain.
            populateForm();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.downloadCountries((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleCountriesResponse((String)result);
        }
    }
}
