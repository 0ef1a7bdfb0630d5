/*
 * Declares canvas element operations: size, image export as data URL or blob, and drawing
 * contexts.
 */
package com.dallator.dom.html;

import org.w3c.dom.html.HTMLElement;

public interface HTMLCanvasElement extends HTMLElement {

	void setWidth(int width);

	int getWidth();

	void setHeight(int height);

	int getHeight();

	String toDataURL(String type, Object ... args);

	void toBlob();

	Object getContext(String contextType, Object ... args);
}
