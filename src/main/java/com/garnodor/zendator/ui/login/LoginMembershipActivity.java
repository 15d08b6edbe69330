package com.garnodor.zendator.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.garnodor.zendator2.R;

/**
 * Sign-up and password recovery, started from the login screen with the extra "fragment_type". The
 * screens set the result themselves: sign-up hands back the new "id", step 2 of the recovery
 * RESULT_OK once it has logged in.
 */
public class LoginMembershipActivity extends AppCompatActivity {

	public enum FragmentType {
		SIGNUP,
		FIND_PASSWORD_STEP1,
		FIND_PASSWORD_STEP2,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_frame);

		if (savedInstanceState == null) {
			selectFragment((FragmentType) getIntent().getSerializableExtra("fragment_type"), null, false);
		}
	}

	/**
	 * Shows the screen of the given type; with addToBackStack, back returns to the one before.
	 */
	public void selectFragment(FragmentType type, Bundle args, boolean addToBackStack) {
		Fragment fragment;
		switch (type) {
		case SIGNUP:
			fragment = new SignupFragment();
			break;
		case FIND_PASSWORD_STEP1:
			fragment = new FindPasswordStep1Fragment();
			break;
		case FIND_PASSWORD_STEP2:
			fragment = new FindPasswordStep2Fragment();
			break;
		default:
			return;
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
