/*
 * Keeps an in-memory, newest-first copy of browsing history that is backed by DataBaseHelper. Each
 * change is made to the cached list, written through to the database, and followed by
 * fetchHistory. fetchHistory reloads the whole table on an AsyncTask, swaps mHistory on the main
 * thread and posts OnHistoryUpdatedEvent on EventBus. mIsLoading drops any fetch requested while
 * another is running. The cache stays empty until init's first load completes.
 */
package com.mirero.webtopdf;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirero.webtopdf.events.OnHistoryUpdatedEvent;
import com.mirero.webtopdf.helpers.DataBaseHelper;
import com.mirero.webtopdf.model.HistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class History {

    /**
     * Eagerly created singleton; its state lives until the process ends.
     */
    private static History instance = new History();
    private List<HistoryItem> mHistory;
    /**
     * True from the start of a fetch until onPostExecute; while it is set, further fetch requests
     * are ignored rather than queued.
     */
    private boolean mIsLoading;

    private History() {
        mHistory = new ArrayList<>();
    }

    public static History getInstance() {
        return instance;
    }

    public void init(Context appContext) {
        fetchHistory(appContext);
    }

    public void fetchHistory(Context appContext) {
        // A dropped request does not repeat later, so a write made during a running load only
        // reaches mHistory after a later fetch.
        if (mIsLoading) return;
        mIsLoading = true;
        new FetchHistoryTask(appContext).execute();
    }

    public void deleteHistoryItem(Context context, HistoryItem item) {
        DataBaseHelper.getInstance(context.getApplicationContext()).deleteHistoryItem(item);
        fetchHistory(context);
    }

    public void updateOrInsertHistoryItem(Context context, HistoryItem item) {
        System.out.println("got title: " + item.getTitle());
        // Matching uses the cached list, so before the first load finishes no match is found and
        // the incoming item is stored as given.
        HistoryItem existing = findItemByUrl(item.getUrl());
        // An incoming item with an empty title keeps the earlier title for the same URL. For
        // example, a cached "News" entry plus a new item with title "" gives a stored item titled
        // "News".
        if (existing != null && TextUtils.isEmpty(item.getTitle())) {
            String title = existing.getTitle();
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(title);
            }
        }
        // replacing existing or adding new
        mHistory.remove(existing);
        mHistory.add(item);

        DataBaseHelper.getInstance(context.getApplicationContext()).updateHistory(item);
        fetchHistory(context);
    }

    public void updateHistoryTitle(Context context, String url, String title) {
        if (TextUtils.isEmpty(title)) return;
        HistoryItem item = findItemByUrl(url);
        if (item == null) return;
        item.setTitle(title);
        DataBaseHelper.getInstance(context.getApplicationContext()).updateHistory(item);
        fetchHistory(context);
    }

    private HistoryItem findItemByUrl(String url) {
        for (HistoryItem item : mHistory) {
            // URLs must match exactly, character for character; differently written forms of the
            // same address count as separate entries.
            if (item.getUrl().equals(url)) return item;
        }
        return null;
    }

    public int getHistorySize() {
        return mHistory != null ? mHistory.size() : 0;
    }

    private class FetchHistoryTask extends AsyncTask<Void, Void, List<HistoryItem>> {

        private Context mContext;

        FetchHistoryTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected List<HistoryItem> doInBackground(Void... params) {
            List<HistoryItem> list = DataBaseHelper.getInstance(mContext).getHistory();
            // Orders by date descending, so the newest item comes first; items with equal dates
            // keep the database order because the sort is stable.
            Collections.sort(list, (item1, item2) -> Long.compare(item2.getDate(), item1.getDate()));
            return list;
        }

        @Override
        protected void onPostExecute(List<HistoryItem> historyItems) {
            // onPostExecute runs on the main thread, so mHistory is replaced there. The loading
            // flag is cleared only after the event is posted.
            mHistory = historyItems;
            EventBus.getDefault().post(new OnHistoryUpdatedEvent(historyItems));
            mIsLoading = false;
        }
    }
}
