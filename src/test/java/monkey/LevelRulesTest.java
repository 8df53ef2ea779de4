/*
 * Checks two level rules without the emulator: a part count and size sum read from a packed grid
 * cell, and the zero normal of two coinciding points.
 */
package monkey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelRulesTest {
    @Test
    public void aThirdPartOf128OrMoreCountsAsThreePartsAndCoincidingPointsHaveAZeroNormal() {
        // Part sizes 5, 2 and 200: part 1 in bits 8 to 15, part 2 in the top byte.
        Geometry.grid = new int[][] {{0, 5, 0, 0, 200 << 24 | 2 << 8}};
        assertEquals(3, Racer.countParts(0));
        // The sum covers all three parts: 5 + 2 + 200 = 207.
        assertEquals(207, new Racer().sumPartSizes(0));

        Point p = Point.create(10 << 12, 20 << 12, false);
        Point normal = Geometry.perpendicular(p, p);
        assertEquals(0, normal.x);
        assertEquals(0, normal.y);
    }
}
