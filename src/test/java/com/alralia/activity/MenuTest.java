/*
 * Robolectric tests, run at an 800dp screen height, sign a member in and then drive the logged-in
 * menu. They cover the grid's eight entries, the family selector that changes the member returned
 * by InstallationState.getChainCode, and the options menu's settings and logout. Each test checks
 * the started intents and the calls logged by the base case's test server. The logout test then
 * relaunches the start-up with the intent that logout produced.
 */
package com.alralia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;
import com.alralia.activity.QR.QRCodeEntradas;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.res.ViewIds;
import app.theme.InstallationState;

/** The logged-in menu, the family members, the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MenuTest extends WayInCase {

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        signIn("ana@example.com", "secreto1");
        // The controller is kept so the loop can pause and resume this same menu between clicks.
        ActivityController<MenuCenterActivity> screen = Robolectric.buildActivity(MenuCenterActivity.class).setup();
        android.widget.GridView grid = screen.get().findViewById(ViewIds.menuGrid);
        // The member signed in here sees eight entries. titles and opened are parallel arrays:
        // index i of one names the screen at index i of the other.
        assertEquals(8, grid.getCount());
        String[] titles = {"Acceso QR", "Mi cuenta", "Clases colectivas", "Reservas", "Bonos", "Crédito", "Pagos", "Accesos"};
        Class<?>[] opened = {QRCodeEntradas.class, MiCuentaActivity.class, ActividadesColectivasActivity.class, ReservasActivity.class,
                BonosActivity.class, CreditoActivity.class, PagosActivity.class, AccesosActivity.class};
        for (int i = 0; i < titles.length; i++) {
            row(grid, titles[i]).performClick();
            started(opened[i]);
            // Each following click is then made on a menu that went through onPause and onResume,
            // as after a real return.
            screen.pause().resume(); // back from that screen
        }
    }

    @Test
    public void theFamilyIsListedAndAMemberChosenOrAdded() throws Exception {
        signIn("ana@example.com", "secreto1");
        MenuCenterActivity menu = open(MenuCenterActivity.class, null);
        TextView member = menu.findViewById(ViewIds.familyName);
        // The name is filled in by the family request after the menu opens, so it is polled. The
        // request carries installation 100 and client 12.
        waitFor("the member shown", () -> "Ana Ruiz Gil".equals(member.getText().toString()));
        assertTrue(server.calls.contains("GET /api/person/family/management?installationID=100&clientID=12"));

        menu.findViewById(ViewIds.familySelector).performClick();
        ViewGroup members = menu.findViewById(ViewIds.familyRecycler);
        assertEquals(View.VISIBLE, members.getVisibility());
        // Looking up the signed-in member's own row checks that it is listed among the choices
        // too.
        row(members, "Ana Ruiz Gil");
        row(members, "Pablo Ruiz Gil").performClick();
        assertEquals(13, InstallationState.getChainCode()); // the member every screen now shows
        waitFor("the member shown", () -> "Pablo Ruiz Gil".equals(member.getText().toString()));

        // a new member is added on the centre's web page, on behalf of the head of the family
        menu.findViewById(ViewIds.familySelector).performClick();
        // Adding a member opens the centre's web page with the add-member path as return URL. The
        // chain code goes back to 12, the head of the family, although member 13 was chosen just
        // before.
        row(members, "Nuevo Familiar").performClick();
        assertEquals("https://localhost:8443/portal/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fMisFamiliares%2fNuevo%3fintegration%3dtrue&integration=true",
                started(WebViewActivity.class).getStringExtra("ir"));
        assertEquals(12, InstallationState.getChainCode());
    }

    @Test
    public void aMemberWhoIsNotTheHeadAddsAMemberOnTheHeadsBehalf() throws Exception {
        // Pablo, of Ana's client type, which may add family members
        server.where("members", "IDPersona", 13).get(0).put("TiposDeClientes", server.where("members", "IDPersona", 12).get(0).getJSONObject("TiposDeClientes"));
        // Member 13's record was first given member 12's client types, so this member is offered
        // the add entry. Choosing it switches the chosen member to 12, the head, and the shown
        // name follows.
        signIn("pablo@example.com", "secreto2");
        MenuCenterActivity menu = open(MenuCenterActivity.class, null);
        TextView member = menu.findViewById(ViewIds.familyName);
        waitFor("the member shown", () -> "Pablo Ruiz Gil".equals(member.getText().toString()));
        menu.findViewById(ViewIds.familySelector).performClick();
        row(menu.findViewById(ViewIds.familyRecycler), "Nuevo Familiar").performClick();
        started(WebViewActivity.class);
        assertEquals(12, InstallationState.getChainCode()); // Ana, the head of the family
        waitFor("the head shown", () -> "Ana Ruiz Gil".equals(member.getText().toString()));
    }

    @Test
    public void theOptionsMenuOpensTheSettingsAndLogsOut() throws Exception {
        signIn("ana@example.com", "secreto1");
        prefs().edit().putString("PassRecordado", "secreto1").putBoolean("recordarAuto", true).commit(); // remember me
        MenuCenterActivity menu = open(MenuCenterActivity.class, null);

        // Settings shows the remembered login as auto-login. Unchecking the fingerprint box writes
        // false to consentimientoUsarHuella at once.
        shadowOf(menu).clickMenuItem(ViewIds.settings);
        SettingsActivity settings = open(SettingsActivity.class, started(SettingsActivity.class));
        assertTrue(((CheckBox) settings.findViewById(ViewIds.settingAutoLogin)).isChecked());
        CheckBox fingerprint = settings.findViewById(ViewIds.settingFingerprint);
        assertTrue(fingerprint.isChecked());
        fingerprint.performClick();
        assertFalse(prefs().getBoolean("consentimientoUsarHuella", true));

        shadowOf(menu).clickMenuItem(ViewIds.logout);
        // Logout starts the start-up activity with a true logout extra and finishes the menu.
        Intent start = started(UnificadaActivity.class);
        assertTrue(start.getBooleanExtra("logout", false));
        assertTrue(menu.isFinishing());
        server.calls.clear(); // the start-up again: the centre's home, with no login and nothing remembered
        launch(start);
        started(LanmebexGenericaActivity.class);
        // Relaunching with that intent lands on the centre's home, turns recordarAuto off and
        // makes no request under /login/, so the remembered password is not used.
        assertFalse(prefs().getBoolean("recordarAuto", true));
        assertTrue(server.calls.stream().noneMatch(c -> c.contains("/login/")));
    }
}
