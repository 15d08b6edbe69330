/*
 * Image button that exposes four mutually exclusive custom drawable states for a repeat control,
 * so a state-list drawable can show which repeat mode is active. Each setter updates its flag,
 * clears the other three when turning its flag on, and calls refreshDrawableState. That makes the
 * framework call onCreateDrawableState, which merges the flags that are set into the button's
 * state set.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garnodor.zendator2.R;

public class VideoScriptRepeatButton extends ImageButton {

	private boolean mStateInfinite = false;
	private boolean mStateSetA = false;
	private boolean mStateSetB = false;
	private boolean mStateIncluded = false;
	
	/**
	 * Single-entry state arrays in the form mergeDrawableStates takes.
	 */
	private final int[] STATE_INFINITE = {R.attr.state_INFINITE};
	private final int[] STATE_SETA = {R.attr.state_SETA};
	private final int[] STATE_SETB = {R.attr.state_SETB};
	private final int[] STATE_REPEAT_INCLUDED = {R.attr.state_INCLUDED};
	
	private ButtonState mButtonState = ButtonState.NONE;
	
	public VideoScriptRepeatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoScriptRepeatButton(Context context){
		this(context, null, 0);
	}
	
	public VideoScriptRepeatButton(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Four extra slots are reserved, one per custom state; the setters keep at most one flag
		// on, so at most one slot is filled.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
		    
	    if (mStateInfinite) {
	        mergeDrawableStates(drawableState, STATE_INFINITE);
	    }
	    if (mStateSetA) {
	        mergeDrawableStates(drawableState, STATE_SETA);
	    }
	    if (mStateSetB) {
	        mergeDrawableStates(drawableState, STATE_SETB);
	    }
	    if (mStateIncluded) {
	    	mergeDrawableStates(drawableState, STATE_REPEAT_INCLUDED);
	    }
	    
	    return drawableState;
	}
	
	/**
	 * Turning a mode on clears the other three; turning it off clears only this one, so calling
	 * setRepeatSetA(false) while INFINITE is on leaves INFINITE showing.
	 */
	public void setRepeatInfinite(boolean state){
		mStateInfinite = state;
		if(mStateInfinite){
			mStateSetA = false;
			mStateSetB = false;
			mStateIncluded = false;
		}
		refreshDrawableState();
	}
	
	public void setRepeatSetA(boolean state){
		mStateSetA = state;
		if(mStateSetA){
			mStateInfinite = false;
			mStateSetB = false;
			mStateIncluded = false;
		}
		refreshDrawableState();
	}
	
	public void setRepeatSetB(boolean state){
		mStateSetB = state;
		if(mStateSetB){
			mStateInfinite = false;
			mStateSetA = false;
			mStateIncluded = false;
		}
		refreshDrawableState();
	}
	
	public void setIncluded(boolean state){
		mStateIncluded = state;
		if(mStateIncluded){
			mStateInfinite = false;
			mStateSetA = false;
			mStateSetB = false;
		}
		refreshDrawableState();
	}
	
	/**
	 * Clears every flag, returning the button to its base drawable states.
	 */
	public void setStateClear(){
		mStateInfinite = false;
		mStateSetA = false;
		mStateSetB = false;
		mStateIncluded = false;
		refreshDrawableState();
	}
	
	public enum ButtonState{
		NONE,
		INFINITE,
		SETA,
		SETB,
	}
}
