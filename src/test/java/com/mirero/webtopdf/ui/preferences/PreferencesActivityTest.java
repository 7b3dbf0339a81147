/*
 * Robolectric tests for the settings screens and their effects elsewhere in the app. The first
 * test reads the switch defaults, flips the image switch through its list row and checks that a
 * newly built ExportActivity picks up the stored value. It also checks that a later row opens
 * PolicyActivity. The second test opens PolicyActivity with a policy URI and checks the title and
 * page it loads. It then reopens the consent form and checks that declining is stored in default
 * shared preferences.
 */
package com.mirero.webtopdf.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ump.ConsentForm;
import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.ui.ExportActivity;
import com.mirero.webtopdf.ui.PolicyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PreferencesActivityTest extends AppTestCase {

    @Test
    public void switchesHoldTheDefaultsThatTheCodeReadsAndAChangeReachesTheNextExportScreen() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        // The preference fragment is the first fragment the activity adds.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        TwoStatePreference images = fragment.findPreference("image_loading");
        assertTrue(images.isChecked());
        assertTrue(((TwoStatePreference) fragment.findPreference("ask_folder_on_save")).isChecked());
        assertFalse(((TwoStatePreference) fragment.findPreference("pref_pdf_landscape")).isChecked());

        RecyclerView list = fragment.getListView();
        // Row 0 is the image switch. A tap turns it off.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The read defaults to true, so false proves the tap was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("image_loading", true));
        // An ExportActivity built after the change applies the stored value to its WebView, so
        // images are not loaded automatically.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, new Intent()).setup().get();
        assertFalse(((WebView) export.findViewById(R.id.activity_export_web_view_origin)).getSettings().getLoadsImagesAutomatically());

        // Row 3 opens the policy screen.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), policy.getComponent().getClassName());
    }

    @Test
    public void policyScreenShowsTheBundledPageAndReopensTheConsentForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PolicyActivity.class)
                .setData(android.net.Uri.parse("policy://Privacy policy/privacy_policy.html"));
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        idle();
        assertEquals("Privacy policy", activity.getTitle().toString());
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/policy/privacy_policy.html", page.getUrl());
        assertEquals("Privacy policy", page.getTitle());

        activity.findViewById(R.id.consent_button).performClick();
        // The consent form appears as a platform AlertDialog, so the shadow's latest dialog is the
        // form.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The negative button declines consent.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The read defaults to true, so false shows that declining was written to the consent key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(ConsentForm.PREF_CONSENT, true));
    }
}
