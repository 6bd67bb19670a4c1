/*
 * Starts the launcher activity with nothing saved yet and checks that its first screen asks for
 * the centre code, then prints the visible texts and saves a screenshot named "start".
 */
package com.alralia;

import static org.junit.Assert.assertTrue;

import com.alralia.activity.UnificadaActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts; on a first start it shows the centre-code screen (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppCase {

    @Test
    public void firstStartShowsTheCentreCodeScreen() throws Exception {
        UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
        // Both the fragment tagged selectorcodigocentro and its Validar text must be present,
        // because the screen is shown after setup returns.
        waitFor("the centre-code screen", () -> activity.getSupportFragmentManager().findFragmentByTag("selectorcodigocentro") != null
                && texts(activity.getWindow().getDecorView()).contains("Validar"));

        List<String> shown = texts(activity.getWindow().getDecorView());
        // The printed list shows what the screen holds when an assertion below fails.
        System.out.println("First screen shows: " + shown);
        assertTrue(shown.contains("Introduce el código de tu centro"));
        assertTrue(shown.contains("Ver centros"));
        screenshot(activity, "start");
    }
}
