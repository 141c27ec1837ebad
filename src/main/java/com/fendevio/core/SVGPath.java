package com.fendevio.core;

import org.w3c.dom.Element;

/**
 * One SVG path element: its id, path data and paints.
 */
public class SVGPath {

	public final String id;
	public final String d;
	public final CssColor fill;
	public final CssBorder stroke;

	public SVGPath(Element e) {
		this(e.getAttribute("id"), e.getAttribute("d"), new CssColor(e.getAttribute("fill")), new CssBorder(e.getAttribute("stroke")));
	}

	private SVGPath(String id, String d, CssColor fill, CssBorder stroke) {
		this.id = id;
		this.d = d;
		this.fill = fill;
		this.stroke = stroke;
	}

	/** The same path data with other paints and id. */
	public SVGPath clone(CssColor fill, CssBorder stroke, String id) {
		return new SVGPath(id, d, fill, stroke);
	}
}
