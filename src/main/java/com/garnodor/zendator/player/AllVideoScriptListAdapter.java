/*
 * Binds a video's subtitle lines to list rows in one of three modes: every line, only favorited
 * lines, or only key-expression lines. Each mode can show English, Korean, both, or a numbered
 * placeholder. For each row, getView works out which line it shows and that line's absolute index
 * in the "en-us" list. That index is the shared coordinate for the highlighted current line,
 * favorites, repeat ranges and listener callbacks. The open button slides a study panel into a row
 * through MOVE_DONE messages on mHandler; while the panel is open, list scrolling and row actions
 * are blocked, and its buttons open recording, dictionary and quiz dialogs for the line. Setters
 * only store state, so a change shows once the list re-binds its rows.
 */
package com.garnodor.zendator.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.garnodor.zendator.player.SubtitleParser.SmiSubtitle;
import com.garnodor.zendator.setup.SubtitleConfigFragment;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BlsListView;
import com.garnodor.zendator.widget.VideoScriptRepeatButton;
import com.garnodor.zendator.widget.VisualizerView;
import com.garnodor.zendator2.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AllVideoScriptListAdapter extends BaseAdapter {
    /**
     * Tag for this class's warning log lines.
     */
    private static final String TAG = "AllVideoScriptListAdapter";

    /**
     * Dictionary page base used when mContentTitle contains HARRY_POTTER; the selected word is
     * appended after the character filter, without encoding.
     */
    private final String MOBILE_HARRY_POTER_DIC_SITE_URL = "http://words.example/inf/get_word.php?skey=";

    /**
     * Dictionary page base used for every other title; the selected word is appended after
     * Uri.encode and followed by "&=".
     */
    private final String MOBILE_NAVER_DIC_SITE_URL = "http://m.endic.naver.com/search.nhn?searchOption=all&query=";

    /**
     * Font color for the row whose absolute index equals mCurrentPos; the recording and dictionary
     * dialogs also draw their line in it.
     */
    private final String CURRENT_SCRIPT_FONT_COLOR = "#541cb1";

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Subtitle lists keyed "en-us" and "ko". A position in the "en-us" list is the absolute index
     * used by mCurrentPos, mFavList, mRepeatSet and most listener callbacks. getCount, getItem and
     * getView read a key without a null check, so the map must hold the key the current show type
     * asks for.
     */
    private Map<String, LinkedList<SmiSubtitle>> mItemList;

    /**
     * Key-expression lines under the same two keys. In SCRIPT_MAIN_EXPRESSION mode, row i shows
     * entry i, and getView maps it back to an absolute index with indexOf on mItemList, which
     * matches by equals.
     */
    private Map<String, LinkedList<SmiSubtitle>> mKeyExpressionList;

    private List<Integer> mFavList;

    /**
     * Absolute "en-us" indices, set through setTriviaLineList, whose study panel gets an enabled
     * quiz button; null or an empty list enables the quiz on every line.
     */
    private List<Integer> mWordLimit;

    /**
     * Chooses where rows come from: every line of mItemList, the lines listed in mFavList, or the
     * entries of mKeyExpressionList.
     */
    enum ScriptListType { SCRIPT_ALL, SCRIPT_FAV, SCRIPT_MAIN_EXPRESSION };

    private ScriptListType mAdapterType = ScriptListType.SCRIPT_ALL;

    /**
     * Absolute index of the line drawn in CURRENT_SCRIPT_FONT_COLOR. The value -1 turns
     * highlighting off, and every comparison also tests for -1 so an indexOf miss never counts as
     * current.
     */
    private int mCurrentPos;

    /**
     * Picks which language list supplies row counts and text; SUBTITLE_OFF rows show a numbered
     * placeholder timed from the Korean list.
     */
    private SubtitleParser.SubtitleShowType mShowType = SubtitleParser.SubtitleShowType.BOTH_TOGETER;

    private OnScriptPositionSelectedListener mListener = null;

    /**
     * Set when a study panel starts opening and cleared when the panel slides back or is removed;
     * hosts read it through isAdapterStateBlocked.
     */
    private boolean mIsStateChangedBlocked = false;

    /**
     * Gates the open button; while false, getView hides the button and detaches any visible study
     * panel from the recycled row it binds.
     */
    private boolean mIsSwipeEnabled = false;

    /**
     * True while a study panel is open; row taps, favorite clicks and repeat clicks return early
     * while it is set, and a second open first calls resetAdapter.
     */
    private boolean mIsStudyMode = false;

    /**
     * Row view whose study panel last finished opening; resetAdapter works on it, and a committed
     * close sets it back to null.
     */
    private View mCurrentSingleListView = null;

    /**
     * Root view of the most recently built dialog. The recording, dictionary and quiz dialogs each
     * overwrite it, and setRecordButtonHide reads from it, so that call expects the recording
     * dialog to be the latest one built.
     */
    private View mContentView = null;

    /**
     * Repeat state whose type, startIndex and endIndex (absolute indices) decide each row's repeat
     * button marker; null leaves the buttons untouched.
     */
    private VideoPlayerFragment.SubtitleRepeatSet mRepeatSet;

    /**
     * Latest recording dialog, kept so hideRecordDialog can dismiss it from outside the adapter.
     */
    private Dialog mRecordDialog;

    /**
     * Marker searched for in mContentTitle to choose between the two dictionary URLs.
     */
    private final String HARRY_POTTER = "해리포터";

    /**
     * Assigned only by the five-argument constructor.
     */
    private String mContentId;

    /**
     * Assigned only by the five-argument constructor. With the three-argument constructor it stays
     * null, so dictionary lookups always go to the second URL.
     */
    private String mContentTitle;

    /**
     * Selected word after the regex filter, as last appended to the first dictionary URL.
     */
    private String mCopy;

    /**
     * Callbacks through which rows and dialogs drive the host: seeking, favorites, repeat, record
     * permission and capture, sound comparison, and picking the quiz word. Seek calls pass
     * smoothTransition true only when a study panel opens, and keepRepeat true only for plain row
     * taps.
     */
    interface OnScriptPositionSelectedListener {
        public void onScriptPositionSelected(int timeMs, boolean smoothTransition, boolean keepRepeat);
        public void onScriptFavoriteSelected(int position, boolean isAdd);
        public void onScriptRepeatSelected(SmiSubtitle element, int startPosition, View v);
        public boolean onCheckRecordPermission();
        public void onRequestRecordPermission();
        public void onScriptRecordingStart();
        public void onScriptRecordingDone();
        public void onScriptCompareSound(View mOriginalSoundSign, View mRecordingSoundSign, SmiSubtitle mSubtitle);
        public void onScriptRetryCompareSound();
        public void onScriptCloseCompareSound();
        public String onScriptGetQuizWord(String mSentence);
    }

    /**
     * Cached views of one row, stored as the row view's tag. swipeContainter holds the study panel
     * while it is attached to the row and is null otherwise. parentListView is the list the row
     * was created for.
     */
    private class ViewHolder {
        public TextView  scriptTextView;
        public ImageButton openButton;
        public ImageButton favoriteButton;
        public ImageButton sectionRepeatButton;
        public View swipeContainter;
        public BlsListView parentListView;
    }

    /**
     * The field initializer of fontSize (10) runs before this body, so the configured size minus
     * one always replaces it.
     */
    public AllVideoScriptListAdapter(Context context, Map<String, LinkedList<SmiSubtitle>> scriptList, ScriptListType type, String contentId, String contentTitle) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = scriptList;
        mAdapterType = type;
        mContentId = contentId;
        mContentTitle = contentTitle;
        fontSize = (short) (SubtitleConfigFragment.getFontSize(mContext) - 1);
    }

    /**
     * Same setup as the other constructor, but content id and title stay null.
     */
    public AllVideoScriptListAdapter(Context context, Map<String, LinkedList<SmiSubtitle>> scriptList, ScriptListType type) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemList = scriptList;
        mAdapterType = type;
        fontSize = (short) (SubtitleConfigFragment.getFontSize(mContext) - 1);
    }

    /**
     * Acts only on a recording dialog that is currently showing; the dialog's own dismiss listener
     * also reports onScriptCloseCompareSound when it closes.
     */
    public void hideRecordDialog() {
        if (mRecordDialog != null && mRecordDialog.isShowing()) {
            mRecordDialog.dismiss();

            if (mListener != null) {
                mListener.onScriptCloseCompareSound();
            }
        }
    }

    /**
     * Switches the recording dialog from its record layer to its record-done layer, whose done
     * button later reveals the listen layer. mContentView must already hold a recording dialog's
     * view, or findViewById runs on null.
     */
    public void setRecordButtonHide() {
        View recLayer = mContentView.findViewById(R.id.subtitle_rec_layer);
        View recDoneLayer = mContentView.findViewById(R.id.subtitle_rec_done_layer);

        recLayer.setVisibility(View.INVISIBLE);
        recDoneLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Neither this nor the other setters call notifyDataSetChanged, so visible rows keep their old
     * binding until the list re-binds them.
     */
    public void setAllVideoScriptList(Map<String, LinkedList<SmiSubtitle>> scriptList, int currentAbsPos) {
        mItemList = scriptList;
        mCurrentPos = currentAbsPos;
    }

    public void setFavoriteList(List<Integer> favList) {
        mFavList = favList;
    }

    public void setKeyExpressionList(Map<String, LinkedList<SmiSubtitle>> favList) {
        mKeyExpressionList = favList;
    }

    public void setTriviaLineList(List<Integer> triviaList) {
        mWordLimit = triviaList;
    }

    /**
     * currentAbsPos is an absolute "en-us" index, not a row position; in SCRIPT_FAV mode, a value
     * of 7 highlights whichever row holds 7 in mFavList.
     */
    public void setAllVideoScriptListPosition(int currentAbsPos) {
        mCurrentPos = currentAbsPos;
    }

    public void setShowSubtitleType(SubtitleParser.SubtitleShowType type) {
        mShowType = type;
    }

    public void setScriptSeekCallback(OnScriptPositionSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Read only while binding, so a new range shows on each row's next getView.
     */
    public void setRepeatInfo(VideoPlayerFragment.SubtitleRepeatSet repeatSet) {
        mRepeatSet = repeatSet;
    }

    public boolean isAdapterStateBlocked() {
        return mIsStateChangedBlocked;
    }

    public void setSwipeEnable(boolean isEnabled) {
        mIsSwipeEnabled = isEnabled;
    }

    /**
     * Closes the open study panel at once, without the slide animation. It detaches the panel from
     * the row in mCurrentSingleListView, clears both state flags, unblocks scrolling, and
     * re-enables the three buttons. The tap listener is installed again because opening replaced
     * it with null.
     */
    public void resetAdapter() {
        if (mCurrentSingleListView != null) {
            final ViewHolder holder = (ViewHolder)mCurrentSingleListView.getTag();

            if (holder != null) {
                if (holder.swipeContainter != null) {
                    ((ViewGroup) mCurrentSingleListView).removeView(holder.swipeContainter);
                    holder.swipeContainter = null;
                }

                mIsStateChangedBlocked = false;
                mIsStudyMode = false;
                holder.parentListView.setBlockScrolling(false);
                holder.scriptTextView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if (mIsStudyMode == false) {
                            SmiSubtitle in = (SmiSubtitle)holder.scriptTextView.getTag();

                            if (in != null) {
                                if (mListener != null) {
                                    int position = in.start;

                                    mListener.onScriptPositionSelected(position, false, true);
                                }
                            }
                        }
                    }
                });
                holder.openButton.setEnabled(true);
                holder.favoriteButton.setEnabled(true);
                holder.sectionRepeatButton.setEnabled(true);
            }
        }
    }

    @Override
    public int getCount() {
        // A null or empty mItemList gives zero rows in every mode, including
        // SCRIPT_MAIN_EXPRESSION.
        if (mItemList == null || mItemList.size() == 0) {
            return 0;
        }

        // The row count follows the list the show type reads. SUBTITLE_OFF counts Korean lines
        // because its placeholders take their timing from them.
        if (mAdapterType == ScriptListType.SCRIPT_ALL) {
            switch (mShowType) {
                case BOTH_TOGETER:
                case ENGLISH_ONLY:
                    return mItemList.get("en-us").size();
                case KOREAN_ONLY:
                case SUBTITLE_OFF:
                default:
                    return mItemList.get("ko").size();
            }
        }
        else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
            return mFavList != null ? mFavList.size() : 0;
        }
        else
        {
            if (mKeyExpressionList != null) {
                switch (mShowType) {
                    case BOTH_TOGETER:
                    case ENGLISH_ONLY:
                        return mKeyExpressionList.get("en-us").size();
                    case KOREAN_ONLY:
                    case SUBTITLE_OFF:
                    default:
                        return mKeyExpressionList.get("ko").size();
                }
            }
        }

        return 0;
    }

    /**
     * Picks the same line getView shows for the row, except that SUBTITLE_OFF returns the Korean
     * line instead of a placeholder. Any out-of-range lookup yields null rather than throwing.
     */
    @Override
    public Object getItem(int position) {
        switch (mShowType) {
            case BOTH_TOGETER:
            case ENGLISH_ONLY:
            {
                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    return (position < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(position) : null;
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    // Two bounds checks: the row must exist in mFavList, and the stored absolute
                    // index must exist in the "en-us" list. With mFavList [3, 40] and 30 lines,
                    // row 1 gives null.
                    return (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(mFavList.get(position)) : null) : null;
                }
                else {
                    if (mKeyExpressionList != null) {
                        return (position < mKeyExpressionList.get("en-us").size()) ? mKeyExpressionList.get("en-us").get(position) : null;
                    }

                    return null;
                }
            }
            case KOREAN_ONLY:
            case SUBTITLE_OFF:
            default:
            {
                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    return position < mItemList.get("ko").size() ? mItemList.get("ko").get(position) : null;
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    return (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("ko").size()) ? mItemList.get("ko").get(mFavList.get(position)) : null) : null;
                }
                else {
                    if (mKeyExpressionList != null) {
                        return (position < mKeyExpressionList.get("ko").size()) ? mKeyExpressionList.get("ko").get(position) : null;
                    }

                    return null;
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Text size in points, applied with COMPLEX_UNIT_PT on every bind; both constructors set it
     * from the subtitle config.
     */
    private short fontSize = 10;

    /**
     * Binds one row in three steps. First it resolves the shown line (element), its absolute index
     * (absPos) and its HTML text for the current mode and show type. Then it binds the text and
     * click listeners. Finally it refreshes the repeat marker, the favorite state and the open
     * button. Listeners are replaced on every bind, so they always act on the line bound last.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // The holder and the tap listener are created only for a fresh view. Recycled views reuse
        // them, and the listener reads the line from the text view's tag at click time, so it
        // follows each new binding.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_all_videoscript, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.favoriteButton = (ImageButton) convertView.findViewById(R.id.favorite_button);
            holder.sectionRepeatButton = (ImageButton) convertView.findViewById(R.id.section_repeat_button);
            holder.scriptTextView = (TextView) convertView.findViewById(R.id.script_textview);
            holder.scriptTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsStudyMode == false) {
                        SmiSubtitle in = (SmiSubtitle) holder.scriptTextView.getTag();

                        if (in != null) {
                            if (mListener != null) {
                                int position = in.start;

                                mListener.onScriptPositionSelected(position, false, true);
                            }
                        }
                    }
                }
            });

            // The parent is cast to BlsListView, so this adapter only works inside that list type,
            // whose scroll blocking the study panel relies on.
            holder.parentListView = (BlsListView) parent;
            holder.openButton = (ImageButton) convertView.findViewById(R.id.study_open_btn);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            throw new NullPointerException("holder can't be null");
        }

        // absPos starts as the row position and each case replaces it where the row maps
        // elsewhere.
        int absPos = position;
        SmiSubtitle element = null;
        String showString = null;

        switch (mShowType) {
            case BOTH_TOGETER:
            {
                // The row's English line is shown, and the Korean line with the same start time is
                // found through SubtitleParser.getSubtitle and added below it in gray.
                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    element = (position < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(position) : null;
                    // A row with no English line falls back to absolute index 0.
                    absPos = (element != null) ? position : 0;
                    showString = null;

                    if (element != null) {
                        if (mCurrentPos != -1 && mCurrentPos == position) {
                            showString = String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle);
                        }
                        else {
                            showString = String.format("<font color=%s>%s</font>", "#000000", element.subtitle);
                        }
                    }

                    //subtitle
                    if (showString != null) {
                        SmiSubtitle subTitle2 = SubtitleParser.getSubtitle(mItemList.get("ko"), element.start);
                        showString = (subTitle2 != null) ? showString + "<br>" + String.format("<font color=%s>%s</font>", "#666666", subTitle2.subtitle) : showString;
                    }
                    else {
                        // When the row has no English line, the Korean line at the same row
                        // position is shown alone, in gray.
                        showString = (position < mItemList.get("ko").size()) ? String.format("<font color=%s>%s</font>", "#666666", mItemList.get("ko").get(position).subtitle) : null;
                    }
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    // absPos is the stored absolute index, so mFavList [3, 7] gives 7 for row 1; a
                    // missing or out-of-range entry gives 0.
                    absPos = (mFavList != null && position < mFavList.size() && mFavList.get(position) < mItemList.get("en-us").size()) ? mFavList.get(position) : 0;
                    element = (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(mFavList.get(position)) : null) : null;
                    showString = null;

                    if (element != null) {
                        if (mCurrentPos != -1 && mCurrentPos == absPos) {
                            showString = String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle);
                        }
                        else {
                            showString = String.format("<font color=%s>%s</font>", "#000000", element.subtitle);
                        }
                    }

                    //subtitle
                    if (showString != null) {
                        SmiSubtitle subTitle2 = SubtitleParser.getSubtitle(mItemList.get("ko"), element.start);
                        showString = (subTitle2 != null) ? showString + "<br>" + String.format("<font color=%s>%s</font>", "#666666", subTitle2.subtitle) : showString;
                    }
                    else {
                        showString = (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("ko").size()) ? String.format("<font color=%s>%s</font>", "#666666", mItemList.get("ko").get(mFavList.get(position)).subtitle) : null) : null;
                    }
                }
                else {
                    // Key-expression rows take their text from mKeyExpressionList but their
                    // absolute index from indexOf on mItemList "en-us". That lookup gives -1 when
                    // the line is not there.
                    element = (mKeyExpressionList != null && position < mKeyExpressionList.get("en-us").size()) ? mKeyExpressionList.get("en-us").get(position) : null;
                    absPos = 0;
                    showString = null;

                    if (element != null) {
                        absPos = mItemList.get("en-us").indexOf(element);
                        Log.d("KeyExpr", element + " 111111111");
                        Log.d("KeyExpr", mItemList.get("en-us") + " 22222222");
                        Log.d("KeyExpr", ">>>>>>>>>>>>>>>>>"+absPos);
                        // The -1 test keeps an indexOf miss from matching a mCurrentPos of -1.
                        if (mCurrentPos != -1 && mCurrentPos == absPos) {
                            showString = String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle);

                        }
                        else {
                            showString = String.format("<font color=%s>%s</font>", "#000000", element.subtitle);
                        }
                    }

                    //subtitle
                    if (showString != null) {
                        // The Korean line is looked up in the key-expression Korean list, not in
                        // mItemList.
                        SmiSubtitle subTitle2 = SubtitleParser.getSubtitle(mKeyExpressionList.get("ko"), element.start);
                        showString = (subTitle2 != null) ? showString + "<br>" + String.format("<font color=%s>%s</font>", "#666666", subTitle2.subtitle) : showString;
                    }
                    else {
                        showString = (mKeyExpressionList != null && position < mKeyExpressionList.get("ko").size()) ? String.format("<font color=%s>%s</font>", "#666666", mKeyExpressionList.get("ko").get(position).subtitle) : null;
                    }
                }
                break;
            }

            case ENGLISH_ONLY:
            {
                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    element = (position < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(position) : null;
                    absPos = position;
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    element = (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("en-us").size()) ? mItemList.get("en-us").get(mFavList.get(position)) : null) : null;
                    absPos = (mFavList != null && position < mFavList.size()) ? mFavList.get(position) : 0;
                }
                else {
                    element = (mKeyExpressionList != null && position < mKeyExpressionList.get("en-us").size()) ? mKeyExpressionList.get("en-us").get(position) : null;
                    absPos = mItemList.get("en-us").indexOf(element);
                }
                // Text is built only when a line exists and its absolute index is known. An
                // indexOf miss of -1 leaves showString null, and the binding block below then does
                // not run for this row.
                showString = (element != null && absPos >= 0) ?
                        ((mCurrentPos != -1 && mCurrentPos == absPos) ? String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle) : String.format("<font color=%s>%s</font>", "#000000", element.subtitle)) : null;
                break;
            }
            case KOREAN_ONLY:
            {
                // Korean-only rows use positions in mItemList "ko" as absPos; in key-expression
                // mode, indexOf runs on that Korean list.
                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    element = (position < mItemList.get("ko").size()) ? mItemList.get("ko").get(position) : null;
                    absPos = position;
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    element = (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("ko").size()) ? mItemList.get("ko").get(mFavList.get(position)) : null) : null;
                    absPos = (mFavList != null && position < mFavList.size()) ? mFavList.get(position) : 0;
                }
                else {
                    element = (mKeyExpressionList != null && position < mKeyExpressionList.get("ko").size()) ? mKeyExpressionList.get("ko").get(position) : null;
                    absPos = mItemList.get("ko").indexOf(element);
                }
                // Korean lines that are not current are gray rather than black.
                showString = (element != null && absPos >= 0) ?
                        ((mCurrentPos != -1 && mCurrentPos == absPos) ? String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle) : String.format("<font color=%s>%s</font>", "#666666", element.subtitle)) : null;
                break;
            }
            case SUBTITLE_OFF:
            {
                // A fresh placeholder is made on each bind; its label ends in position + 1, so
                // rows are numbered from 1. Copying start and end from the Korean line lets a tap
                // seek to that line's time although no subtitle text is shown.
                element = new SmiSubtitle();

                element.subtitle = "자막 OFF #" + String.valueOf(position + 1);
                SmiSubtitle enElement = null;

                if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                    enElement = (position < mItemList.get("ko").size()) ? mItemList.get("ko").get(position) : null;
                    absPos = (position < mItemList.get("ko").size()) ? position : 0;
                }
                else if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                    enElement = (mFavList != null && position < mFavList.size()) ? ((mFavList.get(position) < mItemList.get("ko").size()) ? mItemList.get("ko").get(mFavList.get(position)) : null) : null;
                    absPos = (mFavList != null && position < mFavList.size() && mFavList.get(position) < mItemList.get("ko").size()) ? mFavList.get(position) : 0;
                }
                else {
                    enElement = (mKeyExpressionList != null && position < mKeyExpressionList.get("ko").size()) ? mKeyExpressionList.get("ko").get(position) : null;
                    // In key-expression mode, absPos is found by indexOf on mItemList "ko" and can
                    // be -1 when the line is missing there.
                    absPos = (mKeyExpressionList != null && position < mKeyExpressionList.get("ko").size()) ? mItemList.get("ko").indexOf(enElement) : 0;
                }

                if (enElement != null) {
                    element.start = enElement.start;
                    element.end = enElement.end;
                }

                // This case compares mCurrentPos with absPos, as the other cases do.
                showString = (mCurrentPos != -1 && mCurrentPos == absPos) ? String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR,element.subtitle) : String.format("<font color=%s>%s</font>", "#666666", element.subtitle);
                break;
            }
        }

        // This block runs only when showString is non-null. The element goes into the text view's
        // tag, where the row tap, the open button and the study panel read it.
        if (showString != null) {
            holder.scriptTextView.setText(Html.fromHtml(showString), BufferType.SPANNABLE);
            holder.scriptTextView.setTag(element);
            holder.scriptTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);

            // absPos is copied into a final local so the click listeners capture this bind's
            // value.
            final int index = absPos;

            holder.sectionRepeatButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener == null || mIsStudyMode) {
                        return;
                    }

                    // The repeat callback always reads the "en-us" list at the absolute index,
                    // whatever the show type. An index of -1 or one past the list shows an error
                    // toast instead of calling the listener.
                    if (index >= 0 && mItemList.get("en-us") != null && index < mItemList.get("en-us").size()) {
                        SmiSubtitle element = mItemList.get("en-us").get(index);
                        mListener.onScriptRepeatSelected(element, index, v);
                    }
                    else {
                        Toast.makeText(mContext, mContext.getString(R.string.error_in_subtitle), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Every case sets a state on every row, so a recycled button drops the previous row's
            // marker. The casts require the layout's repeat button to be a
            // VideoScriptRepeatButton.
            if (mRepeatSet != null) {
                switch (mRepeatSet.type) {
                    case NONE:
                        ((VideoScriptRepeatButton)holder.sectionRepeatButton).setStateClear();
                        break;
                    case INFINITE:
                        if (mRepeatSet.startIndex == absPos) {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setRepeatInfinite(true);
                        }
                        else {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setStateClear();
                        }
                        break;
                    case SETA:
                        if (mRepeatSet.startIndex == absPos) {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setRepeatSetA(true);
                        }
                        else {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setStateClear();
                        }
                        break;
                    // With startIndex 4 and endIndex 8, row 4 is marked A, row 8 is marked B, rows
                    // 5 to 7 are marked included, and all others are cleared.
                    case SETB:
                        if (mRepeatSet.startIndex == absPos) {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setRepeatSetA(true);
                        }
                        else if (mRepeatSet.endIndex == absPos) {
                            ((VideoScriptRepeatButton)holder.sectionRepeatButton).setRepeatSetB(true);
                        }
                        else {
                            if (absPos > mRepeatSet.startIndex && absPos < mRepeatSet.endIndex) {
                                ((VideoScriptRepeatButton)holder.sectionRepeatButton).setIncluded(true);
                            }
                            else {
                                ((VideoScriptRepeatButton)holder.sectionRepeatButton).setStateClear();
                            }
                        }
                        break;
                }
            }

            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener == null || mIsStudyMode) {
                        return;
                    }

                    // SCRIPT_FAV clicks always remove. The other modes add when the line is not
                    // yet in mFavList: SCRIPT_ALL checks the row position, and key-expression mode
                    // checks the absolute index.
                    boolean isAdd = false;

                    if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                        isAdd = false;
                    }
                    else if (mAdapterType == ScriptListType.SCRIPT_ALL) {
                        if (mFavList != null && mFavList.contains(position)) {
                            isAdd = false;
                        }
                        else {
                            isAdd = true;
                        }
                    }
                    else if (mAdapterType == ScriptListType.SCRIPT_MAIN_EXPRESSION) {
                        if (mFavList != null && mFavList.contains(index)) {
                            isAdd = false;
                        }
                        else {
                            isAdd = true;
                        }
                    }

                    // The listener always receives the absolute index. The adapter leaves mFavList
                    // as it is, so the selection set below lasts only until the next bind
                    // recomputes it from mFavList.
                    mListener.onScriptFavoriteSelected(index, isAdd);

                    if (isAdd == true) { // set true
                        v.setSelected(true);
                        v.setTag(position);
                    }
                    else { // set false
                        v.setSelected(false);
                        v.setTag(null);
                    }
                }
            });

            // Rows in the favorites view always show as selected; elsewhere the button follows
            // whether absPos is in mFavList.
            if (mAdapterType != ScriptListType.SCRIPT_FAV && (mFavList == null || !mFavList.contains(absPos))) {
                holder.favoriteButton.setSelected(false);
            }
            else
            {
                holder.favoriteButton.setSelected(true);
            }

            // The open button appears only for a bound line whose text has no "<song>" tag (in any
            // letter case) and only while swipe is enabled. element.subtitle must not be null
            // here.
            if (element != null && element.subtitle.toLowerCase().contains("<song>") == false && mIsSwipeEnabled == true) {
                holder.openButton.setVisibility(View.VISIBLE);

                final View itemView = convertView;
                // Any panel already open is removed at once by resetAdapter. This row's panel is
                // inflated once and parked off-screen, the row's own actions are disabled, and a
                // MOVE_DONE message with delta -500 and readFlag set slides the panel fully in.
                holder.openButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final SmiSubtitle currentEntry = (SmiSubtitle)holder.scriptTextView.getTag();

                        // Delete Other Swipe Entry
                        if (mIsStudyMode == true) {
                            resetAdapter();
                        }

                        // Load Swipe View
                        if (holder.swipeContainter == null) {
                            holder.swipeContainter = mInflater.inflate(R.layout.view_videoscript_swipe, null, false);
                            final Button quiz_button = (Button) holder.swipeContainter.findViewById(R.id.quiz_button);
                            // indexOf on "en-us" gives -1 for a line from another list, such as a
                            // Korean-only row. Such rows get a disabled quiz button unless
                            // mWordLimit is null or empty.
                            int triviaIndex = mItemList.get("en-us").indexOf(currentEntry);

                            if(mWordLimit==null || mWordLimit.size()==0 || mWordLimit.contains(triviaIndex)){
                                quiz_button.setEnabled(true);
                            }else{
                                quiz_button.setEnabled(false);
                            }
                            // Start fully off-screen to the left; the handler slides it in.
                            FrameLayout.LayoutParams swipeParam = new FrameLayout.LayoutParams(itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
                            // The panel takes the row's measured size, so the row must already be
                            // laid out. The row root receives the panel through addView with
                            // FrameLayout params.
                            swipeParam.leftMargin = -itemView.getMeasuredWidth();
                            ((ViewGroup) itemView).addView(holder.swipeContainter, swipeParam);
                        }

                        // The flags and disabled controls set here are what resetAdapter and a
                        // committed close restore. The tap listener is set to null, so a tap
                        // cannot seek while the panel is open.
                        mIsStateChangedBlocked = true;
                        mIsStudyMode = true;
                        holder.parentListView.setBlockScrolling(true);
                        holder.scriptTextView.setOnClickListener(null);
                        holder.openButton.setEnabled(false);
                        holder.favoriteButton.setEnabled(false);
                        holder.sectionRepeatButton.setEnabled(false);
                        // Clearing pending MOVE_DONE messages first keeps an earlier queued slide
                        // from running after this one.
                        mHandler.removeMessages(MOVE_DONE);
                        Message msg = mHandler.obtainMessage(MOVE_DONE);
                        msg.obj = itemView;
                        msg.arg1 = -500;
                        msg.arg2 = 1;
                        mHandler.sendMessage(msg);
                    }
                });
            }
            else {
                if (holder.swipeContainter != null && holder.swipeContainter.getVisibility() == View.VISIBLE) {
                    ((ViewGroup)convertView).removeView(holder.swipeContainter);
                    holder.swipeContainter = null;
                    mIsStateChangedBlocked = false;
                    mIsStudyMode = false;
                    holder.parentListView.setBlockScrolling(false);
                }

                holder.openButton.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Message code handled by mHandler. obj carries the row view. arg1 is a horizontal delta whose
     * sign picks opening (negative) or closing (positive). arg2 of 1 is readFlag, which moves the
     * panel the full row width.
     */
    private final int MOVE_DONE = 1;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the adapter. Besides MOVE_DONE, it also carries the delayed Runnable that reads a dictionary
     * text selection.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MOVE_DONE:
                    final View itemView = (View) msg.obj;
                    final int delta = msg.arg1;
                    final boolean readFlag = (msg.arg2 == 1) ? true : false;
                    // The holder comes from the row's tag, so obj must be a row view created by
                    // getView.
                    final ViewHolder holder = (ViewHolder)itemView.getTag();
                    final int width = itemView.getMeasuredWidth();

                    if (delta < 0) { //study mode
                        // Opening needs readFlag or a drag of more than 30% of the row width. For
                        // a 1080 px row, 500/1080 ≈ 0.46 commits. For a 2000 px row without
                        // readFlag, 500/2000 = 0.25 does not, and the panel eases back by delta
                        // instead. With an unmeasured width of 0, the float division gives
                        // Infinity, so the panel always opens.
                        if (readFlag || (1.0f * (-1) * delta) / width > 0.3) {
                            mCurrentSingleListView = itemView;
                            // With readFlag, the panel travels the full width; otherwise it
                            // travels only the remainder after the drag, so width 1080 and delta
                            // -500 give 580.
                            float currentDelta = (readFlag == false) ? width - (-1) * delta : width;
                            TranslateAnimation animation = new TranslateAnimation(0, currentDelta, 0, 0);
                            animation.setDuration(250);
                            animation.setFillEnabled(true);
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation paramAnimation) {
                                    // A view animation moves only the drawing, so after the 250 ms
                                    // slide the panel's left margin is set to 0 to keep it in
                                    // place.
                                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
                                    param.leftMargin = 0;
                                    if (holder.swipeContainter != null) {
                                        holder.swipeContainter.setLayoutParams(param);
                                    }

                                    // The panel's close button sends the mirror message, delta
                                    // +500 with readFlag, which takes the closing branch below.
                                    ImageButton close_rec_btn = (ImageButton) holder.swipeContainter.findViewById(R.id.study_close_btn);
                                    close_rec_btn.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            mHandler.removeMessages(MOVE_DONE);
                                            Message msg = mHandler.obtainMessage(MOVE_DONE);
                                            msg.obj = itemView;
                                            msg.arg1 = 500;
                                            msg.arg2 = 1;
                                            mHandler.sendMessage(msg);
                                        }
                                    });

                                    SmiSubtitle currentEntry = (SmiSubtitle) holder.scriptTextView.getTag();

                                    if (currentEntry == null) {
                                        return;
                                    }

                                    // Finds the "en-us" line with the same start time, so Korean
                                    // and placeholder rows also resolve to an English line and its
                                    // absolute index. If none is found, the panel stays open, but
                                    // the seek, scroll and dialog buttons are not set up.
                                    SmiSubtitle subElement = SubtitleParser.getSubtitle(mItemList.get("en-us"), currentEntry.start);

                                    if (mListener != null && subElement != null) {
                                        // Seeks smoothly and drops any repeat (keepRepeat false)
                                        // when a panel opens.
                                        mListener.onScriptPositionSelected(subElement.start, true, false);
                                    }

                                    if (subElement != null) {
                                        final int absIndex = mItemList.get("en-us").indexOf(subElement);
                                        // Moving mCurrentPos here lets notifyDataSetChanged below
                                        // highlight the opened line.
                                        mCurrentPos = absIndex;

                                        // The scroll target must be a row position. It is the
                                        // absolute index in SCRIPT_ALL, its place in mFavList for
                                        // favorites (-1 if the line is not favorited), or its
                                        // place in the key-expression English list.
                                        int pos = absIndex;

                                        if (mAdapterType == ScriptListType.SCRIPT_FAV) {
                                            pos = (mFavList != null) ? mFavList.indexOf(absIndex) : absIndex;
                                        }else if (mAdapterType == ScriptListType.SCRIPT_MAIN_EXPRESSION) {
                                            pos = (mKeyExpressionList != null) ? mKeyExpressionList.get("en-us").indexOf(subElement) : absIndex;
                                        }

                                        notifyDataSetChanged();

                                        BlsListView listView = holder.parentListView;

                                        // Offset from the list top for the scrolled row: the row's
                                        // own height when measured and not taller than the list,
                                        // otherwise 120 dp. A 150 px row in a 1600 px list lands
                                        // 150 px below the top.
                                        int adjustHeight = ((itemView.getMeasuredHeight() != 0) && (itemView.getMeasuredHeight() <= listView.getMeasuredHeight()))
                                                ? itemView.getMeasuredHeight()
                                                : (int) Util.dipToPixels(mContext, 120);
                                        listView.smoothScrollToPositionFromTop(pos, adjustHeight);

                                        final Button rec_button = (Button) holder.swipeContainter.findViewById(R.id.rec_button);

                                        // Dialog heights come from half of pt.y. The recording and
                                        // dictionary dialogs take the larger of the list height
                                        // and that half; the quiz dialog takes the smaller. pt.y
                                        // 1920 and a 700 px list give 960 and 700.
                                        Point pt = Util.getScreenSize();
                                        int rec_tab = itemView.getMeasuredWidth();
                                        final int rec_height = (listView.getHeight() < (pt.y / 2)) ? (pt.y / 2) : listView.getHeight();
                                        final int dic_height = (listView.getHeight() > (pt.y / 2)) ? pt.y / 2 : listView.getHeight();
                                        if (rec_button != null) {
                                            rec_button.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // A new dialog is built on each click and stored in
                                                    // mRecordDialog. Bottom gravity, y 0 and a cleared
                                                    // dim flag anchor it to the bottom edge without
                                                    // darkening the screen behind it.
                                                    mRecordDialog = new Dialog(mContext);
                                                    mRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                    mContentView = mInflater.inflate(R.layout.view_videoscript_rec_window, null, false);
                                                    mRecordDialog.setContentView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rec_height));
                                                    Window window = mRecordDialog.getWindow();
                                                    WindowManager.LayoutParams wlp = window.getAttributes();

                                                    wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                                    wlp.y = 0;
                                                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                                                    window.setAttributes(wlp);

                                                    // Every dismissal reports onScriptCloseCompareSound,
                                                    // whether it comes from hideRecordDialog, the close
                                                    // button or the system.
                                                    mRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            if (mListener != null) {
                                                                mListener.onScriptCloseCompareSound();
                                                            }

                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    mRecordDialog.show();

                                                    // From API 23, record permission is checked at run
                                                    // time. The request is made while the dialog is
                                                    // already showing.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (mListener.onCheckRecordPermission() == false) {
                                                            mListener.onRequestRecordPermission();
                                                        }
                                                    }

                                                    TextView titleText = (TextView) mContentView.findViewById(R.id.window_title);
                                                    titleText.setText(mContext.getString(R.string.video_script_recording));

                                                    String showString = String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR, subElement.subtitle);

                                                    // In BOTH_TOGETER, the Korean line is taken at the
                                                    // same list index as the English line, not matched
                                                    // by start time as in getView.
                                                    if (mShowType == SubtitleParser.SubtitleShowType.BOTH_TOGETER) {
                                                        int enIndex = mItemList.get("en-us").indexOf(subElement);

                                                        if (enIndex != -1 && enIndex < mItemList.get("ko").size()) {
                                                            SmiSubtitle entry = mItemList.get("ko").get(enIndex);

                                                            if (entry != null) {
                                                                showString = showString + String.format("<br><font color=%s>%s</font>", "#333333", entry.subtitle);
                                                            }
                                                        }
                                                    }

                                                    TextView scriptText = (TextView) mContentView.findViewById(R.id.subtitle_script);
                                                    scriptText.setTextIsSelectable(false);
                                                    scriptText.setText(Html.fromHtml(showString), BufferType.SPANNABLE);

                                                    final Button rec_button = (Button) mContentView.findViewById(R.id.subtitle_rec_button);
                                                    final Button rec_done_button = (Button) mContentView.findViewById(R.id.subtitle_rec_done_button);
                                                    final Button listen_orininal_button = (Button) mContentView.findViewById(R.id.subtitle_listen_original_button);
                                                    final View rec_layer = mContentView.findViewById(R.id.subtitle_rec_layer);
                                                    final View rec_done_layer = mContentView.findViewById(R.id.subtitle_rec_done_layer);
                                                    final View listen_layer = mContentView.findViewById(R.id.subtitle_listen_layer);
                                                    final View originalSoundSign = mContentView.findViewById(R.id.origial_sound_sign);
                                                    final View recordingSoundSign = mContentView.findViewById(R.id.recording_sound_sign);

                                                    // Starts capture through the host; the layers change
                                                    // only when the done button is pressed.
                                                    rec_button.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptRecordingStart();
                                                            }
                                                        }
                                                    });

                                                    // Plays the original line for comparison, passing
                                                    // only the original-sound view.
                                                    listen_orininal_button.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptCompareSound(originalSoundSign, null, subElement);
                                                            }
                                                        }
                                                    });

                                                    // After recording ends, the done layer is hidden and
                                                    // the listen layer shown; retry switches back to the
                                                    // record layer.
                                                    rec_done_button.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptRecordingDone();
                                                            }

                                                            rec_done_layer.setVisibility(View.INVISIBLE);
                                                            listen_layer.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                    ImageButton close_rec_btn = (ImageButton) mContentView.findViewById(R.id.subtitle_close_button);

                                                    close_rec_btn.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mRecordDialog != null && mRecordDialog.isShowing()) {
                                                                mRecordDialog.dismiss();

                                                                if (mListener != null) {
                                                                    mListener.onScriptCloseCompareSound();
                                                                }
                                                            }
                                                        }
                                                    });

                                                    Button retry_btn = (Button) mContentView.findViewById(R.id.recoding_sound_retry_button);

                                                    // Retry restarts visualizing on both sound views,
                                                    // which requires both layout views to be
                                                    // VisualizerView.
                                                    retry_btn.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptRetryCompareSound();
                                                            }

                                                            // The record layer returns and the listen layer
                                                            // hides, the reverse of the done button.
                                                            rec_layer.setVisibility(View.VISIBLE);
                                                            listen_layer.setVisibility(View.INVISIBLE);
                                                            ((VisualizerView) originalSoundSign).startVisualizing();
                                                            ((VisualizerView) recordingSoundSign).startVisualizing();
                                                        }
                                                    });

                                                    Button compare_btn = (Button) mContentView.findViewById(R.id.recoding_sound_compare_button);

                                                    // Compares the recording with the original, passing
                                                    // both sound views.
                                                    compare_btn.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptCompareSound(originalSoundSign, recordingSoundSign, subElement);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                        String word = subElement.subtitle;

                                        // Strip the <song>...</song> part before extracting plain text
                                        int idxS = subElement.subtitle.toLowerCase().indexOf("<song>");
                                        int idxE = subElement.subtitle.toLowerCase().indexOf("</song>");
                                        // The 7 is the length of "</song>". "Hi <song>la</song>
                                        // there" becomes "Hi " plus " there", and Html.fromHtml
                                        // then drops any remaining tags. If "</song>" is missing
                                        // or comes before "<song>", everything from "<song>" on is
                                        // dropped.
                                        if (idxS >= 0) {
                                            word = Html.fromHtml(subElement.subtitle.substring(0, idxS) + ((idxE > idxS) ? subElement.subtitle.substring(idxE + 7, subElement.subtitle.length()) : "")).toString();
                                        }else{
                                            word = Html.fromHtml(subElement.subtitle).toString();
                                        }
                                        Log.w(TAG,"extractSong : "+word);
                                        // The dictionary and quiz buttons get listeners only when
                                        // the plain text is non-empty.
                                        if (word != null && word.length() > 0) {
                                            final String sentence = word;

                                            final Button dic_button = (Button) holder.swipeContainter.findViewById(R.id.search_button);
                                            dic_button.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // The dictionary dialog reuses the recording layout,
                                                    // with the record layer hidden and the dictionary
                                                    // layer shown. It overwrites mContentView but not
                                                    // mRecordDialog, so hideRecordDialog does not close
                                                    // it.
                                                    final Dialog dicDialog = new Dialog(mContext);
                                                    dicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                    mContentView = mInflater.inflate(R.layout.view_videoscript_rec_window, null, false);
                                                    dicDialog.setContentView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rec_height));
                                                    Window window = dicDialog.getWindow();
                                                    WindowManager.LayoutParams wlp = window.getAttributes();

                                                    wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                                    wlp.y = 0;
                                                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                                                    window.setAttributes(wlp);

                                                    dicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    dicDialog.show();

                                                    TextView titleText = (TextView) mContentView.findViewById(R.id.window_title);
                                                    titleText.setText(mContext.getString(R.string.video_script_dic));

                                                    mContentView.findViewById(R.id.window_rec_layer).setVisibility(View.GONE);
                                                    mContentView.findViewById(R.id.window_dic_layer).setVisibility(View.VISIBLE);

                                                    final WebView dicWebView = (WebView) mContentView.findViewById(R.id.dic_webview);
                                                    dicWebView.getSettings().setJavaScriptEnabled(true);

                                                    final View directionView = mContentView.findViewById(R.id.dic_direction);

                                                    final TextView subtitleText = (TextView) mContentView.findViewById(R.id.subtitle_script);
                                                    subtitleText.setTextIsSelectable(true);
                                                    Log.w(TAG, "subtitleText: "+subtitleText);

                                                    // Returning false lets the platform start its own
                                                    // text selection; the Runnable posted 10 ms later
                                                    // reads the selection that results.
                                                    subtitleText.setOnLongClickListener(new View.OnLongClickListener() {

                                                        @Override
                                                        public boolean onLongClick(View v) {
                                                            // Wait for the text selection to settle before reading it
                                                            mHandler.postDelayed(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    // With no selection, the bounds can be -1 or equal;
                                                                    // substring then throws or yields "". Both leave
                                                                    // selectedWord empty, and the lookup is skipped.
                                                                    int begin = subtitleText.getSelectionStart();
                                                                    int end = subtitleText.getSelectionEnd();

                                                                    String selectedWord = "";
                                                                    try {
                                                                        selectedWord = subtitleText.getText().toString().substring(begin, end);
                                                                    }catch(Exception e){
                                                                    }
                                                                    if (selectedWord != null && selectedWord.length() > 0) {
                                                                        directionView.setVisibility(View.INVISIBLE);
                                                                        dicWebView.setVisibility(View.VISIBLE);
                                                                        Log.d("DicLookup","mContentTitle:"+mContentTitle);
                                                                        // For titles with HARRY_POTTER, the first URL is
                                                                        // used with the word filtered by the regex, and the
                                                                        // WebViewClient returns false so the WebView follows
                                                                        // links itself. Other titles use the second URL with
                                                                        // the encoded word, and their client loads each link
                                                                        // into the same view.
                                                                        if(mContentTitle!=null && mContentTitle.contains(HARRY_POTTER)){
                                                                            Log.d("DicLookup","HARRY_POTER");
                                                                            mCopy = selectedWord.replaceAll("[^가-힣xfe0-9a-zA-Z\\s]","");
                                                                            Log.d("DicLookup","HARRY_POTER:"+ selectedWord);
                                                                            dicWebView.loadUrl(MOBILE_HARRY_POTER_DIC_SITE_URL+mCopy);
                                                                            dicWebView.setWebViewClient(new WebViewClient() {
                                                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                                                    return false;
                                                                                }
                                                                            });
                                                                        }else {
                                                                            dicWebView.setWebViewClient(new WebViewClient() {
                                                                                @Override
                                                                                public boolean shouldOverrideUrlLoading(WebView view, String url)
                                                                                {
                                                                                    view.loadUrl(url);
                                                                                    return true;
                                                                                }
                                                                            });
                                                                            dicWebView.loadUrl(MOBILE_NAVER_DIC_SITE_URL + Uri.encode(selectedWord)+"&=");
                                                                        }

                                                                        // The BACK key-down goes straight to the text view's
                                                                        // onKeyDown, not through the dialog, so the dialog
                                                                        // stays open.
                                                                        subtitleText.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                                                                        subtitleText.setTextColor(Color.rgb(98, 35, 202));
                                                                        // Rebuilding the text from toString drops the HTML
                                                                        // font span. The whole line then takes the color set
                                                                        // just above, and only the selected range gets the
                                                                        // span color.
                                                                        Spannable wordToSpan = new SpannableString(subtitleText.getText().toString());
                                                                        wordToSpan.setSpan(new ForegroundColorSpan(Color.rgb(61, 182, 192)),begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                                        subtitleText.setText(wordToSpan);
                                                                    }
                                                                }
                                                            }, 10);

                                                            return false;
                                                        }
                                                    });

                                                    // The initial text carries the HTML font color; the
                                                    // first successful lookup replaces it with the
                                                    // plain, span-colored text.
                                                    subtitleText.setText(Html.fromHtml(String.format("<font color=%s>%s</font>", CURRENT_SCRIPT_FONT_COLOR, subElement.subtitle)), BufferType.SPANNABLE);

                                                    ImageButton close_dic_btn = (ImageButton) mContentView.findViewById(R.id.subtitle_close_button);
                                                    close_dic_btn.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (dicDialog != null && dicDialog.isShowing()) {
                                                                dicDialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            });

                                            final Button quiz_button = (Button) holder.swipeContainter.findViewById(R.id.quiz_button);
                                            quiz_button.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    String word=null;

                                                    if (mListener != null) {
                                                        // The host picks the quiz word from the cleaned
                                                        // sentence; null means no quiz, and no dialog is
                                                        // built.
                                                        word = mListener.onScriptGetQuizWord(sentence);
                                                        Log.w(TAG,"word : "+word);
                                                    }

                                                    if (word == null) {
                                                        return;
                                                    }

                                                    final Dialog quizDialog = new Dialog(mContext);
                                                    quizDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                    mContentView = mInflater.inflate(R.layout.view_videoscript_rec_window, null, false);
                                                    // The quiz dialog uses the smaller height,
                                                    // dic_height, and on dismiss it reports
                                                    // onScriptCloseCompareSound like the recording
                                                    // dialog.
                                                    quizDialog.setContentView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dic_height));
                                                    Window window = quizDialog.getWindow();
                                                    WindowManager.LayoutParams wlp = window.getAttributes();

                                                    wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                                    wlp.y = 0;
                                                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                                                    window.setAttributes(wlp);

                                                    quizDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            if (mListener != null) {
                                                                mListener.onScriptCloseCompareSound();
                                                            }

                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    // Keeps the soft keyboard showing so the answer can
                                                    // be typed at once.
                                                    quizDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                    quizDialog.show();

                                                    TextView titleText = (TextView) mContentView.findViewById(R.id.window_title);
                                                    titleText.setText(mContext.getString(R.string.video_script_quiz));

                                                    mContentView.findViewById(R.id.window_rec_layer).setVisibility(View.GONE);
                                                    mContentView.findViewById(R.id.window_quiz_layer).setVisibility(View.VISIBLE);

                                                    String question_list = "";
                                                    String answer_list = "";
                                                    String questionString = "";
                                                    String questionString2 = "";
                                                    String[] splitList=sentence.split(" ");

                                                    if(splitList!=null) {
                                                        for (String str : splitList) {
                                                            String wordCheckString = Util.extractWordStringFromSubtitleString(str.toLowerCase());
                                                            if (wordCheckString.equals(word.toLowerCase())) {
                                                                // The inserted "</font>" closes the outer font added
                                                                // after the loop, and the following tag reopens it,
                                                                // so only the word gets the second color.
                                                                answer_list = answer_list + str.replace(word, "</font><font color=#d35a3e>" + word + "</font><font color=#6223ca>")+" ";
                                                                question_list = question_list + str.replace(word, "(<u>________</u>)")+" ";
                                                            }else if(str.contains("\n")){
                                                                String replace_word = str.replace("\n"," ");

                                                                String[] splitList2 =replace_word.split(" ");
                                                                // Only a token that splits into exactly two parts is
                                                                // checked half by half; any other token with a line
                                                                // break is kept unchanged.
                                                                if(splitList2.length==2){
                                                                    String wordCheckString2 = Util.extractWordStringFromSubtitleString(splitList2[0].toLowerCase());
                                                                    if (wordCheckString2.equals(word.toLowerCase())) {
                                                                        answer_list = answer_list + splitList2[0].replace(word, "</font><font color=#d35a3e>" + word + "</font><font color=#6223ca>")+"<br>";
                                                                        question_list = question_list + splitList2[0].replace(word, "(<u>________</u>)")+"<br>";
                                                                    }else{
                                                                        answer_list = answer_list + splitList2[0]+"<br>";
                                                                        question_list = question_list + splitList2[0]+"<br>";
                                                                    }
                                                                    String wordCheckString3 = Util.extractWordStringFromSubtitleString(splitList2[1].toLowerCase());

                                                                    if (wordCheckString3.equals(word.toLowerCase())) {
                                                                        answer_list = answer_list + splitList2[1].replace(word, "</font><font color=#d35a3e>" + word + "</font><font color=#6223ca>")+" ";
                                                                        question_list = question_list + splitList2[1].replace(word, "(<u>________</u>)")+" ";
                                                                    }else{
                                                                        answer_list = answer_list + splitList2[1]+" ";
                                                                        question_list = question_list + splitList2[1]+" ";
                                                                    }
                                                                }else{
                                                                    answer_list = answer_list + str+" ";
                                                                    question_list = question_list + str+" ";
                                                                }
                                                            }else{
                                                                answer_list = answer_list + str+" ";
                                                                question_list = question_list + str+" ";
                                                            }
                                                        }
                                                    }
                                                    // Both strings get one outer font tag, which the
                                                    // inserted tags in answer_list close and reopen
                                                    // around each matched word.
                                                    questionString2 = "<font color=#6223ca>"+answer_list+"</font>";
                                                    questionString = "<font color=#6223ca>"+question_list+"</font>";

                                                    final String wordCopy = word;
                                                    final TextView scriptText = (TextView) mContentView.findViewById(R.id.subtitle_script);
                                                    scriptText.setTextIsSelectable(false);
                                                    scriptText.setText(Html.fromHtml(questionString), BufferType.SPANNABLE);

                                                    final EditText quiz_text = (EditText) mContentView.findViewById(R.id.quiz_text);
                                                    // Private IME option asking the keyboard to start in
                                                    // English input mode.
                                                    quiz_text.setPrivateImeOptions("defaultInputmode=english;");

                                                    final String finalQuestionString = questionString2;
                                                    // Enter on key-down checks the answer without regard
                                                    // to case. A match shows the answer sentence and
                                                    // disables input; a miss clears the field. Either
                                                    // way the key is consumed, while other keys and
                                                    // Enter's key-up pass through.
                                                    quiz_text.setOnKeyListener(new View.OnKeyListener() {

                                                        @Override
                                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                                if(quiz_text.getText().toString().toLowerCase().equals(wordCopy.toLowerCase())){
                                                                    scriptText.setText(Html.fromHtml(finalQuestionString), BufferType.SPANNABLE);
                                                                    quiz_text.setEnabled(false);
                                                                    Toast.makeText(mContext, R.string.video_script_quiz_right_answer, Toast.LENGTH_LONG).show();
                                                                }else{
                                                                    quiz_text.setText("");
                                                                    Toast.makeText(mContext, R.string.video_script_quiz_wrong_answer, Toast.LENGTH_LONG).show();
                                                                }

                                                                return true;
                                                            }

                                                            return false;
                                                        }
                                                    });

                                                    // Replays the original line with no visualizer
                                                    // views.
                                                    Button moreButton = (Button) mContentView.findViewById(R.id.subtitle_quiz_listene_original_button);

                                                    moreButton.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (mListener != null) {
                                                                mListener.onScriptCompareSound(null, null, subElement);
                                                            }
                                                        }
                                                    });

                                                    // Reveals the answer sentence without checking what
                                                    // was typed.
                                                    Button confirmButton = (Button) mContentView.findViewById(R.id.subtitle_quiz_confirm_button);

                                                    confirmButton.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            scriptText.setText(Html.fromHtml(finalQuestionString), BufferType.SPANNABLE);
                                                            quiz_text.setEnabled(false);
                                                        }
                                                    });
                                                    ImageButton close_dic_btn = (ImageButton) mContentView.findViewById(R.id.subtitle_close_button);
                                                    close_dic_btn.setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {
                                                            if (quizDialog != null && quizDialog.isShowing()) {
                                                                quizDialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }
                            });

                            // The row is invalidated and the animation started only while the
                            // panel exists.
                            if (holder.swipeContainter != null) {
                                itemView.invalidate();
                                holder.swipeContainter.startAnimation(animation);
                            }

                        }
                        else {
                            // A drag under the threshold without readFlag slides the panel by
                            // delta, then parks it off-screen at -width again. Scrolling and the
                            // blocked flag are released.
                            TranslateAnimation animation = new TranslateAnimation(0, delta, 0, 0);
                            animation.setDuration(250);
                            animation.setFillAfter(false);
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation paramAnimation) {
                                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
                                    param.leftMargin = -itemView.getMeasuredWidth();
                                    if (holder.swipeContainter != null) {
                                        holder.swipeContainter.setLayoutParams(param);
                                    }

                                    mIsStateChangedBlocked = false;
                                    holder.parentListView.setBlockScrolling(false);
                                }
                            });

                            if (holder.swipeContainter != null) {
                                holder.swipeContainter.startAnimation(animation);
                            }
                        }
                    }
                    else {
                        // Closing needs readFlag or the same 30% of the row width as opening. A committed
                        // close slides the panel a full width to the left, removes it, and puts
                        // back everything that opening disabled.
                        if (readFlag || (1.0f * delta) / width > 0.3) {
                            // Clearing the open-row reference before the slide stops resetAdapter
                            // from targeting this row.
                            mCurrentSingleListView = null;
                            // With readFlag and width 1080, this gives -1080, sliding the panel
                            // from margin 0 fully off to the left; without readFlag, it travels
                            // width minus delta.
                            float currentDelta = -1 * ((readFlag == false) ? width - delta : width);
                            TranslateAnimation animation = new TranslateAnimation(0, currentDelta, 0, 0);
                            animation.setDuration(250);
                            animation.setFillAfter(false);
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation paramAnimation) {
                                    ((ViewGroup)itemView).removeView(holder.swipeContainter);
                                    // Once the panel is detached, the holder drops it, so the next
                                    // open inflates a fresh one.
                                    holder.swipeContainter = null;

                                    mIsStateChangedBlocked = false;
                                    mIsStudyMode = false;
                                    holder.parentListView.setBlockScrolling(false);
                                    // The same tap handler that getView installs, restored because
                                    // opening set the listener to null.
                                    holder.scriptTextView.setOnClickListener(new View.OnClickListener(){

                                        @Override
                                        public void onClick(View v) {
                                            if (mIsStudyMode == false) {
                                                SmiSubtitle in = (SmiSubtitle)holder.scriptTextView.getTag();

                                                if (in != null) {
                                                    if (mListener != null) {
                                                        int position = in.start;

                                                        mListener.onScriptPositionSelected(position, false, true);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    holder.openButton.setEnabled(true);
                                    holder.favoriteButton.setEnabled(true);
                                    holder.sectionRepeatButton.setEnabled(true);

                                    SmiSubtitle entry = (SmiSubtitle) holder.scriptTextView.getTag();

                                    // A final seek to the line's start, with smooth false and
                                    // keepRepeat false, after the panel has closed.
                                    if (mListener != null && entry != null) {
                                        mListener.onScriptPositionSelected(entry.start, false, false);
                                    }
                                }
                            });

                            if (holder.swipeContainter != null) {
                                holder.swipeContainter.startAnimation(animation);
                            }
                        }
                        else {
                            // A close drag under the threshold slides by delta and then restores
                            // margin 0, so the panel stays open and the study-mode flags stay set.
                            TranslateAnimation animation = new TranslateAnimation(0, delta, 0, 0);
                            animation.setDuration(250);
                            animation.setFillEnabled(true);
                            animation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation paramAnimation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation paramAnimation) {
                                    FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
                                    param.leftMargin = 0;
                                    if (holder.swipeContainter != null) {
                                        holder.swipeContainter.setLayoutParams(param);
                                    }
                                }
                            });

                            if (holder.swipeContainter != null) {
                                holder.swipeContainter.startAnimation(animation);
                            }
                        }
                    }

                    break;
            }
        };
    };
}
