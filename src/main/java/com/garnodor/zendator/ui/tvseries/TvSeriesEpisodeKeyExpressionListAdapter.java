/*
 * Binds a list of key expression items to rows that show an English and a Korean subtitle, with
 * backgrounds that alternate by position. A row's views are looked up once when it is inflated and
 * kept in a ViewHolder stored in the view's tag, and every getView call rebinds them from the
 * list. The constructor stores the given list itself, so count and content follow later changes to
 * that list.
 */
package com.garnodor.zendator.ui.tvseries;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.util.List;

public class TvSeriesEpisodeKeyExpressionListAdapter extends BaseAdapter {

    /**
     * Caches a row's views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        public View container;
        public TextView englishSubtitleTextView;
        public TextView koreanSubtitleTextView;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<KeyExpressionListItem> mSusbtitleList;

    public TvSeriesEpisodeKeyExpressionListAdapter(Context context, List<KeyExpressionListItem> subtitleList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSusbtitleList = subtitleList;
    }

    @Override
    public int getCount() {
        // The count follows the held list's current size.
        return mSusbtitleList.size();
    }

    @Override
    public KeyExpressionListItem getItem(int position) {
        return mSusbtitleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows get a holder; recycled rows already carry one in their tag, and the cast
        // below relies on that.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_movie_detail_primary_expression, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.container = convertView.findViewById(R.id.container);
            holder.englishSubtitleTextView = (TextView) convertView.findViewById(R.id.subtitle1_textview);
            holder.koreanSubtitleTextView = (TextView) convertView.findViewById(R.id.subtitle2_textview);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Bind the data with the holder
        KeyExpressionListItem subtitle = mSusbtitleList.get(position);

        // Even positions (0, 2, …) get listbg2 and odd positions get listbg. The background is set
        // on every bind so a recycled row does not keep the previous row's background.
        if( position % 2 == 0 ) {
            holder.container.setBackgroundResource(R.drawable.movie_listbg2);
        } else {
            holder.container.setBackgroundResource(R.drawable.movie_listbg);
        }

        // Both subtitles are parsed as HTML, so tags in them render as styled text and entities
        // are decoded.
        holder.englishSubtitleTextView.setText(Html.fromHtml(subtitle.getEnglishSubtitle()));
        holder.koreanSubtitleTextView.setText(Html.fromHtml(subtitle.getKoreanSubtitle()));

        return convertView;
    }

}
