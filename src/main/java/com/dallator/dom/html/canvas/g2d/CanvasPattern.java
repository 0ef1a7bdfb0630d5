/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.dallator.dom.html.canvas.g2d;

public interface CanvasPattern {

}
