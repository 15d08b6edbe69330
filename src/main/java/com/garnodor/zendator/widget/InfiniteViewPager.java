/*
 * Extends ViewPager so that, with an InfinitePagerAdapter, it starts deep inside the virtual range
 * at 100 times the real page count, which leaves room to swipe in both directions. Real and
 * virtual positions are converted with modulo arithmetic. While flipping is on, a Handler advances
 * one page per interval. A touch-down cancels the pending flip, and lifting or cancelling the
 * touch schedules a new one. Single taps go to an OnPageClickListener with the real position. The
 * constructors call init(), which builds the GestureDetector that onTouchEvent uses.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * InfiniteViewPager allows you to continually cycle through the adapter list
 */
public class InfiniteViewPager extends ViewPager {

    private static final String TAG = "InfiniteViewPager";

    // auto flipping
    private final int FLIPPING_INTERVAL_DELAY = 5000;
    /**
     * The message code for auto-flip; only messages with this code move the pager.
     */
    private final int MSG_AUTO_FLIPPING = 0;
    /**
     * Runs the auto-flip loop: each message moves the pager one page, then queues the next message
     * while flipping stays enabled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_FLIPPING) {
                int currentPos = getCurrentItem();
                int newPos = currentPos;
                // When the page after the current one would be the last index, the position
                // restarts from the offset (real count × 100, or 0 for a plain adapter) before the
                // increment below.
                if (currentPos + 1 >= getCount() - 1) {
                    newPos = getOffsetAmount();
                }
                newPos++;
                // With no adapter the count is 0, so newPos (at least 1) fails this bounds check
                // and the pager does not move.
                if (newPos >= 0 && newPos < getCount())
                    setCurrentItem(newPos, true);
                // Clearing first keeps at most one auto-flip message queued.
                removeMessages(MSG_AUTO_FLIPPING);
                if (mIsFlipping)
                    sendEmptyMessageDelayed(MSG_AUTO_FLIPPING, mFlipIntervalMillis);
            }
        }
    };
    private boolean mIsFlipping = false;
    private int mFlipIntervalMillis = FLIPPING_INTERVAL_DELAY;

    public InfiniteViewPager(Context context) {
        super(context);
        init();
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private OnPageClickListener mOnPageClickListener;
    private OnUpDownListener mOnUpDownListener;

    private GestureDetector mGesture;
    /**
     * Turns a single tap into a page click. It passes a null view and the real position, and
     * returns false.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnPageClickListener != null) {
                mOnPageClickListener.onPageClick(InfiniteViewPager.this, null, getRealCurrentItem());
            }
            return false;
        }
    };

    public void init() {
        mGesture = new GestureDetector(getContext(), mGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the detector reports the event handled, the pager's own scrolling and the flip
        // rescheduling below are skipped.
        if (mGesture.onTouchEvent(ev)) {
            return true;
        }

        // ACTION_MASK removes the pointer-index bits, so multi-touch events still match the cases
        // below.
        int act = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // Stops a pending auto-flip so the page does not move while the finger is down.
                mHandler.removeMessages(MSG_AUTO_FLIPPING);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel, the full interval starts again from that moment.
                mHandler.removeMessages(MSG_AUTO_FLIPPING);
                if (mIsFlipping)
                    mHandler.sendEmptyMessageDelayed(MSG_AUTO_FLIPPING, mFlipIntervalMillis);
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        mOnPageClickListener = listener;
    }

    public void setFlipInterval(int IntervalMilliSecond) {
        mFlipIntervalMillis = IntervalMilliSecond;
    }

    public void startFlipping() {
        mIsFlipping = true;
        // Schedules only if nothing is pending, so repeated calls do not reset the countdown.
        if (!mHandler.hasMessages(MSG_AUTO_FLIPPING)) {
            mHandler.removeMessages(MSG_AUTO_FLIPPING);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FLIPPING, mFlipIntervalMillis);
        }
    }

    public void stopFlipping() {
        mIsFlipping = false;
        mHandler.removeMessages(MSG_AUTO_FLIPPING);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // For an InfinitePagerAdapter the count is positive exactly when the real count is, and
        // the pager then jumps to the offset.
        if (adapter != null && adapter.getCount() > 0) {
            setRealCurrentItem(0);
        }
    }

    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setRealCurrentItem(int item) {
        int realItem = 0;
        int realCount = getAdapter() instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) getAdapter()).getRealCount() : getAdapter().getCount();
        // Negative items and a zero real count fall back to 0. For example, with 3 real pages and
        // item 4, realItem is 1 and the pager goes to 300 + 1 = 301.
        if (item > 0 && realCount > 0) {
            realItem = item % realCount;
        }
        super.setCurrentItem(getOffsetAmount() + realItem);
    }

    public void setRealCurrentItem(int item, boolean smoothScroll) {
        int realItem = 0;
        int realCount = getAdapter() instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) getAdapter()).getRealCount() : getAdapter().getCount();
        if (item > 0 && realCount > 0) {
            realItem = item % realCount;
        }
        super.setCurrentItem(getOffsetAmount() + realItem, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        return super.getCurrentItem();
    }

    public int getRealCurrentItem() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infiniteAdapter = (InfinitePagerAdapter) getAdapter();
            if (infiniteAdapter.getRealCount() > 0) {
                // Because the offset is a multiple of the real count, this inverts
                // setRealCurrentItem: 301 % 3 = 1.
                return super.getCurrentItem() > 0 ? super.getCurrentItem() % infiniteAdapter.getRealCount() : 0;
            }
        } else {
            return super.getCurrentItem();
        }
        return 0;
    }

    private int getOffsetAmount() {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infiniteAdapter = (InfinitePagerAdapter) getAdapter();
            // Using a multiple of the real count makes the offset itself correspond to real page
            // 0.
            return infiniteAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }

    public static interface OnPageClickListener {
        void onPageClick(InfiniteViewPager parent, View view, int position);
    }

    public static interface OnUpDownListener {
        void onDown();

        void onUp();
    }
}
