package com.fendevio.core;

import org.w3c.dom.Element;

/**
 * One SVG path element, of which SVGIcon reads only the id.
 */
public class SVGPath {

	public final String id;

	public SVGPath(Element e) {
		this(e.getAttribute("id"));
	}

	private SVGPath(String id) {
		this.id = id;
	}

	/** The same path with other paints and id. */
	public SVGPath clone(CssColor fill, CssBorder stroke, String id) {
		return new SVGPath(id);
	}
}
