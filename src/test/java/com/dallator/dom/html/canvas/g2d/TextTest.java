/*
 * Checks text on a 100 by 60 canvas: font parsing and fallbacks, a custom font parser installed as
 * a context property, alignment and baseline, fill and stroke, and the maxWidth argument. The
 * width helper measures text through measureText. The ink helper scans every pixel to get the
 * bounding box of what was drawn, and the tests compare that box with the anchor point passed to
 * fillText or strokeText. Bounds carry small tolerances because glyph edges are antialiased.
 */
package com.dallator.dom.html.canvas.g2d;

import static com.dallator.dom.html.canvas.TestDom.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.dom.html.canvas.CanvasContext;
import com.dallator.dom.html.canvas.TestDom;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

import org.junit.jupiter.api.Test;

class TextTest {

	private final TestDom dom = new TestDom();
	/**
	 * The size must match the 100 by 60 loops in ink.
	 */
	private final CanvasRenderingContext2D context = dom.createContext(100, 60);

	/**
	 * The box around the drawn pixels, or null when nothing is drawn.
	 */
	private Rectangle ink() {
		Rectangle ink = null;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 100; x++) {
				if (pixel(context, x, y) != 0) {
					// The box starts at the first painted pixel and grows by union with each later
					// one.
					ink = ink == null ? new Rectangle(x, y, 1, 1) : ink.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		return ink;
	}

	private double width(String font, String text) {
		// A rejected font leaves the previous one in place, so the width is measured with whatever
		// font is current.
		context.setFont(font);
		return context.measureText(text).getWidth();
	}

	@Test
	void fontParsingAndFallbacks() {
		final double plain = width("10px sans-serif", "Wide text");
		// Unknown families fall back to the same font as sans-serif.
		assertEquals(plain, width("10px Unknown Font, \"No Such\"", "Wide text"), 1e-9);
		// 20px measures exactly twice 10px; small-caps, weight 400 and the /1.5 line height leave
		// the width unchanged.
		assertEquals(2 * plain, width("normal small-caps 400 20px/1.5 sans-serif", "Wide text"), 1e-6);
		// 12pt equals 16px (12 * 4/3), and the quoted 'Monospace' matches monospace.
		assertEquals(width("16px monospace", "Wide text"), width("12pt 'Monospace', serif", "Wide text"), 1e-6);
		assertNotEquals(width("16px monospace", "Wide text"), width("16px serif", "Wide text"));
		assertTrue(width("bold 16px serif", "Wide text") > width("16px serif", "Wide text"));
		context.setFont("italic 700 16px serif");
		// Each value lacks something: a value at all, a family, a size, a unit, or a known weight
		// keyword; getFont keeps the last accepted font.
		for (final String bad : new String[] { null, "16px", "bold serif", "16 serif", "heavy 16px serif" }) {
			context.setFont(bad);
			assertEquals("italic 700 16px serif", context.getFont());
		}
		final double unscaled = width("16px serif", "Wide text");
		// measureText ignores the transform, so the width under scale(3,3) equals the unscaled
		// width.
		context.scale(3, 3);
		assertEquals(unscaled, width("16px serif", "Wide text"), 1e-9);
		assertTrue(width("16px serif", "Wide text") < 100);
	}

	@Test
	void fontParserTakesOver() {
		((CanvasContext) context).putProperty(CanvasContext2DProperties.FONT_PARSER, (FontParser) font -> font.equals("house") ? new Font(Font.SERIF, Font.PLAIN, 20) : null);
		context.setFont("house");
		// With the parser installed, a font it returns null for is rejected even though built-in
		// parsing accepts it, so the font stays "house".
		context.setFont("10px sans-serif");
		assertEquals("house", context.getFont());
		// The expected width is the logical bounds of a glyph vector with identity transform,
		// antialiasing and fractional metrics.
		assertEquals(new Font(Font.SERIF, Font.PLAIN, 20).createGlyphVector(new FontRenderContext(null, true, true), "Wide").getLogicalBounds().getWidth(), context.measureText("Wide").getWidth(), 1e-6);
	}

	@Test
	void alignmentAndBaselinePlaceTheText() {
		context.setFont("20px sans-serif");
		context.setTextAlign("right");
		context.setTextBaseline("top");
		// Right align ends the ink at x 50, allowing one pixel of antialiasing, and the top
		// baseline puts the ink below y 20.
		context.fillText("H", 50, 20);
		Rectangle ink = ink();
		assertTrue(ink.x + ink.width <= 51 && ink.x + ink.width > 45, ink.toString());
		assertTrue(ink.y >= 20 && ink.y < 28, ink.toString());

		context.clearRect(0, 0, 100, 60);
		context.setTextAlign("center");
		context.setTextBaseline("bottom");
		context.fillText("H", 50, 40);
		ink = ink();
		assertEquals(50.0, ink.getCenterX(), 1.5);
		// The bottom baseline lies below the descent, so an H, which has no descender, ends above
		// y 40.
		assertTrue(ink.y + ink.height < 40, ink.toString());

		context.clearRect(0, 0, 100, 60);
		context.setTextAlign("start");
		context.setTextBaseline("middle");
		// Invalid keywords are ignored, so start puts the ink from x 50 rightward and middle
		// centres it near y 30.
		context.setTextAlign("sideways");
		context.setTextBaseline("central");
		context.fillText("H", 50, 30);
		ink = ink();
		assertTrue(ink.x >= 50 && ink.x < 54, ink.toString());
		assertEquals(30.0, ink.getCenterY(), 3);
		assertEquals("start", context.getTextAlign());
		assertEquals("middle", context.getTextBaseline());
	}

	@Test
	void fillTextAndStrokeText() {
		context.setFont("bold 40px sans-serif");
		context.setFillStyle("red");
		context.setStrokeStyle("blue");
		context.beginPath();
		// The rect is in the current path before the text is drawn; isPointInPath at the end shows
		// that text drawing leaves the path intact.
		context.rect(0, 0, 5, 5);
		context.fillText("I", 10, 45);
		final Rectangle ink = ink();
		final int stem = pixel(context, (int) ink.getCenterX(), (int) ink.getCenterY());
		assertEquals(0xFFFF0000, stem);
		context.clearRect(0, 0, 100, 60);
		context.strokeText("I", 10, 45);
		// The stroke outlines the glyph, so the stem centre stays empty, while its left edge has
		// blue; only the blue channel is checked.
		assertEquals(0, pixel(context, (int) ink.getCenterX(), (int) ink.getCenterY()));
		assertEquals(0xFF, pixel(context, ink.x, (int) ink.getCenterY()) & 0xFF);
		assertTrue(context.isPointInPath(2, 2));
	}

	@Test
	void maxWidthCondensesOrDrawsNothing() {
		context.setFont("20px sans-serif");
		final double natural = context.measureText("MMMM").getWidth();
		// Half the natural width condenses the text horizontally, and the ink must fall in
		// (natural/2 - 6, natural/2 + 1].
		context.fillText("MMMM", 0, 30, natural / 2);
		final Rectangle condensed = ink();
		assertTrue(condensed.width <= natural / 2 + 1 && condensed.width > natural / 2 - 6, condensed + " of " + natural);
		context.clearRect(0, 0, 100, 60);
		// A maxWidth of 0, NaN or a negative number draws nothing, for fill and stroke alike.
		context.fillText("MMMM", 0, 30, 0);
		context.fillText("MMMM", 0, 30, Double.NaN);
		context.strokeText("MMMM", 0, 30, -1);
		assertNull(ink());
	}
}
