package com.dallator.dom.html.canvas.g2d;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;

import java.awt.Image;

import org.w3c.dom.html.HTMLImageElement;

/**
 * Supplied by the DOM under {@link CanvasContext2DProperties#IMAGE_PROVIDER}: hands out the image
 * of an element, or null when there is none. For a video element it is the current frame.
 */
public interface ImageProvider {

	/**
	 * Each overload may return null; the element then has no image to draw.
	 */
	Image getImage(HTMLImageElement image);

	/**
	 * For a canvas element this can be that canvas's own current image, so one canvas can be drawn
	 * into another.
	 */
	Image getImage(HTMLCanvasElement image);

	Image getImage(HTMLVideoElement image);
}
