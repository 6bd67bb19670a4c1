package com.alralia.activity;

import android.app.Activity;

import app.api.ActivityTask;

import java.util.ArrayList;

  // Envía la petición POST de anulación en background para no bloquear el hilo de UI
  class ActividadesColectivasActivity$CancelTask extends ActivityTask {
    String result;
    final ArrayList params;
    final String url;
    final ActividadesColectivasActivity owner;
    ActividadesColectivasActivity$CancelTask(ActividadesColectivasActivity owner,Activity activity,String url,ArrayList params) {
      super(activity);
      this.owner = owner;
      this.url = url;
      this.params = params;
    }
    
      // Lanza la petición POST de anulación a la API con todos los params
      @Override
      public void prepare() {
          // The form pairs built by cancelBooking are sent as the POST body.
          result = owner.postRequest(url,params);
      }
  
      // Muestra el resultado de la cancelación o el error correspondiente al usuario
      @Override
      public void onComplete() {
          // The activity shows the outcome and reloads the schedule.
          owner.onCancelResponse(result);
      }
  
  }
