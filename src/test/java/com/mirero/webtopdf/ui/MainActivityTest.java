/*
 * Robolectric tests that drive MainActivity through its real views and check which screen it
 * starts or which toast it shows. Each test builds a fresh activity with start() and then clicks
 * views, types text or fires editor actions. It then reads the next started intent or the latest
 * toast. The first start of a test queues a CoachActivity launch, so tests that check later
 * intents first take that launch off the queue. State kept outside the activity survives between
 * two activities built in one test, which the first test relies on.
 */
package com.mirero.webtopdf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.MyApplication;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.ui.preferences.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    /**
     * setup() drives the activity through create, start and resume, and the inherited idle() runs
     * before it is returned, so every test sees the home screen after both steps.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startShowsHomeAndTheCoachScreenOnlyOnTheFirstStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MainActivity first = start();
        assertNotNull(first.findViewById(R.id.edit_url));
        assertNotNull(first.findViewById(R.id.button_clipboard));
        // the default pins of a fresh database
        assertEquals(3, ((LinearLayout) first.findViewById(R.id.activity_main_pinned_layout)).getChildCount());
        // The first start of a fresh test launches the coach screen, so this is the first intent
        // in the queue.
        assertEquals(CoachActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // A second activity in the same test starts nothing, so the first-start mark outlives the
        // first activity instance.
        MainActivity second = start();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void goOpensTheExportScreenWithTheTypedText() {
        MainActivity activity = start();
        // Takes the coach launch off the queue so the next read returns the intent started by the
        // click.
        shadowOf(activity).getNextStartedActivity();
        EditText edit = activity.findViewById(R.id.edit_url);
        edit.setText("see example.com");
        // The go button is checked for visibility only after text is present in the field.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_go).getVisibility());
        activity.findViewById(R.id.button_go).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        // The typed text is passed through whole, including the leading word that is not an
        // address, as EXTRA_TEXT.
        assertEquals("see example.com", intent.getStringExtra(Intent.EXTRA_TEXT));

        // The IME GO action on the field takes the same path as the button and starts
        // ExportActivity again.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(ExportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyTextAndTextWithoutAddressAreRefused() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        // With the field empty, the click is answered by the enter_web_address toast.
        activity.findViewById(R.id.button_go).performClick();
        assertEquals(activity.getString(R.string.enter_web_address), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_url)).setText("a:b");
        // "a:b" is not empty but is refused as an invalid address with its own toast.
        activity.findViewById(R.id.button_go).performClick();
        assertEquals(activity.getString(R.string.invalid_web_address), ShadowToast.getTextOfLatestToast());
        // Neither refused click started anything, since the coach launch was already taken off the
        // queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardButtonPastesOrSaysItIsEmpty() {
        MainActivity activity = start();
        // A fresh test starts with an empty clipboard, so the button only shows a toast.
        activity.findViewById(R.id.button_clipboard).performClick();
        assertEquals(activity.getString(R.string.clipboard_is_empty), ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A plain-text clip is placed on the shadow clipboard so the next click has something to
        // paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/a"));
        activity.findViewById(R.id.button_clipboard).performClick();
        // The pasted text replaces the field's content exactly.
        assertEquals("https://example.com/a", ((TextView) activity.findViewById(R.id.edit_url)).getText().toString());
    }

    @Test
    public void pinnedBookmarkOpensTheExportScreen() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        ((LinearLayout) activity.findViewById(R.id.activity_main_pinned_layout)).getChildAt(0).performClick();
        // The first default pin opens the export screen with its stored address as EXTRA_TEXT.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("google.com", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreMenuOpensSettingsHistoryHelpAndLinks() {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();
        // Menu ids and the expected values below are parallel arrays, matched by index.
        int[] items = {R.id.menu_activity_main_settings, R.id.menu_activity_main_history, R.id.menu_activity_main_help,
                R.id.menu_activity_main_feedback, R.id.menu_activity_main_rate, R.id.menu_activity_main_ads_free,
                R.id.menu_activity_main_photo_editor};
        // Entries are class names for screens inside the app, the chooser action for feedback, and
        // market URIs for the store links.
        String[] expected = {PreferencesActivity.class.getName(), HistoryActivity.class.getName(), CoachActivity.class.getName(),
                Intent.ACTION_CHOOSER, "market://details?id=com.mirero.webtopdf", "market://details?id=com.mirero.webtopdf_pro",
                "market://details?id=com.mirero.photo_baby"};
        for (int i = 0; i < items.length; i++) {
            // The more button is clicked again on every pass, so the popup is shown afresh for
            // each item.
            activity.findViewById(R.id.activity_main_more).performClick();
            clickPopupItem(items[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Picks the component name first, then the data URI, then the action, so a chooser
            // intent with neither component nor data is compared by its action.
            String seen = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getData() != null ? intent.getData().toString() : intent.getAction();
            assertEquals(expected[i], seen);
        }
    }
}
