/*
 * Books the selected group class paid with credit. prepare sends a PUT built from the owner's
 * selected class, chosen plaza, class price, session installation, secret key and language.
 * onComplete turns the reply into a snackbar or a toast. It reads owner state that the booking
 * dialog and the price and credit lookups set earlier, so it is only started after those have run,
 * from the credit confirmation dialog.
 */
package com.alralia.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.api.ActivityTask;
import app.model.ApiUrls;
import app.network.HttpUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import res.StringIds;

  // Intenta hacer la reserva pagando con crédito
  class ActividadesColectivasActivity$CreditBookingTask extends ActivityTask {
    /**
     * Raw reply from the PUT, or null when no reply came back; onComplete reads it.
     */
    String result;
    final ActividadesColectivasActivity owner;
    ActividadesColectivasActivity$CreditBookingTask(ActividadesColectivasActivity owner,Activity activity) {
      super(activity);
      this.owner = owner;
    }
    
      // Envía la petición PUT de reserva con crédito en background
      @Override
      public void prepare() {
          ApiUrls urls=new ApiUrls(owner.activityContext);
          ApiSecretBuilder secretBuilder=new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro,owner);
          // The amount sent is owner.classPrice, which PriceFetchTask stored; the plaza is
          // whatever showBookingDialog recorded, -1 when no plaza was picked.
          result = HttpUtils.httpPut("https://" + InstallationState.installationConfig.getHost() + owner.getString(StringIds.controlador) + "ActividadesColectivas/PutIntentarReservarClaseColectivaConCredito?idPersona=" + InstallationState.getChainCode() + "&idClaseColectiva="+ owner.selectedClass.id+"&idPlaza="+ owner.selectedPlazaId+"&importe="+ owner.classPrice+"&idInstalacion=" + InstallationState.installationId + "&secretKey=" + secretBuilder.buildKey(InstallationState.installationId)+"&idioma="+urls.currentLanguage());
      }

      // Parsea la respuesta del servidor y muestra el mensaje o error al usuario
      @Override
      public void onComplete() {
          owner.progressBar.setVisibility(View.INVISIBLE);
          // Null means the request got no answer, so a server-access error is shown instead of a
          // booking result.
          if (result == null) {
              Toast.makeText(owner, owner.getString(StringIds.errorAccesoServidor), Toast.LENGTH_LONG).show();
              return;
          }
          if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
              Toast.makeText(owner, owner.getString(StringIds.errorBBDD), Toast.LENGTH_LONG).show();
              return;
          }
          try {
              // A quoted reply such as "OK|text" becomes OK|text and then splits into two parts.
              // Only the text after the bar is shown, whatever the status before it.
              String clean = result.replace("\"", "");
              String[] parts = clean.split("\\|");
              owner.showSnackbar(parts[1]);
              ActividadesColectivasActivity.reloadScheduleOf(owner);
          } catch (Exception ex) {
              Toast.makeText(owner, StringIds.errorDatos, Toast.LENGTH_LONG).show();
          }
      }

  }
