/*
 * Base for study screens. It owns a TextToSpeech engine that is switched to English once
 * initialization does not report an error. It also has two speak helpers that replace any queued
 * speech, a view and a result listener that subclasses use, and dp/pixel conversion helpers.
 * ttsShutdown releases the engine once the screen is finished with it.
 */
package com.garnodor.zendator.ui.mypage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.View;

import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;

import java.util.HashMap;
import java.util.Locale;

public class StudyCommonView {
	private TextToSpeech tts = null;

	public interface OnResultListener {
		public void onResult(boolean correct, KeyExpressionListItem keyExpressionListItem);
	}

	/**
	 * Stays null unless a subclass assigns it, and getView returns this field.
	 */
	protected View view = null;
	protected OnResultListener listener;

	public StudyCommonView(Context context) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					tts.setLanguage(Locale.ENGLISH);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	protected void speakMessage(String message) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");

		tts.speak(message, TextToSpeech.QUEUE_FLUSH, param);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void speakUtterance(String text) {
		String utteranceId = "" + this.hashCode();
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	public void ttsStop() {
		if (tts != null) {
			tts.stop();
		}

	}

	public void ttsShutdown() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	public View getView() {
		return view;
	}

	public void setListener(OnResultListener listener) {
		this.listener = listener;
	}

	public int convertDpToPixel(float dp, Context context) {

		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi / 160, and the int cast truncates. For example, 16 dp at 480 dpi
		// gives 48 px, and 1 dp at 240 dpi gives 1.5, which becomes 1.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public int convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel with the same truncation; 48 px at 480 dpi gives 16 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return (int) dp;
	}

}
