/*
 * Checks the bookmarks, history, save-later and create-bookmark screens through their lists and
 * menus. Each test starts screens with start() and fills a ListView's children with row() so they
 * can be clicked. It opens a row's popup menu with pick(), reads the intent that was started, and
 * compares view state with what DataBaseHelper returns. Screens that a row starts, such as the
 * bookmark editor, are built from the recorded intent. Changes they make must show up in screens
 * that are already open.
 */
package com.mirero.webtopdf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.History;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.SaveLaterList;
import com.mirero.webtopdf.helpers.DataBaseHelper;
import com.mirero.webtopdf.model.Bookmark;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.model.SaveLaterItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ListScreensTest extends AppTestCase {

    /**
     * Runs the full lifecycle and then idle(), so lists filled from the database are there before
     * rows are read.
     */
    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /**
     * A ListView has no children until populated. populateItems is called on each use so that rows
     * reflect the adapter's current data.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a row's menu, picks the item and gives the intent that it started. */
    private static Intent pick(Activity activity, View row, int moreId, int itemId) {
        row.findViewById(moreId).performClick();
        clickPopupItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static DataBaseHelper db() {
        return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bookmarksListPinsEditsDeletesSharesAndOpens() {
        // MainActivity is started first and kept open, so its pinned layout can be checked against
        // pin and edit changes made on the bookmarks screen.
        MainActivity home = start(MainActivity.class);
        BookmarksActivity activity = start(BookmarksActivity.class);
        // The bookmarks screen starts with three entries the test did not add, and row 0 is
        // pinned.
        assertEquals(3, ((ListView) activity.findViewById(R.id.activity_bookmarks_list)).getCount());
        View google = row(activity, R.id.activity_bookmarks_list, 0);
        assertEquals("Google", text(google, R.id.item_bookmark_title));

        ImageButton pin = google.findViewById(R.id.item_bookmark_pin_button);
        assertEquals(R.drawable.ic_pin, shadowOf(pin.getDrawable()).getCreatedFromResId());
        // Unpinning row 0 swaps its icon to ic_pin_inactive, and the open home screen's pinned
        // layout then holds two views.
        pin.performClick();
        idle();
        assertEquals(R.drawable.ic_pin_inactive,
                shadowOf(((ImageButton) row(activity, R.id.activity_bookmarks_list, 0).findViewById(R.id.item_bookmark_pin_button))
                        .getDrawable()).getCreatedFromResId());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.activity_main_pinned_layout)).getChildCount());

        Intent share = pick(activity, row(activity, R.id.activity_bookmarks_list, 1), R.id.item_bookmark_more, R.id.menu_item_bookmark_share);
        assertEquals("bing.com", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Intent browse = pick(activity, row(activity, R.id.activity_bookmarks_list, 1), R.id.item_bookmark_more, R.id.menu_item_bookmark_open_in_browser);
        assertEquals("http://bing.com", browse.getDataString());

        Intent edit = pick(activity, row(activity, R.id.activity_bookmarks_list, 1), R.id.item_bookmark_more, R.id.menu_item_bookmark_edit);
        CreateBookmarkActivity editor = Robolectric.buildActivity(CreateBookmarkActivity.class, edit).setup().get();
        // The editor opened from the menu shows the edit title. The new address is stored as
        // typed, keeping its capitals and trailing slash.
        assertEquals(editor.getString(R.string.edit_bookmark), text(editor.getWindow().getDecorView(), R.id.activity_create_bookmark_screen_title));
        ((EditText) editor.findViewById(R.id.activity_new_bookmark_url)).setText("https://www.Bing.com/");
        ((EditText) editor.findViewById(R.id.activity_new_bookmark_title)).setText("Bing search");
        editor.findViewById(R.id.activity_new_bookmark_button_add).performClick();
        idle();
        assertTrue(editor.isFinishing());
        View bing = row(activity, R.id.activity_bookmarks_list, 1);
        assertEquals("Bing search", text(bing, R.id.item_bookmark_title));
        assertEquals("https://www.Bing.com/", text(bing, R.id.item_bookmark_url));
        // The probe has a null title and is still found, so bookmark equality here cannot depend
        // on the title.
        assertTrue(db().getBookmarks().contains(new Bookmark("https://www.Bing.com/", null, 0, false)));
        // Editing leaves the pinned count on the home screen unchanged.
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.activity_main_pinned_layout)).getChildCount());

        // Deleting leaves two bookmarks, both in the database and in the list.
        pick(activity, bing, R.id.item_bookmark_more, R.id.menu_item_bookmark_delete);
        idle();
        assertEquals(2, db().getBookmarks().size());
        assertEquals(2, ((ListView) activity.findViewById(R.id.activity_bookmarks_list)).getCount());

        activity.findViewById(R.id.activity_bookmarks_add).performClick();
        assertEquals(CreateBookmarkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editStartedBeforeTheBookmarksAreLoadedIsStored() throws Exception {
        BookmarksActivity activity = start(BookmarksActivity.class);
        // The edit intent is taken first, and dropSingletons() is called before the editor is
        // built. Saving must still update the existing entry rather than add one, so the count
        // stays at three.
        Intent edit = pick(activity, row(activity, R.id.activity_bookmarks_list, 1), R.id.item_bookmark_more, R.id.menu_item_bookmark_edit);
        dropSingletons();
        CreateBookmarkActivity editor = Robolectric.buildActivity(CreateBookmarkActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.activity_new_bookmark_title)).setText("Bing search");
        editor.findViewById(R.id.activity_new_bookmark_button_add).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(3, db().getBookmarks().size());
        assertTrue(db().getBookmarks().toString(), db().getBookmarks().stream().anyMatch(b -> "Bing search".equals(b.getTitle())));
    }

    @Test
    public void createScreenRefusesBadInputAndAddsABookmark() {
        CreateBookmarkActivity activity = start(CreateBookmarkActivity.class);
        EditText url = activity.findViewById(R.id.activity_new_bookmark_url);
        EditText title = activity.findViewById(R.id.activity_new_bookmark_title);
        // Each pair is refused with invalid_web_address and the screen stays open: an empty
        // address, text without a web address, and a valid address with an empty title.
        String[][] refused = {{"", "Title"}, {"a:b", "Title"}, {"x.org", ""}};
        for (String[] input : refused) {
            url.setText(input[0]);
            title.setText(input[1]);
            activity.findViewById(R.id.activity_new_bookmark_button_add).performClick();
            assertEquals(activity.getString(R.string.invalid_web_address), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        // An address inside other words is accepted and stored on its own.
        url.setText("see https://x.org/page");
        title.setText("X");
        activity.findViewById(R.id.activity_new_bookmark_button_add).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("https://x.org/page", db().getBookmarks().get(0).getUrl());
    }

    @Test
    public void historyListOpensDeletesSharesAndBookmarks() {
        // New is inserted after Old but has the later timestamp, and row 0 shows New. The empty
        // view stays hidden while entries exist.
        History.getInstance().updateOrInsertHistoryItem(RuntimeEnvironment.getApplication(), new HistoryItem("http://old.org", "Old", 1000L));
        History.getInstance().updateOrInsertHistoryItem(RuntimeEnvironment.getApplication(), new HistoryItem("http://new.org", "New", 2000L));
        idle();
        HistoryActivity activity = start(HistoryActivity.class);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_history_empty_view).getVisibility());
        View newest = row(activity, R.id.activity_history_list, 0);
        assertEquals("New", text(newest, R.id.item_history_title));
        // The address line ends with a bar padded by two spaces on each side, followed by the URL,
        // after whatever the row shows before it.
        assertTrue(text(newest, R.id.item_history_url).endsWith("  |  http://new.org"));

        // A tap opens ExportActivity with the URL as EXTRA_TEXT, the same way a shared link
        // arrives.
        newest.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://new.org", open.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_CHOOSER, pick(activity, newest, R.id.item_history_more, R.id.menu_item_history_share).getAction());
        assertEquals("http://new.org", pick(activity, newest, R.id.item_history_more, R.id.menu_item_history_open_in_browser).getDataString());
        Intent bookmark = pick(activity, newest, R.id.item_history_more, R.id.menu_item_history_bookmark);
        // The bookmark item opens the editor prefilled with the history entry's title.
        CreateBookmarkActivity editor = Robolectric.buildActivity(CreateBookmarkActivity.class, bookmark).setup().get();
        assertEquals("New", text(editor.getWindow().getDecorView(), R.id.activity_new_bookmark_title));

        // Delete removes both the row and the database entry, leaving only the older entry.
        pick(activity, newest, R.id.item_history_more, R.id.menu_item_history_delete);
        idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.activity_history_list)).getCount());
        assertEquals("http://old.org", db().getHistory().get(0).getUrl());
    }

    @Test
    public void saveLaterListShowsStateAndDeletesOneSavedOrAll() {
        for (int i = 0; i < 3; i++) {
            // Entry 2 has no title and entry 1 is already saved. The third argument runs 10, 9, 8,
            // and the entries appear as rows 0, 1, 2.
            SaveLaterList.getInstance().addOrUpdateToSaveLater(RuntimeEnvironment.getApplication(),
                    new SaveLaterItem("http://s" + i + ".org", i == 2 ? null : "S" + i, 10 - i, i == 1));
        }
        idle();
        SaveLaterActivity activity = start(SaveLaterActivity.class);
        // Delete saved is shown because one entry is saved. Row icons are ic_download for unsaved
        // entries and ic_check for saved ones.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_save_later_delete_saved).getVisibility());
        View first = row(activity, R.id.activity_save_later_list, 0);
        assertEquals(R.drawable.ic_download, shadowOf(((ImageView) first.findViewById(R.id.item_save_later_ic)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_check, shadowOf(((ImageView) row(activity, R.id.activity_save_later_list, 1)
                .findViewById(R.id.item_save_later_ic)).getDrawable()).getCreatedFromResId());
        ListView list = activity.findViewById(R.id.activity_save_later_list);
        // getView is called directly. An untitled row shows its URL as the title, and the same
        // view rebound to titled row 0 must show the URL line again.
        View untitled = list.getAdapter().getView(2, null, list);
        assertEquals("http://s2.org", text(untitled, R.id.item_save_later_title));
        View recycled = list.getAdapter().getView(0, untitled, list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.item_save_later_url).getVisibility());

        assertEquals(Intent.ACTION_CHOOSER, pick(activity, first, R.id.item_save_later_more, R.id.menu_item_save_later_share).getAction());
        assertEquals("http://s0.org", pick(activity, first, R.id.item_save_later_more, R.id.menu_item_save_later_open_in_browser).getDataString());
        assertEquals(CreateBookmarkActivity.class.getName(),
                pick(activity, first, R.id.item_save_later_more, R.id.menu_item_save_later_bookmark).getComponent().getClassName());
        // Deleting row 0 from its menu leaves two entries.
        pick(activity, first, R.id.item_save_later_more, R.id.menu_item_save_later_delete);
        idle();
        assertEquals(2, db().getSaveLaterItems().size());

        // Delete saved removes only entries with the saved flag, here s1. It then hides itself
        // because no saved entry remains.
        activity.findViewById(R.id.activity_save_later_delete_saved).performClick();
        idle();
        List<SaveLaterItem> left = db().getSaveLaterItems();
        assertEquals(1, left.size());
        assertEquals("http://s2.org", left.get(0).getUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_save_later_delete_saved).getVisibility());

        activity.findViewById(R.id.activity_save_later_button_more).performClick();
        // Delete all empties the table and starts no other screen, and the empty view appears.
        clickPopupItem(R.id.menu_save_later_delete_all);
        assertTrue(db().getSaveLaterItems().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_save_later_empty_view).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
