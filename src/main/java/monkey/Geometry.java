package monkey;

/**
 * Geometric toolbox.
 * 
 * 
 * 2D math library that provides the necessary routines to perform typical geometric operations.
 */
public class Geometry extends FixedMath {

    public static int sideState = -1;
    protected int cachedIndex = -1;
    protected int pivot;
    protected int scratch;

    public static final int dot(final Point point1, final Point point2) {
        return mul(point1.x, point2.x) + mul(point1.y, point2.y);
    }

    /**
     * Shared output of normalize, scale, add, subtract, distance and perpendicular; each call
     * overwrites it, so copy a result out before calling another of them.
     */
    private static Point scratchResult = new Point();

    public static final Point normalize(final Point vector) {
        final int len = length(vector);

        // A zero vector normalizes to (0, 0) rather than dividing by a zero length.
        if (len == 0) {
            scratchResult.x = 0;
            scratchResult.y = 0;
        } else {
            // scale x and y by 1/length
            scratchResult.x = div(vector.x, len);
            scratchResult.y = div(vector.y, len);
        }

        return scratchResult;
    }

    public static final int squaredLength(final Point vector) {
        // Components beyond this bound would overflow when squared, so the result saturates to
        // 0x7fffffff instead.
        if (Math.abs(vector.x) > 0x2d4000 || Math.abs(vector.y) > 0x2d4000) {
            return 0x7fffffff;
        }

        status = 0;

        final int squareX = mul(vector.x, vector.x);
        final int squareY = mul(vector.y, vector.y);

        // A status of 2 left by mul, or a sum that wrapped negative, is treated as overflow and
        // saturates to 0x7fffffff.
        if (status != 2 && squareY + squareX >= 0) {
            return squareY + squareX;
        }

        return 0x7fffffff;
    }

    protected int rangeX;
    protected int rangeY;
    protected Point workA;
    protected Point workB;
    protected Point workC;
    protected Point workD;
    protected int counter;
    public Point result;
    protected Point workE;
    protected Point workF;
    protected Point workG;

    public static Point[] points;
    public static int[] pointTags;
    protected static int[] pointSpare;
    public static Point[] vertices;
    protected static boolean[] pointFlags;
    protected static int[][] grid;
    public static int[] indexList;
    protected static Point origin;
    protected static int minCount;
    protected static int maxCount;
    protected static Point scratchVec = new Point();
    protected static int lastLength;


    // calculate the (fixed) length of a Vector2D given in fixed format
    public static final int length(final Point vector) {
        status = 0;

        // Oversized components, or any nonzero status after the multiply and square root, report
        // the length as 0x7fffffff; the value is also kept in lastLength.
        if (Math.abs(vector.x) > 2965504 || Math.abs(vector.y) > 2965504) {
            lastLength = 0x7fffffff;
        } else {
            lastLength = sqrt(mul(vector.x, vector.x) + mul(vector.y, vector.y));
            if (status != 0) {
                lastLength = 0x7fffffff;
            }
        }

        return lastLength;
    }

    /**
     * Returns the distance between two points.
     * 
     * @param point1
     *            The first point
     * @param point2
     *            The second point
     * @return Fixed point distance between the two points
     */
    public static final int distance(final Point point1, final Point point2) {

        // Builds the difference in the shared scratch vector, which length reads straight away.
        scratchResult.x = point1.x - point2.x;
        scratchResult.y = point1.y - point2.y;
        // calculate the vector length which is the distance
        return length(scratchResult);
    }

    /**
     * Scales a vector by a fixed point factor.
     * 
     * @param point
     *            Vector to scale
     * @param factor
     *            Fixed point scale factor
     * @return The scaled vector. Attention: the result is a shared scratch vector, not a new instance,
     * so its values are overwritten by the next operation.
     */
    public static final Point scale(final Point point, final int factor) {
        scratchResult.x = mul(point.x, factor);
        scratchResult.y = mul(point.y, factor);

        return scratchResult;
    }

    /**
     * Translates a given point. Returning point1 + point2.
     * 
     * @param point1
     *            Vector to translate. fixed format
     * @param point2
     *            This vector determines the translation. fixed format
     * @return The vector that results from adding vector2 to vector1. Attention:
     * the result is a shared scratch vector, not a new instance,
     * so its values are overwritten by the next operation.
     */
    public static final Point add(final Point point1, final Point point2) {
        scratchResult.x = point1.x + point2.x;
        scratchResult.y = point1.y + point2.y;

        return scratchResult;
    }

    /**
     * Returns vector1-vector2
     * 
     * @param point1
     *            Vector to subtract from
     * @param point2
     *            Vector to subtract
     * @return Point1 - Point2
     */
    public static final Point subtract(final Point point1, final Point point2) {
        scratchResult.x = point1.x - point2.x;
        scratchResult.y = point1.y - point2.y;

        return scratchResult;
    }

    /**
     * A range of 0x7fffffff means unlimited range and always matches; otherwise squared values are
     * compared, so no square root is taken.
     */
    public static final boolean withinRange(final Point point1, final Point point2, final int range) {
        if (range >= 0x7fffffff) {
            return true;
        }

        status = 0;
        if (squaredLength(subtract(point1, point2)) < mul(range, range)) {
            return true;
        }

        return false;
    }

    public static final boolean withinLength(final Point point, final int limit) {
        if (squaredLength(point) < mul(limit, limit)) return true;

        return false;
    }

    private static int squaredDistance(final Point point1, final Point point2) {
        final int distanceX = point1.x - point2.x;
        final int distanceY = point1.y - point2.y;

        return mul(distanceX, distanceX) + mul(distanceY, distanceY);
    }

    /**
     * Assumes maximum is not negative; clamps value into [-maximum, maximum].
     */
    public static final int clampAbs(int value, final int maximum) {
        if (value > maximum) {
            value = maximum;
        } else if (value < -maximum) {
            value = -maximum;
        }

        return value;
    }

    public static final int clamp(final int minimum, int value, final int maximum) {
        if (value > maximum) {
            value = maximum;
        } else if (value < minimum) {
            value = minimum;
        }

        return value;
    }

    public static final boolean insideRect(final Point point, final Point origin, final int width, final int height) {
        if (Geometry.outcode(point, origin, width, height) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Bits: 8 left, 4 right, 1 above (smaller y), 2 below; 0 means inside, edges included. A point
     * left of and above the rectangle gives 9.
     */
    public static final int outcode(final Point point, final Point position, final int width, final int height) {
        int code = 0;
        if (point.x < position.x) {
            code |= 8;
        } else if (point.x > position.x + width) {
            code |= 4;
        }
        if (point.y < position.y) {
            code |= 1;
        } else if (point.y > position.y + height) {
            code |= 2;
        }

        return code;
    }

    /**
     * points and pointTags are parallel arrays indexed the same way.
     */
    public static final void setPoint(final int index, final Point point, final int tag) {
        points[index] = point;
        pointTags[index] = tag;
    }

    /**
     * Squared distance from origin to the segment points[index]..points[index + 1], so index + 1
     * must be a valid index.
     */
    public static final int segmentDepth(final int index) {
        final Point start = points[index + 0];
        final Point end = points[index + 1];
        final Point origin = Geometry.origin;

        status = 0;
        
        // Copied out because normalize on the next line overwrites the shared scratch result.
        subtract(origin, start).copyTo(scratchVec);

        final Point direction = normalize(subtract(end, start));
        // lambda is the projection of origin onto the unit direction; at or below 0 the start is
        // nearest, past the segment length (squared values compared) or on overflow status the end
        // is nearest.
        final int lambda = dot(scratchVec, direction);

        // find the point of the segment closest to the origin
        if (lambda <= 0) {
            start.copyTo(scratchVec);
        } else if (mul(lambda, lambda) >= squaredDistance(start, end) || status == 2) {
            end.copyTo(scratchVec);
        } else {
            direction.copyTo(scratchVec);
            scale(scratchVec, lambda).copyTo(scratchVec);
            add(scratchVec, start).copyTo(scratchVec);
        }
        
            
        // subtract returns the shared scratch vector, read at once by squaredLength.
        return squaredLength(subtract(origin, scratchVec));
    }

    /**
     * Returns scratchVec, which later segment calls and lineIntersection overwrite; sideState
     * records which case was taken.
     */
    public static final Point segmentClosestPoint(final int index) {
        final Point start = points[index + 0];
        final Point end = points[index + 1];
        final Point origin = Geometry.origin;

        subtract(origin, start).copyTo(scratchVec);

        // Copied because scale and add below write into the shared scratch vector that normalize
        // returns.
        final Point direction = normalize(subtract(end, start)).copy();
        final int lambda = dot(scratchVec, direction);

        // sideState: 0 = clamped to start, 1 = clamped to end, 2 = inside the segment
        final Point closestPoint;
        if (lambda <= 0) {
            sideState = 0;
            closestPoint = start;
        } else if (mul(lambda, lambda) >= squaredDistance(start, end)) {
            sideState = 1;
            closestPoint = end;
        } else {
            sideState = 2;
            closestPoint = add(scale(direction, lambda), start);
        }
        
        closestPoint.copyTo(scratchVec);
        return scratchVec;
    }
    
    public static final Point segmentNormal(final int index) {
        final Point pointA = points[index + 0];
        final Point pointB = points[index + 1];
        
        return perpendicular( pointA, pointB );
    }

    /**
     * Direction point1 to point2 turned a quarter turn, (dy, -dx), then scaled to unit length:
     * (0,0) to (1,0) gives (0, -1).
     */
    public static final Point perpendicular(final Point point1, final Point point2) {
        scratchResult.x = point2.y - point1.y;
        scratchResult.y = point1.x - point2.x;
        
        final int len = length(scratchResult);

        // Coinciding points give the zero vector, as in normalize, rather than dividing by zero.
        if (len != 0) {
            scratchResult.x = div(scratchResult.x, len);
            scratchResult.y = div(scratchResult.y, len);
        }

        return scratchResult;
    }

    /**
     * First slot whose tag matches, or -1 when none does.
     */
    public static final int indexOfPoint(final int pointTag) {
        for (int i = 0; i < pointTags.length; i++) {
            if (pointTags[i] == pointTag) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Intersection of the two infinite lines; parallel lines give a zero denominator and null. The
     * result lives in scratchVec.
     */
    public static final Point lineIntersection(final Point point1, final Point point2, final Point point3, final Point point4) {
        final int numerator = mul(point1.y - point3.y, point4.x - point3.x) - mul(point1.x - point3.x, point4.y - point3.y);
        final int denominator = mul(point2.x - point1.x, point4.y - point3.y) - mul(point2.y - point1.y, point4.x - point3.x);
        
        if (denominator == 0) {
            return null;
        }

        // ratio is the position along point1 to point2 and is not clamped, so the point may lie
        // beyond either segment.
        final int ratio = div(numerator, denominator);
        
        Point intersectionPoint = scratchVec;
        intersectionPoint.x = point1.x + mul(ratio, point2.x - point1.x);
        intersectionPoint.y = point1.y + mul(ratio, point2.y - point1.y);

        return intersectionPoint;
    }

    /**
     * True only when every bit of flags is set in value; flags of 0 always match.
     */
    public static final boolean hasFlags(final int value, final int flags) {
        if ((value & flags) == flags) {
            return true;
        }
        return false;
    }
}
