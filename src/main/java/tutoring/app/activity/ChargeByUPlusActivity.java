package tutoring.app.activity;

import android.content.Context;
import android.content.Intent;

import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.webview.CustomWebViewActivity;

/**
 * Buying lesson goods: the tutoring server's U+ (LG U+ payment) order page for the goods, in a web view.
 */
public class ChargeByUPlusActivity extends CustomWebViewActivity {

    public static void open(Context context, String goodsId) {
        context.startActivity(new Intent(context, ChargeByUPlusActivity.class).putExtra("goodsId", goodsId));
    }

    @Override
    protected void configure() {
        url = TheApp.instance.serverUrl + "web/uplus_order.html?" + Tool.addCommonParams("goods_id=" + getIntent().getStringExtra("goodsId"));
    }
}
