package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.adapter.EntryListAdapter;
import app.model.DayGroup;

/**
 * Pages of the class timetable's ViewPager: one page per DayGroup, in list order. Each page is a
 * list of that day's classes drawn by EntryListAdapter.
 */
public class ScheduleAdapter extends PagerAdapter {

    private final Context context;
    private final List days;
    // Optional; without one, taps on a class do nothing.
    private EntryListAdapter.OnItemClickListener listener;

    /**
     * The context must be an Activity, as EntryListAdapter requires.
     */
    public ScheduleAdapter(Context context, List days) {
        this.context = context;
        this.days = days;
    }

    /**
     * Called with the tapped class. Set it before the adapter is given to the pager, so every
     * page gets it.
     */
    public void setOnClassClickListener(EntryListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DayGroup day = (DayGroup) days.get(position);
        ListView page = new ListView(context);
        EntryListAdapter entries = new EntryListAdapter(context, day.classes);
        if (listener != null) {
            entries.setItemClickListener(listener);
        }
        page.setAdapter(entries);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
