/*
 * Builds a horizontal row of a text label and an image indicator, both created in code, and fills
 * them from XML attributes or from the two public setters. Each constructor first creates and adds
 * the two children, then, when an AttributeSet is given, applies the styled attributes to them, so
 * attribute handling can rely on the children existing. The one-argument constructor reads no
 * attributes.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator2.R;

public class TextViewPreference extends LinearLayout {
	
	private TextView mTextView;
	private ImageView mIndicator;
	
	public TextViewPreference(Context context) {
		super(context);
		initViews(context);
	}
	
	public TextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		initAttributes(context, attrs, 0);
	}

	public TextViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		initAttributes(context, attrs, defStyle);
	}
	
	private void initViews(Context context){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		
		// Zero width with weight 1 gives the label all the width left after the indicator takes
		// its wrapped size, so the indicator sits at the right edge.
		LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		lpTextView.gravity = Gravity.CENTER_VERTICAL;
		
		mTextView = new TextView(context);
		mTextView.setLayoutParams(lpTextView);
		
		LinearLayout.LayoutParams lpIndicator = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpIndicator.gravity = Gravity.CENTER_VERTICAL;
		
		mIndicator = new ImageView(context);
		mIndicator.setLayoutParams(lpIndicator);
		
		// The add order fixes the child indices: label at 0 and indicator at 1, which the switch
		// subclass relies on when it inserts at index 1.
		addView(mTextView);
		addView(mIndicator);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPreference, defStyle, 0);
		
		// getIndexCount covers only attributes actually present in the XML or style, so any
		// attribute left unset keeps the TextView or ImageView default.
		final int N = a.getIndexCount();
		for(int i = 0; i < N; i++){
			int attr = a.getIndex(i);
			
			// The text size is read as whole pixels and applied with COMPLEX_UNIT_PX so it is not
			// scaled a second time, with the label's current size as the fallback.
			if(attr == R.styleable.TextViewPreference_text){
				// text
				mTextView.setText(a.getString(attr));
			}else if(attr == R.styleable.TextViewPreference_textColor){
				// text color
				mTextView.setTextColor(a.getColorStateList(attr));
			}else if(attr == R.styleable.TextViewPreference_textSize){
				// text size
				mTextView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, 
						a.getDimensionPixelSize(attr, (int)mTextView.getTextSize()));
			}else if(attr == R.styleable.TextViewPreference_indicator){
				// indicator
				mIndicator.setImageDrawable(a.getDrawable(attr));
			}else if(attr == R.styleable.TextViewPreference_indicatorBackground){
				// indicator background
				mIndicator.setBackgroundDrawable(a.getDrawable(attr));
			}
		}
		// Returns the TypedArray to the framework, so it must not be read after this point.
		a.recycle();
	}
	
	public void setIndicatorDrawable(Drawable d){
		mIndicator.setImageDrawable(d);
	}
	
	public void setText(CharSequence text){
		mTextView.setText(text);
	}
}
