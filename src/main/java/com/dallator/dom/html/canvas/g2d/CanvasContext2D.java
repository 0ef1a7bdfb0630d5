/*
 * Implements the canvas 2D drawing API on top of Java2D. Setters check their input and store it in
 * a State object, which save pushes as a copy and restore pops. Path calls map each point through
 * the current transform before adding it to one shared Path2D, so the path is kept in canvas
 * pixels and is not part of State. Fills, strokes, text and images all end in render, which paints
 * onto the bitmap's Graphics2D with the composite, alpha and clip, drawing any shadow first from a
 * separately blurred image. Colour and font strings are parsed here unless the properties map
 * holds a ColorParser or FontParser, and images come only from an ImageProvider property.
 */
package com.dallator.dom.html.canvas.g2d;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;
import com.dallator.dom.html.canvas.Bitmap;
import com.dallator.dom.html.canvas.Canvas;
import com.dallator.dom.html.canvas.CanvasContext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLImageElement;

/**
 * The 2D context of a canvas, drawing with Java2D into the canvas bitmap. The current path and the
 * clip are kept in canvas pixels; the bitmap's Graphics2D adds the pixel size.
 */
public class CanvasContext2D implements CanvasContext, CanvasRenderingContext2D {

	/**
	 * COLOR_NAMES and COLOR_VALUES are parallel arrays: the index of a keyword in the first
	 * selects its RGB in the second, so both must keep the same order and length; the other
	 * name/value array pairs below work the same way.
	 */
	private static final String[] COLOR_NAMES = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" };
	private static final int[] COLOR_VALUES = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF };
	/**
	 * Matched after trim and lower-casing, so upper-case digits pass; matches() needs the whole
	 * string, so only three or six digits are accepted.
	 */
	private static final Pattern HEX_COLOR = Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6})");
	/**
	 * The rgb form fills groups 1 to 3 and the rgba form fills groups 4 to 7. Each group takes
	 * everything up to the next comma or parenthesis, so spaces stay in the groups and are trimmed
	 * when parsed.
	 */
	private static final Pattern RGB_COLOR = Pattern.compile("rgb\\(([^,]+),([^,]+),([^,]+)\\)|rgba\\(([^,]+),([^,]+),([^,]+),([^,]+)\\)");
	private static final String[] COMPOSITE_OPERATIONS = { "source-over", "source-in", "source-out", "source-atop", "destination-over", "destination-in", "destination-out", "destination-atop", "copy", "xor" };
	/**
	 * "copy" maps to SRC, which replaces the destination instead of blending with it.
	 */
	private static final int[] COMPOSITE_RULES = { AlphaComposite.SRC_OVER, AlphaComposite.SRC_IN, AlphaComposite.SRC_OUT, AlphaComposite.SRC_ATOP, AlphaComposite.DST_OVER, AlphaComposite.DST_IN, AlphaComposite.DST_OUT, AlphaComposite.DST_ATOP, AlphaComposite.SRC, AlphaComposite.XOR };
	private static final String[] LINE_CAPS = { "butt", "round", "square" };
	private static final int[] LINE_CAP_VALUES = { BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE };
	private static final String[] LINE_JOINS = { "round", "bevel", "miter" };
	/**
	 * The join names are in a different order from the BasicStroke constants, so lookups must go
	 * by index in LINE_JOINS and never by the constant's value.
	 */
	private static final int[] LINE_JOIN_VALUES = { BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL, BasicStroke.JOIN_MITER };
	private static final String[] REPETITIONS = { "repeat", "repeat-x", "repeat-y", "no-repeat" };
	private static final String[] TEXT_ALIGNS = { "start", "end", "left", "right", "center" };
	private static final String[] TEXT_BASELINES = { "alphabetic", "top", "hanging", "middle", "ideographic", "bottom" };
	/**
	 * Group 1 holds the style, variant and weight words, each followed by whitespace. Group 2 is
	 * the size, group 3 the unit, and group 4 the family list; any "/line-height" is skipped.
	 * Example "bold 12pt/1.5 'Times', serif": group 1 "bold ", group 2 "12", group 3 "pt", group 4
	 * "'Times', serif".
	 */
	private static final Pattern CSS_FONT = Pattern.compile("((?:(?:normal|italic|oblique|small-caps|bold|bolder|lighter|[1-9]00)\\s+)*)(\\d*\\.?\\d+)(px|pt)(?:\\s*/\\s*\\S+)?\\s+(\\S.*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Identity transform with antialiasing and fractional metrics, shared by measureText and the
	 * text outlines so that widths and drawn glyphs agree.
	 */
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);
	private static final Color FOCUS_RING_COLOR = new Color(0x3B, 0x99, 0xFC);
	/**
	 * Lower-cased family names, built once by getFontFamilies and shared by every context.
	 */
	private static HashSet<String> fontFamilies;

	private final Canvas canvas;
	/**
	 * Keys are the CanvasContext2DProperties names; values are looked up by type when used, so a
	 * value of the wrong type counts as absent.
	 */
	private final HashMap<String, Object> properties = new HashMap<String, Object>();
	private final ArrayDeque<State> stateStack = new ArrayDeque<State>();
	private State state = new State();
	/**
	 * Points are mapped by the transform in effect when they are added, so later transform changes
	 * do not move them, and save and restore leave the path alone.
	 */
	private final Path2D.Double path = new Path2D.Double();

	public CanvasContext2D(Canvas canvas) {
		this.canvas = canvas;
	}

	public final Canvas getCanvasInternal() {
		return canvas;
	}

	@Override
	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Returns the drawing state to its defaults, empties the state stack and the current path.
	 */
	@Override
	public void reset() {
		// The properties map is kept, so custom parsers and the image provider survive a reset.
		state = new State();
		stateStack.clear();
		path.reset();
	}

	public ImageProvider getImageProvider() {
		final Object imageProvider;
		// Null when the property is absent or is not an ImageProvider.
		return (imageProvider = properties.get(CanvasContext2DProperties.IMAGE_PROVIDER)) instanceof ImageProvider ? (ImageProvider) imageProvider : null;
	}

	/**
	 * Parses with the COLOR_PARSER property when one is set, else the CSS forms #rgb, #rrggbb,
	 * rgb(r, g, b), rgba(r, g, b, a), transparent and the 16 basic keywords; null when the string
	 * cannot be parsed.
	 */
	public Color parseColor(String color) {
		final Object colorParser;
		// A custom parser handles everything, including null input, and its answer is returned as
		// it is.
		if ((colorParser = properties.get(CanvasContext2DProperties.COLOR_PARSER)) instanceof ColorParser) {
			return ((ColorParser) colorParser).parseColor(color);
		}
		if (color != null) {
			final String value = color.trim().toLowerCase(Locale.ROOT);
			final Matcher matcher;
			if (HEX_COLOR.matcher(value).matches()) {
				final int rgb = Integer.parseInt(value.substring(1), 16);
				// A three-digit value repeats each nibble: "#abc" gives rgb 0xABC, and (0xABC >>
				// 8) & 0xF = 10, times 17 = 170 = 0xAA for red.
				return value.length() == 7 ? new Color(rgb) : new Color(((rgb >> 8) & 0xF) * 17, ((rgb >> 4) & 0xF) * 17, (rgb & 0xF) * 17);
			} else if ((matcher = RGB_COLOR.matcher(value)).matches()) {
				try {
					// Group 1 is set only by the rgb form, so 4 means the rgba form.
					final int first = matcher.group(1) != null ? 1 : 4;
					final double alpha = first == 4 ? Double.parseDouble(matcher.group(7).trim()) : 1.0;
					// Alpha is clamped to 0..1 and scaled, so 0.5 gives round(127.5) = 128.
					// Channels go through parseChannel, so percentages or decimals throw and give
					// null.
					return new Color(parseChannel(matcher.group(first)), parseChannel(matcher.group(first + 1)), parseChannel(matcher.group(first + 2)), (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * 255));
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (value.equals("transparent")) {
				// Fully transparent black.
				return new Color(0, true);
			}
			final int index;
			// Keywords are tried last, after the functional forms.
			if ((index = indexOf(COLOR_NAMES, value)) >= 0) {
				return new Color(COLOR_VALUES[index]);
			}
		}
		return null;
	}

	private static int parseChannel(String channel) {
		// Integer.parseInt accepts whole numbers only; values outside 0..255 are clamped, so "300"
		// becomes 255.
		return Math.max(0, Math.min(255, Integer.parseInt(channel.trim())));
	}

	private static int indexOf(String[] values, String value) {
		// List.indexOf uses equals, so the match is case-sensitive; null gives -1 and is treated
		// as not found.
		return value != null ? Arrays.asList(values).indexOf(value) : -1;
	}

	/**
	 * True for an empty array, so a call with no values passes.
	 */
	private static boolean isFinite(double... values) {
		for (final double value : values) {
			if (!Double.isFinite(value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public HTMLCanvasElement getCanvas() {
		return canvas.getCanvasElement();
	}

	// state

	@Override
	public void save() {
		// The copy keeps later changes to the live state out of the saved one; restore then swaps
		// the whole saved object back in.
		stateStack.push(new State(state));
	}

	@Override
	public void restore() {
		// A restore with nothing saved is ignored.
		if (!stateStack.isEmpty()) {
			state = stateStack.pop();
		}
	}

	// transformations

	@Override
	public void scale(double scaleX, double scaleY) {
		if (isFinite(scaleX, scaleY)) {
			// AffineTransform methods concatenate on the right, so the new step applies to user
			// points before the existing ones. Example: translate(10, 0) then scale(2, 2) maps (1,
			// 0) to (2, 0) and then to (12, 0).
			state.transform.scale(scaleX, scaleY);
		}
	}

	@Override
	public void rotate(double angle) {
		if (isFinite(angle)) {
			state.transform.rotate(angle);
		}
	}

	@Override
	public void translate(double dx, double dy) {
		if (isFinite(dx, dy)) {
			state.transform.translate(dx, dy);
		}
	}

	@Override
	public void transform(double m11, double m12, double m21, double m22, double dx, double dy) {
		if (isFinite(m11, m12, m21, m22, dx, dy)) {
			state.transform.concatenate(new AffineTransform(m11, m12, m21, m22, dx, dy));
		}
	}

	@Override
	public void setTransform(double m11, double m12, double m21, double m22, double dx, double dy) {
		if (isFinite(m11, m12, m21, m22, dx, dy)) {
			// Replaces the matrix instead of multiplying it; non-finite values leave it unchanged.
			state.transform.setTransform(m11, m12, m21, m22, dx, dy);
		}
	}

	@Override
	public void resetTransform() {
		state.transform.setToIdentity();
	}

	// compositing

	@Override
	public void setGlobalAlpha(double alpha) {
		// Out-of-range values and NaN are ignored, since NaN fails both comparisons.
		if (alpha >= 0.0 && alpha <= 1.0) {
			state.globalAlpha = alpha;
		}
	}

	@Override
	public double getGlobalAlpha() {
		return state.globalAlpha;
	}

	@Override
	public void setGlobalCompositeOperation(String op) {
		final int index;
		// Names not in the table leave both the name and the rule unchanged.
		if ((index = indexOf(COMPOSITE_OPERATIONS, op)) >= 0) {
			state.globalCompositeOperation = op;
			state.compositeRule = COMPOSITE_RULES[index];
		}
	}

	@Override
	public String getGlobalCompositeOperation() {
		return state.globalCompositeOperation;
	}

	// colors and styles

	/**
	 * Returns the Color of a colour string, or the gradient or pattern itself when this context's
	 * kind made it; null for anything else.
	 */
	private Object resolveStyle(Object style) {
		if (style instanceof String) {
			// Colour strings are parsed when set, so an invalid string is rejected by the setter
			// rather than at draw time.
			return parseColor((String) style);
		}
		// Only gradients and patterns made by this package are accepted.
		return style instanceof BaseGradient || style instanceof CanvasPatternImpl ? style : null;
	}

	private Paint getPaint(Object style) {
		if (style instanceof BaseGradient) {
			// The Paint is built from the transform in effect when drawing, not when the gradient
			// was created.
			return ((BaseGradient) style).getPaint(state.transform);
		} else if (style instanceof CanvasPatternImpl) {
			return ((CanvasPatternImpl) style).getPaint(state.transform);
		}
		// The remaining case is a Color, because the setters store only Colors, gradients or
		// patterns in fill and stroke.
		return (Paint) style;
	}

	@Override
	public void setStrokeStyle(Object strokeStyle) {
		final Object stroke;
		if ((stroke = resolveStyle(strokeStyle)) != null) {
			// The value as set is kept for the getter and the resolved value for drawing; an
			// invalid value changes neither.
			state.strokeStyle = strokeStyle;
			state.stroke = stroke;
		}
	}

	@Override
	public Object getStrokeStyle() {
		return state.strokeStyle;
	}

	@Override
	public void setFillStyle(Object fillStyle) {
		final Object fill;
		if ((fill = resolveStyle(fillStyle)) != null) {
			state.fillStyle = fillStyle;
			state.fill = fill;
		}
	}

	@Override
	public Object getFillStyle() {
		return state.fillStyle;
	}

	@Override
	public CanvasGradient createLinearGradient(double x0, double y0, double x1, double y1) {
		return new LinearGradient(this, x0, y0, x1, y1);
	}

	@Override
	public CanvasGradient createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1) {
		// The radius is checked before anything is created.
		if (r0 < 0.0 || r1 < 0.0) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Negative radius");
		}
		return new RadialGradient(this, x0, y0, r0, x1, y1, r1);
	}

	@Override
	public CanvasPattern createPattern(HTMLImageElement image, String repetition) {
		// An unknown repetition or a pattern without an image gives null.
		return isRepetition(repetition) ? withImage(new CanvasPatternImpl(this, image, toRepetition(repetition))) : null;
	}

	@Override
	public CanvasPattern createPattern(HTMLCanvasElement image, String repetition) {
		return isRepetition(repetition) ? withImage(new CanvasPatternImpl(this, image, toRepetition(repetition))) : null;
	}

	@Override
	public CanvasPattern createPattern(HTMLVideoElement image, String repetition) {
		return isRepetition(repetition) ? withImage(new CanvasPatternImpl(this, image, toRepetition(repetition))) : null;
	}

	private static boolean isRepetition(String repetition) {
		// Null and empty both mean "repeat", as toRepetition maps them.
		return repetition == null || repetition.isEmpty() || indexOf(REPETITIONS, repetition) >= 0;
	}

	private static String toRepetition(String repetition) {
		return repetition == null || repetition.isEmpty() ? "repeat" : repetition;
	}

	private static CanvasPattern withImage(CanvasPatternImpl pattern) {
		return pattern.hasImage() ? pattern : null;
	}

	// line caps/joins

	@Override
	public double getLineWidth() {
		return state.lineWidth;
	}

	@Override
	public void setLineWidth(double lineWidth) {
		// Zero, negative, infinite and NaN widths are ignored; NaN fails the first test.
		if (lineWidth > 0.0 && isFinite(lineWidth)) {
			state.lineWidth = lineWidth;
		}
	}

	@Override
	public String getLineCap() {
		return state.lineCap;
	}

	@Override
	public void setLineCap(String lineCap) {
		if (indexOf(LINE_CAPS, lineCap) >= 0) {
			state.lineCap = lineCap;
		}
	}

	@Override
	public String getLineJoin() {
		return state.lineJoin;
	}

	@Override
	public void setLineJoin(String lineJoin) {
		if (indexOf(LINE_JOINS, lineJoin) >= 0) {
			state.lineJoin = lineJoin;
		}
	}

	@Override
	public double getMiterLimit() {
		return state.miterLimit;
	}

	@Override
	public void setMiterLimit(double miterLimit) {
		if (miterLimit > 0.0 && isFinite(miterLimit)) {
			state.miterLimit = miterLimit;
		}
	}

	private BasicStroke getStroke() {
		// Both lookups always succeed because the setters store only names from the tables. The
		// miter limit is raised to at least 1 because BasicStroke rejects a miter limit below 1.
		return new BasicStroke((float) state.lineWidth, LINE_CAP_VALUES[indexOf(LINE_CAPS, state.lineCap)], LINE_JOIN_VALUES[indexOf(LINE_JOINS, state.lineJoin)], (float) Math.max(1.0, state.miterLimit));
	}

	// shadows

	@Override
	public String getShadowColor() {
		return state.shadowColor;
	}

	@Override
	public void setShadowColor(String shadowColor) {
		final Color color;
		// The string goes back to the getter; the parsed Color is what render reads.
		if ((color = parseColor(shadowColor)) != null) {
			state.shadowColor = shadowColor;
			state.shadowColorValue = color;
		}
	}

	@Override
	public double getShadowOffsetX() {
		return state.shadowOffsetX;
	}

	@Override
	public void setShadowOffsetX(double shadowOffsetX) {
		if (isFinite(shadowOffsetX)) {
			state.shadowOffsetX = shadowOffsetX;
		}
	}

	@Override
	public double getShadowOffsetY() {
		return state.shadowOffsetY;
	}

	@Override
	public void setShadowOffsetY(double shadowOffsetY) {
		if (isFinite(shadowOffsetY)) {
			state.shadowOffsetY = shadowOffsetY;
		}
	}

	@Override
	public double getShadowBlur() {
		return state.shadowBlur;
	}

	@Override
	public void setShadowBlur(double shadowBlur) {
		if (shadowBlur >= 0.0 && isFinite(shadowBlur)) {
			state.shadowBlur = shadowBlur;
		}
	}

	// rects

	private static Path2D.Double createRect(double x, double y, double width, double height) {
		// Built as an explicit path rather than a Rectangle2D so that negative widths and heights
		// still enclose an area.
		final Path2D.Double rect = new Path2D.Double();
		rect.moveTo(x, y);
		rect.lineTo(x + width, y);
		rect.lineTo(x + width, y + height);
		rect.lineTo(x, y + height);
		rect.closePath();
		return rect;
	}

	@Override
	public void clearRect(double x, double y, double width, double height) {
		final Graphics2D g;
		// Non-finite arguments, or a bitmap without a Graphics2D, do nothing.
		if (isFinite(x, y, width, height) && (g = canvas.getBitmap().getGraphics2D()) != null) {
			final int pixelSize = canvas.getBitmap().getPixelSize();
			// Unlike render, this ignores global alpha, the composite operation and shadows; the
			// Clear composite wipes the area to transparent.
			g.setTransform(AffineTransform.getScaleInstance(pixelSize, pixelSize));
			g.setClip(state.clip);
			g.setComposite(AlphaComposite.Clear);
			// The rectangle is mapped by the current transform, so after a rotate the cleared area
			// is rotated too.
			g.fill(state.transform.createTransformedShape(createRect(x, y, width, height)));
			g.setClip(null);
			canvas.fireBitmapChanged();
		}
	}

	@Override
	public void fillRect(double x, double y, double width, double height) {
		if (isFinite(x, y, width, height)) {
			// The rectangle is mapped to canvas pixels here, since fillShape draws its shape as
			// given.
			fillShape(state.transform.createTransformedShape(createRect(x, y, width, height)), getPaint(state.fill));
		}
	}

	@Override
	public void strokeRect(double x, double y, double width, double height) {
		if (isFinite(x, y, width, height)) {
			// strokeShape expects user space, so the line width is scaled by the transform along
			// with the outline.
			strokeShape(createRect(x, y, width, height));
		}
	}

	// path API

	@Override
	public void beginPath() {
		path.reset();
	}

	@Override
	public void closePath() {
		// Path2D.closePath needs a current point, so with none the call is skipped.
		if (path.getCurrentPoint() != null) {
			path.closePath();
		}
	}

	@Override
	public void moveTo(double x, double y) {
		if (isFinite(x, y)) {
			// Mapped now, because the path is stored in canvas pixels.
			final Point2D point = state.transform.transform(new Point2D.Double(x, y), null);
			path.moveTo(point.getX(), point.getY());
		}
	}

	@Override
	public void lineTo(double x, double y) {
		if (isFinite(x, y)) {
			// Without a current point, lineTo acts as moveTo.
			if (path.getCurrentPoint() == null) {
				moveTo(x, y);
			} else {
				final Point2D point = state.transform.transform(new Point2D.Double(x, y), null);
				path.lineTo(point.getX(), point.getY());
			}
		}
	}

	@Override
	public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
		if (isFinite(cpx, cpy, x, y)) {
			if (path.getCurrentPoint() == null) {
				// Without a current point, the path first moves to the control point.
				moveTo(cpx, cpy);
			}
			final double[] points = { cpx, cpy, x, y };
			// Transforms the two points in place, so points holds canvas pixels.
			state.transform.transform(points, 0, points, 0, 2);
			path.quadTo(points[0], points[1], points[2], points[3]);
		}
	}

	@Override
	public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
		if (isFinite(cp1x, cp1y, cp2x, cp2y, x, y)) {
			if (path.getCurrentPoint() == null) {
				moveTo(cp1x, cp1y);
			}
			final double[] points = { cp1x, cp1y, cp2x, cp2y, x, y };
			state.transform.transform(points, 0, points, 0, 3);
			path.curveTo(points[0], points[1], points[2], points[3], points[4], points[5]);
		}
	}

	@Override
	public void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise) {
		if (isFinite(x, y, radius, startAngle, endAngle)) {
			if (radius < 0.0) {
				throw new DOMException(DOMException.INDEX_SIZE_ERR, "Negative radius");
			}
			final double fullCircle = 2 * Math.PI;
			double sweep;
			// A difference of a full turn or more in the drawing direction draws the whole circle.
			if (!anticlockwise && endAngle - startAngle >= fullCircle) {
				sweep = fullCircle;
			} else if (anticlockwise && startAngle - endAngle >= fullCircle) {
				sweep = -fullCircle;
			} else {
				// Java's % keeps the sign of the dividend, so the sweep is then pushed into the
				// drawing direction. Example: start 0, end 3π/2: clockwise keeps 4.712, while
				// anticlockwise gives 4.712 − 2π = −1.571, a quarter turn back.
				sweep = (endAngle - startAngle) % fullCircle;
				if (!anticlockwise && sweep < 0.0) {
					sweep += fullCircle;
				} else if (anticlockwise && sweep > 0.0) {
					sweep -= fullCircle;
				}
			}
			addArc(x, y, radius, startAngle, sweep);
		}
	}

	/**
	 * Joins the current point to the arc's start with a line and appends the arc; angles in
	 * radians, positive sweeps clockwise on screen. Arc2D measures the other way round.
	 */
	private void addArc(double x, double y, double radius, double startAngle, double sweep) {
		// Arc2D takes degrees measured counter-clockwise on screen, so both angles are negated.
		// Canvas angle π/2, which points down, becomes −90°, which Arc2D also puts below the
		// centre.
		final Arc2D.Double arc = new Arc2D.Double(x - radius, y - radius, 2 * radius, 2 * radius, -Math.toDegrees(startAngle), -Math.toDegrees(sweep), Arc2D.OPEN);
		// With connect true, the arc's opening moveTo becomes a lineTo from the current point, so
		// the path stays joined; on an empty path it stays a moveTo.
		path.append(state.transform.createTransformedShape(arc), true);
	}

	@Override
	public void arcTo(double x1, double y1, double x2, double y2, double radius) {
		if (isFinite(x1, y1, x2, y2, radius)) {
			if (radius < 0.0) {
				throw new DOMException(DOMException.INDEX_SIZE_ERR, "Negative radius");
			}
			final Point2D current;
			if ((current = path.getCurrentPoint()) == null) {
				// With no current point, arcTo only moves to the corner point.
				moveTo(x1, y1);
				return;
			}
			final Point2D p0;
			try {
				// The current point is in canvas pixels, so it is mapped back to user space to
				// share units with x1..y2; a transform that cannot be inverted makes the call do
				// nothing.
				p0 = state.transform.inverseTransform(current, null);
			} catch (NoninvertibleTransformException e) {
				return;
			}
			// a points from the corner (x1, y1) back to the previous point, and b points from the
			// corner to (x2, y2).
			final double ax = p0.getX() - x1, ay = p0.getY() - y1, bx = x2 - x1, by = y2 - y1;
			final double lengthA = Math.hypot(ax, ay), lengthB = Math.hypot(bx, by);
			final double cross = ax * by - ay * bx;
			// A zero radius, a zero-length leg, or collinear points draw a straight line to the
			// corner.
			if (radius == 0.0 || lengthA == 0.0 || lengthB == 0.0 || cross == 0.0) {
				lineTo(x1, y1);
				return;
			}
			// The half angle between the two lines gives the distance from (x1, y1) to the tangent
			// points and to the centre of the circle.
			final double halfAngle = Math.acos(Math.max(-1.0, Math.min(1.0, (ax * bx + ay * by) / (lengthA * lengthB)))) / 2;
			// Example: previous point (0, 0), corner (10, 0), end (10, 10), radius 2. The angle is
			// π/2, so halfAngle = π/4, tangent = 2 and centre = 2.83. The centre lands at (8, 2),
			// the tangent points are (8, 0) and (10, 2), and the sweep runs from −π/2 to 0.
			final double tangent = radius / Math.tan(halfAngle), centre = radius / Math.sin(halfAngle);
			final double ux = ax / lengthA, uy = ay / lengthA, vx = bx / lengthB, vy = by / lengthB;
			// u and v are unit vectors, so their sum points along the bisector, where the circle's
			// centre lies.
			final double bisectorX = ux + vx, bisectorY = uy + vy, bisector = Math.hypot(bisectorX, bisectorY);
			final double cx = x1 + bisectorX / bisector * centre, cy = y1 + bisectorY / bisector * centre;
			final double startAngle = Math.atan2(y1 + uy * tangent - cy, x1 + ux * tangent - cx);
			final double endAngle = Math.atan2(y1 + vy * tangent - cy, x1 + vx * tangent - cx);
			double sweep = endAngle - startAngle;
			// The sweep is brought into −π..π so the arc takes the short way round, on the side
			// facing the corner.
			if (sweep > Math.PI) {
				sweep -= 2 * Math.PI;
			} else if (sweep < -Math.PI) {
				sweep += 2 * Math.PI;
			}
			// lineTo takes user coordinates and maps them itself, as addArc does for the arc.
			lineTo(x1 + ux * tangent, y1 + uy * tangent);
			addArc(cx, cy, radius, startAngle, sweep);
		}
	}

	@Override
	public void rect(double x, double y, double width, double height) {
		if (isFinite(x, y, width, height)) {
			// With connect false the rectangle starts its own subpath; the moveTo then starts a
			// new subpath at (x, y), as canvas rect does.
			path.append(state.transform.createTransformedShape(createRect(x, y, width, height)), false);
			moveTo(x, y);
		}
	}

	// drawing paths

	@Override
	public void fill() {
		// The path is already in canvas pixels, so it is filled without a transform, using
		// Path2D's default nonzero winding rule.
		fillShape((Shape) path.clone(), getPaint(state.fill));
	}

	@Override
	public void stroke() {
		try {
			// The path is mapped back to user space so strokeShape can widen it by the user-space
			// line width and map it forward again; after scale(2, 2) the drawn line is twice as
			// wide.
			strokeShape(state.transform.createInverse().createTransformedShape(path));
		} catch (NoninvertibleTransformException e) {
			// A collapsed user space has no line width to stroke with.
		}
	}

	/**
	 * An element counts as focused when it lies inside the canvas element, since the DOM that
	 * calls this library carries no focus state.
	 */
	private boolean isFocusable(Element element) {
		final Node canvasElement = getCanvas();
		// The walk starts at the parent, so only descendants of the canvas count; null gives
		// false.
		for (Node node = element != null ? element.getParentNode() : null; node != null; node = node.getParentNode()) {
			if (node == canvasElement) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void drawSystemFocusRing(Element element) {
		if (isFocusable(element) && path.getCurrentPoint() != null) {
			// The ring is 2 canvas pixels wide around the stored path, drawn through render, so
			// composite, alpha, clip and shadow apply to it.
			fillShape(new BasicStroke(2f).createStrokedShape(path), FOCUS_RING_COLOR);
		}
	}

	@Override
	public boolean drawCustomFocusRing(Element element) {
		return isFocusable(element);
	}

	@Override
	public void scrollPathIntoView() {
		if (path.getCurrentPoint() != null) {
			// The bounds are in canvas pixels, the units the path is stored in.
			canvas.fireScrollRectToVisible(path.getBounds());
		}
	}

	@Override
	public void clip() {
		// The new clip is intersected with the old one, so clips only shrink until resetClip or
		// restore. A fresh Area is built each time, so a clip held by a saved State is never
		// altered.
		final Area clip = new Area(path);
		if (state.clip != null) {
			clip.intersect(new Area(state.clip));
		}
		state.clip = clip;
	}

	@Override
	public void resetClip() {
		state.clip = null;
	}

	@Override
	public boolean isPointInPath(double x, double y) {
		// x and y are tested against the path as stored, in canvas pixels, with its nonzero
		// winding rule; non-finite values give false.
		return isFinite(x, y) && path.contains(x, y);
	}

	// text

	@Override
	public void setFont(String font) {
		final Object fontParser;
		// If the FONT_PARSER property holds a FontParser, it replaces parseFont entirely.
		final Font javaFont = (fontParser = properties.get(CanvasContext2DProperties.FONT_PARSER)) instanceof FontParser ? ((FontParser) fontParser).parseFont(font) : parseFont(font);
		// A font that cannot be parsed leaves both the string and the Java font unchanged.
		if (javaFont != null) {
			state.font = font;
			state.javaFont = javaFont;
		}
	}

	/**
	 * Parses the CSS font shorthand: style, variant and weight, the size in px or pt with an
	 * optional line height, then the family list; null without a size or a family.
	 */
	private static Font parseFont(String font) {
		final Matcher matcher;
		if (font == null || !(matcher = CSS_FONT.matcher(font.trim())).matches()) {
			return null;
		}
		int style = Font.PLAIN;
		// With no leading words, group 1 is empty and split yields one empty word, which the
		// isEmpty check keeps away from parseInt.
		for (final String word : matcher.group(1).toLowerCase(Locale.ROOT).split("\\s+")) {
			if (word.equals("italic") || word.equals("oblique")) {
				style |= Font.ITALIC;
			} else if (word.equals("bold") || word.equals("bolder") || (!word.isEmpty() && Character.isDigit(word.charAt(0)) && Integer.parseInt(word) >= 600)) {
				style |= Font.BOLD;
			}
		}
		// Points are turned into pixels at 4/3, so 12pt gives 16px; decimal sizes are allowed.
		final float size = Float.parseFloat(matcher.group(2)) * (matcher.group(3).equalsIgnoreCase("pt") ? 4f / 3f : 1f);
		String family = null;
		for (final String name : matcher.group(4).split(",")) {
			// Quotes are stripped at the ends only, and generic names become Java logical fonts.
			// Example "'Foo', serif" with Foo not installed resolves to Font.SERIF.
			final String candidate = toJavaFamily(name.trim().replaceAll("^[\"']|[\"']$", ""));
			// The first installed family in the list wins; later ones are ignored.
			if (family == null && getFontFamilies().contains(candidate.toLowerCase(Locale.ROOT))) {
				family = candidate;
			}
		}
		// deriveFont(float) keeps a fractional size; if no family is found, sans-serif is used.
		return new Font(family != null ? family : Font.SANS_SERIF, style, 1).deriveFont(size);
	}

	private static String toJavaFamily(String family) {
		switch (family.toLowerCase(Locale.ROOT)) {
		case "serif":
			return Font.SERIF;
		case "sans-serif":
			return Font.SANS_SERIF;
		case "monospace":
			return Font.MONOSPACED;
		default:
			return family;
		}
	}

	/**
	 * synchronized so concurrent first calls build one set. The logical names are added so that
	 * every name returned by toJavaFamily is found.
	 */
	private static synchronized HashSet<String> getFontFamilies() {
		if (fontFamilies == null) {
			fontFamilies = new HashSet<String>();
			for (final String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT)) {
				fontFamilies.add(family.toLowerCase(Locale.ROOT));
			}
			for (final String family : new String[] { Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED, Font.DIALOG, Font.DIALOG_INPUT }) {
				fontFamilies.add(family.toLowerCase(Locale.ROOT));
			}
		}
		return fontFamilies;
	}

	@Override
	public String getFont() {
		return state.font;
	}

	@Override
	public void setTextAlign(String textAlign) {
		if (indexOf(TEXT_ALIGNS, textAlign) >= 0) {
			state.textAlign = textAlign;
		}
	}

	@Override
	public String getTextAlign() {
		return state.textAlign;
	}

	@Override
	public void setTextBaseline(String textBaseLine) {
		if (indexOf(TEXT_BASELINES, textBaseLine) >= 0) {
			state.textBaseline = textBaseLine;
		}
	}

	@Override
	public String getTextBaseline() {
		return state.textBaseline;
	}

	@Override
	public void fillText(String text, double x, double y, double... maxWidth) {
		final Shape glyphs;
		if ((glyphs = createTextShape(text, x, y, maxWidth)) != null) {
			// The outlines are built in user space and mapped to canvas pixels only here;
			// strokeText passes them untransformed so strokeShape can widen them first.
			fillShape(state.transform.createTransformedShape(glyphs), getPaint(state.fill));
		}
	}

	@Override
	public void strokeText(String text, double x, double y, double... maxWidth) {
		final Shape glyphs;
		if ((glyphs = createTextShape(text, x, y, maxWidth)) != null) {
			strokeShape(glyphs);
		}
	}

	/**
	 * Returns the glyph outlines in user space, aligned and condensed to maxWidth, or null when
	 * nothing is to be drawn.
	 */
	private Shape createTextShape(String text, double x, double y, double... maxWidth) {
		if (text == null || !isFinite(x, y)) {
			return null;
		}
		// The outline's origin is the start of the baseline.
		final GlyphVector glyphs = state.javaFont.createGlyphVector(FONT_RENDER_CONTEXT, text);
		final double width = glyphs.getLogicalBounds().getWidth();
		double scaleX = 1.0;
		if (maxWidth != null && maxWidth.length > 0) {
			// A maxWidth of zero, a negative one or NaN draws nothing. Wider text is squeezed
			// horizontally only: width 200 with maxWidth 100 gives scaleX 0.5.
			if (!(maxWidth[0] > 0.0)) {
				return null;
			} else if (width > maxWidth[0]) {
				scaleX = maxWidth[0] / width;
			}
		}
		double dx = 0.0, dy = 0.0;
		// "start" is handled like left and "end" like right, without regard to text direction.
		if (state.textAlign.equals("end") || state.textAlign.equals("right")) {
			dx = -width * scaleX;
		} else if (state.textAlign.equals("center")) {
			dx = -width * scaleX / 2;
		}
		final LineMetrics metrics = state.javaFont.getLineMetrics(text, FONT_RENDER_CONTEXT);
		// Glyph y runs from the baseline, so adding the ascent puts the top at y. With ascent 9
		// and descent 3, "middle" gives dy = 3.
		if (state.textBaseline.equals("top") || state.textBaseline.equals("hanging")) {
			dy = metrics.getAscent();
		} else if (state.textBaseline.equals("bottom") || state.textBaseline.equals("ideographic")) {
			dy = -metrics.getDescent();
		} else if (state.textBaseline.equals("middle")) {
			dy = (metrics.getAscent() - metrics.getDescent()) / 2;
		}
		final AffineTransform placement = AffineTransform.getTranslateInstance(x + dx, y + dy);
		// The scale applies before the translation, so a point px maps to scaleX·px + x + dx and
		// the left edge stays at x + dx.
		placement.scale(scaleX, 1.0);
		return placement.createTransformedShape(glyphs.getOutline());
	}

	@Override
	public TextMetrics measureText(String text) {
		// Only the advance width is measured; null text measures 0.
		return new TextMetrics(text != null ? state.javaFont.createGlyphVector(FONT_RENDER_CONTEXT, text).getLogicalBounds().getWidth() : 0.0);
	}

	// drawing images

	private Image provideImage(HTMLImageElement image) {
		final ImageProvider imageProvider;
		// Without an ImageProvider property this returns null, and the drawImage overloads then
		// draw nothing.
		return (imageProvider = getImageProvider()) != null ? imageProvider.getImage(image) : null;
	}

	private Image provideImage(HTMLCanvasElement image) {
		final ImageProvider imageProvider;
		return (imageProvider = getImageProvider()) != null ? imageProvider.getImage(image) : null;
	}

	private Image provideImage(HTMLVideoElement image) {
		final ImageProvider imageProvider;
		return (imageProvider = getImageProvider()) != null ? imageProvider.getImage(image) : null;
	}

	@Override
	public void drawImage(HTMLImageElement image, double dx, double dy) {
		drawImage(provideImage(image), dx, dy);
	}

	@Override
	public void drawImage(HTMLImageElement image, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), dx, dy, dWidth, dHeight);
	}

	@Override
	public void drawImage(HTMLImageElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight);
	}

	@Override
	public void drawImage(HTMLCanvasElement image, double dx, double dy) {
		drawImage(provideImage(image), dx, dy);
	}

	@Override
	public void drawImage(HTMLCanvasElement image, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), dx, dy, dWidth, dHeight);
	}

	@Override
	public void drawImage(HTMLCanvasElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight);
	}

	@Override
	public void drawImage(HTMLVideoElement image, double dx, double dy) {
		drawImage(provideImage(image), dx, dy);
	}

	@Override
	public void drawImage(HTMLVideoElement image, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), dx, dy, dWidth, dHeight);
	}

	@Override
	public void drawImage(HTMLVideoElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight) {
		drawImage(provideImage(image), sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight);
	}

	private void drawImage(Image image, double dx, double dy) {
		if (image != null) {
			// Uses the image's natural size as the destination size.
			drawImage(image, dx, dy, image.getWidth(null), image.getHeight(null));
		}
	}

	private void drawImage(Image image, double dx, double dy, double dWidth, double dHeight) {
		if (image != null) {
			// Uses the whole image as the source rectangle.
			drawImage(image, 0, 0, image.getWidth(null), image.getHeight(null), dx, dy, dWidth, dHeight);
		}
	}

	/**
	 * Maps the source rectangle onto the destination box and clips to that box. A part of the
	 * image is first copied out whole pixels wide, so that interpolation takes in no pixel from
	 * beyond it.
	 */
	private void drawImage(Image image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight) {
		// Non-finite values, zero sizes, and an image whose width is not yet known (getWidth
		// returns −1) or is zero draw nothing.
		if (image != null && isFinite(sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight) && sWidth != 0.0 && sHeight != 0.0 && dWidth != 0.0 && dHeight != 0.0 && image.getWidth(null) > 0) {
			final int left = (int) Math.floor(Math.min(sx, sx + sWidth)), top = (int) Math.floor(Math.min(sy, sy + sHeight));
			// The source rectangle is widened to whole pixels and also handles negative sizes.
			// Example: sx 10.5 and sWidth 20 give left 10 and right 31, a part 21 pixels wide.
			final int right = (int) Math.ceil(Math.max(sx, sx + sWidth)), bottom = (int) Math.ceil(Math.max(sy, sy + sHeight));
			// No copy is made when the widened source starts at the image's origin and reaches its
			// far edges.
			final boolean crop = left > 0 || top > 0 || right < image.getWidth(null) || bottom < image.getHeight(null);
			final Image part;
			if (crop) {
				final BufferedImage copy = new BufferedImage(right - left, bottom - top, BufferedImage.TYPE_INT_ARGB);
				final Graphics2D g = copy.createGraphics();
				// Pixels of the part that lie beyond the image stay transparent.
				g.drawImage(image, -left, -top, null);
				g.dispose();
				part = copy;
			} else {
				part = image;
			}
			final AffineTransform placement = new AffineTransform(state.transform);
			placement.translate(dx, dy);
			// Destination pixels per source pixel, so a negative size on one side mirrors the
			// image.
			placement.scale(dWidth / sWidth, dHeight / sHeight);
			// The part's origin is (left, top) of the image when it was copied out.
			placement.translate((crop ? left : 0) - sx, (crop ? top : 0) - sy);
			// Clipping to the box cuts off the fractions of whole pixels that the copy added
			// beyond the source rectangle.
			final Shape box = state.transform.createTransformedShape(createRect(dx, dy, dWidth, dHeight));
			render(g -> {
				// g.clip intersects with the clip render has already set; in the shadow pass,
				// where no clip is set, only this box limits the drawing.
				g.clip(box);
				g.drawImage(part, placement, null);
			});
		}
	}

	// pixel manipulation

	private ImageData newImageData(int width, int height) {
		final Bitmap data = new Bitmap();
		data.setWidth(width);
		data.setHeight(height);
		// New data takes the pixel size and colour model of this canvas.
		data.setPixelSize(canvas.getPixelSize());
		data.setColorModel(canvas.getColorModel());
		return new ImageData(data);
	}

	@Override
	public ImageData createImageData(double width, double height) {
		if (!isFinite(width, height)) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Non-finite argument");
		}
		// Sizes are taken as absolute values and rounded, so −3.6 gives 4.
		return newImageData((int) Math.round(Math.abs(width)), (int) Math.round(Math.abs(height)));
	}

	@Override
	public ImageData createImageData(ImageData imageData) {
		return newImageData(imageData.getWidth(), imageData.getHeight());
	}

	@Override
	public ImageData getImageData(double x0, double y0, double w, double h) {
		if (!isFinite(x0, y0, w, h)) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Non-finite argument");
		}
		// The start is rounded and the end rounded up: x0 1.4 with w 2.2 gives x 1 and width
		// ceil(3.6) − 1 = 3; x0 5 with w −2 gives x 3 and width 2.
		final int x = (int) Math.round(Math.min(x0, x0 + w)), y = (int) Math.round(Math.min(y0, y0 + h));
		final int width = (int) Math.ceil(Math.max(x0, x0 + w)) - x, height = (int) Math.ceil(Math.max(y0, y0 + h)) - y;
		final ImageData imageData = newImageData(width, height);
		((Bitmap) imageData.getData()).setData(canvas.getBitmap(), x, y, width, height, 0, 0);
		return imageData;
	}

	/**
	 * Follows the steps 1a to 1m of the interface's Javadoc; pixels are copied as they are.
	 */
	@Override
	public void putImageData(ImageData imageData, double dx, double dy, double... dirtyRect) {
		// Null data or non-finite numbers do nothing; a dirtyRect with fewer than four values
		// counts as absent.
		if (imageData == null || !isFinite(dx, dy) || (dirtyRect != null && !isFinite(dirtyRect))) {
			return;
		}
		final int x = (int) Math.round(dx), y = (int) Math.round(dy);
		double dirtyX = 0.0, dirtyY = 0.0, dirtyWidth = imageData.getWidth(), dirtyHeight = imageData.getHeight();
		if (dirtyRect != null && dirtyRect.length >= 4) {
			dirtyX = dirtyRect[0];
			dirtyY = dirtyRect[1];
			dirtyWidth = dirtyRect[2];
			dirtyHeight = dirtyRect[3];
		}
		// Negative sizes are turned around: dirtyX 10 with width −4 becomes dirtyX 6 with width 4.
		if (dirtyWidth < 0.0) {
			dirtyX += dirtyWidth;
			dirtyWidth = -dirtyWidth;
		}
		if (dirtyHeight < 0.0) {
			dirtyY += dirtyHeight;
			dirtyHeight = -dirtyHeight;
		}
		// Then the rectangle is cut to the data's bounds, first at the left and top, then at the
		// right and bottom.
		if (dirtyX < 0.0) {
			dirtyWidth += dirtyX;
			dirtyX = 0.0;
		}
		if (dirtyY < 0.0) {
			dirtyHeight += dirtyY;
			dirtyY = 0.0;
		}
		if (dirtyX + dirtyWidth > imageData.getWidth()) {
			dirtyWidth = imageData.getWidth() - dirtyX;
		}
		if (dirtyY + dirtyHeight > imageData.getHeight()) {
			dirtyHeight = imageData.getHeight() - dirtyY;
		}
		// Returns when the clamped rectangle ends at or before the data's left or top edge.
		if (dirtyX + dirtyWidth <= 0.0 || dirtyY + dirtyHeight <= 0.0) {
			return;
		}
		// The integer pixels x with dirtyX <= x < dirtyX + dirtyWidth, and likewise for y.
		final int left = (int) Math.ceil(dirtyX), top = (int) Math.ceil(dirtyY);
		// Example: dirtyX 0.5 with width 2 covers pixels 1 and 2, so left is 1 and width is
		// ceil(2.5) − 1 = 2.
		final int width = (int) Math.ceil(dirtyX + dirtyWidth) - left, height = (int) Math.ceil(dirtyY + dirtyHeight) - top;
		// Copies without transform, alpha, composite or clip, offset by the rounded dx and dy;
		// listeners hear only if setData reports a change.
		if (canvas.getBitmap().setData((Bitmap) imageData.getData(), left, top, width, height, x + left, y + top)) {
			canvas.fireBitmapChanged();
		}
	}

	// rendering

	private void strokeShape(Shape userShape) {
		// The outline is widened in user space and only then mapped to canvas pixels, so a
		// transform also scales the line width.
		fillShape(state.transform.createTransformedShape(getStroke().createStrokedShape(userShape)), getPaint(state.stroke));
	}

	private void fillShape(Shape shape, Paint paint) {
		// When a shadow is drawn, render calls this painter twice: once into the shadow image and
		// once onto the canvas.
		render(g -> {
			g.setPaint(paint);
			g.fill(shape);
		});
	}

	/**
	 * Runs the painter, which draws in canvas pixels, with the composite, global alpha and clip,
	 * beneath it its shadow, then tells the listeners. Without a bitmap image nothing is drawn.
	 */
	private void render(Consumer<Graphics2D> painter) {
		final Graphics2D g;
		if ((g = canvas.getBitmap().getGraphics2D()) != null) {
			final int pixelSize = canvas.getBitmap().getPixelSize();
			// Maps canvas pixels to the bitmap image's pixels.
			final AffineTransform base = AffineTransform.getScaleInstance(pixelSize, pixelSize);
			// The same composite and global alpha apply to both the shadow and the shape.
			g.setComposite(AlphaComposite.getInstance(state.compositeRule, (float) state.globalAlpha));
			// A shadow is drawn only when its colour is not fully transparent and it has some blur
			// or offset.
			if (state.shadowColorValue.getAlpha() != 0 && (state.shadowBlur != 0.0 || state.shadowOffsetX != 0.0 || state.shadowOffsetY != 0.0)) {
				drawShadow(g, pixelSize, painter);
			}
			// drawShadow leaves the transform at identity, so the base scale is set again here.
			g.setTransform(base);
			// The clip is in canvas pixels; because the base scale is already set, Graphics2D maps
			// it by the pixel size.
			g.setClip(state.clip);
			painter.accept(g);
			// Clearing the clip leaves the bitmap's Graphics2D without a clip for the next caller,
			// such as clearRect.
			g.setClip(null);
			canvas.fireBitmapChanged();
		}
	}

	/**
	 * Draws the painter's coverage in the shadow colour into an image with room for the offset
	 * and blur, blurs it with a Gaussian whose standard deviation is half the blur, and composites
	 * it moved by the offsets in canvas pixels.
	 */
	private void drawShadow(Graphics2D g, int pixelSize, Consumer<Graphics2D> painter) {
		final Bitmap bitmap = canvas.getBitmap();
		// Work is done in image pixels. Example: blur 4 and pixel size 2 give sigma 4 and a kernel
		// radius of 12.
		final double sigma = state.shadowBlur / 2 * pixelSize;
		final int radius = (int) Math.ceil(3 * sigma);
		final double offsetX = state.shadowOffsetX * pixelSize, offsetY = state.shadowOffsetY * pixelSize;
		// Each margin holds the offset, capped at the image size, plus the blur radius, so
		// coverage moved or spread in from beyond the edges is kept.
		final int marginX = (int) Math.min(Math.ceil(Math.abs(offsetX)), bitmap.getImageWidth()) + radius;
		final int marginY = (int) Math.min(Math.ceil(Math.abs(offsetY)), bitmap.getImageHeight()) + radius;
		final int width = bitmap.getImageWidth() + 2 * marginX, height = bitmap.getImageHeight() + 2 * marginY;
		final BufferedImage shadow = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D sg = shadow.createGraphics();
		// Copies the canvas hints so the shadow's edges are antialiased like the shape's.
		sg.setRenderingHints(g.getRenderingHints());
		// Translate first, then scale, so the painter's canvas-pixel coordinates land inside the
		// margins.
		sg.translate(marginX, marginY);
		sg.scale(pixelSize, pixelSize);
		// The painter's own paint is discarded; only its alpha coverage is used below.
		painter.accept(sg);
		sg.dispose();
		final int[] pixels = shadow.getRGB(0, 0, width, height, null, 0, width);
		float[] alpha = new float[pixels.length];
		final Color color = state.shadowColorValue;
		for (int i = 0; i < pixels.length; i++) {
			// Coverage times the shadow colour's alpha, on a 0..255 scale: full coverage with
			// colour alpha 128 gives 128. Global alpha is added later by the composite.
			alpha[i] = (pixels[i] >>> 24) * color.getAlpha() / 255f;
		}
		if (radius > 0) {
			final float[] kernel = new float[2 * radius + 1];
			float sum = 0f;
			for (int k = 0; k < kernel.length; k++) {
				// Gaussian weights are divided by their sum, so a flat area keeps its alpha after
				// blurring.
				sum += kernel[k] = (float) Math.exp(-(k - radius) * (k - radius) / (2 * sigma * sigma));
			}
			for (int k = 0; k < kernel.length; k++) {
				kernel[k] /= sum;
			}
			// A horizontal pass (neighbours 1 apart, rows width apart) followed by a vertical pass
			// (neighbours width apart, columns 1 apart).
			alpha = blur(blur(alpha, width, height, kernel, 1, width), width, height, kernel, width, 1);
		}
		final int rgb = color.getRGB() & 0xFFFFFF;
		for (int i = 0; i < pixels.length; i++) {
			// Rounded, capped at 255, and combined with the shadow colour's RGB.
			pixels[i] = Math.min(255, Math.round(alpha[i])) << 24 | rgb;
		}
		shadow.setRGB(0, 0, width, height, pixels, 0, width);
		g.setTransform(AffineTransform.getScaleInstance(pixelSize, pixelSize));
		// The clip is set under the pixel scale so Graphics2D stores it in image pixels; switching
		// to identity afterwards keeps it there.
		g.setClip(state.clip);
		g.setTransform(new AffineTransform());
		// Subtracting the margins lines the painted area up with the canvas, then moves it by the
		// offset.
		g.drawImage(shadow, AffineTransform.getTranslateInstance(offsetX - marginX, offsetY - marginY), null);
	}

	/**
	 * One pass of a separable convolution over a width x height grid: step is the distance
	 * between neighbours along the pass, across the distance between successive lines.
	 */
	private static float[] blur(float[] values, int width, int height, float[] kernel, int step, int across) {
		final float[] result = new float[values.length];
		// length is the number of samples along one pass and lines the number of passes;
		// kernel.length is odd, so radius is its half.
		final int radius = kernel.length / 2, length = step == 1 ? width : height, lines = step == 1 ? height : width;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				float sum = 0f;
				// k is limited so every neighbour lies on the same line; samples beyond the ends
				// count as zero, so edges fade. Example: radius 2 and i 0 start at k 2.
				for (int k = Math.max(0, radius - i), end = Math.min(kernel.length, length - i + radius); k < end; k++) {
					sum += values[line * across + (i + k - radius) * step] * kernel[k];
				}
				result[line * across + i * step] = sum;
			}
		}
		return result;
	}

	/**
	 * The drawing state that save and restore push and pop; fill and stroke keep both the style
	 * as set and what it resolved to.
	 */
	private static final class State {
		final AffineTransform transform;
		Shape clip;
		/**
		 * Defaults are black fill and stroke, with the style strings matching their resolved
		 * Colors.
		 */
		Object fillStyle = "#000000", fill = Color.BLACK, strokeStyle = "#000000", stroke = Color.BLACK;
		double globalAlpha = 1.0;
		String globalCompositeOperation = "source-over";
		int compositeRule = AlphaComposite.SRC_OVER;
		double lineWidth = 1.0, miterLimit = 10.0;
		String lineCap = "butt", lineJoin = "miter";
		String shadowColor = "transparent";
		Color shadowColorValue = new Color(0, true);
		double shadowOffsetX, shadowOffsetY, shadowBlur;
		/**
		 * javaFont is the parsed form of font, and setFont always changes the two together.
		 */
		String font = "10px sans-serif", textAlign = "start", textBaseline = "alphabetic";
		Font javaFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

		State() {
			transform = new AffineTransform();
		}

		State(State state) {
			// The transform is copied because scale, rotate and similar calls change it in place;
			// this class only ever reassigns the other fields, never changes them in place.
			transform = new AffineTransform(state.transform);
			clip = state.clip;
			fillStyle = state.fillStyle;
			fill = state.fill;
			strokeStyle = state.strokeStyle;
			stroke = state.stroke;
			globalAlpha = state.globalAlpha;
			globalCompositeOperation = state.globalCompositeOperation;
			compositeRule = state.compositeRule;
			lineWidth = state.lineWidth;
			miterLimit = state.miterLimit;
			lineCap = state.lineCap;
			lineJoin = state.lineJoin;
			shadowColor = state.shadowColor;
			shadowColorValue = state.shadowColorValue;
			shadowOffsetX = state.shadowOffsetX;
			shadowOffsetY = state.shadowOffsetY;
			shadowBlur = state.shadowBlur;
			font = state.font;
			textAlign = state.textAlign;
			textBaseline = state.textBaseline;
			javaFont = state.javaFont;
		}
	}
}
