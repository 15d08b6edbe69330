/*
 * Shows a category's favourite sentences one at a time, each with its meaning, a "name (n/total)"
 * title, a favourite checkbox, spoken playback, and left/right navigation by buttons or horizontal
 * flings. refresh loads the sentences and must run after onActivityCreated, which binds the views
 * it writes to. Each ViewHolder constructor builds the page for an index and also updates the
 * shared current-sentence fields, the checkbox, the title and the arrows, so building a page makes
 * it current. showNextWord slides that page into the ViewFlipper, and the checkbox writes
 * favourite changes back to the study database.
 */
package com.garnodor.zendator.ui.mypage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garnodor.zendator.db.StudyDBPool;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main 마이페이지 학습하기 에서 빈칸 채우기 클릭시 활성화되는 프레그먼트
 */
public class MainMyPageStudyFillFragment extends Fragment implements View.OnClickListener {
	/**
	 * This is the minimum horizontal distance, in pixels, between a fling's start and end for
	 * onFling to turn the page.
	 */
	public static final int SWIPE_VERTICAL_Y_THRESHOLD = 40;    // 좌우 문장 턴시 화면 Threshold 기준값
	/** The study database's table of sentences with their favourite marks. */
	private static final String SENTENCE_TABLE = "Sentence";

	private OnStudyingListener listener;
	private View mHeaderView;
	private CheckBox chkFavorite;
	private TextView tvContent;
	private TextToSpeech tts;
	private ImageButton btnPrev, btnNext, btnPlay;

	private ViewFlipper viewFlipper;
	private ViewHolder curViewHolder;
	private int index, sentenceCount;
	private ArrayList<Sentence> sentences;
	private String currentSentence;
	private int currentCategoty, currentID;
	private String categoryName;

	public void setListener(OnStudyingListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private GestureDetector gestureDetector = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_studying, null, false);

		// Touches on the root view go to this detector, and onTouch returns the detector's result
		// so that a handled gesture consumes the event.
		gestureDetector = new GestureDetector(new LRGestureDetector());
		mHeaderView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) return true;
				else return false;
			}
		});
		return mHeaderView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvContent = (TextView) mHeaderView.findViewById(R.id.tvContent);
		chkFavorite = (CheckBox) mHeaderView.findViewById(R.id.chkFavorite);

		viewFlipper = (ViewFlipper) mHeaderView.findViewById(R.id.flipper);
		btnNext = (ImageButton) mHeaderView.findViewById(R.id.btnNext);
		btnPrev = (ImageButton) mHeaderView.findViewById(R.id.btnPrev);
		btnPlay = (ImageButton) mHeaderView.findViewById(R.id.btnPlay);
		btnPlay.setVisibility(View.VISIBLE); // the shared layout shows it for this screen alone
		// The listener updates both the in-memory sentence at index and the database row for
		// currentCategoty and currentID. ViewHolder sets those fields before it calls setChecked,
		// so a check change caused by a page change writes the new sentence's own stored value
		// back.
		chkFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sentences.get(index).setFavorite(isChecked);
				StudyDBPool.getInstance(getContext()).updateFavorite(SENTENCE_TABLE, isChecked, currentCategoty, currentID);
			}
		});

		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);

		// 1. Instantiate a new TextToSpeech object.
		tts = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					tts.setLanguage(Locale.ENGLISH);
				}
			}
		});

		// 2. Simply tell it what to speak
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lollipop added the speak overload that takes a Bundle and an utterance id, and
				// older versions use the HashMap form. Both forms flush the queue, so a new tap
				// cuts off any sentence still being spoken.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					ttsGreater21(currentSentence);
				else
					ttsUnder20(currentSentence);
			}
		});

		mHeaderView.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onHomeClick();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void ttsUnder20(String text) {
		HashMap<String, String> map = new HashMap<>();
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ttsGreater21(String text) {
		// The utterance id is this fragment's hash code turned into a string.
		String utteranceId = this.hashCode() + "";
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Speech stops when the fragment leaves the foreground, but the engine itself is kept
		// until onDestroyView.
		if (tts != null)
			tts.stop();
	}

	@Override
	public void onDestroyView() {
		// shutdown releases the engine, and nulling the field makes onPause and onClick skip it
		// afterwards.
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		super.onDestroyView();
	}

	/**
	 * Shows the category's favourite sentences of the study database, or tells the listener there
	 * are none. categoryName and sentenceCount are set before the ViewHolder is built because its
	 * constructor writes the title and the arrow visibility from them.
	 */
	public void refresh(int categoryId, String categoryName) {
		// All favourite sentences in the table are fetched and then filtered here by category id;
		// a null result is treated like an empty list.
		ArrayList<Sentence> favorites = StudyDBPool.getInstance(getContext()).getSentencesFromCategoryAndFavorite(SENTENCE_TABLE);
		sentences = new ArrayList<>();
		if (favorites != null)
			for (Sentence sentence : favorites)
				if (sentence.getCategory() == categoryId) sentences.add(sentence);
		// When nothing matches, the method returns before touching the flipper, so the previous
		// page, index and count stay as they were.
		if (sentences.isEmpty()) {
			if (listener != null) listener.onEmptyFavorite();
			return;
		}
		sentenceCount = sentences.size();
		index = 0;
		this.categoryName = categoryName;
		curViewHolder = new ViewHolder(getActivity(), index);
		viewFlipper.addView(curViewHolder.getView());
		viewFlipper.showNext();
	}

	public interface OnStudyingListener {
		void onEmptyFavorite();//만든문장, 빈칸문장 즐겨찾기가 하나도 없을때
		void onHomeClick();
	}

	@Override
	public void onClick(View v) {
		if (tts != null)//바로전까지 플레이 되던 tts 즉시 종료
			tts.stop();
		// Any earlier speech is stopped first. Prev does nothing at index 0 and next does nothing
		// at sentenceCount - 1, keeping index within 0 to sentenceCount - 1. Index changes before
		// showNextWord because the new ViewHolder reads it.
		switch (v.getId()) {
			case R.id.btnPrev:
				if (index != 0) {
					index -= 1;
					showNextWord(false);
				}
				break;
			case R.id.btnNext:
				if (index != sentenceCount - 1) {
					index += 1;
					showNextWord(true);
				}
				break;
		}
	}

	/**
	 * 왼쪽,오른쪽 버튼에 대한 가시성 적용함수
	 *
	 * @param isVisible 가시성 값(true/false)
	 */
	private void setLRButton(boolean isVisible) {
		// With 5 sentences, index 0 hides prev, indexes 1 to 3 show both arrows, and index 4 hides
		// next.
		if (isVisible) {
			if (index == 0) {
				btnNext.setVisibility(View.VISIBLE);
				btnPrev.setVisibility(View.INVISIBLE);
			} else if (index > 0 && index < sentenceCount - 1) {
				btnNext.setVisibility(View.VISIBLE);
				btnPrev.setVisibility(View.VISIBLE);
			} else {
				btnNext.setVisibility(View.INVISIBLE);
				btnPrev.setVisibility(View.VISIBLE);
			}
		} else {
			btnNext.setVisibility(View.INVISIBLE);
			btnPrev.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 문장을 뷰에 삽입하는 함수
	 *
	 * @param isRight true:오른쪽 방향 false:왼쪽 방향
	 */
	private synchronized void showNextWord(boolean isRight) {
		// Both arrows are hidden here, and the new ViewHolder's constructor shows them again
		// according to the new index.
		btnPrev.setVisibility(View.INVISIBLE);
		btnNext.setVisibility(View.INVISIBLE);

		curViewHolder = new ViewHolder(getActivity(), index);
		viewFlipper.addView(curViewHolder.getView());
		if (isRight) {
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
		} else {
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
		}
		// showNext slides the new page in with the chosen animations, and removeViewAt(0) then
		// drops the old page so the flipper holds only the current one.
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
	}

	public class ViewHolder {
		private View sentenceView = null;
		private TextView tvSentence;
		private TextView tvMeaning;

		public ViewHolder(Context context, int index) {
			sentenceView = View.inflate(context, R.layout.fragment_main_mypage_studying_sentence, null);
			this.tvSentence = (TextView) sentenceView.findViewById(R.id.tvSentence);
			this.tvMeaning = (TextView) sentenceView.findViewById(R.id.tvMeaning);

			// This reads sentences, so refresh must have filled the list and index must be in
			// range.
			Sentence sentence = sentences.get(index);

			currentSentence = sentence.getSentence();//tts 문장 찾기위한 임시 변수
			currentCategoty = sentence.getCategory();
			currentID = sentence.getId();
			chkFavorite.setChecked(sentence.isFavorite());
			tvSentence.setText(currentSentence);//tts상단 문장을 현재 문장으로 바꾸고
			tvMeaning.setText(sentences.get(index).getMeaning());
			// For a category named "Travel" at index 1 of 5 sentences, the title reads "Travel
			// (2/5)".
			tvContent.setText(String.format("%s (%d/%d)", categoryName, index + 1, sentences.size()));//타이틀 설정
			setLRButton(true);//좌우이동키도 이동 위치 따지고 보여준다.
		}

		public View getView() {
			return sentenceView;
		}
	}

	/**
	 * 좌우 슬라이딩 터치에 대한 Gesture 디텍터 클래스 정의
	 */
	private class LRGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
			float px;

			px = Math.abs(e1.getX() - e2.getX());
			if (px < SWIPE_VERTICAL_Y_THRESHOLD) return false;

			// A fling that ends further left goes to the next sentence, like the next button. For
			// example, a start at x 300 and an end at 200 gives 100 px, past the 40 threshold, so
			// index rises by one unless it is already the last.
			if (e2.getX() < e1.getX()) {
				if (index != sentenceCount - 1) {
					index += 1;
					showNextWord(true);
				}
			} else {
				if (index != 0) {
					index -= 1;
					showNextWord(false);
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
