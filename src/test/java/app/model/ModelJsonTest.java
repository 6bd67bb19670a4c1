/*
 * Feeds sample server replies, written as lenient JSON with Spanish keys, to the model classes and
 * checks the fields they fill. Besides plain parsing, it covers derived values: a voucher's
 * validity from its expiry, a credit total from amount plus bonus, and an entitlement's QR text.
 * It also covers replies that are not JSON and round trips through an Android Parcel. The es
 * qualifier matters for the translated voucher name.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.data.Catalog;
import app.network.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The models read the server's reply JSON into the fields the screens show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class ModelJsonTest {

    @Test
    public void classSessionReadsAClassOfTheTimetable() throws Exception {
        ClassSession c = new ClassSession();
        // Keys mix capitalised and lower-case forms as the server sends them. razonReserva is JSON
        // null, and the model must keep it as a Java null rather than the text null.
        c.parseJson(new JSONObject("{Id:7,Nombre:'Pilates',HoraInicio:'2026-12-16T09:00:00',HoraFin:'2026-12-16T10:00:00',"
                + "color:-16776961,plazas:1,Zona:2,nombreZona:'Sala 1',idImagen:3,FechaModificacionImagen:'x',"
                + "EstaReservadaPorLaPersona:true,Capacidad:20,ReservasHechas:5,NombreAgrupacion:'Cuerpo',TieneImagen:false,"
                + "NombreTrabajador:'Ana',nombrePlaza:'B3',PosicionListaDeEspera:2,razonReserva:null}"));
        assertEquals(7, c.id);
        assertEquals("Pilates", c.name);
        assertEquals("2026-12-16T10:00:00", c.endTime);
        assertEquals("Sala 1", c.zoneName);
        assertEquals(20, c.capacity);
        assertEquals(5, c.reservationsMade);
        assertTrue(c.reservedByPerson);
        assertEquals("B3", c.spotName);
        assertEquals(2, c.waitlistPosition);
        assertEquals("Ana", c.trainerName);
        assertNull(c.reservationReason);
    }

    @Test
    public void vouchersReadSessionsExpiryAndTranslatedNames() throws Exception {
        Voucher v = new Voucher();
        // Idiomas holds per-field translations keyed by language, and under the es qualifier the
        // Spanish name replaces Nombre. The parsed sessions don't keep the reply's order: Yoga,
        // listed second with the earlier time, ends up first.
        v.parseJson(new JSONObject("{IDBono:4,IDBonoPersona:40,Nombre:'Ten',Descripcion:'d',FechaCaducidad:'2099-01-31T00:00:00',"
                + "SesionesTotales:10,SesionesDisponibles:7,Idiomas:{Nombre:{es:'Diez sesiones'}},"
                + "sesionesUsadas:[{Nombre:'Spinning',FechaHora:'2026-12-02T18:00:00'},{Nombre:'Yoga',FechaHora:'2026-12-01T10:00:00'}]}"));
        assertEquals("Diez sesiones", v.name);
        assertEquals(7.0, v.sessionsAvailable, 0);
        // This expiry lies far ahead, so the voucher counts as valid; the next one's expiry is
        // long past, so it does not.
        assertTrue(v.valid);
        assertEquals("Yoga", v.usedSessions[0].name);

        Voucher expired = new Voucher();
        expired.parseJson(new JSONObject("{IDBono:5,Nombre:'Old',FechaCaducidad:'2001-01-01T00:00:00'}"));
        assertFalse(expired.valid);

        VoucherAmount forSale = new VoucherAmount();
        // The voucher for sale carries a price and a number of days of validity instead of an
        // expiry date.
        forSale.parseJson(new JSONObject("{IDBono:4,IDBonoImporte:41,Actividad:2,Nombre:'Ten',Descripcion:'d',DiasCaducidad:30,SesionesTotales:10,Importe:45.5}"));
        assertEquals(41, forSale.amountId);
        assertEquals(45.5, forSale.amount, 0);
        assertEquals(30, forSale.daysValid);
    }

    @Test
    public void loginReplyGivesThePersonOrTheMessage() {
        LoginResponse ok = new LoginResponse("{Exito:true,Persona:{IDPersona:12,Nombre:'Ana',Apellidos:'Ruiz',Email:'ana@x.es',"
                + "TiposDeClientes:{IDTipoDeCliente:3,NIF:1,NombreYApellidos:1,Nick:1,Sexo:1,FechaDeNacimiento:1,Direccion:1,"
                + "Localidad:1,Cp:1,Provincia:1,Movil:1,Telefono1:1,Email:1,PermitirAnadirNuevosFamiliaresEnCursillosWeb:true},"
                + "PersonasDirecciones:[{IDPersonaDireccion:1,TipoDeDireccion:1,IDTipoDeVia:'2',NombreVia:'Mayor',Numero:'3',Piso:'1',Puerta:'A',Bloque:'',Escalera:''}]}}");
        assertTrue(ok.success);
        assertEquals(12, ok.userSession.getPersonId());
        assertEquals("Ruiz", ok.userSession.getSurname());
        assertEquals(3, ok.userSession.getClientType().getClientTypeId());
        assertTrue(ok.userSession.getClientType().isEnabled());
        assertEquals("Mayor", ok.userSession.getAddressDetail().getStreetName());

        LoginResponse refused = new LoginResponse("{Exito:false,Mensaje:'Contraseña incorrecta'}");
        assertFalse(refused.success);
        assertEquals("Contraseña incorrecta", refused.message);
        // A reply that is not JSON, here the bare text KO, leaves the user session null instead of
        // throwing.
        assertNull(new LoginResponse("KO").userSession);
    }

    @Test
    public void bookingsAndPaymentOperationsSurviveTheirParcel() throws Exception {
        Reserva r = new Reserva();
        r.loadFromJson("{IDReserva:9,IDInstalacion:100,FechaInicio:'2026-12-20T10:00:00',FechaFin:'2026-12-20T11:00:00',"
                + "NombreActividad:'Pádel',Lugar:'Pista 2',Pagada:false}");
        // Each object is written, rewound and read back through its CREATOR, which catches any
        // field that is written and read in a different order.
        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        p.setDataPosition(0);
        Reserva back = Reserva.CREATOR.createFromParcel(p);
        assertEquals(9, back.getReservationId());
        assertEquals("Pista 2", back.getPlace());
        assertFalse(back.isPaid());

        FreeActivity padel = new FreeActivity("{IDActividadLibre:7,Nombre:'Pádel',Descripcion:'Pista'}");
        p = Parcel.obtain();
        padel.writeToParcel(p, 0);
        p.setDataPosition(0);
        FreeActivity padelBack = (FreeActivity) FreeActivity.CREATOR.createFromParcel(p);
        assertEquals("7|Pádel|Pista", padelBack.id + "|" + padelBack.name + "|" + padelBack.description);

        Catalog hour = new Catalog();
        hour.title = "10:00";
        hour.entries = new ArrayList<>();
        // Entry is an inner class, so each entry is created through its catalog instance.
        Catalog.Entry zone = hour.new Entry();
        zone.entryCode = 71;
        zone.label = "Pista 1";
        hour.entries.add(zone);
        p = Parcel.obtain();
        hour.writeToParcel(p, 0);
        p.setDataPosition(0);
        Catalog hourBack = (Catalog) Catalog.CREATOR.createFromParcel(p);
        assertEquals("10:00|71|Pista 1", hourBack.title + "|" + hourBack.entries.get(0).entryCode + "|" + hourBack.entries.get(0).label);

        TpvOperation op = new TpvOperation("{Resultado:0,Url:'https://pay',Cuerpo:'a=1'}");
        assertEquals(0, op.getResultCode());
        assertEquals("a=1", op.getBody());
        // A reply that is not JSON gives result code -1, distinct from the 0 of the successful
        // operation above.
        assertEquals(-1, new TpvOperation("KO").getResultCode());
    }

    @Test
    public void listsOfEntitlementsCreditAndPaymentsAreRead() throws Exception {
        List<QrItem> qr = QrItem.fromJsonArray(new JSONArray("[{nombre:'Cuota',fechaInicio:'2026-12-01T00:00:00',fechaFin:'null',usados:2,total:8}]"));
        assertEquals("Cuota", qr.get(0).title);
        assertEquals(8.0, qr.get(0).total, 0);
        assertTrue(qr.get(0).qrData.contains("Cuota"));

        // The total is amount plus bonus, 50 + 5 = 55, and with no expiry field the expiry days
        // are -1.
        CreditConfig credit = new CreditConfig(new JSONObject("{Importe:50,Bonificacion:5}"));
        assertEquals(55f, credit.getTotal(), 0);
        assertEquals(-1, credit.expiryDays);
        // A history item without an expiry field gets an empty string, not null.
        assertEquals("", new PersonHistoryItem(new JSONObject("{Nombre:'Recarga',Importe:'50'}")).expiry);

        List movements = new JsonParser().parseMovements(new JSONArray("[{ID:3,Importe:'20.00',FC:'Cuota enero',Fecha:'01/01/2026 10:00:00'},{ID:4}]"));
        assertEquals("Cuota enero", ((Invoice) movements.get(0)).getDescription());
        // A movement lacking its fields yields null at its position instead of being dropped, so
        // the indices still match the reply.
        assertNull(movements.get(1));

        Plaza spot = new Plaza(new JSONObject("{idPlaza:5,nombrePlaza:'A1',fila:1,columna:2,ocupada:true}"));
        assertTrue(spot.isOcupada());
        assertEquals(2, spot.getColumna());
        // The acute and grave accent marks each become a space; with the space already before
        // them, that makes three.
        assertEquals("Clase de   yoga", new FreeActivity("{IDActividadLibre:1,Nombre:\"Clase de ´`yoga\",Descripcion:'x'}").name);
    }
}
