/*
 * Turns server JSON into model objects. Movement arrays become Invoice lists, a user record
 * becomes a UserSession with its client type (ScheduleSettings) and first address (Address2), and
 * other arrays become ListItem lists. The private parsers read required keys and return null when
 * any of them is missing or malformed. parseUser treats most keys as optional and wraps each
 * nested section in its own try block, so a bad section clears only that field. The list methods
 * stop at the first element that is not an object and return what they have parsed so far.
 */
package app.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Address2;
import app.model.Invoice;
import app.model.ListItem;
import app.model.ScheduleSettings;
import app.model.UserSession;

public class JsonParser {
    /**
     * Holds the array element most recently read by parseMovements or parseRecords, and keeps it
     * after they return. A failed read leaves it at the previous element.
     */
    JSONObject lastJson; 
        
    /**
     * All four keys are required; any JSONException turns the whole movement into null.
     */
    private Invoice parseMovement(JSONObject json){
        Invoice invoice= new Invoice();
        try {
            invoice.setId(json.getInt("ID"));
            invoice.setAmount(json.getString("Importe"));		
            invoice.setDescription(json.getString("FC"));
            invoice.setDate(json.getString("Fecha"));
        }
        catch(JSONException ex){
            invoice= null;
        } 
        return invoice;
    }
    /**
     * All thirteen integer keys are required and read with getInt, so one missing or non-numeric
     * key makes the method return null.
     */
    private  ScheduleSettings parseClientType(JSONObject json){
        ScheduleSettings clientType= new  ScheduleSettings();
        try {
            clientType.setClientTypeId(json.getInt("IDTipoDeCliente"));
            clientType.setMinSpots(json.getInt("NIF"));
            clientType.setDuration(json.getInt("NombreYApellidos"));
            clientType.setPrice(json.getInt("Nick"));
            clientType.setLevel(json.getInt("Sexo"));
            clientType.setCapacity(json.getInt("FechaDeNacimiento"));
            clientType.setOffset(json.getInt("Direccion"));
            clientType.setLimit(json.getInt("Localidad"));
            clientType.setPriority(json.getInt("Cp"));
            clientType.setRows(json.getInt("Provincia"));
            clientType.setColumns(json.getInt("Movil"));
            clientType.setPageSize(json.getInt("Telefono1"));
            clientType.setWeight(json.getInt("Email"));
            // Defaults to false, so a record without the key is treated as disabled.
            clientType.setEnabled(false);
            if (json.has("PermitirAnadirNuevosFamiliaresEnCursillosWeb")) {
                clientType.setEnabled(json.getBoolean("PermitirAnadirNuevosFamiliaresEnCursillosWeb"));
            }
        }
        catch(JSONException ex){
            clientType= null;
        } 
        return clientType;
    }
    /**
     * All nine keys are required; one missing key makes the whole address null.
     */
    private Address2 parseAddress(JSONObject json){
            Address2 address= new Address2();
        try {
            address.setId(json.getInt("IDPersonaDireccion"));
            address.setAddressType(json.getInt("TipoDeDireccion"));
            address.setStreetType(json.getString("IDTipoDeVia"));
            address.setStreetName(json.getString("NombreVia"));
            address.setNumber(json.getString("Numero"));
            address.setFloor(json.getString("Piso"));
            address.setDoor(json.getString("Puerta"));
            address.setBlock(json.getString("Bloque"));
            address.setStairs(json.getString("Escalera"));
        }
        catch(JSONException ex){
            address= null;
        } 
        return address;
    }
    
    private UserSession parseUser(JSONObject json){	
        UserSession user= new UserSession();
        try {
            // isNull is true both for absent keys and for explicit JSON null, so such fields keep
            // whatever default UserSession has.
            if (!json.isNull("IDProvincia"))  user.setProvinceIndex(json.getInt("IDProvincia"));				
            if (!json.isNull("Codigo")) user.code= json.getInt("Codigo");
            if (!json.isNull("IDInstalacion"))  user.installationId= json.getInt("IDInstalacion");				
            if (!json.isNull("Nombre")) user.setName(json.getString("Nombre"));
            if (!json.isNull("Apellidos")) user.setSurname(json.getString("Apellidos"));
            if (!json.isNull("Nif")) user.setDni(json.getString("Nif"));
            if (!json.isNull("FechaDeNacimiento")) user.setBirthDate(json.getString("FechaDeNacimiento"));
            if (!json.isNull("Localidad")) user.setCity(json.getString("Localidad"));
            if (!json.isNull("Cp")) user.setPostalCode(json.getString("Cp"));
            // Only CodBanco is checked, and the account is the four parts joined together. If
            // CodSucursal, Dc or NumeroDeCuenta is missing, the JSONException reaches the outer
            // catch and the whole user becomes null.
            if (!json.isNull("CodBanco")) user.setBankAccount(json.getString("CodBanco") + json.getString("CodSucursal") +
            json.getString("Dc") + json.getString("NumeroDeCuenta"));
            if (!json.isNull("IDPaisMovil")) user.setCountryId(json.getString("IDPaisMovil"));		
            if (!json.isNull("Movil")) user.setMobile(json.getString("Movil"));		
            if (!json.isNull("Telefono1")) user.setPhone(json.getString("Telefono1"));
            if (!json.isNull("Email")) user.setEmail(json.getString("Email"));
            if (!json.isNull("Sexo")) user.setSex(json.getString("Sexo"));		
            if (!json.isNull("Direccion")) user.setAddress(json.getString("Direccion"));			
            if (!json.isNull("Nick")) user.setNick(json.getString("Nick"));
            if (!json.isNull("UsuarioExterno")) user.setExternalUser(json.getString("UsuarioExterno"));
            if (!json.isNull("ClaveExterna")) user.externalKey= json.getString("ClaveExterna");
            // The province name comes from the nested Provincias object; any failure there sets it
            // to null without affecting the rest.
            try { if (!json.isNull("Provincias")){ 
                JSONObject jsonObj= json.getJSONObject("Provincias");
                user.setProvince(jsonObj.getString("Nombre"));
            }
            }
            catch (Exception ex){ user.setProvince(null);}
            try { if (!json.isNull("UltimaFechaDeAlta")) user.setLastRegistrationDate(json.getString("UltimaFechaDeAlta"));
            // When IDPersona is null, the user is flagged as a contact and takes IDContacto as its
            // id. If that read fails, the exception is dropped and the values already set are
            // kept.
            if (!json.isNull("IDPersona")) {user.setPersonId(json.getInt("IDPersona")); } else { user.setContact(true); user.setPersonId(json.getInt("IDContacto"));}
            } catch (Exception ex){}
            // A nested TiposDeClientes object gives a full client type, which is null if
            // parseClientType rejects it. Otherwise only the IDTipoDeCliente value is kept, in a
            // fresh ScheduleSettings.
            try { if (!json.isNull("TiposDeClientes")) {JSONObject jsonObj= json.getJSONObject("TiposDeClientes"); 
                user.setClientType(parseClientType(jsonObj));
            }
            else { 
                if (!json.isNull("IDTipoDeCliente")) {  ScheduleSettings clientType= new  ScheduleSettings(); clientType.setClientTypeId(json.getInt("IDTipoDeCliente")); user.setClientType(clientType);}
            }
            }
            catch (Exception ex){ user.setClientType(null); }
            try { if (!json.isNull("PersonasDirecciones")) {
                JSONArray jsonArray= json.getJSONArray("PersonasDirecciones");
            // Only the first address is used; an empty array throws, which leaves the address
            // detail null.
            JSONObject jsonObj= jsonArray.getJSONObject(0);
            user.setAddressDetail(parseAddress(jsonObj));
            }
            }
            catch (Exception ex){ user.setAddressDetail(null); }
            // Each consent flag is read in its own try block, so a bad value clears only that
            // flag.
            try { if (!json.isNull("PermitirNotificacionesComercialesLOPD")) user.setCommercialConsent(json.getString("PermitirNotificacionesComercialesLOPD"));} catch (Exception ex){user.setCommercialConsent(null);}
            try { if (!json.isNull("PermitirCompartirEnRedesSociales")) user.setSocialShareConsent(json.getString("PermitirCompartirEnRedesSociales"));} catch (Exception ex){user.setSocialShareConsent(null);} 
            try { if (!json.isNull("PermitirCompartirDatosATerceros")) user.setThirdPartyConsent(json.getString("PermitirCompartirDatosATerceros"));} catch (Exception ex){user.setThirdPartyConsent(null);} 
            try { if (!json.isNull("PermitirUtilizarDatosBiometricos")) user.setBiometricConsent(json.getString("PermitirUtilizarDatosBiometricos"));} catch (Exception ex){user.setBiometricConsent(null);}				
        }
        catch(JSONException ex){
            // Reached for JSONExceptions from reads outside the inner try blocks, such as a
            // non-numeric Codigo or an incomplete bank account.
            user= null;
        } 
        return user;
	}
    /**
     * Each element goes through parseMovement, so the list holds one entry per element read, with
     * null for each rejected movement.
     */
    public List parseMovements(JSONArray json){
        List result= new ArrayList();
        int count= 0;
        try {
            while (count< json.length()){
                lastJson= json.getJSONObject(count);
            	result.add(parseMovement(lastJson));
		count+= 1;
            }
        }
        catch(JSONException e){}
        return result; 
	}	
    /**
     * Public entry point for parsing a user; the result is null when parseUser gives up.
     */
    public UserSession readUser(JSONObject json){
        return parseUser(json);
    }
    /**
     * Each array element is passed unchanged to the ListItem constructor. A JSONException ends the
     * loop and keeps the items already added.
     */
    public List parseRecords(JSONArray json){	
        List result= new ArrayList();	
        try {
            int count= 0;
            while (count< json.length()){
                lastJson= json.getJSONObject(count);
                result.add(new ListItem(lastJson));
                count+= 1;
            }
        }
        catch(JSONException e){}
        return result; 
    }
}
