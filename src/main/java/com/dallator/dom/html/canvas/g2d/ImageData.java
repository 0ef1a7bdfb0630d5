package com.dallator.dom.html.canvas.g2d;

import com.dallator.dom.html.canvas.Bitmap;

/**
 * Pixels returned by createImageData and getImageData, backed by a {@link Bitmap} that has the
 * canvas's pixel size and color model.
 */
public final class ImageData {

	/**
	 * The same bitmap getData returns, so writes through getData change this image data.
	 */
	private final Bitmap data;

	ImageData(Bitmap data) {
		this.data = data;
	}

	/**
	 * Returns the width in canvas pixels.
	 */
	public int getWidth() {
		return data.getWidth();
	}

	/**
	 * Returns the height in canvas pixels.
	 */
	public int getHeight() {
		return data.getHeight();
	}

	/**
	 * Returns width x pixelSize by height x pixelSize pixels, one entry per band.
	 */
	public Uint8ClampedArray getData() {
		// Returns the backing bitmap itself, so set changes the pixels this object holds.
		return data;
	}
}
