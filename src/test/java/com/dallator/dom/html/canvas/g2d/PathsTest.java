/*
 * Tests building and using paths in the 2D context on a 20 x 20 canvas: fill and stroke, curves
 * and arcs including the special cases of arcTo, points fixed by the transform current when they
 * are added, saving and resetting the clip, focus rings, and scrollPathIntoView as reported to a
 * CanvasListener. Results are checked through pixels and isPointInPath.
 */
package com.dallator.dom.html.canvas.g2d;

import static com.dallator.dom.html.canvas.TestDom.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.dom.html.canvas.CanvasListener;
import com.dallator.dom.html.canvas.TestDom;

import java.awt.Rectangle;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

class PathsTest {

	private final TestDom dom = new TestDom();
	private final CanvasRenderingContext2D context = dom.createContext(20, 20);

	@Test
	void fillAndStrokeAPath() {
		context.moveTo(2, 2);
		context.lineTo(10, 2);
		context.lineTo(10, 10);
		context.closePath();
		// The triangle (2, 2), (10, 2), (10, 10) lies above its diagonal, so (8, 4) is inside and
		// (3, 8) is not.
		context.fill();
		assertEquals(0xFF000000, pixel(context, 8, 4));
		assertEquals(0, pixel(context, 3, 8));
		context.beginPath();
		// The scale comes after the first fill, so only the new line and its width are doubled
		// horizontally: x 7 maps to 14.
		context.scale(2, 1);
		context.moveTo(7, 12);
		context.lineTo(7, 18);
		context.setLineWidth(2);
		context.stroke();
		// twice as wide in the scaled user space: 12 to 16 on screen
		assertEquals(0xFF000000, pixel(context, 12, 15));
		assertEquals(0xFF000000, pixel(context, 15, 15));
		assertEquals(0, pixel(context, 16, 15));
	}

	@Test
	void curvesWithoutCurrentPointStartAtTheirFirstPoint() {
		// Without a current point the curves begin at their first point, and in the second path
		// the first lineTo only starts the path at (5, 5).
		context.quadraticCurveTo(2, 2, 18, 2);
		context.lineTo(18, 18);
		context.bezierCurveTo(10, 18, 5, 18, 2, 18);
		context.fill();
		assertTrue(context.isPointInPath(10, 10));
		assertEquals(0xFF000000, pixel(context, 10, 10));
		context.beginPath();
		context.lineTo(5, 5);
		context.lineTo(15, 5);
		context.lineTo(15, 15);
		assertTrue(context.isPointInPath(14, 6));
	}

	@Test
	void arcsAndTheirBranches() {
		context.arc(10, 10, 5, 0, 2 * Math.PI, false);
		assertTrue(context.isPointInPath(10, 10));
		assertTrue(context.isPointInPath(10, 5.5));
		context.beginPath();
		// clockwise from 0 to pi/2 sweeps the lower right quarter
		context.moveTo(10, 10);
		context.arc(10, 10, 5, 0, Math.PI / 2, false);
		assertTrue(context.isPointInPath(12, 12));
		assertFalse(context.isPointInPath(8, 8));
		context.beginPath();
		context.moveTo(10, 10);
		// Anticlockwise sweeps the other three quarters, so (8, 8) is inside and (12, 12) is not.
		context.arc(10, 10, 5, 0, Math.PI / 2, true);
		assertTrue(context.isPointInPath(8, 8));
		assertFalse(context.isPointInPath(12, 12));
		// Negative radii raise DOMException in both arc and arcTo.
		assertThrows(DOMException.class, () -> context.arc(0, 0, -1, 0, 1, false));
		assertThrows(DOMException.class, () -> context.arcTo(0, 0, 1, 1, -1));
	}

	@Test
	void arcToRoundsACorner() {
		context.beginPath();
		context.arcTo(2, 2, 18, 2, 4);
		context.arcTo(18, 2, 18, 18, 8);
		context.lineTo(18, 18);
		context.lineTo(2, 18);
		// the corner at (18, 2) is cut by a circle of radius 8 about (10, 10)
		assertTrue(context.isPointInPath(16, 5));
		// (17.5, 2.5) lies in the cut corner, and (9.9, 2.1) lies on the straight edge just before
		// the arc starts at x 10.
		assertFalse(context.isPointInPath(17.5, 2.5));
		assertTrue(context.isPointInPath(9.9, 2.1));
		final ArrayList<Rectangle> rects = listen();
		context.scrollPathIntoView();
		assertEquals(new Rectangle(2, 2, 16, 16), rects.get(0));
	}

	@Test
	void arcToWithZeroRadiusOrCollinearPointsDrawsALine() {
		context.moveTo(2, 2);
		// Radius 0 gives a straight line to (10, 2); in the next arcTo, (10, 2), (10, 6) and (10,
		// 18) lie on one line, so it goes only to (10, 6).
		context.arcTo(10, 2, 10, 10, 0);
		context.arcTo(10, 6, 10, 18, 5);
		context.lineTo(2, 18);
		// (10, 2), then (10, 6), then on to (2, 18)
		assertTrue(context.isPointInPath(9.5, 2.5));
		assertTrue(context.isPointInPath(9.5, 5.5));
		// At y 12 the edge from (10, 6) to (2, 18) is at x 6, so x 9.5 is outside.
		assertFalse(context.isPointInPath(9.5, 12));
	}

	@Test
	void pointsTakeTheTransformWhenAdded() {
		context.rect(0, 0, 4, 4);
		context.moveTo(10, 10);
		// moveTo(10, 10) came before the translate, so it stays put while the following lineTo
		// points move to (14, 10) and (14, 14); the later translate(3, 3) moves nothing already in
		// the path.
		context.translate(10, 10);
		context.lineTo(4, 0);
		context.lineTo(4, 4);
		context.translate(3, 3);
		context.fill();
		assertEquals(0xFF000000, pixel(context, 2, 2));
		assertEquals(0xFF000000, pixel(context, 13, 10));
		assertEquals(0, pixel(context, 10, 13));
		assertEquals(0, pixel(context, 17, 16));
		assertTrue(context.isPointInPath(13, 11));
		assertFalse(context.isPointInPath(11, 13));
	}

	@Test
	void clipIsSavedAndReset() {
		context.rect(5, 5, 10, 10);
		// Because save comes before clip, the restore removes that clip; the second save and
		// restore wrap resetClip, and the beginPath before them leaves rect(0, 0, 2, 20) as the
		// only shape for the last clip.
		context.save();
		context.clip();
		context.beginPath();
		context.fillRect(0, 0, 20, 20);
		assertEquals(0, pixel(context, 2, 2));
		assertEquals(0xFF000000, pixel(context, 6, 6));
		context.clearRect(0, 0, 20, 20);
		context.restore();
		context.save();
		context.resetClip();
		context.setFillStyle("red");
		context.fillRect(0, 0, 20, 20);
		assertEquals(0xFFFF0000, pixel(context, 2, 2));
		context.restore();
		context.rect(0, 0, 2, 20);
		context.clip();
		context.setFillStyle("blue");
		context.fillRect(0, 0, 20, 20);
		assertEquals(0xFF0000FF, pixel(context, 1, 1));
	}

	@Test
	void focusRingsForElementsInsideTheCanvas() {
		final Element inside = dom.document.createElement("A"), outside = dom.document.createElement("A");
		((Element) context.getCanvas()).appendChild(inside);
		dom.document.getBody().appendChild(outside);
		context.setStrokeStyle("red");
		context.rect(5, 5, 10, 10);
		// For an element that is not inside the canvas, nothing is drawn and drawCustomFocusRing
		// returns false; for a child it returns true without drawing.
		context.drawSystemFocusRing(outside);
		assertEquals(0, pixel(context, 5, 10));
		assertFalse(context.drawCustomFocusRing(outside));
		assertTrue(context.drawCustomFocusRing(inside));
		assertEquals(0, pixel(context, 5, 10));
		context.drawSystemFocusRing(inside);
		final int ring = pixel(context, 5, 10);
		assertNotEquals(0, ring);
		// The system ring ignores the red stroke style: its blue channel exceeds its red.
		assertTrue((ring & 0xFF) > (ring >> 16 & 0xFF), Integer.toHexString(ring));
	}

	@Test
	void scrollPathIntoViewOnlyWithAPath() {
		// With an empty path nothing is reported; the rectangle is in canvas space, so rect(1, 2,
		// 3, 4) under scale 2 becomes (2, 4, 6, 8).
		final ArrayList<Rectangle> rects = listen();
		context.scrollPathIntoView();
		assertTrue(rects.isEmpty());
		context.scale(2, 2);
		context.rect(1, 2, 3, 4);
		context.scrollPathIntoView();
		assertEquals(new Rectangle(2, 4, 6, 8), rects.get(0));
	}

	/**
	 * Collects, in call order, each rectangle the canvas asks to scroll into view.
	 */
	private ArrayList<Rectangle> listen() {
		final ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
		((TestDom.CanvasElement) context.getCanvas()).canvas.addCanvasListener(new CanvasListener() {

			@Override
			public void bitmapChanged() {
			}

			@Override
			public void scrollRectToVisible(Rectangle rect) {
				rects.add(rect);
			}
		});
		return rects;
	}
}
