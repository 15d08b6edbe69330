/*
 * Feeds a list of region name strings to a spinner. Each string becomes a row inflated from
 * list_item_region, with the name shown in android.R.id.text1. The constructor keeps the list by
 * reference and reads it on every count, item and view request, so changes to it show once the
 * spinner redraws.
 */
package com.garnodor.zendator.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.util.List;

public class RegionSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private List<String> mRegionList;
    private LayoutInflater mInflater;

    public RegionSpinnerAdapter(Context context, List<String> regionList) {

        mContext = context;
        mRegionList = regionList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return mRegionList.size();
    }

    @Override
    public String getItem(int position) {

        return mRegionList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is only the row index, so it stays tied to a region only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused, and only its text and width are set again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_region, parent, false);
        }

        String region = mRegionList.get(position);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(region);

        // 좌우 여백을 없애는 작업
        ViewGroup.LayoutParams param = convertView.getLayoutParams();
        // A row with no layout params gets new list params here, so the width below has somewhere
        // to be stored.
        if (param == null) {
            param = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        param.width = parent.getWidth();
        convertView.setLayoutParams(param);

        return convertView;
    }
}
