/*
 * Asks the user for a text value, optionally prefilled with an original value, and passes the
 * result to a listener. newInstance packs the request id, title, button label, hint, original text
 * and item id into arguments. onCreateDialog shows the original value both as a label and as
 * editable text, wires a clear button, and registers this fragment as a text watcher. onResume
 * takes over the positive button so that onClick can validate before closing: blank input shows an
 * error, and a target fragment implementing the listener can veto the value with its own message.
 * Otherwise the value goes to that fragment or to the host activity, and any edit clears a shown
 * error.
 */
package com.mirero.webtopdf.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirero.webtopdf.R;

public class EditTextDialog extends DialogFragment implements View.OnClickListener, TextWatcher {

    private static final String ARG_REQUEST_ID = "arg_request_id";
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_EDIT_HINT = "arg_edit_hint";
    private static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
    private static final String ARG_ORIGINAL_TEXT_VALUE = "arg_original_text";
    private static final String ARG_ITEM_ID = "arg_item_id";

    /**
     * getErrorMessage is consulted only when the target fragment implements this interface; a
     * non-null result blocks submission and is shown on the input layout. onActionSubmitted
     * receives the text exactly as typed, untrimmed, along with the original text, which is null
     * when none was given.
     */
    public interface EditTextDialogListener {

        void onActionSubmitted(int dialogRequestId, String value, String originalText, int itemId);

        @Nullable
        String getErrorMessage(String name);
    }

    private TextInputEditText mNameTextView;
    private TextInputLayout mTextInputLayout;
    private int mItemId;
    private View mClearButton;
    /**
     * This holds the prefilled value, passed back unchanged on submit so the listener can compare
     * old and new values.
     */
    private String mOriginalText;

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_text_value, null);
        mNameTextView = view.findViewById(R.id.dialog_create_edit_folder_name);
        mTextInputLayout = view.findViewById(R.id.text_input_layout);

        if (arguments != null) {
            mOriginalText = arguments.getString(ARG_ORIGINAL_TEXT_VALUE, null);
            mItemId = arguments.getInt(ARG_ITEM_ID);
            TextView currentValueTextView = view.findViewById(R.id.dialog_text_current_value);
            // The same original value is shown in a separate label; if none was stored, getString
            // yields null and the label is empty.
            currentValueTextView.setText(arguments.getString(ARG_ORIGINAL_TEXT_VALUE));
            mTextInputLayout.setHint(arguments.getString(ARG_EDIT_HINT));
            if (mOriginalText != null) {
                mNameTextView.setText(mOriginalText);
                // The cursor is placed at the end of the prefilled text, so typing appends rather
                // than inserting at the start.
                mNameTextView.setSelection(mNameTextView.getText().length());
            }
        }
        // The watcher is registered after the prefill, so setting the original text does not fire
        // onTextChanged.
        mNameTextView.addTextChangedListener(this);

        setClearButton(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = arguments != null ? arguments.getString(ARG_DIALOG_TITLE) : "";
        String buttonPositive = arguments != null ? arguments.getString(ARG_POSITIVE_BUTTON_LABEL)
                : getString(R.string.ok);
        return builder
                .setView(view)
                .setTitle(title)
                .setPositiveButton(buttonPositive, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Clear-button visibility is decided once from the text present at creation, hidden when the
     * field starts empty and shown when prefilled; the watcher callbacks do not change it.
     */
    private void setClearButton(View view) {
        mClearButton = view.findViewById(R.id.dialog_text_clear);
        // Clearing through setText("") fires onTextChanged, which also removes any shown error.
        mClearButton.setOnClickListener(v -> mNameTextView.setText(""));
        if (mNameTextView.getText().length() == 0) {
            mClearButton.setVisibility(View.GONE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // автоматически показывать клавиатуру при переходе в диалог
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Focus goes to the input layout so the keyboard requested above targets the text
            // field.
            mTextInputLayout.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in onCreateDialog, the positive button had a null listener; replacing it here keeps
        // the dialog open after a rejected press.
        Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String folderNameValue = mNameTextView.getText().toString();

        // Text made only of spaces counts as blank and keeps the dialog open with an error.
        if (isEmpty(folderNameValue)) {
            showError(getString(R.string.name_cant_be_blank));
        } else {

            // This assumes arguments were set, as newInstance does; without them getArguments() is
            // null here.
            int dialogRequestId = getArguments().getInt(ARG_REQUEST_ID);

            // A target fragment that implements the listener takes priority and may reject the
            // value; the activity path below skips getErrorMessage entirely.
            if (getTargetFragment() != null && getTargetFragment() instanceof EditTextDialogListener) {
                String errorMessage = ((EditTextDialogListener) getTargetFragment()).getErrorMessage(folderNameValue);
                if (errorMessage != null) {
                    showError(errorMessage);
                } else {
                    EditTextDialogListener listener = (EditTextDialogListener) getTargetFragment();
                    listener.onActionSubmitted(dialogRequestId, folderNameValue, mOriginalText, mItemId);
                    dismiss();
                }
            } else {
                // The fallback requires the host activity to implement EditTextDialogListener, or
                // the cast throws ClassCastException.
                EditTextDialogListener listener = (EditTextDialogListener) getActivity();
                listener.onActionSubmitted(dialogRequestId, folderNameValue, mOriginalText, mItemId);
                dismiss();
            }
        }
    }

    private void showError(String msg) {
        if (mTextInputLayout != null) {
            mTextInputLayout.setError(msg);
        }
    }

    /**
     * Only space characters are removed, so "  " becomes "" and returns true, while a tab or
     * newline leaves the string non-empty; a null name throws NullPointerException.
     */
    public static boolean isEmpty(String name) {
        return TextUtils.isEmpty(name.replace(" ", ""));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The watcher is detached when the dialog closes so this fragment is no longer called for
        // text changes.
        if (mNameTextView != null) mNameTextView.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the current error, so a message from onClick stays only until the user
        // types.
        showError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The parameter order differs from ConfirmationDialog.newInstance: the original text comes
     * second and the hint fifth, and the hint here labels the input field rather than the message.
     */
    public static EditTextDialog newInstance(int requestId, String originalText,
                                             String title, String buttonText, String hint, int itemId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_REQUEST_ID, requestId);
        bundle.putString(ARG_DIALOG_TITLE, title);
        bundle.putString(ARG_POSITIVE_BUTTON_LABEL, buttonText);
        bundle.putString(ARG_EDIT_HINT, hint);
        bundle.putString(ARG_ORIGINAL_TEXT_VALUE, originalText);
        bundle.putInt(ARG_ITEM_ID, itemId);
        EditTextDialog dialog = new EditTextDialog();
        dialog.setArguments(bundle);
        return dialog;
    }
}
