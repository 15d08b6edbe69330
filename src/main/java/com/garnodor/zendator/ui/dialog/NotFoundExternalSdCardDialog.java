/*
 * Builds a notice dialog on BLDialog with a title, a help message and one confirm button, all
 * taken from string resources. The button is wired once in the constructor to an inner handler
 * that reads mOnPositiveButtonClickListener only at click time, so a caller can register or
 * replace its callback at any point before the click.
 */
package com.garnodor.zendator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class NotFoundExternalSdCardDialog extends BLDialog {
    private final static String TAG = NotFoundExternalSdCardDialog.class.getSimpleName();

    private DialogInterface.OnClickListener mPositiveButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnPositiveButtonClickListener != null) {
                // The caller's listener always receives null as its View argument, so it must not
                // rely on it.
                mOnPositiveButtonClickListener.onClick(null);
            }
        }
    };

    private Context mContext;

    private View.OnClickListener mOnPositiveButtonClickListener;

    public NotFoundExternalSdCardDialog(Context context) {
        super(context);

        mContext = context;

        initViews(context);
    }

    private void initViews(Context context) {

        setTitle(context.getString(R.string.not_found_external_sdcard_dialog_title));
        setMessage(context.getString(R.string.not_found_external_sdcard_dialog_help));
        setPositiveButton(context.getString(R.string.confirm), mPositiveButtonClickListener);
    }

    public void setOnPositiveButtonClickListener(View.OnClickListener onClickListener) {
        mOnPositiveButtonClickListener = onClickListener;
    }
}
