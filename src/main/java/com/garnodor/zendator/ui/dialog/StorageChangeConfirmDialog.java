/*
 * Shows a title-less confirm/cancel dialog with a checkbox and reports the choice, plus the
 * checkbox state, to caller-supplied listeners. The constructor sets window features first, then
 * inflates the layout and binds the buttons; setStorageDirectory afterwards fills the message with
 * the directory path. Each button calls its listener, if one is set, with the current checkbox
 * state and closes the dialog only after that, so the callback runs while the dialog is still
 * open.
 */
package com.garnodor.zendator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.io.File;

public class StorageChangeConfirmDialog extends Dialog {
    private static final String TAG = StorageChangeConfirmDialog.class.getSimpleName();

    /**
     * Lets the caller see whether the checkbox was ticked at the moment either button was pressed.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialogInterface, boolean holdingFiles);
    }

    private Context mContext;

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private CheckBox mHoldingFilesCheckBox;

    private Button mConfirmButton;
    private Button mCancelButton;

    private Handler mUiHandler = new Handler();

    private File mStorageDirectory;

    private OnClickListener mOnConfirmButtonListener;
    private OnClickListener mOnCancelButtonListener;

    private View.OnClickListener mConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnConfirmButtonListener != null) {
                mOnConfirmButtonListener.onClick(StorageChangeConfirmDialog.this, mHoldingFilesCheckBox.isChecked());
            }
            // Dismissed even when no listener is set, so a press always closes the dialog.
            StorageChangeConfirmDialog.this.dismiss();
        }
    };

    private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnCancelButtonListener != null) {
                mOnCancelButtonListener.onClick(StorageChangeConfirmDialog.this, mHoldingFilesCheckBox.isChecked());
            }
            // cancel() rather than dismiss(): besides closing, it also fires any OnCancelListener
            // registered on the Dialog.
            StorageChangeConfirmDialog.this.cancel();
        }
    };

    public StorageChangeConfirmDialog(Context context) {
        super(context);

        mContext = context;

        initDialog(context);
        initViews(context);
    }

    private void initDialog(Context context) {
        // Must run before setContentView in initViews; requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.matterhorn);

        // A touch outside no longer closes the dialog; the back key still can, and that path does
        // not call mOnCancelButtonListener.
        setCanceledOnTouchOutside(false);
    }

    private void initViews(Context context) {
        setContentView(R.layout.dialog_storage_change_confirm);

        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mMessageTextView = (TextView) findViewById(R.id.message_textview);
        mHoldingFilesCheckBox = (CheckBox) findViewById(R.id.hold_existing_files_checkbox);

        mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(mConfirmButtonClickListener);

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(mCancelButtonClickListener);
    }

    public void setStorageDirectory(File directory) {
        mStorageDirectory = directory;

        if (mStorageDirectory != null) {
            // The resource string is used as a format pattern with the path as its only argument;
            // a null directory leaves the previous message text in place.
            mMessageTextView.setText(String.format(mContext.getString(R.string.storage_change_confirm_dialog_help), mStorageDirectory.getPath()));
        }
    }

    public void setOnConfirmButtonListener(OnClickListener confirmButtonListener) {
        mOnConfirmButtonListener = confirmButtonListener;
    }

    public void setOnCancelButtonListener(OnClickListener cancelButtonListener) {
        mOnCancelButtonListener = cancelButtonListener;
    }
}
