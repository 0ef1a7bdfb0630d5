package com.dallator.dom.html.canvas;

import com.dallator.dom.html.canvas.g2d.CanvasGradient;
import com.dallator.dom.html.canvas.g2d.CanvasRenderingContext2D;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Plays the browser: a Xerces HTML document with two canvas elements and an image provider. It
 * draws a gradient-filled path, text and the other canvas, then writes the PNG of toDataURL to
 * the file named on the command line.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		final TestDom dom = new TestDom();
		// A small canvas that is drawn into the main one at the end.
		final CanvasRenderingContext2D badge = dom.createContext(40, 40);
		badge.setFillStyle("navy");
		// A full turn from 0 to 2 pi gives a closed circle.
		badge.arc(20, 20, 18, 0, 2 * Math.PI, false);
		badge.fill();

		final CanvasRenderingContext2D context = dom.createContext(300, 150);
		// A horizontal gradient across the full 300-pixel width.
		final CanvasGradient gradient = context.createLinearGradient(0, 0, 300, 0);
		gradient.addColorStop(0, "#ffcc00");
		gradient.addColorStop(1, "rgb(200, 30, 60)");
		context.setFillStyle(gradient);
		context.moveTo(10, 140);
		context.bezierCurveTo(80, 0, 220, 0, 290, 140);
		// Closes the curve back to (10, 140) so the fill has a straight base.
		context.closePath();
		context.fill();
		context.setFillStyle("white");
		context.setFont("bold 24px sans-serif");
		// With center alignment, x = 150 is the middle of the text.
		context.setTextAlign("center");
		context.fillText("Canvas", 150, 110);
		// Drawing a canvas element goes through the image provider set by createContext.
		context.drawImage(badge.getCanvas(), 130, 40);

		final String url = context.getCanvas().toDataURL("image/png");
		// The output path must be given as the first argument.
		final File file = new File(args[0]);
		// Everything after the first comma is the Base64 PNG.
		Files.write(file.toPath(), Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)));
		System.out.println("Wrote " + file + ": " + file.length() + " bytes");
	}
}
