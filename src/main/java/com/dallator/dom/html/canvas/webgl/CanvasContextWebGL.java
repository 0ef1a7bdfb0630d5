package com.dallator.dom.html.canvas.webgl;

import com.dallator.dom.html.canvas.Canvas;
import com.dallator.dom.html.canvas.CanvasContext;

import java.util.HashMap;

/**
 * The WebGL context of a canvas. It keeps its properties; no WebGL drawing API is offered.
 */
public class CanvasContextWebGL implements CanvasContext {

	private final Canvas canvas;
	/**
	 * Accepts any name; a name never put reads back as null.
	 */
	private final HashMap<String, Object> properties = new HashMap<String, Object>();

	public CanvasContextWebGL(Canvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void putProperty(String name, Object value) {
		// A later put under the same name replaces the earlier value.
		properties.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Holds no drawing state, so there is nothing to return to its defaults.
	 */
	@Override
	public void reset() {
	}
}
