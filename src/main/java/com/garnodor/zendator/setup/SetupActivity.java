/*
 * Hosts the settings screen by placing a SetupFragment in its container. It creates a new one only
 * when the fragment manager has not restored an existing instance. A back press goes to that
 * fragment first, then to the platform fragment back stack, and finally closes the activity with
 * no exit animation. A Flurry analytics session is open between onStart and onStop.
 */
package com.garnodor.zendator.setup;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator2.R;

public class SetupActivity extends AppCompatActivity {
    
    private final static String TAG = SetupActivity.class.getSimpleName();

    private SetupFragment mSetupFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_frame);



        FragmentManager fm = getSupportFragmentManager();
        // The cast requires the container to hold a SetupFragment. After recreation the restored
        // instance is reused, so no second one is added.
        mSetupFragment = (SetupFragment) fm.findFragmentById(R.id.fragment_container);
        if (mSetupFragment == null) {
            mSetupFragment = new SetupFragment();

            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.fragment_container, mSetupFragment);
            ft.commit();
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onBackPressed() {

        if (mSetupFragment.onBackPressed()) {
            return;
        }

        // This is the platform android.app manager, separate from the support manager that holds
        // SetupFragment, so only its own back stack is popped here.
        android.app.FragmentManager fm = getFragmentManager();
        boolean fragmentPopped = fm.popBackStackImmediate();

        if (!fragmentPopped) {
    		this.finish();
    		// Called right after finish() with 0,0 to suppress the closing transition animation.
    		overridePendingTransition(0,0);
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ends the session opened in onStart, keeping the two calls paired per visible period.
        FlurryAgent.onEndSession(this);
    }

}
