// Stand-in for org.achartengine.ChartFactory (AChartEngine): only getPieChartIntent, whose intent
// opens this stand-in's GraphicalActivity instead of a drawn chart.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Builds the intents that show charts.
 */
public class ChartFactory {
	public static final String CHART = "chart";
	public static final String COLORS = "colors";
	public static final String TITLE = "title";

	/**
	 * Returns an intent for GraphicalActivity carrying the series, one colour per item and the
	 * activity title.
	 */
	public static Intent getPieChartIntent(Context context, CategorySeries dataset,
			DefaultRenderer renderer, String activityTitle) {
		if (dataset == null || renderer == null
				|| dataset.getItemCount() != renderer.getSeriesRendererCount()) {
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null and the dataset number of items should be equal to the number of series renderers");
		}
		int[] colors = new int[renderer.getSeriesRendererCount()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = renderer.getSeriesRendererAt(i).getColor();
		}
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(CHART, dataset);
		intent.putExtra(COLORS, colors);
		intent.putExtra(TITLE, activityTitle);
		return intent;
	}
}
