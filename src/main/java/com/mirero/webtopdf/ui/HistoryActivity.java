/*
 * Lists browsing history and lets the user open an entry, share it, open it in a browser, bookmark
 * it or delete it. The activity registers on the EventBus in onCreate and then asks History for
 * its data. Entries reach the screen only in updateUiData, which refills the list the adapter
 * holds and shows or hides the empty view. Row actions call History or start other activities, and
 * deleting relies on a later update event to remove the row.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtopdf.History;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.events.OnHistoryUpdatedEvent;
import com.mirero.webtopdf.helpers.DateTimeHelper;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HistoryActivity extends AppCompatActivity {

    /**
     * The adapter holds this exact list object, so updates clear and refill it rather than
     * replacing it.
     */
    private List<HistoryItem> mHistory = new ArrayList<>();

    private View mEmptyView;

    private ListView mList;

    private HistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the fetch at the end of onCreate, so the handler is ready when history
        // data arrives.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_history);

        findViewById(R.id.activity_history_button_close)
                .setOnClickListener(v -> finish());

        setList();
        // Called after setList while the list is still empty, so the empty view starts out
        // visible.
        setEmptyView();

        History.getInstance().fetchHistory(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Stops event delivery to the destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new HistoryAdapter(this, mHistory);
        mList = findViewById(R.id.activity_history_list);
        mList.setAdapter(mAdapter);
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_history_empty_view);
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Any entry hides the empty view with INVISIBLE, which keeps its layout space.
        if (mHistory.size() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, HistoryActivity.class);
    }

    class HistoryAdapter extends ArrayAdapter<HistoryItem> {

        HistoryAdapter(Activity activity, List<HistoryItem> data) {
            super(activity.getApplicationContext(), 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses mHistory, the same list the adapter wraps, so positions line up.
            HistoryItem item = mHistory.get(position);

            View view = convertView;
            // Recycled rows are rebound in full below, including click listeners, so each handler
            // refers to the item now shown.
            if (view == null)
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_history, parent, false);

            // Tapping a row opens the export screen for that entry's URL.
            view.setOnClickListener(v -> startActivity(ExportActivity.newIntent(HistoryActivity.this, item.getUrl())));

            ((TextView) view.findViewById(R.id.item_history_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.item_history_url)).setText(
                    String.format("%s  |  %s", DateTimeHelper.getReadableDate(item.getDate()), item.getUrl()));

            View moreButton = view.findViewById(R.id.item_history_more);
            moreButton.setOnClickListener(v -> HistoryActivity.this.onItemMenuClicked(moreButton, item));

            return view;
        }
    }

    private void onItemMenuClicked(View anchor, HistoryItem item) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(R.menu.menu_item_history);

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_item_history_delete:
                    // The row is not removed here; it disappears when the next history update
                    // event refills the list.
                    History.getInstance().deleteHistoryItem(getApplicationContext(), item);
                    break;
                case R.id.menu_item_history_share:
                    Utils.shareText(this, item.getUrl(), item.getTitle(), getString(R.string.share_link));
                    break;
                case R.id.menu_item_history_open_in_browser:
                    // The stored URL is opened as it is, without running findUrl again.
                    Utils.openUrlInBrowser(this, item.getUrl());
                    break;
                case R.id.menu_item_history_bookmark:
                    // Opens the bookmark form in create mode, prefilled with this entry's URL and
                    // title.
                    startActivity(CreateBookmarkActivity.newIntent(this, item.getUrl(), item.getTitle(), CreateBookmarkActivity.MODE_CREATE));
                // With no break above, control falls into this empty default, so nothing else
                // runs.
                default:
            }
            return true;
        });

        popupMenu.show();
    }

    @Subscribe
    public void updateUiData(OnHistoryUpdatedEvent event) {
        mHistory.clear();
        mHistory.addAll(event.history);
        updateEmptyView();
        mAdapter.notifyDataSetChanged();
    }
}
