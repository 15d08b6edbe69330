/*
 * Shows one key expression as its English sentence and Korean meaning, inflated into the inherited
 * view, with a play button that reads the English sentence aloud. On Lollipop and later it uses
 * the inherited utterance method, and on older versions it uses the deprecated message method.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator2.R;

public class MyPageStudySentenceView extends StudyCommonView {
    private TextView tvSentence, tvMeaning;

    public MyPageStudySentenceView(Context context, final KeyExpressionListItem item) {
        super(context);

        view = View.inflate(context, R.layout.fragment_main_mypage_studying_sentence, null);

        tvSentence = (TextView) view.findViewById(R.id.tvSentence);
        tvMeaning = (TextView) view.findViewById(R.id.tvMeaning);

        tvSentence.setText(item.getEnglishSubtitle());
        tvMeaning.setText(item.getKoreanSubtitle());

        view.findViewById(R.id.btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speakUtterance(item.getEnglishSubtitle());
                } else {
                    //noinspection deprecation
                    speakMessage(item.getEnglishSubtitle());
                }
            }
        });
    }
}
