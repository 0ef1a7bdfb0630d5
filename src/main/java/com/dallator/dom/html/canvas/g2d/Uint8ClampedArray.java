package com.dallator.dom.html.canvas.g2d;

/**
 * Flat array of pixel components, one entry per band of every pixel, in row-major order.
 */
public interface Uint8ClampedArray {

	int getLength();

	/**
	 * Band b of pixel (x, y) sits at (y * width + x) * bands + b.
	 */
	void set(int index, int value);

	int get(int index);
}
