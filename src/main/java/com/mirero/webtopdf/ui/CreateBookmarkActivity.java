/*
 * Adds a bookmark or edits one, depending on the mode passed in the intent. newIntent packs an
 * optional URL, an optional title and the mode, and onCreate fills the fields and labels from
 * them. The add button checks the URL and title, then either creates a new bookmark or updates the
 * one first stored under the preset URL and fetches the bookmarks again. The activity closes only
 * after a successful save.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtopdf.Bookmarks;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.Bookmark;

public class CreateBookmarkActivity extends AppCompatActivity {

    /**
     * The mode picks the screen title, the button label and whether saving creates or updates.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;

    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MODE = "extra_mode";

    private EditText mUrlEdit;
    private EditText mTitleEdit;

    private TextView mScreenTitle;

    private int mMode;
    /**
     * The URL the screen opened with; in edit mode it is the key used to find and replace the
     * stored bookmark, even if the user changes the URL field.
     */
    private String mInitialUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bookmark);

        // A missing mode extra falls back to create.
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_CREATE);
        mInitialUrl = getIntent().getStringExtra(EXTRA_URL);

        setScreenTitle();

        setTitleField();

        setUrlField();

        setAddButton();

        setCloseButton();
    }

    private void setScreenTitle() {
        int titleId = mMode == MODE_CREATE ? R.string.new_bookmark : R.string.edit_bookmark;
        mScreenTitle = findViewById(R.id.activity_create_bookmark_screen_title);
        mScreenTitle.setText(titleId);
    }

    private void setCloseButton() {
        findViewById(R.id.activity_new_bookmark_close).setOnClickListener(v -> finish());
    }

    private void setUrlField() {
        mUrlEdit = findViewById(R.id.activity_new_bookmark_url);

        // Null means no preset, so the field keeps its layout default.
        if (null != mInitialUrl) {
            mUrlEdit.setText(mInitialUrl);
        }
    }

    private void setTitleField() {
        mTitleEdit = findViewById(R.id.activity_new_bookmark_title);

        String initialTitle = getIntent().getStringExtra(EXTRA_TITLE);
        if (null != initialTitle) {
            mTitleEdit.setText(initialTitle);
        }
    }

    private void setAddButton() {
        Button btnAdd = findViewById(R.id.activity_new_bookmark_button_add);
        btnAdd.setText(mMode == MODE_CREATE ? R.string.add : R.string.save);
        btnAdd.setOnClickListener((v) -> {
            String urlText = mUrlEdit.getText().toString();

            if (TextUtils.isEmpty(urlText)) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
                return;
            }

            // findUrl returns null when no URL can be found in the typed text, and that is
            // rejected the same way as an empty field.
            String updatedUrl = Utils.findUrl(urlText);
            if (null == updatedUrl) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
                return;
            }

            String title = mTitleEdit.getText().toString();

            // An empty title also stops the save and keeps the screen open.
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
                return;
            }

            if (mMode == MODE_CREATE) {
                // A new bookmark gets the current time in milliseconds and false as its last
                // value.
                Bookmarks.getInstance().addBookmark(getApplicationContext(), new Bookmark(updatedUrl, title, System.currentTimeMillis(), false));
            } else {
                // The edit keeps the bookmark's pinned state.
                Bookmark initial = Bookmarks.getInstance().findItemByUrl(mInitialUrl);
                // If no bookmark matches the initial URL, the edit is saved as unpinned.
                boolean pinned = initial != null && initial.isPinned();
                // Old URL first, then the new one, so an edit that changes the URL still replaces
                // the entry found under the old URL.
                Bookmarks.getInstance().updateBookmark(getApplicationContext(), mInitialUrl, updatedUrl, title, pinned);
                // updateBookmark posts no event, so the lists showing bookmarks refresh from here.
                Bookmarks.getInstance().fetchBookmarks(getApplicationContext());
            }
            // Reached only after a save; each failed check returns earlier with a toast and leaves
            // the screen open.
            finish();
        });
    }

    /**
     * presetUrl and presetTitle may be null, as the bookmarks screen passes for a new bookmark;
     * the fields then stay empty.
     */
    public static Intent newIntent(Activity activity, String presetUrl, String presetTitle, int mode) {
        Intent intent = new Intent(activity, CreateBookmarkActivity.class);
        intent.putExtra(EXTRA_URL, presetUrl);
        intent.putExtra(EXTRA_TITLE, presetTitle);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

}
