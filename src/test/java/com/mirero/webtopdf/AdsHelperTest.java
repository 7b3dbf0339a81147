/*
 * Runs the ad count through a real export screen and through a bare activity: the first
 * SAVES_BETWEEN_ADS shares open the chooser at once, the next waits behind a showing ad, and a
 * used-up count with no ad loaded still runs the action.
 */
package com.mirero.webtopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mirero.webtopdf.ui.ExportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AdsHelperTest extends AppTestCase {

    @Test
    public void sharesRunAtOnceUntilTheCountRunsOutThenAfterTheAdCloses() throws Exception {
        try (PageServer server = new PageServer()) {
            ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
                    new Intent().putExtra(Intent.EXTRA_TEXT, server.url("/article.html"))).setup().get();
            idle();
            // Pops the first activity the screen started during setup, so each
            // getNextStartedActivity in the loop sees only a share chooser.
            shadowOf(activity).getNextStartedActivity();
            // Each click lowers the stored count, which starts at SAVES_BETWEEN_ADS: with 3, it
            // goes 2, 1, then 0 after the loop.
            for (int i = 0; i < AdsHelper.SAVES_BETWEEN_ADS; i++) {
                activity.findViewById(R.id.activity_export_share_button).performClick();
                idle();
                assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            }
            // With the count at zero and an ad loaded, this click shows the ad and starts nothing.
            activity.findViewById(R.id.activity_export_share_button).performClick();
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            Dialog ad = ShadowDialog.getLatestDialog();
            assertTrue(ad.isShowing());
            ad.dismiss();
            idle();
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            // The count is reset before the ad is shown, so it reads SAVES_BETWEEN_ADS here, not
            // zero.
            assertEquals(AdsHelper.SAVES_BETWEEN_ADS, PreferenceManager.getDefaultSharedPreferences(activity)
                    .getInt(Constants.PREF_SAVES_LEFT_BEFOR_AD, -1));
        }
    }

    @Test
    public void withNoAdLoadedTheActionRunsAtOnceEvenWhenTheCountRanOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A zero count calls for an ad, but this activity never loaded one, so the helper has to
        // fall back to running the action.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(Constants.PREF_SAVES_LEFT_BEFOR_AD, 0).commit();
        boolean[] ran = {false};
        AdsHelper.getInstance().showAd(activity, () -> ran[0] = true);
        assertTrue(ran[0]);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
