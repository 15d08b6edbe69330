/*
 * Measures a FrameLayout so that width divided by height matches a ratio read from the aspectRatio
 * XML attribute, defaulting to 1.0. When the parent fixes exactly one dimension, the other is
 * rewritten as an exact size derived from it, and then the normal FrameLayout measurement runs.
 * Bounds are logged on each layout pass.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.garnodor.zendator2.R;

/**
 * Frame layout resizes itself to match a specified aspect ratio.
 *
 */
public class AspectRatioFrameLayout extends FrameLayout {

    // Debug Tag
    private static final String TAG = AspectRatioFrameLayout.class.getSimpleName();

    /**
     * Width divided by height, set once during construction.
     */
    private float mAspectRatio;

    public AspectRatioFrameLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet set) {
        super(context, set);
        initAttributes(context, set);
    }
    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet set) {
        // A null attribute set, as passed by the code-only constructor, simply yields the default.
        TypedArray styledAttr = context.obtainStyledAttributes(set, R.styleable.AspectRatioFrameLayout);
        mAspectRatio = styledAttr.getFloat(R.styleable.AspectRatioFrameLayout_aspectRatio, 1.0f);
        // Recycling returns the TypedArray to the shared pool, so it must not be read after this.
        styledAttr.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //aspect ratio priority
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // both sizes are fixed, nothing to adjust
        } else {
            if (widthMode == MeasureSpec.EXACTLY) {
                // A width fixed at 1080 with ratio 1.5 gives an exact height of 720; the cast
                // drops any fraction.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthSize/mAspectRatio), MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // A height fixed at 720 with ratio 1.5 gives an exact width of 1080; if neither
                // side is exact, both specs pass through unchanged.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(heightSize*mAspectRatio), MeasureSpec.EXACTLY);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "changed: " + changed + ", width: " + (right - left) + ", height: " + (bottom - top) + " [" + left + ", " + top + ", " + right + ", " + bottom + "]");
        super.onLayout(changed, left, top, right, bottom);
    }

}
