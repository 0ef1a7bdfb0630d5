/*
 * Video element type adding no members beyond the inherited HTML element ones.
 */
package com.dallator.dom.html;

import org.w3c.dom.html.HTMLElement;

public interface HTMLVideoElement extends HTMLElement {
}
