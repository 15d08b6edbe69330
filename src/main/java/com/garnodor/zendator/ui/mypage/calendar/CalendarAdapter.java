package com.garnodor.zendator.ui.mypage.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The days of a month grid, seven a row from Sunday: the last days of the month before, the days of
 * the month (those in day_string2 marked as attended) and the first days of the month after, six
 * weeks in all. The month is the calendar the activity moves; refreshDays reads it again.
 */
public class CalendarAdapter extends BaseAdapter {
	private static final int CELLS = 6 * 7;

	/** "yyyy-MM-dd" of each cell. */
	public static List<String> day_string = new ArrayList<String>();
	/** The attended days of the month shown, keyed by two-digit day ("07"). */
	public static Map<String, Boolean> day_string2 = new HashMap<String, Boolean>();

	private final Context context;
	private final GregorianCalendar month;
	private final List<CalendarCollection> events;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private String shownMonth;
	private View selectedView;

	public CalendarAdapter(Context context, GregorianCalendar month, List<CalendarCollection> events) {
		this.context = context;
		this.month = month;
		this.events = events;
		refreshDays();
	}

	public void refreshDays() {
		day_string.clear();
		selectedView = null;
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(GregorianCalendar.DAY_OF_MONTH, 1);
		shownMonth = format.format(day.getTime()).substring(0, 7);
		day.add(GregorianCalendar.DAY_OF_MONTH, -(day.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY));
		for (int i = 0; i < CELLS; i++) {
			day_string.add(format.format(day.getTime()));
			day.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return day_string.size();
	}

	@Override
	public Object getItem(int position) {
		return day_string.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		String date = day_string.get(position);
		String day = date.substring(8);
		cell.setText(day.replaceFirst("^0", ""));
		boolean inMonth = date.startsWith(shownMonth);
		cell.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);
		cell.setTag(inMonth && day_string2.containsKey(day));
		cell.setBackgroundColor(colorOf(cell));
		return cell;
	}

	public void setSelected(View view, int position) {
		if (selectedView != null && selectedView != view) {
			selectedView.setBackgroundColor(colorOf(selectedView));
		}
		view.setBackgroundColor(context.getResources().getColor(R.color.calendar_selected));
		selectedView = view;
	}

	/** An attended day's colour, or a plain day's. */
	private int colorOf(View cell) {
		return context.getResources().getColor(Boolean.TRUE.equals(cell.getTag()) ? R.color.calendar_attend
				: R.color.calendar_day);
	}

	/**
	 * Shows the messages of the events on the given day, if it has any.
	 */
	public void getPositionList(String date, Activity activity) {
		StringBuilder messages = new StringBuilder();
		for (CalendarCollection event : events) {
			if (date.equals(event.date)) {
				messages.append(messages.length() > 0 ? "\n" : "").append(event.event_message);
			}
		}
		if (messages.length() > 0) {
			Toast.makeText(activity, messages, Toast.LENGTH_SHORT).show();
		}
	}
}
