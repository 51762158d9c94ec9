// Stand-in for org.achartengine.renderer.DefaultRenderer (AChartEngine): only the members the app
// and this stand-in call. The display settings are kept but nothing draws with them.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The series renderers of a chart and its display settings.
 */
public class DefaultRenderer {
	private List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean mZoomButtonsVisible;
	private boolean mZoomEnabled;
	private float mChartTitleTextSize;
	private boolean mFitLegend;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor;
	private float mLegendTextSize;
	private float mLabelsTextSize;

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
		mZoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public void setFitLegend(boolean fit) {
		mFitLegend = fit;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}
}
