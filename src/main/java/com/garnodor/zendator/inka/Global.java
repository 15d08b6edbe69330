/*
 * Holds download, DRM-run, player and pause state, plus a progress dialog, as public mutable
 * fields on one shared instance created at class load and returned by getInstance.
 */
package com.garnodor.zendator.inka;

import android.app.ProgressDialog;

public class Global {
	private static Global global = new Global();

	public boolean mDownloadCompleted;
	public String mNcgFileNameForDownloading;
	public String mNcgFilePath;

	public boolean mIsDnpExcuted;
	public String mNcgFileDownloadPath =null;
	public long mNcgFileSizeForDnp;

	public String mPlayerType;
	public String mPlayerMode;

	public boolean mIsActivityPaused;

	public ProgressDialog mProgressDlg = null;

	public static Global getInstance() {
		return global;
	}
}
