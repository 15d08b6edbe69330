package com.garnodor.zendator.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The module's name for lucasr's TwoWayView, a list that scrolls across or down.
 */
public class TwoWayView extends org.lucasr.twowayview.TwoWayView {

	public TwoWayView(Context context) {
		super(context);
	}

	public TwoWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
