package com.fendevio.core;

/**
 * Cubic Bezier helpers.
 */
public class Splines {

	public static class Point2 {
		public double x;
		public double y;

		public Point2(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Bounding box (minimum corner, maximum corner) of the cubic curve p0..p3, from steps+1 points
	 * sampled evenly in t; the end points are always included.
	 */
	public static Tuple<Point2, Point2> bounds(Point2 p0, Point2 p1, Point2 p2, Point2 p3, int steps) {
		Point2 min = new Point2(Math.min(p0.x, p3.x), Math.min(p0.y, p3.y));
		Point2 max = new Point2(Math.max(p0.x, p3.x), Math.max(p0.y, p3.y));
		for(int i = 1; i < steps; i++) {
			double t = (double)i / steps;
			double u = 1 - t;
			double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
			double x = a * p0.x + b * p1.x + c * p2.x + d * p3.x;
			double y = a * p0.y + b * p1.y + c * p2.y + d * p3.y;
			min.x = Math.min(min.x, x);
			min.y = Math.min(min.y, y);
			max.x = Math.max(max.x, x);
			max.y = Math.max(max.y, y);
		}
		return new Tuple<Point2, Point2>(min, max);
	}
}
