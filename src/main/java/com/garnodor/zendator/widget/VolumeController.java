/*
 * Raises or lowers the music stream volume through AudioManager and, once an anchor view is given,
 * shows a volume layout inflated from resources as its only child. On construction it looks up the
 * audio and window services and places itself inside a new full-size RelativeLayout held in
 * mDecor. The anchor and video fragment passed in are only stored.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnodor.zendator.player.VideoPlayerFragment;
import com.garnodor.zendator2.R;

public class VolumeController extends RelativeLayout {

	private AudioManager audioManager;
	private WindowManager windowManager;
	private boolean mShowing = false;
	private View mDecor;
	private View mAnchor;
	private TextView volumeText;
	
	private VideoPlayerFragment mCurrentVideoFragment;
	
	public VolumeController(Context context) {
		super(context);
		init(context);
	}
	
	public VolumeController(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public VolumeController(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		
		// The controller is added as mDecor's child, so mDecor is its parent from construction on.
		mDecor = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		((RelativeLayout)mDecor).addView(this, lp);
	}
	
	private View makeView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root with attachToRoot false gives the inflated view layout params for
		// this layout without adding it; setAnchorView adds it.
		View v = inflater.inflate(R.layout.view_volume_control, this, false);
		// Always points into the most recently inflated layout.
		volumeText = (TextView) v.findViewById(R.id.volume);
		return v;
		
	}
	
	public void setVideoFragment(VideoPlayerFragment f){
		mCurrentVideoFragment = f;
	}
	
	public void volumeUp(){
		// Moves the music stream up by one step and asks the system to show its volume panel.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1 | AudioManager.FLAG_SHOW_UI);
	}
	
	public void volumeDown(){
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 1 | AudioManager.FLAG_SHOW_UI);
	}
	
	private void show() {
	}

	
	public void setAnchorView(View view) {
		mAnchor = view;

		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Each call discards the previous layout before inflating a fresh one, so repeated calls
		// never stack copies.
		removeAllViews();
		View v = makeView();
		addView(v, frameParams);
	}
	
	private void hide(){
		
	}
}
