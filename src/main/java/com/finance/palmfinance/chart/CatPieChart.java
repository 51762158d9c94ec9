package com.finance.palmfinance.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.achartengine.ChartFactory;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Pie chart of the sums per category.
 */
public class CatPieChart extends AbstractChart {
	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	public String getName() {
		return "Budget chart";
	}

	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	public String getDesc() {
		return "The budget per project for this year (pie chart)";
	}

	/**
	 * Builds the pie chart intent.
	 * 
	 * @param context
	 *            the context
	 * @return the built intent
	 */
	public Intent execute(Context context, String[] cats, double[] values,
			int[] colors, String title) {
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		renderer.setChartTitleTextSize(50);
		renderer.setFitLegend(true);
		// The renderer ignores the black background set next unless this flag is on.
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setLegendTextSize(18);
		renderer.setLabelsTextSize(18);
		// The dataset title is always "Project budget"; the caller's title is shown as the chart
		// title instead.
		return ChartFactory.getPieChartIntent(context,
				buildCategoryDataset("Project budget", cats, values), renderer,
				title);
	}
}
