/*
 * Runs when a notification built by FcmMessagingService is tapped; its PendingIntent carries EVENT
 * "CLICK", the numeric PUSH_TYPE and a PAYLOAD bundle copied from the push data. Each click first
 * reports ipsl_idx to the open/setPushClick API. Then, unless a lesson is in progress, chat pushes
 * are routed to a link, to ChatActivity or to the open_chat deep link. Other push types only get
 * the click report.
 */
package tutoring.app.push;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.framework.android.tools.HttpTool;

/**
 * 푸시알림 클릭 이벤트 처리 인텐트서비스
 */
public class FcmEventHandlingService extends IntentService {

    public FcmEventHandlingService(){ super("FcmEventHandlingService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if ("CLICK".equals(extras.getString("EVENT"))) {
            onClickPushMessageHandler(extras);
        }
    }


    private void onClickPushMessageHandler(Bundle extras){

        int pushType = extras.getInt("PUSH_TYPE");
        Bundle payload = extras.getBundle("PAYLOAD");

        // 푸시 클릭 로그 API 호출
        String ipslIdx = payload.getString("ipsl_idx");
        // An absent ipsl_idx, or one equal to "0", sends no click log.
        if(ipslIdx != null && !ipslIdx.equals("0")){
            String params = "ipslIdx=" + ipslIdx;
            HttpTool.postHttp(TheApp.instance.apiUrl + "open/setPushClick", params);
        }

        if(TheApp.instance.isOnLesson) return; // 수업 중에는 클릭 이동하지 않음

        switch (pushType){

            case FcmMessagingService.PUSH_TYPE_CHATTING_MSG :{
                // 채팅 푸시 클릭시 액션
                String csIdx = payload.getString("cs_idx");
                String onClickLink = payload.getString("on_click_link");
                // A non-empty on_click_link takes precedence over opening the chat room.
                if(onClickLink != null && !onClickLink.isEmpty()){
                    openLink(onClickLink);
                }else{
                    if (MainActivity.isAliveMainActivity()) {
                        ChatActivity.open(this, TheApp.instance.serverUrl + "web/chat.html?" + Tool.addCommonParams("cs_idx=" + csIdx));
                    }else{
                        openLink("tutoring://app/open_chat?cs_idx=" + csIdx);
                    }
                }
                return;
            }
        }
    }

    private void openLink(String link){
        Uri uri = Uri.parse(link);
        Intent goingIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The activity is started from a service, so it needs NEW_TASK.
        goingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.keyOwnLink(this, goingIntent);
        startActivity(goingIntent);
        return;
    }

}
