// Stand-in for org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine): only the colour.
package org.achartengine.renderer;

/**
 * How one series (one pie slice) is drawn: here only its colour.
 */
public class SimpleSeriesRenderer {
	private int mColor;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
