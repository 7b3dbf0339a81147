/*
 * Lists saved bookmarks and lets the user open, pin, edit, share, delete or add them. The activity
 * registers on the EventBus in onCreate, then asks Bookmarks for its data. Data reaches the screen
 * only in updateUiData, which refills the list the adapter holds and toggles the empty view. Row
 * actions call Bookmarks or start other activities. Pin changes write through updateBookmark and
 * then fetch again, so the list is rebuilt from stored data rather than patched in place.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtopdf.Bookmarks;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.events.OnBookmarksUpdatedEvent;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookmarksActivity extends AppCompatActivity {

    /**
     * The adapter is built over this same list object, so updateUiData must clear and refill it
     * rather than assign a new list, or the adapter would keep showing the old one.
     */
    private List<Bookmark> mBookmarks = new ArrayList<>();

    private View mEmptyView;

    private ListView mList;

    private BookmarksAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before the fetch at the end of onCreate, so the handler is in place
        // when bookmark data is delivered.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_bookmarks);

        findViewById(R.id.activity_bookmarks_button_close)
                .setOnClickListener(v -> finish());

        setList();
        // Runs after setList, and with the list still empty, so the empty view starts out visible.
        setEmptyView();

        setAddButton();

        Bookmarks.getInstance().fetchBookmarks(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Unregisters so update events no longer reach this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new BookmarksAdapter(this, mBookmarks);
        mList = findViewById(R.id.activity_bookmarks_list);
        mList.setAdapter(mAdapter);
    }

    private void setAddButton() {
        findViewById(R.id.activity_bookmarks_add).setOnClickListener(v ->
                startActivity(CreateBookmarkActivity.newIntent(this, null, null, CreateBookmarkActivity.MODE_CREATE)));
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_bookmarks_empty_view);
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mBookmarks.size() > 0) {
            // INVISIBLE hides the empty view but keeps its space in the layout.
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, BookmarksActivity.class);
    }

    class BookmarksAdapter extends ArrayAdapter<Bookmark> {

        BookmarksAdapter(Activity activity, List<Bookmark> data) {
            super(activity.getApplicationContext(), 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads from mBookmarks, the same list the adapter was given, so the position indexes
            // match.
            Bookmark item = mBookmarks.get(position);

            View view = convertView;
            // A recycled row is reused as it is; every listener below is set again on each bind,
            // so it captures this position's item and not the one the row showed before.
            if (view == null)
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_bookmark, parent, false);

            view.setOnClickListener(v -> startActivity(ExportActivity.newIntent(BookmarksActivity.this, item.getUrl())));

            ((TextView) view.findViewById(R.id.item_bookmark_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.item_bookmark_url)).setText(item.getUrl());

            ImageButton btnPin = view.findViewById(R.id.item_bookmark_pin_button);
            btnPin.setImageResource(item.isPinned()? R.drawable.ic_pin : R.drawable.ic_pin_inactive);
            // Flips the pinned flag on the shown item and then saves it, so the icon changes only
            // after the refetch rebinds the row.
            btnPin.setOnClickListener(v -> {
                if(item.isPinned()) {
                    item.setPinned(false);
                    updateBookmark(item);
                } else {
                    item.setPinned(true);
                    updateBookmark(item);
                }
            });

            View moreButton = view.findViewById(R.id.item_bookmark_more);
            moreButton.setOnClickListener(v -> BookmarksActivity.this.onItemMenuClicked(moreButton, item));

            return view;
        }
    }

    private void onItemMenuClicked(View anchor, Bookmark item) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(R.menu.menu_item_bookmark);

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_item_bookmark_delete:
                    Bookmarks.getInstance().deleteBookmark(getApplicationContext(), item);
                    break;
                case R.id.menu_item_bookmark_edit:
                    // The current URL is passed in edit mode because CreateBookmarkActivity uses
                    // it to find the stored bookmark it replaces.
                    startActivity(CreateBookmarkActivity.newIntent(this, item.getUrl(), item.getTitle(), CreateBookmarkActivity.MODE_EDIT));
                    break;
                case R.id.menu_item_bookmark_share:
                    Utils.shareText(this, item.getUrl(), item.getTitle(), getString(R.string.share_link));
                    break;
                case R.id.menu_item_bookmark_open_in_browser:
                    // The stored URL goes through findUrl again before it is opened in the
                    // browser.
                    Utils.openUrlInBrowser(this, Utils.findUrl(item.getUrl()));
                    break;
                default:
            }
            return true;
        });

        popupMenu.show();
    }

    private void updateBookmark(Bookmark newItem) {
        // The same URL is passed as both old and new, so the entry keeps its key and only the
        // title and pinned state are written; the fetch that follows brings the change back to the
        // list.
        Bookmarks.getInstance().updateBookmark(getApplicationContext(), newItem.getUrl(), newItem.getUrl(), newItem.getTitle(), newItem.isPinned());
        Bookmarks.getInstance().fetchBookmarks(getApplicationContext());
    }

    @Subscribe
    public void updateUiData(OnBookmarksUpdatedEvent event) {
        mBookmarks.clear();
        mBookmarks.addAll(event.bookmarks);
        updateEmptyView();
        mAdapter.notifyDataSetChanged();
    }
}
