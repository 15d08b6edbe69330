/*
 * An ImageView that implements Checkable and adds android:state_checked to its drawable state
 * while checked, so state-list drawables can switch on it. setChecked stores the flag, and
 * refreshDrawableState rebuilds the state through onCreateDrawableState.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
	
	 private boolean mIsChecked;

	    private static final int[] CheckedStateSet = {
	            android.R.attr.state_checked
	    };
	    
	    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    public CheckableImageView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public CheckableImageView(Context context) {
	        super(context);
	    }
	    
	    @Override
	    public boolean isChecked() {
	        return mIsChecked;
	    }

	    @Override
	    public void setChecked(boolean checked) {
	        mIsChecked = checked;
	        // Without this call the drawable keeps showing the old state until something else
	        // refreshes it.
	        refreshDrawableState(); 
	    }

	    @Override
	    public void toggle() {
	        setChecked(!mIsChecked);
	    }
	    
	    @Override
	    public int[] onCreateDrawableState(int extraSpace) {
	        // It asks for one extra slot per entry in CheckedStateSet so that mergeDrawableStates
	        // has room to append state_checked.
	        final int[] drawableState = super.onCreateDrawableState(extraSpace + CheckedStateSet.length);
	        if (isChecked()) {
	            mergeDrawableStates(drawableState, CheckedStateSet);
	        }
	        return drawableState;
	    }
	    
}
