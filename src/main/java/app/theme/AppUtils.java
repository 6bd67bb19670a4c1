/*
 * Static helpers for a themed Android app that stores downloaded customisation assets in its
 * private files directory and falls back to bundled resources when they are missing. The same
 * index-to-filename ranges appear in saveImage and loadIcon: below 90 selects imageAssets, 90–99
 * selects partnerNames, and 100–149 selects menuKeys, so an image saved under an id is read back
 * by loadIcon with that id. Translations work the same way: saveText writes a per-language JSON
 * file, and cargarTraducciones reads it into the map that getTextoEtiqueta consults before its
 * built-in labels. checkFileIntegrity compares those files with the dates kept in
 * InstallationState.installationConfig, and eliminarPersonalizacion deletes them. The rest are
 * small permission, conversion and string helpers that keep no state.
 */
package app.theme;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.os.LocaleListCompat;
import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import res.DrawableIds;
import res.StringIds;

import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract  class AppUtils {

    private static final String[] permisosAlmacenamiento= {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission_group.STORAGE};

    /**
     * Both location permissions are requested together by checkLocationPermission, although only
     * the fine one is checked.
     */
    private static final String[] permisosPosicion = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION};


    /**
     * Writes datos to the internal file named by jsonAssets[pos] in MODE_PRIVATE, which replaces
     * any earlier content. The writer uses the platform default charset. Any failure, including a
     * pos outside jsonAssets, is logged and returns false rather than throwing.
     */
    public static boolean saveText( String datos, int pos, Context c) {
        try{
            FileOutputStream fos = c.openFileOutput(app.theme.AppResources.jsonAssets[pos], Context.MODE_PRIVATE);
            OutputStreamWriter out;
            // Closing the writer flushes its buffered characters into fos; without that close the
            // file could end up truncated.
            out = new OutputStreamWriter( fos);
            out.write(datos);
            out.close();
            fos.close();
            return true;
        }catch(Exception e){
            Log.e("ERRR","Error guardarTexto"+e.getMessage());
            return false;
        }

    }

    /**
     * Maps a menu key to its icon slot in the 100–149 range and delegates to loadIcon. For
     * example, "noticias" gives 108, which loads the file menuKeys[8] or, failing that,
     * icon_noticias. An unrecognised key leaves r at 0 and so loads image slot 0.
     */
    public static android.graphics.drawable.Drawable loadIconByKey(final String key , Resources mResources, Context contexto){
        int r=0;
        switch(key){
            case "compra_credito":
                r=106;
                break;
            case "acessos":
                r=103;
                break;
            case "mis_notificaciones":
                r=130;
                break;
            case "qr_code":
                r=122;
                break;
            case "rutinas":
                r=120;
                break;
            case "noticias":
                r=108;
                break;
            case "mi_cuenta":
                r=107;
                break;
            case "documentos":
                r=127;
                break;
            case "clases_colectivas":
                r=105;
                break;
            case "reservas":
                r=111;
                break;
            case "servicios":
                r=112;
                break;
            case "perfilpartidos":
                r=121;
                break;
            case "pagos":
                r=109;
                break;
            case "partidos":
                r=110;
                break;
            case "articulos":
                r=126;
                break;
            case "ocupacion":
                r=128;
                break;
            case "bonos":
                r=104;
                break;

            default:

        }


        return loadIcon(r, mResources,contexto);

    }


    /**
     * Loads a customised icon from internal storage and falls back to a bundled drawable when the
     * file cannot be opened or decoded. Positions 0–89 read imageAssets[pos], 90–99 read
     * partnerNames[pos-90] and 100–149 read menuKeys[pos-100], matching the names that saveImage
     * writes.
     */
    public static android.graphics.drawable.Drawable loadIcon(int pos, Resources mResources,Context contexto){

        BitmapDrawable icono;
        InputStream ims;
        String nombreArchivo;

        // The filename lookup runs before the try, so an index beyond the length of the chosen
        // array throws out of this method instead of reaching the fallback.
        if(pos<90){
            nombreArchivo=app.theme.AppResources.imageAssets[pos];
        }else if(pos<=99){
            nombreArchivo=app.theme.AppResources.partnerNames[pos-90];
        }else if(pos<=149){
            nombreArchivo=app.theme.AppResources.menuKeys[pos-100];
        }else{
            nombreArchivo="";
        }
        try {
            ims = contexto.openFileInput(nombreArchivo);
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            // decodeStream returns null for data that is not a decodable image; throwing here
            // sends a corrupt file down the same fallback path as a missing one.
            if(bitmap==null){
                throw new NullPointerException();
            }
            icono = new BitmapDrawable(mResources, bitmap);
            ims.close();
        } catch (Exception e) {

            // Logged only on the fallback path, so the log shows which positions had no usable
            // custom file.
            Log.println(Log.INFO,"T", "Loading: "+pos);

            // Si no hay imagen personalizada se usa el recurso por defecto
            int recurso;
            // Several positions share a resource, for example 13 to 18 all use image_slot_13.
            // Positions 21–99, 123–125, any other value and a missing file for 0 all end at
            // default_image.
            switch (pos){

                case 0:
                    recurso = DrawableIds.default_image;
                    break;
                case 1:
                    recurso = DrawableIds.image_slot_1;
                    break;
                case 2:
                    recurso = DrawableIds.image_slot_2;
                    break;
                case 3:
                    recurso = DrawableIds.image_slot_3;
                    break;
                case 4:
                    recurso = DrawableIds.image_slot_4;
                    break;
                case 5:
                    recurso = DrawableIds.image_slot_5;
                    break;
                case 6:
                    recurso = DrawableIds.image_slot_6;
                    break;
                case 7:
                    recurso = DrawableIds.image_slot_7;
                    break;
                case 8:
                    recurso = DrawableIds.image_slot_7;
                    break;
                case 9:
                    recurso = DrawableIds.image_slot_7;
                    break;
                case 10:
                    recurso = DrawableIds.image_slot_3;
                    break;
                case 11:
                    recurso = DrawableIds.image_slot_11;
                    break;
                case 12:
                    recurso = DrawableIds.image_slot_11;
                    break;
                case 13:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 14:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 15:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 16:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 17:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 18:
                    recurso = DrawableIds.image_slot_13;
                    break;
                case 19:
                    recurso = DrawableIds.image_slot_11;
                    break;
                case 20:
                    recurso = DrawableIds.image_slot_11;
                    break;

                case 100:
                    recurso = DrawableIds.menu_icon_100;
                    break;
                case 101:
                    recurso = DrawableIds.menu_icon_101;
                    break;
                case 102:
                    recurso = DrawableIds.menu_icon_102;
                    break;
                case 103:
                    recurso = DrawableIds.icon_accesos;
                    break;
                case 104:
                    recurso = DrawableIds.icon_bonos;
                    break;
                case 105:
                    recurso = DrawableIds.icon_clases_colectivas;
                    break;
                case 106:
                    recurso = DrawableIds.icon_compra_credito;
                    break;
                case 107:
                    recurso = DrawableIds.icon_mi_cuenta;
                    break;
                case 108:
                    recurso = DrawableIds.icon_noticias;
                    break;
                case 109:
                    recurso = DrawableIds.icon_pagos;
                    break;
                case 110:
                    recurso = DrawableIds.icon_partidos;
                    break;
                case 111:
                    recurso = DrawableIds.icon_reservas;
                    break;
                case 112:
                    recurso = DrawableIds.icon_servicios;
                    break;
                case 113:
                    recurso = DrawableIds.menu_icon_113;
                    break;
                case 114:
                    recurso = DrawableIds.menu_icon_114;
                    break;
                case 115:
                    recurso = DrawableIds.menu_icon_115;
                    break;
                case 116:
                    recurso = DrawableIds.menu_icon_116;
                    break;
                case 117:
                    recurso = DrawableIds.menu_icon_117;
                    break;
                case 118:
                    recurso = DrawableIds.menu_icon_118;
                    break;
                case 119:
                    recurso = DrawableIds.menu_icon_119;
                    break;
                case 120:
                    recurso = DrawableIds.icon_rutinas;
                    break;
                case 121:
                    recurso = DrawableIds.icon_partidos;
                    break;
                case 122:
                    recurso = DrawableIds.icon_qr_code;
                    break;
                case 126:
                    recurso = DrawableIds.icon_articulos;
                    break;
                case 127:
                    recurso = DrawableIds.icon_documentos;
                    break;
                case 128:
                    recurso = DrawableIds.icon_ocupacion;
                    break;
                case 129:
                    recurso = DrawableIds.menu_icon_129;
                    break;
                case 130:
                    recurso = DrawableIds.icon_mis_notificaciones;
                    break;

                default:
                    recurso = DrawableIds.default_image;
                    break;

            }

            // decodeResource yields a fresh bitmap on every call, so each fallback allocates its
            // own image.
            icono=new BitmapDrawable(mResources,
                    android.graphics.BitmapFactory.decodeResource(mResources, recurso));

        }
        return icono;
    }

    /**
     * Escala un drawable a un ancho y alto determinados y lo devuelve
     * */
    public static Drawable scaleDrawable(Drawable drawable, int nuevoAncho, int nuevoAlto, Context c){
        // The cast means only BitmapDrawable inputs are accepted; any other Drawable type throws
        // ClassCastException.
        Bitmap imagen=((BitmapDrawable)drawable).getBitmap();
        // Passing false turns off filtering, so scaling picks the nearest pixel, which is faster
        // but gives harder edges when enlarging.
        Bitmap resized = Bitmap.createScaledBitmap(imagen, nuevoAncho, nuevoAlto, false);
        return new BitmapDrawable(c.getResources(),resized);
    }

    /**
     * Returns the permission state from before any request is made. The request is asynchronous
     * with request code 2, so the user's answer arrives in the activity's permission result
     * callback. A caller that sees DENIED here must wait for that callback rather than check the
     * return value again.
     */
    public static int checkLocationPermission(Activity actividad){
        int permiso= ContextCompat.checkSelfPermission(actividad, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if(permiso!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(actividad, permisosPosicion, 2);
        }

        return permiso;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. It closes neither stream,
     * so the caller still owns both. Errors are logged and not rethrown, and whatever was written
     * before the error stays in os.
     */
    public static void copyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            for (; ; )
            {
                int count = is.read(bytes, 0, buffer_size);
                // read may return fewer bytes than the buffer holds, so only count bytes are
                // written each pass.
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex){
            Log.e("ERROR","Error en CopyStream"+ex.getMessage());
        }
    }

    /** Comprueba si se puede usar la autenticación biométrica fuerte **/
    public static boolean isBiometricReady(Context context){
        // Requires BIOMETRIC_SUCCESS for the strong authenticator class. Missing hardware, no
        // enrolled biometrics or an update being required all make this return false.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)==BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Returns a map from label key to text for the device language, or null when the file cannot
     * be read or parsed. The file is jsonAssets[mChosenLanguage], and it must hold a JSON object
     * whose top-level keys are two-letter language codes, each mapping to an object of string
     * values.
     */
    public static HashMap cargarTraducciones(int mChosenLanguage,Context c){

        HashMap traduccion=new HashMap<>();
        String jsonString;
        String nombre= app.theme.AppResources.jsonAssets[mChosenLanguage];
        FileInputStream fis;
        try {
            fis = c.openFileInput(nombre);
            // The buffer is sized from available() and filled by a single read call.
            int lon=fis.available();
            byte[] buffer= new byte[lon];
            fis.read(buffer);
            fis.close();
            jsonString = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }

        //Parsear el objeto JSON y almacenarlo en el mapa
        try {
            JSONObject jo;
            // Keeps only the text from the first "{" to the last "}", so leading or trailing
            // non-JSON bytes are ignored. If there is no brace, indexOf gives -1, substring
            // throws, and the catch returns null.
            jsonString=jsonString.substring(jsonString.indexOf("{"),jsonString.lastIndexOf("}")+1);
            jo=new JSONObject(jsonString);

            // Get the current language
             Locale locale = Locale.getDefault();

            String strCurrentLanguage = locale.getLanguage().substring(0,2);
            if(LocaleListCompat.getDefault().size()>0)
            {
                // When the locale list is non-empty, its first tag replaces the default locale.
                // For example, tags "pt-BR,en-US" give "pt".
                strCurrentLanguage = LocaleListCompat.getDefault().toLanguageTags().substring(0,2);

            }

            Iterator<String> jsonKeyIterator;
            //if there is no translation for the current language use spanish
            if(!jo.has(strCurrentLanguage)){
                // If the file has no "es" object either, getJSONObject throws and the method
                // returns null.
                strCurrentLanguage="es";
            }

            JSONObject jsonElement=jo.getJSONObject(strCurrentLanguage);

            String key;
            jsonKeyIterator=jsonElement.keys();

            while (jsonKeyIterator.hasNext())
            {
                key=jsonKeyIterator.next();

                // getString turns non-string JSON values into their text form, so every map value
                // is a String, as getTextoEtiqueta's cast expects.
                traduccion.put(key, jsonElement.getString(key));

            }
            return traduccion;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Converts density-independent pixels to physical pixels using the display density. For
     * example, 16dp on a density-2.0 screen returns 32.0.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Replaces the ten acute-accented Spanish vowels, lower and upper case, with plain letters, so
     * "Canción" becomes "Cancion". Other marks such as ñ or ü are left as they are.
     */
    public static String quitarAcentos(String cadena){
	    return cadena.replace("\u00E1","a").replace("\u00C1","A").replace("\u00E9","e").replace("\u00C9","E").replace("\u00ED","i").replace("\u00CD","I").replace("\u00F3","o").replace("\u00D3","O").replace("\u00FA","u").replace("\u00DA","U");

    }

    /**
     * Sustituye el acento agudo, el apóstrofo y el acento grave por espacios
     * */
    public static String quitarComillas(String cadena){
        // Each replacement swaps one char for one space, so the string's length never changes. For
        // example, "l'agua" becomes "l agua".
        return cadena.replace('\u00b4',' ').replace('\'',' ').replace('`',' ');
    }

    /**
     * Base64.DEFAULT accepts input that contains line breaks. Malformed Base64 throws
     * IllegalArgumentException, and bytes that are not an image make decodeByteArray return null.
     */
    public static Bitmap decodeBase64Bitmap(String imageDataBytes){
        byte[] decodedString = Base64.decode(imageDataBytes, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that same bitmap, so recycling the
     * result also affects the drawable. Any other drawable is drawn into a new ARGB_8888 bitmap at
     * its intrinsic size.
     */
    public static Bitmap convertToBitmap(Drawable drawable){
        Bitmap mutableBitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }


        // Drawables with no intrinsic size report -1, as a plain colour does. A 1×1 bitmap is used
        // for them so that createBitmap does not throw on a non-positive size.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            mutableBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
        } else {
            mutableBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(mutableBitmap);
        // setBounds changes the caller's drawable as a side effect, so its later drawing uses
        // these bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
            return mutableBitmap;

    }

    /**
     * Removes spaces and the literal two-character sequence "/n", then escapes "+" as "%2B". For
     * example, "ab c+d" becomes "abc%2Bd". No other reserved characters are escaped.
     */
    public static String codificarParaURL(String cadena){
        return cadena.replace(" ","").replace("/n","").replace("+","%2B");
    }

    /**
     * Deletes each entry of the app's internal files directory, which includes every saved image
     * and translation file. Afterwards loadIcon falls back to bundled drawables and
     * cargarTraducciones returns null until new files are saved. File.delete does not remove a
     * non-empty subdirectory, so such an entry stays.
     */
    public static void eliminarPersonalizacion(Context c){
        try{

            String path = c.getFilesDir().getAbsolutePath();
            File dir = new File(path);
            if(dir.isDirectory())
            {
                String[] children = dir.list();
                for(String aChildren : children)
                    new File(dir, aChildren).delete();
            }

        }catch(Exception e){
            Log.e("ERROR","Error en eliminarPersonalizacion"+e.getMessage());
        }
    }

    /**
     * Decodes a Base64 image and writes it as PNG under the filename that loadIcon reads for the
     * same id. Empty input or the value "KO" saves nothing and returns false. An id above 149
     * writes to the file "PLACEHOLDER".
     */
    public static boolean saveImage(String baseFoto, int id, Context c) {

        if (baseFoto.length()!=0 && !baseFoto.equals("KO")) {
            try {
                byte[] uncompressedbt = Base64.decode(baseFoto, Base64.DEFAULT);
                InputStream ims = new ByteArrayInputStream(uncompressedbt);;
                // If the bytes are not an image, bitmap is null and the compress call below throws
                // NullPointerException, which the generic catch turns into false.
                Bitmap bitmap = BitmapFactory.decodeStream(ims);
                // Intentar escribir en el archivo.
                String nombreArchivo;
                if(id<90){
                    nombreArchivo= app.theme.AppResources.imageAssets[id];
                }else if(id<=99){
                    nombreArchivo= app.theme.AppResources.partnerNames[id-90];
                }else if(id<=149){
                    nombreArchivo= app.theme.AppResources.menuKeys[id-100];
                }else{
                    nombreArchivo="PLACEHOLDER";
                }
                Log.println(Log.INFO,"T", "Saving: "+nombreArchivo);


                FileOutputStream fos = c.openFileOutput(nombreArchivo, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                ims.close();
                // recycle frees the pixel memory at once; the bitmap is not used after this.
                bitmap.recycle();
                fos.flush();
                fos.close();

                return true;

            } catch (IOException ex) {

                // An IOException shows its message in a toast and then continues to the final
                // return false.
                Toast.makeText(c, ex.getMessage(), Toast.LENGTH_LONG).show();

            }catch(Exception e){
                Log.e("ERROR","Error en guardarImagen"+e.getMessage());

                return false;
            }

        }

        return false;
    }

    /**
     * Checks that each expected asset file exists in internal storage and, for each one that does
     * not, sets its date entry to "0" in the installation config. If any file is missing, all four
     * lists are written back and the config version is set to "0". Each group runs in its own try,
     * so an index or null failure in one group leaves the others checked.
     */
    public static void checkFileIntegrity(Context c){

        try {
            boolean faltanFicheros=false;

            int nroFicheros;

            ArrayList<String> lista= InstallationState.installationConfig.getImageDates();
            ArrayList<String> listaPartner= InstallationState.installationConfig.getPartnerDates();
            ArrayList<String> texts= InstallationState.installationConfig.getLanguageDates();
            ArrayList<String> menus= InstallationState.installationConfig.getIconDates();

            String path=c.getFilesDir().getAbsolutePath();

            // Marca con "0" los ficheros que faltan; un fallo en una lista solo detiene su propia comprobación
            try {
                nroFicheros= app.theme.AppResources.imageAssets.length;
                // position of image i in the image dates list (AssetLoadFragment's slotOrder)
                int[] posiciones = {10, 8, 9, 11, 12, 13, 14, 4, 5, 0, 1, 19, 20, 15, 16, 6, 7, 2, 3, 17, 18};

                // For example, if imageAssets[0] is missing, posiciones[0] is 10 and lista.set(10,
                // "0") runs. An imageAssets longer than posiciones throws here and ends only the
                // image check.
                for(int i=0;i<nroFicheros;i++){

                    File file=new File(path+"/"+ app.theme.AppResources.imageAssets[i]);
                    if(!file.exists()){
                        lista.set(posiciones[i],"0");
                        faltanFicheros=true;
                    }
                }
            } catch (Exception e) {
            }

            try {
                nroFicheros= app.theme.AppResources.partnerNames.length;

                for(int i=0;i<nroFicheros;i++) {

                    File file = new File(path + "/" + app.theme.AppResources.partnerNames[i]);
                    if (!file.exists()) {
                        // Partner, text and menu lists are indexed in the same order as their
                        // filename arrays, so no position table is needed.
                        listaPartner.set(i, "0");
                        faltanFicheros = true;
                    }
                }
            } catch (Exception e) {
            }


            try {
                nroFicheros= app.theme.AppResources.jsonAssets.length;

                for(int i=0;i<nroFicheros;i++) {

                    File file = new File(path + "/" + app.theme.AppResources.jsonAssets[i]);
                    if (!file.exists()) {
                        texts.set(i, "0");
                        faltanFicheros = true;
                    }
                }
            } catch (Exception e) {
            }

            try {
                nroFicheros= app.theme.AppResources.menuKeys.length;

                for(int i=0;i<nroFicheros;i++) {

                    File file = new File(path + "/" + app.theme.AppResources.menuKeys[i]);
                    if (!file.exists()) {
                        menus.set(i, "0");
                        faltanFicheros = true;
                    }
                }
            } catch (Exception e) {
            }

            if(faltanFicheros){
                // The setters run only when something is missing, so a complete install leaves the
                // stored config untouched.
                InstallationState.installationConfig.setImageDates(lista);
                InstallationState.installationConfig.setPartnerDates(listaPartner);
                InstallationState.installationConfig.setLanguageDates(texts);
                InstallationState.installationConfig.setIconDates(menus);
                InstallationState.installationConfig.setConfigVersion("0");
            }

        }catch(Exception e){
            Log.e("ERROR","Error en comprobarIntegridadArchivos"+e.getMessage());
        }

    }

    public static String getMimeType(Uri uri,Context c) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = c.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Returns the translated text when the map holds the key, otherwise the app's string resource
     * for known keys, and null for any other key.
     */
    public static String getTextoEtiqueta(Context c, String key, HashMap traducciones){

        String resultado;

        //Existe una traduccion
        try{
            if(traducciones!=null && traducciones.get(key)!=null){
                resultado= (String) traducciones.get(key);
                // Each char below 256 becomes one byte, and the bytes are decoded again with the
                // default charset, which is UTF-8 on Android. For example, the two chars "Ã©"
                // (0xC3, 0xA9) become "é". A char above 255 becomes "?" in this step.
                return new String(resultado.getBytes(StandardCharsets.ISO_8859_1));
            }
        }catch(Exception e){
            Log.e("ERROR","Error en getTextoEtiqueta"+e.getMessage());
        }

        // Reached when there is no map, the key is missing or its value is null, or the conversion
        // above threw.
        switch(key){

            case "02000000":
                //Entrar
                resultado = c.getString(StringIds.label_entrar);
                break;

            case "02000001":
                //Actividades colectivas
                resultado = c.getString(StringIds.label_actividades_colectivas);
                break;

            case "02000002":
                //Centros
                resultado = c.getString(StringIds.label_centros);
                break;

            case "02001000":
                //Nombre de usuario.
                resultado = c.getString(StringIds.label_usuario);
                break;

            case "02001001":
                //Contraseña.
                resultado = c.getString(StringIds.label_contrasena);
                break;

            case "02001002":
                //Recuerdame
                resultado = c.getString(StringIds.label_recordar);
                break;

            case "02001003":
                //He olvidado mi contraseña
                resultado = c.getString(StringIds.label_olvide_contrasena);
                break;

            case "02001004":
                //Entrar
                resultado = c.getString(StringIds.label_login_entrar);
                break;

            case "02001005":
                //Darme de alta
                resultado = c.getString(StringIds.label_darme_de_alta);
                break;

            case "02001008":
                //Login erróneo
                resultado = c.getString(StringIds.label_login_erroneo);
                break;

            case "02001009":
                //Usuario erróneo
                resultado = c.getString(StringIds.label_usuario_no_encontrado);
                break;

            case "02002000":
                //Mi cuenta
                resultado = c.getString(StringIds.label_mi_cuenta);
                break;

            case "02002001":
                //Noticias
                resultado = c.getString(StringIds.label_noticias);
                break;

            case "02002002":
                //Accesos
                resultado = c.getString(StringIds.label_accesos);
                break;

            case "02002003":
                //Clases Colectivas
                resultado = c.getString(StringIds.label_clases_colectivas);
                break;

            case "02002004":
                //Reservas
                resultado = c.getString(StringIds.label_reservas);
                break;

            case "02002005":
                //Pagos
                resultado = c.getString(StringIds.label_pagos);
                break;

            case "02002006":
                //Servicios
                resultado = c.getString(StringIds.label_servicios);
                break;

            case "02002007":
                //Créditos
                resultado = c.getString(StringIds.label_credito);
                break;

            case "02002008":
                //Bonos
                resultado = c.getString(StringIds.label_bonos);
                break;

            case "02002009":
                //Partidos
                resultado = c.getString(StringIds.label_partidos);
                break;

            case "02002010":
                //Avisos
                resultado = c.getString(StringIds.label_aviso_importante);
                break;

            case "02002011":
                //Rutinas
                resultado = c.getString(StringIds.label_rutinas);
                break;

            case "02002012":
                //Perfil
                resultado = c.getString(StringIds.label_perfil_partidos);
                break;

            default:
                //Error
                resultado= null;
        }

        return resultado;

    }

    /**
     * Same lookup as the Context overload, but the fallback is fixed Spanish text, so it can be
     * used where no Context is available. Unknown keys return null.
     */
    public static String getTextoEtiqueta(String key, HashMap traducciones){

        String resultado;

        //Existe una traduccion
        try{
            if(traducciones!=null && traducciones.get(key)!=null){
                resultado= (String) traducciones.get(key);
                return new String(resultado.getBytes(StandardCharsets.ISO_8859_1));
            }
        }catch(Exception e){
            Log.e("ERROR","Error en getTextoEtiqueta"+e.getMessage());
        }

        switch(key){

            case "02000000":
                //Entrar
                resultado="Entrar";
                break;

            case "02000001":
                //Actividades colectivas
                resultado="Actividades\nColectivas";
                break;

            case "02000002":
                //Centros
                resultado="Centros\n";
                break;

            case "02001000":
                //Nombre de usuario.
                resultado="DNI/NIF o Email";
                break;

            case "02001001":
                //Contraseña.
                resultado="Contraseña";
                break;

            case "02001002":
                //Recuerdame
                resultado="Recordar";
                break;

            case "02001003":
                //He olvidado mi contraseña
                resultado="He olvidado mi contraseña";
                break;

            case "02001004":
                //Entrar
                resultado="Entrar";
                break;

            case "02001005":
                //Darme de alta
                resultado="Darme de alta en el centro";
                break;

            case "02001008":
                //Login erróneo
                resultado="Login erróneo";
                break;

            case "02001009":
                //Usuario erróneo
                resultado="No se ha encontrado ningún usuario con los datos introducidos";
                break;

            case "02002000":
                //Mi cuenta
                resultado="Mi Cuenta";
                break;

            case "02002001":
                //Noticias
                resultado="Noticias";
                break;

            case "02002002":
                //Accesos
                resultado="Accesos";
                break;

            case "02002003":
                //Clases Colectivas
                resultado="Clases Colectivas";
                break;

            case "02002004":
                //Reservas
                resultado="Reservas";
                break;

            case "02002005":
                //Pagos
                resultado="Pagos";
                break;

            case "02002006":
                //Servicios
                resultado="Servicios";
                break;

            case "02002007":
                //Créditos
                resultado="Crédito";
                break;

            case "02002008":
                //Bonos
                resultado="Bonos";
                break;

            case "02002009":
                //Partidos
                resultado="Partidos";
                break;

            case "02002010":
                //Avisos
                resultado="Aviso Importante";
                break;

            case "02002011":
                //Rutinas
                resultado="Rutinas";
                break;

            case "02002012":
                //Perfil
                resultado="Perfil Partidos";
                break;

            default:
                //Error
                resultado= null;
        }

        return resultado;

    }

    /**
     * Returns true on API levels below 23, or when context or permissions is null, without
     * checking anything. It stops at the first permission that is not granted. An empty
     * permissions list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Verifica si Google Maps está instalado.
     */
    public static boolean isGoogleMapsInstalled(Context c) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // exception is the only signal for false. Flag 0 asks for no extra metadata.
            c.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Comprueba si los servicios de google play son compatibles **/
    public static boolean isPlayServicesAvailable(Activity activity) {

        boolean resultado;

        int status;

        try {

            com.google.android.gms.common.GoogleApiAvailability mGoogleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            status = mGoogleApiAvailability.isGooglePlayServicesAvailable(activity);
            resultado=(status== com.google.android.gms.common.ConnectionResult.SUCCESS);

        }catch(Exception e){
            resultado=false;
        }

        return resultado;

    }

    /**
     * Accepts only values that fit in a 32-bit int. For example, "+5" and "-12" are true, while "
     * 5", "1.0" and "2147483648" are false.
     */
    public static boolean isInteger(String s){

        if(s == null)
        {
            return false;
        }

        try
        {
            Integer.parseInt(s);
            return true;
        } catch( NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Accepts only digits and dots, so "1.2.3" and the empty string are true while "-1" and "1e3"
     * are false. A null argument throws NullPointerException. Character.isDigit also accepts
     * digits from non-Latin scripts.
     */
    public static boolean isNumeric(String str){

        for(char c : str.toCharArray()){
            if(!Character.isDigit(c) && c != '.') return false;
        }
        return true;

    }

    public static boolean isAutoTimeEnabled(Context context) {
        // Defaults to 0 when the setting is absent, so a missing value reads as automatic time
        // being off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static String[] getImageNames() {
        // Returns the shared array itself, so any write a caller makes to it changes the filenames
        // that loadIcon, saveImage and checkFileIntegrity use.
        return app.theme.AppResources.imageAssets;
    }

    public static String[] getSecondaryImageNames() {
        // The same shared-array rule applies to partnerNames, which serves ids 90–99.
        return app.theme.AppResources.partnerNames;
    }

    public static String[] getExtraImageNames() {
        // The same shared-array rule applies to menuKeys, which serves ids 100–149.
        return app.theme.AppResources.menuKeys;
    }

}
