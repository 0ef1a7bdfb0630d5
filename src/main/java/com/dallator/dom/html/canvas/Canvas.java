/*
 * Owns one Bitmap and keeps its geometry and color model in step with the canvas settings,
 * replacing invalid values with defaults; each such change resets the current context. getContext
 * creates a single primary context on first request, and its kind stays fixed, so asking for the
 * other kind afterwards returns null. Disabling a kind that holds the primary context resets and
 * drops it, clears the bitmap and notifies listeners. toDataURL encodes the current image through
 * a lazily created encoder.
 */
package com.dallator.dom.html.canvas;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.canvas.g2d.CanvasContext2D;
import com.dallator.dom.html.canvas.webgl.CanvasContextWebGL;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.util.ArrayList;

public class Canvas {

	public static final int WIDTH_DEFAULT_VALUE = 300;
	public static final int HEIGHT_DEFAULT_VALUE = 150;
	public static final int PIXEL_SIZE_DEFAULT_VALUE = 1;
	/**
	 * A 32-bit direct model with an alpha mask, so each pixel has four components.
	 */
	public static final ColorModel COLOR_MODEL_DEFAULT_VALUE = new DirectColorModel(32, 0x0000FF, 0x00FF00, 0xFF0000, 0xFF000000);
	public static final String CONTEXT_2D = "2d";
	public static final String CONTEXT_WEBGL = "webgl";

	private int width = Canvas.WIDTH_DEFAULT_VALUE;
	private int height = Canvas.HEIGHT_DEFAULT_VALUE;
	private int pixelSize = Canvas.PIXEL_SIZE_DEFAULT_VALUE;
	private ColorModel colorModel = Canvas.COLOR_MODEL_DEFAULT_VALUE;
	private final Bitmap bitmap = new Bitmap();
	private boolean g2dEnabled = true;
	private boolean webglEnabled;
	private final HTMLCanvasElement canvasElement;
	private CanvasContext primaryContext;
	private ArrayList<CanvasListener> canvasListenerList;
	private DataURLEncoder dataURLEncoder;

	/**
	 * Pushes the defaults into the bitmap so an image can be built before any setter is called.
	 */
	public Canvas(HTMLCanvasElement canvasElement) {
		super();
		this.canvasElement = canvasElement;
		bitmap.setWidth(width);
		bitmap.setHeight(height);
		bitmap.setPixelSize(pixelSize);
		bitmap.setColorModel(colorModel);
	}

	public final HTMLCanvasElement getCanvasElement() {
		return canvasElement;
	}

	public void setWidth(int width) {
		// Negative widths fall back to 300; 0 is kept, and then the bitmap builds no image.
		this.width = width >= 0 ? width : Canvas.WIDTH_DEFAULT_VALUE;
		bitmap.setWidth(this.width);
		if (primaryContext != null) {
			// The bitmap setter has just discarded the image, so the context is reset to match.
			primaryContext.reset();
		}
	}

	public final int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height >= 0 ? height : Canvas.HEIGHT_DEFAULT_VALUE;
		bitmap.setHeight(this.height);
		if (primaryContext != null) {
			primaryContext.reset();
		}
	}

	public final int getHeight() {
		return height;
	}

	public void setPixelSize(int pixelSize) {
		// Only sizes 1 to 4 are kept; 0 or 5, for example, become 1.
		this.pixelSize = pixelSize >= 1 && pixelSize <= 4 ? pixelSize : Canvas.PIXEL_SIZE_DEFAULT_VALUE;
		bitmap.setPixelSize(this.pixelSize);
		if (primaryContext != null) {
			primaryContext.reset();
		}
	}

	public final int getPixelSize() {
		return pixelSize;
	}

	public void setColorModel(ColorModel colorModel) {
		// Null falls back to the default color model.
		this.colorModel = colorModel != null ? colorModel : Canvas.COLOR_MODEL_DEFAULT_VALUE;
		bitmap.setColorModel(this.colorModel);
		if (primaryContext != null) {
			primaryContext.reset();
		}
	}

	public final ColorModel getColorModel() {
		return colorModel;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final Image getImage() {
		return bitmap.getImage();
	}

	public final Graphics2D getGraphics2D() {
		return bitmap.getGraphics2D();
	}

	public String toDataURL(String type, Object ... args) {
		final BufferedImage image;
		if ((image = bitmap.getImage()) != null) {
			if (dataURLEncoder == null) {
				dataURLEncoder = new DataURLEncoder();
			}
			final String data;
			// A missing image (zero size) or an empty encoder result both give the empty URL
			// "data:,".
			if ((data = dataURLEncoder.createDataURL(image, type, args)) != null && data.length() > 0) {
				return data;
			}
		}
		return "data:,";
	}

	public void toBlob() {
		throw new RuntimeException("Method is not implemented");
	}

	/**
	 * Enabling only sets the flag; disabling tears down the primary context only when it is a 2D
	 * one.
	 */
	public void setG2DEnabled(boolean g2dEnabled) {
		if (g2dEnabled != this.g2dEnabled) {
			this.g2dEnabled = g2dEnabled;
			if (!this.g2dEnabled && primaryContext instanceof CanvasContext2D) {
				primaryContext.reset();
				primaryContext = null;
				bitmap.clear();
				fireBitmapChanged();
			}
		}
	}

	public final boolean isG2DEnabled() {
		return g2dEnabled;
	}

	/**
	 * Enabling only sets the flag; disabling tears down the primary context only when it is a
	 * WebGL one.
	 */
	public void setWebGLEnabled(boolean webglEnabled) {
		if (webglEnabled != this.webglEnabled) {
			this.webglEnabled = webglEnabled;
			if (!this.webglEnabled && primaryContext instanceof CanvasContextWebGL) {
				primaryContext.reset();
				primaryContext = null;
				bitmap.clear();
				fireBitmapChanged();
			}
		}
	}

	public final boolean isWebGLEnabled() {
		return webglEnabled;
	}

	/** Context IDs MUST be either of the following case-sensitive strings
	 * Context ID => Feature
	 * "2d" => The "CanvasRenderingContext2D" rendering context
	 * "webgl" => The "WebGLRenderingContext" rendering context
	 */
	public Object getContext(String contextId, Object ... args) {
		// A null or unknown id, or a disabled kind, returns null.
		if (contextId != null) {
			if (contextId.equals(Canvas.CONTEXT_2D)) {
				if (g2dEnabled) {
					// The first successful request fixes the primary context, and the configure
					// hook runs once for it.
					if (primaryContext == null) {
						primaryContext = new CanvasContext2D(this);
						configureCanvasContext(contextId, primaryContext);
					}
					// Returns null if the primary context is a WebGL one.
					return primaryContext instanceof CanvasContext2D ? primaryContext : null;
				} else {
					return null;
				}
			} else if (contextId.equals(Canvas.CONTEXT_WEBGL)) {
				if (webglEnabled) {
					if (primaryContext == null) {
						primaryContext = new CanvasContextWebGL(this);
						configureCanvasContext(contextId, primaryContext);
					}
					return primaryContext instanceof CanvasContextWebGL ? primaryContext : null;
				} else {
					return null;
				}
			}
		}
		return null;// "Context ID MUST be either of the following case-sensitive
		// strings"
	}

	/**
	 * Empty hook subclasses can override; it runs right after a context is created.
	 */
	protected void configureCanvasContext(String contextId, CanvasContext context) {
	}

	/**
	 * Null is ignored and duplicates are kept, so a listener added twice is called twice per
	 * event.
	 */
	public void addCanvasListener(CanvasListener canvasListener) {
		if (canvasListener != null) {
			if (canvasListenerList == null) {
				canvasListenerList = new ArrayList<CanvasListener>(4);
			}
			canvasListenerList.add(canvasListener);
		}
	}

	/**
	 * Removes one occurrence; the list is dropped once empty so firing skips all work.
	 */
	public void removeCanvasListener(CanvasListener canvasListener) {
		if (canvasListener != null && canvasListenerList != null) {
			canvasListenerList.remove(canvasListener);
			if (canvasListenerList.isEmpty()) {
				canvasListenerList = null;
			}
		}
	}

	/**
	 * Listeners are called in the order they were added.
	 */
	public final void fireBitmapChanged() {
		if (canvasListenerList != null) {
			for (int i = 0, length = canvasListenerList.size(); i < length; i++) {
				canvasListenerList.get(i).bitmapChanged();
			}
		}
	}

	public final void fireScrollRectToVisible(Rectangle rect) {
		if (canvasListenerList != null) {
			for (int i = 0, length = canvasListenerList.size(); i < length; i++) {
				canvasListenerList.get(i).scrollRectToVisible(rect);
			}
		}
	}
}
