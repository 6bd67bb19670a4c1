/*
 * Checks the AppUtils text helpers under the English locale, then the label lookup that prefers
 * the centre's downloaded translations. The server's translation file is saved, loaded into a map
 * and looked up by code. A missing language falls back to Spanish, and a missing code falls back
 * to the texts bundled with the app, or to null.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AppUtils' text helpers and the centre's translated labels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class AppUtilsTest {

    @Test
    public void textHelpers() {
        assertEquals("Aerobic Nautico", AppUtils.quitarAcentos("Aeróbic Náutico"));
        // The acute mark, the straight quote and the grave mark each become one space.
        assertEquals("Pilates  suave ", AppUtils.quitarComillas("Pilates´'suave`"));
        assertTrue(AppUtils.isNumeric("12.5"));
        // A decimal point is accepted, but a minus sign makes the text non-numeric.
        assertFalse(AppUtils.isNumeric("-1"));
    }

    @Test
    public void labelsComeFromTheCentreTranslationsElseTheBundledTexts() {
        Context c = RuntimeEnvironment.getApplication();
        // strings.json as the server sends it: UTF-8 bytes, no charset, so the app reads them as Latin-1
        String json = "{\"es\":{\"02000000\":\"Acceder\",\"02000001\":\"Clases dirigidas\"},\"fr\":{\"02000000\":\"Entrer\"}}";
        assertTrue(AppUtils.saveText(new String(json.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), 0, c));

        HashMap translations = AppUtils.cargarTraducciones(0, c);
        // no English entry: the Spanish one is used
        assertEquals("Acceder", AppUtils.getTextoEtiqueta(c, "02000000", translations));
        // Code 02000002 is not in the saved file, so its text comes from the bundled texts whether
        // or not a translation map is passed.
        assertEquals("Centros", AppUtils.getTextoEtiqueta(c, "02000002", translations));
        assertEquals("Centros", AppUtils.getTextoEtiqueta(c, "02000002", null));
        assertNull(AppUtils.getTextoEtiqueta(c, "99999999", null));
    }
}
