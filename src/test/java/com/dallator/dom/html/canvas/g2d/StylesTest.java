/*
 * Checks how the 2D canvas context applies its drawing state: the save/restore stack, the reset
 * when the canvas width is set, transforms, compositing, rejected setter values, colours,
 * gradients, patterns, line styles, shadows and clearRect. Each test draws on a fresh 20 by 20
 * context from TestDom. Each test then reads single pixels back through pixel() as ARGB ints,
 * where 0 means fully transparent. Expected pixels come from hand-traced geometry, so a test can
 * fail when a shape moves by one pixel.
 */
package com.dallator.dom.html.canvas.g2d;

import static com.dallator.dom.html.canvas.TestDom.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.dom.html.canvas.TestDom;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.html.HTMLImageElement;

class StylesTest {

	private final TestDom dom = new TestDom();
	/**
	 * JUnit makes a new instance for each test method, so no test sees pixels or state left by
	 * another.
	 */
	private final CanvasRenderingContext2D context = dom.createContext(20, 20);

	@Test
	void saveRestoreAndResetState() {
		context.save();
		context.setFillStyle("red");
		context.setGlobalAlpha(0.5);
		context.setLineWidth(3);
		context.translate(5, 5);
		context.save();
		context.setShadowColor("blue");
		// This restore pops the inner save, so the blue shadow is dropped and the default shadow
		// colour returns.
		context.restore();
		assertEquals("transparent", context.getShadowColor());
		context.restore();
		// The third restore has no matching save; it must leave the state alone and must not
		// throw.
		context.restore();
		assertEquals("#000000", context.getFillStyle());
		assertEquals(1.0, context.getGlobalAlpha());
		assertEquals(1.0, context.getLineWidth());
		// The square lands at 0,0, which shows that the translate(5,5) was undone along with the
		// styles.
		context.fillRect(0, 0, 1, 1);
		assertEquals(0xFF000000, pixel(context, 0, 0));

		context.setLineCap("round");
		context.setFont("bold 12px serif");
		context.rotate(1);
		((TestDom.CanvasElement) context.getCanvas()).setWidth(20);
		assertEquals("butt", context.getLineCap());
		assertEquals("10px sans-serif", context.getFont());
		context.fillRect(0, 0, 1, 1);
		assertEquals(0xFF000000, pixel(context, 0, 0));
		assertEquals(0, pixel(context, 1, 1));
	}

	@Test
	void transformationsMoveWhatIsDrawn() {
		context.translate(10, 0);
		context.scale(2, 3);
		// translate then scale maps (1,1) to (10 + 2*1, 3*1) = (12,3), and the 1x1 rect becomes
		// 2x3 over x 12..14 and y 3..6, so 13,4 is inside and 11,4 is left of it.
		context.fillRect(1, 1, 1, 1);
		assertEquals(0xFF000000, pixel(context, 13, 4));
		assertEquals(0, pixel(context, 11, 4));
		context.setTransform(1, 0, 0, 1, 0, 10);
		// Composed with the translate, this maps (x,y) to (-y, x+10), so the rect over x 0..2 and
		// y -2..0 lands on x 0..2 and y 10..12.
		context.transform(0, 1, -1, 0, 0, 0);
		context.fillRect(0, -2, 2, 2);
		assertEquals(0xFF000000, pixel(context, 1, 11));
		assertEquals(0, pixel(context, 1, 13));
		context.resetTransform();
		context.rotate(Math.PI / 2);
		// A quarter turn maps (x,y) to (-y,x), so x 18..19 and y -5..-4 become x 4..5 and y
		// 18..19.
		context.fillRect(18, -5, 1, 1);
		assertEquals(0xFF000000, pixel(context, 4, 18));
	}

	@Test
	void compositingUsesAlphaAndRule() {
		context.setFillStyle("#ff0000");
		context.setGlobalAlpha(0.5);
		context.fillRect(0, 0, 10, 10);
		// Half alpha gives 127.5, so the delta of 1 accepts either rounding.
		assertEquals(0x80, pixel(context, 5, 5) >>> 24, 1);
		context.setGlobalAlpha(1.0);
		context.setGlobalCompositeOperation("destination-over");
		context.setFillStyle("blue");
		// destination-over paints under existing pixels: half red over blue turns opaque with
		// strong red and blue channels, while the empty 15,15 gets plain blue.
		context.fillRect(0, 0, 20, 20);
		final int under = pixel(context, 5, 5);
		assertEquals(0xFF, under >>> 24);
		assertTrue((under >> 16 & 0xFF) > 120 && (under & 0xFF) > 120, Integer.toHexString(under));
		assertEquals(0xFF0000FF, pixel(context, 15, 15));
		context.setGlobalCompositeOperation("copy");
		context.setFillStyle("rgba(0, 255, 0, 0.5)");
		// copy replaces instead of blending, so at 5,5 the earlier red and blue are gone and only
		// green at half alpha is left.
		context.fillRect(0, 0, 10, 10);
		assertEquals(0x00FF00, pixel(context, 5, 5) & 0xFFFFFF);
		assertEquals(0x80, pixel(context, 5, 5) >>> 24, 1);
	}

	@Test
	void invalidValuesAreKeptOut() {
		// Each setter ignores a value it rejects and keeps the previous one, here the default;
		// this implementation also rejects "lighter" and an Integer style.
		context.setGlobalAlpha(2);
		context.setGlobalAlpha(Double.NaN);
		context.setGlobalCompositeOperation("lighter");
		context.setFillStyle("nonsense");
		context.setFillStyle(Integer.valueOf(3));
		context.setStrokeStyle(null);
		context.setLineWidth(0);
		context.setLineWidth(Double.POSITIVE_INFINITY);
		context.setLineCap("flat");
		context.setLineJoin(null);
		context.setMiterLimit(-1);
		context.setShadowColor("nonsense");
		context.setShadowBlur(-1);
		context.setShadowOffsetX(Double.NaN);
		assertEquals(1.0, context.getGlobalAlpha());
		assertEquals("source-over", context.getGlobalCompositeOperation());
		assertEquals("#000000", context.getFillStyle());
		assertEquals("#000000", context.getStrokeStyle());
		assertEquals(1.0, context.getLineWidth());
		assertEquals("butt", context.getLineCap());
		assertEquals("miter", context.getLineJoin());
		assertEquals(10.0, context.getMiterLimit());
		assertEquals("transparent", context.getShadowColor());
		assertEquals(0.0, context.getShadowBlur());
		assertEquals(0.0, context.getShadowOffsetX());
	}

	@Test
	void colourStylesFillAndStroke() {
		context.setFillStyle("lime");
		context.setStrokeStyle("#00f");
		// The fill style reads back in the form it was given, not normalised to hex.
		assertEquals("lime", context.getFillStyle());
		context.fillRect(0, 0, 5, 5);
		context.setLineWidth(2);
		// The stroke straddles each edge, so width 2 on the edge at x=10 covers 9..11; strokeRect
		// does not fill, so the centre 13,13 stays clear.
		context.strokeRect(10, 10, 6, 6);
		assertEquals(0xFF00FF00, pixel(context, 2, 2));
		assertEquals(0xFF0000FF, pixel(context, 10, 13));
		assertEquals(0, pixel(context, 13, 13));
	}

	@Test
	void linearGradientOrdersStops() {
		final CanvasGradient gradient = context.createLinearGradient(0, 0, 20, 0);
		// Stops are added out of order but painted by offset, and equal offsets keep insertion
		// order, so red then lime at 0.5, which is x 10 across 20 px.
		gradient.addColorStop(1, "blue");
		gradient.addColorStop(0.5, "red");
		gradient.addColorStop(0.5, "lime");
		gradient.addColorStop(0, "red");
		context.setFillStyle(gradient);
		assertSame(gradient, context.getFillStyle());
		context.fillRect(0, 0, 20, 20);
		assertEquals(0xFFFF0000, pixel(context, 1, 5));
		// the two stops at 0.5 make a hard edge from red to lime
		assertTrue((pixel(context, 9, 5) >> 16 & 0xFF) > 230 && (pixel(context, 10, 5) >> 8 & 0xFF) > 240);
		assertTrue((pixel(context, 19, 5) & 0xFF) > 220);
		// Unlike the setters, addColorStop throws for an offset outside 0..1 or a colour it cannot
		// parse.
		assertThrows(DOMException.class, () -> gradient.addColorStop(1.5, "red"));
		assertThrows(DOMException.class, () -> gradient.addColorStop(0.5, "nonsense"));
	}

	@Test
	void gradientsWithOneOrNoStop() {
		final CanvasGradient none = context.createLinearGradient(0, 0, 20, 0);
		// A gradient without stops paints nothing.
		context.setFillStyle(none);
		context.fillRect(0, 0, 20, 20);
		assertEquals(0, pixel(context, 5, 5));
		final CanvasGradient one = context.createRadialGradient(10, 10, 0, 10, 10, 5);
		one.addColorStop(0.3, "red");
		context.setFillStyle(one);
		// A single stop colours the whole fill, even 19,19, which lies past the end circle of
		// radius 5.
		context.fillRect(0, 0, 20, 20);
		assertEquals(0xFFFF0000, pixel(context, 19, 19));
	}

	@Test
	void radialGradientSpreadsFromTheStartCircle() {
		final CanvasGradient gradient = context.createRadialGradient(10, 10, 4, 10, 10, 8);
		gradient.addColorStop(0, "red");
		gradient.addColorStop(1, "blue");
		context.translate(20, 0);
		// This maps x to 20 - x, so the centre stays at 10,10 while the test still shows that the
		// gradient follows the transform.
		context.scale(-1, 1);
		context.setFillStyle(gradient);
		context.fillRect(0, 0, 20, 20);
		assertEquals(0xFFFF0000, pixel(context, 10, 10));
		assertEquals(0xFFFF0000, pixel(context, 13, 10));
		// Distances from the centre: 0 and 3 are inside start radius 4, giving red; 9 is past end
		// radius 8, giving blue; at 16,10 the distance is 6, giving (6-4)/(8-4) = 0.5, a mix.
		assertEquals(0xFF0000FF, pixel(context, 19, 10));
		final int middle = pixel(context, 16, 10);
		assertTrue((middle >> 16 & 0xFF) > 60 && (middle & 0xFF) > 60, Integer.toHexString(middle));
		assertThrows(DOMException.class, () -> context.createRadialGradient(0, 0, -1, 0, 0, 1));
	}

	@Test
	void patternRepetition() {
		final HTMLImageElement image = (HTMLImageElement) dom.document.createElement("IMG");
		// The image has no entry in dom.images yet, so no pattern can be made.
		assertNull(context.createPattern(image, "repeat"));
		// an image that has not loaded reports no size
		dom.images.put(image, Toolkit.getDefaultToolkit().createImage(new byte[0]));
		assertNull(context.createPattern(image, "repeat"));
		final BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		tile.getGraphics().fillRect(0, 0, 4, 4);
		dom.images.put(image, tile);
		// An unknown repetition keyword gives null; the null repetition below acts as "repeat".
		assertNull(context.createPattern(image, "diagonal"));
		final String[] repetitions = { null, "repeat-x", "repeat-y", "no-repeat" };
		// One row for each repetition, telling whether 3,3, 15,3 and 3,15 get paint; the translate
		// puts the tile at 2..6, so 3,3 is always covered, 15,3 needs x repetition, 3,15 needs y,
		// and 15,15 needs both.
		final boolean[][] painted = { { true, true, true }, { true, true, false }, { true, false, true }, { true, false, false } };
		for (int i = 0; i < repetitions.length; i++) {
			context.clearRect(0, 0, 20, 20);
			// save/restore stops the translate from piling up across iterations, and clearRect
			// above wipes the previous pattern.
			context.save();
			context.translate(2, 2);
			context.setFillStyle(context.createPattern(image, repetitions[i]));
			context.fillRect(-2, -2, 20, 20);
			context.restore();
			assertEquals(painted[i][0], pixel(context, 3, 3) != 0, repetitions[i]);
			assertEquals(painted[i][1], pixel(context, 15, 3) != 0, repetitions[i]);
			assertEquals(painted[i][2], pixel(context, 3, 15) != 0, repetitions[i]);
			assertEquals(painted[i][0] && painted[i][1] && painted[i][2], pixel(context, 15, 15) != 0, repetitions[i]);
		}
	}

	@Test
	void lineStylesMakeTheStroke() {
		context.setLineWidth(4);
		context.setLineJoin("bevel");
		// Width 4 straddles the rect edges at 5 and 15, so the border covers 3..7, and the bevel
		// join cuts the outer corner, leaving 3,3 clear.
		context.strokeRect(5, 5, 10, 10);
		assertEquals(0xFF000000, pixel(context, 5, 10));
		assertEquals(0xFF000000, pixel(context, 6, 10));
		assertEquals(0, pixel(context, 3, 3));
		context.setLineJoin("miter");
		context.strokeRect(5, 5, 10, 10);
		// The miter join fills the corner out to 3,3, within the default limit of 10.
		assertEquals(0xFF000000, pixel(context, 3, 3));
		context.setLineCap("square");
		context.beginPath();
		context.moveTo(2, 18);
		context.lineTo(8, 18);
		context.stroke();
		// The square cap extends the line by half the width, 2, from x 2 back to 0, so 1,18 gets
		// paint.
		assertEquals(0xFF000000, pixel(context, 1, 18));
	}

	@Test
	void shadowsBeneathShapes() {
		context.setShadowColor("red");
		context.setShadowOffsetX(5);
		context.setShadowOffsetY(5);
		context.scale(2, 2);
		// The scaled rect covers 2..6, and the offset of 5 is applied unscaled, putting the shadow
		// at 7..11; a scaled offset of 10 would have painted 12,12.
		context.fillRect(1, 1, 2, 2);
		assertEquals(0xFF000000, pixel(context, 3, 3));
		assertEquals(0xFFFF0000, pixel(context, 9, 9));
		assertEquals(0, pixel(context, 12, 12));
		context.resetTransform();
		context.setShadowOffsetX(0);
		context.setShadowOffsetY(0);
		context.setShadowBlur(4);
		context.fillRect(14, 14, 3, 3);
		// Blur 4 spreads the shadow past the rect at 14..17, so 13,15 gets only partial alpha,
		// while the shape covers its own shadow at 15,15.
		final int blurred = pixel(context, 13, 15);
		assertTrue((blurred >>> 24) > 0 && (blurred >>> 24) < 0xFF, Integer.toHexString(blurred));
		assertEquals(0xFF000000, pixel(context, 15, 15));
	}

	@Test
	void clearRectIgnoresStyleAndCompositing() {
		context.fillRect(0, 0, 20, 20);
		context.setGlobalAlpha(0.2);
		context.setGlobalCompositeOperation("destination-over");
		context.setShadowColor("red");
		context.setShadowOffsetX(5);
		context.translate(5, 5);
		// The translated clear covers device 5..10 and leaves it transparent despite alpha 0.2 and
		// destination-over; 12,7 staying black shows no shadow at offset 5.
		context.clearRect(0, 0, 5, 5);
		assertEquals(0, pixel(context, 7, 7));
		assertEquals(0xFF000000, pixel(context, 12, 7));
		assertNotEquals(0, pixel(context, 2, 2));
	}
}
