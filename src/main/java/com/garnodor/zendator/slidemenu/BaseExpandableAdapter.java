/*
 * Adapts a list of menu titles, and a list of child strings per title, to an expandable list used
 * as a slide menu. Groups are styled by position together with title: position 0 "Home" as a
 * header, 8 "쿠폰" and 9 "환경설정" as grey bottom items with icons, and everything else in a default
 * style. Children "HC", "MC" and "SC" get a colored code followed by a grey description, and other
 * children of group 7 get plain black text. Both view methods reuse recycled rows through a
 * ViewHolder stored in the row's tag.
 */
package com.garnodor.zendator.slidemenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

import java.util.ArrayList;

/**
 * BaseExpandableAdapter Class
 *
 */
@SuppressLint("ResourceAsColor")
public class BaseExpandableAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> groupList = null;
	/**
	 * Indexed in parallel with groupList: childList.get(g) must exist for every group index g, or
	 * getChild and getChildrenCount throw.
	 */
	private ArrayList<ArrayList<String>> childList = null;
	private LayoutInflater inflater = null;
	/**
	 * Shared holder that each getGroupView and getChildView call reassigns before use, so it only
	 * refers to the row currently being bound.
	 */
	private ViewHolder viewHolder = null;
	private Context mContext = null;

	private boolean mFlag = false;

	private String mSlideMenu[];

	public BaseExpandableAdapter(Context c, ArrayList<String> groupList,
			ArrayList<ArrayList<String>> childList) {
		super();
		this.inflater = LayoutInflater.from(c);
		this.groupList = groupList;
		this.childList = childList;
		this.mContext = c;
		mSlideMenu = c.getResources().getStringArray(R.array.slide_menu);

	}

	// <----- GroupList 관련 메소드
	// ---------------------------------------------------------------------------------------->
	// 1. Get Method
	// for GroupList
	@Override
	public String getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	// 2. GroupList Size ( 그룹 사이즈값 )
	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	// 3. Group ID Value ( 그룹 아이디 값 )
	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are simply the positions.
		return groupPosition;
	}

	// 4. Group View
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A new row is inflated only when the list has none to recycle; the holder caches its
		// subviews and the loaded typeface so later binds skip findViewById and font loading.
		if (convertView == null) {
			// 4.1 재활용 View가 없을 때 ViewHolder 생성 후 초기화
			viewHolder = new ViewHolder();

			// XML 전개자를 이용해 XML을 재활용 View로 만든다.
			convertView = inflater
					.inflate(R.layout.list_row_group, parent, false);

			// 뷰 캐싱 ( 재사용 )
			// convertView.setTag()를 이용해 ViewHolder객체를 재활용 뷰에 저장해두면 다음에 재활용 뷰를 전달받을 때
			// 화면에 보이지 않는 뷰에 대한 참조를 다시 검색할 필요가 없다.
			viewHolder.tv_groupName = (TextView) convertView
					.findViewById(R.id.tv_group);
			viewHolder.iv_image = (ImageView) convertView
					.findViewById(R.id.iv_image);
			viewHolder.iv_image_icon = (ImageView) convertView
					.findViewById(R.id.iv_image_icon);

			viewHolder.iv_image_bottom_line = (ImageView) convertView
					.findViewById(R.id.iv_image_bottom_line);

			viewHolder.group_item_layout = (LinearLayout) convertView
					.findViewById(R.id.group_item_layout);

			viewHolder.tv_groupName.setTypeface(Typeface.createFromAsset(
					convertView.getContext().getAssets(),
					"fonts/nanumgothic.ttf"));

			convertView.setTag(viewHolder);

		} else {
			// 4.2 재활용 View 가 있는 경우
			// ViewHolder에서 재활용 TextView
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each branch below sets text, size, color, the bold flag, background and the three image
		// visibilities, since a recycled row may still carry another branch's styling.
		String menuTitle = groupList.get(groupPosition);

		// Position and title must both match; for example a "Home" title at position 3 falls
		// through to the default branch.
		if (0 == groupPosition && "Home".equals(menuTitle)) {
			Log.d("dk", "groupPosition : " + groupPosition + " " + menuTitle);
			viewHolder.tv_groupName.setText(getGroup(groupPosition));
			viewHolder.tv_groupName.setTextSize(20);
			viewHolder.tv_groupName.setTextColor(Color.rgb(255, 255, 255));
			// OR adds fake bold; the other branches clear it with AND NOT so the flag does not
			// stay on recycled rows.
			viewHolder.tv_groupName.setPaintFlags(viewHolder.tv_groupName
					.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);

			viewHolder.group_item_layout
					.setBackgroundResource(R.drawable.slide_menu_home_background);

			viewHolder.iv_image.setVisibility(View.GONE);
			viewHolder.iv_image_icon.setVisibility(View.GONE);
			viewHolder.iv_image_bottom_line.setVisibility(View.GONE);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Left indent of 15 dp, converted to pixels by Util.getPixelFromDP.
			lp.leftMargin = Util.getPixelFromDP(15);
			viewHolder.tv_groupName.setLayoutParams(lp);
		} else if (8 == groupPosition && "쿠폰".equals(menuTitle)) {
			viewHolder.tv_groupName.setPaintFlags(viewHolder.tv_groupName
					.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			Log.d("dk", "groupPosition : " + groupPosition + " " + menuTitle);
			viewHolder.tv_groupName.setText(getGroup(groupPosition));
			viewHolder.tv_groupName.setTextSize(14);
			viewHolder.tv_groupName.setTextColor(Color.rgb(83, 83, 83));

			viewHolder.group_item_layout
					.setBackgroundResource(R.color.slide_menu_bottom_item_background);

			// The coupon row shows the image and icon but hides the bottom line, while the
			// settings row below shows all three.
			viewHolder.iv_image.setVisibility(View.VISIBLE);
			viewHolder.iv_image_bottom_line.setVisibility(View.GONE);
			viewHolder.iv_image_icon.setVisibility(View.VISIBLE);
			viewHolder.iv_image_icon
					.setBackgroundResource(R.drawable.slide_menu_coupon);
		} else if (9 == groupPosition && "환경설정".equals(menuTitle)) {
			viewHolder.tv_groupName.setPaintFlags(viewHolder.tv_groupName
					.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			Log.d("dk", "groupPosition : " + groupPosition + " " + menuTitle);
			viewHolder.tv_groupName.setText(getGroup(groupPosition));
			viewHolder.tv_groupName.setTextSize(14);
			viewHolder.tv_groupName.setTextColor(Color.rgb(83, 83, 83));
			viewHolder.group_item_layout
					.setBackgroundResource(R.color.slide_menu_bottom_item_background);
			viewHolder.iv_image.setVisibility(View.VISIBLE);
			viewHolder.iv_image_bottom_line.setVisibility(View.VISIBLE);
			viewHolder.iv_image_icon.setVisibility(View.VISIBLE);
			viewHolder.iv_image_icon
					.setBackgroundResource(R.drawable.slide_menu_setting);
		} else {
			// Default style for ordinary entries: no images, size 18 dark text on a white
			// background.
			Log.d("dk", "else groupPosition : " + groupPosition + " "
					+ menuTitle);
			viewHolder.tv_groupName.setPaintFlags(viewHolder.tv_groupName
					.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			viewHolder.tv_groupName.setText(getGroup(groupPosition));
			viewHolder.iv_image.setVisibility(View.GONE);
			viewHolder.iv_image_icon.setVisibility(View.GONE);
			viewHolder.iv_image_bottom_line.setVisibility(View.GONE);
			viewHolder.tv_groupName.setTextSize(18);
			viewHolder.tv_groupName.setTextColor(Color.rgb(37, 37, 37));
			viewHolder.group_item_layout
					.setBackgroundResource(R.color.white);
		
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = Util.getPixelFromDP(15);
			viewHolder.tv_groupName.setLayoutParams(lp);
		}

		return convertView;
	}

	// ----->
	// <----- ChildList 관련 메소드
	// ---------------------------------------------------------------------------------------->
	// 1. Get Method
	@Override
	public String getChild(int groupPosition, int childPosition) {
		// Throws IndexOutOfBoundsException if the group has no child list or childPosition is past
		// its end.
		return childList.get(groupPosition).get(childPosition);
	}

	// 2. Child Size 값
	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	// 3. Child ID Value (Group 과 동일)
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the child positions, so they repeat across groups.
		return childPosition;
	}

	// 4. Child View
	@SuppressLint("ResourceAsColor")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// 재활용 View가 없을 때
			// viewHolder 생성 후 초기화
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.list_row, null);
			viewHolder.tv_childName = (TextView) convertView
					.findViewById(R.id.tv_child);

			convertView.setTag(viewHolder); // 재활용 View에 ViewHolder 객체를 저장
		} else {
			// 1. ViewHolder에 재활용 뷰가 있는 경우
			// 재활용 TextView
			viewHolder = (ViewHolder) convertView.getTag();
			// 태그를 이용하고 있으므로 한 줄이면 끝.
		}

		// Matching is on the exact child string; for "HC" the text becomes "HC   -   High
		// Concentration", the first space at index 2 starts the grey span, and only "HC" keeps the
		// R.color.hc color.
		if("HC".equals(getChild(groupPosition, childPosition))) {
			viewHolder.tv_childName.setTextColor(mContext.getResources().getColor(R.color.hc));
			String str1 = getChild(groupPosition, childPosition) + "   -   High Concentration";
			String str2 = " ";
			setTextViewColorPartial(viewHolder.tv_childName, str1, str2, 0xFFFFFF);
		} else if("MC".equals(getChild(groupPosition, childPosition))) {
			viewHolder.tv_childName.setTextColor(mContext.getResources().getColor(R.color.mc));
			viewHolder.tv_childName.setText(getChild(groupPosition,
					childPosition) + "_Moderate Concentration");
			String str1 = getChild(groupPosition, childPosition) + "  -   Moderate Concentration";
			String str2 = " ";
			setTextViewColorPartial(viewHolder.tv_childName, str1, str2, 0xFFFFFF);
		} else if("SC".equals(getChild(groupPosition, childPosition))) {
			viewHolder.tv_childName.setTextColor(mContext.getResources().getColor(R.color.sc));
			viewHolder.tv_childName.setText(getChild(groupPosition,
					childPosition) + "_Soft Concentration");
			String str1 = getChild(groupPosition, childPosition) + "   -   Soft Concentration";
			String str2 = " ";
			setTextViewColorPartial(viewHolder.tv_childName, str1, str2, 0xFFFFFF);
		} else if(7 == groupPosition) {
			viewHolder.tv_childName.setText(getChild(groupPosition,
					childPosition));
			viewHolder.tv_childName.setTextColor(mContext.getResources().getColor(R.color.black));
		}
		
		return convertView;
	}
	
	
	// subtext 이후의 글자를 회색으로 표시한다. color 값은 사용하지 않는다.
	public void setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
		// BufferType.SPANNABLE makes getText return a Spannable, so the cast below holds and spans
		// can be added in place.
		view.setText(fulltext, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) view.getText();
		// The grey span runs from the first occurrence of subtext to the end; subtext must occur,
		// because indexOf returns -1 otherwise and setSpan rejects a negative start. Every caller
		// passes a single space, which each of their strings contains.
		int i = fulltext.indexOf(subtext);
		// EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
		str.setSpan(new ForegroundColorSpan(Color.rgb(60, 60, 60)), i, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	

	// ----->

	// <----- 메소드
	// ---------------------------------------------------------------------------------------->
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int arg0, int arg1) {
		// Every child is selectable, so the list delivers child clicks.
		return true;
	}


	/**
	 * Holds subviews of either row layout: group rows fill every field except tv_childName, while
	 * child rows fill only tv_childName.
	 */
	static class ViewHolder {

		public TextView tv_groupName;
		public TextView tv_childName;
		public ImageView iv_image;
		public ImageView iv_image_icon;
		public ImageView iv_image_bottom_line;
		public LinearLayout group_item_layout;

	}

}
