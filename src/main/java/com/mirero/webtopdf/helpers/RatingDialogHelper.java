/*
 * Decides whether to show the rate-this-app dialog, and builds it. It stays silent once the user
 * has chosen "no" or "rate", while history has at most one entry, and for two days after a "later"
 * click. Otherwise each of its three buttons stores the choice in the default preferences, logs an
 * analytics event and dismisses the dialog.
 */
package com.mirero.webtopdf.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirero.webtopdf.Constants;
import com.mirero.webtopdf.History;
import com.mirero.webtopdf.R;

public class RatingDialogHelper {

    /**
     * Used to build both the store-app link and the web fallback link.
     */
    public static final String PACKAGE_NAME = "com.mirero.webtopdf";

    /**
     * Safe to call on every trigger: the stored flags and the timestamp decide whether anything is
     * shown.
     */
    public static void onTriger(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        boolean dontAsk = preferences.getBoolean(Constants.PREF_DO_NOT_ASK_RATING, false);
        if (dontAsk) {
            return;
        }

        // More than one history entry is required. For example, two entries pass and one entry
        // does not.
        boolean isUserNotTrial = History.getInstance().getHistorySize() > 1;
        long lastAsk = preferences.getLong(Constants.PREF_DATE_RATING_ASKED, 0);
        // Two days. When the key has never been set, lastAsk is 0, so the delay counts as passed.
        boolean delayPassed = System.currentTimeMillis() - lastAsk > 2 * Constants.MILLIS_24_HOURS;
        // Both conditions must hold. A frequent user still waits out the delay after choosing
        // "later".
        if (!(isUserNotTrial && delayPassed)) {
            return;
        }

        Dialog d = new Dialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_ask_rating, null);
        view.findViewById(R.id.dialog_rating_no).setOnClickListener(v -> {
            // commit writes synchronously, so the "never ask" flag is on disk before the dialog
            // closes.
            preferences.edit().putBoolean(Constants.PREF_DO_NOT_ASK_RATING, true).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_no", null);
            d.dismiss();
        });
        view.findViewById(R.id.dialog_rating_later).setOnClickListener(v -> {
            // Stores the current time, which restarts the two-day wait checked above.
            preferences.edit().putLong(Constants.PREF_DATE_RATING_ASKED, System.currentTimeMillis()).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_later", null);
            d.dismiss();
        });
        view.findViewById(R.id.dialog_rating_rate).setOnClickListener(v -> {
            try {
                // The market scheme opens the store app. If no activity handles it, the catch
                // opens the web page for the same package instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
            }
            // Having gone to the store counts as final, so the dialog is never shown again.
            preferences.edit().putBoolean(Constants.PREF_DO_NOT_ASK_RATING, true).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_rate", null);
            d.dismiss();
        });
        d.setContentView(view);
        d.show();
    }
}
