package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;

/**
 * A gradient color stop: an offset in [0, 1] and its color.
 */
final class ColorStop {

	/**
	 * Where along the gradient this stop's color applies.
	 */
	final double offset;

	/**
	 * When a gradient has only one stop, this color is painted alone.
	 */
	final Color color;

	ColorStop(double offset, Color color) {
		this.offset = offset;
		this.color = color;
	}
}
