package com.dallator.dom.html.canvas.g2d;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.w3c.dom.html.HTMLImageElement;

/**
 * Pattern backed by a private copy of the source image, taken at construction, so later changes to
 * the source do not show in the pattern.
 */
final class CanvasPatternImpl implements CanvasPattern {

	private final BufferedImage image;
	
	private final String repetition;
	
	private final AffineTransform transform = new AffineTransform();

	private Paint paint;

	private final CanvasContext2D canvasContext;
	
	public CanvasPatternImpl(CanvasContext2D context, HTMLImageElement image, String repetition) {
		this.canvasContext = context;
		// The image is null when the context has no image provider or the provider returns no
		// image or one that has not loaded; the context then hands out no pattern (see hasImage).
		this.image = getImage(image);
		this.repetition = repetition;
	}

	public CanvasPatternImpl(CanvasContext2D context, HTMLCanvasElement image, String repetition) {
		this.canvasContext = context;
		this.image = getImage(image);
		this.repetition = repetition;
	}

	public CanvasPatternImpl(CanvasContext2D context, HTMLVideoElement image, String repetition) {
		this.canvasContext = context;
		this.image = getImage(image);
		this.repetition = repetition;
	}

	/**
	 * False when the context had no image provider or the provider returned no image.
	 */
	boolean hasImage() {
		return image != null;
	}

	/**
	 * Caches one TexturePaint per transform, in the same way as the gradient cache.
	 */
	Paint getPaint(AffineTransform transform) {
		if (paint == null || !this.transform.equals(transform)) {
			paint = computePaint(transform);
			this.transform.setTransform(transform);
		}
		return paint;
	}

	private Paint computePaint(AffineTransform transform) {
		// The anchor is the image's own size at the origin, so one tile covers (0,0) to
		// (width,height) before the transform is applied.
		return new TexturePaintExt(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()), transform);
	}

	@SuppressWarnings("serial")
	final class TexturePaintExt extends TexturePaint {
	
		private AffineTransform transform;
		
		public TexturePaintExt(BufferedImage txtr, Rectangle2D anchor, AffineTransform transform) {
			super(txtr, anchor);
			this.transform = transform;
		}

		@Override
		public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
			AffineTransform t;
			// A null device transform is taken as identity.
			if (xform == null) {
				t = new AffineTransform();
			} else {
				// A clone is used so that concatenating does not change the caller's transform.
				t = (AffineTransform)xform.clone();
			}
			// Concatenating after xform means the pattern transform applies first in user space,
			// then the device transform.
			t.concatenate(transform);
			final PaintContext context = super.createContext(cm, deviceBounds, userBounds, t, hints);
			if (!repetition.equals("repeat")) {
				try {
					return new BandPaintContext(context, t.createInverse());
				} catch (NoninvertibleTransformException e) {
					// A degenerate transform paints nothing visible anyway.
				}
			}
			return context;
		}
	}

	/**
	 * Leaves transparent black wherever the texture's tiling goes beyond what the repetition
	 * allows: repeat-x keeps the band one tile high, repeat-y the band one tile wide, and
	 * no-repeat the one tile at the pattern's origin.
	 */
	final class BandPaintContext implements PaintContext {

		private final PaintContext context;

		private final AffineTransform inverse;

		BandPaintContext(PaintContext context, AffineTransform inverse) {
			this.context = context;
			this.inverse = inverse;
		}

		@Override
		public void dispose() {
			context.dispose();
		}

		@Override
		public ColorModel getColorModel() {
			return context.getColorModel();
		}

		@Override
		public Raster getRaster(int x, int y, int w, int h) {
			final Raster tiles = context.getRaster(x, y, w, h);
			final WritableRaster raster = tiles.createCompatibleWritableRaster(w, h);
			raster.setRect(-tiles.getMinX(), -tiles.getMinY(), tiles);
			final boolean keepColumns = repetition.equals("repeat-x"), keepRows = repetition.equals("repeat-y");
			final int[] transparent = new int[raster.getNumBands()];
			final Point2D.Double point = new Point2D.Double();
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					point.setLocation(x + i + 0.5, y + j + 0.5);
					inverse.transform(point, point);
					if ((!keepColumns && (point.x < 0 || point.x >= image.getWidth())) || (!keepRows && (point.y < 0 || point.y >= image.getHeight()))) {
						raster.setPixel(i, j, transparent);
					}
				}
			}
			return raster;
		}
	}
	
	private BufferedImage getImage(HTMLImageElement image) {
		BufferedImage result = null;
		ImageProvider imageProvider = canvasContext.getImageProvider();
		if (imageProvider != null) {
			result = createImageCopy(imageProvider.getImage(image));
		}
		
		return result;
	}
	
	private BufferedImage getImage(HTMLCanvasElement image) {
		BufferedImage result = null;
		ImageProvider imageProvider = canvasContext.getImageProvider();
		if (imageProvider != null) {
			result = createImageCopy(imageProvider.getImage(image));
		}
		
		return result;
	}

	private BufferedImage getImage(HTMLVideoElement image) {
		BufferedImage result = null;
		ImageProvider imageProvider = canvasContext.getImageProvider();
		if (imageProvider != null) {
			result = createImageCopy(imageProvider.getImage(image));
		}
		
		return result;
	}

	/**
	 * Redraws the image into a raster using the canvas color model, so the tile matches the canvas
	 * pixel format; returns null for a null image or one that has not loaded.
	 */
	private BufferedImage createImageCopy(Image image) {
		BufferedImage result = null;
		// The size is read with a null observer, so an image that has not loaded reports -1 and
		// gets no copy.
		if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
			ColorModel cm = canvasContext.getCanvasInternal().getColorModel();
			result = new BufferedImage(cm, cm.createCompatibleWritableRaster(image.getWidth(null), image.getHeight(null)), false, null);
			Graphics2D g = result.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		
		return result;
	}
}
