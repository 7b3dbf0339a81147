/*
 * Stand-in for the ads consent service's form (the real one is not served here): a plain dialog
 * that asks for consent and remembers the answer in the default preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

public class ConsentForm {

    public static final String PREF_CONSENT = "ads_consent_personalized";

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Ads consent")
                .setMessage("Allow the ads to use data about this device to choose what they show?")
                .setPositiveButton("Consent", (dialog, which) -> remember(activity, true))
                .setNegativeButton("Do not consent", (dialog, which) -> remember(activity, false))
                .show();
    }

    private static void remember(Activity activity, boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                .edit().putBoolean(PREF_CONSENT, consent).apply();
    }
}
