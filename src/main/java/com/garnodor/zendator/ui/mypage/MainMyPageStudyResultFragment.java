/*
 * Shows the outcome of one study round. refresh counts the right and wrong entries in the answer
 * map, turns the share of right answers into a rating text, and draws both counts as a two-slice
 * pie chart. It also keeps the round's type, category and wrong expressions so the retry buttons
 * can hand them back to the host through OnResultClickListener. refresh uses the views and chart
 * objects made in onActivityCreated, so it must be called only after that has run.
 */
package com.garnodor.zendator.ui.mypage;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator2.R;

import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MainMyPageStudyResultFragment extends Fragment {
    /**
     * Display width in pixels, read in onCreate and used to offset the chart after it is drawn.
     */
    public int screenWidth;

    private View mHeaderView;

    /**
     * The first colour is used for the right-answer slice and the second for the wrong-answer
     * slice.
     */
    private static int[] COLORS = new int[] {Color.parseColor("#E22F2F"), Color.parseColor("#0E589C")};

    private CategorySeries mSeries;
    private DefaultRenderer mRenderer;
    private GraphicalView mChartView;

    /**
     * Static, so every instance shares these values and labels, and each refresh rewrites them.
     */
    private static int[] VALUES = new int[2];
    private static String[] NAME_LIST = new String[2];

    private Button btnReWrong;
    private TextView tvResult;
    private LinearLayout linearChart;

    private OnResultClickListener listener;

    private int type;
    private StudyCategory studyCategory;
    private int wrongCount;
    private int rightCount;

    /**
     * Handed back unchanged by the re-wrong button; it is the list the last refresh received.
     */
    private List<KeyExpressionListItem> wrongExpressionList;

    //region Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * View 가 생성되고 실행 된다.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_study_result, null, false);
        return mHeaderView;
    }

    /**
     * Activity 가 생성되고 실행
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tvResult = (TextView) mHeaderView.findViewById(R.id.tvResult);
        linearChart = (LinearLayout) mHeaderView.findViewById(R.id.linearChart);
        btnReWrong = (Button) mHeaderView.findViewById(R.id.btnReWrong);

        // Starts empty; refresh fills it with the two slices.
        mSeries = new CategorySeries("");
        mRenderer = new DefaultRenderer();

        // Chart Renderer
        mRenderer.setLabelsTextSize(40);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setShowLegend(false);
        mRenderer.setPanEnabled(false);
        mRenderer.setFitLegend(true);
        mRenderer.setInScroll(true);
        mRenderer.setLabelsColor(getResources().getColor(R.color.colorPrimary));
        mRenderer.setXAxisColor(Color.RED);
        mRenderer.setYAxisColor(Color.BLUE);

        // Chart
        mChartView = ChartFactory.getPieChartView(getActivity(), mSeries, mRenderer);
        // The pie chart fills the whole of linearChart.
        linearChart.addView(mChartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mHeaderView.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeClick();
                }
            }
        });

        btnReWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReWrongClick(type, studyCategory, wrongExpressionList);
                }
            }
        });

        mHeaderView.findViewById(R.id.btnReAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReAllClick(type, studyCategory);
                }
            }
        });
    }

    public void refresh(Map<Integer, Boolean> answers, int type, StudyCategory studyCategory, List<KeyExpressionListItem> wrongList) {

        // Earlier slices are removed so that repeated rounds do not pile up.
        if (mSeries != null) {
            mSeries.clear();
        }

        this.type = type;
        this.studyCategory = studyCategory;

        this.wrongExpressionList = wrongList;

        // 맞은개수, 틀린개수 저장
        wrongCount = 0;
        rightCount = 0;
        // Each map entry counts once: a key mapped to true is right and one mapped to false is
        // wrong; a null value would throw when unboxed.
        for (int key : answers.keySet()) {
            if (answers.get(key)) {
                rightCount++;
            } else {
                wrongCount++;
            }
        }

        // 등수
        float score = (float) rightCount / (float) answers.size() * 100;

        // The score is the percentage of right answers. Example: 9 right of 10 gives 90 and
        // "Excellent", 4 of 5 gives 80 and "Very good", and 1 of 2 gives 50 and "Good". An empty
        // map gives 0/0, which is NaN as a float, so every comparison fails and "Try again" is
        // shown.
        String result = "";
        if (score >= 90) {
            result = "Excellent";
        } else if (score >= 80) {
            result = "Very good";
        } else if (score >= 50) {
            result = "Good";
        } else {
            result = "Try again";
        }

        // 결과 복습
        btnReWrong.setEnabled(wrongCount != 0);

        // 결과 입력
        tvResult.setText(result);

        // 차트 데이타
        VALUES[0] = rightCount;
        VALUES[1] = wrongCount;

        // 차트 항목 이름
        NAME_LIST[0] = "정답";
        NAME_LIST[1] = "오답";

        // 차트 타이틀 15자리 이후 생략
        String title = studyCategory.getTitle();
        // Titles of 15 characters or more are cut to the first 15 plus " ...", so a title of
        // exactly 15 characters still gets the suffix.
        if (title.length() >= 15) {
            title = title.substring(0, 15) + " ...";
        }

        // 차트
        mRenderer.setChartTitle(title);
        mRenderer.setChartTitleTextSize(60);
        mRenderer.setInScroll(false);

        for (int i = 0; i < VALUES.length; i++) {
            mSeries.add(NAME_LIST[i] + " " + VALUES[i], VALUES[i]);
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            // After each add the item count is 1 and then 2, so index 0 gets the first colour and
            // index 1 the second.
            renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
            mRenderer.addSeriesRenderer(renderer);
        }

        // 차트그림
        if (mChartView != null) {
            mChartView.repaint();
            // The horizontal scroll to minus half the screen width runs 100 ms later, on a Handler
            // bound to the calling thread's looper, after the repaint has been requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mChartView.scrollTo(-screenWidth / 2, 0);
                }
            }, 100);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //endregion

    public void setListener(OnResultClickListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to move between pages; each button calls its callback only when a
     * listener has been set.
     */
    public interface OnResultClickListener {
        /**
         * 메뉴 화면으로 돌아가기
         */
        void onHomeClick();
        /**
         * 틀린표현 다시보기
         */
        void onReWrongClick(int type, StudyCategory studyCategory, List<KeyExpressionListItem> wrongList);
        /**
         * 처음부터 다시하기
         */
        void onReAllClick(int type, StudyCategory studyCategory);
    }
}
