// Stand-in for Facebook Share's dialog (a sharing service, not rebuilt): starts the share screen as an intent with
// the link and the quote.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";

    public static void show(Activity activity, ShareLinkContent content) {
        activity.startActivity(new Intent(ACTION_SHARE).setData(content.contentUrl).putExtra("quote", content.quote));
    }
}
