/*
 * Checks the geometry that the physics builds on: MathUtil.atan2, a Spring's length, direction and
 * angle, and how a Triangle turns with its spring. Particles come from at, and each spring takes
 * its angle from the delta between its ends. The triangle test drives Triangle the way a frame
 * would: move an end, refresh the spring, then update the body's points.
 */
package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeometryTest
{
    private static Particle at(float x, float y)
    {
        return new Particle(1, x, y, false);
    }

    @Test
    public void atan2IsShiftedByPiInEveryQuadrant()
    {
        // Each expected value is the usual atan2(y, x) plus π: atan2(1, -1) is 3π/4, giving 7π/4,
        // and atan2(-1, 1) is -π/4, giving 3π/4.
        assertEquals(5 * Math.PI / 4, MathUtil.atan2(1, 1), 1e-6);
        assertEquals(Math.PI, MathUtil.atan2(0, 1), 1e-6);
        assertEquals(7 * Math.PI / 4, MathUtil.atan2(1, -1), 1e-6);
        assertEquals(3 * Math.PI / 4, MathUtil.atan2(-1, 1), 1e-6);
        // Math.atan2 gives 0 at the origin, but this one gives NaN.
        assertTrue(Float.isNaN(MathUtil.atan2(0, 0)));
    }

    @Test
    public void springMeasuresFromSecondToFirst()
    {
        // The delta runs from second to first, here (3, 4), so the length is 5 and the direction
        // is (3/5, 4/5).
        Spring spring = new Spring(at(3, 4), at(0, 0), 1, 0, 5, true, 0);
        assertEquals(5f, spring.length, 0);
        assertEquals(0.6f, spring.dirX, 1e-6);
        assertEquals(0.8f, spring.dirY, 1e-6);

        // 4096 units a turn, from the shifted atan2 of (delta x, delta y)
        assertEquals(2048, new Spring(at(0, 1), at(0, 0), 1, 0, 1, true, 0).angleUnits);
        // A delta of (0, 1) gives atan2(0, 1) = π, half of 4096, and (1, 0) gives π/2 + π, three
        // quarters, or 3072.
        assertEquals(3072, new Spring(at(1, 0), at(0, 0), 1, 0, 1, true, 0).angleUnits);

        // an inactive spring keeps angle 0
        assertEquals(0, new Spring(at(1, 0), at(0, 0), 1, 0, 1, false, 0).angleUnits);

        // coinciding ends have no direction
        Spring collapsed = new Spring(at(2, 2), at(2, 2), 1, 0, 1, false, 0);
        // With length 0 the direction is 0 / 0.
        assertTrue(Float.isNaN(collapsed.dirX));
    }

    @Test
    public void triangleBlendsFromItsRestAngleToItsSpring()
    {
        Particle a = at(0, 0), b = at(1, 0), c = at(0, 1);
        // pointing up at rest: no turn
        Particle tip = at(0, 0), base = at(0, 1);
        Spring spring = new Spring(tip, base, 1, 0, 1, true, 0);
        Triangle body = new Triangle(a, b, c, spring);

        // now pointing right: a quarter turn
        tip.position[0] = 1;
        tip.position[1] = 1;
        // The test moves the tip by hand, so the delta must be refreshed before the angle is read
        // from it.
        spring.updateDelta();
        spring.updateAngle();

        body.lockRotation();
        body.updatePoints(0, true);
        // Points move on a straight line a tenth of the way per update, not on an arc: b goes from
        // (1, 0) towards (0, 1) about a, reaching (0.9, 0.1).
        assertEquals(0.9f, b.position[0], 1e-4);
        assertEquals(0.1f, b.position[1], 1e-4);
        for (int i = 0; i < 9; i++)
            body.updatePoints(0, true);
        assertEquals(0f, b.position[0], 1e-4);
        assertEquals(1f, b.position[1], 1e-4);
        assertEquals(-1f, c.position[0], 1e-4);

        // unrotated updates step from the spring angle back to rest, and snap on the tenth
        body.beginRotation();
        body.updatePoints(0, false);
        assertEquals(0.1f, b.position[0], 1e-4);
        assertEquals(0.9f, b.position[1], 1e-4);
        for (int i = 0; i < 9; i++)
            body.updatePoints(0, false);
        // A tolerance of 0: the points land exactly back on (1, 0).
        assertEquals(1f, b.position[0], 0);
        assertEquals(0f, b.position[1], 0);
    }
}
