package com.dallator.dom.html.canvas.g2d;

/**
 * The result of measureText.
 */
public final class TextMetrics {

	/**
	 * Only the advance is measured; no height or bounding box is kept.
	 */
	private final double width;

	TextMetrics(double width) {
		this.width = width;
	}

	/**
	 * Returns the advance of the text in canvas pixels.
	 */
	public double getWidth() {
		return width;
	}
}
