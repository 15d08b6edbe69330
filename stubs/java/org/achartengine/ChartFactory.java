/*
 * Stand-in for AChartEngine's ChartFactory (the library is not served by Maven Central): only the
 * pie chart the study result asks for.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
