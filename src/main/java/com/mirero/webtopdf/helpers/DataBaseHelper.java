/*
 * Stores browsing history, bookmarks and save-later pages in one SQLite database opened through a
 * single shared helper. Each table holds url, title and date columns; bookmarks add a pinned flag
 * and save-later rows a saved flag. Writes look up a row by URL and update it if found, else
 * insert, so these paths add no second row for a URL already stored, while deletes remove every
 * row with the URL. Reads return all rows newest date first, built by cursor converters that read
 * columns by position in the order each query projects them. A new database gets all three tables
 * plus three pinned bookmarks, and onUpgrade steps older schemas up to version 4.
 */
package com.mirero.webtopdf.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mirero.webtopdf.model.Bookmark;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "WebToPdf.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
     * onUpgrade throws for any stored version it has no case for.
     */
    private static final int SCHEMA_VERSION = 4;

    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_SAVE_LATER = "save_later";

    private static final String COL_DATE = "date";
    private static final String COL_TITLE = "title";
    private static final String COL_URL = "url";
    private static final String COL_PINNED = "pinned";
    private static final String COL_SAVED = "saved";
    /**
     * SQLite's implicit row id, used to update exactly the one row a URL lookup found.
     */
    private static final String COL_ROWID = "ROWID";

    /**
     * No table has a key or unique constraint on url; only the lookup before each insert keeps a
     * URL from being added twice.
     */
    private static final String SQL_CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HISTORY + " (url TEXT, title TEXT, date INTEGER DEFAULT -1)";
    private static final String SQL_CREATE_BOOKMARKS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BOOKMARKS + " (url TEXT, title TEXT, date INTEGER DEFAULT -1, pinned INTEGER DEFAULT 0)";
    private static final String SQL_CREATE_SAVE_LATER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SAVE_LATER + " (url TEXT, title TEXT, date INTEGER DEFAULT -1, saved INTEGER DEFAULT 0)";

    private static DataBaseHelper singleton = null;

    /**
     * Lazily builds the one shared helper; synchronized so two threads can't each create one, and
     * once it exists later context arguments are ignored.
     */
    public static synchronized DataBaseHelper getInstance(Context context) {
        if (singleton == null) {
            // The application context keeps the long-lived singleton from holding on to an
            // Activity.
            singleton = new DataBaseHelper(context.getApplicationContext());
        }
        return singleton;
    }

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_HISTORY_TABLE);
        db.execSQL(SQL_CREATE_BOOKMARKS_TABLE);
        db.execSQL(SQL_CREATE_SAVE_LATER_TABLE);
        // A fresh database starts with the default pinned bookmarks; this must run after the
        // bookmarks table, with its pinned column, exists.
        createSearchPins(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases have no break, so an older stored version runs every later step in turn before
        // reaching up3To4 below; any version outside 1 to 4 throws instead.
        switch (oldVersion) {
            case 1:
                up1To2(db);
            case 2:
                up2To3(db);
            case 3:
                up2To3(db);
            case 4:
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }

        // Runs for every stored version the switch accepts, so the pinned column and the pinning
        // always come last, after the bookmarks table exists.
        up3To4(db);
    }

    private void up1To2(SQLiteDatabase db) {
        // The bookmarks table of version 2: up3To4 adds its pinned column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARKS + " (url TEXT, title TEXT, date INTEGER DEFAULT -1)");
    }

    private void up2To3(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SAVE_LATER_TABLE);
    }

    private void up3To4(SQLiteDatabase db) {

        final String addPinnedColumnV4 = "ALTER TABLE " + TABLE_BOOKMARKS +
                " ADD COLUMN " + COL_PINNED + " INTEGER DEFAULT 0;";
        // The pinned column must exist before getBookmarks below, whose query selects it; existing
        // rows get 0 from the default.
        db.execSQL(addPinnedColumnV4);

        // pin at most the first three existing bookmarks, or create the default pins
        List<Bookmark> bookmarks = getBookmarks(db);
        // An empty table gets the default pins; otherwise the first bookmarks in newest-date order
        // are pinned, all of them if there are three or fewer.
        if (bookmarks.isEmpty()) {
            createSearchPins(db);
        } else {
            for (int i = 0; i < bookmarks.size(); i++) {
                Bookmark bookmark = bookmarks.get(i);
                bookmark.setPinned(true);
                // Uses the database handed to onUpgrade and the bookmark's own URL, so its
                // existing row is updated in place.
                replaceBookmark(db, bookmark.getUrl(), bookmark);
                // Stops after index 2, the third bookmark: with five bookmarks, indexes 0, 1 and 2
                // are pinned and the last two keep 0.
                if (i == 2) {
                    return;
                }
            }
        }
    }

    /**
     * Dates 3, 1 and 2 serve only as sort keys: date-descending reads list these as the first,
     * third, then second added. addBookmark upserts by URL, so a repeat run adds no duplicates.
     */
    private void createSearchPins(SQLiteDatabase db) {
        Bookmark google = new Bookmark("google.com", "Google", 3L, true);
        addBookmark(google, db);
        Bookmark yahoo = new Bookmark("yahoo.com", "Yahoo", 1L, true);
        addBookmark(yahoo, db);
        Bookmark bing = new Bookmark("bing.com", "Bing", 2L, true);
        addBookmark(bing, db);
    }

    /**
     * Reads columns 0 to 2 as url, title and date, so the cursor must project them in that order,
     * as getHistory's query does; the caller closes it.
     */
    private ArrayList<HistoryItem> cursorToHistory(Cursor cursor) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        HistoryItem entry;
        while (cursor.moveToNext()) {
            entry = new HistoryItem(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2));
            items.add(entry);
        }
        return items;
    }

    /**
     * Upserts by URL: a stored row gets the new date, otherwise a row is inserted. An empty title
     * is left out, so an update keeps the stored title and an insert leaves it NULL.
     */
    public void updateHistory(HistoryItem item) {
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_URL, item.getUrl());
        cv.put(COL_DATE, item.getDate());
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            cv.put(COL_TITLE, title);
        }
        Cursor cursor = getReadableDatabase().
                query(TABLE_HISTORY, new String[]{COL_ROWID},
                        COL_URL + "=?", new String[]{item.getUrl()}, null, null, null);
        // Only the first matching row is updated; other rows sharing the URL are left as they are.
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            db.update(TABLE_HISTORY, cv, COL_ROWID + "=?",
                    new String[]{String.valueOf(rowId)});
        } else {
            db.insert(TABLE_HISTORY, COL_TITLE, cv);
        }
        cursor.close();
    }

    public ArrayList<HistoryItem> getHistory() {
        SQLiteDatabase db = getReadableDatabase();
        return getHistory(db);
    }

    /**
     * Newest first by date; this projection order is what cursorToHistory's column indices rely
     * on.
     */
    private ArrayList<HistoryItem> getHistory(SQLiteDatabase db) {
        Cursor historyCursor = db.query(TABLE_HISTORY, new String[]{COL_URL, COL_TITLE, COL_DATE},
                null, null, null, null, COL_DATE + " DESC");
        ArrayList<HistoryItem> items = cursorToHistory(historyCursor);
        historyCursor.close();
        return items;
    }

    /**
     * Removes every history row whose url equals the item's, not just one.
     */
    public void deleteHistoryItem(HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, COL_URL + "=?",
                new String[]{item.getUrl()});
    }

    /**
     * Column 3 reads as pinned only when it holds exactly 1; 0, the column default, or any other
     * value reads as false.
     */
    private ArrayList<Bookmark> cursorToBookmarks(Cursor cursor) {
        ArrayList<Bookmark> items = new ArrayList<>();
        Bookmark entry;
        while (cursor.moveToNext()) {
            entry = new Bookmark(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getInt(3) == 1);
            items.add(entry);
        }
        return items;
    }

    /**
     * The url argument picks the row to overwrite, so a bookmark can move to a new URL: replacing
     * a.com with a bookmark whose URL is b.com rewrites that row to b.com. If no row has url, the
     * bookmark is inserted.
     */
    public void replaceBookmark(String url, Bookmark bookmark) {
        replaceBookmark(getWritableDatabase(), url, bookmark);
    }

    private void replaceBookmark(SQLiteDatabase db, String url, Bookmark bookmark) {
        ContentValues cv = bookmarkToCV(bookmark);
        Cursor cursor = db.
                query(TABLE_BOOKMARKS, new String[]{COL_ROWID},
                        COL_URL + "=?", new String[]{url}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            db.update(TABLE_BOOKMARKS, cv, COL_ROWID + "=?",
                    new String[]{String.valueOf(rowId)});
        } else {
            db.insert(TABLE_BOOKMARKS, COL_TITLE, cv);
        }
        cursor.close();
    }

    /**
     * The title is included only when non-empty, so an update keeps the stored title rather than
     * blanking it.
     */
    private ContentValues bookmarkToCV(Bookmark bookmark) {
        final ContentValues cv = new ContentValues();
        cv.put(COL_URL, bookmark.getUrl());
        cv.put(COL_DATE, bookmark.getDate());
        cv.put(COL_PINNED, bookmark.isPinned());
        String title = bookmark.getTitle();
        if (!TextUtils.isEmpty(title)) {
            cv.put(COL_TITLE, title);
        }

        return cv;
    }

    /**
     * Same upsert as replaceBookmark but keyed by the item's own URL, so adding a stored URL
     * refreshes that row instead of adding a second.
     */
    private void addBookmark(Bookmark item, SQLiteDatabase db) {
        ContentValues cv = bookmarkToCV(item);
        Cursor cursor = db.
                query(TABLE_BOOKMARKS, new String[]{COL_ROWID},
                        COL_URL + "=?", new String[]{item.getUrl()}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            db.update(TABLE_BOOKMARKS, cv, COL_ROWID + "=?",
                    new String[]{String.valueOf(rowId)});
        } else {
            db.insert(TABLE_BOOKMARKS, COL_TITLE, cv);
        }
        cursor.close();
    }

    public void addBookmark(Bookmark bookmark) {
        addBookmark(bookmark, getWritableDatabase());
    }

    public ArrayList<Bookmark> getBookmarks() {
        SQLiteDatabase db = getReadableDatabase();
        return getBookmarks(db);
    }

    /**
     * Takes a database so the upgrade code can read through the handle it was handed; ordered
     * newest date first in the column order cursorToBookmarks reads.
     */
    public ArrayList<Bookmark> getBookmarks(SQLiteDatabase db) {
        Cursor bookmarkCursor = db.query(TABLE_BOOKMARKS,
                new String[]{COL_URL, COL_TITLE, COL_DATE, COL_PINNED},
                null, null, null, null, COL_DATE + " DESC");
        ArrayList<Bookmark> items =
                cursorToBookmarks(bookmarkCursor);
        bookmarkCursor.close();
        return items;
    }

    /**
     * Deletes every bookmark row with this URL, pinned or not.
     */
    public void deleteBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_BOOKMARKS, COL_URL + "=?",
                new String[]{bookmark.getUrl()});
    }

    /**
     * Column 3 is the saved flag: 1 reads as saved, anything else as not; columns follow
     * getSaveLaterItems' projection order.
     */
    private ArrayList<SaveLaterItem> cursorSaveLaterItem(Cursor cursor) {
        ArrayList<SaveLaterItem> items = new ArrayList<>();
        SaveLaterItem entry;

        while (cursor.moveToNext()) {
            entry = new SaveLaterItem(cursor.getString(0), cursor.getString(1),
                    cursor.getLong(2), cursor.getInt(3) == 1);
            items.add(entry);
        }
        return items;
    }

    /**
     * Upserts by URL like updateHistory; saved is stored explicitly as 1 or 0, and an empty title
     * leaves the stored title unchanged on update.
     */
    public void addOrUpdateSaveLaterItem(SaveLaterItem item) {
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_URL, item.getUrl());
        cv.put(COL_DATE, item.getDate());
        cv.put(COL_SAVED, item.isSaved() ? 1 : 0);
        String title = item.getTitle();
        if (!TextUtils.isEmpty(title)) {
            cv.put(COL_TITLE, title);
        }
        Cursor cursor = getReadableDatabase().
                query(TABLE_SAVE_LATER, new String[]{COL_ROWID},
                        COL_URL + "=?", new String[]{item.getUrl()}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            db.update(TABLE_SAVE_LATER, cv, COL_ROWID + "=?",
                    new String[]{String.valueOf(rowId)});
        } else {
            db.insert(TABLE_SAVE_LATER, COL_TITLE, cv);
        }
        cursor.close();
    }

    /**
     * Every save-later row, newest date first, with the same cursor-then-close pattern as the
     * other reads.
     */
    public ArrayList<SaveLaterItem> getSaveLaterItems() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor saveLaterTableCursor = db.query(TABLE_SAVE_LATER,
                new String[]{COL_URL, COL_TITLE, COL_DATE, COL_SAVED},
                null, null, null, null, COL_DATE + " DESC");
        ArrayList<SaveLaterItem> items =
                cursorSaveLaterItem(saveLaterTableCursor);
        saveLaterTableCursor.close();
        return items;
    }

    public void deleteSaveLaterItem(SaveLaterItem item) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_SAVE_LATER, COL_URL + "=?",
                new String[]{item.getUrl()});
    }

    /**
     * A null where clause deletes every row in the save-later table; history and bookmarks are
     * untouched.
     */
    public void deleteAllSaveLater() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_SAVE_LATER, null, null);
    }
}
