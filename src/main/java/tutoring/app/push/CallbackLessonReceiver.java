/*
 * Handles the broadcast sent when a lesson-start push arrives. It opens the lesson for the given
 * l_idx directly through LessonActivity when MainActivity is alive, or otherwise launches
 * MainActivity with the index as extras. It then polls the top activity every 100 ms until a
 * CustomWebViewActivity is showing, so the lesson permissions can be requested on it.
 */
package tutoring.app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import tutoring.app.activity.LessonActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.webview.CustomWebViewActivity;

public class CallbackLessonReceiver extends BroadcastReceiver {

    /**
     * The receiver is created on the main thread, so the delayed polls below run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to 0.
        int l_idx = intent.getIntExtra("l_idx", 0);

        if(MainActivity.isAliveMainActivity()){
            LessonActivity.open(context, l_idx, true);
        }else{
            Intent i = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("lIdx", l_idx);
            i.putExtra("isCallbackLesson", 1);
            context.startActivity(i);
        }

        tryRequestPermissionToStartLessonBeforehand(); // 수업 시작 전에 미리 권한 요청
    }


    // 최상위 액티비티가 CustomWebViewActivity 가 될 때까지 100ms 간격으로 재시도
    private void tryRequestPermissionToStartLessonBeforehand(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(TheApp.instance.getTopActivity() != null && TheApp.instance.getTopActivity() instanceof CustomWebViewActivity){
                    CustomWebViewActivity webViewActivity = (CustomWebViewActivity) TheApp.instance.getTopActivity();
                    Tool.checkAndObtainingPermission(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, null, webViewActivity);
                }else {
                    tryRequestPermissionToStartLessonBeforehand();
                }
            }
        }, 100L);
    }
}
