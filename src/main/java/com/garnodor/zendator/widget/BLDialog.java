/*
 * Shows a dialog with its own layout: a title, a message, a close icon and up to three text
 * buttons. Each setter fills in its view, stores the caller's listener and makes the view visible.
 * Each click handler first passes the dialog and its button constant to the stored listener, if
 * one is set, and then closes the dialog. The close and negative handlers call cancel(), which
 * also fires any cancel listener; the positive and neutral handlers only dismiss.
 */
package com.garnodor.zendator.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnodor.zendator2.R;

public class BLDialog extends Dialog {

	/**
	 * These three values match DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
	 * BUTTON_NEUTRAL, so listeners can compare against either set.
	 */
	public static final int BUTTON_POSITIVE = -1;
	
	public static final int BUTTON_NEGATIVE = -2;
	
	public static final int BUTTON_NEUTRAL = -3;
	
	/**
	 * Has no platform counterpart; listeners get it only from the close icon.
	 */
	public static final int BUTTON_CLOSE = -4;
	
	private Context mContext;
	
	private TextView mTitleTextView;
	
	private TextView mMessageTextView;
	
	private ImageView mCloseButton;
	
	/**
	 * The listener field may be null; the dialog still closes without calling anything.
	 */
	private View.OnClickListener mCloseButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mOnCloseListener != null) {
				mOnCloseListener.onClick(BLDialog.this, BUTTON_CLOSE);
			}
			cancel();
		}
	};
	
	private DialogInterface.OnClickListener mOnCloseListener;
	
	private Button mPositiveButton;
	
	/**
	 * dismiss() skips any cancel listener, so confirming is not reported as a cancel.
	 */
	private View.OnClickListener mPositiveButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mOnPositiveListener != null) {
				mOnPositiveListener.onClick(BLDialog.this, BUTTON_POSITIVE);
			}
			dismiss();
		}
	};

	private DialogInterface.OnClickListener mOnPositiveListener;
	
	private Button mNegativeButton;
	
	private View.OnClickListener mNegativeButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mOnNegativeListener != null) {
				mOnNegativeListener.onClick(BLDialog.this, BUTTON_NEGATIVE);
			}
			cancel();
		}
	};
	
	private DialogInterface.OnClickListener mOnNegativeListener;
	
	private Button mNeutralButton;
	
	private View.OnClickListener mNeutralButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (mOnNeutralListener != null) {
				mOnNeutralListener.onClick(BLDialog.this, BUTTON_NEUTRAL);
			}
			dismiss();
		}
	};
	
	private DialogInterface.OnClickListener mOnNeutralListener;
	
	public BLDialog(Context context) {
		super(context);
		
		mContext = context;
		// Must run before initViews: Android requires requestWindowFeature before setContentView.
		initBLDialog(context);
		initViews(context);
	}
	
	private void initBLDialog(Context context) {
		// Removes the platform title bar; the layout's own title view is used instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not close the dialog; only the buttons, the close icon or cancel()
		// do.
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews(Context context) {
		setContentView(R.layout.bldialog);
		mTitleTextView = (TextView) findViewById(R.id.title_textview);
		mMessageTextView = (TextView) findViewById(R.id.message_textview);
		mCloseButton = (ImageView) findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(mCloseButtonClickListener);
		mPositiveButton = (Button) findViewById(R.id.positive_button);
		mPositiveButton.setOnClickListener(mPositiveButtonClickListener);
		mNegativeButton = (Button) findViewById(R.id.negative_button);
		mNegativeButton.setOnClickListener(mNegativeButtonClickListener);
		mNeutralButton = (Button) findViewById(R.id.neutral_button);
		mNeutralButton.setOnClickListener(mNeutralButtonClickListener);
	}
	
	/**
	 * The int goes to TextView.setGravity, so it takes Gravity flags such as Gravity.CENTER.
	 */
	public void setRange(int range){
		mMessageTextView.setGravity(range);
	}

	/**
	 * Overrides Dialog.setTitle and writes to the layout's text view, since the window has no
	 * title bar.
	 */
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
		mTitleTextView.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(CharSequence message) {
		mMessageTextView.setText(message);
		mMessageTextView.setVisibility(View.VISIBLE);
	}

	public void setCloseButton(DialogInterface.OnClickListener onCloseListener) {
		mOnCloseListener = onCloseListener;
		mCloseButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calling again replaces both the label and the earlier listener.
	 */
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener onPositiveListener) {
		mOnPositiveListener = onPositiveListener;
		mPositiveButton.setText(text);
		mPositiveButton.setVisibility(View.VISIBLE);
	}
	
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener onNegativeListener) {
		mOnNegativeListener = onNegativeListener;
		mNegativeButton.setText(text);
		mNegativeButton.setVisibility(View.VISIBLE);
	}
	
	public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener onNeutralListener) {
		mOnNeutralListener = onNeutralListener;
		mNeutralButton.setText(text);
		mNeutralButton.setVisibility(View.VISIBLE);
	}
}
