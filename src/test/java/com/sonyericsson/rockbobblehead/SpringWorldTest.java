/*
 * Builds model text line by line and loads it into the SpringWorld instance. The tests check how
 * particle, spring and composite records are parsed and cross-linked, what survives a bad token,
 * and that a missing resource changes nothing. Each test loads over whatever the instance held
 * before.
 */
package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import org.junit.Test;

public class SpringWorldTest
{
    /** Joins the lines as the model format wants them, each ending with its line break. */
    static byte[] model(String... lines)
    {
        // Ends each line with "\r\n", and getBytes uses the platform's default charset.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            text.append(lines[i]).append("\r\n");
        return text.toString().getBytes();
    }

    /**
     * A comment line, a blank line and leading spaces sit between the two records, and load must
     * skip all of them.
     */
    private static final String[] TWO_PARTICLES = {
        "=particle=", "1.5,10,20,true;",
        "# comments and blank lines between records are skipped", "",
        "  =particle=", "2,13,24,false;" };

    private static String[] with(String... more)
    {
        // The two particles come first, so later records can refer to particle indexes 0 and 1.
        String[] lines = new String[TWO_PARTICLES.length + more.length];
        System.arraycopy(TWO_PARTICLES, 0, lines, 0, TWO_PARTICLES.length);
        System.arraycopy(more, 0, lines, TWO_PARTICLES.length, more.length);
        return lines;
    }

    @Test
    public void loadBuildsParticlesSpringsLinksAndComposites()
    {
        SpringWorld world = SpringWorld.getInstance();
        world.load(model(with(
                "=particle=", "1,10,24,false;",
                "=spring=", "0,1,2.5,0.5,5,true,0.1;", "8,16,-20,30,4,26;",
                "=composite=", "0,1,2,0;")));

        assertEquals(3, world.getParticleTotal());
        assertEquals(1, world.getSpringTotal());
        assertEquals(1, world.getBoneCount());
        assertEquals(1, world.getCompositeTotal());

        Particle first = world.getParticles()[0];
        assertEquals(1.5f, first.mass, 0);
        assertEquals(10f, first.position[0], 0);
        assertEquals(20f, first.position[1], 0);
        assertTrue(first.pinned);
        assertFalse(world.getParticles()[1].pinned);

        Spring spring = world.getSprings()[0];
        assertSame(first, spring.first);
        assertSame(world.getParticles()[1], spring.second);
        assertEquals(2.5f, spring.stiffness, 0);
        assertEquals(0.5f, spring.damping, 0);
        assertEquals(5f, spring.restLength, 0);
        assertTrue(spring.active);
        assertEquals(0.1f, spring.deadZone, 0);
        assertArrayEquals(new short[] {8, 16, -20, 30, 4, 26}, world.getSpringLinks(0));
        // 5 is both the rest length and the distance from (10, 20) to (13, 24), whose delta is (3,
        // 4).
        assertEquals(5f, world.getSpringLength(0), 0);
        // The spring's start is the first particle's own position array, not a copy.
        assertSame(first.position, world.getSpringStart(0));

        Triangle body = world.getComposites()[0];
        assertSame(world.getParticles()[2], body.pointC);
        // Loading a composite marks its particles as constrained and links them back to it.
        assertSame(body, first.composite);
        assertTrue(first.constrained);
    }

    @Test
    public void loadStopsAtABadTokenAndKeepsWhatItBuilt()
    {
        SpringWorld world = SpringWorld.getInstance();

        // the last token lacks its ';'
        world.load(model(with("=particle=", "1,10,24,false")));
        // The total counts all three records, but parsing stopped before the third particle was
        // built, so its slot stays null.
        assertEquals(3, world.getParticleTotal());
        assertNotNull(world.getParticles()[1]);
        assertNull(world.getParticles()[2]);

        // an empty token
        world.load(model(with("=particle=", "1,,24,false;")));
        assertNotNull(world.getParticles()[1]);
        assertNull(world.getParticles()[2]);

        // a fifth composite token
        world.load(model(with("=spring=", "0,1,1,0,1,false,0;", "=composite=", "0,1,0,0,0;")));
        assertNotNull(world.getSprings()[0]);
        assertNull(world.getComposites()[0]);
        // and the reset passes over what it did not build
        world.update();
    }

    @Test
    public void aMissingResourceLeavesTheWorldAsItWas()
    {
        SpringWorld world = SpringWorld.getInstance();
        world.load(model(TWO_PARTICLES));
        Particle[] before = world.getParticles();

        // readResource is given a path that does not exist. The particle array and total must stay
        // those of the earlier load.
        world.load(MathUtil.readResource("/no-such-model.data", getClass()));
        assertSame(before, world.getParticles());
        assertEquals(2, world.getParticleTotal());
    }
}
