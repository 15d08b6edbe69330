/*
 * Installs a process-wide handler that saves the stack trace of any uncaught exception to
 * persistent session storage and then kills the process. It then sends any message saved by an
 * earlier crash to the server and waits briefly for the send to finish. sendPreviousErrMsgAndInit
 * is meant to be called once at startup.
 */
package tutoring.app.common;

import android.net.Uri;
import android.os.Build;
import android.os.Process;

import tutoring.framework.android.tools.HttpTool;
import tutoring.framework.android.tools.LogTool;

public class CrashReport {
	private static String PREF_KEY_CRASH_MSG = "pref_key_crash_msg";
	private static boolean isDoneSendCrashReport;

	public static void sendPreviousErrMsgAndInit() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
				String err = "paramThread: " + paramThread + " paramThrowable: " + paramThrowable + "\n";

				for (StackTraceElement t : paramThrowable.getStackTrace()) {
					err += t.toString();
					err += "\n";
				}

				// Only two levels of cause are added; deeper causes are left out.
				Throwable mCause = paramThrowable.getCause();
				if (mCause != null) {
					err += "Caused by: " + mCause + "\n";
					for (StackTraceElement t : mCause.getStackTrace()) {
						err += t.toString();
						err += "\n";
					}

					Throwable mCause2 = mCause.getCause();
					if (mCause2 != null) {
						err += "Caused by: " + mCause2 + "\n";
						for (StackTraceElement t : mCause2.getStackTrace()) {
							err += t.toString();
							err += "\n";
						}
					}
				}

				LogTool.e("PhotatoCrash", err);
				// Stored with setPersistent so the text survives the kill below and is sent on the
				// next launch.
				Session.setPersistent(PREF_KEY_CRASH_MSG, err);

				Process.killProcess(Process.myPid());
			}
		});

		sendCrashReportIfExist();
	}

	private static void sendCrashReportIfExist() {
		String msg = Session.getPersistent(PREF_KEY_CRASH_MSG);
		if(msg == null || msg.isEmpty()) {
			isDoneSendCrashReport = true;
		} else {
			// os=1 is the same value as Consts.OS_ANDROID; the dump is URI-encoded because it
			// travels inside a query string.
			Tool.postHttp("send_crash_log",
				Tool.addCommonParams("os=1&app_ver=" + Tool.getAppVersionName() + "&dev_model=" + Build.MODEL + "&dev_ad_id=" + Session.getDeviceId() + "&dump_msg=" + Uri.encode(msg)),
						new HttpTool.Block() {
				public void run(String rp) {
					isDoneSendCrashReport = true;
				}});
			// The saved message is cleared as soon as the post is issued, not in the callback, so
			// a failed send is not retried.
			Session.setPersistent(PREF_KEY_CRASH_MSG, null);
		}

		checkAndWaitToDoneSendCrashReport();
	}

	private static void checkAndWaitToDoneSendCrashReport() {
		int cnt = 0;

		// Polls every 100 ms, and cnt reaches 1000 after ten sleeps, so the wait lasts about one
		// second at most. There is no wait when nothing was stored.
		while(cnt < 1000 && isDoneSendCrashReport == false) {
			cnt += 100;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		LogTool.d("debugtest", "loop out:"+cnt);
	}
}
