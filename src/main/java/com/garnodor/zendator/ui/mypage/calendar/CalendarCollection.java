package com.garnodor.zendator.ui.mypage.calendar;

import java.util.ArrayList;

/**
 * An event on a calendar day ("yyyy-MM-dd") with its message. date_collection_arr holds the
 * events the calendar shows when their day is tapped.
 */
public class CalendarCollection {
	public static ArrayList<CalendarCollection> date_collection_arr = new ArrayList<CalendarCollection>();

	public String date;
	public String event_message;

	public CalendarCollection(String date, String event_message) {
		this.date = date;
		this.event_message = event_message;
	}
}
