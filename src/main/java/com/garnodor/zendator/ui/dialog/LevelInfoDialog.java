/*
 * Explains the three concentration levels in a BLDialog, with each level tag coloured from a
 * colour resource, and sets a close button with a null listener.
 */
package com.garnodor.zendator.ui.dialog;

import android.content.Context;
import android.text.Html;

import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

public class LevelInfoDialog extends BLDialog {
	
	private	Context	mContext;
	
	// /////////////////////////////////////////////////////////////////////////
	// public Methods
	// /////////////////////////////////////////////////////////////////////////

	public LevelInfoDialog(Context context) {
		super(context);
		
		// Set before initViews, which reads mContext rather than its parameter for the colour
		// lookups.
		mContext = context;
		
		initViews(context);
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// private Methods
	// /////////////////////////////////////////////////////////////////////////

	private void initViews(Context context) {

		// Each %x is filled with a colour masked to its low 24 bits, so 0xFFCC0000 becomes cc0000
		// and the font tag reads #cc0000; Html.fromHtml then parses the result.
		String message = String.format("SEM에서의 \"Level\"은 영어 학습을 효과적으로 하려면 어느 정도 콘텐츠에 집중해서 시청해야 하는지를 나타내주는 지표입니다.<br><br>이는 난이도의 Listening, Vocabulary, Grammar의 수준을 참고해서 결정됩니다.<br><br><font color=\"#%x\">HC</font> (High Concentration)<br>&nbsp- 높은 집중력이 필요한 영화<br><br><font color=\"#%x\">MC</font> (Moderate Concentration)<br>&nbsp- 보통의 집중력이 필요한 영화<br><br><font color=\"#%x\">SC</font> (Soft Concentration)<br>&nbsp- 약간의 집중력이 필요한 영화</font>",
				mContext.getResources().getColor(R.color.hc_detail) & 0xFFFFFF,
				mContext.getResources().getColor(R.color.mc_detail) & 0xFFFFFF,
				mContext.getResources().getColor(R.color.sc_detail) & 0xFFFFFF);
		
		setRange(3);
		setTitle("Level 정보");
		setMessage(Html.fromHtml(message));
		setCloseButton(null);
	}
}
