/*
 * Presents one sentence-building exercise: a row of disabled slots, one per word, ends in a delete
 * button, and each shuffled word below is a toggle tile. Tapping a tile fills the next slot and
 * disables the tile, while delete undoes the last pick. answerIndex points at the next empty slot,
 * answer holds the picked words in slot order, and clicked holds the picked tiles' ids in the same
 * order, so all three must move together. OK compares the slots with the words once, shows the
 * result, and reports it to the inherited listener a second later.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.util.ArrayList;

public class MyPageStudyMakeView extends StudyCommonView {
    /**
     * Id bases: slot i gets EDIT_TEXT + i and tile i gets CHECK_BOX + i, so ids stay distinct
     * while there are fewer than 1000 words and tiles.
     */
    private final int EDIT_TEXT = 1000;
    private final int CHECK_BOX = 2000;
    private final int DELETE_BUTTON = 3000;

    private Context context;
    private String[] words;
    private String[] mixWords;
    private String[] answer;
    private int answerIndex;
    private boolean answered;
    /**
     * Stack of picked tile ids; entry k is the tile whose word sits in slot k.
     */
    private ArrayList<Integer> clicked;
    private FlowLayout linearQuestion;
    private FlowLayout linearButtons;
    private Button btnOK;
    private RelativeLayout relativeResult;
    private ImageView ivResult;
    private TextView tvResult, tvMeaning;
    /**
     * A field rather than a local because the delayed runnable reads it; answered prevents any
     * later rewrite.
     */
    private boolean isSuccess = true;

    public MyPageStudyMakeView(Context context, final SentenceMake sentence) {
        super(context);
        clicked = new ArrayList<>();
        this.context = context;
        view = View.inflate(context, R.layout.fragment_main_mypage_studying_make, null);

        linearQuestion = (FlowLayout) view.findViewById(R.id.linearQuestion);
        linearButtons = (FlowLayout) view.findViewById(R.id.linearButtons);

        relativeResult = (RelativeLayout) view.findViewById(R.id.relativeResult);
        ivResult = (ImageView) view.findViewById(R.id.ivResult);
        tvResult = (TextView) view.findViewById(R.id.tvResult);

        tvMeaning = (TextView) view.findViewById(R.id.tvMeaning);
        tvMeaning.setText(sentence.getKoreanSubtitle());

        btnOK = (Button) view.findViewById(R.id.btnOK);

        words = sentence.getWords();
        mixWords = sentence.getMixWords();
        // Slots start null, which never equals a word, so an unfilled slot fails the check.
        answer = new String[words.length];
        answerIndex = 0;

        for (int i = 0; i < words.length; i++) {
            linearQuestion.addView(makeEditText(EDIT_TEXT + i, words[i]));
        }
        linearQuestion.addView(makeDeleteButton());

        for (int i = 0; i < mixWords.length; i++) {
            linearButtons.addView(makeCheckBox(CHECK_BOX + i, mixWords[i]));
        }

        view.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speakUtterance(sentence.getEnglishSubtitle());
                } else {
                    //noinspection deprecation
                    speakMessage(sentence.getEnglishSubtitle());
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answered) return;
                answered = true;
                isSuccess = true;

                // Exact, case-sensitive comparison slot by slot; for example, words "I","am" with
                // tiles picked as "am","I" fail at slot 0.
                for (int i = 0; i < words.length; i++) {
                    if (!words[i].equals(answer[i])) {
                        isSuccess = false;
                        break;
                    }
                }

                if (isSuccess) {
                    ivResult.setBackgroundResource(R.drawable.zendator_img_o);
                    tvResult.setText("정답입니다.");
                } else {
                    ivResult.setBackgroundResource(R.drawable.zendator_img_x);
                    tvResult.setText("오답입니다.");
                }

                relativeResult.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onResult(isSuccess, sentence);
                    }
                }, 1000);
            }
        });
    }

    public View makeCheckBox(int id, String word) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(id);
        checkBox.setPadding(10, 0, 10, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBox.setLayoutParams(lp);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Removes the check mark; the selector background shows the checked state instead.
        checkBox.setButtonDrawable(null);
        checkBox.setBackgroundResource(R.drawable.selector_mypage_study_make_button);
        checkBox.setChecked(false);
        checkBox.setTextColor(Color.WHITE);
        checkBox.setText(word);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking also fires this listener with false, which is ignored; the delete
                // button does the unchecking.
                if (isChecked) {
                    // Disabled so the same tile cannot be picked twice.
                    buttonView.setEnabled(false);
                    clicked.add(buttonView.getId());
                    answer[answerIndex] = buttonView.getText().toString();
                    EditText editText = (EditText) view.findViewById(EDIT_TEXT + answerIndex);
                    editText.setText(answer[answerIndex]);
                    editText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    answerIndex++;
                    ((ImageButton) view.findViewById(DELETE_BUTTON)).setEnabled(true);
                }
            }
        });

        // The tile is wrapped to add spacing; the wrapper goes into the flow, and the tile is
        // still found by its id through the tree.
        LinearLayout linear = new LinearLayout(context);
        linear.setPadding(10, 0, 10, 0);
        linear.addView(checkBox);

        return linear;
    }

    public View makeEditText(int id, String word) {
        EditText editText = new EditText(context);
        editText.setId(id);
        // The vertical padding is 13 dp, converted to pixels by the inherited helper.
        editText.setPadding(10, convertDpToPixel(13, context), 10, convertDpToPixel(13, context));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        editText.getBackground().setColorFilter(Color.parseColor("#FF5A34"), PorterDuff.Mode.SRC_IN);
        // The correct word stays in the slot as transparent text so the slot is as wide as its
        // word; a pick replaces it with the visible chosen word.
        editText.setText(word);
        editText.setTextColor(Color.TRANSPARENT);
        // Disabled so the slot cannot be typed in; it is filled only from tiles.
        editText.setEnabled(false);

        return editText;
    }

    private View makeDeleteButton() {
        ImageButton button = new ImageButton(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(lp);
        button.setId(DELETE_BUTTON);
        button.setImageResource(R.drawable.selector_mypage_study_delete_button);
        button.setBackground(null);
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back to the last filled slot, restores its hidden correct word, clears its
                // answer entry and pops the matching tile id so that tile can be picked again. For
                // example, with two slots filled, answerIndex goes from 2 to 1, slot 1 is cleared,
                // and the button stays enabled.
                answerIndex--;
                if (answerIndex == 0) v.setEnabled(false);
                EditText editText = (EditText) view.findViewById(EDIT_TEXT + answerIndex);
                editText.setTextColor(Color.TRANSPARENT);
                editText.setText(words[answerIndex]);
                answer[answerIndex] = null;
                // remove takes the int index here and returns the stored Integer id of the tile
                // for slot answerIndex.
                CheckBox checkBox = (CheckBox) view.findViewById(clicked.remove(answerIndex));
                checkBox.setChecked(false);
                checkBox.setEnabled(true);
                if (answerIndex == 0) v.setEnabled(false);
            }
        });

        return button;
    }
}
