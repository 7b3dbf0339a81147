/*
 * Robolectric tests for the file browser, run against the real save root from StorageHelper.
 * Before each test, that root is filled with two PDFs, a subfolder and a text file, each with a
 * fixed modification time so list order is predictable. Helpers open the activity, read a row's
 * name, open a row's more menu and answer the dialog that is showing. These helpers tell file rows
 * from folder rows by which views a row holds. The tests cover listing, viewing and exporting,
 * renaming and deleting, and moving through a second BrowserActivity opened as a folder picker
 * whose result is fed back. They also cover state kept across recreation and folder navigation.
 */
package com.mirero.webtopdf.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.mirero.webtopdf.AppTestCase;
import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.StorageHelper;
import com.mirero.webtopdf.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class BrowserActivityTest extends AppTestCase {

    /**
     * The save root from StorageHelper that every path in these tests is resolved against.
     */
    private File mRoot;

    /**
     * Fixed times give the order old 1000, folder 2000, new 3000, notes 4000. The expected list is
     * folder, new.pdf, old.pdf, so folders come first, files run newest first, and notes.txt is
     * not listed.
     */
    @Before
    public void files() throws Exception {
        mRoot = StorageHelper.getRootSaveContentFolder();
        write("old.pdf", 1000L);
        write("new.pdf", 3000L);
        StorageHelper.createFolder(mRoot, "folder").setLastModified(2000L);
        write("notes.txt", 4000L);
    }

    /**
     * The path may name a subfolder, as "folder/inner.pdf" does, which works only because files()
     * has already made that folder.
     */
    private File write(String path, long modified) throws Exception {
        File file = new File(mRoot, path);
        // Each file gets a PDF header followed by its own path, so the contents differ from file
        // to file.
        Files.writeString(file.toPath(), "%PDF-1.4 " + path);
        // The time is set after writing because the write itself updates the modification time.
        file.setLastModified(modified);
        return file;
    }

    private static BrowserActivity open(Intent intent) {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private BrowserActivity openRoot() {
        return open(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_INITIAL_DIR, mRoot));
    }

    /**
     * populateItems makes the shadow list build its child rows so getChildAt returns views. It is
     * called on every use, so rows match the adapter's current data after a change.
     */
    private static ListView list(BrowserActivity activity) {
        ListView list = activity.findViewById(R.id.fragment_files_list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * File rows carry item_file_content_name and any other row is read as a folder row.
     */
    private static String name(BrowserActivity activity, int position) {
        View row = list(activity).getChildAt(position);
        TextView file = row.findViewById(R.id.item_file_content_name);
        return file != null ? file.getText().toString() : ((TextView) row.findViewById(R.id.item_folder_name)).getText().toString();
    }

    /**
     * File rows and folder rows have different more buttons, so whichever the row holds is clicked
     * before the popup item.
     */
    private static void menu(BrowserActivity activity, int position, int itemId) {
        View row = list(activity).getChildAt(position);
        View more = row.findViewById(R.id.item_file_content_more);
        (more != null ? more : row.findViewById(R.id.item_folder_more)).performClick();
        clickPopupItem(itemId);
    }

    /** Types into the dialog that is showing and presses its positive button. */
    private static DialogFragment answer(BrowserActivity activity, String text) {
        // Lets the pending fragment transaction run so the dialog fragment is in the manager
        // before it is searched for.
        idle();
        DialogFragment dialog = null;
        // The loop keeps the last DialogFragment in the manager's list.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) dialog = (DialogFragment) fragment;
        }
        // Passing null skips typing, for confirmation dialogs that have no name field.
        if (text != null) {
            ((TextView) dialog.getDialog().findViewById(R.id.dialog_create_edit_folder_name)).setText(text);
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the positive button finish before the caller checks files or
        // the list.
        idle();
        // The dialog is returned so a caller can read an error it still shows.
        return dialog;
    }

    @Test
    public void homeFolderButtonAsksForStorageThenListsFoldersFirstAndNewestFirst() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the coach-screen launch of the first start off the queue.
        shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.activity_main_open_folder).performClick();
        // Without the permission, the folder button only requests write storage and opens nothing
        // yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made on the shadow application and then delivered to the callback by hand
        // with request code 1.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The browser intent carries the save root as its starting folder.
        assertEquals(mRoot, intent.getSerializableExtra(BrowserActivity.EXTRA_INITIAL_DIR));

        BrowserActivity activity = open(intent);
        // Three rows: the subfolder and the two PDFs.
        assertEquals(3, list(activity).getCount());
        assertEquals("folder", name(activity, 0));
        assertEquals("new.pdf", name(activity, 1));
        assertEquals("old.pdf", name(activity, 2));
        // The empty view is hidden while the list has rows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_browser_empty_view).getVisibility());
    }

    @Test
    public void pdfOpensInAViewerAndIsExported() {
        BrowserActivity activity = openRoot();
        // Row 1 is new.pdf. A click on it starts an ACTION_VIEW intent.
        list(activity).getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's file provider rather than a file path.
        assertEquals("content://com.mirero.webtopdf.fileprovider/pdf_export/new.pdf", view.getDataString());

        menu(activity, 2, R.id.menu_item_content_export);
        // Export starts a chooser, and the send intent inside its EXTRA_INTENT carries the file as
        // EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("old.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // The file is removed on disk while the list still shows its row, so the next export fails
        // with a toast and starts nothing.
        new File(mRoot, "old.pdf").delete();
        menu(activity, 2, R.id.menu_item_content_export);
        assertEquals(activity.getString(R.string.failed_to_open_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void renameRefusesANameInUseAndDeleteRemovesTheFile() {
        BrowserActivity activity = openRoot();
        // Row 1 is new.pdf, and the rename dialog is answered with a bare name.
        menu(activity, 1, R.id.menu_item_content_rename);
        answer(activity, "old");
        // "old" becomes old.pdf, which is already taken, so the rename is refused and new.pdf
        // stays.
        assertEquals(activity.getString(R.string.file_name_is_used), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(mRoot, "new.pdf").exists());

        menu(activity, 1, R.id.menu_item_content_rename);
        answer(activity, "renamed");
        // The extension is added back, so "renamed" produces renamed.pdf.
        assertTrue(new File(mRoot, "renamed.pdf").exists());
        assertFalse(new File(mRoot, "new.pdf").exists());

        // Row 2 is still old.pdf. A file is deleted straight from the menu with no dialog, leaving
        // the folder and renamed.pdf.
        menu(activity, 2, R.id.menu_item_content_delete);
        assertFalse(new File(mRoot, "old.pdf").exists());
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void moveGoesThroughTheFolderPickerWhichRefusesTheFolderItself() {
        BrowserActivity activity = openRoot();
        // Moving row 0, the folder, starts a picker for a result. That request's intent is opened
        // as a separate BrowserActivity.
        menu(activity, 0, R.id.menu_item_folder_move);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        BrowserActivity picker = open(pick);
        assertEquals(picker.getString(R.string.select_destination_folder),
                ((TextView) picker.findViewById(R.id.activity_browser_title)).getText().toString());
        // Row 0 in the picker is the folder being moved, so choosing it is refused with a toast.
        list(picker).getChildAt(0).performClick();
        assertEquals(picker.getString(R.string.cant_be_moved_to_itself), ShadowToast.getTextOfLatestToast());

        // Row 1 is new.pdf, which this time is moved into the folder.
        menu(activity, 1, R.id.menu_item_content_move);
        picker = open(shadowOf(activity).getNextStartedActivityForResult().intent);
        // The click enters the folder in the picker, and the select button then picks that folder
        // and finishes the picker.
        list(picker).getChildAt(0).performClick();
        idle();
        picker.findViewById(R.id.activity_browser_select_folder_button).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and data are handed back to the first browser, which performs
        // the move.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(new File(mRoot, "folder/new.pdf").exists());
        // The toast joins the moved_to text, a space and the target folder's name.
        assertEquals(activity.getString(R.string.moved_to) + " folder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedBrowserKeepsItsFolderAndTheFileBeingMoved() throws Exception {
        // A file inside the subfolder makes the folder's listing after recreation checkable by
        // name.
        write("folder/inner.pdf", 1L);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra(BrowserActivity.EXTRA_INITIAL_DIR, mRoot)).setup();
        idle();
        menu(controller.get(), 1, R.id.menu_item_content_move);
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The click enters the folder in the original browser, not in a picker, so its current
        // folder changes before recreation.
        list(controller.get()).getChildAt(0).performClick();
        idle();
        // Recreation destroys and rebuilds the activity. The browser is expected to come back in
        // the folder it was showing.
        controller.recreate();
        idle();
        BrowserActivity activity = controller.get();
        assertEquals(new File(mRoot, "folder").getPath(), ((TextView) activity.findViewById(R.id.activity_browser_path_text_view)).getText().toString());
        // The rebuilt list shows the subfolder's content, inner.pdf.
        assertEquals("inner.pdf", name(activity, 0));

        // The result is delivered straight to the rebuilt activity. new.pdf is moved, so the file
        // chosen before recreation was kept.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(BrowserActivity.EXTRA_SELECTED_FOLDER, new File(mRoot, "folder")));
        assertTrue(new File(mRoot, "folder/new.pdf").exists());
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedAndNavigationStopsAtTheRoot() throws Exception {
        BrowserActivity activity = openRoot();
        activity.findViewById(R.id.fragment_files_create_folder).performClick();
        // A name of only spaces counts as blank. The dialog stays open with an error on its input
        // layout, so the next answer types into the same dialog.
        DialogFragment dialog = answer(activity, "   ");
        assertEquals(activity.getString(R.string.name_cant_be_blank),
                ((TextInputLayout) dialog.getDialog().findViewById(R.id.text_input_layout)).getError().toString());
        answer(activity, "docs");
        assertTrue(new File(mRoot, "docs").isDirectory());

        // docs was just created, so it is the newest folder and lies above "folder" at row 0.
        list(activity).getChildAt(0).performClick();
        idle();
        // Inside the empty docs folder, the empty view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_browser_empty_view).getVisibility());
        // Back returns to the root, whose rows hide the empty view again.
        activity.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_browser_empty_view).getVisibility());

        menu(activity, 0, R.id.menu_item_folder_rename);
        answer(activity, "papers");
        assertTrue(new File(mRoot, "papers").isDirectory());
        // The empty folder papers is deleted without a confirmation dialog.
        menu(activity, 0, R.id.menu_item_folder_delete);
        assertFalse(new File(mRoot, "papers").exists());

        write("folder/inner.pdf", 1L);
        // With papers gone, row 0 is "folder" again, now holding inner.pdf.
        list(activity).getChildAt(0).performClick();
        idle();
        assertEquals("folder", ((TextView) activity.findViewById(R.id.fragment_files_current_folder)).getText().toString());
        // The up button returns to the root. There the path shows the root and the navigation
        // panel is gone.
        activity.findViewById(R.id.fragment_files_button_up).performClick();
        idle();
        assertEquals(mRoot.getPath(), ((TextView) activity.findViewById(R.id.activity_browser_path_text_view)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_files_nav_panel).getVisibility());

        // This folder holds a file, so deleting it waits for the confirmation answered below.
        menu(activity, 0, R.id.menu_item_folder_delete);
        assertTrue(new File(mRoot, "folder").exists());
        answer(activity, null);
        assertFalse(new File(mRoot, "folder").exists());

        // After the folder is gone, row 0 is new.pdf and then old.pdf, so two deletes empty the
        // list even though notes.txt stays on disk.
        menu(activity, 0, R.id.menu_item_content_delete);
        menu(activity, 0, R.id.menu_item_content_delete);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_browser_empty_view).getVisibility());
        // Back at the root finishes the browser instead of moving up.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
