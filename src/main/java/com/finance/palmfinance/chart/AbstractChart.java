package com.finance.palmfinance.chart;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Builds the dataset and renderer that the charts pass to ChartFactory.
 */
public abstract class AbstractChart {
	/**
	 * Builds a category series: one item per name, with the value at the same index.
	 * 
	 * @param title
	 *            the series title
	 * @param names
	 *            the category names
	 * @param values
	 *            the values
	 * @return the category series
	 */
	protected CategorySeries buildCategoryDataset(String title, String[] names,
			double[] values) {
		CategorySeries series = new CategorySeries(title);
		for (int i = 0; i < names.length; i++) {
			series.add(names[i], values[i]);
		}
		return series;
	}

	/**
	 * Builds a renderer with one series renderer per colour.
	 * 
	 * @param colors
	 *            the colours
	 * @return the renderer
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
