package com.draroria.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner a viewer sees while its cast steps down to a lower quality.
 */
public class RemonProgressDialog extends ProgressDialog {
    public RemonProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
    }

    public void execute() {
        show();
    }

    public void dismissProgress() {
        if (isShowing()) dismiss();
    }
}
