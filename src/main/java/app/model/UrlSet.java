package app.model;

/**
 * Sign-up and password-recovery pages of the installation (RecuperarDatosApp/GetDatosInstalacion).
 */
public class UrlSet {
    public String signUpUrl;
    public String recoverPasswordUrl;
}
