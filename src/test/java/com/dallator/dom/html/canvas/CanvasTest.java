/*
 * Tests the Canvas object behind a canvas element: the size, pixel-size and color-model fallbacks,
 * which rendering context getContext hands out and when, data URL encoding, the flat band-indexed
 * Bitmap and the built-in color parser. Each test starts from a fresh 4 x 3 canvas made through
 * TestDom.
 */
package com.dallator.dom.html.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.dom.html.canvas.g2d.CanvasContext2D;
import com.dallator.dom.html.canvas.g2d.CanvasContext2DProperties;
import com.dallator.dom.html.canvas.g2d.ColorParser;
import com.dallator.dom.html.canvas.webgl.CanvasContextWebGL;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CanvasTest {

	private final TestDom dom = new TestDom();
	/**
	 * JUnit creates these fields anew for each test method by default, so the tests don't share a
	 * canvas.
	 */
	private final Canvas canvas = dom.createCanvas(4, 3).canvas;

	@Test
	void sizeFallbacksReachTheBitmap() {
		// Width -1 and pixel size 9 are out of range and null is no color model, so the getters
		// report the defaults and the image is 300 (the default width) by 3.
		canvas.setWidth(-1);
		canvas.setPixelSize(9);
		canvas.setColorModel(null);
		assertEquals(Canvas.WIDTH_DEFAULT_VALUE, canvas.getWidth());
		assertEquals(Canvas.PIXEL_SIZE_DEFAULT_VALUE, canvas.getPixelSize());
		assertSame(Canvas.COLOR_MODEL_DEFAULT_VALUE, canvas.getColorModel());
		assertEquals(300, canvas.getImage().getWidth(null));
		assertEquals(3, canvas.getImage().getHeight(null));
		// The image size is the canvas size times the pixel size: 300 x 2 by 150 x 2, so a
		// negative height falls back to 150.
		canvas.setHeight(-5);
		canvas.setPixelSize(2);
		assertEquals(600, canvas.getImage().getWidth(null));
		assertEquals(300, canvas.getImage().getHeight(null));
	}

	@Test
	void getContextHandsOutOneContextOfTheKindAsked() {
		// WebGL is enabled, but the 2D context is asked for first; from then on the same 2D object
		// comes back and the other kinds give null.
		canvas.setWebGLEnabled(true);
		final Object context = canvas.getContext("2d");
		assertTrue(context instanceof CanvasContext2D);
		assertSame(context, canvas.getContext("2d"));
		assertNull(canvas.getContext("webgl"));
		assertNull(canvas.getContext("3d"));

		final int[] changes = new int[1];
		canvas.addCanvasListener(new CanvasListener() {

			@Override
			public void bitmapChanged() {
				changes[0]++;
			}

			@Override
			public void scrollRectToVisible(Rectangle rect) {
			}
		});
		// Band 3 of the first pixel is set so the reset can be seen: turning 2D off clears the
		// bitmap to 0 and fires exactly one bitmapChanged.
		canvas.getBitmap().set(3, 255);
		canvas.setG2DEnabled(false);
		assertEquals(1, changes[0]);
		assertEquals(0, canvas.getBitmap().get(3));
		assertNull(canvas.getContext("2d"));

		// With 2D off, the WebGL context can be taken; turning 2D back on still gives null for
		// "2d" until WebGL is turned off.
		final Object webgl = canvas.getContext("webgl");
		assertTrue(webgl instanceof CanvasContextWebGL);
		assertSame(webgl, canvas.getContext("webgl"));
		canvas.setG2DEnabled(true);
		assertNull(canvas.getContext("2d"));
		canvas.setWebGLEnabled(false);
		assertNull(canvas.getContext("webgl"));
		assertTrue(canvas.getContext("2d") instanceof CanvasContext2D);
	}

	@Test
	void toDataURLEncodesPngAndJpeg() throws Exception {
		canvas.getGraphics2D().setColor(Color.RED);
		canvas.getGraphics2D().fillRect(0, 0, 4, 3);
		// A null type, an unknown type and an upper-case PNG type all produce PNG, and the pixel
		// reads back as opaque red.
		for (final String type : new String[] { null, "image/x-unknown", "IMAGE/PNG" }) {
			final BufferedImage png = decode(canvas.toDataURL(type), "data:image/png;base64,");
			assertEquals(0xFFFF0000, png.getRGB(1, 1));
		}
		// JPEG is lossy, so only the width and a strong red channel are checked.
		final BufferedImage jpeg = decode(canvas.toDataURL("image/jpeg", 1.0), "data:image/jpeg;base64,");
		assertEquals(4, jpeg.getWidth());
		assertTrue(((jpeg.getRGB(1, 1) >> 16) & 0xFF) > 200);
		// A zero-width canvas encodes as the empty data URL.
		canvas.setWidth(0);
		assertEquals("data:,", canvas.toDataURL("image/png"));
	}

	private static BufferedImage decode(String url, String prefix) throws Exception {
		assertTrue(url.startsWith(prefix), url);
		return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(prefix.length()))));
	}

	@Test
	void bitmapFlatIndexAndClippedSetData() {
		final Bitmap bitmap = canvas.getBitmap();
		// There are four bands per pixel with the default color model, so 4 x 3 pixels give 48
		// entries at index (y x width + x) x 4 + band.
		assertEquals(4 * 3 * 4, bitmap.getLength());
		// pixel (1, 2), band 0 (red with the default colour model)
		bitmap.set((2 * 4 + 1) * 4, 200);
		assertEquals(200, bitmap.get((2 * 4 + 1) * 4));
		assertEquals(0xC8, canvas.getBitmap().getImage().getRGB(1, 2) >> 16 & 0xFF);
		// An index one past the end reads as 0 instead of throwing.
		assertEquals(0, bitmap.get(bitmap.getLength()));

		final Bitmap target = new Bitmap();
		target.setBitmap(bitmap);
		target.setWidth(3);
		target.setHeight(3);
		// the source pixel (1, 2) lands at (0, 1); everything shifted out of the target is dropped
		assertTrue(target.setData(bitmap, 0, 0, 4, 3, -1, -1));
		// Source (1, 2) shifted by (-1, -1) is (0, 1), which is index (1 x 3 + 0) x 4 in the
		// 3-wide target.
		assertEquals(200, target.get((1 * 3 + 0) * 4));
		// An offset of 3 puts the whole region past the 3-wide target, so nothing is copied and
		// setData returns false.
		assertEquals(false, target.setData(bitmap, 0, 0, 4, 3, 3, 0));
	}

	@Test
	void parseColorForms() {
		final CanvasContext2D context = (CanvasContext2D) canvas.getContext("2d");
		// Short hex doubles each digit, surrounding spaces are ignored, function names ignore
		// case, channels above 255 clamp and alpha 0.5 becomes 128.
		assertEquals(new Color(0x11, 0x22, 0x33), context.parseColor("#123"));
		assertEquals(new Color(0x12, 0x34, 0x56), context.parseColor(" #123456 "));
		assertEquals(new Color(1, 2, 255), context.parseColor("RGB(1, 2, 300)"));
		assertEquals(new Color(1, 2, 3, 128), context.parseColor("rgba(1,2,3,0.5)"));
		assertEquals(0, context.parseColor("transparent").getAlpha());
		assertEquals(new Color(0x008080), context.parseColor("Teal"));
		// Wrong digit counts, a bad hex digit, missing arguments, non-numbers and names the parser
		// does not know all give null.
		for (final String bad : new String[] { null, "", "#12", "#12345g", "rgb(1,2)", "rgba(1,2,3)", "rgb(a,b,c)", "orange" }) {
			assertNull(context.parseColor(bad), bad);
		}
		// Once COLOR_PARSER is set, it alone decides, so even "red" now gives null.
		context.putProperty(CanvasContext2DProperties.COLOR_PARSER, (ColorParser) color -> color.equals("brand") ? Color.ORANGE : null);
		assertEquals(Color.ORANGE, context.parseColor("brand"));
		assertNull(context.parseColor("red"));
	}
}
