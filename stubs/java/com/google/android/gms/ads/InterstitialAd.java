/*
 * Stand-in for the ad network's interstitial ad (the real SDK is not served here). Loading always
 * fills; showing opens a plain full-screen dialog, and closing it calls the listener, as a closed
 * ad does.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

    public interface Listener {
        void onAdClosed();
    }

    private final String mAdUnitId;
    private boolean mLoaded;
    private Listener mListener;

    public InterstitialAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd() {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * An ad is shown once: it has to be loaded again afterwards.
     */
    public void show(Activity activity) {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
                .setTitle("Ad")
                .setMessage(mAdUnitId)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (mListener != null) {
                        mListener.onAdClosed();
                    }
                })
                .show();
    }
}
