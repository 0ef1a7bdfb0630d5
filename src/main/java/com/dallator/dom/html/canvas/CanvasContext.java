/*
 * Contract for a canvas drawing context: named properties and reset.
 */
package com.dallator.dom.html.canvas;

public interface CanvasContext {

	void putProperty(String name, Object value);

	Object getProperty(String name);

	void reset();
}
