package com.dallator.dom.html.canvas.g2d;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;

import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLImageElement;

/**
 * Java form of the HTML canvas 2D context API: state stack, transforms, styles, paths, text,
 * images and pixel access.
 */
public interface CanvasRenderingContext2D {

	/**
	 * Returns the canvas that was given to the constructor (either automatically when called using getContext(), or explicitly when using the constructor).
	 * @return Returns the canvas that was given to the constructor
	 */
    HTMLCanvasElement getCanvas();

    // state
    /**
     * Pushes the current rendering states onto a stack.
     */
    void save();
    
    /**
     * Pops the top entry in the drawing states stack, and resets the rendering states accordingly.
     */
    void restore();

    // transformations
    /**
     * Adds a scaling transformation to the canvas units horizontally by the value of <code>scaleX</code>
     * and vertically by the value of <code>scaleY</code>.
     * @param scaleX
     * @param scaleY
     */
    void scale(double scaleX, double scaleY);
    
    /**
     * Adds a rotation to the transformation matrix. The <code>angle</code> argument represents a clockwise
     * rotation angle and is expressed in radians.
     * @param angle The rotation in radians clockwise
     */
    void rotate(double angle);
    
    /**
     * Adds a translation transformation by moving the canvas and its origin <code>dx</code> horizontally and <code>dy</code> vertically
     * along the grid.
     * @param dx
     * @param dy
     */
    void translate(double dx, double dy);
    
    /**
     * Multiplies the current transformation with the matrix described by the arguments of this method.
     * You are able to scale, rotate, move and skew the context.
     * @param m11
     * @param m12
     * @param m21
     * @param m22
     * @param dx
     * @param dy
     */
    void transform(double m11, double m12, double m21, double m22, double dx, double dy);
    
    
    /**
     * Replaces the current transformation with the matrix described by the arguments of this method.
     * @param m11
     * @param m12
     * @param m21
     * @param m22
     * @param dx
     * @param dy
     */
    void setTransform(double m11, double m12, double m21, double m22, double dx, double dy);
    
	/**
	 * Resets the current transformation to the identity matrix.
	 */
    void resetTransform();

    // compositing
    /**
     * Sets the alpha value that is applied to shapes and images before they are drawn onto the canvas.
     * The value is in the range from 0.0 (fully transparent) to 1.0 (fully opaque). The default value 
     * is 1.0. If an out-of-range value is set, the attribute must retain its previous value.
     * @param alpha the alpha
     */
    void setGlobalAlpha(double alpha);
    
    /**
     * Returns the current alpha value applied to shapes and images before they are drawn onto the canvas.
     * The value is in the range from 0.0 (fully transparent) to 1.0 (fully opaque).
     * @return the global alpha
     */
    double getGlobalAlpha();
    
    /**
     * Describes how shapes and images are drawn onto the existing bitmap, once they have had globalAlpha and the current transformation matrix applied. 
     * It must be set to a string value. If the attribute is set to a value that is not a recognized composition operation, the attribute must be ignored, leaving the value unchanged. 
     * The default operation is "source-over".
     * 
     * @param op
     */
    void setGlobalCompositeOperation(String op);
    
    /**
     * Returns the current composite operation (see {@link #setGlobalCompositeOperation(String)})
     * @return the globalCompositeOperation
     * @see #setGlobalCompositeOperation(String)
     */
    String getGlobalCompositeOperation();

    // colors and styles
    /**
     * Sets the color, gradient, or pattern to use for the strokes of shapes. If the attribute is set to a value that is not a color gradient or pattern, and not a valid CSS color, the attribute must retain its previous value.
     * 
     * When the element is created, strokeStyle attribute must be initialized to #000000 (opaque black). 
     * 
     * @param strokeStyle to use for future strokes 
     */
    void setStrokeStyle(Object strokeStyle);
    
    /**
     * Returns the current color, gradient, or pattern used for strokes of shapes or <code>null</code> if none.
     * @return the strokeStyle used to draw the outline of the shape with
     */
    Object getStrokeStyle();
    
    /**
     * Sets the color, gradient, or pattern to use inside shapes. If the attribute is set to a value that is not a color gradient or pattern, and not a valid CSS color, the attribute must retain its previous value.
     * 
     * When the element is created, fillStyle attribute must be initialized to #000000 (opaque black). 
     * 
     * @param fillStyle to use for future fills 
     */
    void setFillStyle(Object fillStyle);
    
    /**
     * Returns the current color, gradient, or pattern used for fills of shapes or <code>null</code> if none.
     * @return the fillStyle used to fill the inside of the shape with
     */
    Object getFillStyle();

    /**
     * Returns a CanvasGradient object that represents a linear gradient that paints along the line given by the
     * coordinates represented by the arguments.
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @return Returns the CanvasGradient
     */
    CanvasGradient createLinearGradient(double x0, double y0, double x1, double y1);
    
    /**
     * Returns a CanvasGradient object that represents a radial gradient that paints along the cone given by the circles represented by the arguments. If either of the radii are negative, throws an IndexSizeError exception.
     * Example: A simple radial gradient
     * 	var gradient = context.createRadialGradient(x0, y0, r0, x1, y1, r1);
     * 	gradient.addColorStop(0.0, 'black');
     * 	gradient.addColorStop(0.5, 'white');
	 * 	gradient.addColorStop(1.0, 'black');
     * 
     * @param x0
     * @param y0
     * @param r0
     * @param x1
     * @param y1
     * @param r1
     * @return the radial gradient
     */
    CanvasGradient createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1);
    
    /**
     * Returns a CanvasPattern object that uses the given image. The allowed values for repetition are as follows:
     * +--------------------+-----------------------------------------------------------------------------------------------+
	 * | <repeat:value>     | 	Both directions                                                                            |
	 * |	<repeat-x:value>   | 	Horizontal only                                                                            |
	 * | <repeat-y:value>   | 	Vertical only                                                                              |
	 * | <no-repeat:value>  | 	None                                                                                       |
	 * |                    | 	If this argument is the empty string or null, the value "repeat" is used.                 |
	 * 
     * @param image
     * @param repetition
     * @return the canvas pattern or <code>null</code> if it could not be created
     */
    CanvasPattern createPattern(HTMLImageElement image, String repetition);    
    
    /**
     * Returns a CanvasPattern object that uses the given image. The allowed values for repetition are as follows:
     * +--------------------+-----------------------------------------------------------------------------------------------+
	 * | <repeat:value>     | 	Both directions                                                                            |
	 * |	<repeat-x:value>   | 	Horizontal only                                                                            |
	 * | <repeat-y:value>   | 	Vertical only                                                                              |
	 * | <no-repeat:value>  | 	None                                                                                       |
	 * |                    | 	If this argument is the empty string or null, the value "repeat" is used.                 |
	 * 
     * @param image
     * @param repetition
     * @return the canvas pattern or <code>null</code> if it could not be created
     */
    CanvasPattern createPattern(HTMLCanvasElement image, String repetition);    
    
    /**
     * Returns a CanvasPattern object that uses the given image. The allowed values for repetition are as follows:
     * +--------------------+-----------------------------------------------------------------------------------------------+
	 * | <repeat:value>     | 	Both directions                                                                            |
	 * |	<repeat-x:value>   | 	Horizontal only                                                                            |
	 * | <repeat-y:value>   | 	Vertical only                                                                              |
	 * | <no-repeat:value>  | 	None                                                                                       |
	 * |                    | 	If this argument is the empty string or null, the value "repeat" is used.                 |
	 * 
     * @param image
     * @param repetition
     * @return the canvas pattern or <code>null</code> if it could not be created
     */
    CanvasPattern createPattern(HTMLVideoElement image, String repetition);    
    
    // line caps/joins
    /**
     * Returns the current line width, in coordinate space units. The default value is 1.0.
     * @return the line width
     */
	double getLineWidth();

    /**
     * Sets the line width in coordinate space units. Values that are not finite values greater than zero must be ignored. The default value is 1.0.
     * 
     * @param lineWidth the new line width
     */
	void setLineWidth(double lineWidth);


    /**
     * Returns the current line cap style. The default value is "butt".
     * @return the line cap style
     */
	String getLineCap();

    /**
     * Sets the line cap style. The default value is "butt".
     * 
     * The allowed values are as follows:
     * 
     *  +-------+-------------------------------------------------------------------------------------+
     *  | butt  | The ends of lines are squared off at the endpoints.                                 |
     *  | round | 	The ends of lines are rounded off by drawing a semi-circle.                          |
     *  | square| 	The ends of lines are squared off by adding a box with an equal width and a half of |
     *  |       | 	the height of the line's thickness to the end of the line.                          |  
     * 
     * @param lineCap the new line cap style
     */
	void setLineCap(String lineCap);


    /**
     * Returns the current line join style.
     * @return the line join style
     */
	String getLineJoin();
    
    
    /**
     * The join style for a line - where and how the line intersects with other lines.
     * The allowed values are as follows: 
     * +-------+-------------------------------------------------------------------------------------+
     * | round | A filled arc is connected to the two corners of the joined lines.                   |
     * | bevel | The area of each corner is filled with a triangle.                                  |
     * | miter | Extend the outside edges of the lines to meet at an angle,                          |
     * |       | as long as that angle the value of the miter limit.                          		 |
     *           
     *         
     * @param lineJoin
     */
	void setLineJoin(String lineJoin);

    /**
     * Returns the current miter limit ratio. The default value is 10.0.
     * @return the miter limit 
     */
	double getMiterLimit();

    
    /**
     * Sets the miter limit of the current style. Values that are not finite values greater than zero must be ignored.
     * The default of this attribute is 10.0.
     * 
     * @param miterLimit
     */
	void setMiterLimit(double miterLimit);


    // shadows
    /**
     * Returns the current shadow color of the context.
     * @return the shadow color
     */
    String getShadowColor();

    /**
     * Sets the color of the shadow applied to shapes and text drawn onto the canvas.
     * The default is 'transparent'.
     * 
     * @param shadowColor
     */
	void setShadowColor(String shadowColor);


	/**
	 * Returns the attribute’s current value, interpreted in device space pixels.
	 * @return current shadow offset
	 */
    double getShadowOffsetX();

    /**
     * Sets the distance that shadows will be offset horizontally from the rendered shape, in canvas coordinates. Positive values are to the right, and negative to the left. The default is 0.
     * Offsets are either ignored entirely (because rendering is unscaled), or are scaled to partially or entirely ignore the current transformation matrix.
     * @param shadowOffsetX to use for future shadow offset
     */
    public void setShadowOffsetX( double shadowOffsetX);

    /**
     * Returns the attribute’s current value, interpreted in device space pixels.
     * @return current shadow offset
     */
    double getShadowOffsetY();

    /**
     * Sets the distance that shadows will be offset vertically from the rendered shape, in canvas coordinates. Positive values are downwards, and negative upwards. The default is 0.
     * Offsets are either ignored entirely (because rendering is unscaled), or are scaled to partially or entirely ignore the current transformation matrix.
     * @param shadowOffsetY to use for future shadow offset
     */
    public void setShadowOffsetY( double shadowOffsetY);

    /**
     * Returns the attribute’s current value, interpreted in device space pixels.
     * @return current shadow blur
     */
    public double getShadowBlur();

    /**
     * Sets the size of the blurring effect. If negative, the value must be ignored; otherwise, if infinite or <code>NaN</code>, also ignore the value. 
     * For positive finite numbers, the new value must be used. The default is 0.
     * Offsets are either ignored entirely (because rendering is unscaled), or are scaled to partially or entirely ignore the current transformation matrix.
     * @param shadowBlur to use for future blur
     */
    public void setShadowBlur( double shadowBlur);
    
    
    // rects
    /**
     * Clears the pixels in a rectangle defined by the <code>x</code>, <code>y</code>, <code>width</code>
     * and <code>height</code> of the given width.
     * @param x The x point of the rectangle's start point
     * @param y The y point of the rectangle's start point
     * @param width The width of the rectangle to be cleared
     * @param height The height of the rectangle to be cleared
     */
    void clearRect(double x, double y, double width, double height);

    /**
     * Draws a filled rectangle defined by the <code>x</code>, <code>y</code>, <code>width</code>
     * and <code>height</code> using the current fill style.
     * @param x The x point of the rectangle's start point
     * @param y The y point of the rectangle's start point
     * @param width The width of the rectangle to be filled
     * @param height The height of the rectangle to be filled
     */
    void fillRect(double x, double y, double width, double height);
    
    /**
     * Draws the outline of a rectangle defined by the <code>x</code>, <code>y</code>, <code>width</code>
     * and <code>height</code> using the current stroke style.
     * @param x The x point of the rectangle's start point
     * @param y The y point of the rectangle's start point
     * @param width The width of the rectangle to be stroked
     * @param height The height of the rectangle to be stroked
     */
    void strokeRect(double x, double y, double width, double height);
    
    
    // path API (see also CanvasPathMethods)

    /**
     * Starts a new path by emptying the list of sub-paths. Call this method when you want to create a new path.
     */
    void beginPath();
    
    /**
     * Attempts to add a straight line (but does not actually draw it) from the current point
     * to the start of the current sub-path. If the shape has already been closed or has only one point, 
     * this function does nothing.
     */
    void closePath();
    
    /**
     * Creates a new sub-path with the specified point.
     * @param x The x axis of the coordinate for the new sub-path's start point
     * @param y The y axis of the coordinate for the new sub-path's start point
     */
    void moveTo(double x, double y);
    
    /**
     * Adds the specified point to the current path by connecting the previous point with the specified one
     * using a straight line, without actually drawing it.  
     * @param x The x axis of the point
     * @param y The y axis of the point
     */
    void lineTo(double x, double y);
    
    /**
     * Adds the specified control point and end point to the current path using a quadratic Bézier curve.
     * @param cpx The x axis of the control point of the curve
     * @param cpy The y axis of the control point of the curve
     * @param x The x axis of the point
     * @param y The y axis of the point
     */
    void quadraticCurveTo(double cpx, double cpy, double x, double y);

    /**
     * Adds the specified control points and end point to the current path using a cubic Bézier curve.
     * @param cp1x The x axis of the first control point of the curve
     * @param cp1y The y axis of the first control point of the curve
     * @param cp2x The x axis of the second control point of the curve
     * @param cp2y The y axis of the second control point of the curve
     * @param x The x axis of the point
     * @param y The y axis of the point
     */
    void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);
    
    /**
     * Adds an arc to the path which is centered at the specified coordinates (x, y) having radius which start and end angles at startAngle and endAngle and traveling in the direction given by anticlockwise (defaulting to clockwise).
     * @param x The x axis of the coordinate of the arc's center
     * @param y The y axis of the coordinate of the arc's center
     * @param radius The arc's radius
     * @param startAngle The angle at which the arc starts
     * @param endAngle The angle at which the arc ends
     * @param anticlockwise If <code>true</code>, the arc is drawn anticlockwise
     */
    void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise);
    
    /**
     * Adds a circular arc to the path which begins at the current drawing point and ends at x2, y2 along a curve of the given radius.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param radius
     */
    void arcTo(double x1, double y1, double x2, double y2, double radius);
    
    /**
     * Creates a path for a rectangle at the specified position with the designated size. The path is automatically closed so you don't need to call closePath() after creating the rectangle.
     * @param x The x axis of the coordinate for the rectangle's starting point
     * @param y The y axis of the coordinate for the rectangle's starting point
     * @param width The rectangle's width
     * @param height The rectangle's height
     */
    void rect(double x, double y, double width, double height);
    
    // drawing paths (see also CanvasDrawing)
    /**
     * Fills the current or given path using fillStyle, lineWidth, lineCap, lineJoin, miterLimit, lineDash, and lineDashOffset
     */
    void fill();
    
    /**
     * Draws (strokes) a line along the current sub-paths with the current strokeStyle, lineWidth, lineCap, lineJoin, miterLimit, lineDash and lineDashOffset.
     */
    void stroke();
    
    /**
     * Draws a focus ring around the current path if the given element is focused.
     * The path is indicated in a device-specific manner, for example, by inverting the colors of the pixels immediately adjacent to the path.
     * @param element the element
     */
    void drawSystemFocusRing(Element element);
    
    /**
     * The drawCustomFocusRing() method returns true or false depending on whether it was possible to draw a custom focus ring for the given element.
     * @param element the element
     * @return Returns <code>true</code> if a custom focus ring could be drawn around the element. If it is false, it is necessary to draw a custom focus ring for the given element, if it is to have one at all.
     */
    boolean drawCustomFocusRing(Element element);
    
    /**
     * If the current or given path is outside the visible region, scrolls the canvas (or possibly one of its ancestors) so that it is visible.
     */
    void scrollPathIntoView();
    
    /**
     * Further constrains the clipping region using the current or given path with the current winding rule.
     */
    void clip();
    
    /**
     * Reset the current clipping region to its default (this is just an API sugar: equivalent to save()ing, then setting a clip region to the current canvas object, and then calling restore()). Again the object being clipped is the output canvas.
     */
    void resetClip();
    
    /**
     * Returns true if the specified point is in the current or given path using the current winding rule; otherwise false.
     * @param x The x axis of the coordinate of the point to check
     * @param y The y axis of the coordinate of the point to check
     * @return Returns <code>true</code> if the specified point is in the current or given path using the current winding rule; otherwise false.
     */
    boolean isPointInPath(double x, double y);
    
    // text (see also CanvasText)
    /**
     * Sets the current text style to use when drawing text.
     * 
     * Font values support the same syntax as the CSS font attribute. This includes support for small-caps, italic/oblique, bold, normal, bolder/lighter, weights, stretch, sizes, line-height, font families, 
     * and the ability to specify that the values come from the environment. Relative lengths are measured with respect to the computed value of the font property of the canvas element at the time that the attribute is set. 
     * Note: CSS may be supported using a third-party library. If the attribute is set to a syntactically incorrect value, 
     * or if a third-party CSS library is not supported, the attribute must be ignored, leaving the value unchanged.
     * This method should fail silently if the font is set to a font not available to it.
     * When the element is created, the font attribute must be initialized to 10px sans-serif.
     * 
     * Example font styles:
     * ctx.font = 'italic 400 12px/2 Unknown Font, sans-serif';
	 * ctx.font = 'bold italic 36px serif';
	 * ctx.font = '36pt "Comic Sans"';
	 * ctx.font = '16px "Lucida Sans", Lucida, "Lucida Sans Unicode", sans-serif';
     * 
     * @param font
     */
    void setFont(String font);
    
    /**
     * Returns the current text style being used when drawing text.
     * @return the font
     */
    String getFont();
    
    /**
     * Sets the current text alignment being used when drawing text. The allowed values are:
     * +-------+---------------------------------------------------------------------------------+
     * | start | (The text is anchored at its start) (This is the default)                       |
     * | end   | (The text is anchored at its end)                                               |
     * | left  | (The text is anchored at its left hand)                                         |
     * | center| 	The text is anchored at its middle                                               |
     * | right | 	(The text is anchored at its right hand)                                         |
     * 
     * @param textAlign
     */
    void setTextAlign(String textAlign);
    
    /**
     * Returns the current text alignment being used when drawing text.
     * @return Returns the text align
     */
    String getTextAlign();
    
    /**
     * Sets the current baseline alignment of the text when drawing text. The allowed values are:
     * +-------------+-------------------------------------------------------------------------------+
     * | top         | The text is top-aligned,                                                      |
     * | hanging     | The text is hanging,                                | 
     * | bottom      | The text is bottom-aligned                                                    |
     * | alphabetic   | (The text is aligned at the alphabetic baseline.) (This is the default)      |
     * | ideographic | The text is aligned at the ideographic baseline                               |
     * | middle      | The text is aligned at the "middle" baseline                                  |
     * 
     * @param textBaseLine
     */
    void setTextBaseline(String textBaseLine);
    
    /**
     * Returns the current baseline alignment of the text when drawing text.
     * @return Returns the text baseline
     */
    String getTextBaseline();
    
    
    /**
     * Fills the given text at the given position. Optionally with a maximum width to draw.
     * 
     * @param text
     * @param x
     * @param y
     * @param maxWidth
     */
    void fillText(String text, double x, double y, double... maxWidth);
    
    /**
     * Strokes the given text at the given position. Optionally with a maximum width to draw.
     * 
     * @param text the text
     * @param x the x coordinate
     * @param y the y coordinate
     * @param maxWidth the maximum width
     */
    void strokeText(String text, double x, double y, double... maxWidth);
    
    /**
     * Returns a TextMetrics object with the metrics of the text, when rendered in this font,
     * if it was used on the context's canvas bitmap as is.
     * 
     * @param text the text
     * @return Returns the text metrics
     */
    TextMetrics measureText(String text);
    
    // drawing images (see also CanvasDrawImage)
    /**
     * Draws the specified image at the given position, using the image's natural dimensions.
     * For HTMLImageElements, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     */
    void drawImage(HTMLImageElement image, double dx, double dy);
    
    /**
     * Draws the specified image. The third and fourth arguments are interpreted as dWidth and dHeight respectively, instead of sWidth and sHeight, and defaulting to the image's natural dimensions.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has the dimensions of the image's natural size.
     * For HTMLImageElements, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     * @param dWidth The destination's width
     * @param dHeight The destination's height
     */
    void drawImage(HTMLImageElement image, double dx, double dy, double dWidth, double dHeight);

    /**
     * Draws the specified image. The first four arguments are interpreted as <code>sx</code>,
     * <code>sy</code>, <code>sWidth</code> and <code>sHeight</code> respectively, instead of
     * <code>dx</code>, <code>dy</code>, <code>dWidth</code> and <code>dHeight</code> respectively, and
     * are used to extract a part of the specified <code>image</code>.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has
     * the dimensions of the image's natural size.
     * For <code>HTMLImageElement</code>'s, the naturalWidth and naturalHeight attributes must be used 
     * if the image has a natural size, and the image's width and height attributes, if not.
     * Images are drawn to the canvas in such a way that the numerical precision of the original source image is preserved.
     * @param image The image
     * @param sx The top-left x coordinate of the source rectangle
     * @param sy The top-left y coordinate of the source rectangle
     * @param sWidth The drawn source image's width
     * @param sHeight the drawn source image's height
     * @param dx
     * @param dy
     * @param dWidth
     * @param dHeight
     */
    void drawImage(HTMLImageElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight);
    
    /**
     * Draws the specified image at the given position, using the image's natural dimensions.
     * For HTMLCanvasElement, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     */
    void drawImage(HTMLCanvasElement image, double dx, double dy);

    /**
     * Draws the specified image. The third and fourth arguments are interpreted as dWidth and dHeight respectively, instead of sWidth and sHeight, and defaulting to the image's natural dimensions.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has the dimensions of the image's natural size.
     * For HTMLCanvasElements, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     * @param dWidth The destination's width
     * @param dHeight The destination's height
     */
    void drawImage(HTMLCanvasElement image, double dx, double dy, double dWidth, double dHeight);
    
    /**
     * Draws the specified image. The first four arguments are interpreted as <code>sx</code>,
     * <code>sy</code>, <code>sWidth</code> and <code>sHeight</code> respectively, instead of
     * <code>dx</code>, <code>dy</code>, <code>dWidth</code> and <code>dHeight</code> respectively, and
     * are used to extract a part of the specified <code>image</code>.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has
     * the dimensions of the image's natural size.
     * For <code>HTMLCanvasElement</code>'s, the naturalWidth and naturalHeight attributes must be used 
     * if the image has a natural size, and the image's width and height attributes, if not.
     * Images are drawn to the canvas in such a way that the numerical precision of the original source image is preserved.
     * @param image The image
     * @param sx The top-left x coordinate of the source rectangle
     * @param sy The top-left y coordinate of the source rectangle
     * @param sWidth The drawn source image's width
     * @param sHeight the drawn source image's height
     * @param dx
     * @param dy
     * @param dWidth
     * @param dHeight
     */
    void drawImage(HTMLCanvasElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight);
    
    /**
     * Draws the specified image at the given position, using the image's natural dimensions.
     * For HTMLVideoElement, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     */
    void drawImage(HTMLVideoElement image, double dx, double dy);

    /**
     * Draws the specified image. The third and fourth arguments are interpreted as dWidth and dHeight respectively, instead of sWidth and sHeight, and defaulting to the image's natural dimensions.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has the dimensions of the image's natural size.
     * For HTMLVideoElements, the naturalWidth and naturalHeight attributes must be used if the image has a natural size, and the image's width and height attributes, if not.
     * 
     * @param image The image
     * @param dx The destination's top-left x coordinate
     * @param dy The destination's top-left y coordinate
     * @param dWidth The destination's width
     * @param dHeight The destination's height
     */
    void drawImage(HTMLVideoElement image, double dx, double dy, double dWidth, double dHeight);
    
    /**
     * Draws the specified image. The first four arguments are interpreted as <code>sx</code>,
     * <code>sy</code>, <code>sWidth</code> and <code>sHeight</code> respectively, instead of
     * <code>dx</code>, <code>dy</code>, <code>dWidth</code> and <code>dHeight</code> respectively, and
     * are used to extract a part of the specified <code>image</code>.
     * Only the destination rectangle is scaled if the dimensions don't match; the source rectangle always has
     * the dimensions of the image's natural size.
     * For <code>HTMLVideoElement</code>'s, the naturalWidth and naturalHeight attributes must be used 
     * if the image has a natural size, and the image's width and height attributes, if not.
     * Images are drawn to the canvas in such a way that the numerical precision of the original source image is preserved.
     * @param image The image
     * @param sx The top-left x coordinate of the source rectangle
     * @param sy The top-left y coordinate of the source rectangle
     * @param sWidth The drawn source image's width
     * @param sHeight the drawn source image's height
     * @param dx
     * @param dy
     * @param dWidth
     * @param dHeight
     */
    void drawImage(HTMLVideoElement image, double sx, double sy, double sWidth, double sHeight, double dx, double dy, double dWidth, double dHeight);


    // pixel manipulation
    /**
     * Return a new ImageData object with the width and height arguments.
     * All the pixels in the new object are transparent black.
     * 
     * @param width
     * @param height
     * @return Returns the image data
     */
    ImageData createImageData(double width, double height);
    
   /**
    * Return a new ImageData object with the same dimensions as the argument. 
    * All the pixels in the new object are set to transparent black.
    * 
    * @param imageData the image data whose dimensions are used
    * @return Returns the image data
    */
    ImageData createImageData(ImageData imageData);
    
    /**
     * Return an ImageData object representing the underlying pixel data for the area of the canvas denoted by the rectangle whose corners are the four points (<code>x0,</code> <code>y0</code>),
     * (<code>x0+w</code>, <code>y0</code>), (<code>x0+w</code>, <code>y0+h</code>), (<code>x0</code>, <code>y0+h</code>), in canvas coordinates, with the top left and top right corners being rounded to
     * the nearest integer coordinate, and the bottom left and bottom right corners being rounded up to the nearest integer coordinate.
     * When implementations are required to return ImageData objects, the values of the red, green, blue, and alpha components of each pixel in the area of canvas specified must be computed by taking
     * the color of the pixel at that location in the canvas's bitmap.
     * If any of the arguments to createImageData are infinite or NaN, and a new ImageData object cannot be created, the method must throw a NOT_SUPPORTED_ERR exception.
     * The data returned by getImageData() and later supplied by createImageData() must be high resolution, preserving floating point values, so that no data is lost when an image is passed via canvas.
     * @param x0 the x offset
     * @param y0 the y offset
     * @param w the new width
     * @param h the new height
     * @return Returns the image data
     */
    ImageData getImageData(double x0, double y0, double w, double h);
    
    
    /**
     * Paint the data from the given ImageDate object onto the canvas.
     * If a dirty rectangle is provided, only the pixels in that rectangle are painted.
     * The dirty rectangle coordinates are relative to the given image data.
     * 
     * When implementations are required to support ImageData objects, they must act as follows:
     * When the putImageData(data, dx, dy) method is invoked, the user agent must act as follows:
     * putImageData() 1a. If any of the arguments to the method are infinite or NaN, the user agent must return without raising any exceptions and without affecting any canvases.
     * putImageData() 1b. Otherwise, let dx and dy be the coordinate-pair of arguments 2 and 3. If dx and dy are not integer-values, round them to the nearest integer.
     * putImageData() 1c. If a third and fourth and fifth arguments were specified, let dirtyX be the third argument in CSS pixels, and let dirtyY be the fourth argument in CSS pixels. Otherwise, let dirtyX be 0 and let dirtyY be 0.
     * putImageData() 1d. If a fifth and sixth arguments were specified, let dirtyWidth be the fifth argument in CSS pixels, and let dirtyHeight be the sixth argument in CSS pixels. Otherwise, let dirtyWidth be data's width member.
     * putImageData() 1e. If dirtyWidth is negative, let dirtyX be dirtyX+dirtyWidth, and let dirtyWidth be equal to the absolute magnitude of dirtyWidth.
     * putImageData() 1f. If dirtyHeight is negative, let dirtyY be dirtyY+dirtyHeight and let dirtyHeight be equal to the absolute magnitude of dirtyHeight.
     * putImageData() 1g. If dirtyX is negative, let dirtyWidth be dirtyWidth+dirtyX, and let dirtyX be 0.
     * putImageData() 1h. If dirtyY is negative, let dirtyHeight be dirtyHeight+dirtyY, and let dirtyY be 0.
     * putImageData() 1i. If dirtyX+dirtyWidth is greather than data's width member, then set dirtyWidth to data's width attribute's value minus dirtyX.
     * putImageData() 1j. If dirtyY+dirtyHeight is greather than data's height member, then set dirtyHeight to data's height attribute's value minus dirtyY.
     * putImageData() 1k. If dirtyX+dirtyWidth or dirtyY+dirtyHeight are negative or zero, the method must return without drawing anything.
     * putImageData() 1l. For all integer values of x and y where dirtyX ≤ x < dirtyX+dirtyWidth and dirtyY ≤ y < dirtyY+dirtyHeight, copy the four channels of the pixel with coordinate (x, y) in the image data to the pixel with coordinate (dx+x, dy+y) in the rendering context, without compositing.
     * putImageData() 1m. The method must not affect the current path, the clip regions, or the transformation matrix.
     * 
     * @param imageData The {@link ImageData}
     * @param dx The destination's top-left x-coordinate, in relation to the original canvas
     * @param dy The destination's top-left y-coordinate, in relation to the original canvas
     * @param dirtyRect an optional finite double to start slicing the image
     */ 
    void putImageData(ImageData imageData, double dx, double dy, double... dirtyRect);
    
}
