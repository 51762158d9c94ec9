// Stand-in for org.achartengine.renderer.DefaultRenderer (AChartEngine): only the members the app
// and this stand-in call. Nothing is drawn, so the display settings are accepted and ignored.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The series renderers of a chart.
 */
public class DefaultRenderer {
	private List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setChartTitleTextSize(float textSize) {
	}

	public void setFitLegend(boolean fit) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setLegendTextSize(float textSize) {
	}

	public void setLabelsTextSize(float textSize) {
	}
}
