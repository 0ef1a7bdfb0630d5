/*
 * Turns a BufferedImage into a data URL: it picks a MIME type ImageIO can write, falling back to
 * PNG, writes the image into memory with the first writer for that type, and Base64-encodes the
 * bytes. JPEG and BMP are written from an RGB copy without alpha, and JPEG accepts an optional
 * quality argument.
 */
package com.dallator.dom.html.canvas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.codec.binary.Base64;

final class DataURLEncoder {

	public DataURLEncoder() {
	}

	/**
	 * Returns null when no bytes were produced; otherwise the result looks like
	 * "data:image/png;base64," followed by the encoded bytes.
	 */
	public String createDataURL(BufferedImage image, String type, Object[] args) {
		final String validType = validateType(type);
		final byte[] file;
		if ((file = createImageFile(image, validType, args)) != null && file.length > 0) {
			final String base64;
			if ((base64 = Base64.encodeBase64String(file)) != null && base64.length() > 0) {
				return "data:" + validType + ";base64," + base64;
			}
		}
		return null;
	}

	private String validateType(String type) {
		if (type != null) {
			// The type is lowercased before matching, so "IMAGE/JPEG" is accepted; null or
			// unsupported types become PNG.
			final String validType = type.toLowerCase();
			final String[] imageIOTypes = ImageIO.getWriterMIMETypes();
			for (int i = 0; i < imageIOTypes.length; i++) {
				if (validType.equals(imageIOTypes[i])) {
					return validType;
				}
			}
		}
		return "image/png";
	}

	/**
	 * With no writer for the type the array is empty, which createDataURL turns into null; an
	 * IOException is rethrown unchecked.
	 */
	private byte[] createImageFile(BufferedImage image, String type, Object[] args) {
		try {
			final ByteArrayOutputStream file = new ByteArrayOutputStream();
			final ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(file);
			try {
				final ImageWriter imageWriter;
				if ((imageWriter = getImageWriter(type)) != null) {
					try {
						imageWriter.setOutput(imageOutputStream);
						// Written without stream metadata; a null parameter lets the writer use
						// its defaults.
						imageWriter.write(null, getImageIOImage(image, type), getImageWriteParam(imageWriter, type, args));
					} finally {
						// The writer is disposed and the stream flushed, and the stream is then
						// closed, before toByteArray reads the buffer.
						imageWriter.dispose();
						imageOutputStream.flush();
					}
				}
			} finally {
				imageOutputStream.close();
			}
			return file.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private ImageWriter getImageWriter(String type) {
		final Iterator<ImageWriter> i;
		if ((i = ImageIO.getImageWritersByMIMEType(type)) != null && i.hasNext()) {
			return i.next();
		}
		return null;
	}

	// BMP and JPEG writers need an image without alpha channel
	private IIOImage getImageIOImage(BufferedImage image, String type) {
		if (type.equals("image/bmp") || type.equals("image/jpeg")) {
			final BufferedImage rgbImage;
			// Drawing onto a fresh RGB image drops alpha, so transparent pixels end up over its
			// zeroed, black background.
			final Graphics2D g = (rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB)).createGraphics();
			g.drawImage(image, null, null);
			g.dispose();
			return new IIOImage(rgbImage, null, null);
		}
		return new IIOImage(image, null, null);
	}

	private ImageWriteParam getImageWriteParam(ImageWriter imageWriter, String type, Object... args) {
		if (type.equals("image/jpeg")) {
			return getJPEGWriteParam(imageWriter, args);
		}
		return null;
	}

	/**
	 * Only a single Double between 0.0 and 1.0 sets an explicit quality, such as 0.8; any other
	 * argument, including an Integer, returns null and leaves the writer's defaults.
	 */
	private ImageWriteParam getJPEGWriteParam(ImageWriter imageWriter, Object... args) {
		if (args != null && args.length == 1 && args[0] instanceof Double) {
			final double quality;
			if ((quality = ((Double) args[0]).doubleValue()) >= 0.0 && quality <= 1.0) {
				final ImageWriteParam param = imageWriter.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality((float) quality);
				return param;
			}
		}
		return null;
	}
}
