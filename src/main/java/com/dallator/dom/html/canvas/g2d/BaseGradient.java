package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;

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
	 * Returns the stops ordered by offset; the sort is stable, so equal offsets keep the order in
	 * which they were added.
	 */
	final ColorStop[] getSortedColorStops() {
		final ArrayList<ColorStop> list = getColorStopList();
		final ColorStop[] stops = list != null ? list.toArray(new ColorStop[list.size()]) : new ColorStop[0];
		Arrays.sort(stops, (a, b) -> Double.compare(a.offset, b.offset));
		return stops;
	}

	/**
	 * Maps the sorted offsets from [0, 1] onto [start, 1]. Java's gradients need strictly
	 * increasing fractions, so equal ones are moved apart by the smallest step, which keeps the
	 * hard edge.
	 */
	static float[] toFractions(ColorStop[] stops, double start) {
		final int last = stops.length - 1;
		final float[] fractions = new float[stops.length];
		for (int i = 0; i <= last; i++) {
			fractions[i] = (float) (start + stops[i].offset * (1.0 - start));
			if (i > 0 && fractions[i] <= fractions[i - 1]) {
				fractions[i] = Math.nextUp(fractions[i - 1]);
			}
		}
		fractions[last] = Math.min(fractions[last], 1f);
		for (int i = last - 1; i >= 0; i--) {
			if (fractions[i] >= fractions[i + 1]) {
				fractions[i] = Math.nextDown(fractions[i + 1]);
			}
		}
		return fractions;
	}

	static Color[] toColors(ColorStop[] stops) {
		final Color[] colors = new Color[stops.length];
		for (int i = 0; i < stops.length; i++) {
			colors[i] = stops[i].color;
		}
		return colors;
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
