/*
 * Builds the list of titles that can be studied from the user's TV series purchases and content
 * purchases. It shows them sorted by a choice saved in shared preferences and turns row clicks
 * into study requests. A study or check-up click remembers the row's StudyCategory and opens
 * MainMyPageStudyDialogActivity for a result. onActivityResult then either reopens the dialog for
 * a second-level choice or passes the chosen type and the remembered category to the
 * OnStudyClickListener set by the host. lists is the one backing list: onActivityCreated fills it
 * once, each sort reorders it in place, and the sorted list is handed to the adapter.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.ui.mypage.calendar.CalendarActivity;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MainMyPageStudyListFragment extends Fragment {

    /**
     * Preference key under which the chosen index into orders is stored.
     */
    private final String SORT_KEY = "SORT";

    private View mHeaderView;

    private ListView lvStudy;
    private MainMyPageStudyAdapter adapter;
    private Button btnOrder;

    private ArrayList<StudyCategory> lists;
    /**
     * Row picked before the dialog opened; onActivityResult sends it along with the returned type.
     */
    private StudyCategory currentStudyCategory;
    private String[] orders;

    private OnStudyClickListener listener;

    //region Fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * View 가 생성되고 실행 된다.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_study_list, null, false);
        return mHeaderView;
    }
    //endregion

    public void setListener(OnStudyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Activity 가 생성되고 실행
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 액션바 타이틀 바꾸기
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.zendator_title);

        orders = getActivity().getResources().getStringArray(R.array.order_array);

        lvStudy = (ListView) mHeaderView.findViewById(R.id.lvStudy);
        btnOrder = (Button) mHeaderView.findViewById(R.id.btnOrder);
        // Temporary label; the call to sorting at the end of this method replaces it with the
        // saved order.
        btnOrder.setText(orders[0]);

        // Must exist before refreshPurchaseContents appends to it and before the adapter is built
        // around it.
        lists = new ArrayList<>();

        // purchased contents
        refreshPurchaseContents();

        adapter = new MainMyPageStudyAdapter(getActivity(), R.layout.row_main_mypage_study, lists);
        adapter.setListener(new MainMyPageStudyAdapter.OnListBtnClickListener() {
            @Override
            public void onListStudyClick(int position) {
                // Remembers the clicked row's category so the dialog's result can be applied to it
                // later.
                currentStudyCategory = lists.get(position);
                showDialog(MainMyPageStudyDialogActivity.TYPE_STUDY);
            }

            @Override
            public void onListCheckClick(int position) {
                currentStudyCategory = lists.get(position);
                showDialog(MainMyPageStudyDialogActivity.TYPE_CHECKUP);
            }
        });
        lvStudy.setAdapter(adapter);

        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(orders, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int order) {
                        dialog.dismiss();
                        // order is the index picked in the orders array; it is applied at once and
                        // saved, so the next creation starts with the same order.
                        sorting(order);
                        saveSharedPreferences(SORT_KEY, order);
                    }
                });
                builder.show();
            }
        });

        mHeaderView.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CalendarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // The default 0 sorts by insertion number when nothing has been saved yet.
        int order = loadSharedPreferences(SORT_KEY, 0);
        sorting(order);
    }

    private void sorting(int order) {
        // order must be a valid index into orders; 0 sorts by no, and every other value sorts by
        // title.
        btnOrder.setText(orders[order]);
        if (order == 0) {
            Collections.sort(lists, sortByNo);
        } else {
            Collections.sort(lists, sortByTitle);
        }
        adapter.swapItems(lists);
    }

    Comparator<StudyCategory> sortByTitle = new Comparator<StudyCategory>() {
        @Override
        public int compare(StudyCategory o1, StudyCategory o2) {
            // Strips each "[" and the digits right after it, so titles that differ only in that
            // number compare equal. Example: "Show [2]" and "Show [10]" both become "Show ]", and
            // titleNumber then puts 2 before 10 rather than in text order, which would put 10
            // first.
            String title1 = o1.getTitle().replaceAll("\\[(\\d*)", "");
            String title2 = o2.getTitle().replaceAll("\\[(\\d*)", "");
            if (title1.equalsIgnoreCase(title2)) {
                return titleNumber(o1.getTitle()) - titleNumber(o2.getTitle());
            } else {
                // Unequal titles compare on the stripped text, ignoring case like the check above.
                return title1.compareToIgnoreCase(title2);
            }
        }

        int titleNumber(String title) {
            // Removes each whitespace character together with the digits after it, then drops
            // every non-digit and reads what remains. Example: "Show [10]" loses its space,
            // becomes "Show[10]" and gives 10; "Ep 3 [2]" loses " 3" and gives 2; a title with no
            // digits left gives 0.
            String number = title.replaceAll("\\s(\\d*)", "");
            number = number.replaceAll("\\D", "");
            return number.isEmpty() ? 0 : Integer.parseInt(number);
        }
    };

    Comparator<StudyCategory> sortByNo = new Comparator<StudyCategory>() {
        @Override
        public int compare(StudyCategory o1, StudyCategory o2) {
            // no is the list size at the moment of insertion, so it is unique per row, and this
            // ascending order restores the order in which rows were added; the comparator never
            // returns 0.
            if (o1.getNo() >= o2.getNo()) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so the registration lasts as long as
        // the view.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);

        super.onDestroyView();
    }

    private void showDialog(int type) {
        Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
        // Request code 1000 is not checked in onActivityResult, which handles any result that
        // carries data.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type);
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null Intent, as when the dialog finishes without setting one, is ignored. With no
        // "CLICK" extra the type is -1, and it is still passed on to the listener.
        if (data != null) {
            int type = data.getIntExtra("CLICK", -1);
            // These two types open a sub-menu: the dialog opens again showing that type, and its
            // next result comes back here with the remembered row unchanged.
            if (type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_MAKE || type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL) {
                showDialog(type);
            } else if (listener != null) {
                listener.onStudyClick(type, currentStudyCategory);
            }
        }
    }

    /**
     * 구매 상품 목록
     */
    private void refreshPurchaseContents() {
        Map<String, TvSeries> purchasedTvSeries = new HashMap<>();
        // First pass, over series bought as a whole. Each series is cached by id so that the
        // second pass does not list its episodes again.
        for (Purchase purchase : CmsClient.getInstance().getTvSeriesPurchaseList()) {
            TvSeries series = purchase.getTvSeries();
            // instanceof is also false for a null series, so such purchases are skipped.
            if (!(series instanceof TvSeries)) continue;
            purchasedTvSeries.put(series.getId(), series); // cache
            for (Episode episode : series.getEpisodes()) {
                // Within a purchased series, only episodes that are themselves marked purchased
                // are listed.
                if (!CmsClient.getInstance().isProductPurchased(episode)) continue;

                String episodeId = episode.getId();
                // Episode ids must be numeric, since parseInt throws on any other id.
                int no = Integer.parseInt(episodeId);

                // excluded episode ids
                if ((no >= 578 && no <= 580) || (no >= 745 && no <= 747)
                        || (no >= 635 && no <= 637) || (no >= 550 && no <= 551)
                        || no == 508) continue;

                // 구매한 에피소드 add
                lists.add(new StudyCategory(lists.size(), episode.getId(), episode.getTitle(), episode.getKeyExpressionUrl()));
            }
        }

        // Second pass, over single content purchases. An episode adds the purchased episodes of
        // its whole series the first time that series is seen, and a movie is added on its own.
        for (Purchase purchase : CmsClient.getInstance().getContentPurchaseList()) {
            Video video = purchase.getVideo();
            if (video instanceof Episode) {
                TvSeries purchasedSeries = purchase.getTvSeries();
                TvSeries cached = purchasedTvSeries.get(purchasedSeries.getId());

                // 구매했던 시리즈가 아닐 경우 추가
                if (cached == null) {
                    purchasedTvSeries.put(purchasedSeries.getId(), purchasedSeries);

                    // 구매했던 시리즈 에피소드 검사
                    for (Episode episode : purchasedSeries.getEpisodes()) {
                        if (CmsClient.getInstance().isProductPurchased(episode)) {
                            int episodeId = Integer.parseInt(episode.getId());
                            // Unlike the first pass, this pass skips ids above 900 instead of the
                            // fixed excluded ranges.
                            if (episodeId > 900) continue;

                            // 구매한 에피소드 add
                            lists.add(new StudyCategory(lists.size(), episode.getId(), episode.getTitle(), episode.getKeyExpressionUrl()));
                        }
                    }
                }
            } else if (video instanceof Video) {
                // 구매한 영화 add
                lists.add(new StudyCategory(lists.size(), video.getId(), video.getTitle(), ((Movie) video).getKeyExpressionUrl()));
            }
        }
    }

    /**
     * sharedpreference 정렬 조건 저장
     * @param type 리스트 정렬 형태
     */
    private void saveSharedPreferences(String key, int type) {
        // loadSharedPreferences reads the same "PREFERENCE" file; commit writes synchronously
        // before returning.
        SharedPreferences preferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, type);
        editor.commit();
    }

    /**
     * sharedpreference 정렬 조건 로드
     */
    private int loadSharedPreferences(String key, int defaultValue) {
        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Implemented by the host fragment; it receives the dialog's chosen type with the row's
     * category, or -1 when the result had no type.
     */
    public interface OnStudyClickListener {
        void onStudyClick(int type, StudyCategory studyCategory);
    }
}
