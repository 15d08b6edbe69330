/*
 * Hosts a three-tab panel of subtitle lines for the video player, with one list per tab: all
 * lines, favorites and key expressions. Construction inflates the layout, finds the tab bar and
 * the three list containers, builds one AllVideoScriptListAdapter per list, and shows the ALL tab.
 * Callers push new data through setAllVideoScriptList and the current playback line through
 * setAllVideoScriptListPosition; both fan the update out to every adapter that does not report a
 * blocked state. mPreviousPosition is shared between those two calls to drop repeated positions.
 * Switching tabs resets the adapters of the hidden tabs, and the other setters forward display
 * options to all three adapters.
 */
package com.garnodor.zendator.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BlsListView;
import com.garnodor.zendator.widget.TabBarView;
import com.garnodor.zendator2.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoScriptGroupView extends FrameLayout {
    private static final String TAG = "VideoScriptGroupView";
    
    /**
     * Values are stored as the tags of the tab bar's tabs and read back in onTabSelected, so each
     * tab maps to exactly one branch of selectTab.
     */
    public static enum VideoScriptTab {
        ALL, FAVORITE, PRIMARY
    }
    
    private Context mContext;
    private ViewGroup mContainerView;
    /**
     * Last position handed to the adapters; -1 means none yet. setAllVideoScriptListPosition
     * compares against it to skip repeats.
     */
    private int mPreviousPosition = -1;
    private TabBarView mTabBarView;
    private ViewGroup mAllScriptContainer;
    private ViewGroup mFavoriteScriptContainer;
    private ViewGroup mPrimaryScriptContainer;
    
    /**
     * All three adapters are built over the same mAllScriptList map and differ only in their
     * ScriptListType. Each one is null when its list view was not found in the inflated layout.
     */
    private AllVideoScriptListAdapter mAllScriptListAdapter;
    private AllVideoScriptListAdapter mFavoriteScriptListAdapter;
    private AllVideoScriptListAdapter mKeyExpressionScriptListAdapter;
    
    private BlsListView mAllScriptListView;
    private BlsListView mFavoriteScriptListView;
    private BlsListView mKeyExpressionScriptListView;
    /**
     * Keyed by String in a TreeMap at init, so iteration follows key order. setAllVideoScriptList
     * replaces the reference and also hands the new map to each adapter, since the adapters hold
     * the map they were built with.
     */
    private Map<String, LinkedList<SubtitleParser.SmiSubtitle>> mAllScriptList;
    private Map<String, LinkedList<SubtitleParser.SmiSubtitle>> mKeyExpressionScriptList;
    private List<Integer> mFavoriteScriptList;
    /**
     * Tracks the visible tab; selectTab is the only place that changes it.
     */
    private VideoScriptTab mCurrentTab = VideoScriptTab.ALL;
    private AllVideoScriptListAdapter.OnScriptPositionSelectedListener mListener = null;
    private SwipeDetector mSwipeDetector = new SwipeDetector();
    private boolean mIsPortraitView = false;
    private FrameLayout mSwipeFrame = null;

    /**
     * Created on the thread that constructs the view, normally the UI thread, so posted runnables
     * run there.
     */
    private Handler mHandler = new Handler();

    public VideoScriptGroupView(Context context) {
        super(context);
        init(context);
    }

    public VideoScriptGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoScriptGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Order matters: the map must exist before bindViews builds adapters over it, and the views
     * must be bound before selectTab touches the containers.
     */
    private void init(Context context) {
        mContext = context;
        // Starts empty rather than null so the adapters built in bindViews always receive a map.
        mAllScriptList = new TreeMap<String, LinkedList<SubtitleParser.SmiSubtitle>>();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and added explicitly below, so the root fills this
        // FrameLayout with MATCH_PARENT in both directions.
        mContainerView = (ViewGroup) inflateLayout(inflater, this);
        initViews(mContainerView);
        addView(mContainerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        
        // selectTab dereferences all three containers without null checks, so the layout must
        // contain all of them or construction fails here.
        selectTab(VideoScriptTab.ALL);
    }
    
    /**
     * Protected so a subclass can supply another layout; bindViews and selectTab still look up the
     * same view ids in whatever it returns.
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.view_videoscript_group, parent, false);
    }

    private void initViews(ViewGroup rootView) {
        bindViews();
    }
    
    /**
     * Each lookup is null-checked, so a layout may omit the tab bar or a list view. The adapter
     * for a list is created only when its view was found, which lets later code use a non-null
     * adapter as proof that its list view exists. mTabListener and mHandler are field
     * initializers, which run before the constructor body, so they are set even though they are
     * declared below.
     */
    protected void bindViews() {
        mTabBarView = (TabBarView) mContainerView.findViewById(R.id.video_script_tabbar);
        
        if (mTabBarView != null) {
            // Tab 
            mTabBarView.setTabIndicator(getResources().getDrawable(R.drawable.video_script_portrait_tab));

            // The VideoScriptTab tag on each tab is what onTabSelected casts and passes to
            // selectTab, so tag order and tab order need not match.
            mTabBarView.addTab(mTabBarView.newTab()
                    .setTag(VideoScriptTab.ALL)
                    .setText(R.string.video_script_tab_all)
                    .setTypeface(null, Typeface.BOLD)
                    .setTabListener(mTabListener));
            mTabBarView.addTab(mTabBarView.newTab()
                    .setTag(VideoScriptTab.FAVORITE)
                    .setText(R.string.video_script_tab_favorite)
                    .setTypeface(null, Typeface.BOLD)
                    .setTabListener(mTabListener));
            mTabBarView.addTab(mTabBarView.newTab()
                    .setTag(VideoScriptTab.PRIMARY)
                    .setText(R.string.video_script_tab_prime_expression)
                    .setTypeface(null, Typeface.BOLD)
                    .setTabListener(mTabListener));

            // Runs 100 ms later, after the constructor has returned, so the tab bar selects its
            // first tab once it is laid out; init has already shown the ALL container directly.
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mTabBarView.selectTab(mTabBarView.getTabAt(0));
                }
            }, 100);
        }
        
        // All script tab
        mAllScriptContainer = (ViewGroup) mContainerView.findViewById(R.id.video_script_all_script_container);
        if (mAllScriptContainer != null) {
            mAllScriptListView = (BlsListView) mAllScriptContainer.findViewById(R.id.video_script_all_script_listview);
            
            if (mAllScriptListView != null) {
                // The list view is registered as its own scroll listener, which presumably is what
                // drives its getIsAutoScrollingBlocked state read in the setters.
                mAllScriptListView.setOnScrollListener(mAllScriptListView);
                DevLog.Logging("mcras", "VideoPlayerFragment onInitViews() 1.mContentTitle:" + mContentTitle);
                DevLog.Logging("mcras", "VideoPlayerFragment onInitViews() 1.CmsClient.HARRY_POTTER:" + CmsClient.HARRY_POTTER);
                // Unlike the favorite adapter, this one also receives mContentId and
                // CmsClient.HARRY_POTTER. mContentId is read at this point, during construction.
                mAllScriptListAdapter = new AllVideoScriptListAdapter(getContext(), mAllScriptList, AllVideoScriptListAdapter.ScriptListType.SCRIPT_ALL, mContentId, CmsClient.HARRY_POTTER);
                mAllScriptListView.setAdapter(mAllScriptListAdapter);
                mAllScriptListView.setDivider(new ColorDrawable(getResources().getColor(R.color.player_script_kor)));
                mAllScriptListView.setDividerHeight(1);
            }
        }
        // Favorite script tab
        mFavoriteScriptContainer = (ViewGroup) mContainerView.findViewById(R.id.video_script_favorite_script_container);
        if (mFavoriteScriptContainer != null) {
            mFavoriteScriptListView = (BlsListView) mFavoriteScriptContainer.findViewById(R.id.video_script_favorite_script_listview);
            
            if (mFavoriteScriptListView != null) {
                // Built over the same full map as the ALL adapter; the SCRIPT_FAV type and the
                // favorite list set later decide which rows it exposes.
                mFavoriteScriptListAdapter = new AllVideoScriptListAdapter(getContext(), mAllScriptList, AllVideoScriptListAdapter.ScriptListType.SCRIPT_FAV);
                mFavoriteScriptListView.setAdapter(mFavoriteScriptListAdapter);
                mFavoriteScriptListView.setDivider(new ColorDrawable(getResources().getColor(R.color.player_script_kor)));
                mFavoriteScriptListView.setDividerHeight(1);
            }
        }
        // Primary script tab
        mPrimaryScriptContainer = (ViewGroup) mContainerView.findViewById(R.id.video_script_primary_script_container);
        if (mPrimaryScriptContainer != null) {
            mKeyExpressionScriptListView = (BlsListView) mPrimaryScriptContainer.findViewById(R.id.video_script_primary_script_listview);
            if (mKeyExpressionScriptListView != null) {
                DevLog.Logging("mcras", "VideoPlayerFragment onInitViews() 2.mContentTitle:" + mContentTitle);
                DevLog.Logging("mcras", "VideoPlayerFragment onInitViews() 1.CmsClient.HARRY_POTTER:" + CmsClient.HARRY_POTTER);
                mKeyExpressionScriptListAdapter = new AllVideoScriptListAdapter(getContext(), mAllScriptList, AllVideoScriptListAdapter.ScriptListType.SCRIPT_MAIN_EXPRESSION, mContentId, CmsClient.HARRY_POTTER);
                mKeyExpressionScriptListView.setAdapter(mKeyExpressionScriptListAdapter);
                mKeyExpressionScriptListView.setDivider(new ColorDrawable(getResources().getColor(R.color.player_script_kor)));
                mKeyExpressionScriptListView.setDividerHeight(1);
            }
        }
    }
    
    public ViewGroup getContainerView() {
        return mContainerView;
    }
    
    /**
     * Shows one container and hides the other two with GONE, records the tab, then resets and
     * refreshes the adapters of the hidden tabs. The visible tab's adapter keeps its state.
     */
    private void selectTab(VideoScriptTab tab) {
        switch (tab) {
        case ALL:
            mAllScriptContainer.setVisibility(View.VISIBLE);
            mFavoriteScriptContainer.setVisibility(View.GONE);
            mPrimaryScriptContainer.setVisibility(View.GONE);

            mCurrentTab = VideoScriptTab.ALL;
            // Hidden tabs are reset so that whatever per-row state their adapters hold does not
            // carry over when the user later returns to them.
            if (mFavoriteScriptListAdapter != null) {
                mFavoriteScriptListAdapter.resetAdapter();
                mFavoriteScriptListAdapter.notifyDataSetChanged();
            }
            if (mKeyExpressionScriptListAdapter != null) {
                mKeyExpressionScriptListAdapter.resetAdapter();
                mKeyExpressionScriptListAdapter.notifyDataSetChanged();
            }
            break;
        case FAVORITE:
            mAllScriptContainer.setVisibility(View.GONE);
            mFavoriteScriptContainer.setVisibility(View.VISIBLE);
            mPrimaryScriptContainer.setVisibility(View.GONE);

            mCurrentTab = VideoScriptTab.FAVORITE;
            if (mAllScriptListAdapter != null) {
                mAllScriptListAdapter.resetAdapter();
                mAllScriptListAdapter.notifyDataSetChanged();
            }
            if (mKeyExpressionScriptListAdapter != null) {
                mKeyExpressionScriptListAdapter.resetAdapter();
                mKeyExpressionScriptListAdapter.notifyDataSetChanged();
            }
            
            // Needs mFavoriteScriptListAdapter to exist, which holds whenever the favorite list
            // view was found. With zero favorite rows the placeholder text view is shown;
            // otherwise it is hidden.
            if (mFavoriteScriptListAdapter.getCount() == 0) {
                getContainerView().findViewById(R.id.video_script_favorite_script_textview).setVisibility(View.VISIBLE);
            } else {
                getContainerView().findViewById(R.id.video_script_favorite_script_textview).setVisibility(View.GONE);
            }
            break;
        case PRIMARY:
            mAllScriptContainer.setVisibility(View.GONE);
            mFavoriteScriptContainer.setVisibility(View.GONE);
            mPrimaryScriptContainer.setVisibility(View.VISIBLE);

            mCurrentTab = VideoScriptTab.PRIMARY;
            if (mAllScriptListAdapter != null) {
                mAllScriptListAdapter.resetAdapter();
                mAllScriptListAdapter.notifyDataSetChanged();
            }
            if (mFavoriteScriptListAdapter != null) {
                mFavoriteScriptListAdapter.resetAdapter();
                mFavoriteScriptListAdapter.notifyDataSetChanged();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Only selection changes the visible tab. Unselect and reselect are logged and nothing else.
     */
    private TabBarView.TabListener mTabListener = new TabBarView.TabListener() {
        
        @Override
        public void onTabUnselected(TabBarView.Tab tab) {
            Log.d(TAG, "onTabUnselected, tab: " + tab.getTag());
        }
        
        @Override
        public void onTabSelected(TabBarView.Tab tab) {
            Log.d(TAG, "onTabSelected, tab: " + tab.getTag());
            // The cast relies on every tab carrying a VideoScriptTab tag, as set in bindViews.
            selectTab((VideoScriptTab) tab.getTag());
        }
        
        @Override
        public void onTabReselected(TabBarView.Tab tab) {
            // Reselecting the current tab does not call selectTab, so no adapters are reset.
            Log.d(TAG, "onTabReselected, tab: " + tab);
        }
    };
    
    private AdapterView.OnItemClickListener mAllScriptListItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mSwipeDetector.swipeDetected() == true) {
                // Swipes are not handled here.
                mSwipeDetector.getAction();
            } else {
                Log.w(TAG, "onItemClicke!");
                SubtitleParser.SmiSubtitle item = null;
                switch (mCurrentTab) {
                case ALL:
                    item = (SubtitleParser.SmiSubtitle) mAllScriptListAdapter.getItem(position);
                    break;
                case FAVORITE:
                    item = (SubtitleParser.SmiSubtitle) mFavoriteScriptListAdapter.getItem(position);
                    break;
                default:
                    break;
                }
                
                if (item != null && mListener != null) {
                    mListener.onScriptPositionSelected(item.start, /*playImmediatly*/false, /*isScriptSeek*/true);
                }
            }
        }
    };
    
    /**
     * Scrolls the ALL list so that row preItem sits one row height below the top edge, which keeps
     * one earlier line visible above the current one. It does nothing while the map is empty.
     */
    private void setItemScroll(int preItem) {
        
        if(mAllScriptList != null && mAllScriptList.size()>0) {

            if (preItem != -1) {
            
                // Builds a fresh row with no convertView only to read its measured height; the
                // view is not attached to the list.
                View view = mAllScriptListAdapter.getView(preItem, null, mAllScriptListView);
                if (view != null) {
                    int top = 0;
                    // The row height is used only when it is non-zero and no taller than the list.
                    // For example, a 60 px row in an 800 px list gives top = 60. An unmeasured
                    // row, which reports 0, or a row taller than the list falls back to 120 dp
                    // converted by Util.dipToPixels.
                    if (view.getMeasuredHeight() != 0 && view.getMeasuredHeight() <= mAllScriptListView.getMeasuredHeight()) {
                        top = view.getMeasuredHeight();
                    } else {
                        top = (int) Util.dipToPixels(mContext, 120);
                    }

                    mAllScriptListView.setSelectionFromTop(preItem, top);
                } else {
                    mAllScriptListView.setSelection(preItem);
                }
            } else {
                // Reached for preItem == -1, the value meaning no current line.
                mAllScriptListView.setSelection(preItem);
            }
        }
    }
    
    /**
     * Only the ALL adapter is told to hide its record button.
     */
    public void setRecordButtonHide() {
        if(mAllScriptListAdapter != null) {
            mAllScriptListAdapter.setRecordButtonHide();
        }
    }
    
    public void hideRecordDialog() {
        if(mAllScriptListAdapter != null) {
            mAllScriptListAdapter.hideRecordDialog();
        }
    }

    /**
     * Replaces the data of all three tabs and sets the current line. The three map and list
     * arguments are forwarded to every adapter that accepts the update, so every tab sees the same
     * data.
     */
    public void setAllVideoScriptList(Map<String, LinkedList<SubtitleParser.SmiSubtitle>> scriptList, List<Integer> favoriteList, 
            Map<String, LinkedList<SubtitleParser.SmiSubtitle>> keyExpList, List<Integer> triviaLineList,
            int position) {

        ////////////////////////////////////////////
        //all script
        ////////////////////////////////////////////
        this.mAllScriptList = scriptList;
        // The ALL adapter is updated only when neither it nor its list view is blocked, because
        // this branch also scrolls the list. mAllScriptListView is non-null here because the
        // adapter was created only after it was found.
        if (mAllScriptListAdapter != null && !mAllScriptListAdapter.isAdapterStateBlocked() 
                && !mAllScriptListView.getIsAutoScrollingBlocked() ) {
            mAllScriptListAdapter.setAllVideoScriptList(scriptList, position);
            mAllScriptListAdapter.setFavoriteList(favoriteList);
            mAllScriptListAdapter.setKeyExpressionList(keyExpList);
            mAllScriptListAdapter.setTriviaLineList(triviaLineList);
            mAllScriptListAdapter.notifyDataSetChanged();

            // Scrolls after notifyDataSetChanged so the selection applies to the refreshed rows.
            setItemScroll(position);
        }
        
        ////////////////////////////////////////////
        //favorite script
        ////////////////////////////////////////////
        this.mFavoriteScriptList = favoriteList;
        // The favorite and key-expression lists are never auto-scrolled, so only the adapter's own
        // blocked state is checked.
        if (mFavoriteScriptListAdapter != null && !mFavoriteScriptListAdapter.isAdapterStateBlocked()) {
            mFavoriteScriptListAdapter.setAllVideoScriptList(scriptList, position);
            mFavoriteScriptListAdapter.setFavoriteList(favoriteList);
            mFavoriteScriptListAdapter.setKeyExpressionList(keyExpList);
            mFavoriteScriptListAdapter.setTriviaLineList(triviaLineList);
            mFavoriteScriptListAdapter.notifyDataSetChanged();
        }
        
        ////////////////////////////////////////////
        //key exp script 
        ////////////////////////////////////////////
        this.mKeyExpressionScriptList = keyExpList;
        if (mKeyExpressionScriptListAdapter != null && !mKeyExpressionScriptListAdapter.isAdapterStateBlocked()) {
            mKeyExpressionScriptListAdapter.setAllVideoScriptList(scriptList, position);
            mKeyExpressionScriptListAdapter.setFavoriteList(favoriteList);
            mKeyExpressionScriptListAdapter.setKeyExpressionList(keyExpList);
            mKeyExpressionScriptListAdapter.setTriviaLineList(triviaLineList);
            mKeyExpressionScriptListAdapter.notifyDataSetChanged();
        }

        // Set even when an adapter was skipped as blocked. A skipped adapter then misses a later
        // setAllVideoScriptListPosition call with this same position, and the new data reaches it
        // only through the next call that changes the position.
        this.mPreviousPosition  = position;
    }

    /**
     * Moves the highlighted line in all three adapters without replacing data. For example, with
     * mPreviousPosition at 5 and the favorite adapter blocked, a call with 6 updates ALL and key
     * expressions, marks skipped, and leaves 5 stored. The next call with 6 passes the check again
     * and updates all three.
     */
    public void setAllVideoScriptListPosition(int position) {
        boolean skipped = false;

        ////////////////////////////////////////////
        //all script
        ////////////////////////////////////////////
        if(position != mPreviousPosition) {
            // A null adapter is not counted as skipped, because no list exists for it to catch up.
            if (mAllScriptListAdapter != null && !mAllScriptListAdapter.isAdapterStateBlocked() 
                    && !mAllScriptListView.getIsAutoScrollingBlocked() ) {
                mAllScriptListAdapter.setAllVideoScriptListPosition(position);
                mAllScriptListAdapter.notifyDataSetChanged();
                setItemScroll(position);
            } else if (mAllScriptListAdapter != null) {
                skipped = true;
            }
        }
        ////////////////////////////////////////////
        //favorite script
        ////////////////////////////////////////////
        if(position != mPreviousPosition) {
            if (mFavoriteScriptListAdapter != null && !mFavoriteScriptListAdapter.isAdapterStateBlocked()) {
                mFavoriteScriptListAdapter.setAllVideoScriptListPosition(position);
                mFavoriteScriptListAdapter.notifyDataSetChanged();
            } else if (mFavoriteScriptListAdapter != null) {
                skipped = true;
            }
        }
        
        ////////////////////////////////////////////
        //key exp script 
        ////////////////////////////////////////////
        if(position != mPreviousPosition) {
            if (mKeyExpressionScriptListAdapter != null && !mKeyExpressionScriptListAdapter.isAdapterStateBlocked()) {
                mKeyExpressionScriptListAdapter.setAllVideoScriptListPosition(position);
                mKeyExpressionScriptListAdapter.notifyDataSetChanged();
            } else if (mKeyExpressionScriptListAdapter != null) {
                skipped = true;
            }
        }

        // This is updated only when no adapter was skipped as blocked, so a later call with this
        // position still reaches the skipped adapters.
        if (!skipped) {
            this.mPreviousPosition  = position;
        }
    }

    /**
     * Stored in mListener and forwarded to every existing adapter. Adapters created later would
     * not receive it, but all of them are created during construction.
     */
    public void setScriptSeekCallback(AllVideoScriptListAdapter.OnScriptPositionSelectedListener listener) {
        this.mListener = listener;
        if (mAllScriptListAdapter != null) {
            mAllScriptListAdapter.setScriptSeekCallback(listener);
        }
        if(mFavoriteScriptListAdapter != null) {
            mFavoriteScriptListAdapter.setScriptSeekCallback(listener);
        }
        if(mKeyExpressionScriptListAdapter != null) {
            mKeyExpressionScriptListAdapter.setScriptSeekCallback(listener);
        }
    }

    /**
     * A blocked adapter misses this favorite update, and nothing here retries it. The next
     * setAllVideoScriptList that finds it unblocked passes the favorites again.
     */
    public void setFavoriteScriptList(List<Integer> favoriteList) {

        this.mFavoriteScriptList = favoriteList;
        if (mFavoriteScriptListAdapter != null && !mFavoriteScriptListAdapter.isAdapterStateBlocked()) {
            mFavoriteScriptListAdapter.setFavoriteList(favoriteList);
            mFavoriteScriptListAdapter.notifyDataSetChanged();
        }
        if (mAllScriptListAdapter != null && !mAllScriptListAdapter.isAdapterStateBlocked()) {
            mAllScriptListAdapter.setFavoriteList(favoriteList);
            mAllScriptListAdapter.notifyDataSetChanged();
        }
        if (mKeyExpressionScriptListAdapter != null && !mKeyExpressionScriptListAdapter.isAdapterStateBlocked()) {
            mKeyExpressionScriptListAdapter.setFavoriteList(favoriteList);
            mKeyExpressionScriptListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Applied to every existing adapter regardless of its blocked state, unlike the data and
     * position setters.
     */
    public void setRepeatInfo(VideoPlayerFragment.SubtitleRepeatSet repeatInfo) {
        if(mFavoriteScriptListAdapter != null) {
            mFavoriteScriptListAdapter.setRepeatInfo(repeatInfo);
            mFavoriteScriptListAdapter.notifyDataSetChanged();
        }
        if(mAllScriptListAdapter != null) {
            mAllScriptListAdapter.setRepeatInfo(repeatInfo);
            mAllScriptListAdapter.notifyDataSetChanged();
        }
        if(mKeyExpressionScriptListAdapter != null) {
            mKeyExpressionScriptListAdapter.setRepeatInfo(repeatInfo);
            mKeyExpressionScriptListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Forwards the flag without a refresh, so rows already drawn keep their state until the
     * adapter redraws them.
     */
    public void setSwipeEnable(boolean enable) {
        if (mAllScriptListAdapter != null) {
            mAllScriptListAdapter.setSwipeEnable(enable);
        }
        if(mFavoriteScriptListAdapter != null) {
            mFavoriteScriptListAdapter.setSwipeEnable(enable);
        }
        if(mKeyExpressionScriptListAdapter != null) {
            mKeyExpressionScriptListAdapter.setSwipeEnable(enable);
        }
    }
    
    /**
     * Applied whether or not an adapter is blocked, with an immediate refresh of every list.
     */
    public void setShowSubtitleType(SubtitleParser.SubtitleShowType type) {
        if(mAllScriptListAdapter != null) {
            mAllScriptListAdapter.setShowSubtitleType(type);
            mAllScriptListAdapter.notifyDataSetChanged();
        }
        if(mFavoriteScriptListAdapter != null) {
            mFavoriteScriptListAdapter.setShowSubtitleType(type);
            mFavoriteScriptListAdapter.notifyDataSetChanged();
        }
        if(mKeyExpressionScriptListAdapter != null) {
            mKeyExpressionScriptListAdapter.setShowSubtitleType(type);
            mKeyExpressionScriptListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Needs all three list views whenever the tab bar exists. Landscape uses a translucent white
     * (alpha AA in ARGB hex), presumably so the video shows through, and portrait uses opaque
     * white.
     */
    public void setTabViewBackground(boolean isLandscape) {
        if (mTabBarView != null) {
            if (isLandscape) {
                mTabBarView.setTabIndicator(getResources().getDrawable(R.drawable.video_script_landscape_tab));
                // Color.parseColor reads an eight-digit value as alpha, red, green, blue.
                mAllScriptListView.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
                mFavoriteScriptListView.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
                mKeyExpressionScriptListView.setBackgroundColor(Color.parseColor("#AAFFFFFF"));
            } else {
                mTabBarView.setTabIndicator(getResources().getDrawable(R.drawable.video_script_portrait_tab));
                mAllScriptListView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                mFavoriteScriptListView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                mKeyExpressionScriptListView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            }
        }
    }
   
    
    /**
     * Resets every adapter, the visible tab's included; selectTab spares the visible tab.
     */
    public void clearStudyMode() {
        if (mAllScriptListAdapter != null) {
            mAllScriptListAdapter.resetAdapter();
            mAllScriptListAdapter.notifyDataSetChanged();
        }
        if (mFavoriteScriptListAdapter != null) {
            mFavoriteScriptListAdapter.resetAdapter();
            mFavoriteScriptListAdapter.notifyDataSetChanged();
        }
        if (mKeyExpressionScriptListAdapter != null) {
            mKeyExpressionScriptListAdapter.resetAdapter();
            mKeyExpressionScriptListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Read by bindViews, which runs inside the constructor, and by its log lines.
     */
    private String mContentId;
    private String mContentTitle;

    /**
     * Only stores the two values. Adapters already built in bindViews keep the content id they
     * received at construction.
     */
    public void setContentInfo(String contentId, String title) {
        mContentId = contentId;
        mContentTitle = title;
        DevLog.Logging("mcras", "setContentInfo:"+title);
    }

}
