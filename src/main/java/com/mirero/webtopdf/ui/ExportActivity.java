/*
 * Shows a web page (or a local file) in a WebView and exports it as a content file that can be
 * saved, shared or uploaded to Drive. The page arrives through the launching intent as shared text
 * or a file URI, and each page start updates the current URL, bookmark icon and history entry. An
 * optional clean view pulls the page HTML through JavaScript, reduces it to an article in a
 * background task, styles it and shows it in a second WebView. Export always takes whichever
 * WebView is showing, and saving can pause for a storage permission or for a folder picker before
 * the progress bar is hidden. EventBus delivers bookmark and Drive sign-in changes, and pager taps
 * go out through it so a list screen can open the neighbouring item.
 */
package com.mirero.webtopdf.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.mirero.webtopdf.AdsHelper;
import com.mirero.webtopdf.ArticleFinder;
import com.mirero.webtopdf.Bookmarks;
import com.mirero.webtopdf.Constants;
import com.mirero.webtopdf.ContentExporter;
import com.mirero.webtopdf.History;
import com.mirero.webtopdf.OnContentFileSaved;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.ViewSettings;
import com.mirero.webtopdf.events.OnBookmarksUpdatedEvent;
import com.mirero.webtopdf.events.OnContentSavedEvent;
import com.mirero.webtopdf.events.OnDriveSignInChanged;
import com.mirero.webtopdf.events.OnPagerClickEvent;
import com.mirero.webtopdf.helpers.DriveHelper;
import com.mirero.webtopdf.helpers.RatingDialogHelper;
import com.mirero.webtopdf.helpers.StorageHelper;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.services.ForegroundService;
import com.mirero.webtopdf.ui.browser.BrowserActivity;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.nodes.Document;

public class ExportActivity extends AppCompatActivity {

    public static final String MIME_PDF = Constants.MIME_MY_CONTENT;
    public static final String EXTRA_LIST_COUNT = "extra_list_count";
    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    private static final String STATE_CLEAN_WEB_VIEW = "state_clean_web_view";
    public static final int REQUEST_CODE_SELECT_FOLDER = 232;
    private ImageButton mBookmarkButton;
    private ImageButton mUploadButton;
    private TextView mTitleTextView;
    private View mExportSave;
    private WebView mWebViewOrigin;
    private SwitchCompat mCleanViewSwitch;
    private WebView mWebViewClean;
    private String mUrl;
    private boolean mIsLoadingImages;
    private View mShareButton;
    private View mPdfSaveProgressBar;
    private ProgressBar mProgressClean;
    private CleanTask mCleanTask;
    private ProgressBar mUrlLoadProgressBar;
    private TextView mUrlTextView;
    private String mTitle;
    private File mLastFileSaved;
    private String mInitialUrl;
    private int mListCount;
    private int mListPosition;
    /**
     * Drives the page-load bar from WebView progress and pushes each non-empty page title into the
     * title view and the history entry.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the load is complete and the bar is hidden; any lower value shows it with
            // that progress.
            if (newProgress == 100) {
                mUrlLoadProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mUrlLoadProgressBar.setVisibility(View.VISIBLE);
                mUrlLoadProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                updateTitle(title);
            }
        }
    };
    /**
     * These codes mark which action waits for a storage permission; CODE_ACTION_FOLDER is left
     * unassigned and so holds 0, which keeps it apart from 1 and from the -1 meaning none.
     */
    private static int CODE_ACTION_SAVE = 1;
    private static int CODE_ACTION_FOLDER;
    private boolean mIsCleanView = false;
    /**
     * Set when storage isn't ready so onRequestPermissionsResult can rerun the same action once
     * permission is granted.
     */
    private int mActionBeforePermissionRequest = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        EventBus.getDefault().register(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read before the WebViews are set up, because both of them use it to decide whether
        // images load.
        mIsLoadingImages = sharedPref.getBoolean(Constants.PREF_LOAD_IMAGES, true);
        setMoreButton();
        setWebViewOrigin();
        setWebViewClean();
        setCloseButton();
        setCleanViewSwitch();
        setDriveButton();
        setSaveButton();
        setShareButton();
        setFolderButton();
        setCleanProgress();
        setBookmarkButton();
        setPager();
        // These views must be bound before processIntent runs, since loadUrl writes into
        // mUrlTextView.
        mPdfSaveProgressBar = findViewById(R.id.activity_export_save_progress);
        mUrlTextView = findViewById(R.id.activity_export_url_text_view);
        mTitleTextView = findViewById(R.id.title_text_view);
        setLoadProgress();

        // On recreation the page comes back through onRestoreInstanceState, so the intent is only
        // processed on a fresh start.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }

        // The coach screen shows only the first time; the flag is stored as soon as it is opened.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_COACH_EXPORT_SHOWN, false)) {
            showCoachScreen();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Constants.PREF_COACH_EXPORT_SHOWN, true).apply();
        }
    }

    private void setPager() {
        // Both extras fall back to -1 when newIntent was given null, and with either one missing
        // the pager stays hidden.
        mListCount = getIntent().getIntExtra(EXTRA_LIST_COUNT, -1);
        mListPosition = getIntent().getIntExtra(EXTRA_LIST_POSITION, -1);

        // A list of a single item has nothing to page through.
        if (mListCount == 1) {
            return;
        }

        if (mListCount != -1 && mListPosition != -1) {
            findViewById(R.id.activity_export_pager).setVisibility(View.VISIBLE);
            View prev = findViewById(R.id.activity_export_pager_prev);
            View next = findViewById(R.id.activity_export_pager_next);
            TextView pagerText = findViewById(R.id.activity_export_pager_text);

            // Example: position 0 of 3 disables and dims prev, enables next, and shows "1 / 3";
            // position 2 of 3 does the reverse on next.
            if (mListPosition == 0) {
                prev.setEnabled(false);
                prev.setAlpha(0.3F);
            } else {
                prev.setVisibility(View.VISIBLE);
                prev.setOnClickListener(view -> postPagerEvent(OnPagerClickEvent.ACTION_PREV));
            }

            if (mListPosition < mListCount - 1) {
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(view -> postPagerEvent(OnPagerClickEvent.ACTION_NEXT));
            } else {
                next.setEnabled(false);
                next.setAlpha(0.3F);
            }
            pagerText.setText(mListPosition + 1 + " / " + mListCount);
        }
    }

    private void postPagerEvent(int value) {
        // The activity closes first and the event carries its position and direction, so whoever
        // receives it can open the neighbouring item.
        finish();
        EventBus.getDefault().post(new OnPagerClickEvent(mListPosition, value));
    }

    private void setLoadProgress() {
        mUrlLoadProgressBar = findViewById(R.id.activity_export_progress_bar);
        // Before Lollipop the progress drawables are tinted white by hand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUrlLoadProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            mUrlLoadProgressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCleanProgress() {
        mProgressClean = findViewById(R.id.activity_export_progress_clean);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mProgressClean.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setFolderButton() {
        findViewById(R.id.activity_export_button_open_folder).setOnClickListener(view -> onFolderButtonClick());
    }

    private void setBookmarkButton() {
        mBookmarkButton = findViewById(R.id.activity_export_button_bookmark);
        mBookmarkButton.setOnClickListener(view -> {
            // mIsBookmarked comes from the last updateBookmarkButtonState, so a tap either opens
            // the create screen or deletes the bookmark for the current URL.
            if (!mIsBookmarked) {
                startActivity(CreateBookmarkActivity.newIntent(this, mUrl, mTitle, CreateBookmarkActivity.MODE_CREATE));
            } else {
                Bookmarks.getInstance().deleteBookmark(getApplicationContext(), mUrl);
            }
        });
    }

    private void updateBookmarkButtonState() {
        // Also called when an OnBookmarksUpdatedEvent arrives, so the icon follows changes made on
        // other screens.
        mIsBookmarked = Bookmarks.getInstance().isBookmarked(mUrl);
        mBookmarkButton.setImageResource(mIsBookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);
    }

    /**
     * Cached bookmark state of mUrl that the bookmark button acts on.
     */
    private boolean mIsBookmarked;

    private void onFolderButtonClick() {
        // When storage isn't usable the request is only recorded; the folder browser opens later
        // from onRequestPermissionsResult.
        if (StorageHelper.externalStorageIsNotFine(this)) {
            mActionBeforePermissionRequest = CODE_ACTION_FOLDER;
        } else {
            startActivity(BrowserActivity.newIntent(this, StorageHelper.getRootSaveContentFolder()));
        }
    }

    private void showCoachScreen() {
        startActivity(CoachActivity.newIntent(this, R.layout.content_coach_export));
    }

    private void setMoreButton() {
        findViewById(R.id.activity_export_button_more).setOnClickListener(view -> {
            PopupMenu myPopupMenu = new PopupMenu(ExportActivity.this, view);
            myPopupMenu.inflate(R.menu.menu_activity_export);
            // Going back is offered only while the original WebView has history.
            myPopupMenu.getMenu().findItem(R.id.menu_export_go_to_prev).setEnabled(mWebViewOrigin.canGoBack());

            myPopupMenu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.menu_export_reload:
                        // Reload goes through loadUrl, so it also drops any clean view.
                        loadUrl(mUrl);
                        break;
                    case R.id.menu_export_help:
                        showCoachScreen();
                        break;
                    case R.id.menu_export_go_to_prev:
                        goToPrev();
                        break;
                    default:
                        break;
                }
                return true;
            });
            myPopupMenu.show();
        });
    }

    private void setShareButton() {
        mShareButton = findViewById(R.id.activity_export_share_button);

        // The PDF is shared once the export has written it.
        mShareButton.setOnClickListener(view -> AdsHelper.getInstance().showAd(this, () ->
                savePdf(pdfFile -> {
                    sendFile(ExportActivity.this, pdfFile, MIME_PDF, "Export");
                    postPdfSavedEvent();
                })));
    }

    private void setSaveButton() {
        mExportSave = findViewById(R.id.activity_export_save_button);
        mExportSave.setOnClickListener(view -> onSaveButtonPressed());
    }

    private void saveToGoogleDrive(@NonNull File file) {
        if (DriveHelper.instance(getApplicationContext()).isSignedIn()) {
            startService(ForegroundService.newIntent(this, file));
        }
    }

    private void addToHistory() {
        History.getInstance().updateOrInsertHistoryItem(getApplicationContext(), new HistoryItem(mUrl, mTitle, System.currentTimeMillis()));
    }

    /**
     * After the ad, the export writes the file, saveFile copies it to the save folder, and then
     * either a folder picker opens or the progress bar is hidden at once.
     */
    private void onSaveButtonPressed() {
        if (StorageHelper.externalStorageIsNotFine(this)) {
            mActionBeforePermissionRequest = CODE_ACTION_SAVE;
        } else {
            // The progress bar stays up until the export ends, or until the folder picker returns
            // when one is used.
            mPdfSaveProgressBar.setVisibility(View.VISIBLE);
            AdsHelper.getInstance().showAd(this, () ->
                    savePdf(file -> {
                        saveFile(file);
                        // A failed copy to the save folder is told, and nothing else follows.
                        if (mLastFileSaved == null) {
                            hideSaveProgressBar();
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // With the ask-folder preference on (the default), the file is moved later
                        // in onActivityResult, where the bar is also hidden.
                        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_ASK_FOLDER_TO_SAVE, true)) {
                            startActivityForResult(BrowserActivity.newIntent(this, true, StorageHelper.getRootSaveContentFolder(), file), REQUEST_CODE_SELECT_FOLDER);
                        } else {
                            hideSaveProgressBar();
                        }

                        postPdfSavedEvent();
                        Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        // Drive upload starts only when a user is signed in, and runs in a
                        // foreground service.
                        saveToGoogleDrive(file);
                    }));
        }
    }

    private void hideSaveProgressBar() {
        mPdfSaveProgressBar.setVisibility(View.GONE);
    }

    private void postPdfSavedEvent() {
        // The event carries mInitialUrl, the address the screen was opened with, not the page the
        // user may have navigated to since.
        EventBus.getDefault().post(new OnContentSavedEvent(getApplicationContext(), mInitialUrl));
    }

    private void setCleanViewSwitch() {
        mCleanViewSwitch = findViewById(R.id.activity_export_clean_view_switch);
        mCleanViewSwitch.setChecked(mIsCleanView);
        mCleanViewSwitch.setOnClickListener(view -> onCleanViewTapped());
    }

    private void setDriveButton() {
        mUploadButton = findViewById(R.id.activity_export_upload_button);
        updateDriveButtonState();

        // A tap signs out when signed in and otherwise starts sign-in, whose result comes back in
        // onActivityResult; the icon changes when OnDriveSignInChanged arrives.
        mUploadButton.setOnClickListener(view -> {
            if (DriveHelper.instance(getApplicationContext()).isSignedIn()) {
                DriveHelper.instance(getApplicationContext()).signOut(getApplicationContext());
                updateBookmarkButtonState();
            } else {
                DriveHelper.instance(getApplicationContext()).requestSignIn(this);
            }
        });
    }

    private void updateDriveButtonState() {
        mUploadButton.setImageResource(DriveHelper.instance(getApplicationContext()).isSignedIn() ? R.drawable.ic_cloud_upload : R.drawable.ic_cloud_off);
    }

    private void setCloseButton() {
        findViewById(R.id.activity_export_button_close).setOnClickListener(view -> {
            // As the root of its task, the screen opens MainActivity rather than finishing, so
            // closing never leaves an empty task.
            if (isTaskRoot()) {
                startActivity(MainActivity.newIntent(this, null));
            } else {
                finish();
            }
        });
    }

    private void onCleanViewTapped() {
        // The switch has already toggled when the click arrives, so its checked state is the new
        // mode.
        mIsCleanView = mCleanViewSwitch.isChecked();
        if (mIsCleanView) {
            mProgressClean.setVisibility(View.VISIBLE);

            // The HTML comes from the live page through JavaScript, is cleaned in a CleanTask, and
            // the result or a failure comes back here on the main thread.
            getFetchedByWebViewHtml(new OnStringListener() {
                @Override
                public void onStringFetched(final Document document) {
                    final String baseUrl = getBaseUrl();
                    mProgressClean.setVisibility(View.INVISIBLE);
                    mWebViewClean.setVisibility(View.VISIBLE);
                    mWebViewClean.loadDataWithBaseURL(baseUrl, document.toString(), "text/html", StandardCharsets.UTF_8.name(), "");
                }

                @Override
                public void onStringFailed(int type) {
                    // On failure the switch is turned back off along with the clean view.
                    hideCleanView();
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_clean), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            hideCleanView();
        }
    }

    private void goToPrev() {
        if (mWebViewOrigin.canGoBack()) {
            WebBackForwardList backForwardList = mWebViewOrigin.copyBackForwardList();
            int currentIndex = backForwardList.getCurrentIndex();

            // Example: with history [A, B] and B current, index 1 gives A, so mUrl and the
            // bookmark icon match the page being returned to before the load begins.
            if (currentIndex > 0) {
                String backUrl = backForwardList.getItemAtIndex(currentIndex - 1).getUrl();

                updateUrl(backUrl);
            }
            mWebViewOrigin.goBack();
            // The clean content belongs to the page being left, so it is dropped.
            hideCleanView();
        }
    }

    private void updateUrl(String url) {
        // Every URL change goes through here so the bookmark icon stays in step with mUrl.
        mUrl = url;
        updateBookmarkButtonState();
    }

    private void setWebViewAgent(@NonNull WebView webView) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isLoadingDesktopVersion = sharedPref.getBoolean(Constants.PREF_REQUEST_DESKTOP, false);

        webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
    }

    private void setWebViewOrigin() {
        mWebViewOrigin = findViewById(R.id.activity_export_web_view_origin);
        mWebViewOrigin.getSettings().setLoadsImagesAutomatically(mIsLoadingImages);
        mWebViewOrigin.getSettings().setDomStorageEnabled(true);

        // Each new page start updates the URL, address text and history; an SSL error shows a
        // warning and still records the page in history.
        mWebViewOrigin.setWebViewClient(new WebViewClient() {
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onNewUrlStarted(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Toast.makeText(getApplicationContext(), ExportActivity.this.getString(R.string.certificate_problem), Toast.LENGTH_LONG).show();
                addToHistory();
            }
        });
        mWebViewOrigin.setWebChromeClient(mWebChromeClient);

        // JavaScript must be on, because the clean view reads the page HTML through
        // evaluateJavascript.
        mWebViewOrigin.getSettings().setJavaScriptEnabled(true);
        mWebViewOrigin.getSettings().setBuiltInZoomControls(true);
        mWebViewOrigin.getSettings().setDisplayZoomControls(false);
    }

    private void setWebViewClean() {
        mWebViewClean = findViewById(R.id.activity_export_web_view_clean);
        mWebViewClean.getSettings().setLoadsImagesAutomatically(mIsLoadingImages);
        mWebViewClean.getSettings().setJavaScriptEnabled(true);

        // Link taps in the clean view open in the original WebView through loadUrl, which also
        // hides the clean view; each API level handles them in its own overload.
        mWebViewClean.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    loadUrl(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadUrl(request.getUrl().toString());
                }
                // Returning true keeps the clean view from navigating on its own.
                return true;
            }
        });
    }

    private void updateTitle(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
        // The history item for the current URL gets the new title.
        History.getInstance().updateHistoryTitle(this, mUrl, title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsHelper.getInstance().loadAd(this);
        RatingDialogHelper.onTriger(this);
    }

    private String getBaseUrl() {
        String baseUrl = "";
        try {
            baseUrl = "http://" + new URL(mUrl).getHost();
        } catch (MalformedURLException ignored) {
        }
        return baseUrl;
    }

    private void processIntent(Intent intent) {
        // A local file (an imported MHT) is shown as it is, with its file URL as the address.
        if (intent.getData() != null) {
            updateUrl(intent.getData().toString());
            mInitialUrl = mUrl;
            mWebViewOrigin.getSettings().setAllowFileAccess(true);
            loadUrl(mUrl);
            return;
        }
        // Shared text can hold more than a URL, so the first URL is extracted from it.
        final String intentString = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(intentString)) {

            String urlFromIntent = Utils.findUrl(intentString);

            updateUrl(urlFromIntent);
            if (this.mUrl != null && Utils.isUrlValid(this.mUrl)) {
                // mInitialUrl keeps the first shared address, so a later intent handled by
                // onNewIntent does not replace it.
                if (mInitialUrl == null) {
                    mInitialUrl = mUrl;
                }
                loadUrl(mUrl);
            } else {
                // Text without a usable URL goes to MainActivity along with the original text.
                startActivity(MainActivity.newIntent(this, intentString));
            }
        }
    }

    private void loadUrl(String url) {
        mWebViewOrigin.loadUrl(url);
        mUrlTextView.setText(mWebViewOrigin.getUrl());
        updateBookmarkButtonState();
        // Any clean view shown belongs to the previous page, so loading hides it.
        hideCleanView();
    }

    private void onNewUrlStarted(String url) {
        updateUrl(url);
        mUrlTextView.setText(mWebViewOrigin.getUrl());
        addToHistory();
    }

    private void hideCleanView() {
        cancelParsingTask();
        mProgressClean.setVisibility(View.INVISIBLE);
        mIsCleanView = false;
        mCleanViewSwitch.setChecked(false);
        mWebViewClean.setVisibility(View.INVISIBLE);
    }

    public void savePdf(OnContentFileSaved onContentFileSaved) {
        WebView webView;
        // Export takes the WebView the user sees, and the file name also depends on whether it is
        // the clean view.
        if (mIsCleanView) {
            webView = mWebViewClean;
        } else {
            webView = mWebViewOrigin;
        }

        String name = StorageHelper.getContentFileName(mTitle, mIsCleanView);

        // The export writes asynchronously; the file is ready when onContentFileSaved is called.
        ContentExporter.exportContent(webView, name, onContentFileSaved);
    }

    private void saveFile(@NonNull File inputFile) {
        // A null result marks a failed copy, and onSaveButtonPressed checks it right after this
        // call.
        mLastFileSaved = StorageHelper.copyFromInternalToExternal(inputFile, StorageHelper.getContentFileName(mTitle, mIsCleanView));
    }

    public static void sendFile(Activity activity, @NonNull File pdfFile, String mimeType, String chooserTitle) {
        // The file is shared as a FileProvider content URI with a read grant, so the receiving app
        // can open it without file access of its own.
        Uri pdfPath = FileProvider.getUriForFile(activity, Constants.FILE_PROVIDER, pdfFile);

        Intent pdfIntent = new Intent(Intent.ACTION_SEND);
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.putExtra(Intent.EXTRA_STREAM, pdfPath);
        pdfIntent.setType(mimeType);

        activity.startActivity(Intent.createChooser(pdfIntent, chooserTitle));
    }

    private void getFetchedByWebViewHtml(final OnStringListener stringListener) {
        // The script returns the whole document markup, and the callback gets it as a JSON-quoted
        // string, or possibly null.
        mWebViewOrigin.evaluateJavascript("(function(){return document.documentElement.outerHTML})();",
                html -> executeCleaningTask(stringListener, html));
    }

    private void executeCleaningTask(OnStringListener stringListener, @Nullable String html) {
        // Any earlier task is cancelled first, so only the latest request reaches its listener.
        cancelParsingTask();
        mCleanTask = new CleanTask(html, stringListener);
        mCleanTask.execute();
    }

    /**
     * Callback for the clean view: a styled document on success, or an error code on failure.
     */
    public interface OnStringListener {
        int ERR_NOT_RECOGNIZED = 0;
        int ERR_IO = 1;

        void onStringFetched(@NonNull Document document);

        void onStringFailed(int type);
    }

    private class CleanTask extends AsyncTask<Void, Void, Document> {
        OnStringListener mListener;
        String mHtmlString;

        CleanTask(String htmlString, OnStringListener onStringListener) {
            mListener = onStringListener;
            mHtmlString = htmlString;
        }

        @Override
        protected Document doInBackground(Void... voids) {
            try {
                // A missing result from evaluateJavascript counts as a failure.
                if (mHtmlString == null) {
                    return null;
                }

                // evaluateJavascript returns a JSON-quoted string; Properties parsing unescapes it
                Properties p = new Properties();
                // evaluateJavascript delivers the page as a JSON string literal, with quotes and
                // backslash escapes; the wrapping quotes are dropped, and loading the rest as the
                // value of a one-line properties entry turns escapes such as \n and \" back into
                // characters before the HTML is parsed.
                p.load(new StringReader("key=" + mHtmlString.substring(1, mHtmlString.length() - 1)));

                // The properties loader applies the unescaping; for example the JavaScript result
                // "<p>a\nb</p>" in quotes becomes the value <p>a, a newline, b</p>.
                String html = p.getProperty("key");
                if (html != null) {
                    // mUrl and mIsLoadingImages are read from the activity on the background
                    // thread while the finder builds the article.
                    Document document = ArticleFinder.findArticle(html, mUrl, true, mIsLoadingImages, getApplicationContext()).getDocument();
                    if (document != null) {
                        return updateDocumentCss(document);
                    }
                }
                return null;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Document document) {
            // Runs on the main thread, and a cancelled task skips it, so hideCleanView and
            // onDestroy stop late results.
            if (document != null) {
                mListener.onStringFetched(document);
            } else {
                // Every failure reports ERR_IO, whatever the cause, including a null document
                // from the finder.
                mListener.onStringFailed(OnStringListener.ERR_IO);
            }
        }
    }

    private Document updateDocumentCss(Document document) {
        // The style sheet from the view settings is appended to the head, and the body gets
        // exactly the font and theme classes in place of its own.
        String css = "<style>" + ViewSettings.getInstance(getApplicationContext()).generateCss(getApplicationContext()) + "</style>";

        document.head().append(css);
        document.body().removeAttr("class");
        document.body().addClass(ViewSettings.getInstance(getApplicationContext()).getFontStyle().getStyleClass() + " " +
                ViewSettings.getInstance(getApplicationContext()).getTheme().getStyleClass());
        return document;
    }

    public static Intent newIntent(Activity activity, String intentString, Integer listSize, Integer selectedItem) {
        Intent intent = new Intent(activity, ExportActivity.class);
        // Extras go in only when given, so setPager sees -1 for a missing one and hides the pager.
        if (listSize != null) {
            intent.putExtra(EXTRA_LIST_COUNT, listSize);
        }
        if (selectedItem != null) {
            intent.putExtra(EXTRA_LIST_POSITION, selectedItem);
        }
        intent.putExtra(Intent.EXTRA_TEXT, intentString);
        return intent;
    }

    public static Intent newIntent(Activity activity, String intentString) {
        return newIntent(activity, intentString, null, null);
    }

    /**
     * Shows a file of the app's own storage, such as an imported MHT page.
     */
    public static Intent newIntentForFile(Activity activity, String path) {
        // processIntent handles a data URI first, showing the file with file access enabled.
        return new Intent(activity, ExportActivity.class).setData(Uri.fromFile(new File(path)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused activity loads the new content in place.
        processIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other result, or an empty array, drops the pending action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mActionBeforePermissionRequest == CODE_ACTION_SAVE) {
                onSaveButtonPressed();
            } else if (mActionBeforePermissionRequest == CODE_ACTION_FOLDER) {
                onFolderButtonClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history through goToPrev before leaving the screen.
        if (mWebViewOrigin.canGoBack()) {
            goToPrev();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The clean WebView writes into a bundle of its own, so the two states don't overwrite
        // each other.
        mWebViewOrigin.saveState(outState);
        Bundle cleanState = new Bundle();
        mWebViewClean.saveState(cleanState);
        outState.putBundle(STATE_CLEAN_WEB_VIEW, cleanState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebViewOrigin.restoreState(savedInstanceState);
        mWebViewClean.restoreState(savedInstanceState.getBundle(STATE_CLEAN_WEB_VIEW));
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled so it can't call back into a destroyed activity, and the EventBus
        // registration made in onCreate is released.
        cancelParsingTask();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void cancelParsingTask() {
        // cancel(true) also interrupts the running background work, and onPostExecute is then
        // skipped.
        if (mCleanTask != null) {
            mCleanTask.cancel(true);
        }
    }

    @Subscribe
    public void onBookmarksChanged(OnBookmarksUpdatedEvent event) {
        updateBookmarkButtonState();
    }

    @Subscribe
    public void onDriveSignInChanged(OnDriveSignInChanged event) {
        updateDriveButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked folder receives the file copied by saveFile; the progress bar is hidden
        // whether the user picked a folder or not.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER) {
            if (resultCode == RESULT_OK) {
                File selectedFolder = (File) data.getSerializableExtra(BrowserActivity.EXTRA_SELECTED_FOLDER);
                StorageHelper.moveToFolder(mLastFileSaved, selectedFolder);
            }
            hideSaveProgressBar();
        } else if (requestCode == DriveHelper.REQUEST_CODE_SIGN_IN) {
            DriveHelper.instance(getApplicationContext()).handleSignInResult(getApplicationContext(), data);
        }
    }
}
