/*
 * A ListView that can stop intercepting touch gestures and that tracks, from scroll-state
 * callbacks, a flag saying whether automatic scrolling should be held off. Leaving the idle state
 * sets the flag at once. The Handler clears it 1500 ms after the list settles back to idle, and
 * while the list keeps moving it re-checks the state every 1500 ms. Callers read the flag through
 * getIsAutoScrollingBlocked and switch touch interception with setBlockScrolling.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BlsListView extends ListView implements AbsListView.OnScrollListener {
    private static final String TAG = "BlsListView";
    private boolean mBlockScroll = false;
    private boolean mBlockAutoScroll = false;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final int TIME_INTERVAL = 1500;
    private final int ENABLE_SCROLLING = 1;
    private final int CHECK_SCROLL_STATE = 2;
    
    public BlsListView(Context context) {
        super(context);
    }
    
    public BlsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BlsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the list from taking over the gesture, so touches go on to the
        // child views and the list does not start a drag scroll of its own.
        if (mBlockScroll) return false;
        return super.onInterceptTouchEvent(ev);
    }
    
    public void setBlockScrolling(boolean doBlock) {
        mBlockScroll = doBlock;
    }
    
    public boolean getIsAutoScrollingBlocked() {
        return mBlockAutoScroll;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // Each return to idle restarts the 1500 ms countdown. If scrolling resumes within it, the
        // non-idle branch cancels the pending clear, so the flag stays set.
        if (mScrollState == SCROLL_STATE_IDLE) {
            mHandler.removeMessages(ENABLE_SCROLLING);
            mHandler.removeMessages(CHECK_SCROLL_STATE);
            mHandler.sendEmptyMessageDelayed(ENABLE_SCROLLING, TIME_INTERVAL);
        }  else {
            mHandler.removeMessages(ENABLE_SCROLLING);
            // The flag is set immediately, and the delayed CHECK_SCROLL_STATE message keeps
            // polling until the state reads idle.
            mBlockAutoScroll = true;
            mHandler.sendEmptyMessageDelayed(CHECK_SCROLL_STATE, TIME_INTERVAL);
        }
    }
    
    /**
     * Messages run on the thread that created the view, so mBlockAutoScroll and mScrollState are
     * read and written on that one thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ENABLE_SCROLLING:
                mBlockAutoScroll = false;
                break;
            case CHECK_SCROLL_STATE:
                if (mScrollState == SCROLL_STATE_IDLE) {
                    mBlockAutoScroll = false;
                } else {
                    // The list is still scrolling, so it polls again after another interval
                    // instead of clearing the flag.
                    sendEmptyMessageDelayed(CHECK_SCROLL_STATE, TIME_INTERVAL);
                }
                break;
            }
        }
    };
    
}
