package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import org.w3c.dom.DOMException;

/**
 * Base for gradients: holds color stops in insertion order and caches one Paint per device
 * transform; subclasses build the Paint in computePaint.
 */
class BaseGradient implements CanvasGradient {

	private ArrayList<ColorStop> colorStopList;
	
	private final AffineTransform transform = new AffineTransform();

	private Paint paint;
	
	private final CanvasContext2D canvasContext;
	
	public BaseGradient(CanvasContext2D canvasContext) {
		this.canvasContext = canvasContext;
	}

	/**
	 * Adds color to given offset using color string to be parsed. The color string format may be providing by parsers as well.
	 * @param offset
	 * @param color
	 */
	@Override
	public final void addColorStop(double offset, String color) {
		// Offsets must lie in [0, 1]; NaN fails every comparison, so it needs its own check.
		if (offset < 0.0 || offset > 1.0 || Double.isInfinite(offset) || Double.isNaN(offset)) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalid color stop offset");
		}
		
		// A null result from the context's parser is treated as unparseable and rejected, so no
		// null color ever enters the list.
		Color c = canvasContext.parseColor(color);
		if (c == null) {
			throw new DOMException(DOMException.SYNTAX_ERR, "Invalid color stop color");
		}
		
		if (colorStopList == null) {
			colorStopList = new ArrayList<ColorStop>();
		}
		colorStopList.add(new ColorStop(offset, c));
		// Dropping the cached paint forces the next getPaint to rebuild it with the new stop.
		paint = null;
	}
	
	/**
	 * Returns null until the first stop is added, and the live list rather than a copy.
	 */
	final ArrayList<ColorStop> getColorStopList() {
		return colorStopList;
	}
		
	final Paint getPaint(AffineTransform transform) {
		// The paint is rebuilt when it is missing or the transform differs; the transform is
		// copied after computing, so the cache holds its own value even if the caller later
		// changes the argument.
		if (paint == null || !this.transform.equals(transform)) {
			paint = computePaint(transform);
			this.transform.setTransform(transform);
		}
		return paint;
	}

	/**
	 * Compute the {@link Paint} of the gradient using the transform specifying the transformation of the coordinate system.  
	 * @param transform
	 * @return Returns the paint 
	 */
	protected Paint computePaint(AffineTransform transform) {
		// to be implemented by descendants
		return null;
	}
	
}
