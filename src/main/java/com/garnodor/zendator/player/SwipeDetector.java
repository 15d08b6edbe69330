/*
 * Classifies touches on a view as horizontal swipes or clicks and reports them to one listener.
 * ACTION_DOWN records the x position and clears the state, each ACTION_MOVE compares the x
 * distance from that point with MIN_DISTANCE, and ACTION_UP reports a click only if no swipe was
 * seen since the down event.
 */
package com.garnodor.zendator.player;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    private static final String TAG = SwipeDetector.class.getSimpleName();
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;
    private OnSwipeStateListener mListener = null;
    private boolean mBlockLRSwipe = false;

    public void setOnSwipeStateListener(OnSwipeStateListener listener)
    {
        mListener = listener;
    }

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    /**
     * Threshold in the pixel units returned by MotionEvent.getX.
     */
    private static final int MIN_DISTANCE = 100;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction() is compared without masking, so second-finger pointer events and
        // ACTION_CANCEL fall through and return false.
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
            {
                downX = event.getX();
                mSwipeDetected = Action.None;
                Log.w(TAG, "onTouched view : " + v);
                // Consuming the down event is what makes the view deliver the following move and
                // up events to this listener.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
            {
                upX = event.getX();
                // Positive when the finger moved left; a down at 300 and a move to 450 give -150,
                // past the threshold, so LR.
                float xdelta = downX - upX;

                Log.w(TAG, "onTouch Action Move delta : " + xdelta + ", mListener : " + mListener + ", mBlockLRSwipe : " + mBlockLRSwipe);
                // horizontal swipe detection
                if (Math.abs(xdelta) > MIN_DISTANCE) {
                    // left or right
                    if (xdelta < 0) {
                        Log.d(TAG, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        // The block only silences the LR callback; mSwipeDetected is still set, so
                        // the following ACTION_UP gives no click either. Every move past the
                        // threshold calls back again, so one drag reports repeatedly with a
                        // growing delta.
                        if(mListener != null && !mBlockLRSwipe)
                            mListener.onSwipeDetected(v, mSwipeDetected, xdelta);
                    }
                    else if (xdelta > 0) {
                        Log.d(TAG, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        if(mListener != null)
                            mListener.onSwipeDetected(v, mSwipeDetected, xdelta);
                    }
                }
            } return true;

            case MotionEvent.ACTION_UP:
            {
                Log.w(TAG, "onTouch Action UP!!");
                // Only a gesture that never crossed the threshold counts as a click.
                if(mListener != null && mSwipeDetected == Action.None)
                {
                    mListener.onClick(v);
                }
            } return true;

        }
        return false;
    }

    enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * Affects left-to-right reports only; right-to-left swipes still reach the listener.
     */
    public void setLRSwipeBlock(boolean block)
    {
        mBlockLRSwipe = block;
    }

    interface OnSwipeStateListener
    {
        public void onClick(View view);
        public void onSwipeDetected(View view, Action action, float delta);
        public void onSwipeEnd(View view, Action action, float delta);
    }
}
