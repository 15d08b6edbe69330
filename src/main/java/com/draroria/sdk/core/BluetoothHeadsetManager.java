/*
 * Tracks a Bluetooth headset through the headset profile proxy. Once a headset is connected, it
 * tries to open a SCO audio channel by calling startVoiceRecognition about once a second for up to
 * ten seconds. start() requests the proxy asynchronously. The listener then stores the proxy,
 * picks up an already-connected device, starts that countdown and registers one receiver for
 * connection and audio-state broadcasts. The listener, the receiver and stop() share the connected
 * device, the countdown flag and the SCO flag. stop() cancels the countdown, unregisters the
 * receiver and closes the proxy.
 */
package com.draroria.sdk.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;

import com.draroria.sdk.util.Logger;

import java.util.List;

public class BluetoothHeadsetManager{

	
	
/**
	 * 프로파일 서비스를 이용하는 방식은 SDK 11 이상에서 지원한다.
	 *
	 */
	public interface BluetoothHeadsetObserver {
		/**
		 * headset 연결 성공시 호출.
		 */
		public void onHeadsetConnected();
		/**
		 * headset 연결 해제시 호출. 
		 */
		public void onHeadsetDisconnected();
		/**
		 * sco audio 채널 생성시 호출.
		 */
		public void onScoAudioConnected();
		/**
		 * sco audio 채널 해제시 호출.
		 */
		public void onScoAudioDisconnected();
		
	}
	
	private static final String TAG = "BTManager";
	/**
	 * Kept per instance. While true, onServiceConnected registers no new receiver. It is cleared
	 * when stop() unregisters the receiver.
	 */
	private boolean isFirstRegisteredHeadsetBroadcastReceiver = false;
	
	private Context mContext = null;
	private AudioManager mAudioManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHeadset mBluetoothHeadset = null;
	private BluetoothDevice mConnectedHeadset = null;
	private BluetoothProfileObserve mHeadsetProfileListener = null;
	private HeadsetBroadcastReceiver mHeadsetBroadcastReceiver = null;
	
	private BluetoothHeadsetObserver mObserver = null;
	
	private ScoAudioConnectTimer mScoAudioTimer = null;
	/**
	 * True from just before the countdown starts until it finishes or is cancelled. stop() and the
	 * disconnect and audio-connected branches call cancel only when this is set.
	 */
	private boolean mIsScoAudioTimerOn = false;
	/**
	 * Set and cleared only by the audio-state broadcasts; isOnHeadsetSco() reports it.
	 */
	private boolean mIsOnHeadsetSco = false;
	/**
	 * Makes repeated start() and stop() calls do nothing until the opposite call has run.
	 */
	private boolean mIsStarted = false;
	
	
	/**
	 * sco audio connection
	 * 
	 * 
	 */
	private class ScoAudioConnectTimer extends CountDownTimer
	{
		/**
		 * Milliseconds between attempts. With the 10-second duration set in the constructor, the
		 * timer runs 10000 ms and gives roughly ten voice-recognition attempts.
		 */
		private static final int tickInterval = 1000;
		
		public ScoAudioConnectTimer(int duration) {
			/**
			 * duration in second
			 */
			super(duration * 1000, tickInterval);
		}

		/**
		 * Each tick asks the headset to start voice recognition so that it opens SCO audio. Any
		 * exception is printed and swallowed, so the countdown continues and the next tick tries
		 * again.
		 */
		@Override
		public void onTick(long msUntilFinished) {
			Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset = " + mBluetoothHeadset);
			Logger.v(TAG, "ScoAudioConnect onTick ConnectedHeadset = " + mConnectedHeadset);
			if(mBluetoothHeadset != null) Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.isAudioConnected = " + mBluetoothHeadset.isAudioConnected(mConnectedHeadset));
			Logger.v(TAG, "ScoAudioConnect onTick BluetoothHeadset.startVoiceRecognition....");
			try {
				mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * Reached only when no audio-connected broadcast cancelled the countdown in time. Clearing
		 * the flag stops later paths from cancelling a finished timer.
		 */
		@Override
		public void onFinish() {
			mIsScoAudioTimerOn = false;
			Logger.e(TAG, "\nScoAudioConnect onFinish fail to connect to headset audio");
		}

	}
	

	/**
	 * Registered under two filters, so every action that is not a connection-state change is
	 * handled as an audio-state change.
	 */
	private class HeadsetBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// Bluetooth Headset연결 상태변화
				final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
				Logger.e(TAG, "\nHeadsetBroadcastReceiver Action = " + action + 
						"\nState = " + ((state == BluetoothHeadset.STATE_CONNECTED) ? "STATE_CONNECTED" : "STATE_DISCONNECTED"));
				// Only the CONNECTED and DISCONNECTED states act here; the connecting and
				// disconnecting states are logged and otherwise ignored. The device from the
				// broadcast replaces whatever the proxy listener stored.
				if(state == BluetoothHeadset.STATE_CONNECTED) {	// Headset연결
					mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Logger.e(TAG, "\nHeadsetBroadcastReceiver Headset connected...mConnectedHeadset=" + mConnectedHeadset);
					// 2. 헤드셋 오디오 접속을 시도.
					mIsScoAudioTimerOn = true; 		// this should be set before count down start
					mScoAudioTimer.start();
					onHeadsetConnected();
					Logger.e(TAG, "Start count down mConnectedHeadset:" + mConnectedHeadset);
				} else if(state == BluetoothHeadset.STATE_DISCONNECTED) { // Headset끊김	
					// Cancels pending attempts so later ticks do not target a headset that has
					// gone.
					if(mIsScoAudioTimerOn) {
						mIsScoAudioTimerOn = false;
						mScoAudioTimer.cancel();
					}
					mConnectedHeadset = null;
					// 3.2 헤드셋을 때면 스피커로 전환
					mAudioManager.setSpeakerphoneOn(true);
					
					Logger.e(TAG, "nHeadsetBroadcastReceiver disconnected");
				}
			} else { 
				// SCO Audio연결 상태변화
				final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 
						BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				// A working SCO channel ends the retry countdown early; the remaining ticks are
				// not needed.
				if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED) { // Audio연결
					Logger.e(TAG, "\nAction = " + action + "\nState = BluetoothHeadset.STATE_AUDIO_CONNECTED");
					Logger.e(TAG, "\nHeadset audio connected");
					mIsOnHeadsetSco = true;
					if(mIsScoAudioTimerOn) {
						mIsScoAudioTimerOn = false;
						mScoAudioTimer.cancel();
					}
					onScoAudioConnected();
				} else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) { // Audio 끊김
					Logger.e(TAG, "\nAction = " + action + "\nState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
					mIsOnHeadsetSco = false;
					
					// stop() may have released the proxy while this receiver stays registered.
					if(mBluetoothHeadset != null) mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
					onScoAudioDisconnected();
					
					Logger.e(TAG, "Headset audio disconnected");
				} 
			}	
		}
	}
	
	
	/**
	 * Receives the headset proxy that start() requested. Nothing happens on service disconnect
	 * except a log line.
	 */
	private class BluetoothProfileObserve implements BluetoothProfile.ServiceListener {

		@Override
		public void onServiceDisconnected(int profile) {
			Logger.w(TAG, "BluetoothProfile listener onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(int profileType, BluetoothProfile proxyProfile) {
			// 블루투스 헤드셋 프로파일 지원
			Logger.e(TAG, "Profile listener onServiceConnected");
			mBluetoothHeadset = (BluetoothHeadset) proxyProfile;
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

			// Covers a headset that was already connected before the proxy arrived, because no
			// connection broadcast will come for it. With several connected devices, only the
			// first in the list is used.
			if(devices.size() > 0) {
				Logger.e(TAG, "BluetoothProfile devices = " + devices);
				mConnectedHeadset = devices.get(0);
				onHeadsetConnected();
				mIsScoAudioTimerOn = true; 			// this should be set before count down start
				mScoAudioTimer.start();
				Logger.e(TAG, "Start count down");
			}
			// If an earlier receiver is still registered but the hosting activity is finishing, it
			// is unregistered here so that a fresh receiver gets registered below.
			if(mHeadsetBroadcastReceiver != null){
				if(mContext instanceof Activity   
						&& ((Activity)mContext).isFinishing()
						&& isFirstRegisteredHeadsetBroadcastReceiver){
					mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
					isFirstRegisteredHeadsetBroadcastReceiver = false;
				}
			} 
			
			// One receiver object is registered for both actions. The flag keeps repeated service
			// connections from registering it twice.
			if(!isFirstRegisteredHeadsetBroadcastReceiver){
				mHeadsetBroadcastReceiver = new HeadsetBroadcastReceiver();
				mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
						BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
						BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
				isFirstRegisteredHeadsetBroadcastReceiver = true;
			}

		}
	}
	
	private void onHeadsetConnected() {
		Logger.e(TAG, "onHeadsetConnected......");
		if(mObserver != null) {
			//TODO: notify peer connection manager
		}
	}
	
	private void onHeadsetDisconnected() {
		Logger.e(TAG, "onHeadsetDisconnected......");
		if(mObserver != null) {
			//TODO: notify peer connection manager
		}
	}
	
	/**
	 * Forwards to the observer only when one was supplied.
	 */
	private void onScoAudioConnected() {
		Logger.e(TAG, "onScoAudioConnected......");
		if(mObserver != null) {
			mObserver.onScoAudioConnected();	
		}
		
	}
	private void onScoAudioDisconnected() {
		Logger.e(TAG, "onScoAudioDisconnected......");
		if(mObserver != null){
			mObserver.onScoAudioDisconnected();
		}
	}
	
	/**
	 * getDefaultAdapter can return null on a device without Bluetooth; start() checks this before
	 * using the adapter. One 10-second timer is built here and reused for every connection.
	 */
	private BluetoothHeadsetManager(Context context, AudioManager am, BluetoothHeadsetObserver observer) {
		mObserver = observer; 
		mContext = context;
		mAudioManager = am;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mHeadsetProfileListener = new BluetoothProfileObserve();
		mScoAudioTimer = new ScoAudioConnectTimer(10/*seconds*/);
	}
	
	/**
	 * 
	 * 블루투스 매니져를 생성하여 리턴한다
	 * 
	 * @param context
	 *            : 애플리케이션 컨텍스트
	 * @param am
	 *            : 오디오 매니저
	 * @param observer
	 *            : 블루투스 이벤트 알림 콜백
	 */
	static BluetoothHeadsetManager create (Context context, AudioManager am, 
			BluetoothHeadsetObserver observer) {
		BluetoothHeadsetManager bluetoothHeadsetManager = null;
		bluetoothHeadsetManager = new BluetoothHeadsetManager(context, am, observer);

		return bluetoothHeadsetManager;
	}
	
	public boolean isOnHeadsetSco() {
		return mIsOnHeadsetSco;
	}
	
	/**
	 * mIsStarted is set first and is cleared only for API below 11 or a refused proxy request.
	 * With no adapter or no off-call SCO, the method therefore still returns true and does not try
	 * again on later calls.
	 */
	public boolean start() {
		Logger.w(TAG, "startReceiver");
		if(!mIsStarted) {
			mIsStarted = true;
			// only support SDK 11 or higher
			if(Build.VERSION.SDK_INT < 11) {
				mIsStarted = false;
			} else {
				// Bluetooth headset support & get adapter
				if(mBluetoothAdapter != null) {
					// recording supported(off call recording)
					if(mAudioManager.isBluetoothScoAvailableOffCall()) {
						Logger.e(TAG, "mBluetoothAdapter.getProfileProxy.....");
			            // A true result only means the request was accepted; the proxy itself
			            // arrives later in onServiceConnected.
			            if( mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET)) {
			            	mIsStarted=true;
			            } else {
			            	mIsStarted=false;
			            }	
					}
				}
			}
		}
		return mIsStarted;
	}
	
	/**
	 * Does nothing unless started. It cancels the retry countdown, ends voice recognition, and
	 * unregisters the receiver. Then it releases the proxy.
	 */
	public void stop() {
		Logger.w(TAG, "stopReceiver");
		if(mIsStarted) {
			mIsStarted = false;
			// only support SDK 11 or higher
			if(Build.VERSION.SDK_INT >= 11) {
				// check timer is on
				if(mIsScoAudioTimerOn) {
					mIsScoAudioTimerOn = false;
					mScoAudioTimer.cancel();
				}
				// The receiver and the proxy are handled only if the proxy was delivered, because
				// the receiver is registered in that same callback.
				if(mBluetoothHeadset != null) {
					mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset); 

					if(isFirstRegisteredHeadsetBroadcastReceiver){
						mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
						isFirstRegisteredHeadsetBroadcastReceiver = false;
					}

					// stop & close profile
					mBluetoothAdapter.closeProfileProxy(1, mBluetoothHeadset);
					// Clearing the proxy lets the receiver's audio-disconnect branch skip
					// stopVoiceRecognition after stop().
					mBluetoothHeadset = null;
				}
			}
		}
	}
}
