/*
 * Tests the image side of the 2D context on a 20 x 20 canvas from TestDom: the three drawImage
 * forms for image, video and canvas sources, drawing without a provider or an image, and
 * createImageData, getImageData and putImageData, including dirty rectangles, pixel size and
 * regions partly off the canvas.
 */
package com.dallator.dom.html.canvas.g2d;

import static com.dallator.dom.html.canvas.TestDom.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dallator.dom.html.canvas.CanvasContext;
import com.dallator.dom.html.canvas.TestDom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.html.HTMLImageElement;

class ImagesTest {

	private final TestDom dom = new TestDom();
	private final CanvasRenderingContext2D context = dom.createContext(20, 20);

	/**
	 * A 4 x 4 image: red on the left half, blue on the right.
	 */
	private static BufferedImage halves() {
		final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 2, 4);
		g.setColor(Color.BLUE);
		g.fillRect(2, 0, 2, 4);
		g.dispose();
		return image;
	}

	@Test
	void drawImageInItsThreeForms() {
		final HTMLImageElement image = (HTMLImageElement) dom.document.createElement("IMG");
		dom.images.put(image, halves());
		// At (1, 1) the red columns land on x 1 and 2, the blue on x 3 and 4, and x 5 is past the
		// image.
		context.drawImage(image, 1, 1);
		assertEquals(0xFFFF0000, pixel(context, 2, 2));
		assertEquals(0xFF0000FF, pixel(context, 3, 2));
		assertEquals(0, pixel(context, 5, 2));

		final TestDom.VideoElement video = new TestDom.VideoElement(dom.document);
		dom.images.put(video, halves());
		// Scaled to 8 x 8 at (0, 10), each source column becomes two: red covers x 0 to 3 and blue
		// covers x 4 to 7.
		context.drawImage(video, 0, 10, 8, 8);
		assertEquals(0xFFFF0000, pixel(context, 2, 14));
		assertEquals(0xFF0000FF, pixel(context, 6, 14));

		final CanvasRenderingContext2D source = dom.createContext(4, 4);
		source.drawImage(image, 0, 0);
		// The source rectangle (2, 0, 2, 4) is the blue half, stretched to 6 x 6 at (10, 0), so x
		// 10 to 15 is blue and x 9 and 16 stay clear.
		context.drawImage(source.getCanvas(), 2, 0, 2, 4, 10, 0, 6, 6);
		assertEquals(0xFF0000FF, pixel(context, 10, 3));
		assertEquals(0xFF0000FF, pixel(context, 15, 3));
		assertEquals(0, pixel(context, 16, 3));
		assertEquals(0, pixel(context, 9, 3));
	}

	@Test
	void drawImageWithoutProviderOrImageDrawsNothing() {
		final HTMLImageElement image = (HTMLImageElement) dom.document.createElement("IMG");
		// No image is registered yet, so the provider returns null; the next draw has an image but
		// no provider, and both leave the canvas clear.
		context.drawImage(image, 0, 0);
		dom.images.put(image, halves());
		((CanvasContext) context).putProperty(CanvasContext2DProperties.IMAGE_PROVIDER, null);
		context.drawImage(image, 0, 0, 10, 10);
		assertEquals(0, pixel(context, 1, 1));
	}

	@Test
	void createImageDataIsTransparentBlack() {
		// Sizes are taken by magnitude and rounded, so -3.4 and 2.6 both give 3; the data starts
		// as zeros, and NaN raises DOMException.
		final ImageData data = context.createImageData(-3.4, 2.6);
		assertEquals(3, data.getWidth());
		assertEquals(3, data.getHeight());
		assertEquals(3 * 3 * 4, data.getData().getLength());
		assertEquals(0, data.getData().get(5));
		final ImageData copy = context.createImageData(data);
		assertEquals(3, copy.getWidth());
		assertThrows(DOMException.class, () -> context.createImageData(Double.NaN, 1));
	}

	@Test
	void getAndPutImageDataRoundTrip() {
		((TestDom.CanvasElement) context.getCanvas()).canvas.setPixelSize(2);
		context.setFillStyle("rgba(255, 0, 0, 0.5)");
		context.fillRect(2, 2, 2, 2);
		final ImageData data = context.getImageData(2, 2, 2, 2);
		assertEquals(2 * 2 * 2 * 2 * 4, data.getData().getLength());
		final int red = data.getData().get(0), alpha = data.getData().get(3);
		assertEquals(255, red);
		// Red reads 255 at alpha about 128, so the data holds unpremultiplied components.
		assertEquals(128, alpha, 1);
		data.getData().set(1, 77);
		// The transform, clip and global alpha set here do not affect putImageData: the data lands
		// at canvas (10, 10), which is image pixel (20, 20), with its own alpha and the changed
		// green of 77.
		context.translate(5, 5);
		context.rect(0, 0, 1, 1);
		context.clip();
		context.setGlobalAlpha(0.1);
		context.putImageData(data, 10, 10);
		final int put = pixel(context, 20, 20);
		assertEquals(alpha, put >>> 24);
		assertEquals(77, put >> 8 & 0xFF);
		assertThrows(DOMException.class, () -> context.getImageData(0, 0, Double.POSITIVE_INFINITY, 1));
	}

	@Test
	void putImageDataDirtyRectangle() {
		context.fillRect(0, 0, 4, 4);
		final ImageData data = context.getImageData(0, 0, 4, 4);
		context.clearRect(0, 0, 20, 20);
		// The dirty rectangle (1, 1, 2, 2) copies only data columns and rows 1 and 2, still placed
		// relative to (10, 10).
		context.putImageData(data, 10, 10, 1, 1, 2, 2);
		assertEquals(0, pixel(context, 10, 10));
		assertEquals(0xFF000000, pixel(context, 11, 11));
		assertEquals(0xFF000000, pixel(context, 12, 12));
		assertEquals(0, pixel(context, 13, 13));
		context.clearRect(0, 0, 20, 20);
		// negative sizes count back from the dirty corner: columns and rows 1 and 2 again
		context.putImageData(data, 10, 10, 3, 3, -2, -2);
		assertEquals(0, pixel(context, 10, 10));
		assertEquals(0xFF000000, pixel(context, 11, 11));
		assertEquals(0xFF000000, pixel(context, 12, 12));
		assertEquals(0, pixel(context, 13, 13));
		// A dirty rectangle from x -5 that is 4 wide ends before column 0, and a NaN position is
		// ignored, so neither call draws.
		context.putImageData(data, 0, 0, -5, 0, 4, 4);
		context.putImageData(data, Double.NaN, 0);
		assertEquals(0, pixel(context, 1, 1));
	}

	@Test
	void regionPartlyOutsideTheCanvas() {
		context.fillRect(0, 0, 2, 2);
		// The region starts at (-2, -2), so its first two rows and columns lie off the canvas and
		// read as 0; data (2, 2) is canvas (0, 0), with alpha at index ((2 x 4) + 2) x 4 + 3.
		final ImageData data = context.getImageData(-2, -2, 4, 4);
		assertEquals(4, data.getWidth());
		assertEquals(0, data.getData().get(3));
		assertEquals(255, data.getData().get(((2 * 4) + 2) * 4 + 3));
		// Put at (17, 17), data (2, 2) lands on (19, 19), while data (1, 1) is transparent and
		// leaves (18, 18) at 0.
		context.putImageData(data, 17, 17);
		assertEquals(0xFF000000, pixel(context, 19, 19));
		assertEquals(0, pixel(context, 18, 18));
	}
}
