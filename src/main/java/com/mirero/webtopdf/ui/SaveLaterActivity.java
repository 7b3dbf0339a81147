/*
 * Lists pages saved for later, with an icon showing whether each one is saved yet, and opens an
 * entry in ExportActivity along with its position and the list size. The activity keeps one list
 * that the adapter also reads. Each OnSaveLaterListUpdatedEvent replaces that list's contents and
 * refreshes the empty view, the delete-saved button and the rows. Deletions go through
 * SaveLaterList and show here only through that event. An OnPagerClickEvent asks for the previous
 * or next entry, which opens the same way as a tapped row.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.SaveLaterList;
import com.mirero.webtopdf.events.OnPagerClickEvent;
import com.mirero.webtopdf.events.OnSaveLaterListUpdatedEvent;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SaveLaterActivity extends AppCompatActivity {

    /**
     * This is the same instance the adapter holds, so it is changed in place (cleared and
     * refilled), never reassigned.
     */
    private List<SaveLaterItem> mSaveLaterList = new ArrayList<>();

    private ListView mList;
    private View mEmptyView;

    private SaveLaterListAdapter mAdapter;
    private View mDeleteSavedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from here until onDestroy. Until an update event arrives, the list stays
        // empty.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_save_later);
        findViewById(R.id.activity_save_later_button_close).setOnClickListener(v -> finish());

        // setList must run before any update arrives, because updateUi calls mAdapter. The two
        // visibility setters read the still-empty list, so the empty view starts visible and the
        // delete-saved button starts hidden.
        setList();
        setEmptyView();
        setMoreButton();
        setDeleteSavedButton();

        SaveLaterList.getInstance().fetchSaveLaterList(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new SaveLaterListAdapter(this, mSaveLaterList);
        mList = findViewById(R.id.activity_save_later_list);
        mList.setAdapter(mAdapter);

    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_save_later_empty_view);
        updateEmptyView();

    }

    private void setDeleteSavedButton() {
        mDeleteSavedButton = findViewById(R.id.activity_save_later_delete_saved);
        mDeleteSavedButton.setOnClickListener(v -> SaveLaterList.getInstance().deleteAllSaved(getApplicationContext()));
        updateDeleteSavedButtonVisibility();
    }

    private void updateDeleteSavedButtonVisibility() {
        // Both conditions are needed. hasSaved comes from SaveLaterList, while an empty local list
        // hides the button even if hasSaved reports true.
        if (!mSaveLaterList.isEmpty() && SaveLaterList.getInstance().hasSaved()) {
            mDeleteSavedButton.setVisibility(View.VISIBLE);
        } else {
            mDeleteSavedButton.setVisibility(View.GONE);
        }
    }

    private void setMoreButton() {
        findViewById(R.id.activity_save_later_button_more).setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.inflate(R.menu.menu_activity_save_later);
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_save_later_delete_all:
                        // Only the delete-all item is handled, and the list refreshes when the
                        // next update event arrives.
                        SaveLaterList.getInstance().deleteAll(getApplicationContext());
                        break;
                }
                return true;
            });
            popupMenu.show();
        });

    }

    private void updateEmptyView() {

        if (mSaveLaterList.size() > 0) {
            // INVISIBLE keeps the empty view's space in the layout while it is hidden.
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SaveLaterActivity.class);
    }

    private void openListItem(String url, int position) {
        // Passes the entry's position and the current list size along with its URL.
        // onPagerClickEvent later resolves neighbours against this same list.
        startActivity(ExportActivity.newIntent(this, url, mSaveLaterList.size(), position));
    }

    private void onItemMenuClicked(View view, final SaveLaterItem item) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.menu_item_save_later);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_item_save_later_share:
                    Utils.shareText(this, item.getUrl(), item.getTitle(), getString(R.string.share_link));
                    break;
                case R.id.menu_item_save_later_open_in_browser:
                    Utils.openUrlInBrowser(this, item.getUrl());
                    break;
                case R.id.menu_item_save_later_bookmark:
                    // Opens bookmark creation in create mode, prefilled with the item's URL and
                    // title.
                    startActivity(CreateBookmarkActivity.newIntent(this, item.getUrl(), item.getTitle(), CreateBookmarkActivity.MODE_CREATE));
                    break;
                case R.id.menu_item_save_later_delete:
                    // The item leaves the list only when the following update event rebuilds it.
                    SaveLaterList.getInstance().deleteItem(getApplicationContext(), item);
            }
            return true;
        });
        popupMenu.show();
    }

    @Subscribe
    public void updateUi(OnSaveLaterListUpdatedEvent event) {
        // Replacing the contents in place keeps the adapter bound to the same list.
        // notifyDataSetChanged comes last, so the rows redraw after the visibility updates have
        // used the new size.
        mSaveLaterList.clear();
        mSaveLaterList.addAll(event.saveLaterItems);
        updateEmptyView();
        updateDeleteSavedButtonVisibility();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onPagerClickEvent(OnPagerClickEvent event) {
        // Both actions are ignored at the list's first or last position, so for a size of 3,
        // position 2 with ACTION_NEXT does nothing.
        int clickedPosition = event.position;
        int action = event.action;
        // Open the previous item
        if (action == OnPagerClickEvent.ACTION_PREV) {
            if (clickedPosition != 0) {
                int targetPosition = clickedPosition - 1;
                openListItem(mSaveLaterList.get(targetPosition).getUrl(), targetPosition);

            }
        }

        // Open the next item
        if (action == OnPagerClickEvent.ACTION_NEXT) {
            if (clickedPosition < mSaveLaterList.size() - 1) {
                int targetPosition = clickedPosition + 1;
                openListItem(mSaveLaterList.get(targetPosition).getUrl(), targetPosition);
            }
        }

    }

    class SaveLaterListAdapter extends ArrayAdapter<SaveLaterItem> {

        SaveLaterListAdapter(Activity activity, List<SaveLaterItem> items) {
            // Resource id 0 is never used, because getView inflates item_save_later itself.
            super(activity.getApplicationContext(), 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the activity's list directly, which is the same list the adapter holds.
            final SaveLaterItem item = mSaveLaterList.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_save_later, parent, false);
            }

            // Listeners are set on every bind, because recycled rows would otherwise keep the
            // previous item's URL and position.
            convertView.setOnClickListener(view -> openListItem(item.getUrl(), position));

            TextView title = convertView.findViewById(R.id.item_save_later_title);
            TextView url = convertView.findViewById(R.id.item_save_later_url);
            ImageView icon = convertView.findViewById(R.id.item_save_later_ic);

            // With no title, the URL is used as the title and the URL line is hidden; a recycled
            // row's URL line is shown again for a titled item.
            if (item.getTitle() != null) {
                title.setText(item.getTitle());
                url.setText(item.getUrl());
                url.setVisibility(View.VISIBLE);
            } else {
                title.setText(item.getUrl());
                url.setVisibility(View.GONE);
            }

            // Both branches set the icon, so a recycled row never shows the previous item's state.
            if (item.isSaved()) {
                icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_check));
            }else {
                icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_download));
            }

            View more = convertView.findViewById(R.id.item_save_later_more);

            // The menu is anchored to the more view and acts on the item bound here.
            more.setOnClickListener(v -> onItemMenuClicked(more, item));

            return convertView;
        }
    }
}
