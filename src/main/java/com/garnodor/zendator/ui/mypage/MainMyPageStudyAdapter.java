/*
 * Fills a list of study categories, where each row shows a title plus a check button and a study
 * button, and passes their clicks to a listener along with the row position. getCount and getView
 * read the lists field rather than the ArrayAdapter's own storage. The constructor sets that field
 * and swapItems replaces it, so swapItems is how to change the rows shown.
 */
package com.garnodor.zendator.ui.mypage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garnodor.zendator2.R;

import java.util.ArrayList;

public class MainMyPageStudyAdapter extends ArrayAdapter<StudyCategory> {

	private ArrayList<StudyCategory> lists;
	private Context context;
	private OnListBtnClickListener listener;

	static class ViewHolder {
		TextView titleView;
		Button checkButton;
		Button studyButton;
	}

	// 어댑터를 갱신해주는 메소드(lists에 아이템 추가후 호출)
	public void swapItems(ArrayList<StudyCategory> lists) {
		// getView reads rows from this field, and getCount reports its size.
		this.lists = lists;
		// This makes the list call getCount and getView again, so rows from the new list appear.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	public MainMyPageStudyAdapter(Context context, int txtViewRosourceId, ArrayList<StudyCategory> items) {
		super(context, txtViewRosourceId, items);

		lists = items;
		this.context = context;
	}

	public void setListener(OnListBtnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View convertview = convertView;
		ViewHolder viewHolder;

		// A null convertView means no recycled row was offered, so a row is inflated and its child
		// views are cached in a ViewHolder stored as the tag. Recycled rows reuse that holder
		// instead of searching the layout again.
		if (convertview == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertview = inflater.inflate(R.layout.row_main_mypage_study, null);
			convertview.setSoundEffectsEnabled(false);// 행 클릭 사운드 없애기

			viewHolder = new ViewHolder();
			viewHolder.titleView = (TextView) convertview.findViewById(R.id.tvTitle);
			viewHolder.checkButton = (Button) convertview.findViewById(R.id.btnCheck);
			viewHolder.studyButton = (Button) convertview.findViewById(R.id.btnStudy);
			convertview.setTag(viewHolder);// set the tag
		} else {
			viewHolder = (ViewHolder) convertview.getTag();
		}

		StudyCategory category = lists.get(position);
		viewHolder.titleView.setText(category.getTitle());
		// Both click listeners are set again on every call because a recycled row may last have
		// shown another position. Each listener captures this call's position, so the third row
		// reports 2. The listener field is read at click time, so a listener set after binding
		// still receives clicks.
		viewHolder.checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onListCheckClick(position);
				}
			}
		});
		viewHolder.studyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onListStudyClick(position);
				}
			}
		});
		return convertview;
	}

	public interface OnListBtnClickListener {
		/**
		 * 체크 버튼 클릭시 콜백, 리스트 항목 위치 반환
		 * @param id    리스트 항목 위치
		 */
		void onListCheckClick(int id);

		/**
		 * 학습하기 버튼 클릭시 콜백, 리스트 항목 위치 반환
		 * @param id    리스트 항목 위치
		 */
		void onListStudyClick(int id);
	}
}
