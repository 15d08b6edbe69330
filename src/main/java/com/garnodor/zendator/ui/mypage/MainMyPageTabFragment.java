/*
 * Hosts two child pages, a video page and a study page, in a pager that is moved by two tab
 * buttons. onCreateView inflates the layout and keeps its root, and onActivityCreated then looks
 * up the buttons and pager inside it, so the two must run in that order. A button click moves the
 * pager, and the pager's page-change callback sets the buttons' selected state. This keeps the
 * highlight in step with the page whichever side starts the change.
 */
package com.garnodor.zendator.ui.mypage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.NonSwipeableViewPager;

public class MainMyPageTabFragment extends Fragment implements View.OnClickListener{

    private View mHeaderView;

    private Button btnVideo;
    private Button btnStudy;

    private NonSwipeableViewPager viewPager;

    public MainMyPageTabFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the fragment framework adds the returned root to the container
        // itself.
        mHeaderView = inflater.inflate(R.layout.fragment_main_mypage_tab, null, false);
        return mHeaderView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnVideo = (Button) mHeaderView.findViewById(R.id.btnVideo);
        btnStudy = (Button) mHeaderView.findViewById(R.id.btnStudy);

        btnVideo.setOnClickListener(this);
        // The video tab starts selected because the pager opens on page 0.
        btnVideo.setSelected(true);
        btnStudy.setOnClickListener(this);

        // List order fixes the page indices: 0 is the video page and 1 the study page, matching
        // the indices used in onClick and onPageSelected.
        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MainMyPageFragment());
        fragments.add(new MainMyPageStudyFragment());

        viewPager = (NonSwipeableViewPager) mHeaderView.findViewById(R.id.viewPager);
        // Uses the child fragment manager so the pages belong to this fragment;
        // FragmentPagerAdapter calls getItem only when that manager does not already hold the
        // page.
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

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    btnVideo.setSelected(true);
                    btnStudy.setSelected(false);
                }else{
                    btnVideo.setSelected(false);
                    btnStudy.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the video button counts as the study button, so a click on btnStudy
        // selects page 1.
        if(v.getId() == btnVideo.getId()){
            btnVideo.setSelected(true);
            btnStudy.setSelected(false);
            viewPager.setCurrentItem(0);
        }else{
            btnVideo.setSelected(false);
            btnStudy.setSelected(true);
            viewPager.setCurrentItem(1);
        }
    }
}
