/*
 * Extends the text-and-indicator row with a switch placed between the label and the indicator, and
 * relays the switch's checked changes to one listener set from outside. Each constructor lets the
 * parent build its two children and read its attributes, then runs this class's own private
 * initViews and initAttributes, which insert the switch and style it from the switch-specific
 * attribute set. The one-argument constructor builds the switch but reads no attributes.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garnodor.zendator2.R;

import de.ankri.views.Switch;

public class TextViewSwitchPreference extends TextViewPreference {
	
	private Switch mSwitch;
	
	public TextViewSwitchPreference(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Attached to the switch once and forwards each change to whatever outside listener is set at
	 * that moment, so setOnCheckedChangeListener may be called at any time and a null listener
	 * just drops the event. Field initializers run after the parent constructor returns but before
	 * this constructor's body, so the field is already set when initViews attaches it.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = 
		new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(mOnCheckedChangeListener != null)
					mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
			}
		};
	
	public TextViewSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		initAttributes(context, attrs, 0);
	}

	public TextViewSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		initAttributes(context, attrs, defStyle);
	}
	
	/**
	 * Private, so it does not replace the parent's initViews: both run, the parent's from super(),
	 * then this one.
	 */
	private void initViews(Context context){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		LinearLayout.LayoutParams lpSwitch = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSwitch.gravity = Gravity.CENTER_VERTICAL;
		
		mSwitch = new Switch(context);
		mSwitch.setLayoutParams(lpSwitch);
		mSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
		
		// Index 1 puts the switch after the label at index 0 and before the indicator, which moves
		// to index 2.
		addView(mSwitch, 1);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewSwitchPreference, defStyle, 0);
		
		final int N = a.getIndexCount();
		for(int i = 0; i < N; i++){
			int attr = a.getIndex(i);
			
			if(attr == R.styleable.TextViewSwitchPreference_thumb){
				// thumb
				mSwitch.setThumbDrawable(a.getDrawable(attr));
			}else if(attr == R.styleable.TextViewSwitchPreference_track){
				// track
				mSwitch.setTrackDrawable(a.getDrawable(attr));
			}else if(attr == R.styleable.TextViewSwitchPreference_textOn){
				// text on
				mSwitch.setTextOn(a.getString(attr));
			}else if(attr == R.styleable.TextViewSwitchPreference_textOff){
				// text off
				mSwitch.setTextOff(a.getString(attr));
			}else if(attr == R.styleable.TextViewSwitchPreference_thumbTextPadding){
				// thumb text padding
				mSwitch.setThumbTextPadding(a.getDimensionPixelSize(attr, 0));
			}else if(attr == R.styleable.TextViewSwitchPreference_switchTextAppearance){
				// switch text appearance
				final int appearanceId = a.getResourceId(attr, 0);
	            // A resource id of 0 means the attribute held no resource reference, so no
	            // appearance is applied.
	            if (appearanceId != 0) {
	                mSwitch.setSwitchTextAppearance(context, appearanceId);
	            }
			}else if(attr == R.styleable.TextViewSwitchPreference_switchMinWidth){
				// switch min width
				mSwitch.setSwitchMinWidth(a.getDimensionPixelSize(attr, 0));
			}else if(attr == R.styleable.TextViewSwitchPreference_switchPadding){
				// switch padding
				mSwitch.setSwitchPadding(a.getDimensionPixelSize(attr, 0));
			}
		}
		a.recycle();
	}
	
	/**
	 * Kept apart from the switch's own listener, which is always the forwarder above.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		mOnCheckedChangeListener = listener;
	}
	
	/**
	 * Changes the switch itself, so any outside listener hears about it through the forwarder just
	 * as for a user toggle.
	 */
	public void setChecked(boolean checked){
		mSwitch.setChecked(checked);
	}
}
