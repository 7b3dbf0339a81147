/*
 * Checks the app database: history, save-later items and bookmarks are updated in place by URL,
 * and a file built by hand in an older schema version upgrades keeping its rows and pinning the
 * expected bookmarks.
 */
package com.mirero.webtopdf.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.model.Bookmark;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.model.SaveLaterItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class DataBaseHelperTest extends AppTestCase {

    private static DataBaseHelper helper() {
        return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void upsertsKeyByUrlAndKeepTheTitleWhenTheNewOneIsEmpty() {
        // A second visit to the same URL with an empty title keeps one row, the old title and the
        // new date: "A" stays and the date becomes 2.
        helper().updateHistory(new HistoryItem("http://a.org", "A", 1L));
        helper().updateHistory(new HistoryItem("http://a.org", "", 2L));
        List<HistoryItem> history = helper().getHistory();
        assertEquals(1, history.size());
        assertEquals("A", history.get(0).getTitle());
        assertEquals(2L, history.get(0).getDate());

        helper().addOrUpdateSaveLaterItem(new SaveLaterItem("http://b.org", "B", 1L, false));
        // A null title is treated like the empty one above, while the saved flag does take the new
        // value.
        helper().addOrUpdateSaveLaterItem(new SaveLaterItem("http://b.org", null, 1L, true));
        assertEquals(1, helper().getSaveLaterItems().size());
        assertEquals("B", helper().getSaveLaterItems().get(0).getTitle());
        assertTrue(helper().getSaveLaterItems().get(0).isSaved());

        // A fresh database already holds three bookmarks; replacing the one at "google.com" puts
        // the new one first, unpinned.
        helper().replaceBookmark("google.com", new Bookmark("http://g.org", "G", 9L, false));
        List<Bookmark> bookmarks = helper().getBookmarks();
        assertEquals(3, bookmarks.size());
        assertEquals("http://g.org", bookmarks.get(0).getUrl());
        assertFalse(bookmarks.get(0).isPinned());
    }

    /** A database left by version 1, 2 or 3 of the app, holding one visit (and bookmarks from 2 on). */
    private static void oldDatabase(int version, int bookmarks) {
        Context context = RuntimeEnvironment.getApplication();
        // Writes straight to WebToPdf.db, the file the helper opens, so the helper meets an old
        // schema on its first open.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("WebToPdf.db"), null);
        db.execSQL("CREATE TABLE history (url TEXT, title TEXT, date INTEGER DEFAULT -1)");
        db.execSQL("INSERT INTO history VALUES ('http://old.org', 'Old', 5)");
        if (version >= 2) {
            db.execSQL("CREATE TABLE bookmarks (url TEXT, title TEXT, date INTEGER DEFAULT -1)");
            for (int i = 0; i < bookmarks; i++) {
                db.execSQL("INSERT INTO bookmarks VALUES (?, ?, ?)", new Object[]{"http://b" + i + ".org", "B" + i, 10 + i});
            }
        }
        if (version >= 3) {
            db.execSQL("CREATE TABLE save_later (url TEXT, title TEXT, date INTEGER DEFAULT -1, saved INTEGER DEFAULT 0)");
        }
        // SQLiteOpenHelper compares this stored version with its own to choose the upgrade steps.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromEachOlderVersionKeepsDataAndPins() throws Exception {
        for (int version = 1; version <= 3; version++) {
            // The helper is a singleton holding the database open, so it is closed and dropped
            // before the file is deleted and rebuilt.
            dropSingletons();
            RuntimeEnvironment.getApplication().deleteDatabase("WebToPdf.db");
            // Version 1 has no bookmarks table; versions 2 and 3 get five bookmarks dated 10 to
            // 14.
            oldDatabase(version, version == 1 ? 0 : 5);
            List<Bookmark> bookmarks = helper().getBookmarks();
            assertEquals("Old", helper().getHistory().get(0).getTitle());
            assertTrue(helper().getSaveLaterItems().isEmpty());
            if (version == 1) {
                // From version 1 the upgrade adds the three starting bookmarks, google.com first
                // and the third pinned.
                assertEquals(3, bookmarks.size());
                assertEquals("google.com", bookmarks.get(0).getUrl());
                assertTrue(bookmarks.get(2).isPinned());
            } else {
                // the three newest of the five are pinned
                assertEquals(5, bookmarks.size());
                assertTrue(bookmarks.get(0).isPinned() && bookmarks.get(2).isPinned());
                assertFalse(bookmarks.get(3).isPinned() || bookmarks.get(4).isPinned());
            }
        }
    }
}
