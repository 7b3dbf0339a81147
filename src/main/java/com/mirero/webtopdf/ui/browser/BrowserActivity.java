/*
 * Shows one folder under the app's root save folder through a FilesListFragment and carries out
 * what that fragment reports: opening a PDF, entering or leaving folders, and renaming, deleting,
 * moving or creating entries. The shared state is the current folder mDir and its sorted listing
 * mFiles. After a change on disk updateUiData relists mDir and pushes the new list into the same
 * fragment, while a folder change goes through updateCurrentDir and builds a new fragment. Renames
 * and folder creation come back through EditTextDialog callbacks and folder deletion through
 * ConfirmationDialog. A move starts a second instance of this activity in folder selection mode,
 * which returns the chosen folder to onActivityResult.
 */
package com.mirero.webtopdf.ui.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.StorageHelper;
import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.ui.dialogs.ConfirmationDialog;
import com.mirero.webtopdf.ui.dialogs.EditTextDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Displays a brows-able list of PDF files.
 * 
 * Contains a ListView displays the files and folders, also there is navigation panel to track
 * current opened directory. PDF files can be deleted, renamed etc. Also new directories can be
 * created.
 * 
 */
public class BrowserActivity extends AppCompatActivity implements EditTextDialog.EditTextDialogListener,FilesListFragment.OnFragmentInteractionListener,
        ConfirmationDialog.ConfirmationDialogListener {

    // Extras
    public static final String EXTRA_IS_FOLDER_SELECTION_MODE = "extra_folder_selection_mode";
    /**
     * onCreate casts this extra straight to a File, so every launch must supply it, as both
     * newIntent overloads do.
     */
    public static final String EXTRA_INITIAL_DIR = "extra_initial_dir";
    /**
     * A selection-mode instance returns the folder it was showing under this key, and the
     * launching instance reads it in onActivityResult.
     */
    public static final String EXTRA_SELECTED_FOLDER = "extra_selected_folder";
    /**
     * The entry being moved, so the selection screen can refuse to enter that same folder.
     */
    public static final String EXTRA_SELECTION_MODE_FILE = "extra_file";

    // Request
    public static final int REQUEST_ID_FILE_RENAME = 1;
    /**
     * Dialog request codes are handed back unchanged to onActionSubmitted or
     * onConfirmationActionSubmitted, which switch on them to choose the action.
     */
    public static final int REQUEST_ID_FOLDER_RENAME = 2;
    public static final int REQUEST_ID_DELETE_FOLDER = 3;
    public static final int REQUEST_ID_FOLDER_CREATE = 4;
    /**
     * Used with startActivityForResult rather than with a dialog, so its result arrives in
     * onActivityResult.
     */
    public static final int REQUEST_ID_FILE_MOVE = 5;

    // Saved state
    private static final String STATE_DIR = "state_dir";
    /**
     * The entry being moved is saved because the activity may be recreated while the selection
     * screen is open, and onActivityResult still needs it afterwards.
     */
    private static final String STATE_FILE_TO_MOVE = "state_file_to_move";

    private boolean mIsFolderSelectionMode;
    /**
     * Set only in selection mode; otherwise it stays null and the self-move check in onItemClicked
     * never matches.
     */
    private File mSelectionFolderModeFile;
    /**
     * Sorted listing of mDir, folders first. Positions reported by the fragment are looked up
     * here, so its order must match the fragment's list.
     */
    private List<File> mFiles;
    private View mEmptyView;
    private TextView mPathTextView;
    /**
     * Folder being shown; a selection-mode instance also returns it as the chosen destination.
     */
    private File mDir;
    /**
     * Set when a move starts and read again when the chosen folder comes back.
     */
    private File mFileToMove;
    /**
     * Not kept in the saved state, so a recreated activity starts with false again.
     */
    private boolean mWasLeft = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // getExtras is dereferenced directly, which relies on the EXTRA_INITIAL_DIR extra being
        // present.
        mDir = (File) getIntent().getExtras().get(EXTRA_INITIAL_DIR);
        // A recreated screen goes on in the folder it showed, with the file it was moving.
        if (savedInstanceState != null) {
            mDir = (File) savedInstanceState.getSerializable(STATE_DIR);
            mFileToMove = (File) savedInstanceState.getSerializable(STATE_FILE_TO_MOVE);
        }
        mIsFolderSelectionMode = getIntent().getBooleanExtra(
                BrowserActivity.EXTRA_IS_FOLDER_SELECTION_MODE, false);
        // The listing is read here, before onStart builds the fragment from it.
        mFiles = getFiles(mDir);
        if (mIsFolderSelectionMode) {
            mSelectionFolderModeFile = (File) getIntent().getSerializableExtra(
                    EXTRA_SELECTION_MODE_FILE);
        }

        // setEmptyView reads mFiles and setToolbarText reads mDir, so both must run after those
        // fields are set above.
        setBackButton();
        setEmptyView();
        setSelectButton();
        setToolbarText();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_DIR, mDir);
        outState.putSerializable(STATE_FILE_TO_MOVE, mFileToMove);
    }

    private void setBackButton() {
        ImageButton backButton = findViewById(R.id.activity_browser_button_close);
        // Closing returns RESULT_CANCELED, so a launching instance performs no move.
        backButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        if (mIsFolderSelectionMode) {
            backButton.setImageResource(R.drawable.ic_close);
        }
    }

    private void setToolbarText() {
        TextView title = findViewById(R.id.activity_browser_title);

        if (mIsFolderSelectionMode) {
            title.setText(R.string.select_destination_folder);
        } else {
            title.setText(R.string.your_pdf_files);
        }

        mPathTextView = findViewById(R.id.activity_browser_path_text_view);
        updatePathText();
    }

    private void updatePathText() {
        mPathTextView.setText(mDir.getPath());
    }

    @Override
    protected void onStop() {
        // Set before super so the next onStart can tell a restart from a first start.
        mWasLeft = true;
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a fresh start no fragment exists yet and one is created, and a fragment restored
        // after recreation holds no list, so it is replaced; after a restart the existing fragment
        // stays and is only refreshed below.
        setListFragment();

        // Files may have changed on disk while the activity was stopped, so the folder is relisted
        // and the new list is pushed into the existing fragment.
        if (mWasLeft) {
            updateUiData();
        }
    }

    private void setSelectButton() {
        if (mIsFolderSelectionMode) {
            View selectFolder = findViewById(R.id.activity_browser_select_folder_button);

            selectFolder.setVisibility(View.VISIBLE);
            selectFolder.setOnClickListener((View v) -> {
                Intent i = new Intent();
                // Returns the folder currently shown rather than a clicked row, so the user picks
                // a destination by navigating into it.
                i.putExtra(EXTRA_SELECTED_FOLDER, mDir);
                setResult(RESULT_OK, i);
                finish();
            });
        }
    }

    private void setListFragment() {
        Fragment content = getSupportFragmentManager().findFragmentById(
                        R.id.activity_browser_content);
        if (content == null || !mWasLeft) {
            replaceListFragment();
        }
    }

    private void replaceListFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // Only the folder name and root flag go into the fragment's arguments; the list is handed
        // over directly below.
        FilesListFragment fragment = FilesListFragment.newInstance(mIsFolderSelectionMode,
                mDir.getName(),
                isRootFolder());

        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.replace(R.id.activity_browser_content, fragment)
                .commit();
        // populateList runs right after commit and before the fragment's view exists, because
        // commit is asynchronous. onCreateView later attaches the adapter built here.
        fragment.populateList(this, mFiles);
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_browser_empty_view);

        updateEmptyView();
    }

    private static List<File> getFiles(File dir) {
        // The list is sorted in place, so listFolder must return a modifiable list. Folders come
        // before files, and each group runs newest first: folders modified at 10 and 20 and a file
        // at 30 sort as folder 20, folder 10, file 30.
        List<File> files = StorageHelper.listFolder(dir);
        Collections.sort(files, (File file1, File file2) -> {
            if (file1.isDirectory() && !file2.isDirectory()) {
                return -1;
            } else if (!file1.isDirectory() && file2.isDirectory()) {
                return 1;
            }
            return Long.compare(file2.lastModified(), file1.lastModified());
        });

        return files;
    }

    private void updateEmptyView() {
        if (mFiles.size() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates intent to open BrowserActivity.
     * @param activity from which activity it was called
     * @param isFolderSelectionMode should it be possible to move some file to selected folder
     *                              instead of opening it
     * @param initialDir files folder to start from
     * @param selectFile file we want to move from one folder to another
     * @return BrowserActivity startup intent
     */
    public static Intent newIntent(Activity activity, boolean isFolderSelectionMode,
                                   File initialDir, File selectFile) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra(EXTRA_INITIAL_DIR, initialDir);
        intent.putExtra(EXTRA_IS_FOLDER_SELECTION_MODE, isFolderSelectionMode);
        intent.putExtra(EXTRA_SELECTION_MODE_FILE, selectFile);
        return intent;
    }

    /**
     * Creates intent to open BrowserActivity.
     * @param activity from which activity it was called
     * @param initialDir files folder to start from
     * @return BrowserActivity startup intent
     */
    public static Intent newIntent(Activity activity, File initialDir) {
        // Leaves out the mode extra, so getBooleanExtra's default of false opens normal browsing.
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra(EXTRA_INITIAL_DIR, initialDir);
        return intent;
    }

    @Override
    public void onConfirmationActionSubmitted(int requestCode, int position) {
        switch (requestCode) {
            case (BrowserActivity.REQUEST_ID_DELETE_FOLDER):
                // position was captured when the dialog opened, so it refers to mFiles as listed
                // then. deleteFileOrDirectory refreshes only on success, and the call below
                // refreshes in every case.
                deleteFileOrDirectory(mFiles.get(position));
                updateUiData();
                break;
        }
    }

    @Override
    public void onActionSubmitted(int requestCode, String data, String currentName,
                                  int adapterPosition) {
        switch (requestCode) {
            case REQUEST_ID_FILE_RENAME:
                // Any entry whose name without extension equals the new title blocks the rename,
                // folders included. For example, renaming to report is refused while report.pdf is
                // listed, and nothing on disk changes.
                for (File file : mFiles) {
                    if (StorageHelper.removeExtension(file.getName()).equals(data)) {
                        Toast.makeText(this, getString(R.string.file_name_is_used),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                StorageHelper.renameContentFile(mFiles.get(adapterPosition), data);
                break;

            case REQUEST_ID_FOLDER_RENAME:
                // The renamed folder stays in mDir, the folder it was listed in.
                File newDir = new File(mDir, data);
                mFiles.get(adapterPosition).renameTo(newDir);
                break;
            case REQUEST_ID_FOLDER_CREATE:
                // The name is joined to mDir, so the new folder is created inside the folder being
                // shown.
                StorageHelper.createFolder(new File(mDir, data).getPath());
                break;
        }

        // Every handled request relists mDir; only the early return for a used name skips this.
        updateUiData();
    }

    /**
     * A folder change rebuilds the fragment rather than updating it, because the fragment's nav
     * panel name and root flag come from its creation arguments. mFiles must be reloaded before
     * replaceListFragment hands it over.
     */
    private void updateCurrentDir(File folder) {
        mDir = folder;
        mFiles = getFiles(mDir);
        updatePathText();
        updateEmptyView();
        replaceListFragment();
    }

    private void deleteFileOrDirectory(File file) {
        // The list is refreshed only when StorageHelper reports that the deletion succeeded.
        if (StorageHelper.deleteFileOrDirectory(file)) {
            updateUiData();
        }
    }

    @Override
    public String getErrorMessage(String data) {
        // no validation
        return null;
    }

    private void updateUiData() {
        // Keeps the current fragment and folder, and updateData copies the new list into the
        // adapter's list. A missing fragment would make findFragment return null and this call
        // throw.
        mFiles = getFiles(mDir);
        findFragment().updateData(mFiles);
        updateEmptyView();
    }

    private FilesListFragment findFragment() {
        return (FilesListFragment) getSupportFragmentManager().findFragmentById(R.id.activity_browser_content);
    }

    @Override
    public void onBackPressed() {
        // Back walks up one folder at a time until the root, then leaves the activity normally.
        if (!isRootFolder()) {
            upFolder();
        } else {
            super.onBackPressed();
        }
    }

    private void upFolder() {
        // The guard also covers onUpFolderClicked, which calls this without checking first.
        if (isRootFolder()) {
            return;
        }
        updateCurrentDir(mDir.getParentFile());
    }

    private boolean isRootFolder() {
        // Compares absolute path strings: the root itself gives true and any folder below it gives
        // false.
        return mDir.getAbsolutePath().equals(StorageHelper.getRootSaveContentFolder().getAbsolutePath());
    }

    @Override
    public void onNewFolderClicked() {
        // The dialog starts with empty text and position -1 because no list entry is involved; the
        // name comes back as REQUEST_ID_FOLDER_CREATE.
        EditTextDialog.newInstance(REQUEST_ID_FOLDER_CREATE,
                "",
                getString(R.string.create_folder),
                getString(R.string.ok),
                getString(R.string.enter_folder_name),
                -1)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void onUpFolderClicked() {
        upFolder();
    }

    @Override
    public void onItemClicked(int adapterPosition) {
        File item = mFiles.get(adapterPosition);

        // In selection mode a click on a file does nothing, since neither branch applies.
        if (item.isFile() && !mIsFolderSelectionMode) {
            // Opens a pdf file
            File internalPdf =
                    StorageHelper.copyFromExternalToInternal(getApplicationContext(), item);
            if (internalPdf == null) {
                Toast.makeText(this, R.string.failed_to_open_file, Toast.LENGTH_LONG).show();
                return;
            }
            Utils.viewPdf(this, internalPdf, getString(R.string.open_pdf));
        } else if (item.isDirectory()) {
            // Secondly if it is a directory - navigate into it
            if (mIsFolderSelectionMode && item.equals(mSelectionFolderModeFile)) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.cant_be_moved_to_itself),
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                updateCurrentDir(item);
            }
        }
    }

    @Override
    public void onItemMenuClicked(int adapterPosition, int menuItemId) {

        // adapterPosition indexes mFiles as it was last loaded.
        File item = mFiles.get(adapterPosition);

        switch (menuItemId) {
            case R.id.menu_item_content_export:
                Utils.sendPDF(this, item);
                break;

            case R.id.menu_item_content_delete:
                // Files are deleted without a confirmation dialog.
                deleteFileOrDirectory(item);
                break;

            case R.id.menu_item_content_rename:
                // File name: title only
                String title = StorageHelper.removeExtension(item.getName());
                EditTextDialog.newInstance(BrowserActivity.REQUEST_ID_FILE_RENAME,
                            title,
                            getString(R.string.rename),
                            getString(R.string.ok),
                            getString(R.string.enter_file_name),
                            adapterPosition)
                            .show(getSupportFragmentManager(), null);
                break;

            case R.id.menu_item_content_move:
            case R.id.menu_item_folder_move:
                // Kept in a field because the chosen folder only arrives later in
                // onActivityResult.
                mFileToMove = item;
                // get new folder
                startActivityForResult(BrowserActivity
                                .newIntent(this,
                                        true,
                                        mDir,
                                        item),
                        BrowserActivity.REQUEST_ID_FILE_MOVE);
                break;

            case R.id.menu_item_folder_rename:
                EditTextDialog.newInstance(BrowserActivity.REQUEST_ID_FOLDER_RENAME,
                        item.getName(),
                        getString(R.string.rename),
                        getString(R.string.ok),
                        getString(R.string.enter_folder_name),
                        adapterPosition)
                        .show(getSupportFragmentManager(), null);
                break;

            case R.id.menu_item_folder_delete:
                // Delete the directory if it is empty
                if (item.list().length == 0) {
                    item.delete();
                    updateUiData();
                } else {
                    // confirmation dialog
                    ConfirmationDialog.newInstance(BrowserActivity.REQUEST_ID_DELETE_FOLDER,
                            getString(R.string.delete_folder),
                            getString(R.string.dialog_text_delete_folder),
                            getString(R.string.ok),
                            adapterPosition)
                            .show(getSupportFragmentManager(), null);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BrowserActivity.REQUEST_ID_FILE_MOVE:
                // Data is read only on RESULT_OK; a cancelled selection screen leaves the entry
                // where it was.
                if (resultCode == RESULT_OK) {
                    File newFolder = (File) data
                            .getSerializableExtra(BrowserActivity.EXTRA_SELECTED_FOLDER);
                    // mFileToMove is the field set when the move started, restored from the saved
                    // state if the activity was recreated in between.
                    StorageHelper.moveToFolder(mFileToMove, newFolder);
                    updateUiData();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.moved_to) + " " + newFolder.getName(),
                            Toast.LENGTH_LONG)
                            .show();
                }
        }
    }

}
