/*
 * Builds a titled message dialog about enabling the charged network, with a system-setting button
 * and an environment-setting button. Each button's DialogInterface listener forwards to a
 * View.OnClickListener the caller supplies through a setter, passing a null view, and does nothing
 * when no callback is set. The callback fields are read at click time, so the setters may be
 * called at any point after construction.
 */
package com.garnodor.zendator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class ChargeNetworkEnableDialog extends BLDialog {
    
    private static final String TAG = "ChargeNetworkEnableDialog";
    
    private Context mContext;
    
    public ChargeNetworkEnableDialog(Context context) {
        super(context);
        mContext = context;
        
        // Field initializers have already run by this point, so the button listeners handed to
        // initViews are non-null.
        initViews(context);
    }
    
    private void initViews(Context context) {
        setTitle(context.getString(R.string.charge_network_enable_title));
        setMessage(Html.fromHtml(context.getString(R.string.charge_network_enable_help)));
        
        setCloseButton(null);
        setPositiveButton(context.getString(R.string.system_setting), mSystemSettingButtonClickListener);
        // This dialog uses a neutral button for the environment setting, where the download dialog
        // uses a negative button.
        setNeutralButton(context.getString(R.string.environment_setting), mEnvironmentSettingButtonClickListener);
    }
    
    private View.OnClickListener mOnSystemSettingButtonClickListener;
    
    private DialogInterface.OnClickListener mSystemSettingButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnSystemSettingButtonClickListener != null) {
                mOnSystemSettingButtonClickListener.onClick(null);
            }
        }
    };
    
    public void setOnSystemSettingButtonClickListener(View.OnClickListener listener) {
        mOnSystemSettingButtonClickListener = listener;
    }

    private View.OnClickListener mOnEnvironmentSettingButtonClickListener;
    
    private DialogInterface.OnClickListener mEnvironmentSettingButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnEnvironmentSettingButtonClickListener != null) {
                // The environment-setting callback gets a null view, and is skipped when it was
                // never set.
                mOnEnvironmentSettingButtonClickListener.onClick(null);
            }
        }
    };

    public void setOnEnvironmentSettingButtonClickListener(View.OnClickListener listener) {
        mOnEnvironmentSettingButtonClickListener = listener;
    }

}
