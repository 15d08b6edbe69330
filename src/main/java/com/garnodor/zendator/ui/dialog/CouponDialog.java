/*
 * Shows a borderless dialog with a coupon message and cancel and confirm text views, built once in
 * the constructor. No click handling is attached here; callers fetch the two views through the
 * getters to add their own listeners, and may replace the container's layout params to size the
 * dialog.
 */
package com.garnodor.zendator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator2.R;

public class CouponDialog extends Dialog {
    
    private final Context mContext;
    private LinearLayout mDialogContainer;
    private TextView mCancel;
    private TextView mConfirm;
    private TextView mMessageTextView;
    private String mMessage;
    
    public CouponDialog(Context context, String message) {
        super(context);
        mContext = context;
        mMessage = message;
        
        initDialog();
        initViews();
    }
    
    private void initDialog() {
        // The window feature must be requested before setContentView in initViews, which is why
        // initDialog runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.matterhorn);
    }
    
    private void initViews() {
        setContentView(R.layout.dialog_coupon_layout);
        
        mDialogContainer = (LinearLayout)findViewById(R.id.dialogContainer);
        
        mMessageTextView = (TextView)findViewById(R.id.message);
        // The message is set once from the constructor argument; there is no setter to change it
        // later.
        mMessageTextView.setText(mMessage);
        
        mCancel = (TextView)findViewById(R.id.cancelButton);
        mConfirm = (TextView)findViewById(R.id.confirmButton);
    }
    
    
    /**
     * Exposes the cancel view so the caller can attach its own click handling; this class sets
     * none.
     */
    public TextView getCancel() {
        return mCancel;
    }

    public TextView getConfirm() {
        return mConfirm;
    }

    /**
     * The params must be FrameLayout.LayoutParams, which fits a container whose parent is a
     * FrameLayout; it works any time after construction since initViews has already found the
     * container.
     */
    public void setDialogWidth(FrameLayout.LayoutParams params) {
        mDialogContainer.setLayoutParams(params);
    }
}
