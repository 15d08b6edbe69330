/*
 * Shows a month calendar grid and marks the days that CmsClient.getAttend returns for the shown
 * year and month. cal_month holds the shown month. The prev/next buttons and taps on spill-over
 * days move it by one month, then setAttend starts a background fetch. When a fetch finishes, its
 * day list is written as two-digit keys into the shared CalendarAdapter.day_string2 map. The grid
 * adapter is created from the first result and refreshed on later ones, and starting a new fetch
 * cancels the previous task.
 */
package com.garnodor.zendator.ui.mypage.calendar;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator2.R;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarActivity extends Activity {
	private static final String TAG = "kjw";
	/**
	 * cal_month is the month on display and is passed to the adapter's constructor; cal_month_copy
	 * is a clone taken at startup, so later month moves do not change it.
	 */
	public GregorianCalendar cal_month, cal_month_copy;
	/**
	 * Stays null until the first fetch result arrives, so the grid has no adapter before then.
	 */
	private CalendarAdapter cal_adapter;
	private TextView tv_month;
	private GridView gridview;
	private GetAttendThread mGetAttendThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypage_calender);

		cal_month = (GregorianCalendar) GregorianCalendar.getInstance();
		cal_month_copy = (GregorianCalendar) cal_month.clone();

		// Starts the first fetch; the grid adapter is built from its result in showAttend.
		setAttend();

		tv_month = (TextView) this.findViewById(R.id.tv_month);
		tv_month.setText(DateFormat.format("yyyy년 MM월",
				cal_month));

		ImageButton previousButton = (ImageButton) findViewById(R.id.ib_prev);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToPreviousMonth();
				setAttend();
			}
		});

		ImageButton nextButton = (ImageButton) findViewById(R.id.Ib_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToNextMonth();
				setAttend();
			}
		});

		gridview = (GridView) findViewById(R.id.gv_calendar);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				((CalendarAdapter) parent.getAdapter()).setSelected(view,
						position);

				// The cell's date string is split on '-', and its third part, with leading zeros
				// stripped, is the day number, e.g. "05" becomes 5.
				String selectedGridDate = CalendarAdapter.day_string
						.get(position);
				String[] separatedTime = selectedGridDate.split("-");
				String gridvalueString = separatedTime[2].replaceFirst("^0*",
						"");
				int gridvalue = Integer.parseInt(gridvalueString);
				// A day from the previous or next month shown at the grid's edges
				if ((gridvalue > 10) && (position < 8)) {
					// E.g. a 30 at position 2 sits in the first row, so it belongs to the previous
					// month.
					moveToPreviousMonth();
					setAttend();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)) {
					// E.g. a 3 at position 35 sits in the last rows, so it belongs to the next
					// month.
					moveToNextMonth();
					setAttend();
					refreshCalendar();
				}
				((CalendarAdapter) parent.getAdapter()).setSelected(view,
						position);

				((CalendarAdapter) parent.getAdapter()).getPositionList(
						selectedGridDate, CalendarActivity.this);
			}

		});

		findViewById(R.id.btnToday).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {

					}
				});
		findViewById(R.id.btnClose).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});

	}

	private void setAttend() {
		// Clears the old month's marks at once so they are not shown while the new month is being
		// fetched.
		CalendarAdapter.day_string2.clear();

		String year = cal_month.get(GregorianCalendar.YEAR) + "";
		// MONTH is zero-based, so one is added to send 1 to 12, e.g. March is sent as "3".
		String month = (cal_month.get(GregorianCalendar.MONTH) + 1) + "";

		if (mGetAttendThread != null) {
			// cancel(true) makes the old task drop its result in showAttend, so a late reply for
			// an earlier month cannot overwrite the current marks.
			mGetAttendThread.stop();
			mGetAttendThread = null;
		}

		// An AsyncTask can execute only once, so each fetch needs a new instance.
		mGetAttendThread = new GetAttendThread();
		mGetAttendThread.start(year, month);

	}


	protected void moveToNextMonth() {
		// In the last month the date is set to the first month of the next year, day 1, e.g.
		// December 2023 goes to January 2024; other months use add, which keeps the day of month
		// where it fits.
		if (cal_month.get(GregorianCalendar.MONTH) == cal_month
				.getActualMaximum(GregorianCalendar.MONTH)) {
			cal_month.set((cal_month.get(GregorianCalendar.YEAR) + 1),
					cal_month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			cal_month.add(GregorianCalendar.MONTH, 1);
		}
	}

	protected void moveToPreviousMonth() {
		// In the first month the date jumps to the last month of the previous year, day 1.
		if (cal_month.get(GregorianCalendar.MONTH) == cal_month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			cal_month.set((cal_month.get(GregorianCalendar.YEAR) - 1),
					cal_month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			cal_month.add(GregorianCalendar.MONTH, -1);
		}
	}

	public void refreshCalendar() {
		// Requires cal_adapter to be set, which showAttend does on the first result.
		cal_adapter.refreshDays();
		cal_adapter.notifyDataSetChanged();
		tv_month.setText(DateFormat.format("yyyy년 MM월",
				cal_month));

	}

	/**
	 * The two string arguments are year and month; the result is a list of day strings and may be
	 * null.
	 */
	private class GetAttendThread extends AsyncTask<String, Void, List<String>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(List<String> result) {
			showAttend(result);
		}

		@Override
		protected List<String> doInBackground(String... args) {
			return fetchAttend(args);
		}

		public void start(String year, String month) {
			execute(new String[] { year, month });
		}

		public void stop() {
			cancel(true);
		}

		protected List<String> fetchAttend(String... args) {
			// A task cancelled before it starts its request returns null without calling the
			// server.
			if (isCancelled()) {
				return null;
			}

			return CmsClient.getInstance().getAttend(args[0], args[1]);
		}

		protected void showAttend(List<String> days) {
			if (isCancelled()) {
				return;
			}

			if (days == null) {
				// A null result is treated as no marked days, so the grid is still built or
				// refreshed.
				days = Collections.emptyList();
			}
			CalendarAdapter.day_string2.clear();
			for (String day : days) {
				try {
					// Each day is padded to two digits, e.g. "7" becomes "07"; entries that do not
					// parse as integers are skipped.
					String tmp = String.format("%02d", Integer.parseInt(day));
					CalendarAdapter.day_string2.put(tmp, true);
				} catch (Exception e) {
				}
			}
			if (cal_adapter != null) {
				refreshCalendar();
			} else {
				cal_adapter = new CalendarAdapter(CalendarActivity.this,
						cal_month, CalendarCollection.date_collection_arr);
				gridview.setAdapter(cal_adapter);
			}
		}
	}
}
