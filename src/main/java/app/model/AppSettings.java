/*
 * Holds one installation's settings in fields with defaults and moves them between three forms: a
 * server JSON object read by fromJson, the JSON text built by toJson, and a Parcel that carries
 * that text. fromJson overwrites only fields whose keys are present and non-null, so it can merge
 * a partial object into settings already held. Colours are stored as ARGB ints and converted
 * through readColor and colorText. readList copies the date lists from JSON arrays, and the menu
 * stays a JSONArray until getMenuItems turns it into MenuItem2 objects.
 */
package app.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of one installation, read from the server's "Configuracion" object. toJson writes
 * the same keys fromJson reads, so a saved configuration reads back unchanged; the parcel carries
 * that same JSON text. Missing or null keys keep the defaults below.
 */
public class AppSettings implements Parcelable {

    /**
     * Held as text; "0" stays when the JSON has no version.
     */
    private String configVersion = "0";
    /**
     * Stays -1 until IDInstalacion is present; setInstallId also sets it.
     */
    private int installationId = -1;
    private int linkedId;
    /**
     * API host without scheme, e.g. "localhost:8443"; "https://" and the path are added by callers.
     */
    private String host = "";
    /**
     * The names are null until sent, and toJson leaves them out while they are null.
     */
    private String centerName;
    private String chainName;
    private String appName;
    private String displayName;
    /**
     * Like installationId and themeId, this starts at -1 and keeps that value when the key is
     * absent. centerId starts at 0 instead, which hasCenterId reads as no centre.
     */
    private int chainId = -1;
    private int centerId;
    private int installationCode;
    private boolean passport;
    private boolean chain;

    /**
     * Defaults to an empty string. The other three URLs default to null, so toJson omits them
     * until they are set.
     */
    private String webUrl = "";
    private String signUpUrl;
    private String recoverPasswordUrl;
    private String biometricInfoUrl;

    /**
     * -1 means no TPV of the new kind is configured.
     */
    private int tpvId = -1;
    private boolean secondaryTpvEnabled;

    /**
     * The numeric options start at 7, 0, 0 and -1, and only present keys replace them.
     */
    private int scheduleDays = 7;
    private int filterMode;
    private int buttonImagePosition;
    private int themeId = -1;

    /**
     * Every boolean option starts false, and only present, non-null keys replace it.
     */
    private boolean centerSelected;
    private boolean centerChangeAllowed;
    private boolean capacityHidden;
    private boolean trainerHidden;
    private boolean autoRefreshEnabled;
    private boolean biometricEnabled;
    private boolean familyEnabled;
    private boolean locationRequired;
    private boolean screenshotAllowed;
    private boolean singleQrEnabled;
    private boolean singleQrAccess;
    private boolean qrAirplaneMode;
    private boolean qrLinkedDevice;
    private boolean transparentButtons;
    private boolean hasGroupClasses;

    // ARGB colours; in JSON they are "#RRGGBB" or "#AARRGGBB" strings
    private int backgroundColor = 0xFFFFFFFF;
    private int textColor = 0xFF212121;
    private int foregroundColor = 0xFF212121;
    private int primaryColor = 0xFF1565C0;
    private int primaryTextColor = 0xFFFFFFFF;
    private int secondaryColor = 0xFFFFFFFF;
    private int secondaryTextColor = 0xFF1565C0;
    private int accentColor = 0xFF1565C0;
    private int buttonColor = 0xFF1565C0;
    private int buttonTextColor = 0xFFFFFFFF;
    private int themeColor = 0xFF1565C0;
    private int themeTextColor = 0xFFFFFFFF;
    private int titleColor = 0xFF212121;
    private int listBackgroundColor = 0xFFFFFFFF;
    private int surfaceColor = 0xFFFFFFFF;
    private int panelColor = 0xFFEEEEEE;
    private int navBackgroundColor = 0xFF1565C0;
    private int navTextColor = 0xFFFFFFFF;

    /**
     * Dates of the downloaded customisation files ("0" = download again): images by position,
     * menu icons, partner images and the language file.
     */
    private ArrayList<String> imageDates = new ArrayList<>();
    private ArrayList<String> iconDates = new ArrayList<>();
    private ArrayList<String> partnerDates = new ArrayList<>();
    private ArrayList<String> languageDates = new ArrayList<>();

    /**
     * The installation's home menu entries, kept as sent: [{"Destino": target, "TipoRedireccion":
     * int, "Icono": icon key, "Titulo": text, "Etiqueta": translation key}, ...].
     */
    private JSONArray menu = new JSONArray();

    /**
     * Creates settings with only the field defaults; fromJson or the parcel creator fills them in.
     */
    public AppSettings() {
    }

    /**
     * isNull is true both for a missing key and for JSON null, so neither changes a field. A
     * present value of the wrong type makes getInt, getBoolean or getString throw JSONException,
     * and fields read earlier in the same call keep their new values.
     */
    public void fromJson(JSONObject json) throws JSONException {
        if (!json.isNull("VersionConfiguracion")) configVersion = json.getString("VersionConfiguracion");
        if (!json.isNull("IDInstalacion")) installationId = json.getInt("IDInstalacion");
        if (!json.isNull("IDVinculada")) linkedId = json.getInt("IDVinculada");
        // Stored as sent, with no check of its form.
        if (!json.isNull("UrlApi")) host = json.getString("UrlApi");
        if (!json.isNull("NombreInstalacion")) centerName = json.getString("NombreInstalacion");
        if (!json.isNull("NombreCadena")) chainName = json.getString("NombreCadena");
        if (!json.isNull("NombreApp")) appName = json.getString("NombreApp");
        if (!json.isNull("NombreVisible")) displayName = json.getString("NombreVisible");
        if (!json.isNull("IDCadena")) chainId = json.getInt("IDCadena");
        if (!json.isNull("IDCentro")) centerId = json.getInt("IDCentro");
        if (!json.isNull("CodigoInstalacion")) installationCode = json.getInt("CodigoInstalacion");
        if (!json.isNull("Pasaporte")) passport = json.getBoolean("Pasaporte");
        if (!json.isNull("EsCadena")) chain = json.getBoolean("EsCadena");

        if (!json.isNull("UrlWeb")) webUrl = json.getString("UrlWeb");
        if (!json.isNull("UrlAlta")) signUpUrl = json.getString("UrlAlta");
        if (!json.isNull("UrlRecordarPassword")) recoverPasswordUrl = json.getString("UrlRecordarPassword");
        if (!json.isNull("UrlInfoBiometria")) biometricInfoUrl = json.getString("UrlInfoBiometria");

        if (!json.isNull("TipoTPV")) tpvId = json.getInt("TipoTPV");
        if (!json.isNull("PermitirTPVSecundario")) secondaryTpvEnabled = json.getBoolean("PermitirTPVSecundario");

        if (!json.isNull("DiasHorario")) scheduleDays = json.getInt("DiasHorario");
        if (!json.isNull("ModoFiltro")) filterMode = json.getInt("ModoFiltro");
        if (!json.isNull("PosicionImagenBoton")) buttonImagePosition = json.getInt("PosicionImagenBoton");
        if (!json.isNull("IDTema")) themeId = json.getInt("IDTema");

        if (!json.isNull("CentroSeleccionado")) centerSelected = json.getBoolean("CentroSeleccionado");
        if (!json.isNull("PermitirCambiarCentro")) centerChangeAllowed = json.getBoolean("PermitirCambiarCentro");
        if (!json.isNull("OcultarAforo")) capacityHidden = json.getBoolean("OcultarAforo");
        if (!json.isNull("OcultarMonitor")) trainerHidden = json.getBoolean("OcultarMonitor");
        if (!json.isNull("RefrescoAutomaticoQR")) autoRefreshEnabled = json.getBoolean("RefrescoAutomaticoQR");
        if (!json.isNull("PermitirBiometria")) biometricEnabled = json.getBoolean("PermitirBiometria");
        if (!json.isNull("PermitirFamiliares")) familyEnabled = json.getBoolean("PermitirFamiliares");
        if (!json.isNull("QRRequiereUbicacion")) locationRequired = json.getBoolean("QRRequiereUbicacion");
        if (!json.isNull("PermitirCapturasPantalla")) screenshotAllowed = json.getBoolean("PermitirCapturasPantalla");
        if (!json.isNull("QRUnico")) singleQrEnabled = json.getBoolean("QRUnico");
        if (!json.isNull("AccesoQRUnico")) singleQrAccess = json.getBoolean("AccesoQRUnico");
        if (!json.isNull("QRModoAvion")) qrAirplaneMode = json.getBoolean("QRModoAvion");
        if (!json.isNull("QRDispositivoVinculado")) qrLinkedDevice = json.getBoolean("QRDispositivoVinculado");
        if (!json.isNull("BotonesTransparentes")) transparentButtons = json.getBoolean("BotonesTransparentes");
        if (!json.isNull("TieneClasesColectivas")) hasGroupClasses = json.getBoolean("TieneClasesColectivas");

        // Colour strings go through Color.parseColor. Text it cannot read throws
        // IllegalArgumentException, which is not a JSONException and so passes through callers
        // that catch only JSONException.
        backgroundColor = readColor(json, "ColorFondo", backgroundColor);
        textColor = readColor(json, "ColorTexto", textColor);
        foregroundColor = readColor(json, "ColorFrente", foregroundColor);
        primaryColor = readColor(json, "ColorPrimario", primaryColor);
        primaryTextColor = readColor(json, "ColorTextoPrimario", primaryTextColor);
        secondaryColor = readColor(json, "ColorSecundario", secondaryColor);
        secondaryTextColor = readColor(json, "ColorTextoSecundario", secondaryTextColor);
        accentColor = readColor(json, "ColorAcento", accentColor);
        buttonColor = readColor(json, "ColorBoton", buttonColor);
        buttonTextColor = readColor(json, "ColorTextoBoton", buttonTextColor);
        themeColor = readColor(json, "ColorTema", themeColor);
        themeTextColor = readColor(json, "ColorTextoTema", themeTextColor);
        titleColor = readColor(json, "ColorTitulo", titleColor);
        listBackgroundColor = readColor(json, "ColorFondoLista", listBackgroundColor);
        surfaceColor = readColor(json, "ColorSuperficie", surfaceColor);
        panelColor = readColor(json, "ColorPanel", panelColor);
        navBackgroundColor = readColor(json, "ColorFondoNavegacion", navBackgroundColor);
        navTextColor = readColor(json, "ColorTextoNavegacion", navTextColor);

        // Each present list replaces the whole stored list. An absent key keeps the old list
        // rather than emptying it.
        if (!json.isNull("FechasImagenes")) imageDates = readList(json.getJSONArray("FechasImagenes"));
        if (!json.isNull("FechasIconos")) iconDates = readList(json.getJSONArray("FechasIconos"));
        if (!json.isNull("FechasPartners")) partnerDates = readList(json.getJSONArray("FechasPartners"));
        if (!json.isNull("FechasIdiomas")) languageDates = readList(json.getJSONArray("FechasIdiomas"));
        // Kept as a JSONArray; getMenuItems turns it into items on each call.
        if (!json.isNull("Menu")) menu = json.getJSONArray("Menu");
    }

    /**
     * Writes every field under the key fromJson reads it from, so fromJson on the result restores
     * the same values. A null string field is left out, because JSONObject.put drops a key whose
     * value is null, and fromJson then leaves that field at its default.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("VersionConfiguracion", configVersion);
            json.put("IDInstalacion", installationId);
            json.put("IDVinculada", linkedId);
            json.put("UrlApi", host);
            json.put("NombreInstalacion", centerName);
            json.put("NombreCadena", chainName);
            json.put("NombreApp", appName);
            json.put("NombreVisible", displayName);
            json.put("IDCadena", chainId);
            json.put("IDCentro", centerId);
            json.put("CodigoInstalacion", installationCode);
            json.put("Pasaporte", passport);
            json.put("EsCadena", chain);

            json.put("UrlWeb", webUrl);
            json.put("UrlAlta", signUpUrl);
            json.put("UrlRecordarPassword", recoverPasswordUrl);
            json.put("UrlInfoBiometria", biometricInfoUrl);

            json.put("TipoTPV", tpvId);
            json.put("PermitirTPVSecundario", secondaryTpvEnabled);

            json.put("DiasHorario", scheduleDays);
            json.put("ModoFiltro", filterMode);
            json.put("PosicionImagenBoton", buttonImagePosition);
            json.put("IDTema", themeId);

            json.put("CentroSeleccionado", centerSelected);
            json.put("PermitirCambiarCentro", centerChangeAllowed);
            json.put("OcultarAforo", capacityHidden);
            json.put("OcultarMonitor", trainerHidden);
            json.put("RefrescoAutomaticoQR", autoRefreshEnabled);
            json.put("PermitirBiometria", biometricEnabled);
            json.put("PermitirFamiliares", familyEnabled);
            json.put("QRRequiereUbicacion", locationRequired);
            json.put("PermitirCapturasPantalla", screenshotAllowed);
            json.put("QRUnico", singleQrEnabled);
            json.put("AccesoQRUnico", singleQrAccess);
            json.put("QRModoAvion", qrAirplaneMode);
            json.put("QRDispositivoVinculado", qrLinkedDevice);
            json.put("BotonesTransparentes", transparentButtons);
            json.put("TieneClasesColectivas", hasGroupClasses);

            // Colours are written as eight hex digits with alpha. A colour read from "#1565C0" is
            // written back as "#FF1565C0", which parses to the same int.
            json.put("ColorFondo", colorText(backgroundColor));
            json.put("ColorTexto", colorText(textColor));
            json.put("ColorFrente", colorText(foregroundColor));
            json.put("ColorPrimario", colorText(primaryColor));
            json.put("ColorTextoPrimario", colorText(primaryTextColor));
            json.put("ColorSecundario", colorText(secondaryColor));
            json.put("ColorTextoSecundario", colorText(secondaryTextColor));
            json.put("ColorAcento", colorText(accentColor));
            json.put("ColorBoton", colorText(buttonColor));
            json.put("ColorTextoBoton", colorText(buttonTextColor));
            json.put("ColorTema", colorText(themeColor));
            json.put("ColorTextoTema", colorText(themeTextColor));
            json.put("ColorTitulo", colorText(titleColor));
            json.put("ColorFondoLista", colorText(listBackgroundColor));
            json.put("ColorSuperficie", colorText(surfaceColor));
            json.put("ColorPanel", colorText(panelColor));
            json.put("ColorFondoNavegacion", colorText(navBackgroundColor));
            json.put("ColorTextoNavegacion", colorText(navTextColor));

            // Each list is written as a new JSONArray built from its current contents.
            json.put("FechasImagenes", new JSONArray(imageDates));
            json.put("FechasIconos", new JSONArray(iconDates));
            json.put("FechasPartners", new JSONArray(partnerDates));
            json.put("FechasIdiomas", new JSONArray(languageDates));
            // The stored menu array is put back as it is, so entries of any shape survive a save
            // and reload.
            json.put("Menu", menu);
        } catch (JSONException e) {
            // A failure is only printed, and the text of whatever was put so far is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns the fallback, which is the field's current value, for a missing or null key.
     * Otherwise the text must be a colour Color.parseColor accepts; with six hex digits the alpha
     * becomes FF.
     */
    private static int readColor(JSONObject json, String key, int fallback) throws JSONException {
        if (json.isNull(key)) return fallback;
        return Color.parseColor(json.getString(key));
    }

    private static String colorText(int color) {
        // %08X prints the int as eight unsigned hex digits. A negative ARGB value such as
        // 0xFF212121 becomes "FF212121", and a low-alpha colour such as 0x0A000000 keeps its
        // leading zero as "0A000000".
        return String.format("#%08X", color);
    }

    /**
     * Copies each element as text, in order; getString turns a number element such as 5 into "5".
     */
    private static ArrayList<String> readList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public int getInstallationId() {
        return installationId;
    }

    public void setInstallId(int installationId) {
        this.installationId = installationId;
    }

    public void setLinkedId(int linkedId) {
        this.linkedId = linkedId;
    }

    public String getHost() {
        return host;
    }

    public void setApiUrl(String host) {
        this.host = host;
    }

    public String getCenterName() {
        return centerName;
    }

    public String getChainName() {
        return chainName;
    }

    public String getAppName() {
        return appName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getChainId() {
        return chainId;
    }

    public int getCenterId() {
        return centerId;
    }

    /**
     * True only for a positive id: the default 0 and any negative id count as no centre.
     */
    public boolean hasCenterId() {
        return centerId > 0;
    }

    public int getInstallationCode() {
        return installationCode;
    }

    public boolean isPassport() {
        return passport;
    }

    public boolean isChain() {
        return chain;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public String getRecoverPasswordUrl() {
        return recoverPasswordUrl;
    }

    public String getBiometricInfoUrl() {
        return biometricInfoUrl;
    }

    public int getTpvId() {
        return tpvId;
    }

    public boolean isSecondaryTpvEnabled() {
        return secondaryTpvEnabled;
    }

    public int getScheduleDays() {
        return scheduleDays;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public int getButtonImagePosition() {
        return buttonImagePosition;
    }

    /**
     * -1 until an IDTema value has been read.
     */
    public int getThemeId() {
        return themeId;
    }

    public boolean isCenterSelected() {
        return centerSelected;
    }

    public boolean allowsCenterChange() {
        return centerChangeAllowed;
    }

    public boolean hideCapacity() {
        return capacityHidden;
    }

    public boolean hideTrainer() {
        return trainerHidden;
    }

    public boolean isAutoRefreshEnabled() {
        return autoRefreshEnabled;
    }

    public boolean isBiometricEnabled() {
        return biometricEnabled;
    }

    public boolean isFamilyEnabled() {
        return familyEnabled;
    }

    public boolean isLocationRequired() {
        return locationRequired;
    }

    public boolean isScreenshotAllowed() {
        return screenshotAllowed;
    }

    public boolean isSingleQrEnabled() {
        return singleQrEnabled;
    }

    public boolean hasSingleQrAccess() {
        return singleQrAccess;
    }

    public boolean getQrAirplaneMode() {
        return qrAirplaneMode;
    }

    public boolean getQrLinkedDevice() {
        return qrLinkedDevice;
    }

    public boolean getTransparentButtons() {
        return transparentButtons;
    }

    public boolean getHasGroupClasses() {
        return hasGroupClasses;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public int getThemeTextColor() {
        return themeTextColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getListBackgroundColor() {
        return listBackgroundColor;
    }

    public int getSurfaceColor() {
        return surfaceColor;
    }

    public int getPanelColor() {
        return panelColor;
    }

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    /**
     * Returns the stored list itself, so changes made through it show in the next toJson.
     */
    public ArrayList<String> getImageDates() {
        return imageDates;
    }

    public void setImageDates(ArrayList<String> imageDates) {
        this.imageDates = imageDates;
    }

    public ArrayList<String> getIconDates() {
        return iconDates;
    }

    public void setIconDates(ArrayList<String> iconDates) {
        this.iconDates = iconDates;
    }

    public ArrayList<String> getPartnerDates() {
        return partnerDates;
    }

    public void setPartnerDates(ArrayList<String> partnerDates) {
        this.partnerDates = partnerDates;
    }

    public ArrayList<String> getLanguageDates() {
        return languageDates;
    }

    public void setLanguageDates(ArrayList<String> languageDates) {
        this.languageDates = languageDates;
    }

    /**
     * Builds a new list on each call from the stored menu array. Entries that are not JSON objects
     * are skipped. A missing Destino gives "" and a missing TipoRedireccion gives 0, while Icono,
     * Titulo and Etiqueta are set only when present and non-null. For example,
     * [{"Destino":"x","TipoRedireccion":2}, 5] gives one item with target "x" and type 2.
     */
    public List<MenuItem2> getMenuItems() {
        List<MenuItem2> items = new ArrayList<>();
        for (int i = 0; i < menu.length(); i++) {
            JSONObject entry = menu.optJSONObject(i);
            if (entry == null) continue;
            MenuItem2 item = new MenuItem2();
            item.target = entry.optString("Destino");
            item.redirectType = entry.optInt("TipoRedireccion");
            if (!entry.isNull("Icono")) item.iconKey = entry.optString("Icono");
            if (!entry.isNull("Titulo")) item.title = entry.optString("Titulo");
            if (!entry.isNull("Etiqueta")) item.translationKey = entry.optString("Etiqueta");
            items.add(item);
        }
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the JSON text is parcelled, so a new field reaches the other side only if toJson
        // writes it and fromJson reads it.
        parcel.writeString(toJson());
    }

    /**
     * Rebuilds settings by reading back the JSON text that writeToParcel wrote.
     */
    public static final Parcelable.Creator<AppSettings> CREATOR = new Parcelable.Creator<AppSettings>() {
        @Override
        public AppSettings createFromParcel(Parcel in) {
            AppSettings settings = new AppSettings();
            try {
                // Invalid text is printed and leaves the settings at their defaults, or with only
                // the fields read before the failure.
                settings.fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return settings;
        }

        @Override
        public AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };
}
