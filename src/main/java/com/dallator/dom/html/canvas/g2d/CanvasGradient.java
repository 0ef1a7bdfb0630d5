package com.dallator.dom.html.canvas.g2d;

/**
 * A gradient exposed to callers, to which color stops are added before it is used as a style.
 */
public interface CanvasGradient {

	/**
	 * Adds color to given offset using color string to be parsed. The color string format may be providing by parsers as well.
	 * @param offset
	 * @param color
	 */
    void addColorStop(double offset, String color);
}
