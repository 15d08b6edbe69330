/*
 * Supplies one banner page per PromoBanner to a ViewPager. instantiateItem inflates a page, fills
 * in the title, description, rating stars and text, a level icon and a remote banner image, adds
 * the page to the container and returns that view as the page key. isViewFromObject and
 * destroyItem rely on that key being the view itself. Because getItemPosition always answers
 * POSITION_NONE, a notifyDataSetChanged call makes the pager rebuild every page from the current
 * list.
 */
package com.garnodor.zendator.ui.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garnodor.zendator.cms.model.PromoBanner;
import com.garnodor.zendator2.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainHomeBannerPagerAdapter extends PagerAdapter {
    private static final String TAG = MainHomeBannerPagerAdapter.class.getSimpleName();

    // layout inflater
    private LayoutInflater mInflater;
    // video list
    private List<PromoBanner> mVideoList;

    /**
     * Keeps the caller's list itself rather than a copy, so a clear and addAll done by the caller
     * shows here once the pager is notified.
     */
    public MainHomeBannerPagerAdapter(Context context, List<PromoBanner> videoList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page is keyed by the root view that instantiateItem returns, so an identity check
        // is enough.
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // video content
        PromoBanner video = mVideoList.get(position);

        // view
        View view = mInflater.inflate(R.layout.list_item_main_home_banner, container, false);

        // video content thumb image view
        ImageView videoThumbImageView = (ImageView) view.findViewById(R.id.video_thumb_imageview);

        // title text view
        TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);

        // subtitle text view
        TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_textview);

        // grade rating bar (화면에 별표로 보여지는 부분)
        RatingBar gradeRatingBar = (RatingBar) view.findViewById(R.id.grade_ratingbar);

        // rating text view
        TextView ratingTextView = (TextView) view.findViewById(R.id.rating_textview);

        // level image view
        ImageView levelImageView = (ImageView) view.findViewById(R.id.level_imageview);

        // preview image view
        ImageView previewImageView = (ImageView) view.findViewById(R.id.preview_imageview);

        // Measured sizes stay 0 until a view has gone through a measure pass, so these logs can
        // show zeros for a page that has just been inflated.
        Log.w(TAG, "container width: " + container.getMeasuredWidth() + ", height: " + container.getMeasuredHeight());
        Log.w(TAG, "thumbImageView width: " + videoThumbImageView.getMeasuredWidth() + ", height: " + videoThumbImageView.getMeasuredHeight());

        titleTextView.setText(video.getEnglishTitle());
        subtitleTextView.setText(video.getDescription());
        // The star bar gets half the rating while the text shows the raw value; for example a
        // rating of 7 fills 3.5 stars and shows "7".
        gradeRatingBar.setRating(video.getRating() / 2.0f);
        ratingTextView.setText(String.valueOf(video.getRating()));

        // level image
        if (video.getLevel() >= 4.0f) {
            // Thresholds are tested from the highest down: 4 or more picks the hc icon, 3 up to
            // below 4 the mc icon, and anything lower, negatives included, the sc icon; a level of
            // 3.5 gives mc.
            levelImageView.setImageResource(R.drawable.ic_stat_level_hc_main);
        }
        else if (video.getLevel() >= 3.0f) {
            levelImageView.setImageResource(R.drawable.ic_stat_level_mc_main);
        }
        else {
            levelImageView.setImageResource(R.drawable.ic_stat_level_sc_main);
        }

        // load image
        videoThumbImageView.setImageDrawable(null);
        // The old drawable is cleared first so the page shows no stale picture while Picasso loads
        // this URL asynchronously into the view.
        Picasso.get()
                .load(video.getBannerImageUrl())
                .into(videoThumbImageView);

        // add view
        container.addView(view, 0);

        // The same view is added to the container and returned, and destroyItem later removes it.
        return view;
    }

    @Override
    public int getItemPosition(Object obj) {
        // No existing page keeps its place, so after notifyDataSetChanged every page is destroyed
        // and instantiated again from the current list.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        // obj is the view returned by instantiateItem, so the cast holds.
        container.removeView((View) obj);
    }
}
