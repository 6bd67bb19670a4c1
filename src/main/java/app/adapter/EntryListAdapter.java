/*
 * Builds list rows for class sessions, and reuses inflated rows through a holder kept in each
 * view's tag. Each getView call resets text, colours, visibility, images and the intensity icons
 * from the session, because a recycled row still carries the previous session's state. Colours
 * come either from a fixed resource colour for a small set of installation ids or from the
 * installation config. Capacity and intensity are drawn with glyphs from an asset icon font. Row
 * clicks are forwarded to an OnItemClickListener, and only while a user session exists.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import app.api.ImageLoader;
import app.api.MonitorImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.model.ClassSession;
import app.theme.AppUtils;
import app.theme.InstallationState;

public class EntryListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ClassSession> items;
    public LayoutInflater inflater;

    /**
     * One image loader shows session images and the other shows the trainer status icon on each
     * row.
     */
    public ImageLoader imageLoader;
    public MonitorImageLoader stampLoader;
    public Typeface iconFont;
    /**
     * Parsed from the package versionName, and used below to decide whether intensity icons are
     * drawn.
     */
    public float appVersion;

    /**
     * Caches the row's child views so recycled rows skip findViewById; it is stored as the row
     * view's tag.
     */
    static class EntryViewHolder {
        LinearLayout iconRow;
        TextView title;
        ImageView image;
        ImageView badge;
        TextView date;
        TextView detail;
        TextView plaza;
        TextView weight;
        ProgressBar progress;
        TextView note;
        ImageView statusIcon;
        View divider;

        RelativeLayout root;
    }

    public EntryListAdapter(Context context, List<ClassSession> items) {
        this.context = context;
        this.items = items;
        // The context is cast to Activity to get its inflater, so this adapter must be built with
        // an Activity context.
        inflater = ((Activity) this.context).getLayoutInflater();
        imageLoader = new ImageLoader(this.context);
        stampLoader = new MonitorImageLoader(this.context);
        AssetManager am = context.getApplicationContext().getAssets();
        // Icon font loaded once from the app assets and shared by the capacity text and every
        // intensity icon.
        iconFont = Typeface.createFromAsset(am, "fa-solid-900.ttf");
        try {
            // A versionName such as "7.3" parses to 7.3f. Any name that does not parse as a float,
            // such as one with two dots, falls to the catch and gives 0.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = Float.parseFloat(pInfo.versionName);
        } catch (Exception e) {
            appVersion = 0;
        }
    }


    /**
     * Takes the five characters after index 11, which for a "yyyy-MM-ddTHH:mm:ss" string is
     * "HH:mm". Input shorter than 16 characters throws StringIndexOutOfBoundsException.
     */
    private String extractTime(String time) {
        return time.substring(11).substring(0, 5);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EntryViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            view = inflater.inflate(LayoutIds.list_entry, parent, false);

            viewHolder = new EntryViewHolder();
            viewHolder.root = view.findViewById(ViewIds.root);
            viewHolder.progress = view.findViewById(ViewIds.progress);
            viewHolder.title = view.findViewById(ViewIds.title);
            viewHolder.image = view.findViewById(ViewIds.entryImage);
            viewHolder.badge = view.findViewById(ViewIds.badge);
            viewHolder.date = view.findViewById(ViewIds.date);
            viewHolder.detail = view.findViewById(ViewIds.detail);
            viewHolder.plaza = view.findViewById(ViewIds.plaza);
            viewHolder.divider = view.findViewById(ViewIds.divider);
            viewHolder.weight = view.findViewById(ViewIds.weight);
            viewHolder.note = view.findViewById(ViewIds.note);
            viewHolder.statusIcon = view.findViewById(ViewIds.statusIcon);
            viewHolder.iconRow = view.findViewById(ViewIds.iconRow);
            view.setTag(viewHolder);
        } else {
            // view is recycled.
            viewHolder = (EntryViewHolder) view.getTag();
        }

        ClassSession item = items.get(position);

        // These installations use a fixed text color instead of the theme colors.
        if (InstallationState.installationId == 5212 || InstallationState.installationId == 9242 || InstallationState.installationId == 9212 || InstallationState.installationId == 5242) {
            viewHolder.date.setTextColor(ResourcesCompat.getColor(this.context.getResources(), ColorIds.entry_special_text, null));
            viewHolder.detail.setTextColor(ResourcesCompat.getColor(this.context.getResources(), ColorIds.entry_special_text, null));
            viewHolder.title.setTextColor(ResourcesCompat.getColor(this.context.getResources(), ColorIds.entry_special_text, null));
            viewHolder.weight.setTextColor(ResourcesCompat.getColor(this.context.getResources(), ColorIds.entry_special_text, null));
            viewHolder.note.setTextColor(ResourcesCompat.getColor(this.context.getResources(), ColorIds.entry_special_text, null));
        } else {
            viewHolder.title.setTextColor(InstallationState.installationConfig.getTitleColor());
            viewHolder.date.setTextColor(InstallationState.installationConfig.getTextColor());
            viewHolder.detail.setTextColor(InstallationState.installationConfig.getTextColor());
            viewHolder.plaza.setTextColor(InstallationState.installationConfig.getTextColor());
            viewHolder.weight.setTextColor(InstallationState.installationConfig.getTextColor());
            viewHolder.note.setTextColor(InstallationState.installationConfig.getTextColor());

            // MULTIPLY tints the background drawable with the session's colour. A fresh drawable
            // is fetched for each bind before the filter is applied.
            Drawable background = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.context, DrawableIds.entry_background);
            background.setColorFilter(item.color, PorterDuff.Mode.MULTIPLY);
            viewHolder.root.setBackground(background);
        }

        viewHolder.title.setText(item.name);
        String date = extractTime(item.startTime);
        // The end time is appended only when present and non-empty. For example, a start of 09:00
        // and an end of 10:00 show as "09:00-10:00", and a start alone shows as "09:00".
        if (item.endTime != null && !item.endTime.equals("")) {
            date += "-" + extractTime(item.endTime);
        }
        viewHolder.date.setText(date);
        viewHolder.detail.setText(item.zoneName);
        viewHolder.weight.setTypeface(iconFont);

        // Without a waitlist the text is simply reservations/capacity.
        if (item.allowsWaitlist == false) {
            viewHolder.weight.setText(item.reservationsMade + "/" + item.capacity);
        } else {
            // With a waitlist, bookings above capacity are shown as a waitlist count next to an
            // icon glyph. For example, capacity 10 with 12 reservations shows "10/10 (2 …)", and
            // with 8 reservations shows "8/10 (0 …)".
            if (item.reservationsMade <= item.capacity) {
                viewHolder.weight.setText(item.reservationsMade + "/" + item.capacity + " (0 \uf017)");
            } else {
                viewHolder.weight.setText(item.capacity + "/" + item.capacity + " (" + (item.reservationsMade - item.capacity) + " \uf017)");
            }
        }

        viewHolder.note.setText(item.trainerName);
        viewHolder.weight.setVisibility(View.VISIBLE);
        // Visibility is set to VISIBLE first so a recycled row does not stay hidden. A capacity of
        // zero or less then hides the capacity text again.
        if (item.capacity <= 0) {
            viewHolder.weight.setVisibility(View.INVISIBLE);
        }

        // The current time, formatted as "yyyy/MM/dd HH:mm:ss", is passed to the stamp loader on
        // every bind.
        if (item.trainerHasImage == true) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String now = formatter.format(new Date());
            stampLoader.load(item.trainerId, item.installationId, viewHolder.statusIcon, now);
        } else {
            // cancelDisplay stops any pending load on a recycled icon before hiding it, so an
            // earlier row's image does not land on this one.
            stampLoader.cancelDisplay(viewHolder.statusIcon);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
        }

        // Bind Image.
        if (item.hasImage == true) {
            imageLoader.load(item.imageId, item.installationId, viewHolder.image, viewHolder.progress, item.imageModifiedDate, 0);
        } else {
            imageLoader.cancelDisplay(viewHolder.image);
            viewHolder.image.setVisibility(View.INVISIBLE);
        }
        // The badge shows only for sessions the person has reserved. A positive waitlist position
        // picks one icon and any other value picks the other.
        if (item.reservedByPerson == true) {
            if (item.waitlistPosition > 0) {
                Drawable d = AppUtils.loadIcon(129, parent.getResources(), this.context);
                viewHolder.badge.setImageDrawable(d);
            } else {
                Drawable d = AppUtils.loadIcon(119, parent.getResources(), this.context);
                viewHolder.badge.setImageDrawable(d);
            }
            viewHolder.badge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            viewHolder.badge.setVisibility(View.VISIBLE);

            // Set plaza if needs to be set
            if (item.spotName != null && !item.spotName.equals("") && item.spotName.length() > 0) {
                viewHolder.plaza.setVisibility(View.VISIBLE);
                viewHolder.plaza.setText("Plaza: " + item.spotName);
                viewHolder.plaza.setTextColor(item.color);
            } else {
                viewHolder.plaza.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.badge.setVisibility(View.INVISIBLE);
            viewHolder.plaza.setVisibility(View.INVISIBLE);
        }

        // The divider is visible only when a user session exists, reservationReason is non-null
        // and the person has not reserved the session.
        if ((InstallationState.userSession != null && item.reservationReason == null) || InstallationState.userSession == null || item.reservedByPerson == true) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // CLASS INTENSITY
        viewHolder.iconRow.removeAllViews();
        // The loop below runs only while totalIntensity is positive, so the first half of this
        // condition never adds icons on its own.
        if ((appVersion >= 7.3 && item.intensity > 0) || (item.totalIntensity > 0)) {
            for (int i = item.totalIntensity; i > 0; i--) {
                TextView icon = new TextView(this.context);
                icon.setTypeface(iconFont);
                String unicode = "";

                // Maps the session's icon class name to a glyph in the icon font. An unlisted name
                // leaves the string empty, so the row only gets spaces.
                switch (item.icon) {
                    case "fas fa-fire":
                        unicode = "\uf06d";
                        break;
                    case "fas fa-weight":
                        unicode = "\uf496";
                        break;
                    case "fas fa-dumbbell":
                        unicode = "\uf44b";
                        break;
                    case "fas fa-skull-crossbones":
                        unicode = "\uf714";
                        break;
                    case "fas fa-skull":
                        unicode = "\uf54c";
                        break;
                    case "fas fa-bicycle":
                        unicode = "\uf206";
                        break;
                }
                icon.setText(unicode + " ");
                // Icons at or below the intensity are drawn in full colour, and the rest at alpha
                // 125. With totalIntensity 5 and intensity 3, icons are added for i = 5, 4, 3, 2,
                // 1, giving two faded icons followed by three solid ones.
                if (item.intensity >= i) {
                    icon.setTextColor(item.iconColor);
                } else {
                    icon.setTextColor(ColorUtils.setAlphaComponent(item.iconColor, 125));
                }
                viewHolder.iconRow.addView(icon);
            }
        }

        // The click handler is attached only while a user session exists; it captures this bind's
        // item.
        if (InstallationState.userSession != null) {
            view.setOnClickListener(view2 -> notifyClick(item, view2));
        }

        // Applied last so these config switches override any visibility set above for the trainer
        // and capacity texts.
        if (InstallationState.installationConfig.hideTrainer()) {
            viewHolder.note.setVisibility(View.INVISIBLE);
        }
        if (InstallationState.installationConfig.hideCapacity()) {
            viewHolder.weight.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Click events are dropped until setItemClickListener has been called.
     */
    private void notifyClick(ClassSession item, View view) {
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    // PRIVATE
    private OnItemClickListener listener;

    // INTERFACE
    public interface OnItemClickListener {
        void onItemClick(ClassSession session);
    }

    // SETTER
    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
