/*
 * Checks that the list adapters reset every per-item view when a row made for one item is reused
 * for another, plus one check that the menu grid takes taps again after returning from a section.
 * Before each test, `screen` signs in and builds a bare activity and a detached parent. Each test
 * then rebinds a row one of three ways: it passes the first row from `getView` as the convertView
 * for the second, it binds one ViewHolder to two positions, or it lays out a real RecyclerView
 * through `list` and `layout` so holders exist for each position. Results are read through `shown`
 * and the inherited `texts`.
 */
package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.alralia.activity.MenuCenterActivity;

import app.adapter.CheckableItemAdapter;
import app.adapter.DailyAdapter;
import app.adapter.EntryListAdapter;
import app.adapter.EventAdapter;
import app.adapter.FoldableAdapter;
import app.adapter.InvoiceAdapter;
import app.adapter.SelectableListAdapter;
import app.data.ActivityItem;
import app.data.SupplementOption;
import app.model.ClassSession;
import app.model.ListItem;
import app.model.Reserva;
import app.model.TextRecord;
import app.model.UsedSession;
import app.model.Voucher;
import app.model.VoucherAmount;
import app.reservation.list.ServiceAdapter;
import res.ViewIds;

/** List rows bound again for another item show that item's own state. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest extends AppCase {
    /**
     * Bare activity that serves only as the Context for adapters and rows; it has no content of
     * its own.
     */
    private Activity a;
    /**
     * Parent handed to `getView` and `onCreateViewHolder` so inflation has layout params; it is
     * never attached to a window.
     */
    private FrameLayout parent;

    @Before
    public void screen() throws Exception {
        // Sign-in runs before any activity or adapter is made, so the app's global state is the
        // signed-in one when rows are bound.
        signIn("ana@example.com", "secreto1");
        a = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(a);
    }

    /** A list laid out at full height, so each item has its row. */
    private RecyclerView list(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        // Without an item animator, `notifyItemChanged` rebinds the same holder instead of a
        // change animation binding a second one; the same-view assertion in the held-vouchers test
        // relies on this.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // Laying out at full height gives each item of these short lists a holder, so
        // `findViewHolderForAdapterPosition` finds every position.
        layout(list);
        return list;
    }

    private static void layout(RecyclerView list) {
        // EXACTLY specs fix the size whatever the rows measure; calling this again after a notify
        // runs the pending rebinds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /**
     * Returns `VISIBLE`, `INVISIBLE` or `GONE` for the child with that id; fails with a
     * `NullPointerException` if the row has no such child.
     */
    private static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void theMenuEntriesTakeTapsAgainOnReturn() {
        // `setup` takes the menu through create, start and resume, so the grid is filled.
        ActivityController<MenuCenterActivity> menu = Robolectric.buildActivity(MenuCenterActivity.class).setup();
        GridView grid = menu.get().findViewById(ViewIds.menuGrid);
        // Taps the second entry, which starts its section and may disable the grid while away.
        grid.getChildAt(1).performClick();
        // Pausing then resuming reproduces the return from the section started by the tap.
        menu.pause().resume(); // back from that section
        shadowOf(Looper.getMainLooper()).idle();
        // Guards against an empty grid making the loop below pass without checking anything.
        assertTrue(grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            assertTrue(grid.getChildAt(i).isEnabled());
    }

    @Test
    public void classRowsShowTheCapacityAgain() throws Exception {
        List<ClassSession> classes = new ArrayList<>();
        // The first class has capacity 0 and the second 20, so the row first bound without a
        // capacity must show the weight view again for the second.
        for (int capacity : new int[]{0, 20}) {
            ClassSession c = new ClassSession();
            c.name = "Spinning";
            c.startTime = "2031-05-20T18:00:00";
            c.capacity = capacity;
            classes.add(c);
        }
        EntryListAdapter adapter = new EntryListAdapter(a, classes);
        // The row made for position 0 is passed as convertView for position 1, which is the
        // recycling path of a ListView.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(View.VISIBLE, shown(row, ViewIds.weight));
    }

    @Test
    public void aClassRowBoundAgainForAClassWithoutPicturesKeepsThemHidden() throws Exception {
        ClassSession pictured = new ClassSession();
        pictured.name = "Yoga";
        pictured.startTime = "2031-05-20T18:00:00";
        // The first class has both a trainer picture and a class picture, while the second has
        // neither; the row is then rebound to the second before the first's loads finish.
        pictured.installationId = 100;
        pictured.trainerHasImage = true;
        pictured.trainerId = 41;
        pictured.hasImage = true;
        pictured.imageId = 31;
        pictured.imageModifiedDate = "2024-01-10";
        ClassSession bare = new ClassSession();
        bare.name = "Zumba";
        bare.startTime = "2031-05-20T19:00:00";
        EntryListAdapter adapter = new EntryListAdapter(a, List.of(pictured, bare));
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // the first class's pictures arrive after the row shows the second
        SharedPreferences stored = a.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // The keys join the prefix, the installation id and the picture id: installation 100 with
        // image 31 gives `Imagen10031`, and with trainer 41 gives `ImagenMonitor10041`.
        waitFor("both pictures", () -> stored.contains("Imagen10031") && stored.contains("ImagenMonitor10041"));
        // Allows time after the pictures are stored for their results to be posted, and `idle`
        // then runs them; the row now shows the second class, so both image views must stay
        // invisible.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, shown(row, ViewIds.statusIcon));
        assertEquals(View.INVISIBLE, shown(row, ViewIds.entryImage));
    }

    @Test
    public void reservationRowsShowTheNoAccessLabelOnlyForTheirOwn() throws Exception {
        List<Reserva> reservations = new ArrayList<>();
        for (boolean access : new boolean[]{false, true}) {
            Reserva r = new Reserva();
            // Builds each reservation from the JSON keys the server uses; the first has no access
            // and the second has access.
            r.loadFromJson(new JSONObject().put("FechaInicio", "2031-05-14T10:00:00").put("NombreActividad", "Pádel").put("Lugar", "Pista 2").put("TieneAcceso", access).toString());
            reservations.add(r);
        }
        EventAdapter adapter = new EventAdapter(a, reservations);
        // One holder is created and bound to position 0 and then to 1, so state left from the
        // no-access row must be cleared.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, shown(row.itemView, ViewIds.label));
    }

    @Test
    public void accessRowsDropTheTextsOfTheRowBefore() {
        TextRecord full = new TextRecord();
        full.value1 = "14/05/2031";
        full.value4 = "Entrada";
        full.value5 = "Torno 1";
        TextRecord plain = new TextRecord();
        plain.value1 = "15/05/2031";
        InvoiceAdapter adapter = new InvoiceAdapter(a, List.of(full, plain));
        // The first record fills `value4` and `value5`, the second only `value1`; after reuse only
        // the date text may remain visible and non-empty.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals(List.of("15/05/2031"), texts(row));
    }

    @Test
    public void aCheckedPaymentStaysCheckedWhenBoundAgain() throws Exception {
        List<ListItem> payments = new ArrayList<>();
        for (int id = 1; id <= 2; id++)
            payments.add(new ListItem(new JSONObject().put("ID", id).put("Fecha", "14/05/2031 18:30:00").put("Nombre", "Cuota " + id)));
        SelectableListAdapter adapter = new SelectableListAdapter(a, payments);
        RecyclerView list = list(adapter);
        // Clicking the first row checks it; `notifyDataSetChanged` followed by `layout` then
        // rebinds every holder.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        adapter.notifyDataSetChanged();
        layout(list);
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.item_check_box)).isChecked());
        // Both the checkbox after rebinding and the adapter's selection must hold exactly the
        // first payment.
        assertEquals(payments.subList(0, 1), adapter.getSelectedItems());
    }

    @Test
    public void vouchersToBuyShowTheirOwnDescriptionValidityAndSessions() {
        // the first without description or validity, the second without sessions
        VoucherAmount bare = new VoucherAmount();
        bare.name = "Bono 10";
        // The first voucher has only a session count, and the second has description and validity
        // but no sessions.
        bare.sessionsTotal = 10;
        VoucherAmount full = new VoucherAmount();
        full.name = "Bono mensual";
        full.description = "Acceso libre";
        full.daysValid = 30;
        DailyAdapter toBuy = new DailyAdapter(a, List.of(bare, full));
        RecyclerView.ViewHolder row = toBuy.onCreateViewHolder(parent, 0);
        toBuy.onBindViewHolder(row, 0);
        toBuy.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, shown(row.itemView, ViewIds.description_text));
        assertEquals(View.VISIBLE, shown(row.itemView, ViewIds.validity_text));
        // After rebinding to the second voucher the sessions text must be emptied, not left
        // holding the first voucher's count.
        assertEquals("", ((TextView) row.itemView.findViewById(ViewIds.sessions_text)).getText().toString());
    }

    @Test
    public void heldVouchersShowTheirOwnNoteValidityCountAndDetails() {
        // one with nothing to show, then one with all of it in the same row
        Voucher empty = new Voucher();
        empty.name = "Bono 10";
        Voucher used = new Voucher();
        used.name = "Bono 10";
        used.description = "Pádel y tenis";
        used.expiryLabel = "31/12/2031";
        used.sessionsTotal = 10;
        used.sessionsAvailable = 4;
        UsedSession session = new UsedSession();
        session.name = "Pádel";
        session.date = new Date();
        used.usedSessions = new UsedSession[]{session};
        // A mutable list lets position 0 be swapped in place for a voucher with a note, expiry,
        // counts and one used session.
        List<Voucher> vouchers = new ArrayList<>(List.of(empty));
        FoldableAdapter held = new FoldableAdapter(a, vouchers);
        RecyclerView list = list(held);
        View shownRow = list.findViewHolderForAdapterPosition(0).itemView;
        vouchers.set(0, used);
        held.notifyItemChanged(0);
        layout(list);
        // The same view must come back for position 0, so these visibility checks test a rebound
        // row rather than a fresh one.
        assertEquals(shownRow, list.findViewHolderForAdapterPosition(0).itemView);
        for (int id : new int[]{ViewIds.note_text, ViewIds.validity_text, ViewIds.validity_copy_text, ViewIds.sessions_text, ViewIds.sessions_copy_text, ViewIds.details_button, ViewIds.action_button})
            assertEquals(View.VISIBLE, shown(shownRow, id));
    }

    @Test
    public void recycledRowsShowTheirOwnItem() throws Exception {
        // supplements in a list one row high: scrolling binds the rows of checked ones to the next
        List<SupplementOption> supplements = new ArrayList<>();
        for (String name : new String[]{"Luz artificial", "Alquiler de palas", "Gorro", "Toalla"}) {
            SupplementOption o = new SupplementOption();
            o.name = name;
            o.mandatory = name.equals("Gorro");
            supplements.add(o);
        }
        CheckableItemAdapter checkable = new CheckableItemAdapter(a, supplements);
        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        // With no view cache, a row scrolled off goes straight to the recycled pool and is rebound
        // for the next supplement.
        list.setItemViewCacheSize(0);
        list.setAdapter(checkable);
        // A height of 1 px keeps one row on screen at a time.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        // Each scroll below moves by one row height, so position `i` is the row on screen at step
        // `i`.
        int height = list.getChildAt(0).getHeight();
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < supplements.size(); i++) {
            if (i > 0)
                list.scrollBy(0, height);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Only the first two rows are clicked; the third (`Gorro`, mandatory) must read as
            // checked without a click, and the fourth, bound into a reused checked row, must read
            // as unchecked.
            if (i < 2)
                row.performClick();
            checked.add(((CheckBox) row.findViewById(ViewIds.checkbox)).isChecked());
        }
        assertEquals(List.of(true, true, true, false), checked);
        // The selection therefore holds the two clicked items plus the mandatory one, in list
        // order.
        assertEquals(supplements.subList(0, 3), checkable.getSelectedItems());
        // an activity's row bound again for one without image or colour
        ServiceAdapter activities = new ServiceAdapter(a, List.of(
                new ActivityItem(new JSONObject().put("idActividadLibre", 7).put("idAgrupacion", 1).put("nombre", "Pádel").put("imagen", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=").put("colorHex", "#1E88E5")),
                new ActivityItem(new JSONObject().put("idActividadLibre", 8).put("idAgrupacion", 1).put("nombre", "Tenis"))));
        // The first activity has an image and a colour, the second neither; after one holder is
        // bound to both, no drawable or background may be left over.
        RecyclerView.ViewHolder row = activities.onCreateViewHolder(parent, 0);
        activities.onBindViewHolder(row, 0);
        activities.onBindViewHolder(row, 1);
        assertNull(((ImageView) row.itemView.findViewById(ViewIds.service_image)).getDrawable());
        assertNull(row.itemView.findViewById(ViewIds.service_background).getBackground());
    }
}
