/*
 * Binds a list of AppObject entries to RecyclerView rows that show an icon, a numbered title, a
 * description, language flags and status markers, and passes row clicks to a Listener. The device
 * language and the title text appearance are read once, when the adapter is built, and are reused
 * on every bind. updateStyle refreshes the appearance, and each view holder remembers the
 * appearance it last applied so that it is only re-applied when it changes. A click calls the
 * listener directly, so setListener must be called before rows can be clicked.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.bravolor.model.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class AppObjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    public List<AppObject> appObjects;
    private Listener listener;
    /**
     * Captured once in the constructor, so a later change of the system language is not seen by
     * this adapter.
     */
    private Locale defaultLocale;
    /**
     * Style resource compared against each holder's appliedTextAppearance to decide whether the
     * title style must be re-applied.
     */
    int textAppereance;

    public AppObjectsAdapter(Context context, List<AppObject> objects) {
        this.context = context;
        appObjects = objects;
        textAppereance = Configuration.getTextAppearance(context);
        defaultLocale = Locale.getDefault();
    }

    @Override
    public int getItemCount() {
        return appObjects.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        AppObject appObject = appObjects.get(position);

        Log.v("devlog", "devlog: " + position + " 22: " + appObject.packageId);

        // Icon priority is an explicit imageUrl, then the per-language icon path template, then
        // the placeholder drawable; the same placeholder is shown if Picasso fails to load.
        if (appObject.imageUrl == null) {
            if (appObject.icon == null) {
                itemViewHolder.icon.setImageResource(R.drawable.ic_android_grey600_36dp);
            } else {
                // The language-specific path is a format pattern with the package id substituted,
                // e.g. pattern "x/%s.png" with packageId "a.b" loads "x/a.b.png".
                String iconName = String.format(appObject.icon.getPath(defaultLocale.getLanguage()), appObject.packageId);
                Log.v("devlog", "devlog: " + position + " 22: " + iconName);
                Picasso.get()
                        .load(iconName)
                        .error(R.drawable.ic_android_grey600_36dp)
                        .into(itemViewHolder.icon);
            }
        } else {
            Picasso.get()
                    .load(appObject.imageUrl)
                    .error(R.drawable.ic_android_grey600_36dp)
                    .into(itemViewHolder.icon);
        }
        Timber.v("app title: %s", appObject.title.getText(defaultLocale.getLanguage()));

        Timber.v("app title: %s", appObject.title.getText(defaultLocale.getLanguage()));

        // isFeatured is a Boolean, so null counts as not featured.
        itemViewHolder.featuredView.setVisibility(appObject.isFeatured == null || !appObject.isFeatured ? View.GONE : View.VISIBLE);

        itemViewHolder.featuredIcon.setColorFilter(Color.parseColor("#F44336"));
        itemViewHolder.installedIcon.setColorFilter(Color.parseColor("#009688"));
        // The installed marker appears only for entries without a url whose package is found on
        // the device.
        itemViewHolder.installedView.setVisibility(appObject.url == null && Helper.isPackageInstalled(appObject.packageId, context.getPackageManager()) ? View.VISIBLE : View.GONE);
        // Numbering is 1-based: position 0 shows as "1. " followed by the localized title.
        itemViewHolder.title.setText(String.format("%d", position + 1) + ". " + appObject.title.getText(defaultLocale.getLanguage()));
        // Re-applied only when this recycled holder last used a different appearance.
        itemViewHolder.updateTitleAppereance(context, textAppereance);

        itemViewHolder.googlePlayBadge.setVisibility(appObject.url == null ? View.VISIBLE : View.GONE);
        itemViewHolder.description.setText(appObject.description != null ? appObject.description.getText(defaultLocale.getLanguage()) : "");
        // INVISIBLE rather than GONE keeps the description's space in the row when there is none.
        itemViewHolder.description.setVisibility(appObject.description == null ? View.INVISIBLE : View.VISIBLE);

        StringBuilder languageStr = new StringBuilder();
        StringBuilder emoji = new StringBuilder();
        // Builds text such as flag, then two spaces, then the display name; for type 2 entries a
        // second flag and name are appended, separated by a space and by ", ".
        if (appObject.language != null) {
            String locale1;
            String locale2;
            locale1 = appObject.language.locale1;
            emoji.append(Helper.localeToEmoji(new Locale(AppLanguage.getLanguageCode(locale1), AppLanguage.getCountryCode(locale1))));
            languageStr.append(new Locale(AppLanguage.getLanguageCode(locale1)).getDisplayLanguage());
            if (appObject.getType() == 2) {
                locale2 = appObject.language.locale2;
                emoji.append(" " + Helper.localeToEmoji(new Locale(AppLanguage.getLanguageCode(locale2), AppLanguage.getCountryCode(locale2))));
                languageStr.append(", " + new Locale(AppLanguage.getLanguageCode(locale2)).getDisplayLanguage());
            }
            itemViewHolder.language.setText(emoji.toString() + "  " + languageStr.toString());
            itemViewHolder.language.setVisibility(View.VISIBLE);

        } else {
            itemViewHolder.language.setVisibility(View.GONE);
        }

        // The handler is replaced on every bind because holders are recycled; the lambda captures
        // this row's AppObject.
        itemViewHolder.itemView.setClickable(true);
        itemViewHolder.itemView.setOnClickListener(view -> {
            listener.onAppItemClick(appObject);
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ItemViewHolder(mInflater.inflate(R.layout.list_app_item_v3, parent, false));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only updates the stored style; existing rows keep the old title style until they are bound
     * again.
     */
    public void updateStyle() {
        textAppereance = Configuration.getTextAppearance(context);
    }

    public interface Listener {
        void onAppItemClick(AppObject appObject);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public TextView language;
        public TextView number;
        public ImageView icon;
        public ImageView featuredIcon;
        public ImageView installedIcon;
        public View installedView;
        public View featuredView;
        public View googlePlayBadge;
        /**
         * -1 means nothing applied yet, so the first bind always applies the style.
         */
        int appliedTextAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.app_title);
            icon = itemView.findViewById(R.id.app_icon);
            description = itemView.findViewById(R.id.app_description);
            language = itemView.findViewById(R.id.app_language);
            featuredIcon = itemView.findViewById(R.id.featured_imageview);
            number = itemView.findViewById(R.id.number);
            installedView = itemView.findViewById(R.id.installed_view);
            featuredView = itemView.findViewById(R.id.featured_view);
            installedIcon = itemView.findViewById(R.id.installed_imageview);
            googlePlayBadge = itemView.findViewById(R.id.google_play_badge);
        }

        /**
         * setTextAppearance would also replace the title colors and typeface, so both are saved
         * and restored and only the other style attributes change. If reading the typeface throws,
         * the error is recorded and the typeface is not restored.
         */
        public void updateTitleAppereance(Context context, int titleTextAppereance) {
            if (appliedTextAppearance != titleTextAppereance) {
                Typeface typeface = null;
                try {
                    typeface = title.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ColorStateList oldColors = title.getTextColors();
                title.setTextAppearance(titleTextAppereance);
                title.setTextColor(oldColors);
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
                appliedTextAppearance = titleTextAppereance;
            }
        }
    }

}
