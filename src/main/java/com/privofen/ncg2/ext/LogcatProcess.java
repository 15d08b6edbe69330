/*
 * Runs a logcat child process on a background thread and passes each output line to a subclass
 * through OnLogcatData. Callers call init first, may add filter arguments with addFilter, and then
 * call startWatchLogcatDataThread. The thread calls OnInitInThread, which can add more filters,
 * before it builds the command line. The child's process ID is saved in the "NCG2SDK" preferences
 * so a later run can kill a logcat left from an earlier one, and stopping the watcher resets that
 * saved ID to -1.
 */
package com.privofen.ncg2.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class LogcatProcess implements Runnable {

	protected Context mContext;

	private Thread mThread = null;
	/**
	 * Written by the caller's thread and read by the watcher loop, so it is volatile; setting it
	 * false ends the loop.
	 */
	private volatile boolean mIsThreadAlive = false;
	private Process mLogcatProc;
	private ArrayList<String> mLogCatFilter = new ArrayList<String>();

	public LogcatProcess() {
	}

	public boolean init(Context context) {
		mContext = context;
		mLogCatFilter.clear();
		return true;
	}

	public void addFilter(String filter) {
		mLogCatFilter.add(filter);
	}

	public boolean startWatchLogcatDataThread() {
		// A second call while the watcher runs returns true without starting another thread.
		if (mIsThreadAlive) {
			return true;
		}
		// Set before start so the loop in run sees true on its first check.
		mIsThreadAlive = true;
		mThread = new Thread(this);
		mThread.start();
		return true;
	}

	public void stopWatchLogcatDataThread() {
		Log.d("NCG_Agent", "stopWatchLogcatDataThread() Called.");

		mIsThreadAlive = false;

		// Destroying the logcat process unblocks the reader thread.
		if (mLogcatProc != null) {
			mLogcatProc.destroy();
		}

		if (mThread != null) {
			// Interrupting cuts short the 1 ms or 100 ms sleeps in the loop; the join waits at
			// most 3 seconds, and the reference is dropped either way.
			mThread.interrupt();
			mIsThreadAlive = false;
			try {
				mThread.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}

		if (mContext != null) {
			clearPreviousLogCatProcessID(mContext);
		}
	}

	/**
	 * Runs logcat -c, which empties the device log buffer, and waits for it to exit.
	 */
	public void clearLogCat() {
		Process clearProc = null;
		String command[] = new String[2];
		command[0] = "logcat";
		command[1] = "-c";
		try {
			clearProc = Runtime.getRuntime().exec(command);
			clearProc.waitFor();
			clearProc.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public abstract boolean OnInitInThread();

	public abstract void OnLogcatData(String data);

	@Override
	public void run() {

		LogMsg("[logcatProcess] run() ++ ");
		// A false result ends the thread before any process is started and leaves the watcher
		// marked stopped.
		if (!OnInitInThread()) {
			mIsThreadAlive = false;
			mThread = null;
			return;
		}

		// Kills a logcat left running by an earlier session, using the PID stored by
		// saveLogCatProcessID.
		killPreviousLogCatProcess();
		mLogcatProc = null;

		try {
			ArrayList<String> list = new ArrayList<String>();
			list.add("logcat");
			list.add("-d");
			// Filters go after the fixed arguments, so anything OnInitInThread added is already in
			// the list.
			list.addAll(mLogCatFilter);
			String[] stringArray = list.toArray(new String[0]);
			mLogcatProc = Runtime.getRuntime().exec(stringArray);

		} catch (IOException e1) {
			e1.printStackTrace();
			mIsThreadAlive = false;
			return;
		}

		try {
			saveLogCatProcessID();
		} catch (Exception e) {
			e.printStackTrace();
		}

		InputStream in = null;
		BufferedReader reader = null;
		String sLine = "";
		in = mLogcatProc.getInputStream();
		reader = new BufferedReader(new InputStreamReader(in));

		while (mIsThreadAlive) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e1) {
			}

			try {
				sLine = reader.readLine();
			} catch (IOException e1) {
				e1.printStackTrace();
				break;
			}

			// A null line means no output was available; the loop waits 100 ms and tries again
			// until it is stopped, rather than exiting.
			if (sLine == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				continue;
			}
			OnLogcatData(sLine);
		}

		try {
			reader.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mIsThreadAlive = false;
	}

	public void release() {
		stopWatchLogcatDataThread();
	}

	public static void clearPreviousLogCatProcessID(Context context) {
		LogMsg("[clearPreviousLogCatProcessID] ++");
		SharedPreferences LogCatIDData = context.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = LogCatIDData.edit();
		ed.putInt("LogCatPID", -1);
		ed.commit();
		LogMsg("[clearPreviousLogCatProcessID] --");
	}

	private void killPreviousLogCatProcess() {
		LogMsg("[killPreviousLogCatProcess] ++");
		SharedPreferences LogCatIDData = mContext.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE);
		int PreviousPID = LogCatIDData.getInt("LogCatPID", -1);
		LogMsg("[killPreviousLogCatProcess] : PID [" + PreviousPID + "]");
		// Zero and the -1 marker both mean there is no process to kill.
		if (PreviousPID > 0) {
			android.os.Process.killProcess(PreviousPID);
		}
		LogMsg("[killPreviousLogCatProcess] --");
	}

	private void saveLogCatProcessID() throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		int pid = -1;
		String sProcImplName = mLogcatProc.getClass().getName();

		// Read the pid of the logcat process by reflection on the process implementation.
		if (android.os.Process.supportsProcesses() && sProcImplName.equals("java.lang.ProcessManager$ProcessImpl")) {

			ArrayList<String> fieldNames = new ArrayList<String>();

			fieldNames.add("pid");
			fieldNames.add("id");

			// Tries "pid" first and then "id"; a missing field moves on to the next name.
			for (int i = 0; i < fieldNames.size(); i++) {
				try {
					Field f = mLogcatProc.getClass().getDeclaredField(fieldNames.get(i));
					f.setAccessible(true);
					pid = f.getInt(mLogcatProc);
					break;

				} catch (NoSuchFieldException e) {

				}
			}
		}

		SharedPreferences LogCatIDData = mContext.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = LogCatIDData.edit();
		ed.putInt("LogCatPID", pid);
		ed.commit();
	}

	private static boolean mIsLogEnabled = true;

	public static void enableLogcat() {
		mIsLogEnabled = true;
	}

	public static void disableLogcat() {
		mIsLogEnabled = false;
	}

	private static void LogMsg(String s) {
		if (mIsLogEnabled) {
			Log.d("LogCatProcess", s);
		}
	}
}
