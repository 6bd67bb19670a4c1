/*
 * Static helpers that work through an Android Context or on a plain string: a fixed-width hex
 * checksum, whether any network interface is up, and the device's Android ID. The Context-based
 * methods swallow any exception and fall back to false or an empty string.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.alralia.basura.TextChecksum;

public abstract class DeviceUtils {
    // Checksum of the text as an 8-digit, zero-padded hex string.
    public static String checksumHex(final String text) {
        TextChecksum checksum= new TextChecksum();

        checksum.reset();
		
		checksum.updateText(text);
		// The cast keeps the low 32 bits, and toHexString prints them unsigned without leading
		// zeros. So a value of 0x1a2b becomes "1a2b", and the loop below pads it to "00001a2b".
		String hex= Integer.toHexString((int)checksum.getValue());

		while (hex.length() < 8){ hex= "0" + hex; }
		
		return hex;
    }
	
    public static boolean isNetworkAvailable(Context context) { 
        try {
            ConnectivityManager conMgr= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo [] cns= conMgr.getAllNetworkInfo();
            boolean result= false;
            for (NetworkInfo info:cns){
                // A single CONNECTED or CONNECTING entry is enough for true; the loop still visits
                // every entry.
                if (info.getState()== NetworkInfo.State.CONNECTED || info.getState()== NetworkInfo.State.CONNECTING) result= true;
            }            
            return result;
        }
        catch(Exception ex){
            
        }
        return false;
    }	

    public static String getAndroidId(Context context) {
        String androidId= "";
        try {
            androidId= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(Exception ex){
            
        }
        return androidId.trim();
    }


}
