package com.fendevio.core;

/**
 * A class for keeping track of rectangular bounds.
 * 
 */
public class Bounds {
	/** The left- and top-most integral x and y coordinates. */
	private int x = 0, y = 0;
	/** The width and height, extending the bounds to the right and downward. */
	private int w = 0, h = 0;

	public Bounds() {
		super();
	}

	public Bounds(int x, int y, int w, int h) {
		super();

		this.x = x;
		this.y = y;

		this.w = w;
		this.h = h;
	}

	public int minX() {
		return x;
	}

	public int minY() {
		return y;
	}

	/**
	 * The right edge is x + w; for x = 2 and w = 3 this gives 5.
	 */
	public int maxX() {
		return x + w;
	}

	public int maxY() {
		return y + h;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Bounds))
			return false;

		Bounds b = (Bounds)obj;

		return b.x == x && b.y == y && b.w == w && b.h == h;
	}

	@Override
	public int hashCode() {
		int result = x;
		result = 31 * result + y;
		result = 31 * result + w;
		result = 31 * result + h;
		return result;
	}

	@Override
	public String toString() {
		return String.format("Bounds[(%d, %d) - (%d, %d)]", x, y, x + w, y + h);
	}

	/**
	 * Edges may coincide, so any Bounds contains itself.
	 */
	public boolean contains(Bounds b) {
		return (x <= b.x && y <= b.y && x + w >= b.x + b.w && y + h >= b.y + b.h);
	}
}
