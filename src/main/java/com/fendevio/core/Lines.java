package com.fendevio.core;

import java.util.Arrays;
import java.util.Locale;

public class Lines {

    
    /**
     * Angle of a line with the given slope.
     * 
     * @param slope the slope (rise over run) of the object
     * @return the calculated angle between 0 and 2 * pi (negative zero gives pi)
     */
    public static double angle(double slope) {
        if (Double.isNaN(slope)) {
            return Double.NaN; // 0.0 / 0.0
        }
        if (Double.isInfinite(slope)) {
            if (slope < 0) {
                return (3.0 * Math.PI) / 2.0; // -slope / 1.0
            }
            return Math.PI / 2.0; // slope / 1.0
        }
        if (slope == 0.0) {
            // 0.0 == -0.0 is true, so Double.equals, which compares bit patterns, is what tells
            // the two zeros apart. The -0.0 from slope() marks a horizontal line running toward
            // smaller x.
            if (Double.valueOf(slope).equals(-0.0)) {
                return Math.PI; // -0.0
            }
            return 0.0; // 0.0
        }
        double angle = Math.atan(slope);
        // atan gives a value in (-pi/2, pi/2), and negative values move up by 2 * pi. Example:
        // slope -1 gives -pi/4, which becomes 7 * pi / 4. Apart from exactly pi, the result never
        // lies in (pi/2, 3 * pi / 2), so callers take the direction from x1 < x2.
        if (angle < 0.0) {
            return angle + (2 * Math.PI);
        }
        return angle;
    }
    
    
    /**
     * X-Intercept
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param slope the slope (rise over run) of the object
     * @return the calculated x intercept
     */
    public static double xintercept(double x1, double y1, double x2, double y2, double slope) {
        // A vertical line crosses y = 0 at its own x.
        if (Double.isInfinite(slope)) {
            return x1;
        }
        if (Double.isNaN(slope)) {
            // A single point has an x intercept only if it lies on the x axis.
            if (y1 == 0.0) {
                return x1;
            }
            return Double.NaN;
        }
        if (slope == 0.0) {
            // For a horizontal line, y = 0 is either the line itself, reported as 0.0, or never
            // reached.
            if (y1 == 0.0) {
                return 0.0;
            }
            return Double.NaN;
        }
        // Example: point 2,4 with slope 2 gives 2 - 4 / 2 = 0.
        return x1 - (y1 / slope);
    }
    
    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the calculated x intercept
     */
    public static double xintercept(double x1, double y1, double x2, double y2) {
        return xintercept(x1, y1, x2, y2, slope(x1, y1, x2, y2));
    }
    
    /**
     * Y-Intercept
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param slope the slope (rise over run) of the object
     * @return the calculated y intercept
     */
    public static double yintercept(double x1, double y1, double x2, double y2, double slope) {
        // A vertical line crosses x = 0 only if it is the y axis itself, which is reported as y1.
        if (Double.isInfinite(slope)) {
            if (x1 == 0) {
                return y1;
            }
            return Double.NaN;
        }
        if (Double.isNaN(slope)) {
            if (x1 == 0) {
                return y1;
            }
            return Double.NaN;
        }
        if (slope == 0.0) {
            return y1;
        }
        // Example: point 2,4 with slope 2 gives 4 - 2 * 2 = 0.
        return y1 - (slope * x1);
    }
    
    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the calculated y intercept
     */
    public static double yintercept(double x1, double y1, double x2, double y2) {
        return yintercept(x1, y1, x2, y2, slope(x1, y1, x2, y2));
    }

    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the distance between the 2 points
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double distance = 0.0;
        // distance between x1,y1 and x2,y2 is a^2 + b^2 = c^2
        double adj = Math.pow(x2 - x1, 2.0);
        double opp = Math.pow(y2 - y1, 2.0);
        // Example: 0,0 to 3,4 gives 9 + 16 = 25 and a distance of 5.
        double sqrt = adj + opp;
        if (sqrt != 0.0) {
            sqrt = Math.sqrt(sqrt);
        }
        distance = sqrt;
        return distance;
    }
    

    /**
     * @param px x of the point
     * @param py y of the point
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return a value between 0.0 and 1.0 that represents the placement of the point px,py
     *    along the line x1,y1-x2,y2, or Double.NaN if the point is not on the line segment
     */
    public static double placement(
            double px, double py, double x1, double y1, double x2, double y2) {
        double slope = slope(x1, y1, x2, y2);
        double yintercept = yintercept(x1, y1, x2, y2, slope);
        return placement(px, py, x1, y1, x2, y2, slope, yintercept);
    }
    

    /**
     * @param px x of the point
     * @param py y of the point
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param slope the slope (rise over run) of the object
     * @param yintercept the y intercept of the line
     * @return a value between 0.0 and 1.0 that represents the placement of the point px,py
     *    along the line x1,y1-x2,y2, or Double.NaN if the point is not on the line segment
     */
    public static double placement(double px, double py, double x1, double y1, double x2, double y2,
            double slope, double yintercept) {
        // Bounds are checked first on both axes. For a vertical segment the x range is a single
        // value, so these two tests are the whole on-line check.
        if (px < Math.min(x1, x2) || px > Math.max(x1, x2)) {
            return Double.NaN;
        }
        if (py < Math.min(y1, y2) || py > Math.max(y1, y2)) {
            return Double.NaN;
        }
        // the line is a single point and px,py passed the bounds check above
        if (Double.isNaN(slope)) {
            // Passing the bounds of a single-point segment means px,py is that point. Returning
            // here also keeps a distance of 0 out of the division below.
            return 0.0;
        }
        if (Numbers.isFinite(slope)) {
            // verify px,py intersects the line x1,y1-x2,y2 (y=mx+b)
            // vertical lines are only validated by the bounds check above
            double mx = slope * px;
            // Example: 0,0-4,2 has slope 0.5 and intercept 0. Point 2,1 passes because 0.5 * 2 + 0
            // = 1, and it gives sqrt(5) / sqrt(20) = 0.5.
            double y = mx + yintercept;
            if (!Numbers.approximatelyEqual(py, y)) {
                return Double.NaN;
            }
        }
        // the distance from x1,y1 to px,py divided by the distance x1,y1 to x2,y2
        // e.g. the farther away from x1,y1 the px,py point is in relation to x2,y2 the
        // larger the return value
        return distance(x1, y1, px, py) / distance(x1, y1, x2, y2);
    }
    
    
    /**
     * Decimal between 0.0 and 1.0 representing the placement along
     * the actual distance between 2 points
     * 
     * @param d decimal value between 0.0 and 1.0 (returned as is if NaN or infinite)
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param slope the slope (rise over run) of the object
     * @param distance the overall distance between the 2 points
     * @return the calculated x coordinate at d value * distance or Double.NaN or Infinite
     */
    public static double xcoordinate(double d, double x1, double y1, double x2, double y2, double slope, double distance) {
        // NaN or infinite d value is passed through
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        
        // a single point or vertical line keeps the x value
        if (Double.isNaN(slope)) {
            return x1;
        }
        if (Double.isInfinite(slope)) {
            return x1;
        }
        // -0.0 also passes this test. The offset is d * distance, added when the line runs toward
        // larger x.
        if (slope == 0.0) {
            double _x = d * distance;
            if (x1 < x2) {
                return x1 + _x;
            }
            return x1 - _x;
        }
        
        double angle = angle(slope);
        double cos = Math.cos(angle);
        // cos(angle(slope)) is positive for every finite nonzero slope, so the sign of the step
        // comes only from x1 < x2. Example: slope 1, distance 2 * sqrt(2) and d 0.5 give a step of
        // 1.
        double _x = d * distance * cos;
        if (x1 < x2) {
            return x1 + _x;
        }
        return x1 - _x;
    }
    
    /**
     * Decimal between 0.0 and 1.0 representing the placement along
     * the actual distance between 2 points
     * 
     * @param d decimal value between 0.0 and 1.0 (returned as is if NaN or infinite)
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param slope the slope (rise over run) of the object
     * @param distance the overall distance between the 2 points
     * @return the calculated y coordinate at d value * distance or Double.NaN or Infinite
     */
    public static double ycoordinate(double d, double x1, double y1, double x2, double y2, double slope, double distance) {
        // NaN or infinite d value is passed through
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        
        // a single point or horizontal line keeps the y value
        if (Double.isNaN(slope)) {
            return y1;
        }
        if (slope == 0.0) {
            return y1;
        }
        if (Double.isInfinite(slope)) {
            // For a vertical line the whole step goes to y, toward y2.
            double _y = d * distance;
            if (y1 < y2) {
                return y1 + _y;
            }
            return y1 - _y;
        }
        
        double angle = angle(slope);
        double sin = Math.sin(angle);
        // sin(angle(slope)) has the sign of the slope. A line toward smaller x is walked
        // backwards, so the step is subtracted.
        double _y = d * distance * sin;
        if (x1 < x2) {
            return y1 + _y;
        }
        return y1 - _y;
    }
    
    

    /**
     * Decimal between 0.0 and 1.0 representing the placement along
     * the actual distance between 2 points
     * 
     * @param perc decimal value between 0.0 and 1.0 (returned as is if NaN or infinite)
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the calculated x coordinate at perc value * distance or Double.NaN or Infinite
     */
    public static double xcoordinate(double perc, double x1, double y1, double x2, double y2) {
        return xcoordinate(perc, x1, y1, x2, y2, slope(x1, y1, x2, y2), distance(x1, y1, x2, y2));
    }

    /**
     * Decimal between 0.0 and 1.0 representing the placement along
     * the actual distance between 2 points
     * 
     * @param perc decimal value between 0.0 and 1.0 (returned as is if NaN or infinite)
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the calculated y coordinate at perc value * distance or Double.NaN or Infinite
     */
    public static double ycoordinate(double perc, double x1, double y1, double x2, double y2) {
        return ycoordinate(perc, x1, y1, x2, y2, slope(x1, y1, x2, y2), distance(x1, y1, x2, y2));
    }
    

    /**
     * Normal
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param perc decimal representing the percent along the line
     * @param sLen the side length to the normal
     * @param angle the angle in radians of s
     * @return the normal coordinate
     */
    public static double normalx(double x1, double y1, double x2, double y2,
            double perc, double sLen, double angle) {
        double cos = Math.cos(angle);
        // Offsets the point at perc along the line by sLen in the direction angle. Example: angle
        // 0 and sLen 2 move it 2 along x, while normaly adds sin(0) * 2 = 0.
        double s = cos * sLen;
        return xcoordinate(perc, x1, y1, x2, y2) + s;
    }
    
    /**
     * Normal
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param perc decimal representing the percent along the line
     * @param sLen the side length to the normal
     * @param angle the angle in radians of s
     * @return the normal coordinate
     */
    public static double normaly(double x1, double y1, double x2, double y2,
            double perc, double sLen, double angle) {
        double sin = Math.sin(angle);
        double s = sin * sLen;
        return ycoordinate(perc, x1, y1, x2, y2) + s;
    }
    
    /**
     * @param x x of the point
     * @param y y of the point
     * @param ctrx x of the circle center
     * @param ctry y of the circle center
     * @param radius radius of the circle
     * @return true if the point lies inside or on the circle
     */
    public static boolean inside(double x, double y, double ctrx, double ctry, double radius) {
        // A point on the circle counts as inside.
        return distance(x, y, ctrx, ctry) <= radius;
    }
    
    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the angle in radians (0 to 2 * pi) of the line x1,y1->x2,y2 or Double.NaN
     *    if both points are equal
     */
    public static double angle(double x1, double y1, double x2, double y2) {
        double rise = y2 - y1;
        double run = x2 - x1;
        if (rise == 0.0) {
            if (run == 0.0) {
                return Double.NaN;
            }
            if (run > 0.0) {
                return 0.0;
            }
            return Math.PI;
        }
        if (run == 0.0) {
            if (rise > 0.0) {
                return Math.PI / 2.0;
            }
            return (3.0 * Math.PI) / 2.0;
        }
        // Each quadrant is built on atan of a positive ratio, giving a result in [0, 2 * pi).
        // Example: rise -1 and run 1 give 2 * pi - pi/4 = 7 * pi / 4.
        if (run > 0.0) {
            if (rise > 0.0) {
                return Math.atan(rise / run);
            }
            return (2.0 * Math.PI) - Math.atan(-rise / run);
        }
        if (rise > 0.0) {
            return Math.PI - Math.atan(rise / -run);
        }
        return Math.atan(-rise / -run) + Math.PI;
    }

    /**
     * 
     * 
     * @param x1 x position 1
     * @param x2 x position 2
     * @param x3 x position 3
     * @param y1 y position 1
     * @param y2 y position 2
     * @param y3 y position 3
     * @return the angle in radians (0 to 2 * pi) between line x1,y1->x2,y2 and x1,y1->x3,y3
     */
    public static double angle(double x1, double y1, double x2, double y2, double x3, double y3) {
        double firstLineAngle = angle(x1, y1, x2, y2);
        double secondLineAngle = angle(x1, y1, x3, y3);
        if (Double.isNaN(firstLineAngle) || Double.isNaN(secondLineAngle)) {
            return Double.NaN;
        }
        // This is the counterclockwise turn from the first line to the second, brought into [0, 2
        // * pi). Example: 7 * pi / 4 and pi / 4 give -3 * pi / 2, which becomes pi / 2.
        double angle = secondLineAngle - firstLineAngle;
        if (angle < 0.0) {
            return angle + (2.0 * Math.PI);
        }
        return angle;
    }
    

    /**
     * 
     * 
     * @param x1 x position 1
     * @param x2 x position 2
     * @param x3 x position 3
     * @param y1 y position 1
     * @param y2 y position 2
     * @param y3 y position 3
     * @return true if the three points lie on one line (or the angle between them is undefined)
     */
    public static boolean colinear(double x1, double y1, double x2, double y2, double x3, double y3) {
        return colinear(x1, y1, x2, y2, x3, y3, 1.1641532182693481e-10);
    }
    

    /**
     * 
     * 
     * @param x1 x position 1
     * @param x2 x position 2
     * @param x3 x position 3
     * @param y1 y position 1
     * @param y2 y position 2
     * @param y3 y position 3
     * @param ulps the tolerance for comparing the angle
     * @return true if the three points lie on one line (or the angle between them is undefined)
     */
    public static boolean colinear(double x1, double y1, double x2, double y2, double x3,
            double y3, double ulps) {
        // the angle between the 2 lines from x1,y1 must be 0, pi or 2 * pi.
        double angle = angle(x1, y1, x2, y2, x3, y3);
        // NaN arises when x2,y2 or x3,y3 equals x1,y1, so a repeated point is treated as colinear.
        if (Double.isNaN(angle)) {
            return true;
        }
        if (Numbers.approximatelyEqual(0.0, angle, ulps)) {
            return true;
        }
        if (Numbers.approximatelyEqual(Math.PI, angle, ulps)) {
            return true;
        }
        // An angle just below 2 * pi is a near-zero turn from the other side, so it is tested as
        // well as 0.
        if (Numbers.approximatelyEqual(2.0 * Math.PI, angle, ulps)) {
            return true;
        }
        return false;
    }
    
    /**
     * Line intersection.  If the lines are the same and overlap, the placement of the overlap
     * closer to x1,y1 is returned (0.0 if x1,y1 itself lies on the other line).
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param x3 x position 3
     * @param y3 y position 3
     * @param x4 x position 4
     * @param y4 y position 4
     * @return the value that is the position at line x1,y1-x2,y2 that
     *    the line x3,y3-x4,y4 intersects, or Double.NaN
     */
    public static double lineintersection(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        // Slopes follow slope(): NaN marks a segment that is a single point, and an infinity marks
        // a vertical segment. The y intercepts are only read where the matching slope is finite.
        double m1 = slope(x1, y1, x2, y2);
        double y1int = yintercept(x1, y1, x2, y2);
        double m2 = slope(x3, y3, x4, y4);
        double y2int = yintercept(x3, y3, x4, y4);
        // x1,y1 -> x2,y2 is a single point
        if (Double.isNaN(m1)) {
            // both are single points
            if (Double.isNaN(m2)) {
                if (x1 == x3 && y1 == y3) {
                    // same point
                    return 0.0;
                }
                return Double.NaN;
            }
            // A point segment can only sit at placement 0.0 on itself, so any hit on the second
            // segment returns 0.0.
            double p = placement(x1, y1, x3, y3, x4, y4, m2, y2int);
            if (Double.isNaN(p)) {
                return Double.NaN;
            }
            return 0.0;
        }
        
        // x3,y3 -> x4,y4 is a single point so just find its placement on x1,y1 -> x2,y2
        if (Double.isNaN(m2)) {
            return placement(x3, y3, x1, y1, x2, y2, m1, y1int);
        }
        
        if (Double.isInfinite(m1)) {
            if (Numbers.isFinite(m2)) {
                // since the first line x1,y1 -> x2,y2 is vertical, calculate the y value
                // of x3,y3 -> x4,y4 at 'x1'.  if it's not in between y3 and y4 then there is no
                // intersection, otherwise calculate the placement of the intersected point
                // on line x1,y1 -> x2,y2.
                double y = y2int + (m2 * x1);
                if (y >= Math.min(y3, y4) && y <= Math.max(y3, y4)
                        && x1 >= Math.min(x3, x4) && x1 <= Math.max(x3, x4)) {
                    return placement(x1, y, x1, y1, x2, y2, m1, y1int);
                }
                return Double.NaN;
            }
        } else if (Numbers.isFinite(m1)) {
            if (Double.isInfinite(m2)) {
                // Same as above with the roles swapped: the y of the first line at the vertical
                // x3.
                double y = y1int + (m1 * x3);
                if (y >= Math.min(y3, y4) && y <= Math.max(y3, y4)) {
                    return placement(x3, y, x1, y1, x2, y2, m1, y1int);
                }
                return Double.NaN;
            }
        }
        
        // x1,y1 -> x2,y2 and x3,y3 -> x4,y4 lie on the same line (both vertical or
        // equal slope and y intercept)
        if ((Double.isInfinite(m1)
                && Double.isInfinite(m2) && x1 == x3)
                || (Numbers.isFinite(m1) && Numbers.isFinite(m2)
                    && Numbers.approximatelyEqual(m1, m2)
                    && Numbers.approximatelyEqual(y1int, y2int))) {
            // p1x1 and p1x2 place the first segment's ends on the second segment, and p2x1 and
            // p2x2 place the second's ends on the first. NaN means that end lies outside the
            // segment.
            double p1x1 = placement(x1, y1, x3, y3, x4, y4);
            double p1x2 = placement(x2, y2, x3, y3, x4, y4);
            double p2x1 = placement(x3, y3, x1, y1, x2, y2);
            double p2x2 = placement(x4, y4, x1, y1, x2, y2);
            if (!Double.isNaN(p1x1)) {
                // x1,y1 lies on the other line
                return 0.0;
            }
            // Otherwise the result is the placement on x1,y1-x2,y2 of whichever end of the second
            // segment lies on it nearer to x1,y1.
            if (!Double.isNaN(p2x1) && (Double.isNaN(p2x2) || p2x1 < p2x2)) {
                return p2x1;
            }
            if (!Double.isNaN(p2x2) && (Double.isNaN(p2x1) || p2x2 < p2x1)) {
                return p2x2;
            }
            return Double.NaN;
        }
        
        // Any pair with a non-finite slope that reaches this point is two vertical segments at
        // different x, which cannot meet.
        if (!Numbers.isFinite(m1) || !Numbers.isFinite(m2)) {
            return Double.NaN;
        }
        
        // intersection formulas (intersect x and y)
        double ix = (y2int - y1int) / (m1 - m2);
        double iy = (m1 * ix) + y1int;
        // The point must also lie within the second segment. Only then is its placement on the
        // first segment returned.
        double p = placement(ix, iy, x3, y3, x4, y4);
        if (!Numbers.isFinite(p)) {
            return Double.NaN;
        }
        return placement(ix, iy, x1, y1, x2, y2, m1, y1int);
    }
    
    /**
     * Quadrilateral intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param x3 quadrilateral vertex 1 x
     * @param y3 quadrilateral vertex 1 y
     * @param x4 quadrilateral vertex 2 x
     * @param y4 quadrilateral vertex 2 y
     * @param x5 quadrilateral vertex 3 x
     * @param y5 quadrilateral vertex 3 y
     * @param x6 quadrilateral vertex 4 x
     * @param y6 quadrilateral vertex 4 y
     * @return the position at line x1,y1-x2,y2 of the closest intersection with an edge of the
     *    quadrilateral, Infinity if the line lies inside it, or Double.NaN
     */
    public static double quadrilateralintersection(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4, double x5, double y5, double x6, double y6) {
        return quadrilateralintersection(x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, Double.NaN);
    }
        
        
    /**
     * Quadrilateral intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param threshold if finite, only intersections after this position are returned
     * @return the position at line x1,y1-x2,y2 of the closest intersection with an edge of the
     *    quadrilateral, Infinity if the line lies inside it, or Double.NaN
     */
    public static double quadrilateralintersection(double x1, double y1, double x2, double y2,
            double v1x, double v1y, double v2x, double v2y,
            double v3x, double v3y, double v4x, double v4y, double threshold) {
        // The vertices are put in perimeter order first, so that edges 0-1, 1-2, 2-3 and 3-0 are
        // sides, not diagonals.
        int order = convexorder(v1x, v1y, v2x, v2y, v3x, v3y, v4x, v4y);
        double[] xTriangle = reorder(order, new double[] { v1x, v2x, v3x, v4x});
        double[] yTriangle = reorder(order, new double[] { v1y, v2y, v3y, v4y});
        double i1 = lineintersection(x1, y1, x2, y2,
                xTriangle[0], yTriangle[0], xTriangle[1], yTriangle[1]);
        double i2 = lineintersection(x1, y1, x2, y2,
                xTriangle[1], yTriangle[1], xTriangle[2], yTriangle[2]);
        double i3 = lineintersection(x1, y1, x2, y2,
                xTriangle[2], yTriangle[2], xTriangle[3], yTriangle[3]);
        double i4 = lineintersection(x1, y1, x2, y2,
                xTriangle[3], yTriangle[3], xTriangle[0], yTriangle[0]);
        double[] array = new double[] { i1, i2, i3, i4 };
        // Sorts ascending with NaN moved to the end, so array[0] is NaN only when no edge is hit.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (Double.isNaN(array[i]) || (!Double.isNaN(array[j]) && array[i] > array[j])) {
                    // swap
                    double swap = array[j];
                    array[j] = array[i];
                    array[i] = swap;
                }
            }   
        }
        // closest first intersection on a side
        if (Double.isNaN(array[0])) {
            // Infinity needs both end points inside the quadrilateral.
            if (inside(x1, y1, xTriangle, yTriangle) && inside(x2, y2, xTriangle, yTriangle)) {
                // both end points lie inside the quadrilateral without crossing an edge
                return Double.POSITIVE_INFINITY;
            }
            return Double.NaN;
        }
        
        // A NaN threshold, which is the default, returns the nearest hit.
        if (!Numbers.isFinite(threshold)) {
            return array[0];
        }
        
        // The first value above threshold is the nearest one past it. NaN entries compare false
        // and are skipped.
        for (int i = 0; i < 4; i++) {
            if (array[i] > threshold) {
                return array[i];
            }
        }
        return Double.NaN;
    }
    
    /**
     * @return true if the quadrilateral (in convex order) is concave or degenerate
     */
    public static boolean concave(
            double v1x, double v1y, double v2x, double v2y,
            double v3x, double v3y, double v4x, double v4y) {
        int order = convexorder(v1x, v1y, v2x, v2y, v3x, v3y, v4x, v4y);
        double[] xTriangle = reorder(order, new double[] { v1x, v2x, v3x, v4x});
        double[] yTriangle = reorder(order, new double[] { v1y, v2y, v3y, v4y});
        return concave(xTriangle, yTriangle);
    }
    
    /**
     * @param x ordered positions 1, 2, 3, and 4 (which represent connected lines as follows 1--2--3--4--1)
     * @param y corresponding to the order x[] positions
     * @return true if the quadrilateral is concave or degenerate
     */
    public static boolean concave(double[] x, double[] y) {
        // Each angle is taken at one vertex, between its next edge and the diagonal to the vertex
        // after that. For example, a12 is at vertex 0, between 0->1 and 0->2.
        double a12 = angle(x[0], y[0], x[1], y[1], x[2], y[2]);
        double a23 = angle(x[1], y[1], x[2], y[2], x[3], y[3]);
        double a34 = angle(x[2], y[2], x[3], y[3], x[0], y[0]);
        double a41 = angle(x[3], y[3], x[0], y[0], x[1], y[1]);
        // An angle of exactly 0, pi or 2 * pi means three vertices lie on one line, and NaN means
        // two vertices coincide; both count as degenerate. The tests are exact, with no tolerance.
        if (Double.isNaN(a12) || a12 == 0.0 || a12 == Math.PI || a12 == 2.0 * Math.PI) {
            return true;
        }
        if (Double.isNaN(a23) || a23 == 0.0 || a23 == Math.PI || a23 == 2.0 * Math.PI) {
            return true;
        }
        if (Double.isNaN(a34) || a34 == 0.0 || a34 == Math.PI || a34 == 2.0 * Math.PI) {
            return true;
        }
        if (Double.isNaN(a41) || a41 == 0.0 || a41 == Math.PI || a41 == 2.0 * Math.PI) {
            return true;
        }
        // Each sign is +1 for angles below pi and -1 above. The product is negative when an odd
        // number of the four angles lie on the other side of pi.
        double s12 = Math.copySign(1.0, Math.PI - a12);
        double s23 = Math.copySign(1.0, Math.PI - a23);
        double s34 = Math.copySign(1.0, Math.PI - a34);
        double s41 = Math.copySign(1.0, Math.PI - a41);
        double signProduct = s12 * s23 * s34 * s41;
        return signProduct < 0;
    }
    
    
    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param x3 x position 3
     * @param y3 y position 3
     * @return true if the points x1,y1->x2,y2->x3,y3 have a negative signed area
     */
    public static boolean clockwise(double x1, double y1, double x2, double y2, double x3, double y3) {
        // This is twice the signed area of the triangle, i.e. the 2D cross product of 1->2 and
        // 1->3. Example: 0,0 -> 0,1 -> 1,0 gives -1, so the result is true. Collinear points give
        // 0 and false.
        return ((x3 * y1) - (y1 * x2) + (x1 * y2) - (x3 * y2) - (x1 * y3) + (x2 * y3)) < 0.0;
    }
    
    /**
     * @param px target x point
     * @param py target y point
     * @param ax point a x
     * @param ay point a y
     * @param bx point b x
     * @param by point b y
     * @param cx point c x
     * @param cy point c y
     * @return true if the point px,py lies inside the triangle abc
     */
    public static boolean inside(double px, double py, double ax, double ay,
            double bx, double by, double cx, double cy) {
        // the cross products of the point with each edge of the triangle
        // must all have the same sign
        int d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by) < 0.0 ? 1 : 0;
        int d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy) < 0.0 ? 1 : 0;
        int d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay) < 0.0 ? 1 : 0;
        // Each d is 1 for a negative cross product and 0 otherwise, so a point on an edge (cross
        // product 0) counts with the positive side. All three being equal means the point is on
        // the same side of every edge.
        return d1 == d2 && d2 == d3;
    }
    
    /**
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the slope (rise over run), an infinity for vertical lines or Double.NaN if
     *    both points are equal
     */
    public static double slope(double x1, double y1, double x2, double y2) {
        double run = x2 - x1;
        double rise = y2 - y1;
        // When the run is zero, the sign of the rise chooses the infinity, and equal points give
        // NaN.
        if (run == 0.0) {
            if (rise < 0.0) {
                return Double.NEGATIVE_INFINITY;
            }
            if (rise > 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            return Double.NaN;
        }
        // Callers testing slope == 0.0 treat both zeros as horizontal; angle(double) reads the
        // sign.
        if (rise == 0.0) {
            // negative zero marks a horizontal line running towards smaller x
            return run < 0.0 ? -0.0 : 0.0;
        }
        return rise / run;
    }
    
    public static double area(double a, double b, double c, double d, double e, double f) {
        // Heron's Formula, zero (or a product rounded below zero) is returned without taking the
        // square root
        double ab = Lines.distance(a, b, c, d);
        double bc = Lines.distance(c, d, e, f);
        double ca = Lines.distance(e, f, a, b);
        // This is the product form of Heron's formula, 16 * A^2 = (a+b+c)(b+c-a)(a+c-b)(a+b-c),
        // hence the 0.25 * sqrt. Example: 0,0, 3,0, 0,4 give sides 3, 5 and 4, so 12 * 6 * 2 * 4 =
        // 576 and the area is 0.25 * 24 = 6.
        double s = ab + bc;
        double areaSquared = s + ca;
        areaSquared *= bc + ca - ab;
        areaSquared *= ab + ca - bc;
        areaSquared *= s - ca;
        if (areaSquared <= 0.0) {
            return 0.0;
        }
        return 0.25 * Math.sqrt(areaSquared);
    }
    
    /**
     * @param v1x
     * @param v1y
     * @param v2x
     * @param v2y
     * @param v3x
     * @param v3y
     * @param v4x
     * @param v4y
     * @return the area of the quadrilateral with the vertices in convex order
     */
    public static double area(double v1x, double v1y, double v2x, double v2y,
             double v3x, double v3y, double v4x, double v4y) {
        int order = convexorder(v1x, v1y, v2x, v2y, v3x, v3y, v4x, v4y);
        double[] xQuad = reorder(order, new double[] { v1x, v2x, v3x, v4x});
        double[] yQuad = reorder(order, new double[] { v1y, v2y, v3y, v4y});
        // Splits the quadrilateral along diagonal 0-2, which needs the vertices in perimeter
        // order.
        double quadArea = area(xQuad[0], yQuad[0], xQuad[1], yQuad[1], xQuad[2], yQuad[2])
                + area(xQuad[0], yQuad[0], xQuad[2], yQuad[2], xQuad[3], yQuad[3]);
        return quadArea;
    }
    
    /**
     * @param x
     * @param y
     * @param v1x
     * @param v1y
     * @param v2x
     * @param v2y
     * @param v3x
     * @param v3y
     * @param v4x
     * @param v4y
     * @return true if the point x,y lies inside the quadrilateral v1, v2, v3, v4
     */
    public static boolean inside(double x, double y, double v1x, double v1y, double v2x, double v2y,
            double v3x, double v3y, double v4x, double v4y) {
        int order = convexorder(v1x, v1y, v2x, v2y, v3x, v3y, v4x, v4y);
        double[] xQuad = reorder(order, new double[] { v1x, v2x, v3x, v4x});
        double[] yQuad = reorder(order, new double[] { v1y, v2y, v3y, v4y});
        return inside(x, y, xQuad, yQuad);
    }
    
    
    /**
     * @return true if the point x,y lies inside the ordered quadrilateral, i.e. the triangles
     *    from the point to each edge do not cover more than the quadrilateral's area
     */
    private static boolean inside(double x, double y, double[] xQuad, double[] yQuad) {
        double quadArea = area(xQuad[0], yQuad[0], xQuad[1], yQuad[1], xQuad[2], yQuad[2])
                + area(xQuad[0], yQuad[0], xQuad[2], yQuad[2], xQuad[3], yQuad[3]);
        // When x,y is inside or on the border, the four triangles from x,y to each side tile the
        // quadrilateral and add up to its area; outside, they exceed it. The tolerance covers
        // rounding in the square roots.
        double subA1 = area(x, y, xQuad[0], yQuad[0], xQuad[1], yQuad[1]);
        double subA2 = area(x, y, xQuad[1], yQuad[1], xQuad[2], yQuad[2]);
        double subA3 = area(x, y, xQuad[2], yQuad[2], xQuad[3], yQuad[3]);
        double subA4 = area(x, y, xQuad[3], yQuad[3], xQuad[0], yQuad[0]);
        double sum = subA1 + subA2 + subA3 + subA4;
        return sum < quadArea || Numbers.approximatelyEqual(sum, quadArea);
    }
    
    /**
     * Points are ordered by x, then y, and equals follows compareTo.
     */
    private static class Point2 implements Comparable<Point2> {
        final double x, y;
        Point2(double x, double y) {
            this.x = x;
            this.y = y;
        }
        public int compareTo(Point2 obj) {
            Point2 p = obj;
            if (x < p.x) {
                return -1;
            }
            if (x > p.x) {
                return 1;
            }
            if (y < p.y) {
                return -1;
            }
            if (y > p.y) {
                return 1;
            }
            return 0;
        }
        public int hashCode() {
            // XOR of the two bit patterns, masked to a non-negative int.
            return (int) (((Double.doubleToLongBits(x)
                    ^ Double.doubleToLongBits(y)) & 0x7fffffffL));
        }
        public boolean equals(Object obj) {
            if (!(obj instanceof Point2)) {
                return false;
            }
            return (compareTo((Point2) obj) == 0);
        }
        public String toString() {
            return String.format(Locale.ROOT, "(%s,%s)", Numbers.toString(x), Numbers.toString(y));
        }
    }
    
    
    /**
     * Orders the four vertices around the quadrilateral, starting with the smallest vertex
     * (smallest x, then smallest y).
     * 
     * @param v1x
     * @param v1y
     * @param v2x
     * @param v2y
     * @param v3x
     * @param v3y
     * @param v4x
     * @param v4y
     * @return the original indices (0 to 3) of the vertices in their new order, packed two bits
     *    each with the first vertex in the highest bits (see {@link #reorder(int, double[])})
     */
    public static int convexorder(double v1x, double v1y, double v2x, double v2y, double v3x, double v3y,
            double v4x, double v4y) {
        Point2[] points = new Point2[4];
        points[0] = new Point2(v1x, v1y);
        points[1] = new Point2(v2x, v2y);
        points[2] = new Point2(v3x, v3y);
        points[3] = new Point2(v4x, v4y);
        // Shallow copy: pclone holds the same Point2 objects as points, which lets the index
        // lookup below match by reference.
        Point2[] pclone = Arrays.copyOfRange(points, 0, 4);
        // center ends as the smallest vertex by x, then y. The strict < keeps the earliest of
        // several equal vertices.
        Point2 center = pclone[0];
        for (int i = 1; i < pclone.length; i++) {
            if (pclone[i].compareTo(center) < 0) {
                center = pclone[i];
            }
        }
        // swap vertices so that they follow each other around the quadrilateral
        Point2 swap;
        // When both 0-1-2 and 0-2-3 are clockwise, the vertices already walk the perimeter
        // clockwise and stay as they are. The other branches pick one swap from the orientation of
        // 0-2-3 and 0-1-3.
        if (clockwise(pclone[0].x, pclone[0].y, pclone[1].x, pclone[1].y, pclone[2].x, pclone[2].y)) {
            if (!clockwise(pclone[0].x, pclone[0].y, pclone[2].x, pclone[2].y,
                    pclone[3].x, pclone[3].y)) {
                if (clockwise(pclone[0].x, pclone[0].y, pclone[1].x, pclone[1].y,
                        pclone[3].x, pclone[3].y)) {
                    // swap 2 and 3
                    swap = pclone[2];
                    pclone[2] = pclone[3];
                    pclone[3] = swap;
                } else {
                    // swap 0 and 3
                    swap = pclone[0];
                    pclone[0] = pclone[3];
                    pclone[3] = swap;
                }
            }
        } else if (clockwise(pclone[0].x, pclone[0].y, pclone[2].x, pclone[2].y,
                pclone[3].x, pclone[3].y)) {
            if (clockwise(pclone[0].x, pclone[0].y, pclone[1].x, pclone[1].y
                    , pclone[3].x, pclone[3].y)) {
                // swap 1 and 2
                swap = pclone[1];
                pclone[1] = pclone[2];
                pclone[2] = swap;
            } else {
                // swap 0 and 1
                swap = pclone[0];
                pclone[0] = pclone[1];
                pclone[1] = swap;
            }
        } else {
            // swap 1 and 3
            swap = pclone[1];
            pclone[1] = pclone[3];
            pclone[3] = swap;
        }
        // rotate until the smallest point comes first
        while (center != pclone[0]) {
            swap = pclone[1];
            pclone[1] = pclone[2];
            pclone[2] = pclone[3];
            pclone[3] = pclone[0];
            pclone[0] = swap;
        }
        // Packs the original index of each ordered vertex into two bits, with the first vertex in
        // bits 7-6. Example: order 0, 2, 1, 3 gives binary 00 10 01 11, which is 39. Matching by
        // identity maps vertices with equal coordinates to distinct indices, and the break keeps
        // one index per slot.
        int result = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (pclone[i] == points[j]) {
                    result = result << 2;
                    result = result | j;
                    break;
                }
            }
        }
        return result;
    }
    
    
    /**
     * @param order the packed order returned by convexorder
     * @param points the four values to reorder in place
     * @return the reordered points array
     */
    public static double[] reorder(int order, double[] points) {
        // Each two-bit field selects a source index. All four values are read before any write, so
        // overwriting points in place cannot lose a value. Example: order 39 gives indices 0, 2,
        // 1, 3.
        double p1 = points[(order >> 6) & 3];
        double p2 = points[(order >> 4) & 3];
        double p3 = points[(order >> 2) & 3];
        double p4 = points[(order >> 0) & 3];
        points[0] = p1;
        points[1] = p2;
        points[2] = p3;
        points[3] = p4;
        return points;
    }
    
    /**
     * Triangle intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @return the position at line x1,y1-x2,y2 of the closest intersection with an edge of the
     *    triangle, Infinity if x1,y1 lies inside it, or Double.NaN
     */
    public static double triangleintersection(double x1, double y1, double x2, double y2,
            double ax, double ay, double bx, double by, double cx, double cy) {
        return triangleintersection(x1, y1, x2, y2, ax, ay, bx, by, cx, cy, Double.NaN);
    }
    
    
    /**
     * Triangle intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param ax triangle point a x
     * @param ay triangle point a y
     * @param bx triangle point b x
     * @param by triangle point b y
     * @param cx triangle point c x
     * @param cy triangle point c y     
     * @param threshold if finite, only intersections after this position are returned
     * @return the position at line x1,y1-x2,y2 of the closest intersection with an edge of the
     *    triangle, Infinity if x1,y1 lies inside it, or Double.NaN
     */
    public static double triangleintersection(double x1, double y1, double x2, double y2,
            double ax, double ay, double bx, double by, double cx, double cy, double threshold) {
        double i1 = lineintersection(x1, y1, x2, y2, ax, ay, bx, by);
        double i2 = lineintersection(x1, y1, x2, y2, bx, by, cx, cy);
        double i3 = lineintersection(x1, y1, x2, y2, cx, cy, ax, ay);
        // remove intersections on the same vertex
        if (i1 == i2) {
            i2 = Double.NaN;
        }
        if (i1 == i3) {
            i3 = Double.NaN;
        }
        if (i2 == i3) {
            i3 = Double.NaN;
        }
        if (Double.isNaN(i1)) {
            if (Double.isNaN(i2)) {
                // closest first intersection on a side
                if (Double.isNaN(i3)) {
                    // Only the start point is tested for containment here.
                    if (Lines.inside(x1, y1, ax, ay, bx, by, cx, cy)) {
                        // the line starts inside the triangle without crossing an edge
                        return Double.POSITIVE_INFINITY;
                    }
                    return Double.NaN;
                }
                if (!Numbers.isFinite(threshold)) {
                    return i3;
                }
                return i3 > threshold ? i3 : Double.NaN;
            }
            if (Double.isNaN(i3)) {
                if (!Numbers.isFinite(threshold)) {
                    return i2;
                }
                return i2 > threshold ? i2 : Double.NaN;
            }
            // With two hits, the nearer one is returned unless a threshold is set; in that case
            // the result is the nearest hit above the threshold.
            double min = Math.min(i2, i3);
            double max = Math.max(i2, i3);
            if (!Numbers.isFinite(threshold)) {
                return min;
            }
            if (min > threshold) {
                return min;
            }
            if (max > threshold) {
                return max;
            }
            return Double.NaN;
        }
        if (Double.isNaN(i2)) {
            if (Double.isNaN(i3)) {
                if (!Numbers.isFinite(threshold)) {
                    return i1;
                }
                return i1 > threshold ? i1 : Double.NaN;
            }
            double min = Math.min(i1, i3);
            double max = Math.max(i1, i3);
            if (!Numbers.isFinite(threshold)) {
                return min;
            }
            if (min > threshold) {
                return min;
            }
            if (max > threshold) {
                return max;
            }
            return Double.NaN;
        }
        double min = Math.min(i1, i2);
        double max = Math.max(i1, i2);
        if (!Numbers.isFinite(threshold)) {
            return min;
        }
        if (min > threshold) {
            return min;
        }
        if (max > threshold) {
            return max;
        }
        return Double.NaN;
    }
    
    
    
    /**
     * Circle intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param ctr1x x of the circle center
     * @param ctr1y y of the circle center
     * @param radius1 radius of the circle
     * @return the position at line x1,y1-x2,y2 of the closest intersection with the circle,
     *    Infinity if x1,y1 lies inside it without intersection, or Double.NaN
     */
    public static double circleintersection(double x1, double y1, double x2, double y2,
            double ctr1x, double ctr1y, double radius1) {
        return circleintersection(x1, y1, x2, y2, ctr1x, ctr1y, radius1, Double.NaN);
    }
    
    
    /**
     * Circle intersection.
     * 
     * @param x1 x position 1
     * @param y1 y position 1
     * @param x2 x position 2
     * @param y2 y position 2
     * @param ctr1x x of the circle center
     * @param ctr1y y of the circle center
     * @param radius1 radius of the circle
     * @param threshold if finite, only intersections after this position are returned
     * @return the position at line x1,y1-x2,y2 of the closest intersection with the circle,
     *    Infinity if x1,y1 lies inside it without intersection, or Double.NaN
     */
    public static double circleintersection(double x1, double y1, double x2, double y2,
            double ctr1x, double ctr1y, double radius1, double threshold) {
        double slope = slope(x1, y1, x2, y2);
        double y1int = yintercept(x1, y1, x2, y2);
        double quadraticA;
        double quadraticB;
        double quadraticC;
        // placements of the (up to two) intersections on x1,y1->x2,y2
        double fy1;
        double fy2;
        // A single-point segment cannot cross the circle. Infinity only reports that the point is
        // inside or on the circle.
        if (Double.isNaN(slope)) {
            if (Lines.inside(x1, y1, ctr1x, ctr1y, radius1)) {
                return Double.POSITIVE_INFINITY; // special case when inside
            }
            
            return Double.NaN;
        } else if (Double.isInfinite(slope)) {
            // vertical line x = x1, solve (x1 - ctrx)^2 + (y - ctry)^2 = r^2 for y
            // quadraticA = 1.0
            // quadraticB = -2.0*ctry
            // quadraticC = ctry^2 + (x1 - ctrx)^2 - r^2
            double quadraticAd = -2.0 * ctr1y;
            // Here A is 1, so the radical is B^2 - 4C and the roots are divided by 2. Example:
            // center 0,0, radius 5 and x1 = 3 give B = 0 and C = 0 + 9 - 25 = -16, so the radical
            // is 64 and the roots are y = 4 and -4.
            double ctry_sqrd = (ctr1y * ctr1y);
            double onep1 = ctry_sqrd;
            double twop1 = Math.pow(x1 - ctr1x, 2.0);
            double threep1 = radius1 * radius1;
            double twomult2 = (onep1 + twop1 - threep1) * 4.0;
            double quadraticRadical = (quadraticAd * quadraticAd) - twomult2;
            if (quadraticRadical > 0.0) {
                // two points lie on the line
                quadraticRadical = Math.sqrt(quadraticRadical);
                // placement turns roots that fall outside the segment into NaN.
                fy1 = Lines.placement(x1, (quadraticRadical - quadraticAd) / 2.0, x1, y1, x2, y2);
                fy2 = Lines.placement(x1, (-quadraticAd - quadraticRadical) / 2.0, x1, y1, x2, y2);
            } else if (Numbers.approximatelyEqual(0.0, quadraticRadical)) {
                // there is exactly one point that lies on the line
                fy1 = Lines.placement(x1, -quadraticAd / 2.0, x1, y1, x2, y2);
                fy2 = Double.NaN;
            } else {
                // the line is too far away
                fy1 = Double.NaN;
                fy2 = Double.NaN;
            }
        } else if (slope == 0.0) {
            // horizontal line y = y1, solve (x - ctrx)^2 + (y1 - ctry)^2 = r^2 for x
            // quadraticA = 1.0
            // quadraticB = -2.0*ctrx
            // quadraticC = ctrx^2 + (y1 - ctry)^2 - r^2
            double quadraticAd = -2.0 * ctr1x;
            double ctrx_sqrd = (ctr1x * ctr1x);
            double onep1 = ctrx_sqrd;
            double twop1 = Math.pow(y1 - ctr1y, 2.0);
            double threep1 = radius1 * radius1;
            double twomult2 = (onep1 + twop1 - threep1) * 4.0;
            double quadraticRadical = (quadraticAd * quadraticAd) - twomult2;
            if (quadraticRadical > 0.0) {
                // two points lie on the line
                quadraticRadical = Math.sqrt(quadraticRadical);
                fy1 = Lines.placement((quadraticRadical - quadraticAd) / 2.0, y1, x1, y1, x2, y2);
                fy2 = Lines.placement((-quadraticAd - quadraticRadical) / 2.0, y1, x1, y1, x2, y2);
            } else if (Numbers.approximatelyEqual(0.0, quadraticRadical)) {
                // there is exactly one point that lies on the line
                fy1 = Lines.placement(-quadraticAd / 2.0, y1, x1, y1, x2, y2);
                fy2 = Double.NaN;
            } else {
                // the line is too far away
                fy1 = Double.NaN;
                fy2 = Double.NaN;
            }
        } else {
            // substitute y = slope * x + y1int into (x - ctrx)^2 + (y - ctry)^2 = r^2
            // a = (slope * slope) + 1.0
            // b = (2.0 * y1int * slope) - (2.0 * ctr1x) - (2.0 * slope * ctr1y)
            // c = (y1int^2 - (2.0 * y1int * ctr1y) + (ctr1y^2) + (ctr1x^2) - (r^2))
            // x1 = (-b +- sqrt(b^2-4ac))/(2a)
            quadraticA = (slope * slope) + 1.0;
            quadraticB = (y1int * 2.0 * slope) - (2.0 * ctr1x) - (2.0 * slope * ctr1y);
            quadraticC = (y1int * y1int) - (2.0 * y1int * ctr1y) + (ctr1y * ctr1y)
                + (ctr1x * ctr1x) - (radius1 * radius1);
            double ax1;
            double ax2;
            if (quadraticA == 0.0) {
                if (quadraticB != 0.0) {
                    ax1 = -quadraticC / quadraticB;
                } else {
                    ax1 = Double.NaN;
                }
                ax2 = Double.NaN;
            } else {
                double quadraticR = ((quadraticB * quadraticB)
                        - (4.0 * quadraticA * quadraticC));
                double twoa = 2.0 * quadraticA;
                if (quadraticR > 0.0) {
                    // two points lie on the line
                    quadraticR = Math.sqrt(quadraticR);
                    ax1 = (quadraticR - quadraticB) / twoa;
                    ax2 = (-quadraticB - quadraticR) / twoa;
                    // Roots that are equal within rounding are a tangent and are kept as one
                    // point.
                    if (Numbers.approximatelyEqual(ax1, ax2)) {
                        ax2 = Double.NaN;
                    }
                } else if (Numbers.approximatelyEqual(0.0, quadraticR)) {
                    // there is exactly one point that lies on the line
                    ax1 = (-quadraticB) / twoa;
                    ax2 = Double.NaN;
                } else {
                    // the line is too far away
                    ax1 = Double.NaN;
                    ax2 = Double.NaN;
                }
            }
            // Keeps the invariant that a single root always sits in ax1.
            if (Double.isNaN(ax1) && !Double.isNaN(ax2)) {
                ax1 = ax2;
                ax2 = Double.NaN;
            }
            if (Double.isNaN(ax1)) {
                fy1 = Double.NaN;
                fy2 = Double.NaN;
            } else {
                fy1 = (Lines.placement(ax1, (slope * ax1) + y1int, x1, y1, x2, y2));
                if (Double.isNaN(ax2)) {
                    fy2 = Double.NaN;
                } else {
                    fy2 = (Lines.placement(ax2, (slope * ax2) + y1int, x1, y1, x2, y2));
                }
            }
        }
        // The same rule holds for placements: fy1 holds the only hit, and placements within
        // tolerance are merged. A root outside the segment leaves NaN.
        if (Double.isNaN(fy1) && !Double.isNaN(fy2)) {
            fy1 = fy2;
            fy2 = Double.NaN;
        } else if (Numbers.isFinite(fy1) && Numbers.isFinite(fy2)) {
            if (Numbers.approximatelyEqual(fy1, fy2)) {
                fy2 = Double.NaN;
            }
        }
        // No hit on the segment: the result is Infinity when x1,y1 is inside or on the circle, and
        // NaN otherwise.
        if (Double.isNaN(fy1)) {
            if (Lines.inside(x1, y1, ctr1x, ctr1y, radius1)) {
                return Double.POSITIVE_INFINITY;
            }
            return Double.NaN;
        }
        if (Double.isNaN(fy2)) {
            if (!Numbers.isFinite(threshold)) {
                return fy1;
            }
            return fy1 > threshold ? fy1 : Double.NaN;
        }
        // With two hits, the nearer one is returned unless a threshold is set; in that case the
        // result is the nearest hit above the threshold.
        double min = Math.min(fy1, fy2);
        double max = Math.max(fy1, fy2);
        if (!Numbers.isFinite(threshold)) {
            return min;
        }
        if (min > threshold) {
            return min;
        }
        if (max > threshold) {
            return max;
        }
        return Double.NaN;
        
    }
    
}
