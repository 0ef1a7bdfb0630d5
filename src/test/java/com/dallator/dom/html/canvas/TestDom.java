/*
 * Stands in for the browser DOM on Xerces's HTMLDocumentImpl. CanvasElement routes the
 * HTMLCanvasElement calls to its own Canvas. imageProvider resolves images: image and video
 * elements are looked up in the public images map, and a canvas element yields its Canvas image.
 * createContext puts that provider into each new 2D context, and pixel reads the results back as
 * ARGB.
 */
package com.dallator.dom.html.canvas;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;
import com.dallator.dom.html.canvas.g2d.CanvasContext2DProperties;
import com.dallator.dom.html.canvas.g2d.CanvasRenderingContext2D;
import com.dallator.dom.html.canvas.g2d.ImageProvider;

import java.awt.Image;
import java.util.HashMap;

import org.apache.html.dom.HTMLDocumentImpl;
import org.apache.html.dom.HTMLElementImpl;
import org.w3c.dom.html.HTMLImageElement;

/**
 * Plays the browser DOM that calls the library, on Xerces's HTML DOM: canvas and video elements,
 * and an image provider that hands out the images it was given and each canvas's own image.
 */
public final class TestDom {

	public final HTMLDocumentImpl document = new HTMLDocumentImpl();
	/**
	 * Tests put a BufferedImage here, keyed by element, before drawing an image or video element;
	 * a missing key gives null and nothing is drawn.
	 */
	public final HashMap<Object, Image> images = new HashMap<Object, Image>();
	public final ImageProvider imageProvider = new ImageProvider() {

		@Override
		public Image getImage(HTMLImageElement image) {
			return images.get(image);
		}

		@Override
		public Image getImage(HTMLCanvasElement image) {
			// The cast means only canvases made by this class's CanvasElement are handled.
			return ((CanvasElement) image).canvas.getImage();
		}

		@Override
		public Image getImage(HTMLVideoElement image) {
			return images.get(image);
		}
	};

	public CanvasElement createCanvas(int width, int height) {
		final CanvasElement element = new CanvasElement(document);
		element.setWidth(width);
		element.setHeight(height);
		document.getBody().appendChild(element);
		return element;
	}

	/**
	 * The 2D context of a new canvas, with this DOM's image provider.
	 */
	public CanvasRenderingContext2D createContext(int width, int height) {
		// The provider is set per context; without it drawImage finds no images.
		final CanvasRenderingContext2D context = (CanvasRenderingContext2D) createCanvas(width, height).getContext("2d");
		((CanvasContext) context).putProperty(CanvasContext2DProperties.IMAGE_PROVIDER, imageProvider);
		return context;
	}

	/**
	 * The ARGB value of a canvas pixel.
	 */
	public static int pixel(CanvasRenderingContext2D context, int x, int y) {
		// Coordinates are bitmap-image pixels, which are canvas pixels times the pixel size.
		return ((CanvasElement) context.getCanvas()).canvas.getBitmap().getImage().getRGB(x, y);
	}

	@SuppressWarnings("serial")
	public static final class CanvasElement extends HTMLElementImpl implements HTMLCanvasElement {

		/**
		 * The Canvas is created with this element as its owner.
		 */
		public final Canvas canvas = new Canvas(this);

		public CanvasElement(HTMLDocumentImpl document) {
			super(document, "CANVAS");
		}

		@Override
		public void setWidth(int width) {
			canvas.setWidth(width);
		}

		@Override
		public int getWidth() {
			return canvas.getWidth();
		}

		@Override
		public void setHeight(int height) {
			canvas.setHeight(height);
		}

		@Override
		public int getHeight() {
			return canvas.getHeight();
		}

		@Override
		public String toDataURL(String type, Object... args) {
			return canvas.toDataURL(type, args);
		}

		@Override
		public void toBlob() {
			canvas.toBlob();
		}

		@Override
		public Object getContext(String contextType, Object... args) {
			return canvas.getContext(contextType, args);
		}
	}

	@SuppressWarnings("serial")
	public static final class VideoElement extends HTMLElementImpl implements HTMLVideoElement {

		/**
		 * Has no behavior of its own; it only serves as a key in images for drawImage with a
		 * video.
		 */
		public VideoElement(HTMLDocumentImpl document) {
			super(document, "VIDEO");
		}
	}
}
