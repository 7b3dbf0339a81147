/*
 * Keeps an in-memory, newest-first list of pages queued to be saved later, backed by
 * DataBaseHelper. Each change is written to the database and followed by fetchSaveLaterList. That
 * call reloads the full list on an AsyncTask, replaces mList on the main thread and posts
 * OnSaveLaterListUpdatedEvent. mIsLoading drops overlapping reloads. init also registers the
 * singleton with EventBus, so an OnContentSavedEvent marks the matching URL as saved. init should
 * be called only once, because greenrobot EventBus throws if the same subscriber registers twice.
 */
package com.mirero.webtopdf;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirero.webtopdf.events.OnContentSavedEvent;
import com.mirero.webtopdf.events.OnSaveLaterListUpdatedEvent;
import com.mirero.webtopdf.helpers.DataBaseHelper;
import com.mirero.webtopdf.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SaveLaterList {

    private static SaveLaterList instance = new SaveLaterList();
    private List<SaveLaterItem> mList;
    private boolean mIsLoading;

    private SaveLaterList() {
        mList = new ArrayList<>();
    }

    public static SaveLaterList getInstance() {
        return instance;
    }

    public void init(Context appContext) {
        // Registration must come before any OnContentSavedEvent is posted, or the event is missed
        // and the item stays unsaved.
        EventBus.getDefault().register(this);
        fetchSaveLaterList(appContext);
    }

    public void fetchSaveLaterList(Context appContext) {
        if (mIsLoading) return;
        mIsLoading = true;
        new FetchSaveLaterTask(appContext).execute();
    }

    public void deleteAllSaved(Context context) {
        // The loop walks backwards so that removing an entry shifts only positions that have
        // already been visited, and no element is skipped.
        for (int i = mList.size() - 1; i >= 0; i--) {
            SaveLaterItem item = mList.get(i);
            if (item.isSaved()) {
                DataBaseHelper.getInstance(context).deleteSaveLaterItem(item);
                mList.remove(item);
            }
        }
        fetchSaveLaterList(context);
    }

    public boolean hasSaved() {
        // Checks only the cached list, so the result reflects the last completed load plus any
        // local changes made since.
        for (SaveLaterItem item: mList) {
            if (item.isSaved()) {
                return true;
            }
        }
        return false;
    }

    public void deleteAll(Context context) {
        // The cache is cleared at once, so hasSaved and findItemByUrl return empty results before
        // the reload arrives.
        mList.clear();
        DataBaseHelper.getInstance(context).deleteAllSaveLater();
        fetchSaveLaterList(context);
    }

    public void deleteItem(Context context, String url) {
        // An unknown URL is ignored without touching the database.
        SaveLaterItem item = findItemByUrl(url);
        if (item != null) {
            deleteItem(context, item);
        }
    }

    /**
     * This removes the row from the database but not from mList; the entry stays in the cache
     * until the reload replaces the list.
     */
    public void deleteItem(Context context, SaveLaterItem item) {
        DataBaseHelper.getInstance(context.getApplicationContext()).deleteSaveLaterItem(item);
        fetchSaveLaterList(context);
    }

    public void addOrUpdateToSaveLater(Context context, SaveLaterItem item) {
        SaveLaterItem existing = findItemByUrl(item.getUrl());
        // When the incoming item has an empty title, the title of the cached item with the same
        // URL is carried over. For example, an existing "Recipes" entry with a new empty title is
        // stored as "Recipes".
        if (existing != null && TextUtils.isEmpty(item.getTitle())) {
            String title = existing.getTitle();
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(title);
            }
        }
        // remove(null) is a no-op when the URL was not cached, so a new item is just appended.
        mList.remove(existing);
        mList.add(item);

        DataBaseHelper.getInstance(context.getApplicationContext()).addOrUpdateSaveLaterItem(item);
        fetchSaveLaterList(context);
    }

    /**
     * Changes the flag on the cached object itself and then reuses addOrUpdateToSaveLater. That
     * method removes and re-adds the same object, moving it to the end of mList until the reload
     * sorts the list again.
     */
    private void markSaved(Context context, String url, boolean isSaved) {
        SaveLaterItem item = findItemByUrl(url);
        if (item == null) return;
        item.setIsSaved(isSaved);
        addOrUpdateToSaveLater(context, item);
    }

    public SaveLaterItem findItemByUrl(String url) {
        for (SaveLaterItem item : mList) {
            if (item.getUrl().equals(url)) return item;
        }
        return null;
    }

    /**
     * With no thread mode given, greenrobot EventBus calls this on the thread that posted the
     * event, so the cache and database update happen there.
     */
    @Subscribe
    public void onPdfSavedEvent(OnContentSavedEvent event) {
        markSaved(event.context, event.url, true);
    }

    private class FetchSaveLaterTask extends AsyncTask<Void, Void, List<SaveLaterItem>> {

        private Context mContext;

        FetchSaveLaterTask(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected List<SaveLaterItem> doInBackground(Void... params) {
            List<SaveLaterItem> list = DataBaseHelper.getInstance(mContext).getSaveLaterItems();
            // Sorts by date descending, so the newest entry comes first.
            Collections.sort(list, (item1, item2) -> Long.compare(item2.getDate(), item1.getDate()));
            return list;
        }

        @Override
        protected void onPostExecute(List<SaveLaterItem> list) {
            // Runs on the main thread. The flag is cleared only after the event is posted, so
            // fetches requested during the post are still ignored.
            mList = list;
            EventBus.getDefault().post(new OnSaveLaterListUpdatedEvent(list));
            mIsLoading = false;
        }
    }
}
