/*
 * Shows a confirmation prompt whose title, message, positive-button label, request id and item id
 * all come from the arguments that newInstance stores. onCreateDialog copies the ids and message
 * into fields and builds an AlertDialog whose positive button has no listener of its own. Once the
 * dialog is on screen, onResume attaches this fragment as that button's click handler. onClick
 * then reports the two ids to the host activity and closes the dialog.
 */
package com.mirero.webtopdf.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mirero.webtopdf.R;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener {

    private static final String ARG_REQUEST_ID = "arg_request_id";
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_DIALOG_TEXT = "arg_dialog_text";
    private static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
    private static final String ARG_ITEM_ID = "arg_item_id";

    /**
     * The host activity must implement this interface, because onClick casts getActivity() to it
     * without a check; any other host makes that cast throw ClassCastException.
     */
    public interface ConfirmationDialogListener {
        void onConfirmationActionSubmitted(int dialogRequestId, int itemId);

        @Nullable
        String getErrorMessage(String text);
    }

    /**
     * These fields are set only from the arguments in onCreateDialog, and they stay 0 or null when
     * no arguments were supplied.
     */
    private int mRequestId;
    private String mText;
    private int mItemId;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The view is inflated without a parent because setView below attaches it to the dialog.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirmation, null);
        if (arguments != null) {
            mItemId = arguments.getInt(ARG_ITEM_ID);
            mRequestId = getArguments().getInt(ARG_REQUEST_ID);
            mText = getArguments().getString(ARG_DIALOG_TEXT);
        }
        TextView text = view.findViewById(R.id.dialog_confirmation_text);
        text.setText(mText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without arguments the title is empty and the label falls back to the ok string; with
        // arguments but no stored label, getString yields null.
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // автоматически показывать клавиатуру при переходе в диалог
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast holds because onCreateDialog always returns an AlertDialog, and getButton can
        // return null if the dialog's content is not yet set up, hence the check.
        Button button = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ConfirmationDialogListener listener = (ConfirmationDialogListener) getActivity();
        listener.onConfirmationActionSubmitted(mRequestId, mItemId);
        // This explicit dismiss is needed because the replaced click listener no longer closes the
        // dialog by itself.
        dismiss();
    }

    /**
     * The hint parameter becomes the message text; for example, newInstance(3, title, hint, label,
     * 42) later calls onConfirmationActionSubmitted(3, 42).
     */
    public static ConfirmationDialog newInstance(int requestCode, String title, String hint, String buttonText, int itemId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_REQUEST_ID, requestCode);
        bundle.putString(ARG_DIALOG_TITLE, title);
        bundle.putString(ARG_DIALOG_TEXT, hint);
        bundle.putString(ARG_POSITIVE_BUTTON_LABEL, buttonText);
        bundle.putInt(ARG_ITEM_ID, itemId);
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

}
