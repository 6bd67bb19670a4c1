/*
 * Loads a sample installation configuration from JSON and writes it back to JSON. It reads that
 * JSON into a second object and passes the object through an Android Parcel. It then checks the
 * fields one by one and the final JSON as a whole, so a field lost by any of the three conversions
 * fails an assert.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The installation's configuration survives its own save and load. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Unquoted keys and single-quoted strings are accepted by the lenient org.json parser. The
     * background colour has six hex digits, and the text colour has eight with an alpha byte.
     */
    private static final String CONFIG = "{VersionConfiguracion:'5',IDInstalacion:100,UrlApi:'localhost:8443',"
            + "NombreInstalacion:'Centro Norte',IDCadena:3,EsCadena:true,ColorFondo:'#102030',ColorTexto:'#80FFFFFF',"
            + "PermitirFamiliares:true,FechasImagenes:['1','2']}";

    @Test
    public void savedConfigurationReadsBackUnchanged() throws Exception {
        AppSettings read = new AppSettings();
        read.fromJson(new JSONObject(CONFIG));
        AppSettings saved = new AppSettings();
        saved.fromJson(new JSONObject(read.toJson()));
        Parcel p = Parcel.obtain();
        saved.writeToParcel(p, 0);
        // Writing leaves the parcel's position at the end of its data, so it must be rewound to 0
        // before the object can be read back.
        p.setDataPosition(0);
        AppSettings back = AppSettings.CREATOR.createFromParcel(p);

        assertEquals("5", back.getConfigVersion());
        assertEquals(100, back.getInstallationId());
        assertEquals("localhost:8443", back.getHost());
        assertEquals("Centro Norte", back.getCenterName());
        assertEquals(3, back.getChainId());
        assertTrue(back.isChain());
        assertTrue(back.isFamilyEnabled());
        // A six-digit colour comes back with full alpha, so 0x102030 becomes 0xFF102030, while the
        // eight-digit text colour keeps its 0x80 alpha.
        assertEquals(0xFF102030, back.getBackgroundColor());
        assertEquals(0x80FFFFFF, back.getTextColor());
        assertEquals("2", back.getImageDates().get(1));
        assertEquals(read.toJson(), back.toJson());
    }
}
