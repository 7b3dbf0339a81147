/*
 * Keeps an in-memory, newest-first list of bookmarks mirrored from DataBaseHelper behind a single
 * shared instance. Lookups read the list. Adding or deleting writes to the database and then calls
 * fetchBookmarks, which reloads the list on an AsyncTask, swaps it in when done and posts an
 * OnBookmarksUpdatedEvent. mIsLoading and mFetchAgain allow one load at a time, plus one follow-up
 * load for all requests made while it runs.
 */
package com.mirero.webtopdf;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirero.webtopdf.events.OnBookmarksUpdatedEvent;
import com.mirero.webtopdf.helpers.DataBaseHelper;
import com.mirero.webtopdf.model.Bookmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Bookmarks {
    private static Bookmarks instance = new Bookmarks();
    private boolean mIsLoading;
    private boolean mFetchAgain;
    private List<Bookmark> mBookmarks = new ArrayList<>();

    public static Bookmarks getInstance() {
        return instance;
    }

    private Bookmarks() {
    }

    public void init(Context context) {
        fetchBookmarks(context);
    }

    public void fetchBookmarks(Context context) {
        // A call made while a fetch is running fetches again once it ends, so a write made during
        // a fetch reaches the cache.
        if (mIsLoading) {
            mFetchAgain = true;
            return;
        }
        mIsLoading = true;
        new FetchBookmarksTask(context).execute();
    }

    /**
     * Does nothing when the URL is not in the cached list, even if the database holds it.
     */
    public void deleteBookmark(Context context, String url) {
        Bookmark bookmark = findItemByUrl(url);
        if (bookmark != null) {
            deleteBookmark(context, bookmark);
        }
    }

    public void deleteBookmark(Context c, Bookmark bookmark) {
        DataBaseHelper helper = DataBaseHelper.getInstance(c.getApplicationContext());
        helper.deleteBookmark(bookmark);
        fetchBookmarks(c);
    }

    /**
     * A new bookmark with an empty title takes the cached entry's title. The cache changes at
     * once, so isBookmarked sees the change before the reload ends. When no old entry exists,
     * remove(null) leaves the list unchanged.
     */
    public void addBookmark(Context context, Bookmark bookmark) {
        Bookmark oldBookmark = findItemByUrl(bookmark.getUrl());
        if (oldBookmark != null) {
            if (TextUtils.isEmpty(bookmark.getTitle()) && !TextUtils.isEmpty(oldBookmark.getTitle())) {
                bookmark.setTitle(oldBookmark.getTitle());
            }
        }
        mBookmarks.remove(oldBookmark);
        mBookmarks.add(bookmark);
        DataBaseHelper helper = DataBaseHelper.getInstance(context.getApplicationContext());
        helper.addBookmark(bookmark);
        fetchBookmarks(context);
    }

    public void updateBookmark(Context c, String oldUrl, String url, String title, boolean pin) {
        // A bookmark that the cache doesn't hold yet (not loaded) is saved anew in the stored
        // one's place. The cache is changed in place and no fetch or event follows.
        Bookmark bookmark = findItemByUrl(oldUrl);
        if (bookmark == null) {
            bookmark = new Bookmark(url, title, System.currentTimeMillis(), pin);
        }

        bookmark.setUrl(url);
        bookmark.setTitle(title);
        bookmark.setPinned(pin);
        DataBaseHelper helper = DataBaseHelper.getInstance(c);
        helper.replaceBookmark(oldUrl, bookmark);
    }

    public Bookmark findItemByUrl(String url) {
        // The case of the letters is ignored, so an address typed with other capitals finds it.
        for (Bookmark bookmark : mBookmarks) {
            if (bookmark.getUrl().equalsIgnoreCase(url)) {
                return bookmark;
            }
        }
        return null;
    }

    /**
     * A null URL returns false without searching.
     */
    public boolean isBookmarked(String url) {
        return url != null && findItemByUrl(url) != null;
    }

    private class FetchBookmarksTask extends AsyncTask<Void, Void, List<Bookmark>> {
        private Context mContext;

        FetchBookmarksTask(Context context) {
            // Only the application context is kept, so the task does not hold on to the caller's
            // context while it runs.
            mContext = context.getApplicationContext();
        }

        @Override
        protected List<Bookmark> doInBackground(Void... noParams) {
            DataBaseHelper helper = DataBaseHelper.getInstance(mContext);
            List<Bookmark> bookmarks = helper.getBookmarks();
            // Sorted by date in descending order, so the newest bookmark comes first.
            Collections.sort(bookmarks, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));
            return bookmarks;
        }

        @Override
        protected void onPostExecute(List<Bookmark> list) {
            // The loaded list replaces the cache as a whole, so entries added to the cache but
            // absent from the database disappear.
            mBookmarks = list;
            EventBus.getDefault().post(new OnBookmarksUpdatedEvent(list));
            // The loading flag is cleared before the follow-up check, so the repeated fetch starts
            // a load instead of just setting mFetchAgain again.
            mIsLoading = false;
            if (mFetchAgain) {
                mFetchAgain = false;
                fetchBookmarks(mContext);
            }
        }
    }
}
