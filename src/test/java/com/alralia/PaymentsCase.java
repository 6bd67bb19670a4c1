package com.alralia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.TPVActivity;

import app.model.MenuItem2;

import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import stub.Gateway;

/** Steps the payment-area tests share: sections opened from the menu, list rows, the card page. */
public abstract class PaymentsCase extends AppCase {
    protected Gateway gateway;
    protected ShadowActivity.IntentForResult started;

    @Before
    public void startGateway() throws Exception {
        gateway = new Gateway(server);
    }

    /** The section the home menu opens for the target, started with the Intent the menu gives. */
    protected <T extends Activity> T fromMenu(String target, Class<T> type) {
        MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
        GridView grid = menu.findViewById(R.id.menuGrid);
        Adapter items = grid.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem2) items.getItem(i)).target.equals(target))
                items.getView(i, null, grid).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The visible texts of the list once laid out. */
    protected static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return texts(list);
    }

    /** The row of the list that shows the text. */
    protected static View row(RecyclerView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The payment screen the activity started for a result, once started. */
    protected TPVActivity payment(Activity from) throws Exception {
        waitFor("the payment screen", () -> {
            while ((started = shadowOf(from).getNextStartedActivityForResult()) != null)
                if (started.intent.getComponent().getClassName().equals(TPVActivity.class.getName()))
                    return true;
            return false;
        });
        return Robolectric.buildActivity(TPVActivity.class, started.intent).setup().get();
    }

    /** What the payment screen's WebView was given, once it was. */
    protected static Gateway.Page page(Activity tpv) throws Exception {
        Gateway.Page page = Shadow.extract((WebView) tpv.findViewById(R.id.tpv_webview));
        waitFor("the payment page", () -> page.postedUrl != null || page.getLastLoadedUrl() != null);
        return page;
    }

    /** The gateway ends the payment page; the screen's result goes back to the one that asked for it. */
    protected String pay(Activity from, TPVActivity tpv) throws Exception {
        page(tpv);
        String end = gateway.finish(tpv.findViewById(R.id.tpv_webview));
        shadowOf(from).receiveResult(started.intent, shadowOf(tpv).getResultCode(), shadowOf(tpv).getResultIntent());
        return end;
    }
}
