/*
 * A LinearLayout whose measured width and height can be capped by android:maxWidth and
 * android:maxHeight from XML. onMeasure shrinks the size the parent offers down to the cap, keeps
 * the measure mode, and then lets LinearLayout measure as usual. A cap of zero means unbounded.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garnodor.zendator2.R;

public class BoundedLinearLayout extends LinearLayout {

    /**
     * Zero means no cap. The Context-only constructor never reads attributes, so it leaves both
     * values at zero.
     */
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;
    
    public BoundedLinearLayout(Context context) {
        super(context);
    }
    
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }
    
    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }
    
    private void initAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
        mMaxWidth = array.getDimensionPixelSize(R.styleable.BoundedLinearLayout_android_maxWidth, 0);
        mMaxHeight = array.getDimensionPixelSize(R.styleable.BoundedLinearLayout_android_maxHeight, 0);
        // The TypedArray must be recycled once its values are read.
        array.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxWidth > 0) {
            // Only the size is compared, never the mode. A parent offering EXACTLY 800 px with
            // mMaxWidth 600 gives EXACTLY 600. An offer of AT_MOST 400 is left unchanged.
            if (mMaxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
            }
        }
        if (mMaxHeight > 0) {
            if (mMaxHeight < MeasureSpec.getSize(heightMeasureSpec)) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.getMode(heightMeasureSpec));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
