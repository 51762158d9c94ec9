// Stand-in for org.achartengine.model.CategorySeries (AChartEngine): only the members the app and
// this stand-in call.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of categories, each with a value (one pie slice each).
 */
public class CategorySeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mTitle;
	private List<String> mCategories = new ArrayList<String>();
	private List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public String getCategory(int index) {
		return mCategories.get(index);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}

	public int getItemCount() {
		return mCategories.size();
	}
}
