/*
 * Puts a call's sound on one output and keeps it there while headsets come and go. start saves the
 * current mode, speaker and microphone state, takes focus and starts listening for wired plug
 * broadcasts and Bluetooth SCO changes. Each of these events, like start itself, leads to
 * updateAudioDeviceState, which rebuilds the set of available devices, picks one by a fixed
 * priority, switches the speakerphone to match and notifies both the events listener and the
 * state-change runnable. close undoes this and restores the saved values, and a running flag makes
 * start and close each act only once per cycle.
 */
package com.draroria.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes a call's audio: it takes audio focus, watches wired and Bluetooth headsets, picks the
 * device (Bluetooth SCO, then a wired headset, then the speaker or earpiece as configured) and puts
 * the audio settings back on close.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    /**
     * NONE is the selection only until the first update after start.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    /**
     * Called after every recomputation with a copy of the device set, so a listener cannot change
     * the manager's own set.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final RemonContext recon;
    private final AudioManager audioManager;
    /**
     * Run after every device update, even when no events listener was given, so it must not be
     * null.
     */
    private final Runnable onStateChangeListener;
    private AudioManagerEvents events;
    private BluetoothHeadsetManager bluetoothManager;
    private boolean running;
    private boolean receiverRegistered;
    private boolean hasWiredHeadset;
    private boolean bluetoothScoOn;
    /**
     * MODE_INVALID until start saves the real mode; close restores only after a start, so this
     * value is never written back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    private final Set<AudioDevice> audioDevices = new HashSet<>();

    /**
     * The plug broadcast is sticky, so registering delivers the current state at once; "state" 1
     * means plugged, and a missing extra reads as 0, unplugged.
     */
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            updateAudioDeviceState();
        }
    };

    /**
     * Connecting or dropping the headset itself changes nothing; only the SCO audio link starting
     * or stopping changes the route.
     */
    private final BluetoothHeadsetManager.BluetoothHeadsetObserver bluetoothObserver = new BluetoothHeadsetManager.BluetoothHeadsetObserver() {
        @Override
        public void onHeadsetConnected() {
        }

        @Override
        public void onHeadsetDisconnected() {
        }

        @Override
        public void onScoAudioConnected() {
            // The flag is set before updating so the recomputation sees Bluetooth and picks it
            // first.
            bluetoothScoOn = true;
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            updateAudioDeviceState();
        }

        @Override
        public void onScoAudioDisconnected() {
            // Cleared before updating so the route falls back to the wired headset, earpiece or
            // speaker.
            bluetoothScoOn = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            updateAudioDeviceState();
        }
    };

    private AppRTCAudioManager(Context context, RemonContext recon, Runnable onStateChangeListener) {
        this.context = context;
        this.recon = recon;
        this.onStateChangeListener = onStateChangeListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, RemonContext recon, Runnable onStateChangeListener) {
        return new AppRTCAudioManager(context, recon, onStateChangeListener);
    }

    /**
     * A second start while running is ignored, so the saved state always comes from before the
     * first change.
     */
    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) return;
        running = true;
        events = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // Focus is requested with no listener, so losing focus to another app is not reported
        // here; close abandons it with the same null listener.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (recon.getConfig().isChangeAudioMode()) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The microphone is unmuted whatever its saved state was; close puts the saved state back.
        audioManager.setMicrophoneMute(false);
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        receiverRegistered = true;
        bluetoothManager = BluetoothHeadsetManager.create(context, audioManager, bluetoothObserver);
        bluetoothManager.start();
        updateAudioDeviceState();
    }

    /**
     * For example, with no headsets, speakerPhone "AUTO", an audio-only call and a phone with
     * telephony, the result is EARPIECE; the same on a video call, or on a device without
     * telephony even with "false", gives SPEAKER_PHONE.
     */
    private void updateAudioDeviceState() {
        audioDevices.clear();
        audioDevices.add(AudioDevice.SPEAKER_PHONE);
        // The earpiece is inferred from the telephony feature rather than queried directly.
        boolean hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (hasEarpiece) audioDevices.add(AudioDevice.EARPIECE);
        if (hasWiredHeadset) audioDevices.add(AudioDevice.WIRED_HEADSET);
        if (bluetoothScoOn) audioDevices.add(AudioDevice.BLUETOOTH);

        AudioDevice device;
        String speakerPhone = recon.getConfig().getSpeakerPhone();
        if (bluetoothScoOn) device = AudioDevice.BLUETOOTH;
        else if (hasWiredHeadset) device = AudioDevice.WIRED_HEADSET;
        else if ("false".equalsIgnoreCase(speakerPhone) && hasEarpiece) device = AudioDevice.EARPIECE;
        else if ("auto".equalsIgnoreCase(speakerPhone) && !recon.getConfig().isVideoCall() && hasEarpiece) device = AudioDevice.EARPIECE;
        else device = AudioDevice.SPEAKER_PHONE;

        // Only the speakerphone flag is set; for the earpiece, a headset or Bluetooth, turning it
        // off leaves routing to the system.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
        if (events != null) events.onAudioDeviceChanged(device, new HashSet<>(audioDevices));
        onStateChangeListener.run();
    }

    public void printAudioStatus() {
        Logger.d(TAG, "mode=" + audioManager.getMode() + ", speakerphone=" + audioManager.isSpeakerphoneOn()
                + ", micMute=" + audioManager.isMicrophoneMute() + ", device=" + selectedAudioDevice + " of " + audioDevices);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Acts on the system at once and is not recorded, so close still restores the mute state saved
     * at start.
     */
    public void setMicMute(boolean on) {
        audioManager.setMicrophoneMute(on);
    }

    /**
     * Does not change selectedAudioDevice, and the next device update overrides it with its own
     * choice.
     */
    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    /** Stops watching headsets and puts back the mode, speaker and microphone found at start. */
    public void close() {
        if (!running) return;
        running = false;
        unregisterReceiver();
        bluetoothManager.stop();
        // Stopping SCO goes through the observer, which also recomputes and notifies listeners, so
        // the restore lines below must come after it for the saved values to win.
        if (bluetoothScoOn) bluetoothObserver.onScoAudioDisconnected();
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Guarded by the flag, so a second call, or one before start, does nothing instead of the
     * platform's error for an unknown receiver.
     */
    public void unregisterReceiver() {
        if (!receiverRegistered) return;
        receiverRegistered = false;
        context.unregisterReceiver(wiredHeadsetReceiver);
    }
}
