/*
 * Hosts a single SlideMenuFragment in its frame, which receives the two action-bar menu choices
 * and gets each back press first. The fragment is created only when none has been restored into
 * the container. The activity finishes without an exit animation once neither the fragment nor the
 * back stack consumes back. Analytics sessions span onStart to onStop.
 */
package com.garnodor.zendator.slidemenu;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator2.R;

public class SlideMenuActivity extends AppCompatActivity {
    private static final String TAG = SlideMenuActivity.class.getSimpleName();
    
    private SlideMenuFragment mSlideMenuFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_frame);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the manager has already restored the fragment into the container, so it
        // is looked up first; creating one every time would stack a second instance.
        mSlideMenuFragment = (SlideMenuFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (mSlideMenuFragment == null) {
            mSlideMenuFragment = new SlideMenuFragment();
        
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, mSlideMenuFragment);
            fragmentTransaction.commit();
        }
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "SlideMenuActivity_onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.slide_menu, menu);
        return true;
    }

    /**
     * The blog's notices and coming-soon pages open above the settings, as its other screens do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_blog_notice) {
            // Passing true records the switch on the fragment's child back stack.
            mSlideMenuFragment.selectFragment(SlideMenuFragment.FragmentType.NOTIFICATION, null, true);
            return true;
        } else if (item.getItemId() == R.id.action_coming_soon) {
            mSlideMenuFragment.selectFragment(SlideMenuFragment.FragmentType.ETC, null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() { 
        // True means the fragment or its current child consumed the press.
        if (mSlideMenuFragment.onBackPressed()) {
            return;
        }

        android.app.FragmentManager fm = getFragmentManager();
        // When nothing is popped, the activity finishes, and overridePendingTransition(0, 0)
        // suppresses the exit animation.
        if (!fm.popBackStackImmediate()) {
            finish();
            overridePendingTransition(0, 0);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The session opened here is closed in onStop with the same activity context.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
}
