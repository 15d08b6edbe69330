/*
 * Builds a titled message dialog about downloading over a charged network, with a system-setting
 * button and a download button. Each button's DialogInterface listener forwards to a
 * View.OnClickListener the caller supplies through a setter, passing a null view, and does nothing
 * when no callback is set. The callback fields are read at click time, so the setters may be
 * called after construction.
 */
package com.garnodor.zendator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class ChargeNetworkDownloadDialog extends BLDialog {
    
    private static final String TAG = "ChargeNetworkDownloadDialog";
    
    private Context mContext;
    
    public ChargeNetworkDownloadDialog(Context context) {
        super(context);
        mContext = context;
        
        // Field initializers run after super(context) returns and before this call, so both button
        // listeners passed in initViews are already non-null.
        initViews(context);
    }
    
    private void initViews(Context context) {
        setTitle(context.getString(R.string.charge_network_download_title));
        // The help string is parsed with Html.fromHtml, so markup in the resource is shown as
        // styled text.
        setMessage(Html.fromHtml(context.getString(R.string.charge_network_download_help)));
        
        setCloseButton(null);
        setPositiveButton(context.getString(R.string.system_setting), mSystemSettingButtonClickListener);
        setNegativeButton(context.getString(R.string.download), mDownloadButtonClickListener);
    }
    
    private View.OnClickListener mOnSystemSettingButtonClickListener;
    
    private DialogInterface.OnClickListener mSystemSettingButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnSystemSettingButtonClickListener != null) {
                // The forwarded callback gets null as its view, so callers must not use the
                // argument.
                mOnSystemSettingButtonClickListener.onClick(null);
            }
        }
    };
    
    public void setOnSystemSettingButtonClickListener(View.OnClickListener listener) {
        mOnSystemSettingButtonClickListener = listener;
    }

    private View.OnClickListener mOnDownloadButtonClickListener;
    
    private DialogInterface.OnClickListener mDownloadButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnDownloadButtonClickListener != null) {
                // Same forwarding as the system-setting button: a null view is passed, and nothing
                // happens when no callback was set.
                mOnDownloadButtonClickListener.onClick(null);
            }
        }
    };

    public void setOnDownloadButtonClickListener(View.OnClickListener listener) {
        mOnDownloadButtonClickListener = listener;
    }

}
