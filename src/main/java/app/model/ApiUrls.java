/*
 * Builds the HTTPS addresses of four voucher, credit, payment and court-reservation service calls.
 * Each address joins the current installation's host, a service path read from string resources
 * through the given Context, and a fixed endpoint suffix. It also reports the user's preferred
 * language code.
 */
package app.model;

import android.content.Context;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

import app.theme.InstallationState;

import app.res.StringIds;

public class ApiUrls {
  private final Context context;

  public ApiUrls(Context ctx) {
    context = ctx;
  }

  /**
   * Read once when the object is created, from the shared installation config, so later changes to
   * that config do not show here.
   */
  public int configId = InstallationState.installationConfig.getInstallationId();

  /**
   * Uses the first entry of the app locale list when the list has one, otherwise the JVM default,
   * and returns only its language code, e.g. "es" for es-ES.
   */
  public String currentLanguage() {
    Locale langActual = Locale.getDefault();

    if(LocaleListCompat.getDefault().size() > 0) {
      langActual = LocaleListCompat.getDefault().get(0);
    }

    return langActual.getLanguage();
  }

  public String buildVoucherPurchaseUrl() {
    return "https://" + InstallationState.installationConfig.getHost() + context.getString(StringIds.service_url) + "Bonos/PutComprarBonoContenedorTPV";
  }

  public String buildCreditPurchaseUrl() {
    return "https://" + InstallationState.installationConfig.getHost() + context.getString(StringIds.service_url) + "Creditos/PutComprarCreditoContenedorTPV";
  }

  public String buildPaymentOperationUrl() {
    return "https://" + InstallationState.installationConfig.getHost() + context.getString(StringIds.service_url) + "tpv/PutGenerarOperacionYContenedorTPV";
  }

  public String buildReservationUrl() {
    return "https://" + InstallationState.installationConfig.getHost() + context.getString(StringIds.service_url) + "Reservas/PutIntentarReservarPistaContenedorTPV";
  }

}
