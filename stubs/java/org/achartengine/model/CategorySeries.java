/*
 * Stand-in for AChartEngine's CategorySeries: named values, one a pie slice.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public synchronized void clear() {
		categories.clear();
		values.clear();
	}

	public synchronized int getItemCount() {
		return values.size();
	}

	public synchronized String getCategory(int index) {
		return categories.get(index);
	}

	public synchronized double getValue(int index) {
		return values.get(index);
	}
}
