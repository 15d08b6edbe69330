/*
 * Builds a title-less Dialog whose content is a full-size FrameLayout holding one ListView with
 * thin gray dividers. The adapter, item clicks and window background are set through pass-through
 * setters. Both constructors run initDialog before initViews, because Android requires window
 * features to be requested before setContentView.
 */
package com.garnodor.zendator.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnodor.zendator.util.Util;

public class ListDialog extends Dialog {

    private ListView mListView;

    public ListDialog(Context context, int theme) {
        super(context, theme);
        initDialog();
        initViews();
    }

    public ListDialog(Context context) {
        super(context);
        initDialog();
        initViews();
    }

    private void initDialog() {
        // This must run before setContentView in initViews, or the framework throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initViews() {
        FrameLayout body = new FrameLayout(getContext());
        body.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mListView = new ListView(getContext());
        // With WRAP_CONTENT height the list takes only the space its rows need inside the
        // full-size frame.
        mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.setDivider(getContext().getResources().getDrawable(android.R.color.darker_gray));
        // The divider is one unit from Util.convertDpToPx, truncated to an int.
        mListView.setDividerHeight((int) Util.convertDpToPx(1));
        body.addView(mListView);
        setContentView(body);
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setBackground(Drawable background) {
        // This changes the dialog window's background, not the list's.
        this.getWindow().setBackgroundDrawable(background);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }
}
