/*
 * Presents one fill-in-the-blank exercise: the sentence's words are laid out in a flow layout with
 * an input field at the blank, above the Korean meaning. A play button reads the English sentence
 * aloud. Pressing OK, or Done on the keyboard, grades the typed word against the blank once and
 * shows the result overlay. A second later it reports the outcome and the sentence to the
 * inherited listener. The field is found again by its fixed id when grading, so exactly one field
 * must be created.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnodor.zendator2.R;

public class MyPageStudyFillView extends StudyCommonView {
    /**
     * Fixed view id given to the answer field so the OK handler can find it in the inflated tree.
     */
    private final int etAnswer = 1001;

    private Context context;
    private String emptyWord;
    private String[] words;
    private int indexOfEmptyWord;
    private FlowLayout linearFill;
    private Button btnOK;
    private RelativeLayout relativeResult;
    private ImageView ivResult;
    private TextView tvResult, tvMeaning;
    /**
     * Set on the first OK press and never cleared, so each view grades one answer; later presses
     * return at once.
     */
    private boolean answered;

    public MyPageStudyFillView(Context context, final SentenceFill sentence) {
        super(context);
        this.context = context;
        // The inherited view must be assigned here, before any of the lookups below.
        view = View.inflate(context, R.layout.fragment_main_mypage_studying_fill, null);

        linearFill = (FlowLayout) view.findViewById(R.id.linearFill);

        relativeResult = (RelativeLayout) view.findViewById(R.id.relativeResult);
        ivResult = (ImageView) view.findViewById(R.id.ivResult);
        tvResult = (TextView) view.findViewById(R.id.tvResult);

        tvMeaning = (TextView) view.findViewById(R.id.tvMeaning);
        tvMeaning.setText(sentence.getKoreanSubtitle());

        btnOK = (Button) view.findViewById(R.id.btnOK);

        words = sentence.getWords();
        emptyWord = sentence.getEmptyWord();
        indexOfEmptyWord = sentence.indexOfEmptyWord();

        // Only the word at getEmptyIndex becomes an input; every other word becomes a label with a
        // trailing space that separates it from the next word in the flow.
        for (int i = 0; i < words.length; i++) {
            if (sentence.getEmptyIndex() == i) {
                linearFill.addView(makeEditTextView());
            } else {
                linearFill.addView(makeTextView(words[i] + " "));
            }
        }

        view.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the inherited speech method by API level, using the utterance variant
                // from Lollipop on.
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
                final boolean result;

                // Input is lowercased and trimmed. emptyWord is compared ignoring case.
                String input = ((EditText) view.findViewById(etAnswer)).getText().toString().toLowerCase().trim();
                // The second test strips every non-word character from both sides, so punctuation
                // does not count: blank "don't" and input "dont" both become "dont" and are
                // accepted.
                if (emptyWord.equalsIgnoreCase(input) || emptyWord.replaceAll("\\W", "").equalsIgnoreCase(input.replaceAll("\\W", ""))) {
                    result = true;
                    ivResult.setBackgroundResource(R.drawable.zendator_img_o);
                    tvResult.setText("정답입니다.");
                } else {
                    result = false;
                    ivResult.setBackgroundResource(R.drawable.zendator_img_x);
                }

                relativeResult.setVisibility(View.VISIBLE);
                // The Handler posts to the thread running this click, and the listener is called
                // one second after the overlay appears.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // result is final and captured, so the delayed call reports the grade made
                        // at click time.
                        if (listener != null) listener.onResult(result, sentence);
                    }
                }, 1000);
            }
        });
    }

    public View makeTextView(String text) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setText(text);

        return textView;
    }

    public View makeEditTextView() {
        EditText editText = new EditText(context);
        editText.setId(etAnswer);
        editText.setPadding(5, 0, 5, 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        editText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        editText.getBackground().setColorFilter(Color.parseColor("#FF5A34"), PorterDuff.Mode.SRC_IN);
        // The hint holds the answer in a transparent colour, so the wrap-content field is sized to
        // the answer's width without showing it.
        editText.setHint(emptyWord);
        editText.setHintTextColor(Color.TRANSPARENT);
        // Private option asking an input method that understands it to start in English mode.
        editText.setPrivateImeOptions("defaultInputmode=english;");
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and submits through btnOK, so both paths share the
                // one-shot grading.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    btnOK.performClick();
                    return true;
                }

                return false;
            }
        });


        // Limits typing to the answer's length; for example, a five-letter blank accepts at most
        // five characters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(emptyWord.length())});

        return editText;
    }
}
