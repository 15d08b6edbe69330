/*
 * Hosts four study pages in a pager that cannot be swiped, and moves between them. Each child page
 * reports a click through a listener. The callbacks here pick the next page with setCurrentItem
 * and pass the chosen type and StudyCategory to that page's refresh method. Every callback shares
 * the page fields and viewPager, so they work only after onActivityCreated has set them. For a few
 * category ids a study click first needs write-storage permission, and the click is kept in
 * curType and curStudyCategory so onResume can go on after the permission prompt; each new view
 * also starts a background attendance update.
 */
package com.garnodor.zendator.ui.mypage;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.taptwo.android.widget.NonSwipeableViewPager;

/**
 * Hosts the study flow as four pager pages (list, studying, result, favourite sentences) and moves
 * between them with setCurrentItem from the child listeners.
 */
public class MainMyPageStudyFragment extends Fragment {

    /**
     * Request code passed to requestPermissions; nothing in this class reads it back, because
     * onResume checks the permission again instead.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7;
    /**
     * Page indices; they must match the order in which onActivityCreated adds pages to the adapter
     * list, and findPage uses them to build the tags of restored pages.
     */
    public final static int FRAGMENT_LIST = 0;
    public final static int FRAGMENT_STUDYING = 1;
    public final static int FRAGMENT_RESULT = 2;
    public final static int FRAGMENT_FILL = 3;

    private View mHeaderView;

    private MainMyPageStudyListFragment listFragment;
    private MainMyPageStudyingFragment studyingFragment;
    private MainMyPageStudyResultFragment resultFragment;
    private MainMyPageStudyFillFragment fillFragment;

    private NonSwipeableViewPager viewPager;
    /**
     * Last clicked category and type, kept so onResume can continue the study after a permission
     * prompt.
     */
    private StudyCategory curStudyCategory;
    private int curType;
    /**
     * Set just before storage permission is requested; onResume clears it, so it acts only once
     * per request.
     */
    private boolean isPermissionRequest;

    // 출석체크
    private UpdateAttendThread mUpdateAttendThread;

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

        // A new AsyncTask is made each time the view is created, because one AsyncTask instance
        // can be executed only once; the attendance result is discarded.
        mUpdateAttendThread = new UpdateAttendThread();
        mUpdateAttendThread.start();

        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_study, null, false);

        return mHeaderView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after a permission request was made from a list click. If permission is now
        // granted, the database-backed study starts; otherwise the same category is studied
        // through the normal studying page instead.
        if (isPermissionRequest) {
            isPermissionRequest = false;
            if (checkPermission()) {
                studyFromDB(curType, curStudyCategory);
            } else{
                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(curType, curStudyCategory);
            }
        }
    }

    /**
     * Activity 가 생성되고 실행
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ArrayList<Fragment> fragments = new ArrayList<>();

        //
        // 리스트 화면
        //
        listFragment = (MainMyPageStudyListFragment) findPage(FRAGMENT_LIST);
        // Reuses a page that the child fragment manager restored after recreation, so the adapter
        // and the listeners set below refer to the instances actually shown; a new page is made
        // only when none was restored.
        if (listFragment == null) listFragment = new MainMyPageStudyListFragment();
        listFragment.setListener(new MainMyPageStudyListFragment.OnStudyClickListener() {
            @Override
            public void onStudyClick(int type, StudyCategory studyCategory) {
                curType = type;
                curStudyCategory = studyCategory;

                // Category ids are parsed as decimal integers; a non-numeric id throws
                // NumberFormatException here.
                int id = Integer.parseInt(studyCategory.getId());
                switch (id) {
                    // these categories are read from the local DB and need storage permission
                    case 660:
                    case 347:
                    case 475:
                    case 634:
                        if (checkPermission()) {
                            studyFromDB(type, studyCategory);
                        } else {
                            isPermissionRequest = true;
                            // The request goes through the activity, so this fragment gets no
                            // permission result callback; isPermissionRequest lets onResume pick
                            // up the outcome when the fragment resumes.
                            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                        break;

                    default:
                        // Every other category skips the permission check and is studied through
                        // the studying page.
                        viewPager.setCurrentItem(FRAGMENT_STUDYING);
                        studyingFragment.refresh(type, studyCategory);
                        break;
                }
            }
        });

        //
        // 학습하기 화면
        //
        studyingFragment = (MainMyPageStudyingFragment) findPage(FRAGMENT_STUDYING);
        if (studyingFragment == null) studyingFragment = new MainMyPageStudyingFragment();
        studyingFragment.setListener(new MainMyPageStudyingFragment.OnStudyingListener() {
            @Override
            public void onHomeClick() {
                // 홈 처음물로
                viewPager.setCurrentItem(FRAGMENT_LIST);
            }

            @Override
            public void onEmptyFavorite() {
                showEmptyFavorite();
            }

            @Override
            public void onResult(Map<Integer, Boolean> answers, int type, StudyCategory studyCategory, List<KeyExpressionListItem> wrongList) {
                // 학습결과
                viewPager.setCurrentItem(FRAGMENT_RESULT);
                resultFragment.refresh(answers, type, studyCategory, wrongList);
            }

            @Override
            public void onGoCheckUp(int type, StudyCategory studyCategory) {
                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(type, studyCategory);
            }
        });

        //
        // 학습결과 화면
        //
        resultFragment = (MainMyPageStudyResultFragment) findPage(FRAGMENT_RESULT);
        if (resultFragment == null) resultFragment = new MainMyPageStudyResultFragment();
        resultFragment.setListener(new MainMyPageStudyResultFragment.OnResultClickListener() {
            @Override
            public void onHomeClick() {
                // 홈 화면
                viewPager.setCurrentItem(FRAGMENT_LIST);
            }

            @Override
            public void onReWrongClick(int type, StudyCategory studyCategory, List<KeyExpressionListItem> wrongList) {
                // 틀린표현 다시보기
                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                // Passing wrongList limits the new round to the expressions answered wrong, while
                // onReAllClick below uses the two-argument refresh to restart the whole category.
                studyingFragment.refresh(type, studyCategory, wrongList);
            }

            @Override
            public void onReAllClick(int type, StudyCategory studyCategory) {
                // 처음부터 다시하기
                viewPager.setCurrentItem(FRAGMENT_STUDYING);
                studyingFragment.refresh(type, studyCategory);
            }
        });

        //
        // 즐겨찾기 문장 보기 화면
        //
        fillFragment = (MainMyPageStudyFillFragment) findPage(FRAGMENT_FILL);
        if (fillFragment == null) fillFragment = new MainMyPageStudyFillFragment();
        fillFragment.setListener(new MainMyPageStudyFillFragment.OnStudyingListener() {
            @Override
            public void onEmptyFavorite() {
                showEmptyFavorite();
            }

            @Override
            public void onHomeClick() {
                viewPager.setCurrentItem(FRAGMENT_LIST);
            }
        });

        // Insertion order fixes the page indices, so it must match FRAGMENT_LIST,
        // FRAGMENT_STUDYING, FRAGMENT_RESULT and FRAGMENT_FILL.
        fragments.add(listFragment);
        fragments.add(studyingFragment);
        fragments.add(resultFragment);
        fragments.add(fillFragment);

        // viewPager is assigned only here, and only when a view was inflated; every navigation
        // callback above uses it, so they rely on this having run.
        if (mHeaderView != null) {
            viewPager = (NonSwipeableViewPager) mHeaderView.findViewById(R.id.viewPager);
            // FragmentPagerAdapter tags each page it adds with the pager id and the position,
            // which is the tag findPage looks up after recreation.
            viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }
            });
        }
    }
    /**
     * Called when a study page finds no favourites: opens the dialog activity as an alert with the
     * message, then returns the pager to the list page.
     */
    private void showEmptyFavorite() {
        // 즐겨찾기 목록 없음
        Intent intent = new Intent(getActivity(), MainMyPageStudyDialogActivity.class);
        intent.putExtra("type", MainMyPageStudyDialogActivity.TYPE_ALERT);
        intent.putExtra("content", "즐겨찾기가 없습니다.");
        startActivity(intent);

        // 처음으로 돌려보냄
        viewPager.setCurrentItem(FRAGMENT_LIST);
    }

    /**
     * A database title's favourite fill-the-blank goes to the favourite sentences; every other
     * type is studied from the database.
     */
    private void studyFromDB(int type, StudyCategory studyCategory) {
        // The fill page takes the category id parsed to an int together with the title, so the id
        // must be numeric here as in the list click.
        if (type == MainMyPageStudyDialogActivity.TYPE_CHECKUP_FILL_FAVORITE) {
            viewPager.setCurrentItem(FRAGMENT_FILL);
            fillFragment.refresh(Integer.parseInt(studyCategory.getId()), studyCategory.getTitle());
        } else {
            viewPager.setCurrentItem(FRAGMENT_STUDYING);
            studyingFragment.refreshFromDB(type, studyCategory);
        }
    }

    /**
     * Calls CmsClient updateAttend once off the main thread; start executes the task, stop cancels
     * it with interruption, and onPostExecute ignores the result.
     */
    private class UpdateAttendThread extends AsyncTask<Void, Void, Boolean> {

        public void start() {
            execute();
        }

        public void stop() {
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task that was cancelled before it ran returns null without calling updateAttend.
            if (isCancelled()) return null;

            return CmsClient.getInstance().updateAttend();
        }

        @Override
        protected void onPostExecute(Boolean result) {//nothing
        }
    }
    //endregion

    /**
     * Returns the page the child fragment manager restored for the given position, using the tag
     * FragmentPagerAdapter gives its pages, or null when there is none.
     */
    private Fragment findPage(int position) {
        // Example: for position 2 the tag is "android:switcher:", then the R.id.viewPager value,
        // then ":" and 2. The caller casts the result to the page type for that position.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    private boolean checkPermission() {
        // -1 is PackageManager.PERMISSION_DENIED, so any other result, which is
        // PERMISSION_GRANTED, counts as granted.
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result != -1;
    }
}
