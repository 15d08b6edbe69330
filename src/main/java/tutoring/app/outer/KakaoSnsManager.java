/*
 * Kakao variant of SnsManager: sign-in opens the current Kakao session from the activity, and the
 * account is read from that same session when the activity result is handed on.
 */
package tutoring.app.outer;

import android.content.Intent;

import com.kakao.auth.Session;

import tutoring.app.webview.CustomWebViewActivity;

public class KakaoSnsManager extends SnsManager {

    public KakaoSnsManager(CustomWebViewActivity activity) {
        super(activity);
    }

    @Override
    protected String getSnsType() {
        return "kakao";
    }

    @Override
    protected void startLogin() {
        Session.getCurrentSession().open(activity);
    }

    @Override
    protected String[] readAccount(int requestCode, int resultCode, Intent data) {
        return Session.getCurrentSession().getAccount(requestCode, data);
    }
}
