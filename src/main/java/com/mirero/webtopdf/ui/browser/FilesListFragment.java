/*
 * Shows one folder's entries in a ListView and reports user actions to its host activity through
 * OnFragmentInteractionListener, without touching files itself. The host creates it with
 * newInstance, which stores the selection-mode flag, folder name and root flag as arguments. The
 * host then hands over the list with populateList before the view exists, so onCreateView can
 * attach the adapter built there. Later refreshes go through updateData, which refills the list
 * the adapter wraps. Folder and file rows use separate layouts, and each row's click or menu
 * choice sends its position back to the host.
 */
package com.mirero.webtopdf.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.mirero.webtopdf.R;
import com.mirero.webtopdf.helpers.DateTimeHelper;
import com.mirero.webtopdf.helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilesListFragment extends Fragment {

    private static final String ARG_FOLDER_SELECTION_MODE = "mode_folder_selection";
    private static final String ARG_FOLDER_NAME = "folder_name";
    private static final String ARG_ROOT_FOLDER = "root_folder";

    /**
     * Replaced by populateList; FileAdapter and the lookups in getItemViewType and getView read
     * this same list, and updateData refills it in place.
     */
    private List<File> mFiles = new ArrayList<>();
    /**
     * The host activity, set in onAttach and cleared in onDetach; row, button and menu clicks all
     * call it.
     */
    private OnFragmentInteractionListener mListener;
    private String mFolderName;
    private boolean mIsFolderSelectionMode;
    private View mNavPanel;
    private TextView mCurrentFolder;
    private View mUpButton;
    /**
     * Built in populateList rather than in onCreate; setList hands it to the ListView, so
     * populateList has to run before the view is created.
     */
    private ArrayAdapter<File> mAdapter;
    private boolean mIsRoot;
    private ListView mList;


    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * settings travel in the arguments bundle.
     */
    public FilesListFragment() {
        // Required empty public constructor
    }

    public static FilesListFragment newInstance(boolean isMovingFileMode, String folderName,
                                                boolean isRoot) {
        FilesListFragment fragment = new FilesListFragment();
        Bundle args = new Bundle();

        args.putBoolean(ARG_FOLDER_SELECTION_MODE, isMovingFileMode);
        args.putBoolean(ARG_ROOT_FOLDER, isRoot);
        args.putString(ARG_FOLDER_NAME, folderName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Without arguments the fields keep their defaults: not selection mode, not root, and no
        // folder name.
        if (getArguments() != null) {
            mIsFolderSelectionMode = getArguments().getBoolean(ARG_FOLDER_SELECTION_MODE);
            mFolderName = getArguments().getString(ARG_FOLDER_NAME);
            mIsRoot = getArguments().getBoolean(ARG_ROOT_FOLDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_files_list, container, false);

        setFolderFab(view);
        setNavPanel(view);
        setList(view);

        return view;
    }

    private void setList(View v) {
        mList = v.findViewById(R.id.fragment_files_list);
        // If populateList has not run yet, mAdapter is still null and the list shows nothing.
        mList.setAdapter(mAdapter);
    }

    public void populateList(Activity activity, List<File> files) {
        // Keeps the caller's list object itself, so the adapter wraps the same list the host
        // passed in.
        mFiles = files;
        mAdapter = new FileAdapter(activity, mFiles);
    }

    private void setNavPanel(View view) {
        mNavPanel = view.findViewById(R.id.fragment_files_nav_panel);

        // At the root the panel with the up button is hidden, so up navigation is offered only
        // below the root.
        if (mIsRoot) {
            mNavPanel.setVisibility(View.GONE);
        } else {
            mNavPanel.setVisibility(View.VISIBLE);

            mCurrentFolder = mNavPanel.findViewById(R.id.fragment_files_current_folder);
            mUpButton = mNavPanel.findViewById(R.id.fragment_files_button_up);

            mUpButton.setOnClickListener(v -> {
                mListener.onUpFolderClicked();
            });

            mCurrentFolder.setText(mFolderName);
        }
    }

    private void setFolderFab(View view) {
        View fab = view.findViewById(R.id.fragment_files_create_folder);
        fab.setOnClickListener(v -> mListener.onNewFolderClicked());
    }

    public void updateData(List<File> files) {
        // Clears and refills in place instead of swapping the reference, because the adapter holds
        // this list object. For example, a fresh three-entry list from the host leaves mFiles with
        // those three entries, and the adapter redraws. mAdapter must already exist from
        // populateList.
        mFiles.clear();
        mFiles.addAll(files);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that doesn't implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds on to its former activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onUpFolderClicked();
        void onNewFolderClicked();
        void onItemClicked(int adapterPosition);
        void onItemMenuClicked(int adapterPosition, int menuItemId);
    }

    /**
     * Adapter for {@link ListView} that displays files/directories for the browser
     */
    class FileAdapter extends ArrayAdapter<File> {
        /**
         * View type numbers must run from 0 to getViewTypeCount minus one for ListView recycling,
         * here 0 for files and 1 for folders.
         */
        static final int TYPE_FILE = 0;
        static final int TYPE_DIR = 1;

        FileAdapter(@NonNull Context context, @NonNull List<File> objects) {
            // The resource id is 0 because getView inflates its own layouts from this application
            // context.
            super(context.getApplicationContext(), 0, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the fragment's mFiles, the same list the adapter was built from.
            File file = mFiles.get(position);

            if (file.isDirectory()) {
                return TYPE_DIR;
            }

            return TYPE_FILE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = mFiles.get(position);
            // ListView recycles convertView only among rows of the same view type, so a file row
            // never receives a folder layout.
            View view = convertView;

            if (getItemViewType(position) == TYPE_FILE) {
                view = setFileItem(position, file, view, parent);

            } else if (TYPE_DIR == getItemViewType(position)) {
                view = setDirItem(position, file, view, parent);
            }

            return view;
        }


        private View setFileItem(int position, File file, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_file_content,
                        parent,
                        false);
            }

            // Listeners are set again on every bind because a recycled view still carries the
            // previous row's position.
            view.setOnClickListener(v -> mListener.onItemClicked(position));

            TextView fileNameTextView
                    = view.findViewById(R.id.item_file_content_name);
            fileNameTextView.setText(file.getName());

            TextView fileExtraTextView
                    = view.findViewById(R.id.item_file_content_info);
            fileExtraTextView.setText(String.format("%s  |  %s",
                    DateTimeHelper.getReadableDateTime(file.lastModified()),
                    Utils.getFileSize(file)));

            View moreButton = view.findViewById(R.id.item_file_content_more);
            moreButton.setOnClickListener(
                    v -> onFileMenuClicked(moreButton, file, position));

            // In selection mode file rows are dimmed and lose their menu, and the host ignores
            // clicks on them.
            if (mIsFolderSelectionMode) {
                view.setAlpha(0.3f);
                moreButton.setVisibility(View.GONE);
            }

            return view;
        }

        private View setDirItem(int position, File file, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_folder,
                        parent,
                        false);
            }

            view.setOnClickListener(v -> mListener.onItemClicked(position));

            TextView folderNameTextView = view.findViewById(R.id.item_folder_name);
            folderNameTextView.setText(file.getName());

            View moreButton = view.findViewById(R.id.item_folder_more);
            moreButton.setOnClickListener(v -> onFolderMenuClicked(moreButton, file, position));

            // Folder rows stay fully visible in selection mode but lose their menu, leaving only
            // navigation.
            if (mIsFolderSelectionMode) {
                moreButton.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    private void onFileMenuClicked(View view, File file, int adapterPosition) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.menu_file_content);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Only the position and the chosen menu item id reach the host, which looks the entry
            // up in its own list; returning true marks the click as handled.
            mListener.onItemMenuClicked(adapterPosition, item.getItemId());
            return true;
        });
        popupMenu.show();
    }

    private void onFolderMenuClicked(View view, File file, int adapterPosition) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        // Folders use a separate menu resource, so the host receives the folder menu's item ids,
        // such as folder rename and delete.
        popupMenu.inflate(R.menu.menu_item_folder);
        popupMenu.setOnMenuItemClickListener(item -> {
            mListener.onItemMenuClicked(adapterPosition, item.getItemId());
            return true;
        });
        popupMenu.show();
    }
}
