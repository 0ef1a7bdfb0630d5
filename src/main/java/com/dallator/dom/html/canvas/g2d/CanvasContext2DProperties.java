/*
 * Declares three string constants used as property keys, each holding its own name, for an image
 * provider, font parser and color parser.
 */
package com.dallator.dom.html.canvas.g2d;

public interface CanvasContext2DProperties {

	/**
	 * PropertyKey(Object) IMAGE_PROVIDER
	 */
	public final static String IMAGE_PROVIDER = "imageProvider";
	
	/**
	 * PropertyKey(Object) FONT_PARSER
	 */
	public final static String FONT_PARSER = "fontParser";
	
	/**
	 * PropertyKey(Object) COLOR_PARSER
	 */
	public final static String COLOR_PARSER = "colorParser";
}
