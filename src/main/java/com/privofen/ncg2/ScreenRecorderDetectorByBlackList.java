/*
 * Checks whether any package from a fixed set of screen recorder package names is installed, and
 * watches for new installs of those packages. init fills the set and then registers a package
 * broadcast receiver, so it must run before detect or release, and release unregisters that
 * receiver. detect asks the package manager for the label of each listed name and stores the first
 * hit's label and package name in fields that the getters return. A hit is also reported to the
 * agent singleton's exception listener. An install of a listed package makes the local web server
 * fire a notification and clear its playback URLs.
 */
package com.privofen.ncg2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Detect screen recording application (by BlackList) 
 * 
 */
public class ScreenRecorderDetectorByBlackList implements ScreenRecorderDetectInterface {
	private static String TAG = "ScreenRecorderDetectorIcsOrLower";

	/**
	 * Set by init and null until then; the register and unregister helpers do nothing while it is
	 * null.
	 */
	private Context 		mContext = null;
	/**
	 * Shared by the scan and the install receiver; being a set, duplicate names collapse and
	 * lookups by package name are cheap.
	 */
	private HashSet<String> mBlackList = null;
	/**
	 * Written only on a successful scan, so a scan that finds nothing leaves the previous package
	 * name in place.
	 */
	private String			mAppPackageName = "";
	private String			mAppName = "";

	@Override
	public void init(Context context) {
		Log.d(TAG, "ScreenRecorderDetectorByBlackList Enabled!");

		mContext = context;

		// create black listed screen recorder application list.
		{
			// The set is rebuilt on each init call, replacing any earlier contents.
			mBlackList = new HashSet<String>();
            final String[] SCREEN_RECORDER_APP_LIST = {
                "com.nll.screenrecorder",
                "com.iwobanas.screenrecorder.noroot.free",
                "com.iwobanas.screenrecorder.free2",
                "com.iwobanas.screenrecorder.pro",
                "com.rivulus.screenrecording",
                "com.spectrl.rec",
                "us.capturevideo.screenrecorder",
                "org.mistygames.screenrecord",
                "uk.org.invisibility.recordablefree",
                "com.hecorat.screenrecorder.free",
                "com.iscreenrecorder",
                "com.rsupport.mvagent",
                "com.oxa7.shou",
                "com.alicunadev.screen.recorder.hdplus.free",
                "com.record.screen",
                "com.fikonsoft.screen.recorder.capture.free",
                "com.kunyasoft.screen.recorder.hd.pro",
                "com.ms.screencastfree",
                "com.ms.screencast",
                "com.screenrecnoroot",
                "com.zeronoiseapps.secretvideorecorder",
                "com.sylkat.Ascrecorder",
                "com.suzyapp.screen.rec.hd.pro",
                "com.zeronoiseapps.onetouchvideorecorder",

                "com.appdoodle.tools.capturescreenplus",
                "com.brianco.screenrecord",
                "com.secret.video",
                "uk.org.invisibility.recordable",
                "com.icos.ilos.uploader",
                "com.slimdroid.screenrecoder",
                "com.bugunsoft.disrecpreview",
                "com.nll.screenrecorder.license",
                "com.ggames.hiddenrecorder",
                "com.rsupport.mobizen.sec",
                    "com.rsupport.mobizen.bignote"


            };

			for(String apps : SCREEN_RECORDER_APP_LIST) {
				mBlackList.add(apps);
			}
		}

		// Registered after the set is filled, because the receiver reads mBlackList on every
		// package broadcast.
		registerActionReceiver();
	}

	@Override
	public void release() {
		unregisterActionReceiver();
	}

	@Override
	public boolean detect() {
		return isBlackListAppInstalled();
	}

	@Override
	public String getDetectedAppPackageName() {
		return getDetectedScreenRecorderPackageName();
	}

	@Override
	public String getDetectedAppName() {
		return mAppName;
	}

	public String getDetectedScreenRecorderPackageName() {
		return mAppPackageName;
	}

	/**
	 * Resolves the user-visible label of an installed package; a package that is not installed
	 * throws NameNotFoundException, which the callers treat as absent.
	 */
	private String getApplicationName(Context context, String packageName, int flags) throws PackageManager.NameNotFoundException {
		final PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, flags);
		return (applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo).toString() : "";
	}

	/**
	 * check whether the blacklisted app is installed.
	 * 
	 */
	public boolean isBlackListAppInstalled() {
		// HashSet iteration order is unspecified, so when several listed apps are installed, which
		// one gets reported is not fixed.
		Iterator<String> iter = mBlackList.iterator();
		while(iter.hasNext()) {
			String packageName = iter.next();

			try {
				mAppName = getApplicationName(mContext, packageName, PackageManager.GET_META_DATA);
				// An installed package with an empty label counts as not found, and the scan moves
				// on to the next name.
				if((mAppName != null) && (mAppName.length() > 0)) {
					mAppPackageName = packageName;

					String msg = String.format("Detected a screen recorder app, AppName : [%s] AppPackageName : [%s]", mAppName, mAppPackageName);
					// Reporting is optional: with no listener attached, the hit is still returned
					// as true.
					Ncg2AgentImpl instance = Ncg2AgentImpl.getInstance();
					if(instance.mExceptionalEventListener != null) {
						instance.mExceptionalEventListener.logException(new Ncg2DetectedScreenRecorder(msg));
					}

					return true;
				}
			} catch (PackageManager.NameNotFoundException e) { /*ignore*/ }
		}

		// Reached only when no listed package resolves to a non-empty label.
		return false;
	}

	private BroadcastReceiver mPackageManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // Returns early when screen recorder checking is switched off, so installs go
            // unnoticed in that state.
            if(ScreenRecorderDetector.IsScreenRecorderOn() == false) {
                return;
            }

			String action = intent.getAction();
			Uri data = intent.getData();
			
			// For a package URI such as package:com.spectrl.rec, the scheme-specific part is
			// com.spectrl.rec.
			String pkgName = data.getSchemeSpecificPart();
			String appName = "";
			
			try {
				// The label is used only in the notification text; an unresolved package gives an
				// empty label instead of an exception.
				appName = getApplicationName(mContext, pkgName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				appName = "";
			}
			
			Log.d(TAG, "onReceive() : " + pkgName);
			
			// Only PACKAGE_ADDED leads to a response, although the filter also admits
			// ACTION_PACKAGE_INSTALL.
			if( (action.equals("android.intent.action.PACKAGE_ADDED") ) ) {
				if(mBlackList.contains(pkgName)) {
					// The server is cast to its concrete type to reach fireNotification and
					// clearPlaybackUrls; code 1005 is also the code the display-based detector
					// sends.
					Ncg2LocalWebServerImpl localWebServer = (Ncg2LocalWebServerImpl) Ncg2AgentImpl.getInstance().getLocalWebServer();
					localWebServer.fireNotification(1005, "Screen Recorder app is instaled : " + pkgName + " " + appName);
					localWebServer.clearPlaybackUrls();
				}
			}
		};
	};

	private void registerActionReceiver() {
		if(mContext != null) {
			IntentFilter intent = new IntentFilter();
			intent.addAction(Intent.ACTION_PACKAGE_ADDED);
			intent.addAction(Intent.ACTION_PACKAGE_INSTALL);
			// Package broadcasts carry a package: URI, so without this scheme the filter would
			// match none of them.
			intent.addDataScheme("package");
			
			mContext.registerReceiver(mPackageManagerReceiver, intent);
		}
	}
	
	private void unregisterActionReceiver() {
		if(mContext != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that was never
				// registered, so the exception is caught and logged here.
				mContext.unregisterReceiver(mPackageManagerReceiver);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}
		}
	}
}
