/*
 * Sets the music stream volume to the level stored in the app's Settings singleton whenever a
 * headset is plugged in or unplugged. onReceive reads the plug state extra and picks a branch.
 * Both known states log the current and maximum music volume and then apply the stored level. The
 * plugged branch also records the volume read at that moment in an instance field.
 */
package com.garnodor.zendator.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.util.DevLog;

public class VideoHeadsetReceiver extends BroadcastReceiver {

    private int plugged;
    private int unplugged;
    private boolean isPlugged;
    /**
     * Matches only headset plug broadcasts, the one action that leads onReceive to change the
     * volume.
     */
    private static IntentFilter plugIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private static BroadcastReceiver plugStateChangeReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {

        } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {

        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

        }
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // The extra holds 0 for unplugged and 1 for plugged; an intent without it yields -1
            // and falls to the logging-only default, leaving the volume unchanged.
            switch (intent.getIntExtra("state", -1)) {
                case 0:{
                    //unplugged
                    DevLog.Logging("mcras","Headset is unplugged");

                    // Both readings are only logged; the level applied below comes from Settings,
                    // not from these.
                    final int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    DevLog.Logging("mcras", "0.reciver volume:" + volume);
                    DevLog.Logging("mcras", "0.reciver volumeMax:" + volumeMax);

                    DevLog.Logging("mcras", "1.reciver unpluggled:" + Settings.getInstance().getAudioVolume());

                    DevLog.Logging("mcras", "2.reciver unpluggled:" + Settings.getInstance().getAudioVolume());
                    // Flags of 0 set the level without showing the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  Settings.getInstance().getAudioVolume(), 0);

                    break;
                }
                case 1:
                    {
                    //plugged

                    DevLog.Logging("mcras", "Headset is plugged");
                    final int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    DevLog.Logging("mcras", "0.reciver volume:" + volume);
                    DevLog.Logging("mcras", "0.reciver volumeMax:" + volumeMax);



                    DevLog.Logging("mcras", "1.reciver plugged:" + Settings.getInstance().getAudioVolume());

                    // Keeps the music volume as it stood when the headset was plugged in, in this
                    // receiver instance.
                    plugged = volume;
                    Settings.getInstance().setAudioVolume(Settings.getInstance().getAudioVolume());
                    DevLog.Logging("mcras", "2.reciver plugged:" + Settings.getInstance().getAudioVolume());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  Settings.getInstance().getAudioVolume(), 0);
                    break;
                }
                default:
                    DevLog.Logging("mcras", "I have no idea what the headset state is");
            }
        }
    }
}
