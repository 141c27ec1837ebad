/*
 * Builds vector icons from SVG markup and keeps a shared cache of them keyed by name. An icon is
 * either built by hand through the size constructors and push, or parsed from an svg root element,
 * in which case each direct svg:path child is copied with its fill and stroke rebound to url
 * references made from the icon id and the path id. lookup parses a classpath resource on first
 * request and caches it, register overwrites an entry, and both synchronize on the shared map.
 */
package com.fendevio.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVGIcon
{
	public static final String SMART_KAPP_LOGO = "SMART_KAPP_LOGO";
	public static final String CAMERA_ICON = "CAMERA_ICON";
	public static final String COLOUR_ICON = "COLOUR_ICON";
	public static final String POINTER_ICON = "POINTER_ICON";
	public static final String PAN_ICON = "PAN_ICON";
	public static final String SCRIBBLE_ICON = "SCRIBBLE_ICON";
	public static final String STATUS_ICON = "STATUS_ICON";
	public static final String WIRELESS_ICON = "WIRELESS_ICON";
	public static final String WIFI_LOGO = "WIFI_LOGO";
	public static final String BLUETOOTH_LOGO = "BLUETOOTH_LOGO";
	public static final String USBKEY_ICON = "USBKEY_ICON";
	public static final String TETHER_ICON = "TETHER_ICON";

	/**
	 * Guarded by synchronizing on the map itself; lookup and register return null if it is null.
	 */
	private static HashMap<String, SVGIcon> icons = new HashMap<String, SVGIcon>();

	public final String name;
	public final double Tx;
	public final double Ty;
	public final double Sx;
	public final double Sy;
	public final ArrayList<SVGPath> paths;

	public SVGIcon(double width, double height, double scaleX, double scaleY)
	{
		this(null, width, height, scaleX, scaleY);
	}

	public SVGIcon(String name, double width, double height, double scaleX, double scaleY)
	{
		this.name = name;
		this.Tx = width;
		this.Ty = height;
		this.Sx = scaleX;
		this.Sy = scaleY;
		this.paths = new ArrayList<SVGPath>();
	}

	/**
	 * Unlike the other constructors, Tx and Ty are zero here and Sx and Sy hold the width and
	 * height attributes parsed as CSS dimensions.
	 */
	public SVGIcon(Element e)
	{
		this.Tx = 0;
		this.Ty = 0;
		this.Sx = (new CssDimension(e.getAttribute("width")).dimension);
		this.Sy = (new CssDimension(e.getAttribute("height")).dimension);
		this.name = e.getAttribute("id");

		final String id = this.name.toLowerCase(Locale.ROOT);
		this.paths = new ArrayList<SVGPath>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if ((c.getNodeType() == Node.ELEMENT_NODE)
					&& ("http://www.w3.org/2000/svg".equals(c.getNamespaceURI()))
					&& ("path".equals(c.getLocalName())))
			{
				final SVGPath p = new SVGPath((Element)c);
				final String q;
				// Paths with no id, or an id starting with "path", get no suffix and share the
				// icon-wide references. Otherwise the id up to its last dot becomes a dotted
				// suffix: icon id "Camera" with path id "lens.svg" gives fill
				// "url(#camera.lens.fill)". A dot at index 0 is kept, since k must be above zero.
				if ((Strings.isNullOrWhiteSpace(p.id)) || (p.id.startsWith("path")))
				{
					q = "";
				}
				else
				{
					final int k = p.id.lastIndexOf('.');
					if (k > 0)
					{
						q = "."+ p.id.substring(0, k); // drop the extension
					}
					else
					{
						q = "."+ p.id;
					}
				}
				this.paths.add(p.clone(new CssColor("url(#"+id+q+".fill)"), new CssBorder("url(#"+id+q+".stroke)"), p.id));
			}
		}
	}

	public boolean isEmpty()
	{
		return paths.isEmpty();
	}

	public int size()
	{
		return this.paths.size();
	}

	public double aspectRatio()
	{
		// On parsed icons this is width over height.
		return Sx/Sy;
	}

	public SVGPath get(int i)
	{
		return this.paths.get(i);
	}

	public SVGIcon push(SVGPath p)
	{
		paths.add(p);
		return this;
	}

	/**
	 * Look up a UI package SVG resource by its name,
	 * parse and cache it on first lookup. Returns null
	 * if the resource does not exist.
	 */
	public static SVGIcon lookup(String name)
	{
		if (icons == null)
		{
			return null;
		}
		synchronized (icons)
		{
			// Failed loads are not cached, so a missing resource is parsed again on every lookup,
			// and parsing runs while holding the lock.
			if (icons.containsKey(name))
			{
				return icons.get(name);
			}
			final Document doc = getResource(name);
			if (doc != null)
			{
				final SVGIcon icon = new SVGIcon(doc.getDocumentElement());
				icons.put(name, icon);
				return icon;
			}
		}
		return null;
	}

	/**
	 * Registers an icon under the given name,
	 * replacing and returning any previous icon.
	 *
	 * Returns null if no icon was previously registered.
	 */
	public static SVGIcon register(String name, SVGIcon icon)
	{
		if (icons == null)
		{
			return null;
		}
		synchronized (icons)
		{
			final SVGIcon old = icons.get(name);
			icons.put(name, icon);
			return old;
		}
	}

	private static Document getResource(String name)
	{
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			final DocumentBuilder builder = factory.newDocumentBuilder();

			// A relative name, so it resolves against this class's package, e.g. "CAMERA_ICON"
			// becomes "camera_icon.svg".
			final String k = name.toLowerCase(Locale.ROOT)+".svg";

			final Document doc = builder.parse(SVGIcon.class.getResourceAsStream(k));
			final Element root = doc.getDocumentElement();
			if (("http://www.w3.org/2000/svg".equals(root.getNamespaceURI()))
				&& ("svg".equals(root.getLocalName())))
			{
				return doc;
			}
			// Thrown inside the try, so it is caught below and ends as a null return, like a
			// missing resource, whose null stream makes parse throw.
			throw new IllegalArgumentException(
				String.format(Locale.ROOT,
					"Expected document element to be name <%s>svg, both got <%s>%s",
					"http://www.w3.org/2000/svg",
					root.getNamespaceURI(),
					root.getLocalName()
				)
			);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		return null;
	}
}
