/*
 * Shows either a popup with two choice buttons or a plain message with an OK button, chosen by the
 * "type" int extra of the starting intent. The choice buttons call close, which returns the
 * follow-up type in the "CLICK" extra under result code RESULT and finishes. The OK and close
 * buttons finish without setting a result. The first-depth type is a two-step flow on the same two
 * buttons, whose labels and listeners are replaced on the first tap. Back presses are ignored, so
 * only the buttons end the activity.
 */
package com.garnodor.zendator.ui.mypage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator2.R;

public class MainMyPageStudyDialogActivity extends Activity {
	public static final int RESULT = 1000;

	public static final int TYPE_HOME = -1;// 메인화면으로 이동
	public static final int TYPE_CHECKUP = 0;// CheckUp 모드 팝업

	public static final int TYPE_ATTEND = 1; // 주요표현 직접 학습하기 ,
	/**
	 * Main and favourite variants sit right above their base type so that close(type + 1) and
	 * close(type + 2) can derive them. From TYPE_STUDY (2) these give 3 and 4, which are exactly
	 * the TYPE_ATTEND_MAIN and TYPE_ATTEND_FAVORITE values.
	 */
	public static final int TYPE_ATTEND_MAIN = TYPE_ATTEND + 2; // 주요표현 직접 학습하기 메인으로
	public static final int TYPE_ATTEND_FAVORITE = TYPE_ATTEND + 3; // 주요표현 직접 학습하기 즐겨찾기로
	public static final int TYPE_STUDY = 2; // 주요표현 학습하기, 즐겨찾기 학습하기

	public static final int TYPE_CHECKUP_MAKE = 5; // 문장 만들기
	public static final int TYPE_CHECKUP_MAKE_MAIN = TYPE_CHECKUP_MAKE + 1;
	public static final int TYPE_CHECKUP_MAKE_FAVORITE = TYPE_CHECKUP_MAKE + 2;// 즐겨찾기로

	public static final int TYPE_CHECKUP_FILL = 8; // 빈 칸 채우기
	public static final int TYPE_CHECKUP_FILL_MAIN = TYPE_CHECKUP_FILL + 1;
	public static final int TYPE_CHECKUP_FILL_FAVORITE = TYPE_CHECKUP_FILL + 2;

	/**
	 * This evaluates to 11, one past TYPE_CHECKUP_FILL_FAVORITE (10), so it matches none of the
	 * values derived by adding 1 or 2 to a base type.
	 */
	public static final int TYPE_CHECKUP_CONFIRM = (TYPE_CHECKUP_FILL_FAVORITE) + 1; // 확인하기

	public static final int TYPE_ALERT = 100;// 텍스트와 확인 버튼만 있는 알림 모드
	public static final int TYPE_FIRST_DEPTH = 500;// 첫 단계 팝업

	private LinearLayout linearPopup, linearAlert;
	private TextView tvPopupTitle;
	private TextView tvContent;
	private Button btnPopup0, btnPopup1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypage_dialog);
		linearPopup = (LinearLayout) findViewById(R.id.linearPopup);
		linearAlert = (LinearLayout) findViewById(R.id.linearAlert);
		tvPopupTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		btnPopup0 = (Button) findViewById(R.id.btn0);
		btnPopup1 = (Button) findViewById(R.id.btn1);

		// Without a "type" extra, the intent falls into the study branch and shows the main or
		// favourite choice.
		final int type = getIntent().getIntExtra("type", TYPE_STUDY);
		if (type == TYPE_FIRST_DEPTH) {// 1st depth -> 학습 방법 묻는팝업
			tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>학습 방법을 선택하세요.</font>"));
			btnPopup0.setText("문장 익히기");
			// The first tap does not close the popup: it relabels both buttons and gives them new
			// listeners, so the second tap picks the final type to return.
			btnPopup0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0. title change, btn title change
					tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>학습 방법을 선택하세요.</font>"));
					btnPopup0.setText("주요표현 학습하기");
					btnPopup0.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close(TYPE_ATTEND_MAIN);
						}
					});
					btnPopup1.setText("즐겨찾기 학습하기");
					btnPopup1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close(TYPE_ATTEND_FAVORITE);
						}
					});
					linearPopup.setVisibility(View.VISIBLE);
				}
			});
			btnPopup1.setText("Check-up");
			btnPopup1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>Check Up모드를 선택하세요.</font>"));

					btnPopup0.setText("빈칸 채우기");
					btnPopup0.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close(TYPE_CHECKUP_FILL);
						}
					});
					btnPopup1.setText("문장 만들기");
					btnPopup1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close(TYPE_CHECKUP_MAKE);
						}
					});
					linearPopup.setVisibility(View.VISIBLE);
				}
			});

			linearPopup.setVisibility(View.VISIBLE);
		} else if (type == TYPE_STUDY || type == TYPE_CHECKUP_MAKE || type == TYPE_CHECKUP_FILL) {// -> 학습 방법 묻는팝업
			tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>학습 방법을 선택하세요.</font>"));
			btnPopup0.setText("주요표현 학습하기");
			btnPopup0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, TYPE_CHECKUP_FILL (8) returns 9 for the main choice and 10 for
					// favourites, while TYPE_CHECKUP_MAKE (5) returns 6 and 7.
					close(type + 1);
				}
			});
			btnPopup1.setText("즐겨찾기 학습하기");
			btnPopup1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(type + 2);
				}
			});

			linearPopup.setVisibility(View.VISIBLE);
		} else if (type == TYPE_CHECKUP) {// -> checkup 묻는팝업

			tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>Check Up모드를 선택하세요.</font>"));
			btnPopup0.setText("빈칸 채우기");
			btnPopup0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(TYPE_CHECKUP_FILL);
				}
			});
			btnPopup1.setText("문장 만들기");
			btnPopup1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(TYPE_CHECKUP_MAKE);
				}
			});
			linearPopup.setVisibility(View.VISIBLE);

		} else if (type == TYPE_CHECKUP_CONFIRM) {// -> Check Up 확인 팝업
			tvPopupTitle.setText(Html.fromHtml("<font color='#e02222'>Check Up을 확인하시겠습니까?</font>"));
			btnPopup0.setText("Check Up 모드가기");
			btnPopup0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(TYPE_CHECKUP);
				}
			});
			btnPopup1.setText("Home으로 가기");
			btnPopup1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(TYPE_HOME);
				}
			});

			linearPopup.setVisibility(View.VISIBLE);

		} else {// 텍스트와 확인 버튼만 있는 아주 간단한 type
			// Every other type, including TYPE_ALERT and TYPE_HOME, lands here and shows the
			// "content" string extra with an OK button that finishes without setting a result.
			tvContent.setText(getIntent().getStringExtra("content"));
			findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			linearPopup.setVisibility(View.GONE);
			linearAlert.setVisibility(View.VISIBLE);
		}

		// The close button is wired for every type and finishes without setResult, so the caller
		// receives no "CLICK" extra.
		findViewById(R.id.btnZendatorStudyClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Callers read the choice from the "CLICK" extra. The result code is always RESULT (1000), not
	 * RESULT_OK.
	 */
	private void close(int dialogType) {// Dialog Type returned
		Intent intent = new Intent();
		intent.putExtra("CLICK", dialogType);
		setResult(RESULT, intent);
		finish();
	}

	/**
	 * Not calling super.onBackPressed keeps the back key from finishing the popup, so the user has
	 * to choose one of the buttons.
	 */
	@Override
	public void onBackPressed() {
		// back press ignored
	}
}
