package com.garnodor.zendator.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a view downward from height 0 to its measured height (expand), or closes it to 0
 * (collapse). The view is VISIBLE while it opens and GONE once it has closed.
 */
public class DropDownAnimation extends Animation {
	private final View mTarget;
	private final boolean mExpand;
	private final int mHeight;

	public DropDownAnimation(View target, boolean expand) {
		mTarget = target;
		mExpand = expand;
		int width = ((View) target.getParent()).getWidth();
		target.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mHeight = target.getMeasuredHeight();
		setDuration(300);

		if (expand) {
			target.getLayoutParams().height = 0;
			target.setVisibility(View.VISIBLE);
		}
		setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTarget.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mTarget.setVisibility(mExpand ? View.VISIBLE : View.GONE);
				mTarget.requestLayout();
			}
		});
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float shown = mExpand ? interpolatedTime : 1 - interpolatedTime;
		mTarget.getLayoutParams().height = (int) (mHeight * shown);
		mTarget.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
