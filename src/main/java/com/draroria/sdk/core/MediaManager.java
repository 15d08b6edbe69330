/*
 * Holds the local side of a call: the WebRTC audio manager, the local and remote renderers, the
 * video capturer, the audio source and a static local MediaStream. Stream creation and capturer
 * pause and resume are queued on one single-thread executor, so they run off the caller's thread
 * in submission order. The pause flag is guarded by this manager's lock, and close() and
 * softClose() take the same lock when they dispose the capturer. createVideoCapturer chooses a
 * file, Camera2 or Camera1 capturer from the config and the API level and caches it. The close
 * methods release what has been created.
 */
package com.draroria.sdk.core;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.draroria.sdk.Remon;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.util.Constant;
import com.draroria.sdk.util.Logger;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MediaManager {
	/**
	 * Static, so every instance shares it. Each of the three close methods clears it.
	 */
	public static MediaStream localMediaStream = null;
	private String TAG = "MediaManager";
	private PeerConnectionFactory factory = null;
	RemonContext ctx = null;
	VideoCapturer videoCapturer = null;
	private AudioSource audioSource = null;
	private MediaConstraints audioConstraints = null;
	/**
	 * Marks a paused capturer so that stopVideoSource and startVideoSource do nothing when
	 * repeated. It is read and written only while holding this manager's lock.
	 */
	private boolean videoCapturerStopped = false;
	private SurfaceViewRenderer localView = null;
	private SurfaceViewRenderer remoteView = null;
	private EglBase eglBase = null;
	/**
	 * Null until createAudioManager runs and again after any close. The delegating methods below
	 * call it directly, so they need createAudioManager to have run first.
	 */
	public AppRTCAudioManager audioManager = null;
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;
	private final String useSpeakerphone = "auto";
	
	public static MediaStream getLocalMediaStream() {
		return localMediaStream;
	}

	public static void setLocalMediaStream(MediaStream localMediaStream) {
		MediaManager.localMediaStream = localMediaStream;
	}

	public void setFactory(PeerConnectionFactory factory) {
		this.factory = factory;
	}

	public MediaManager(RemonContext ctx)
	{
		this.ctx = ctx;
	}
	
	/** =============================================================
	 *			Single worker thread for media stream creation and
	 *			starting/stopping the video capturer.
	 * ================================================================ */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * The audio manager is created with an empty callback and started with a listener that only
     * logs device-selection changes.
     */
    public void createAudioManager() {
    	audioManager =  AppRTCAudioManager.create(ctx.getContext(), ctx ,new Runnable() {
            @Override
            public void run() {
            }
        });
    	
    	audioManager.start((device, suitableDevices)->onAudioManagerDevicesChanged(device,suitableDevices));
    }
    
	private void onAudioManagerDevicesChanged(
			AppRTCAudioManager.AudioDevice device, Set<AppRTCAudioManager.AudioDevice> suitableDevices) {
	      Log.d(TAG, "onAudioManagerDevicesChanged: " + suitableDevices + ", "
	                + "selected: " + device);
	}

	/**
	 * The toggle is done by the peer connection manager, which holds the tracks.
	 */
	public void setAudioEnabled(boolean on){
		ctx.getPeerConnectionManager().setAudioEnabled(on);
	}
	
	public void setVideoEnabled(boolean on){
		ctx.getPeerConnectionManager().setVideoEnabled(on);
	}
	
	public AppRTCAudioManager getRTCAudioManager(){
		return audioManager;
	}
	
	public void printAudioManagerStatus(){
		audioManager.printAudioStatus();
	}
	public AudioManager getAudioManager()
	{
		return audioManager.getAudioManager();
	}
	
	/**
	 * The mode is one of the platform AudioManager MODE_ constants and is passed through
	 * unchanged.
	 */
	public void setAudioMode(int mode){
		audioManager.getAudioManager().setMode(mode);
	}

 	public void setRemoteView(SurfaceViewRenderer view)
	{
		this.remoteView = view;
	}
	public SurfaceViewRenderer getRemoteView()
	{
		return remoteView;
	}

	public void setLocalView(SurfaceViewRenderer view)
	{
		this.localView = view;
	}

	public SurfaceViewRenderer getLocalView()
	{
		return localView;
	}

	public void setEglBase(EglBase eglBase)
	{
		this.eglBase = eglBase;
	}

	public EglBase getEglBase()
	{
		return eglBase;
	}

	/**
	 * The renderer is stored at once, but the stream is built on the executor, so localMediaStream
	 * stays at its old value until that task runs. On a RemonException the error is printed and
	 * the field is left unchanged.
	 */
	public void createLocalMediaStream(final EglBase.Context renderEGLContext, SurfaceViewRenderer localRender) {
		this.localView = localRender;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					localMediaStream = ctx.getPeerConnectionManager().createMediaStream();
				} catch (RemonException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Needs setFactory to have been called. The source is kept in a field so that the close
	 * methods can dispose it.
	 */
	private AudioTrack createLocalAudioTrack()
	{
		audioConstraints = new MediaConstraints();
		audioSource = factory.createAudioSource(audioConstraints);
		AudioTrack track = factory.createAudioTrack(Constant.AUDIO_TRACK_ID.getValue(),
				audioSource);
		track.setEnabled(true);
		return track;
	}

	/**
	 * Capture starts at 480 by 640 at 30 fps, the same values startVideoSource uses. The texture
	 * helper uses the shared root EGL context. Frames go to the stored localView, and the track is
	 * enabled only when isLocal is true.
	 */
	private VideoTrack createVideoTrack(VideoCapturer capturer, SurfaceViewRenderer localRender, boolean isLocal)
	{
		SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
				Remon.rootEglBase.getEglBaseContext());
		VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
		capturer.initialize(surfaceTextureHelper, ctx.getContext(), videoSource.getCapturerObserver());
		capturer.startCapture(480, 640, 30);

		VideoTrack videoTrack = factory.createVideoTrack(Constant.VIDEO_TRACK_ID.getValue(), videoSource);
		videoTrack.setEnabled(isLocal);
		videoTrack.addSink(localView);
		return videoTrack;
	}

	/**
	 * Returns the cached capturer when one exists, so the config checks below run only until one
	 * is created.
	 */
	public VideoCapturer createVideoCapturer()
	{
		if(videoCapturer != null)
			return videoCapturer;
		
		String videoFileAsCamera = null;

		// Above API 21 the config is switched to Camera2 with texture capture, otherwise to
		// Camera1 without it. For example, API 21 gets Camera1. These writes stay in the shared
		// config.
		if(Build.VERSION.SDK_INT > 21)
		{
			ctx.getConfig().setCamera2(true);
			ctx.getConfig().setCaptureToTexture(true);
		}
		else
		{
			ctx.getConfig().setCamera2(false);
			ctx.getConfig().setCaptureToTexture(false);
		}
		
		videoFileAsCamera = ctx.getConfig().getVideoFileAsCamera();
		// Set video file as camera.
		if (videoFileAsCamera != null) {
			try {
				videoCapturer = new FileVideoCapturer(videoFileAsCamera);
			} catch (IOException e) {
				Logger.e(TAG, "Failed to open video file for emulated camera");
				return null;
			}
		}

		else
		{
			// Returns null when screen capture is configured; this method does not create a screen
			// capturer.
			if (ctx.getConfig().isScreenCapturer()) {
				return null;
			}
			else if (ctx.getConfig().isCamera2())
			{
				if (!ctx.getConfig().isCaptureToTexture())
				{
					Logger.e(TAG, "camera2 is support only texture mode");
					return null;
				}
				
				Logging.d(TAG, "Creating capturer using camera2 API.");
				videoCapturer = createCameraCapturer(new Camera2Enumerator(ctx.getContext()));
			} else {
				Logging.d(TAG, "Creating capturer using camera1 API.");
				videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
			}
		}


		// Reached when no camera matched or no capturer could be created; the null result is not
		// cached.
		if (videoCapturer == null) {
			Logger.e(TAG, "Failed to open camera");
			return null;
		}

		return videoCapturer;
	}

    /**
     * The first pass looks for the facing chosen in the config, and the second pass falls back to
     * any back camera. With a front preference on a back-only device, the second pass returns the
     * first back camera. With a back preference, both passes look only at back cameras, so a
     * front-only device yields null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find a camera with the preferred facing
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
        	if(ctx.getConfig().isFirstFrontFacing()){
        		if (enumerator.isFrontFacing(deviceName)) {
                    Logging.d(TAG, "Creating front facing camera capturer.");
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
        	}else{
        		if (!enumerator.isFrontFacing(deviceName)) {
                    Logging.d(TAG, "Creating back camera capturer.");
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
        	}
        }

        // Preferred camera not found, try the back cameras
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

	/**
	 * Queued on the executor and guarded by the flag, so repeated calls do nothing. An interrupted
	 * stop is ignored, and the capturer is still marked stopped.
	 */
	public void stopVideoSource() {
		executor.execute(new Runnable() {
			public void run() {
				synchronized (MediaManager.this) {
				if (videoCapturer != null && !videoCapturerStopped) {
					Logger.d(TAG, "Stop video source.");
					try {
						videoCapturer.stopCapture();
					} catch (InterruptedException e) {
					}
					videoCapturerStopped = true;
				}
				}
			}
		});
	}

	/**
	 * Resumes only a capturer that stopVideoSource paused. A capturer that has never been paused
	 * is left as it is.
	 */
	public void startVideoSource() {
		executor.execute(new Runnable() {
			public void run() {
				synchronized (MediaManager.this) {
				if (videoCapturer != null && videoCapturerStopped) {
					Logger.d(TAG, "Restart video source.");
					videoCapturer.startCapture(480, 640, 30);
					videoCapturerStopped = false;
				}
				}
			}
		});
	}

	public void setMicMute(boolean mute) {
		audioManager.setMicMute(mute);
	}

	public void setSpeakerphoneOn(boolean state) {
		audioManager.setSpeakerphoneOn(state);
	}

	/**
	 * Releases only the audio side and the shared stream. The views and the capturer stay, so
	 * video can continue.
	 */
	public void closeOnlyAudio(){
		localMediaStream = null;
		if(audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		if(audioSource != null) {
			audioSource.dispose();
			audioSource = null;
		}
	}
	
	/**
	 * Releases the same resources as close() without the final log. An interrupted capture stop
	 * throws a RuntimeException after the views and audio have already been released.
	 */
	public void softClose() 	
	{
		if(localView != null) {
			localView.release();
			localView = null;
		}
		
		if(remoteView != null) {
			remoteView.release();
			remoteView = null;
		}
		
		localMediaStream = null;
		
		if(audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		
		if(audioSource != null) {	
			audioSource.dispose();
			audioSource = null;
		}
		
		// Takes the lock shared with the queued pause and resume tasks, so they cannot run during
		// disposal. Tasks that run afterwards see a null capturer and skip. The flag is reset so
		// that a new capturer starts out unpaused.
		synchronized (this) {
		if(videoCapturer != null) {
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			videoCapturer.dispose();
			videoCapturer = null;
		}
		videoCapturerStopped = false;
		}
	}

	/**
	 * Releases views, audio manager, stream, audio source and capturer. The capturer is disposed
	 * under the same lock as in softClose().
	 */
	public void close() {
		if(localView != null) {
			localView.release();
			localView = null;
		}
		if(remoteView != null) {
			remoteView.release();
			remoteView = null;
		}
		
		if(audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		
		localMediaStream = null;
		
		if(audioSource != null) {
			audioSource.dispose();
			audioSource = null;
		}
		
		synchronized (this) {
		if(videoCapturer != null) {
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			videoCapturer.dispose();
			videoCapturer = null;
		}
		videoCapturerStopped = false;
		}
		Logger.d(TAG, "MediaManager close is done");
	}

	/**
	 * Delegates to the audio manager, so it needs createAudioManager to have run and no close call
	 * since.
	 */
	public void unregisterReceiver() {
		audioManager.unregisterReceiver();
	}
}
