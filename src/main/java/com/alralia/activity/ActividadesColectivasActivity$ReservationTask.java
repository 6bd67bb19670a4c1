package com.alralia.activity;

import android.app.Activity;

import app.api.ActivityTask;

  // Envía la petición PUT de reserva en segundo plano para no bloquear el hilo de UI
  class ActividadesColectivasActivity$ReservationTask extends ActivityTask {
    final String url;
    String result;
    final ActividadesColectivasActivity owner;
    ActividadesColectivasActivity$ReservationTask(ActividadesColectivasActivity owner,Activity activity,String url) {
      super(activity);
      this.owner = owner;
      this.url = url;
    }
    
      // Envía la petición PUT a la API en background
      @Override
      public void prepare() {
          // The URL was fully built by bookClassSlot, including the site and key.
          result = owner.putRequest(url);
      }
  
      // Muestra el resultado de la reserva o el error correspondiente al usuario
      @Override
      public void onComplete() {
          // Parsing, messages and the reload happen in the activity.
          owner.onReservationResponse(result);
      }
  
  }
