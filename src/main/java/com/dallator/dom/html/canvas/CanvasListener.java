/*
 * Receives canvas notices of bitmap changes and scroll-into-view requests.
 */
package com.dallator.dom.html.canvas;

import java.awt.Rectangle;

public interface CanvasListener {

	void bitmapChanged();

	void scrollRectToVisible(Rectangle rect);
}
