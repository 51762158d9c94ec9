// Stand-in for org.achartengine.GraphicalActivity (AChartEngine): it draws no chart, it shows the
// title and, in a list, each slice's name and value in the slice's colour.
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.achartengine.model.CategorySeries;

/**
 * Shows the chart that ChartFactory.getPieChartIntent describes.
 */
public class GraphicalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		CategorySeries series = (CategorySeries) extras.getSerializable(ChartFactory.CHART);
		int[] colors = extras.getIntArray(ChartFactory.COLORS);
		String title = extras.getString(ChartFactory.TITLE);
		if (title != null) {
			setTitle(title);
		}

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < series.getItemCount(); i++) {
			TextView slice = new TextView(this);
			slice.setText(series.getCategory(i) + ": " + series.getValue(i));
			slice.setTextColor(colors[i]);
			list.addView(slice);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
