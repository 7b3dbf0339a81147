/*
 * Main screen where a web address is typed, pasted from the clipboard or received as shared text,
 * then checked and handed to ExportActivity. onCreate wires the buttons and the address field,
 * then fills the field from an EXTRA_TEXT extra, which newIntent adds when it is given a link. The
 * activity listens on the default EventBus from onCreate to onDestroy, and each
 * OnBookmarksUpdatedEvent rebuilds the row of pinned bookmarks. onCreate also asks Bookmarks to
 * fetch, and the pinned row stays empty until such an event arrives. The overflow menu and side
 * buttons open store listings, settings, history, bookmarks, the save-later list, the save folder
 * and the coach help screen.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtopdf.AdsHelper;
import com.mirero.webtopdf.Bookmarks;
import com.mirero.webtopdf.Constants;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.events.OnBookmarksUpdatedEvent;
import com.mirero.webtopdf.helpers.RatingDialogHelper;
import com.mirero.webtopdf.helpers.StorageHelper;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.Bookmark;
import com.mirero.webtopdf.ui.browser.BrowserActivity;
import com.mirero.webtopdf.ui.preferences.PreferencesActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    /**
     * mClearButton and mGoButton are toggled by the TextWatcher in setUrlEdit, so both must be
     * assigned before the field's text first changes.
     */
    private View mClearButton;
    private View mGoButton;
    private EditText mUrlEdit;
    /**
     * Holds one inflated row per pinned bookmark; it is emptied and refilled on every bookmarks
     * event.
     */
    private LinearLayout mPinnedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        // The coach screen appears on the first launch only. The flag is written right after
        // starting it, so leaving the coach early still counts as shown.
        boolean coachShown = PreferenceManager.
                getDefaultSharedPreferences(this).
                getBoolean(Constants.PREF_COACH_MAIN_SHOWN, false);
        if (!coachShown) {
            startActivity(CoachActivity.newIntent(this, R.layout.content_coach_main));
            PreferenceManager.
                    getDefaultSharedPreferences(this).
                    edit().
                    putBoolean(Constants.PREF_COACH_MAIN_SHOWN, true).
                    apply();
        }

        // Order matters: setUrlEdit installs a watcher that uses mClearButton and mGoButton, and
        // the shared text below is set only after all setters have run, so the watcher's first
        // call finds both assigned.
        setClearButton();
        setFolderButton();
        setUrlEdit();
        setGoButton();
        setClipboardButton();
        setBookmarksButton();
        setMoreButton();
        setSaveLaterButton();
        setPinnedLayout();

        findViewById(R.id.btn_ads_free).setOnClickListener(v -> onAdsFreeVersionClicked());

        // Shared text is copied as is, and it is checked only on submit. A launch without the
        // extra leaves the field empty.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT) && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            mUrlEdit.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        // Pinned bookmarks appear only once an OnBookmarksUpdatedEvent reaches updateUiData, which
        // needs setPinnedLayout above to have run.
        Bookmarks.getInstance().fetchBookmarks(getApplicationContext());

    }

    private void onAdsFreeVersionClicked() {
        // The market: URI targets a store app. When no app can handle it,
        // ActivityNotFoundException sends the same listing to a web browser instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mirero.webtopdf_pro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirero.webtopdf_pro")));
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Opens the same coach layout as the first launch, but it neither reads nor changes the shown
     * flag.
     */
    private void showCoachScreen() {
        startActivity(CoachActivity.newIntent(this, R.layout.content_coach_main));


    }

    private void setClearButton() {
        mClearButton = findViewById(R.id.activity_main_button_clear);
        // Emptying the field fires the watcher, which hides this button and the go button.
        mClearButton.setOnClickListener(v -> mUrlEdit.setText(""));
    }

    private void setPinnedLayout() {
        mPinnedLayout = findViewById(R.id.activity_main_pinned_layout);
    }

    private void setFolderButton() {
        findViewById(R.id.activity_main_open_folder).setOnClickListener(v -> onFolderButtonPressed());
    }

    private void setSaveLaterButton() {
        findViewById(R.id.activity_main_save_later).setOnClickListener(v -> startActivity(SaveLaterActivity.newIntent(this)));
    }

    private void setBookmarksButton() {
        findViewById(R.id.activity_main_bookmarks).setOnClickListener(v -> startActivity(BookmarksActivity.newIntent(this)));
    }

    private void setMoreButton() {
        // A new PopupMenu is built on each press and anchored to the pressed view. Every item
        // returns true, so each click counts as handled.
        findViewById(R.id.activity_main_more).setOnClickListener(v -> {
            PopupMenu optionsMenu = new PopupMenu(MainActivity.this, v);
            optionsMenu.inflate(R.menu.menu_activity_main);
            optionsMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_activity_main_photo_editor:
                        // Store links try the market: scheme first and fall back to the https
                        // store page when no app handles it, as onAdsFreeVersionClicked does.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mirero.photo_baby")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirero.photo_baby")));
                        }
                        break;
                    case R.id.menu_activity_main_settings:
                        startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
                        break;
                    case R.id.menu_activity_main_ads_free:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mirero.webtopdf_pro")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirero.webtopdf_pro")));
                        }
                        break;
                    case R.id.menu_activity_main_rate:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mirero.webtopdf")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirero.webtopdf")));
                        }
                        break;
                    case R.id.menu_activity_main_feedback:
                        Utils.sendFeedback(MainActivity.this);
                        break;
                    case R.id.menu_activity_main_help:
                        showCoachScreen();
                        break;
                    case R.id.menu_activity_main_history:
                        startActivity(HistoryActivity.newIntent(this));
                        break;
                }
                return true;
            });
            optionsMenu.show();
        });

    }


    /**
     * When externalStorageIsNotFine returns true, the method returns and the browser is not opened.
     * After a granted permission, onRequestPermissionsResult calls this again.
     */
    private void onFolderButtonPressed() {
        if (StorageHelper.externalStorageIsNotFine(this)) {
            return;
        }

        // The browser opens at the root save folder from StorageHelper.
        startActivity(BrowserActivity.newIntent(this, StorageHelper.getRootSaveContentFolder()));
    }

    private void setClipboardButton() {
        findViewById(R.id.button_clipboard).setOnClickListener(v -> {
            // A null result covers three cases: no clipboard service, no clip, or a clip without
            // text. Each one shows the same toast.
            String clippedText = getClippedText();
            if (clippedText == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.clipboard_is_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            mUrlEdit.setText(clippedText);
            // Puts the cursor after the last character, for example at index 18 for an
            // 18-character link.
            mUrlEdit.setSelection(mUrlEdit.getText().length());

        });

    }

    private void setGoButton() {
        mGoButton = findViewById(R.id.button_go);
        mGoButton.setOnClickListener(v -> onUrlSubmit());

    }

    /**
     * Shared by the go button and the keyboard's Go action. The raw field text is passed on, not
     * anything Utils.findUrl extracted, so findUrl only decides whether the text is accepted.
     */
    private void onUrlSubmit() {
        String editText = mUrlEdit.getText().toString();

        // Empty text is caught first so that it gets its own message rather than the
        // invalid-address one.
        if (editText.length() == 0) {
            Toast.makeText(this, getString(R.string.enter_web_address), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Utils.findUrl(editText) == null) {
            Toast.makeText(this, getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
            return;
        }

        startActivity(ExportActivity.newIntent(this, editText));
    }


    private void setUrlEdit() {
        mUrlEdit = findViewById(R.id.edit_url);
        mUrlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button becomes INVISIBLE and keeps its space, while the go button
                // becomes GONE and frees it, so only the go button's space collapses when the
                // field empties.
                if (s.length() > 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                    mGoButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.INVISIBLE);
                    mGoButton.setVisibility(View.GONE);
                }
            }
        });

        // Only the Go action submits. Returning false leaves every action unconsumed, so the
        // default editor handling still runs afterwards.
        mUrlEdit.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onUrlSubmit();
            }
            return false;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including returns from the screens launched here, not only on
        // creation.
        AdsHelper.getInstance().loadAd(this);
        RatingDialogHelper.onTriger(this);

    }

    /**
     * Returns the text of the clipboard's first item, or null when there is no usable text.
     */
    public String getClippedText() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) {
            return null;
        }
        if (cm.getPrimaryClip() == null) {
            return null;
        }
        // Clips without text (e.g. images or URIs) count as empty
        CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
        if (text == null) {
            return null;
        }
        return text.toString();
    }

    /**
     * NEW_TASK with CLEAR_TASK ends the existing task, so this activity starts as the only one in
     * a fresh task. A null link adds no extra, and onCreate then leaves the field empty.
     */
    public static Intent newIntent(Activity activity, String link) {
        Intent intent = new Intent(activity, MainActivity.class);

        if (link != null) {
            intent.putExtra(Intent.EXTRA_TEXT, link);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked and requestCode is not compared, so any request whose
        // first permission is granted reruns the folder path.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onFolderButtonPressed();
        }
    }

    @Subscribe
    public void updateUiData(OnBookmarksUpdatedEvent event) {
        // Clearing first keeps repeated events from stacking duplicate rows. A bookmark list with
        // no pinned entries, or an empty one, leaves the layout empty.
        mPinnedLayout.removeAllViews();
        for (Bookmark bookmark : event.bookmarks) {
            if (bookmark.isPinned()) {
                addPinned(bookmark);
            }
        }
    }

    private void addPinned(Bookmark bookmark) {
        // Inflated without a parent, so layout attributes on the item's root are not applied, and
        // addView gives it LinearLayout's default params.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_pinned, null);
        // The click captures this bookmark, so each row exports its own URL.
        view.setOnClickListener(v -> startActivity(ExportActivity.newIntent(this, bookmark.getUrl())));

        TextView title = view.findViewById(R.id.item_pinned_title);
        title.setText(bookmark.getTitle());

        TextView url = view.findViewById(R.id.item_pinned_url);
        url.setText(bookmark.getUrl());

        mPinnedLayout.addView(view);
    }
}
