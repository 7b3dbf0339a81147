/*
 * Drives ExportActivity, the screen that opens a shared web address, through its user-facing
 * features against a local PageServer. The features covered are loading and history, the clean
 * reading view, saving to PDF with folder choice and storage permission, sharing, bookmarks, the
 * more menu, back and close, paging through the save-later list, and imported MHT files. Each test
 * builds the screen from an intent through open() or share(), clicks views, and calls idle() so
 * queued work has run. It then reads views, started intents, toasts, files on disk or
 * DataBaseHelper. Preferences set before the screen is built change how saving behaves.
 */
package com.mirero.webtopdf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.Bookmarks;
import com.mirero.webtopdf.PageServer;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.SaveLaterList;
import com.mirero.webtopdf.helpers.DataBaseHelper;
import com.mirero.webtopdf.helpers.StorageHelper;
import com.mirero.webtopdf.model.HistoryItem;
import com.mirero.webtopdf.model.SaveLaterItem;
import com.mirero.webtopdf.ui.browser.BrowserActivity;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ExportActivityTest extends AppTestCase {

    private PageServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new PageServer();
    }

    @After
    public void stopServer() {
        mServer.close();
    }

    /**
     * Works with any intent, including ones the save-later list starts in the pager test. setup()
     * runs the full lifecycle, and idle() is called so queued work such as the page load has run
     * before the caller looks.
     */
    public static ExportActivity open(Intent intent) {
        ActivityController<ExportActivity> controller = Robolectric.buildActivity(ExportActivity.class, intent).setup();
        idle();
        shadowOf(controller.get()).getNextStartedActivity(); // the coach screen of the first start
        return controller.get();
    }

    private ExportActivity share(String text) {
        // Wraps the text in ACTION_SEND with type text/plain. The text may hold a web address
        // among other words, and the screen has to pick it out.
        return open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * commit() writes synchronously, so the value is in place before the activity built next reads
     * it.
     */
    private static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @Test
    public void sharedTextReachesTheExportScreenAndTheSaveLaterList() {
        // The manifest must list both the export screen and the add-to-later screen as targets for
        // shared plain text.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        List<String> targets = new java.util.ArrayList<>();
        pm.queryIntentActivities(send, 0).forEach(info -> targets.add(info.activityInfo.name));
        assertTrue(targets.contains(ExportActivity.class.getName()));
        assertTrue(targets.contains(AddToLaterListActivity.class.getName()));

        // With no EXTRA_TEXT, the add-to-later screen finishes straight away.
        assertTrue(Robolectric.buildActivity(AddToLaterListActivity.class, send).setup().get().isFinishing());
        // Text with a scheme-like prefix but no web address adds nothing and shows no toast.
        Robolectric.buildActivity(AddToLaterListActivity.class, new Intent(send).putExtra(Intent.EXTRA_TEXT, "Note:call the plumber")).setup();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        String url = mServer.url("/article.html");
        // Only the address is stored, cut out of the surrounding words, and the user is told with
        // added_to_save_later.
        Robolectric.buildActivity(AddToLaterListActivity.class,
                new Intent(send).putExtra(Intent.EXTRA_TEXT, "read later: " + url)).setup();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.added_to_save_later), ShadowToast.getTextOfLatestToast());
        assertEquals(url, DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSaveLaterItems().get(0).getUrl());
    }

    @Test
    public void pageLoadsWithTitleAddressAndLandsInHistory() {
        String url = mServer.url("/article.html");
        // The address sits between other words, yet the screen must load exactly that URL and show
        // the page title. It must also hide the progress bar once loaded and record the visit,
        // with its title, in history.
        ExportActivity activity = share("look at " + url + " now");
        assertEquals("Article title", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals(url, ((TextView) activity.findViewById(R.id.activity_export_url_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_export_progress_bar).getVisibility());
        HistoryItem visit = DataBaseHelper.getInstance(activity).getHistory().get(0);
        assertEquals(url, visit.getUrl());
        assertEquals("Article title", visit.getTitle());
    }

    @Test
    public void textWithoutAddressGoesToTheHomeScreenPrefilled() {
        // "a:b" holds no web address. Instead of loading anything, the screen starts MainActivity
        // with the text passed on.
        ExportActivity activity = share("a:b");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("a:b", home.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cleanViewShowsTheStyledArticleOrSaysItFailed() {
        ExportActivity activity = share(mServer.url("/article.html"));
        SwitchCompat cleanSwitch = activity.findViewById(R.id.activity_export_clean_view_switch);
        // Turning on the clean view loads rebuilt HTML through loadDataWithBaseURL. That HTML
        // carries a style block, keeps paragraph text with its quotes and the article's class
        // attributes, and puts the title in an h1.
        cleanSwitch.performClick();
        idle();
        WebView clean = activity.findViewById(R.id.activity_export_web_view_clean);
        assertEquals(View.VISIBLE, clean.getVisibility());
        String html = shadowOf(clean).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<style>body {font-size: 120%"));
        assertTrue(html.contains("The second paragraph, \"quoted\""));
        assertTrue(html.contains("class=\"roman day\""));
        assertEquals("Article title", Jsoup.parse(html).selectFirst("h1").text());

        // A page with no article content cannot be cleaned: the failed_to_clean toast appears, the
        // switch turns back off and the clean WebView stays hidden.
        ExportActivity empty = share(mServer.url("/empty.html"));
        SwitchCompat emptySwitch = empty.findViewById(R.id.activity_export_clean_view_switch);
        emptySwitch.performClick();
        idle();
        assertEquals(empty.getString(R.string.failed_to_clean), ShadowToast.getTextOfLatestToast());
        assertFalse(emptySwitch.isChecked());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.activity_export_web_view_clean).getVisibility());
    }

    @Test
    public void recreatedScreenKeepsThePageUnderTheCleanView() {
        String url = mServer.url("/article.html");
        ActivityController<ExportActivity> controller = Robolectric.buildActivity(ExportActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)).setup();
        idle();
        // The clean view is on when the screen is recreated. The origin WebView must still carry
        // the shared URL afterwards.
        controller.get().findViewById(R.id.activity_export_clean_view_switch).performClick();
        idle();
        controller.recreate();
        idle();
        assertEquals(url, ((WebView) controller.get().findViewById(R.id.activity_export_web_view_origin)).getUrl());
    }

    @Test
    public void saveWritesThePdfMovesItToTheChosenFolderAndMarksTheSaveLaterEntry() throws Exception {
        grantStorage();
        String url = mServer.url("/article.html");
        // Queues the same URL as an unsaved save-later entry. The last constructor argument is the
        // saved flag, which saving must flip.
        SaveLaterList.getInstance().addOrUpdateToSaveLater(RuntimeEnvironment.getApplication(),
                new SaveLaterItem(url, "queued", 1L, false));
        idle();
        ExportActivity activity = share(url);
        // With storage granted and ask_folder_on_save left at its default, saving first writes
        // Article title.pdf into the root save folder, named after the page title. It then opens
        // BrowserActivity in folder selection mode.
        activity.findViewById(R.id.activity_export_save_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        File root = StorageHelper.getRootSaveContentFolder();
        File saved = new File(root, "Article title.pdf");
        assertTrue(Files.readString(saved.toPath(), StandardCharsets.US_ASCII).startsWith("%PDF"));
        assertTrue(DataBaseHelper.getInstance(activity).getSaveLaterItems().get(0).isSaved());

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra(BrowserActivity.EXTRA_IS_FOLDER_SELECTION_MODE, false));
        File folder = StorageHelper.createFolder(root, "news");
        // Answering the picker with a folder moves the file there: the root copy is gone and the
        // save progress view is hidden.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(BrowserActivity.EXTRA_SELECTED_FOLDER, folder));
        assertFalse(saved.exists());
        assertTrue(new File(folder, "Article title.pdf").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_export_save_progress).getVisibility());
    }

    @Test
    public void saveAsksForStorageFirstAndReplaysOnceGranted() {
        // The folder prompt is turned off, so the storage permission is the only step between the
        // click and the file.
        setPreference("ask_folder_on_save", false);
        ExportActivity activity = share(mServer.url("/article.html"));
        activity.findViewById(R.id.activity_export_save_button).performClick();
        // Without the permission, the click asks for WRITE_EXTERNAL_STORAGE and writes nothing
        // yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File(StorageHelper.getRootSaveContentFolder(), "Article title.pdf").exists());

        grantStorage();
        // The grant is delivered by hand with request code 1. With that code the screen must
        // replay the pending save, and the file appears.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(new File(StorageHelper.getRootSaveContentFolder(), "Article title.pdf").exists());
    }

    @Test
    public void folderButtonOpensTheFilesOnceStorageIsGranted() {
        ExportActivity activity = share(mServer.url("/article.html"));
        // Here the permission prompt shows up as a started activity with the REQUEST_PERMISSIONS
        // action. After the grant, the folder button's action is replayed and opens
        // BrowserActivity at the root save folder.
        activity.findViewById(R.id.activity_export_button_open_folder).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        grantStorage();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent files = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), files.getComponent().getClassName());
        assertEquals(StorageHelper.getRootSaveContentFolder(), files.getSerializableExtra(BrowserActivity.EXTRA_INITIAL_DIR));
    }

    @Test
    public void landscapeSettingGivesALandscapePage() throws Exception {
        grantStorage();
        setPreference("ask_folder_on_save", false);
        // With pref_pdf_landscape on, the page box written into the PDF is wider (841) than it is
        // tall (595).
        setPreference("pref_pdf_landscape", true);
        ExportActivity activity = share(mServer.url("/article.html"));
        activity.findViewById(R.id.activity_export_save_button).performClick();
        idle();
        String pdf = Files.readString(new File(StorageHelper.getRootSaveContentFolder(), "Article title.pdf").toPath(),
                StandardCharsets.US_ASCII);
        assertTrue(pdf.contains("/MediaBox [0 0 841 595]"));
    }

    @Test
    public void shareSendsThePdfThroughTheFileProvider() {
        ExportActivity activity = share(mServer.url("/article.html"));
        // Nothing is started right after the click. Only after idle() does a chooser appear,
        // wrapping an ACTION_SEND whose stream is a FileProvider URI for a non-empty PDF in the
        // export temp folder.
        activity.findViewById(R.id.activity_export_share_button).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mirero.webtopdf.fileprovider", stream.getAuthority());
        assertEquals("application/pdf", send.getType());
        assertEquals("Article title.pdf", stream.getLastPathSegment());
        assertTrue(new File(StorageHelper.getExportTempContentFolder(activity), "Article title.pdf").length() > 0);
    }

    @Test
    public void bookmarkButtonCreatesOrDeletesTheBookmark() {
        mServer.pages.put("/Recipes/Rye-Bread.html", PageServer.ARTICLE);
        String url = mServer.url("/Recipes/Rye-Bread.html");
        ExportActivity activity = share(url);
        ImageButton button = activity.findViewById(R.id.activity_export_button_bookmark);
        // An unbookmarked page shows the border icon, and the first click opens
        // CreateBookmarkActivity instead of adding the bookmark directly.
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateBookmarkActivity.class.getName(), create.getComponent().getClassName());

        // Confirming in the create screen updates the export screen's icon with no further step. A
        // second click on the export screen's button then removes the bookmark directly, with no
        // screen.
        Robolectric.buildActivity(CreateBookmarkActivity.class, create).setup().get()
                .findViewById(R.id.activity_new_bookmark_button_add).performClick();
        idle();
        assertEquals(R.drawable.ic_bookmark, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        idle();
        assertFalse(Bookmarks.getInstance().isBookmarked(url));
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuReloadsHelpsAndGoesBackAsDoesTheBackKey() {
        mServer.pages.put("/second.html", "<html><head><title>Second</title></head><body>2</body></html>");
        ExportActivity activity = share(mServer.url("/article.html"));
        activity.findViewById(R.id.activity_export_button_more).performClick();
        // On the first page there is no WebView history, so going back is disabled. Reload must
        // fetch the article from the server a second time.
        assertFalse(popupItem(R.id.menu_export_go_to_prev).isEnabled());
        clickPopupItem(R.id.menu_export_reload);
        assertEquals(2, (int) mServer.hits.get("/article.html"));
        activity.findViewById(R.id.activity_export_button_more).performClick();
        clickPopupItem(R.id.menu_export_help);
        assertEquals(CoachActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebView page = activity.findViewById(R.id.activity_export_web_view_origin);
        // Loading another page in the origin WebView updates the title and enables going back,
        // which returns to the article.
        page.loadUrl(mServer.url("/second.html"));
        idle();
        assertEquals("Second", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        activity.findViewById(R.id.activity_export_button_more).performClick();
        assertTrue(popupItem(R.id.menu_export_go_to_prev).isEnabled());
        clickPopupItem(R.id.menu_export_go_to_prev);
        assertEquals("Article title", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());

        page.loadUrl(mServer.url("/second.html"));
        idle();
        // While the WebView has history, the back key goes back a page instead of leaving. Once
        // that history is used up and the screen is no longer the task root, back finishes it.
        activity.onBackPressed();
        idle();
        assertEquals(mServer.url("/article.html"), page.getUrl());
        assertFalse(activity.isFinishing());
        shadowOf(activity).setIsTaskRoot(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesOrOpensHomeWhenItIsTheTaskRoot() {
        ExportActivity activity = share(mServer.url("/article.html"));
        // While the screen is the task root, close starts MainActivity. After
        // setIsTaskRoot(false), the same button finishes the screen.
        activity.findViewById(R.id.activity_export_button_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).setIsTaskRoot(false);
        activity.findViewById(R.id.activity_export_button_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagerOpensTheNeighbouringSaveLaterEntries() {
        // Each of three pages gets a save-later entry. The titles Page 0 to Page 2 show which
        // entry an export screen opened.
        for (int i = 0; i < 3; i++) {
            mServer.pages.put("/" + i, "<html><head><title>Page " + i + "</title></head><body></body></html>");
            SaveLaterList.getInstance().addOrUpdateToSaveLater(RuntimeEnvironment.getApplication(),
                    new SaveLaterItem(mServer.url("/" + i), null, 10 - i, false));
        }
        idle();
        SaveLaterActivity list = Robolectric.buildActivity(SaveLaterActivity.class).setup().get();
        idle();
        android.widget.ListView listView = list.findViewById(R.id.activity_save_later_list);
        shadowOf(listView).populateItems();
        listView.getChildAt(0).performClick();
        // Starts are read from the list's shadow, including those made by the export screens. The
        // first row opens as 1 / 3 with previous disabled.
        ExportActivity first = open(shadowOf(list).getNextStartedActivity());
        assertFalse(first.findViewById(R.id.activity_export_pager_prev).isEnabled());
        assertEquals("1 / 3", ((TextView) first.findViewById(R.id.activity_export_pager_text)).getText().toString());

        // Next finishes the current screen and starts the neighbouring entry, so each step is a
        // new export screen.
        first.findViewById(R.id.activity_export_pager_next).performClick();
        assertTrue(first.isFinishing());
        ExportActivity second = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Page 1", ((TextView) second.findViewById(R.id.title_text_view)).getText().toString());
        second.findViewById(R.id.activity_export_pager_next).performClick();
        ExportActivity last = open(shadowOf(list).getNextStartedActivity());
        assertFalse(last.findViewById(R.id.activity_export_pager_next).isEnabled());
        last.findViewById(R.id.activity_export_pager_prev).performClick();
        // Previous from the last of three entries asks for position 1 through EXTRA_LIST_POSITION,
        // which is zero-based.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra(ExportActivity.EXTRA_LIST_POSITION, -1));
    }

    @Test
    public void importedMhtFileIsShownAndSavedLikeAPage() throws Exception {
        grantStorage();
        setPreference("ask_folder_on_save", false);
        // A minimal multipart/related file with the article as its one HTML part. Its name
        // contains a space, which the copy must keep.
        File mht = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved page.mht");
        Files.writeString(mht.toPath(), "MIME-Version: 1.0\nContent-Type: multipart/related; boundary=\"b\"\n\n--b\n"
                + "Content-Type: text/html\n\n" + PageServer.ARTICLE + "\n--b--\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mht), "multipart/related");
        // ACTION_VIEW on that type must resolve to ImportMhtActivity through the manifest alone.
        assertEquals(ImportMhtActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        ImportMhtActivity importer = Robolectric.buildActivity(ImportMhtActivity.class, view).setup().get();
        // The test waits for the importer to finish. The importer copies the file to imported/ in
        // the files directory and starts the export screen on the copy.
        waitFor(importer::isFinishing);
        Intent show = shadowOf(importer).getNextStartedActivity();
        File copy = new File(show.getData().getPath());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "imported/saved page.mht"), copy);
        ExportActivity activity = open(show);
        assertEquals("Article title", ((TextView) activity.findViewById(R.id.title_text_view)).getText().toString());
        // The imported page saves to a PDF named after its title, just like a fetched page.
        activity.findViewById(R.id.activity_export_save_button).performClick();
        idle();
        assertTrue(new File(StorageHelper.getRootSaveContentFolder(), "Article title.pdf").exists());
    }

    @Test
    public void importWithoutAFileFails() {
        // ACTION_SEND with the MHT type but no file: the importer finishes at once and shows
        // failed_to_open_file.
        ImportMhtActivity importer = Robolectric.buildActivity(ImportMhtActivity.class,
                new Intent(Intent.ACTION_SEND).setType("multipart/related")).setup().get();
        assertTrue(importer.isFinishing());
        assertEquals(importer.getString(R.string.failed_to_open_file), ShadowToast.getTextOfLatestToast());
    }
}
