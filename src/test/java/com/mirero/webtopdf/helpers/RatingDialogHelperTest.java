/*
 * Checks when the home screen offers the rating dialog and what each button does: it shows only
 * after more than one visit, Later puts it off while the ask date is recent, and No and Rate end
 * it, Rate also opening the store page. A last test follows the home screen's help into the coach
 * screen.
 */
package com.mirero.webtopdf.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.History;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.ui.CoachActivity;
import com.mirero.webtopdf.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class RatingDialogHelperTest extends AppTestCase {

    /**
     * Each index is its own URL, so visits(1) then visits(2) reuse p0 and add p1, leaving two
     * history rows; idle() lets the posted work of each update run.
     */
    private static void visits(int count) {
        for (int i = 0; i < count; i++) {
            History.getInstance().updateOrInsertHistoryItem(RuntimeEnvironment.getApplication(), new HistoryItem("http://p" + i + ".org", "P", i));
            idle();
        }
    }

    private static Dialog homeDialog() {
        // Clears earlier dialogs so that null means this launch showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static String lastEvent() {
        // The newest message under the analytics tag, which is the name of the event just logged.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
    }

    @Test
    public void dialogShowsWithMoreThanOneVisitAndLaterWaitsTwoDays() {
        visits(1);
        assertNull(homeDialog());
        visits(2);
        Dialog dialog = homeDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_rating_later).performClick();
        assertEquals("ask_rating_later", lastEvent());
        assertNull(homeDialog());

        // Backdating the ask date by three days gets past the wait, so the dialog shows again.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pref_date_rating_asked", threeDaysAgo).commit();
        dialog = homeDialog();
        dialog.findViewById(R.id.dialog_rating_no).performClick();
        assertEquals("ask_rating_no", lastEvent());
        assertFalse(dialog.isShowing());
        // Even with the date backdated again, No keeps the dialog away, so No ends the asking
        // whatever the date.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pref_date_rating_asked", threeDaysAgo).commit();
        assertNull(homeDialog());
    }

    @Test
    public void rateOpensTheStoreOrItsWebPageAndStopsAsking() {
        visits(2);
        // a device with a browser and no store app
        String page = "https://play.google.com/store/apps/details?id=com.mirero.webtopdf";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web page's ACTION_VIEW resolves, and checkActivities makes starting an
        // unresolvable intent fail, so the intent started must be the web page one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rate).performClick();
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(page, store.getDataString());
        assertEquals("ask_rating_rate", lastEvent());
        assertNull(homeDialog());
    }

    @Test
    public void helpShowsTheScreensHintsAndItsButtonCloses() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity the home screen starts is the help screen; its intent is reused to
        // build CoachActivity.
        Intent help = shadowOf(home).getNextStartedActivity();
        CoachActivity coach = Robolectric.buildActivity(CoachActivity.class, help).setup().get();
        TextView hint = (TextView) ((android.view.ViewGroup) coach.findViewById(R.id.activity_coach_content)).getChildAt(0);
        assertEquals(coach.getString(R.string.coach_main), hint.getText().toString());
        coach.findViewById(R.id.activity_coach_button).performClick();
        assertTrue(coach.isFinishing());
    }
}
