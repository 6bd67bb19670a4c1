/*
 * Holds static, package-visible name tables: image file names, one JSON file name, partner
 * identifiers and menu keys. The arrays are not final, so code in this package can reassign them.
 */
package app.theme;

public abstract class AppResources {

  /**
   * Holds 21 entries: Logo.png, then ten Background/Src pairs, one pair per screen name. Any code
   * that reads by index depends on this order.
   */
  static String[] imageAssets = {
          "Logo.png",
          "InicialBackground.png",
          "InicialSrc.png",
          "MenuCenterBackground.png",
          "MenuCenterSrc.png",
          "MiCuentaBackground.png",
          "MiCuentaSrc.png",
          "ClasesColectivasBackground.png",
          "ClasesColectivasSrc.png",
          "AccesosBackground.png",
          "AccesosSrc.png",
          "ReservasBackground.png",
          "ReservasSrc.png",
          "PagosBackground.png",
          "PagosSrc.png",
          "CreditoBackground.png",
          "CreditoSrc.png",
          "BonosBackground.png",
          "BonosSrc.png",
          "PartidosBackground.png",
          "PartidosSrc.png"
  };
  static String[] jsonAssets = {"MenuCenter.json"};

  /**
   * Holds ten sequential identifiers, Partner90 through Partner99.
   */
  static String[] partnerNames = {
          "Partner90",
          "Partner91",
          "Partner92",
          "Partner93",
          "Partner94",
          "Partner95",
          "Partner96",
          "Partner97",
          "Partner98",
          "Partner99"
  };

  /**
   * Holds 31 keys, mostly grouped by the prefixes Menu0, Menu1 and Extra. From Menu1_Rutinas
   * onward the prefixes mix again, so positions don't follow the grouping.
   */
  static String[] menuKeys = {
          "Menu0_Entrar",
          "Menu0_ActividadesColectivas",
          "Menu0_Cadena",
          "Menu1_Accesos",
          "Menu1_Bonos",
          "Menu1_ClasesColectivas",
          "Menu1_Credito",
          "Menu1_MiCuenta",
          "Menu1_Noticias",
          "Menu1_Pagos",
          "Menu1_Partidos",
          "Menu1_Reservas",
          "Menu1_Servicios",
          "Extra_FlechaIzqda",
          "Extra_FlechaDrcha",
          "Extra_CheckboxEmpty",
          "Extra_CheckboxChecked",
          "Extra_Filtro",
          "Extra_DecoradorReservas",
          "Extra_MarcadorAACC",
          "Menu1_Rutinas",
          "Menu1_PerfilPartidos",
          "Menu1_QR",
          "Menu0_Entrar_iOS",
          "Menu0_ActividadesColectivas_iOS",
          "Menu0_Cadena_iOS",
          "Menu1_Articulos",
		  "Menu1_Documentos",
          "Menu1_Aforo",
          "Extra_MarcadorListaEsperaAACC",
		  "Menu1_MisNotificaciones"
  };
}
