package com.dallator.dom.html.canvas.g2d;

import java.awt.Color;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Gradient between the start circle (x0, y0, r0) and the end circle (x1, y1, r1), painted as
 * Java's circle-and-focus form: the end circle is the circle, the start centre the focus, and the
 * offsets spread from r0 / r1 to 1.
 */
final class RadialGradient extends BaseGradient {

	private final double x0, y0, r0, x1, y1, r1;

	RadialGradient(CanvasContext2D canvasContext, double x0, double y0, double r0, double x1, double y1, double r1) {
		super(canvasContext);
		this.x0 = x0;
		this.y0 = y0;
		this.r0 = r0;
		this.x1 = x1;
		this.y1 = y1;
		this.r1 = r1;
	}

	@Override
	protected Paint computePaint(AffineTransform transform) {
		final ColorStop[] stops = getSortedColorStops();
		// No stops, a zero end radius or two identical circles paints transparent black.
		// RadialGradientPaint rejects a radius of zero.
		if (stops.length == 0 || r1 == 0.0 || (x0 == x1 && y0 == y1 && r0 == r1)) {
			return new Color(0, true);
		}
		// RadialGradientPaint needs at least two colors, so one stop becomes a solid color.
		if (stops.length == 1) {
			return stops[0].color;
		}
		// Offset 0 is moved out to the start circle, e.g. r0 = 10 and r1 = 40 spread the offsets
		// over 0.25 to 1. The ratio is capped at 1 when r0 > r1.
		return new RadialGradientPaint(new Point2D.Double(x1, y1), (float) r1, new Point2D.Double(x0, y0), toFractions(stops, Math.min(r0 / r1, 1.0)), toColors(stops), CycleMethod.NO_CYCLE, ColorSpaceType.SRGB, transform);
	}
}
