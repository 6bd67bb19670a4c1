/*
 * Turns the JSON text of the web configuration into eighteen flags: fifteen say which profile
 * fields may be edited, and three say which consent options are shown. parse sets every flag on
 * each call, so parsing again fully replaces the earlier result.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which profile fields the person may edit and which consents are asked, from
 * MiCuenta/GetConfiguracionWeb. A missing key counts as false.
 */
public class AppConfig {
    /**
     * Public and mutable. A new instance has every flag false until parse runs.
     */
    public boolean canEditDni;
    public boolean canEditName;
    public boolean canEditSurname;
    public boolean canEditNick;
    public boolean canEditSex;
    public boolean canEditAddress;
    public boolean canEditCity;
    public boolean canEditPostalCode;
    public boolean canEditProvince;
    public boolean canEditMobile;
    public boolean canEditPhone;
    public boolean canEditEmail;
    public boolean canEditBank;
    public boolean canEditPassword;
    public boolean canEditBirthDate;
    public boolean showCommercialConsent;
    public boolean showThirdPartyConsent;
    public boolean showSocialShareConsent;

    /**
     * Text that is not a JSON object throws JSONException from the constructor before any flag is
     * touched, so the old values stay. optBoolean also accepts the strings "true" and "false", and
     * any other value counts as false.
     */
    public void parse(String json) throws JSONException {
        JSONObject jObject = new JSONObject(json);
        canEditDni = jObject.optBoolean("PermitirModificarNif");
        canEditName = jObject.optBoolean("PermitirModificarNombre");
        canEditSurname = jObject.optBoolean("PermitirModificarApellidos");
        canEditNick = jObject.optBoolean("PermitirModificarNick");
        canEditSex = jObject.optBoolean("PermitirModificarSexo");
        canEditAddress = jObject.optBoolean("PermitirModificarDireccion");
        canEditCity = jObject.optBoolean("PermitirModificarLocalidad");
        canEditPostalCode = jObject.optBoolean("PermitirModificarCp");
        canEditProvince = jObject.optBoolean("PermitirModificarProvincia");
        canEditMobile = jObject.optBoolean("PermitirModificarMovil");
        canEditPhone = jObject.optBoolean("PermitirModificarTelefono");
        canEditEmail = jObject.optBoolean("PermitirModificarEmail");
        canEditBank = jObject.optBoolean("PermitirModificarBanco");
        canEditPassword = jObject.optBoolean("PermitirModificarPassword");
        canEditBirthDate = jObject.optBoolean("PermitirModificarFechaDeNacimiento");
        showCommercialConsent = jObject.optBoolean("MostrarNotificacionesComercialesLOPD");
        showThirdPartyConsent = jObject.optBoolean("MostrarCompartirDatosATerceros");
        showSocialShareConsent = jObject.optBoolean("MostrarCompartirEnRedesSociales");
    }
}
