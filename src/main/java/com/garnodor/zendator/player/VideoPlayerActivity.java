/*
 * Hosts the video player screen as one full-screen VideoPlayerFragment, passing it the launching
 * intent's extras as arguments. It opens a Flurry analytics session for each visible period and
 * forwards a denied record-audio permission to the fragment. The fragment is created in onCreate
 * and kept in a field, so permission results that arrive later reach that same instance.
 */
package com.garnodor.zendator.player;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator2.R;

public class VideoPlayerActivity extends FragmentActivity {

    private VideoPlayerFragment mVideoPlayerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or the platform throws; the flag
        // then hides the status bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_videoplayer);

        Bundle bundle = this.getIntent().getExtras();
        mVideoPlayerFragment = new VideoPlayerFragment();
        // With no extras the fragment gets no arguments bundle at all, rather than an empty one.
        if (null != bundle)
            mVideoPlayerFragment.setArguments(bundle);

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Replace, rather than add, leaves a single fragment in the container.
        transaction.replace(R.id.videoplayer_fragment_container, mVideoPlayerFragment);
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FCHDS7KHQWSP9JKY6M32");
    }

    // Callback received when a permissions request has been completed.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            // record-audio permission request
            case VideoPlayerFragment.REQUEST_RECORD_AUDIO_PERMISSION:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial just like an explicit refusal.
                if(!(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    mVideoPlayerFragment.recordPermissionDenied();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the session opened in onStart, so each start/stop pair forms one analytics session.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static final String TAG = "VideoPlayerActivity";

}
