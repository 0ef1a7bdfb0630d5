package com.dallator.dom.html.canvas.g2d;

import java.awt.Font;

/**
 * A parser to provide more flexibility when specifying fonts in the canvas elements.
 */
public interface FontParser {

	/**
	 * Parse a CSS font string and return the {@link Font} which will be used internally.
	 * @param font the font
	 * @return Returns the font, or <code>null</code> if the string cannot be parsed
	 */
	Font parseFont(String font);
}
