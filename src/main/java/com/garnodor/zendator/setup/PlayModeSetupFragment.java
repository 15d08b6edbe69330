/*
 * Lets the user pick one of four play modes, each shown as a row with a radio button, a label and
 * an image. The mode is read from Settings in onResume and changed by tapping a row's container.
 * It is written back to Settings in onPause, so a choice persists once the fragment pauses. Every
 * change goes through updateViews, which marks the chosen row and clears the other three. The
 * fragment also accepts a setup listener and opens and closes an analytics session in onStart and
 * onStop.
 */
package com.garnodor.zendator.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Settings.PlayMode;
import com.garnodor.zendator.interfaces.ISetupListener;
import com.garnodor.zendator2.R;

public class PlayModeSetupFragment extends Fragment {
	
	private static final String TAG = PlayModeSetupFragment.class.getSimpleName();
	
	/**
	 * Nothing here groups these buttons; showPlayModeViews sets all four explicitly so that only
	 * one ends up checked.
	 */
	private RadioButton mHorizontalWatchModeRadioButton;
	private RadioButton mHorizontalStudyModeRadioButton;
	private RadioButton mVerticalStudyModeRadioButton;
	private RadioButton mVerticalDriveModeRadioButton;
	
	private TextView mHorizontalWatchModeTextView;
	private TextView mHorizontalStudyModeTextView;
	private TextView mVerticalStudyModeTextView;
	private TextView mVerticalDriveModeTextView;
	
	private ImageView mHorizontalWatchModeImageView;
	private ImageView mHorizontalStudyModeImageView;
	private ImageView mVerticalStudyModeImageView;
	private ImageView mVerticalDriveModeImageView;
	
	private View mHorizontalWatchModeContainer;
	private View mHorizontalStudyModeContainer;
	private View mVerticalStudyModeContainer;
	private View mVerticalDriveModeContainer;
	
	/**
	 * The current choice; it is null until the first onResume loads it from Settings, and the
	 * switch in showPlayModeViews needs it to be non-null.
	 */
	private PlayMode mPlayMode;
	
	/**
	 * Set by setBackListener; stays null until then.
	 */
	private ISetupListener mSetupListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setup_play_mode, container, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Click listeners go on each row's container; the radio button, label and image are only
		// looked up so that their state can be set.
		mHorizontalWatchModeContainer = getView().findViewById(R.id.horizontal_watch_mode_container);
		mHorizontalWatchModeContainer.setOnClickListener(mHorizontalWatchModeClickListener);
		mHorizontalWatchModeRadioButton = (RadioButton) getView().findViewById(R.id.horizontal_watch_mode_radiobutton);
		mHorizontalWatchModeTextView = (TextView) getView().findViewById(R.id.horizontal_watch_mode_textview);
		mHorizontalWatchModeImageView = (ImageView) getView().findViewById(R.id.horizontal_watch_mode_imageview);
		
		mHorizontalStudyModeContainer = getView().findViewById(R.id.horizontal_study_mode_container);
		mHorizontalStudyModeContainer.setOnClickListener(mHorizontalStudyModeClickListener);
		mHorizontalStudyModeRadioButton = (RadioButton) getView().findViewById(R.id.horizontal_study_mode_radiobutton);
		mHorizontalStudyModeTextView = (TextView) getView().findViewById(R.id.horizontal_study_mode_textview);
		mHorizontalStudyModeImageView = (ImageView) getView().findViewById(R.id.horizontal_study_mode_imageview);
		
		mVerticalStudyModeContainer = getView().findViewById(R.id.vertical_study_mode_container);
		mVerticalStudyModeContainer.setOnClickListener(mVerticalStudyModeClickListener );
		mVerticalStudyModeRadioButton = (RadioButton) getView().findViewById(R.id.vertical_study_mode_radiobutton);
		mVerticalStudyModeTextView = (TextView) getView().findViewById(R.id.vertical_study_mode_textview);
		mVerticalStudyModeImageView = (ImageView) getView().findViewById(R.id.vertical_study_mode_imageview);
		
		mVerticalDriveModeContainer = getView().findViewById(R.id.vertical_drive_mode_container);
		mVerticalDriveModeContainer.setOnClickListener(mVerticalDriveModeClickListener);
		mVerticalDriveModeRadioButton = (RadioButton) getView().findViewById(R.id.vertical_drive_mode_radiobutton);
		mVerticalDriveModeTextView = (TextView) getView().findViewById(R.id.vertical_drive_mode_textview);
		mVerticalDriveModeImageView = (ImageView) getView().findViewById(R.id.vertical_drive_mode_imageview);
	}
	
	/**
	 * Single redraw entry point, used by onResume and by every row click.
	 */
	private void updateViews() {
		showPlayModeViews(mPlayMode);
	}
	
	private void showPlayModeViews(PlayMode playMode) {
		// Each case sets one row to checked and selected and the other three to unchecked and
		// unselected, so no earlier selection survives; e.g. VERTICAL_STUDY marks only the third
		// row. The label and image carry the same selected state as their row's radio button.
		switch (playMode) {
		case HORIZONTAL_MOVIE_WATCH:
			mHorizontalWatchModeRadioButton.setChecked(true);
			mHorizontalWatchModeTextView.setSelected(true);
			mHorizontalWatchModeImageView.setSelected(true);
			
			mHorizontalStudyModeRadioButton.setChecked(false);
			mHorizontalStudyModeTextView.setSelected(false);
			mHorizontalStudyModeImageView.setSelected(false);
			
			mVerticalStudyModeRadioButton.setChecked(false);
			mVerticalStudyModeTextView.setSelected(false);
			mVerticalStudyModeImageView.setSelected(false);
			
			mVerticalDriveModeRadioButton.setChecked(false);
			mVerticalDriveModeTextView.setSelected(false);
			mVerticalDriveModeImageView.setSelected(false);
			break;
		case HORIZONTAL_STUDY:
			mHorizontalWatchModeRadioButton.setChecked(false);
			mHorizontalWatchModeTextView.setSelected(false);
			mHorizontalWatchModeImageView.setSelected(false);
			
			mHorizontalStudyModeRadioButton.setChecked(true);
			mHorizontalStudyModeTextView.setSelected(true);
			mHorizontalStudyModeImageView.setSelected(true);
			
			mVerticalStudyModeRadioButton.setChecked(false);
			mVerticalStudyModeTextView.setSelected(false);
			mVerticalStudyModeImageView.setSelected(false);
			
			mVerticalDriveModeRadioButton.setChecked(false);
			mVerticalDriveModeTextView.setSelected(false);
			mVerticalDriveModeImageView.setSelected(false);
			break;
		case VERTICAL_STUDY:
			mHorizontalWatchModeRadioButton.setChecked(false);
			mHorizontalWatchModeTextView.setSelected(false);
			mHorizontalWatchModeImageView.setSelected(false);
			
			mHorizontalStudyModeRadioButton.setChecked(false);
			mHorizontalStudyModeTextView.setSelected(false);
			mHorizontalStudyModeImageView.setSelected(false);
			
			mVerticalStudyModeRadioButton.setChecked(true);
			mVerticalStudyModeTextView.setSelected(true);
			mVerticalStudyModeImageView.setSelected(true);
			
			mVerticalDriveModeRadioButton.setChecked(false);
			mVerticalDriveModeTextView.setSelected(false);
			mVerticalDriveModeImageView.setSelected(false);
			break;
		case VERTICAL_DRIVE:
			mHorizontalWatchModeRadioButton.setChecked(false);
			mHorizontalWatchModeTextView.setSelected(false);
			mHorizontalWatchModeImageView.setSelected(false);
			
			mHorizontalStudyModeRadioButton.setChecked(false);
			mHorizontalStudyModeTextView.setSelected(false);
			mHorizontalStudyModeImageView.setSelected(false);
			
			mVerticalStudyModeRadioButton.setChecked(false);
			mVerticalStudyModeTextView.setSelected(false);
			mVerticalStudyModeImageView.setSelected(false);
			
			mVerticalDriveModeRadioButton.setChecked(true);
			mVerticalDriveModeTextView.setSelected(true);
			mVerticalDriveModeImageView.setSelected(true);
			break;
		}
	}
	
	private OnClickListener mHorizontalWatchModeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Row clicks only change the in-memory mode and redraw; nothing is saved until
			// onPause.
			mPlayMode = PlayMode.HORIZONTAL_MOVIE_WATCH;
			updateViews();
		}
	};
	
	private OnClickListener mHorizontalStudyModeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mPlayMode = PlayMode.HORIZONTAL_STUDY;
			updateViews();
		}
	};
	
	private OnClickListener mVerticalStudyModeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mPlayMode = PlayMode.VERTICAL_STUDY;
			updateViews();
		}
	};
	
	private OnClickListener mVerticalDriveModeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			mPlayMode = PlayMode.VERTICAL_DRIVE;
			updateViews();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloaded on every resume, so a mode changed in Settings while this fragment was paused
		// is shown here.
		mPlayMode = Settings.getInstance().getDefaultPlayMode();
		
		updateViews();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the current mode on leaving, which is the only point where a tapped choice reaches
		// Settings.
		Settings.getInstance().setDefaultPlayMode(mPlayMode);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Replaces any listener set earlier; passing null clears it.
	 */
	public void setBackListener(ISetupListener listener) {
		mSetupListener = listener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(getActivity().getBaseContext(), "FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(getActivity().getBaseContext());
	}
}
