/*
 * Builds the Java paint for a line gradient. computePaint takes the sorted stops from BaseGradient
 * and, unless the input is degenerate, makes a LinearGradientPaint that applies the given
 * transform.
 */
package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Gradient along the line from (x0, y0) to (x1, y1).
 */
final class LinearGradient extends BaseGradient {

	private final double x0, y0, x1, y1;

	LinearGradient(CanvasContext2D canvasContext, double x0, double y0, double x1, double y1) {
		super(canvasContext);
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
	}

	@Override
	protected Paint computePaint(AffineTransform transform) {
		final ColorStop[] stops = getSortedColorStops();
		// With no stops there is no color, and a zero-length line has no direction, so both paint
		// transparent black (new Color(0, true) has alpha 0).
		if (stops.length == 0 || (x0 == x1 && y0 == y1)) {
			return new Color(0, true);
		}
		if (stops.length == 1) {
			return stops[0].color;
		}
		return new LinearGradientPaint(new Point2D.Double(x0, y0), new Point2D.Double(x1, y1), toFractions(stops, 0.0), toColors(stops), CycleMethod.NO_CYCLE, ColorSpaceType.SRGB, transform);
	}
}
