/*
 * Represents one used voucher session, a name and a timestamp, parsed from JSON and ordered by
 * that timestamp so that arrays of them can be sorted.
 */
package app.model;

import android.util.Log;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class UsedSession implements Comparable{
    public String name;
    public java.util.Date date;

    /**
     * Parses FechaHora with the pattern yyyy-MM-dd'T'HH:mm:ss in the default time zone. On any
     * error it logs and still returns the object, possibly with a null name or date.
     */
    public static UsedSession fromJson(JSONObject json){

        UsedSession us = new UsedSession();
        try {
            us.name = json.getString("Nombre");
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            us.date = isoDateFormat.parse(json.getString("FechaHora"));
        }
        catch(Exception ex){
            Log.wtf("PARSE",ex.toString());
        }
        return us;
    }

    /**
     * Casts the argument, so comparing with a non-UsedSession throws ClassCastException, and a
     * null date on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Object _other){
        return compareDate((UsedSession)_other);
    }

    public int compareDate(UsedSession other) {
        return this.date.compareTo(other.date);
    }
}
