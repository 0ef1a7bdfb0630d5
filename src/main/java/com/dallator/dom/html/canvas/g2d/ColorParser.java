package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;

/**
 * A parser to provide more flexibility when specifying colors in the canvas elements.
 */
public interface ColorParser {

	/**
	 * Parse a color string and return a {@link Color} object which will be used internally.
	 * @param color the color
	 * @return Returns the color
	 */
    Color parseColor(String color);
}
