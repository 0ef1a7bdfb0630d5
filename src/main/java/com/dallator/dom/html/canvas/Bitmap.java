/*
 * Keeps a logical width, height, pixel size and color model, and from them lazily builds a
 * BufferedImage of width×pixelSize by height×pixelSize pixels plus a Graphics2D scaled by
 * pixelSize, so callers draw in logical units. Every setter that changes geometry or color model
 * discards both objects, so the next getImage returns a new blank raster and earlier drawing is
 * lost. The image samples are also exposed as a flat Uint8ClampedArray, with numberOfBands samples
 * per image pixel in row order. setData copies a rectangle from another bitmap after clipping it
 * against both bitmaps.
 */
package com.dallator.dom.html.canvas;

import com.dallator.dom.html.canvas.g2d.Uint8ClampedArray;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public final class Bitmap implements Uint8ClampedArray {

	/**
	 * Logical dimensions; pixelSize multiplies each of them to give the image dimensions.
	 */
	int width, height, pixelSize;
	ColorModel colorModel;
	/**
	 * Cached from colorModel.getNumComponents(), and 0 while no color model is set.
	 */
	int numberOfBands;

	/**
	 * Both are created on demand and dropped together by dispose.
	 */
	private BufferedImage image;
	private Graphics2D g2d;

	/**
	 * Dropping the image here means a later getImage builds a blank raster of the new size.
	 */
	public void setWidth(int width) {
		this.width = width;
		dispose();
	}

	public final int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
		dispose();
	}

	public final int getHeight() {
		return height;
	}

	public void setPixelSize(int pixelSize) {
		this.pixelSize = pixelSize;
		dispose();
	}

	public final int getPixelSize() {
		return pixelSize;
	}

	public void setColorModel(ColorModel colorModel) {
		this.colorModel = colorModel;
		numberOfBands = this.colorModel != null ? this.colorModel.getNumComponents() : 0;
		dispose();
	}

	public final ColorModel getColorModel() {
		return colorModel;
	}

	public final int getNumberOfBands() {
		return numberOfBands;
	}

	/**
	 * Copies only geometry and color model, never pixels, and calls a setter only for a value that
	 * differs, so a bitmap that already matches keeps its image; a null source is ignored.
	 */
	public void setBitmap(Bitmap from) {
		if (from != null) {
			int value;
			if ((value = from.getWidth()) != this.width) {
				setWidth(value);
			}
			if ((value = from.getHeight()) != this.height) {
				setHeight(value);
			}
			if ((value = from.getPixelSize()) != this.pixelSize) {
				setPixelSize(value);
			}
			ColorModel colorModel;
			if ((colorModel = from.getColorModel()) != this.colorModel) {
				// A different but equal color model is not set again, which would otherwise
				// discard the image.
				if (colorModel == null || this.colorModel == null || !this.colorModel.equals(colorModel)) {
					setColorModel(colorModel);
				}
			}
		}
	}

	public final int getImageWidth() {
		// With width 300 and pixelSize 2 the image is 600 pixels wide.
		return width * pixelSize;
	}

	public final int getImageHeight() {
		return height * pixelSize;
	}

	public final void reset() {
		dispose();
		width = 0;
		height = 0;
		pixelSize = 0;
		colorModel = null;
		numberOfBands = 0;
	}

	public final boolean hasImage() {
		return image != null;
	}

	/**
	 * Returns null until width, height and pixelSize are all positive and a color model is set;
	 * the raster is built from the color model and is not premultiplied.
	 */
	public final BufferedImage getImage() {
		if (image == null) {
			if (width > 0 && height > 0 && pixelSize > 0 && colorModel != null) {
				final WritableRaster raster = colorModel.createCompatibleWritableRaster(width * pixelSize, height * pixelSize);
				image = new BufferedImage(colorModel, raster, false, null);
			}
		}
		return image;
	}

	public final Graphics2D getGraphics2D() {
		if (g2d == null) {
			final BufferedImage image = getImage();
			if (image != null) {
				g2d = image.createGraphics();
				// Scaling by pixelSize lets drawing code use logical coordinates while the image
				// holds pixelSize×pixelSize pixels per logical pixel.
				g2d.scale(pixelSize, pixelSize);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			}
		}
		return g2d;
	}

	/**
	 * Does nothing when no image can be built.
	 */
	public void clear() {
		final Graphics2D g2d = getGraphics2D();
		if (g2d != null) {
			// The Clear composite zeroes every sample it touches, and antialiasing is turned off
			// meanwhile so edge pixels are cleared fully; the rectangle, in scaled coordinates,
			// covers at least the whole image.
			g2d.setComposite(AlphaComposite.Clear);
			final Object antialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.fillRect(0, 0, width * pixelSize, height * pixelSize);
			// Afterwards the composite is left as Src whatever it was before, while the
			// antialiasing hint gets its earlier value back.
			g2d.setComposite(AlphaComposite.Src);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
		}
	}

	/**
	 * The graphics object is released before the image it draws on is dropped.
	 */
	private void dispose() {
		if (g2d != null) {
			g2d.dispose();
			g2d = null;
		}
		image = null;
	}

	/**
	 * Rectangles are in logical units. The request is clipped to the source, then placed at the
	 * target shifted by however far the source start moved, clipped to this bitmap, and the source
	 * start is shifted by however far the target start moved, so copied pixels line up. Example:
	 * sourceX -2 with width 5 on a 10-wide source gives x 0, width 3, deltaX 2, so the target
	 * start moves right by 2. Returns false when any clip is empty or either image is missing.
	 */
	public boolean setData(Bitmap from, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int targetX, int targetY) {
		final SubArea sourceRegion, targetClip, sourceClip;
		if ((sourceRegion = getSubArea(from, sourceX, sourceY, sourceWidth, sourceHeight)) != null && (targetClip = getSubArea(this, targetX + sourceRegion.deltaX, targetY + sourceRegion.deltaY, sourceRegion.width, sourceRegion.height)) != null && (sourceClip = getSubArea(from, sourceRegion.x + targetClip.deltaX, sourceRegion.y + targetClip.deltaY, sourceRegion.width, sourceRegion.height)) != null) {
			final BufferedImage to, src;
			if ((to = getImage()) != null && (src = from.getImage()) != null) {
				to.getSubimage(targetClip.x * pixelSize, targetClip.y * pixelSize, targetClip.width * pixelSize, targetClip.height * pixelSize).setData(src.getSubimage(sourceClip.x * pixelSize, sourceClip.y * pixelSize, sourceClip.width * pixelSize, sourceClip.height * pixelSize).getRaster());
				return true;
			}
		}
		return false;
	}

	// Clips the given area to the bitmap bounds; the deltas are relative to the requested area
	private SubArea getSubArea(Bitmap from, int x, int y, int width, int height) {
		if (from != null && width > 0 && height > 0) {
			final int fromWidth = from.getWidth(), fromHeight = from.getHeight();
			// The end coordinates are inclusive.
			int xStart = x, yStart = y, xEnd = x + width - 1, yEnd = y + height - 1;
			// An area lying wholly outside the bitmap yields null.
			if (xStart < fromWidth && xEnd >= 0 && yStart < fromHeight && yEnd >= 0) {
				if (xStart < 0) {
					xStart = 0;
				}
				if (xEnd >= fromWidth) {
					xEnd = fromWidth - 1;
				}
				if (yStart < 0) {
					yStart = 0;
				}
				if (yEnd >= fromHeight) {
					yEnd = fromHeight - 1;
				}
				final int clipWidth = xEnd - xStart + 1, clipHeight = yEnd - yStart + 1;
				// Example: x -3 and width 10 on a 5-wide bitmap give xStart 0 and xEnd 4, so width
				// 5, deltaX 3 and deltaWidth -5; deltas are never negative for the start and never
				// positive for the size.
				return new SubArea(xStart, yStart, clipWidth, clipHeight, xStart - x, yStart - y, clipWidth - width, clipHeight - height);
			}
		}
		return null;
	}

	@Override
	public final int getLength() {
		// Counts samples in the image: 300×150 at pixelSize 1 with 4 bands gives 180000.
		return width * pixelSize * height * pixelSize * numberOfBands;
	}

	@Override
	public void set(int index, int value) {
		// Out-of-range indexes are ignored. With 4 bands and an image 300 wide, index 1205 is
		// image pixel 301, so x 1, y 1, band 1.
		if (index >= 0 && index < getLength()) {
			final BufferedImage image;
			if ((image = getImage()) != null) {
				final int pixelIndex = index / numberOfBands;
				image.getRaster().setSample(pixelIndex % (width * pixelSize), pixelIndex / (width * pixelSize), index % numberOfBands, value);
			}
		}
	}

	@Override
	public int get(int index) {
		// Out-of-range indexes and a missing image both read as 0.
		if (index >= 0 && index < getLength()) {
			final BufferedImage image;
			if ((image = getImage()) != null) {
				final int pixelIndex = index / numberOfBands;
				return image.getRaster().getSample(pixelIndex % (width * pixelSize), pixelIndex / (width * pixelSize), index % numberOfBands);
			}
		}
		return 0;
	}

	/**
	 * A clipped rectangle plus how far its start and size moved from the requested area.
	 */
	static final class SubArea {
		final int x, y, width, height, deltaX, deltaY, deltaWidth, deltaHeight;

		public SubArea(int x, int y, int width, int height, int deltaX, int deltaY, int deltaWidth, int deltaHeight) {
			super();
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.deltaX = deltaX;
			this.deltaY = deltaY;
			this.deltaWidth = deltaWidth;
			this.deltaHeight = deltaHeight;
		}
	}
}
