package com.mirero.webtopdf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.ump.ConsentForm;

/**
 * Keeps one interstitial ad loaded and shows it before a save or share once every few exports.
 */
public class AdsHelper {

    /**
     * Saves and shares allowed between two interstitials.
     */
    public static final int SAVES_BETWEEN_ADS = 3;

    private static AdsHelper sInstance;

    private InterstitialAd mInterstitialAd;

    public static AdsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AdsHelper();
        }
        return sInstance;
    }

    private AdsHelper() {
    }

    public void loadAd(Activity activity) {
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(activity.getApplicationContext(), Constants.UNIT_ID_INTERSTITIAL);
        }
        if (!mInterstitialAd.isLoaded()) {
            mInterstitialAd.loadAd();
        }
    }

    /**
     * Runs the action at once while saves are left before the next ad, or while no ad is loaded;
     * otherwise shows the ad first, runs the action when it is closed and starts the count again.
     */
    public void showAd(Activity activity, Runnable action) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        int savesLeft = preferences.getInt(Constants.PREF_SAVES_LEFT_BEFOR_AD, SAVES_BETWEEN_ADS);
        if (savesLeft > 0 || mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            preferences.edit().putInt(Constants.PREF_SAVES_LEFT_BEFOR_AD, Math.max(0, savesLeft - 1)).apply();
            action.run();
            return;
        }
        preferences.edit().putInt(Constants.PREF_SAVES_LEFT_BEFOR_AD, SAVES_BETWEEN_ADS).apply();
        mInterstitialAd.setListener(() -> {
            action.run();
            loadAd(activity);
        });
        mInterstitialAd.show(activity);
    }

    public void displayConsentForm(Activity activity) {
        ConsentForm.show(activity);
    }
}
