/*
 * Keeps the app's settings in one private preferences file behind a single lazily created
 * instance, and init must run before the preference accessors because they use the preferences
 * field directly; only getCurrentDate guards against it being unset. Most setters read the current
 * value, skip the write when nothing changed, and commit synchronously. Recently played content is
 * kept per account as two keys, "<id>_recentplay1" and "<id>_recentplay2", each holding a
 * RecentContent flattened into 22 delimited fields. A preference listener tells the one registered
 * listener when a first-slot key changes. Version names, version codes and the device id are read
 * from the package manager and a device library.
 */
package com.garnodor.zendator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.util.Log;

import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.StorageUtil;
import com.garnodor.zendator.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Application 실행과 관련하여 응용프로그램 설정을 담고 있는 싱글턴 객체. 실제 설정값들은 파일 (settings.xml)에 저장된다. (싱글턴 객체임에 유의.)
 */
public class Settings {
	private static final String TAG = Settings.class.getSimpleName();	
	
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static int mAudioVolume = 0;
	
	/**
	 * Play modes are persisted by ordinal, so inserting or reordering constants changes which mode
	 * an already stored number decodes to.
	 */
	public enum PlayMode {
		HORIZONTAL_MOVIE_WATCH,
		HORIZONTAL_STUDY,
		VERTICAL_STUDY,				// (default)
		VERTICAL_DRIVE
	};
	
	public final PlayMode DEFAULT_PLAY_MODE = Settings.PlayMode.VERTICAL_STUDY;
	
	private static final String PREFERENCES_NAME = "settings.xml";
	
	private static Settings sInstance;
	
	private SharedPreferences mPrefs;
	
    public static final String PROPERTY_REG_ID = "registration_id";
    
	/**
	 * Separates the 22 fields of a serialized RecentContent; String.split reads it as a regular
	 * expression, and none of its characters is special there, so it matches literally.
	 */
	private static String RecentPrefereceDelimeter = "#/#"; 
    
    public interface OnRecentContentChangedListener {
    	public void onRecentContentChaanged();
    }
    /**
     * Holds a single listener; each call to setOnRecentContentChangedListener replaces the
     * previous one.
     */
    private OnRecentContentChangedListener mListener;
    
	/**
	 * Kept in a field because SharedPreferences holds registered listeners weakly, so a listener
	 * referenced only from a local variable could be collected and stop firing.
	 */
	private android.content.SharedPreferences.OnSharedPreferenceChangeListener
			mSharedPreferenceListener;
    
	/**
	 * Call once with a context before using any preference accessor; it opens the private
	 * "settings.xml" preferences and registers the change listener.
	 */
	public void init(Context context) {
		mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// 첫 번째 최근 재생 항목이 바뀌면 리스너에 알림
		mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// Matching on the suffix fires for the first slot of any account, and a write that
				// only touches the second slot does not notify.
				if(key.endsWith("recentplay1")) {
					if(mListener != null) {
						mListener.onRecentContentChaanged();
					}
				}
			}
		};
		mPrefs.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
	}
	
	/**
	 * Creates the instance on first use; it has no preferences until init has been called on it.
	 */
	public static Settings getInstance() {
		if (sInstance == null) {
			sInstance = new Settings();
		}
		return sInstance;
	}
	
	private Settings() { }	
	
	/**
	 * 계정 정보 설정
	 * @param value
	 */
	public void setId(String value) {
		String oldValue = getId();
		// A non-null value equal to the stored one skips the commit, while null is always written,
		// and putting null removes the key. setPassword, setCookie and setDeviceId follow the same
		// rule.
		if (value != null && value.equals(oldValue)) {			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();
		editor.putString("id", value);
		editor.commit();
	}
	
	public String getId() {		
		return mPrefs.getString("id", null);
	}
	
	public void setPassword(String value) {	
		String oldValue = getPassword();
		if (value != null && value.equals(oldValue)) {			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putString("password", value);	
		editor.commit();	
	}	
	
	public String getPassword()	{	
		return mPrefs.getString("password", null);
	}
	
	public void setAutoLogin(boolean value)	{
		boolean oldValue = getAutoLogin();	
		if (value == oldValue) {
			return;
		}

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("autoLogin", value);
		editor.commit();
	}
	
	public boolean getAutoLogin() {
		// Auto-login reads as enabled until something has been saved.
		return mPrefs.getBoolean("autoLogin", true);
	}
	
	/**
	 * 기본 재생 모드(PlayMode) 설정.
	 * @param mode
	 */
	public void setDefaultPlayMode(PlayMode mode) {
		if (mode == null) {
			return;
		}
		
		// Compares against the effective mode, which falls back to VERTICAL_STUDY, so saving
		// VERTICAL_STUDY on a fresh install writes nothing and only logs a warning.
		if (mode == getDefaultPlayMode()) {
			Log.w(TAG, "playMode is already set. mode:" + mode);
			return;
		}

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("playMode", mode.ordinal());
		editor.commit();
	}
	
	public PlayMode getDefaultPlayMode() {
		int ordinal = mPrefs.getInt("playMode", DEFAULT_PLAY_MODE.ordinal());
		// Maps the stored number back through values(); for example, 0 yields
		// HORIZONTAL_MOVIE_WATCH and 2 yields VERTICAL_STUDY.
		return PlayMode.values()[ordinal];
	}
	
	public void setChargeNetworkEnabled(boolean value) {
		boolean oldValue = getChargeNetworkEnabled();
		if (value == oldValue) {
			return;
		}

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("chargeNetwork", value);
		editor.commit();
	}
	
	public boolean getChargeNetworkEnabled() {
		return mPrefs.getBoolean("chargeNetwork", false);
	}
	
	/***
	 * 
	 * 푸쉬 서비스 사용 여부
	 */
	public boolean getIsPushService() {
		// Push service reads as enabled until set; the setter below writes without comparing to
		// the old value.
		return mPrefs.getBoolean("isPush", true);
	}
	
	public void setIsPushService(boolean isPush) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("isPush", isPush);
		editor.commit();
	}
	
	/**
	 * 현재 날짜 설정
	 */
	public void setCurrentDate(String date) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("currentDate", date);
		editor.commit();
	}
	
	/**
	 * 설정된 현재 날사 리턴
	 */
	public String getCurrentDate() {
		// Returns an empty string when init has not run yet, rather than touching the unset
		// preferences field.
		if (mPrefs == null) { 
			return "";
		}
		
		return mPrefs.getString("currentDate", "");
	}

	
    /**
     * @return Application's version name from the {@code PackageManager}.
     */
    public String getVersionName(Context context) {
        // Throws RuntimeException if the app's own package cannot be found, while
        // getMarketAppVersion returns an empty string in that case.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        
    }

    /**
     * @return Application's version name prefixed with "v" from the {@code PackageManager}.
     */
    public String getAppVersionName(Context context) {
        try {
            // Same lookup as getVersionName with "v" in front, so versionName "1.2" becomes
            // "v1.2".
            return "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        
    }    
	
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public void storeRegistrationId(Context context, String regId) {
        // Saves the current version code in the same commit as the id, so getRegistrationId can
        // tell when the app has been updated since registration.
        final int appVersion = getAppVersion(context);
        
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
	
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = mPrefs; 
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        
        Log.i("TAG", ">>>>>>>>>>>>> getRegistrationId");
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if(!registrationId.isEmpty())
        {
        	// An id saved without a version reads as version 0 here.
        	final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
            final int currentVersion = getAppVersion(context);
            DevLog.Logging("TAG", "registeredVersion:" + registeredVersion);
            DevLog.Logging("TAG", "currentCode:" + currentVersion);
            
            // On a mismatch only the returned value is blanked; the stored id and version stay in
            // preferences until storeRegistrationId overwrites them.
            if (registeredVersion != currentVersion) {
                DevLog.Logging("TAG", "App version changed.");
                registrationId = "";
            }
            DevLog.Logging("TAG", ">>>>>>>>>>>>>App version");
        }
        
        return registrationId;
    }
    
	/**
	 * 쿠키 설정
	 */
	public void setCookie(String value) {
		String oldValue = getCookie();
		if (value != null && value.equals(oldValue)) {			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();
		editor.putString("cookie", value);
		editor.commit();
	}
	
	/**
	 * 설정된 쿠키 리턴
	 */
	public String getCookie() {		
		return mPrefs.getString("cookie", null);
	}
	
	/***
	 * 디바이스 아이디 설정
	 */
	public void setDeviceId(String value) {	
		String oldValue = getDeviceId();
		if (value != null && value.equals(oldValue)) {			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putString("deviceId", value);	
		editor.commit();	
	}	
	
	/***
	 * 디바이스 아이디 리턴
	 */
	public String getDeviceId() {		
		// Reads both the stored id and the id from the device library, and the library id wins.
		// With nothing stored, it saves the library id, or a generated id when the library id is
		// empty. With a stored id that differs from it, it overwrites the stored value, so this
		// getter can write to preferences.
		String ret = mPrefs.getString("deviceId", null);
		
		String strDeviceId = null;
		try {			
			
			strDeviceId = InkaLibrary.getDeviceID(GlobalApplication.getGlobalApplicationContext());
		} catch(UnsupportedEncodingException e){
			// Discards the stored value when the library call fails; strDeviceId stays null in
			// this case.
			ret = null;
		}
		
		if(Util.isEmpty(ret) == true ) {
			ret = Util.isEmpty(strDeviceId) ? Util.createDeviceId() : strDeviceId; 
			SharedPreferences.Editor editor	= mPrefs.edit();		
			editor.putString("deviceId", ret);
			editor.commit();
		} else {
			// Comparison ignores case, so a stored "ABC" and a library "abc" count as equal and
			// the stored casing is kept.
			if(ret.equalsIgnoreCase(strDeviceId) == false) {
				// 전역 ID 를 사용 
				ret = strDeviceId;
				SharedPreferences.Editor editor	= mPrefs.edit();		
				editor.putString("deviceId", ret);
				editor.commit();
			}
		}
		
		return ret;	
	}
    
	public void setIsDeviceRegistered(boolean value)
	{
		boolean oldValue = getIsDeviceRegistered();
		if (value == oldValue)
		{			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putBoolean("isDeviceRegistered", value);	
		editor.commit();
	}
	
	public boolean getIsDeviceRegistered()
	{
		// Reads as not registered until set, while getIsPlayerGuideShown below defaults to true.
		return mPrefs.getBoolean("isDeviceRegistered", false);
		
	}
	
	public void setIsPlayerGuideShown(boolean value)
	{
		boolean oldValue = getIsPlayerGuideShown();
		if (value == oldValue)
		{			
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putBoolean("isPlayerGuideShown", value);	
		editor.commit();
	}
	
	public boolean getIsPlayerGuideShown() {
		return mPrefs.getBoolean("isPlayerGuideShown", true);		
	}
	
	/**
	 * 컨텐츠 저장소로 사용할 디렉토리 경로 리턴. 설정된 값이 없으면 내부 저장소 경로를 저장하고 리턴.
	 */
	public String getBaseStorageDirectoryPath() {
		// The first read saves the internal storage path, so later reads return the same path even
		// if nothing was ever set.
		String ret = mPrefs.getString("baseStorageDirectory", null);
		if (ret == null) {			
			ret = StorageUtil.getInternalStorageDirectory().getPath();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("baseStorageDirectory", ret);
			editor.commit();
		}
		return ret;
	}
	public void setBaseStorageDirectoryPath(String path) {
		String oldPath = getBaseStorageDirectoryPath();
		// oldPath comes from the getter and so is never null. Passing null writes null, which
		// removes the key, and the next read stores the internal path again.
		if (oldPath.equals(path) == true) {
			return;	
		}	
		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putString("baseStorageDirectory", path);
		editor.commit();	
	}
	
	/**
	 * 최근 재생한 컨텐츠들을 리스트에 추가
	 * @param content
	 */
	public synchronized void setRecentlyPlayedContent(RecentContent content) {
		if (content == null) {
			return;
		}
		// Keys are prefixed with the current account id; with no id set, string concatenation
		// gives "null_recentplay1".
		String recent1 = mPrefs.getString(getId()+"_recentplay1", null);
		String recent2 = mPrefs.getString(getId()+"_recentplay2", null);
		
		String setting = recentPlayedContentPreferenceString(content);
		
		if(recent1 == null){
			mPrefs.edit().putString(getId()+"_recentplay1", setting).commit();
		} else {
			// Compares the first field of slot 1 with the new content's id: the same content is
			// rewritten in place, for example with a new resume position, and slot 2 is left
			// alone.
			if(recent1.split(RecentPrefereceDelimeter)[0].equals(content.id)){
				mPrefs.edit().putString(getId()+"_recentplay1", setting).commit();
			} else {
				// Otherwise the old slot 1 moves down and the old slot 2 is dropped. Slot 2 is
				// committed first, so when the slot-1 write notifies the listener, both slots
				// already hold their new values.
				mPrefs.edit().putString(getId()+"_recentplay2", recent1).commit();
				mPrefs.edit().putString(getId()+"_recentplay1", setting).commit();
			}
		}
		
		return;
	}
	
	/***
	 * 최근 본 컨텐츠들을 리스트로 리턴
	 */
	public synchronized List<RecentContent> getRecenltyPlayedContents() {
		// Returns the most recent entry first. An entry that fails to parse keeps the id
		// "notsetting" and is removed from preferences during this read.
		List<RecentContent> ret = new ArrayList<RecentContent>();
		String recent1 = mPrefs.getString(getId()+"_recentplay1", null);
		String recent2 = mPrefs.getString(getId()+"_recentplay2", null);
		
		if(recent1 != null) {
			RecentContent one = new RecentContent();
			setRecentPlayedContentStringToRecentContent(recent1,one);
			if(one.id.equals("notsetting") == false){
				ret.add(one);
			} else {
				mPrefs.edit().remove(getId()+"_recentplay1").commit();
			}
		}
		if(recent2 != null) {
			RecentContent two = new RecentContent();
			setRecentPlayedContentStringToRecentContent(recent2,two);
			if(two.id.equals("notsetting") == false){
				ret.add(two);
			} else {
				mPrefs.edit().remove(getId()+"_recentplay2").commit();
			}
		}
		return ret;
	}

	
	/***
	 * 모든 계정의 최근 본 컨텐츠 모두 삭제 처리
	 */
	public void clearAllRecentlyPlayedContents() {
		String preferencesKey;
		synchronized (this) {
			Map<String, ?> pefsMap = null;
			// Removes slot keys of every account, because contains matches the suffix after any
			// prefix, including "null_"; each key is removed in its own commit.
			pefsMap = mPrefs.getAll();
			if(pefsMap != null){
				Iterator<String> k = pefsMap.keySet().iterator();
				while(k.hasNext()){
					preferencesKey = k.next();
					if(preferencesKey.contains("_recentplay1") || preferencesKey.contains("_recentplay2") ) {
						mPrefs.edit().remove(preferencesKey).commit();
					}
				}
			}
		}
	}
	
	/***
	 * 최근 본 콘텐츠들 지우기. id, value를 지워야 한다.
	 * @param userId
	 * @param contentId
	 */
	public synchronized void clearRecentlyPlayedContents(String userId, String contentId) {
		// Removes contentId from this user's two slots and moves slot 2 up if slot 1 was removed.
		// Example: slots [A, B] and removing A leaves [B] in slot 1, removing B leaves [A], and if
		// both slots hold the same id both are cleared.
		String recent1 = mPrefs.getString(userId+"_recentplay1", null);
		String recent2 = mPrefs.getString(userId+"_recentplay2", null);
		
		boolean orderChg = false;
		if(recent1 != null){
			RecentContent con = new RecentContent();
			setRecentPlayedContentStringToRecentContent(recent1,con);
			if(contentId.equals(con.id)) {
				mPrefs.edit().remove(userId+"_recentplay1").commit();
				orderChg = true;
			}
		}
		
		if(recent2 != null){
			RecentContent con = new RecentContent();
			setRecentPlayedContentStringToRecentContent(recent2,con);
			if(contentId.equals(con.id)) {
				mPrefs.edit().remove(userId+"_recentplay2").commit();
			} else if(orderChg){
				mPrefs.edit().putString(userId+"_recentplay1", recent2).commit();
				mPrefs.edit().remove(userId+"_recentplay2").commit();
			}

		}
	}
	
	public void setOnRecentContentChangedListener(OnRecentContentChangedListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * All fields are strings, serialized in this declared order as field indexes 0 to 21 by
	 * recentPlayedContentPreferenceString.
	 */
	public static class RecentContent {
		public String id;
		public String title;
		public String videoPath;
		public String subtitlePath;
		public String keyExpressionPath;
		public String thumbUrl;
		public String resumePos;
		public String ageRating;
		public String relateContentType;
		public String relateContentId;
		
		public String gradeSubject;
		public String gradeSuggestive;
		public String gradeViolence;
		public String gradeLine;
		public String gradeHorror;
		public String gradeDrug;
		public String gradeCopy;
		public String gradeNo;
		
		public String createYear;
		public String createMonth;
		public String createYearMonth;
		
		public String companyTitle;
	}
	private void setRecentPlayedContentStringToRecentContent(String string, RecentContent content) {
		// Set before any check so callers can detect a failed parse by this id.
		content.id = "notsetting";
		if(string == null || content == null){
			return;
		}	
		// The limit of -1 keeps trailing empty fields, so a record whose last field is empty still
		// counts as 22 fields.
		String recent[] = string.split(RecentPrefereceDelimeter, -1);
		// Fewer than 22 fields leaves only the "notsetting" id set, and callers treat the record
		// as empty.
		if(recent.length < 22){
			return;
		}
		content.relateContentType = "N";
		content.relateContentId = "0";
		//
		for(int i = 0 ; i < recent.length; i ++) {
			String item = recent[i];
			switch(i){
			case 0 : content.id = item; break;
			case 1 : content.title = item; break;
			case 2 : content.videoPath = item; break;
			case 3 : content.subtitlePath = item; break;
			case 4 : content.keyExpressionPath = item; break;
			case 5 : content.thumbUrl = item; break;
			case 6 : content.resumePos = item; break;
			case 7 : content.ageRating = item; break;
			case 8 : content.relateContentType = item; break;
			case 9: content.relateContentId = item; break; 
			//
			case 10 : content.gradeSubject = item; break;
			case 11 : content.gradeSuggestive = item; break;
			case 12 : content.gradeViolence = item; break;
			case 13 : content.gradeLine = item; break;
			case 14 : content.gradeHorror = item; break;
			case 15 : content.gradeDrug = item; break;
			case 16 : content.gradeCopy = item; break;
			case 17 : content.gradeNo = item; break;
			//
			case 18 : content.createYear = item; break;
			case 19 : content.createMonth = item; break;
			case 20 : content.createYearMonth = item; break;
			//
			case 21 : content.companyTitle = item; break;
			}
		}
	}
	private String recentPlayedContentPreferenceString(RecentContent content) {
		String ret = null;
		
		// A null field is concatenated as the text "null" and reads back as the string "null", not
		// as null.
		ret = content.id
		+ RecentPrefereceDelimeter + content.title
		+ RecentPrefereceDelimeter + content.videoPath
		+ RecentPrefereceDelimeter + content.subtitlePath
		+ RecentPrefereceDelimeter + content.keyExpressionPath
		+ RecentPrefereceDelimeter + content.thumbUrl
		+ RecentPrefereceDelimeter + content.resumePos
		+ RecentPrefereceDelimeter + content.ageRating
		+ RecentPrefereceDelimeter + content.relateContentType
		+ RecentPrefereceDelimeter + content.relateContentId
		//
		+ RecentPrefereceDelimeter + content.gradeSubject
		+ RecentPrefereceDelimeter + content.gradeSuggestive
		+ RecentPrefereceDelimeter + content.gradeViolence
		+ RecentPrefereceDelimeter + content.gradeLine
		+ RecentPrefereceDelimeter + content.gradeHorror
		+ RecentPrefereceDelimeter + content.gradeDrug
		+ RecentPrefereceDelimeter + content.gradeCopy
		+ RecentPrefereceDelimeter + content.gradeNo
		//
		+ RecentPrefereceDelimeter + content.createYear
		+ RecentPrefereceDelimeter + content.createMonth
		+ RecentPrefereceDelimeter + content.createYearMonth
		//
		+ RecentPrefereceDelimeter + content.companyTitle;
		
		return ret;
	}
	
	/**
	 * 업데이트 플래그
	 */
	public static final String PREFERENCE_UPDATE_YN	= "preference_update_yn";	
	public boolean getUpdateState()	{		
		// The update flag reads as false until set; setUpdateState writes without comparing to the
		// old value.
		return mPrefs.getBoolean(PREFERENCE_UPDATE_YN, false);
	}
	public void setUpdateState(boolean state) {		
		SharedPreferences.Editor editor	= mPrefs.edit();		
		editor.putBoolean(PREFERENCE_UPDATE_YN, state);
		editor.commit();
	}
	/*
	 * 다운로드 관리 앱 버전
	 */
	public void setMngAppVersion(String version) {
		SharedPreferences.Editor editor	= mPrefs.edit();
		editor.putString("mngAppVersion", version);
		editor.commit();
	}
	public String getMngAppVersion() {
		// Returns null until a version has been saved.
		return mPrefs.getString("mngAppVersion", null);
	}
	
	/***
	 * 설치된 앱의 버전명 리턴. 조회 실패 시 빈 문자열.
	 */
	public String getMarketAppVersion(Context context) {
		// Starts as an empty string, so a failed package lookup returns "" instead of throwing.
		String strVersion = "";
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).versionName;
		} catch(NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return strVersion;
	}
	
	/**
	 * 오디오 볼륨 설정
	 * @return
	 */
	public static final String PREFERENCE_AUDIO_VOLUME	= "preference_audio_volume";	
	public int getAudioVolume() {
		AudioManager am = (AudioManager)GlobalApplication.getGlobalApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer division of the music stream's maximum; for example, a maximum of 15 gives a
		// default of 7, used only while no volume has been saved.
		int defaultVolume = maxVolume/2;
		
		return mPrefs.getInt(PREFERENCE_AUDIO_VOLUME, defaultVolume);
	}
	public void setAudioVolume(int volume) {
		SharedPreferences.Editor editor	= mPrefs.edit();		
		// Stores the value as given, with no comparison against the old value.
		editor.putInt(PREFERENCE_AUDIO_VOLUME, volume);
		editor.commit();
	}
}
