/*
 * Stand-in for AChartEngine's GraphicalView: a view that draws a pie chart of its series, each
 * slice in its renderer's colour and labelled with its name, under the renderer's title.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	/**
	 * Here the constructor is package-private and takes the series and renderer directly, whereas
	 * AChartEngine's public GraphicalView constructor takes a chart object.
	 */
	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float titleHeight = 0;
		paint.setTextAlign(Paint.Align.CENTER);
		if (renderer.getChartTitle() != null && renderer.getChartTitle().length() > 0) {
			paint.setColor(renderer.getLabelsColor());
			paint.setTextSize(renderer.getChartTitleTextSize());
			titleHeight = renderer.getChartTitleTextSize() * 1.5f;
			canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
		}
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			total += series.getValue(i);
		}
		if (total <= 0) {
			return;
		}
		float radius = Math.min(getWidth(), getHeight() - titleHeight) / 2f * 0.7f;
		float cx = getWidth() / 2f, cy = titleHeight + (getHeight() - titleHeight) / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		float start = -90;
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int i = 0; i < series.getItemCount(); i++) {
			float sweep = (float) (series.getValue(i) / total * 360);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			if (sweep > 0) {
				double middle = Math.toRadians(start + sweep / 2);
				paint.setColor(renderer.getLabelsColor());
				canvas.drawText(series.getCategory(i), cx + (float) Math.cos(middle) * radius * 1.2f,
						cy + (float) Math.sin(middle) * radius * 1.2f, paint);
			}
			start += sweep;
		}
	}
}
