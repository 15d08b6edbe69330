/*
 * Shows an age-rating guide as a floating panel window placed over an anchor view. The
 * constructors wrap this view in a decor FrameLayout and prepare window layout params.
 * setAnchorView inflates the layout for the current orientation and fills in the rating image and
 * grade slots. show() sizes the decor to the anchor and adds it to the WindowManager, and hide()
 * removes it. setAnchorView must run before show(), which does nothing without an anchor. The
 * close button, the back key and closeByTimeout each notify the OnClosedListener and then hide.
 */
package com.garnodor.zendator.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

public class AgeLimitGuideView extends FrameLayout {
	private static final String TAG = "AgeLimitGuideView";

	/**
	 * Rating code kept as text: "1", "2" and "3" select the 12, 15 and 18 images, while null, "0"
	 * or any other value selects age_guide_0.
	 */
	private String mAgeLimit;
	/**
	 * Grade descriptors shown beside the category icons; a value that is null, empty or the
	 * literal "null" makes its category be skipped.
	 */
	private String mGradeSubject = null;
	private String mGradeSuggestive = null;
	private String mGradeViolence = null;
	private String mGradeLine = null;
	private String mGradeHorror = null;
	private String mGradeDrug = null;
	private String mGradeCopy = null;
	private String mGradeNo = null;
	private String mCreateYearMonth = null;
	private String mCompanyTitle = null;

	private Context mContext;

	private WindowManager mWindowManager;
	private View mDecor;
	private WindowManager.LayoutParams mDecorLayoutParams;

	/**
	 * Starts as this view and is replaced by the inflated layout in createGuideView; every lookup
	 * of the image, slots and labels goes through it.
	 */
	private View mRoot;
	private ImageView mGuideView;
	private Button mCloseButton;
	private View mAnchor;
	/**
	 * Stays -1 until show() sees a landscape orientation; hide() requests any recorded value
	 * again.
	 */
	private int mScreenOrientation = -1;
	/**
	 * Guards against adding the decor twice and against removing it when it is not shown.
	 */
	private boolean mShowing = false;
	private OnClosedListener mOnClosedListener;

	public interface OnClosedListener {
		void onClosed();
	}

	/**
	 * Each constructor only prepares the floating window; the content is inflated later by
	 * setAnchorView.
	 */
	public AgeLimitGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initMediaController(context);
	}

	public AgeLimitGuideView(Context context) {
		super(context);

		initMediaController(context);
	}

	public AgeLimitGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initMediaController(context);
	}

	/**
	 * Finds the image in mRoot, so it must follow setAnchorView. The stored value is reapplied
	 * whenever setAnchorView inflates the layout again.
	 */
	public void setAgeLimit(String ageLimit) {
		mAgeLimit = ageLimit;
		mGuideView = (ImageView) mRoot.findViewById(R.id.player_guide_imageview);
		if(null == mAgeLimit || mAgeLimit.equals("0")) {
			mGuideView.setImageResource(R.drawable.age_guide_0);

		} else if(mAgeLimit.equals("1")) {
			mGuideView.setImageResource(R.drawable.age_guide_12);

		} else if (mAgeLimit.equals("2")) {
			mGuideView.setImageResource(R.drawable.age_guide_15);

		} else if (mAgeLimit.equals("3")) {
			mGuideView.setImageResource(R.drawable.age_guide_18);

		} else {
			mGuideView.setImageResource(R.drawable.age_guide_0);
		}
	}

	/**
	 * Stores the descriptors and fills the slots at once; initGuideView reapplies the same values
	 * after any later inflation.
	 */
	public void setGradeData(String subject, String suggestive, String violence, String line, String horror, String drug, String copy,
							 String no, String createyearmonth, String company_title) {
		mGradeSubject = subject;
		mGradeSuggestive = suggestive;
		mGradeViolence = violence;
		mGradeLine = line;
		mGradeHorror = horror;
		mGradeDrug = drug;
		mGradeCopy = copy;
		mGradeNo = no;
		mCreateYearMonth = createyearmonth;
		mCompanyTitle = company_title;

		setGradeData();
	}

	/**
	 * Packs the categories that have a value into slots 1 to 7 in a fixed order (subject,
	 * suggestive, violence, horror, drug, line, copy), so no gaps appear. For example, with only
	 * violence and drug set, violence goes to slot 1, drug to slot 2, and slots 3 to 7 are hidden.
	 */
	private void setGradeData() {
		int num = 1;
		int gradeNum = 1;

		if(setGradeImage(num, R.drawable.icon_subject, mGradeSubject))
			num++;

		if(setGradeImage(num, R.drawable.icon_lewd, mGradeSuggestive))
			num++;

		if(setGradeImage(num, R.drawable.icon_violence, mGradeViolence))
			num++;

		if(setGradeImage(num, R.drawable.icon_terror, mGradeHorror))
			num++;

		if(setGradeImage(num, R.drawable.icon_drug, mGradeDrug))
			num++;

		if(setGradeImage(num, R.drawable.icon_lines, mGradeLine))
			num++;

		if(setGradeImage(num, R.drawable.icon_imitation, mGradeCopy))
			num++;

		// The slots left from num on stay hidden.
		gradeNum = num;
		// Slot views are looked up by the names guide_text_N and guide_img_N. A slot that cannot
		// be found throws, the error is printed and the loop stops.
		while(gradeNum <= 7) {
			try {
				int textResId = getResources().getIdentifier("guide_text_" + gradeNum, "id", getContext().getPackageName());
				int imgResId = getResources().getIdentifier("guide_img_" + gradeNum, "id", getContext().getPackageName());

				ImageView img = (ImageView) mRoot.findViewById(imgResId);
				TextView tv = (TextView) mRoot.findViewById(textResId);
				img.setVisibility(View.INVISIBLE);
				tv.setVisibility(View.INVISIBLE);

				gradeNum++;

			} catch(Exception e) {
				e.printStackTrace();
				break;
			}

		}

		// The company label is always written, with mCompanyTitle appended without any check.
		int resId = getResources().getIdentifier("player_guide_text_1", "id", getContext().getPackageName());
		TextView tv = (TextView) mRoot.findViewById(resId);
		tv.setText("상호/신고번호:" + mCompanyTitle);

		// The rating number label keeps only its prefix when mGradeNo is null, empty or the
		// literal "null".
		resId = getResources().getIdentifier("player_guide_text_2", "id", getContext().getPackageName());
		tv = (TextView) mRoot.findViewById(resId);
		tv.setText("등급분류번호:");
		if (mGradeNo != null && !mGradeNo.isEmpty()) {
			if (!mGradeNo.equals("null"))
				tv.setText("등급분류번호:" + mGradeNo);
		}

		resId = getResources().getIdentifier("player_guide_text_3", "id", getContext().getPackageName());
		tv = (TextView) mRoot.findViewById(resId);
		tv.setText("제작연월일:");
		if (mCreateYearMonth != null && !mCreateYearMonth.isEmpty()) {
			// startsWith is used, so any value beginning with "null" is treated as absent.
			if (!mCreateYearMonth.startsWith("null"))
				tv.setText("제작연월일:" + mCreateYearMonth);
		}
	}

	/**
	 * Returns false without touching any view when the text is null, empty or "null". Otherwise it
	 * shows slot num with the given icon and text and returns true, so the caller advances num.
	 */
	private Boolean setGradeImage(int num,int imgId, String gradeText) {
		if(gradeText == null) {
			return false;

		} else if(gradeText.isEmpty()) {
			return false;

		} else if(gradeText.equals("null")) {
			return false;

		}

		int textResId = getResources().getIdentifier("guide_text_" + num, "id", getContext().getPackageName());
		int imgResId = getResources().getIdentifier("guide_img_" + num, "id", getContext().getPackageName());

		ImageView img = (ImageView) mRoot.findViewById(imgResId);
		img.setVisibility(View.VISIBLE);

		TextView tv = (TextView) mRoot.findViewById(textResId);
		tv.setVisibility(View.VISIBLE);

		img.setImageResource(imgId);

		tv.setText(gradeText);

		return true;
	}

	/**
	 * Runs from every constructor; setting mRoot to this keeps it non-null before any layout is
	 * inflated.
	 */
	private void initMediaController(Context context) {
		mContext = context;

		mRoot = this;

		initFloatingWindow();

		initFloatingWindowLayout();
	}

	/**
	 * Puts this view inside a new FrameLayout decor, and that decor is what gets added to the
	 * WindowManager. Focus is requested so that key events such as back reach dispatchKeyEvent.
	 */
	private void initFloatingWindow() {
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mDecor = new FrameLayout(mContext);
		LayoutParams decorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		((FrameLayout) mDecor).addView(this, decorLayoutParams);
		((FrameLayout) mDecor).setOnTouchListener(mTouchListener);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		requestFocus();
	}

	/**
	 * Top-left gravity makes x and y screen offsets. The window is a translucent panel, not
	 * touch-modal, so touches outside it go to the windows behind, and it has no animation. The
	 * token stays null until show() sets it.
	 */
	private void initFloatingWindowLayout() {
		mDecorLayoutParams = new WindowManager.LayoutParams();
		WindowManager.LayoutParams p = mDecorLayoutParams;
		p.gravity = Gravity.TOP | Gravity.LEFT;
		p.height = LayoutParams.WRAP_CONTENT;
		p.x = 0;
		p.format = PixelFormat.TRANSLUCENT;
		p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		p.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

		p.token = null;
		p.windowAnimations = 0;
	}

	/**
	 * Copies the anchor's screen position and size into the params so the panel covers the anchor
	 * exactly. For example, an anchor at (0, 200) sized 1080x608 gives x=0, y=200, width 1080 and
	 * height 608. Requires mAnchor to be non-null.
	 */
	private void updateFloatingWindowLayout() {
		int [] anchorPos = new int[2];
		mAnchor.getLocationOnScreen(anchorPos);
		// we need to know the size of the controller so we can properly position it
		// within its space
		mDecor.measure(MeasureSpec.makeMeasureSpec(mAnchor.getWidth(),
				MeasureSpec.AT_MOST), MeasureSpec
				.makeMeasureSpec(mAnchor.getHeight(), MeasureSpec.AT_MOST));

		WindowManager.LayoutParams p = mDecorLayoutParams;
		p.width = mAnchor.getWidth();
		p.height = mAnchor.getHeight();
		p.x = anchorPos[0];
		p.y = anchorPos[1];
	}

	/**
	 * Set the view that acts as the anchor for the guide view.
	 * 
	 * @param view
	 *            The view to which to anchor the guide when it is visible.
	 */
	public void setAnchorView(View view) {
		// Moves the layout listener from the old anchor to the new one, so only the current anchor
		// drives repositioning.
		if (mAnchor != null) {
			mAnchor.removeOnLayoutChangeListener(mLayoutChangeListener);
		}
		mAnchor = view;
		if (mAnchor != null) {
			mAnchor.addOnLayoutChangeListener(mLayoutChangeListener);
		}

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Replacing the children inflates the layout again for the current orientation.
		removeAllViews();
		View v = createGuideView();
		addView(v, frameParams);
	}

	/**
	 * Inflate the age guide layout matching the current screen orientation.
	 * 
	 * @return The guide view.
	 */
	protected View createGuideView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Casts the context to Activity, so this view needs an Activity context.
		int orientation = Util.getScreenOrientation((Activity) mContext);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			mRoot = inflater.inflate(R.layout.view_age_guide_land, null);
		} else {
			mRoot = inflater.inflate(R.layout.view_age_guide, null);
		}

		initGuideView(mRoot);

		return mRoot;
	}

	/**
	 * Repeats the age-image choice of setAgeLimit, then wires the close button and refills the
	 * grade slots from the stored fields. mRoot equals v here.
	 */
	private void initGuideView(View v) {
		mGuideView = (ImageView) mRoot.findViewById(R.id.player_guide_imageview);
		if(null == mAgeLimit || mAgeLimit.equals("0")) {
			mGuideView.setImageResource(R.drawable.age_guide_0);

		} else if(mAgeLimit.equals("1")) {
			mGuideView.setImageResource(R.drawable.age_guide_12);

		} else if (mAgeLimit.equals("2")) {
			mGuideView.setImageResource(R.drawable.age_guide_15);

		} else if (mAgeLimit.equals("3")) {
			mGuideView.setImageResource(R.drawable.age_guide_18);

		} else {
			mGuideView.setImageResource(R.drawable.age_guide_0);
		}

		// This is the button that closeByTimeout clicks.
		mCloseButton = (Button) v.findViewById(R.id.player_guide_close_button);
		mCloseButton.setOnClickListener(mGuideCloseButtonClickListener);

		setGradeData();
	}


	public void show() {
		if (mShowing || mAnchor == null) {
			return;
		}
		// Only landscape orientations are recorded; hide() later requests the recorded one.
		int orientation = Util.getScreenOrientation((Activity) mContext);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			mScreenOrientation = orientation;
		}
		updateFloatingWindowLayout();
		// A panel window belongs to the anchor's window.
		mDecorLayoutParams.token = mAnchor.getWindowToken();
		mWindowManager.addView(mDecor, mDecorLayoutParams);
		mShowing = true;
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * Once mShowing is false, further calls do nothing. If removeView throws
	 * IllegalArgumentException because the decor is already detached, the error is logged and
	 * mShowing is still cleared.
	 */
	public void hide() {
		if (mAnchor == null) {
			return;
		}

		if (mShowing) {
			if (mScreenOrientation >= 0) {
				((Activity) mContext).setRequestedOrientation(mScreenOrientation);
			}
			try {
				mWindowManager.removeView(mDecor);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "already removed");
			}
			mShowing = false;
		}
	}

	/**
	 * Keeps the panel over the anchor when the anchor moves or resizes. The params are always
	 * recomputed, but they are pushed to the window only while it is showing.
	 */
	private OnLayoutChangeListener mLayoutChangeListener = new OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			updateFloatingWindowLayout();
			if (mShowing) {
				mWindowManager.updateViewLayout(mDecor, mDecorLayoutParams);
			}
		}
	};

	/**
	 * An ACTION_DOWN that reaches the decor hides the panel without notifying mOnClosedListener.
	 * Returning false leaves the event unconsumed.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (mShowing) {
					hide();
				}
			}
			return false;
		}
	};

	/**
	 * Consumes every touch that reaches this view, so those touches never reach the decor's hide
	 * listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return true;
	}

	/**
	 * Back down notifies the listener and then hides. Back up is swallowed as well, so back does
	 * not pass on while this view has focus. Other keys get the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		final boolean uniqueDown = event.getAction() == KeyEvent.ACTION_DOWN;

		if(uniqueDown) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// back key
				if (mOnClosedListener != null)
					mOnClosedListener.onClosed();

				hide();

				return true;
			}

		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Reports this view to accessibility services as a MediaController.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(MediaController.class.getName());
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(MediaController.class.getName());
	}

	/**
	 * Notifies the listener first and then hides.
	 */
	private android.view.View.OnClickListener mGuideCloseButtonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mOnClosedListener != null)
				mOnClosedListener.onClosed();

			hide();
		}
	};
	
	public void setOnCloseListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	/**
	 * Follows the same path as tapping the close button, and does nothing if no layout has been
	 * inflated yet.
	 */
	public void closeByTimeout() {
		if (mCloseButton != null) {
			mCloseButton.performClick();
		}
	}
}
