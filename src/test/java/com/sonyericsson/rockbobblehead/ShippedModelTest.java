package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The figure in /character2.data, as BobbleCanvas.init loads it. */
public class ShippedModelTest
{
    private SpringWorld world;

    @Before
    public void load()
    {
        world = SpringWorld.getInstance();
        world.load(MathUtil.readResource("/character2.data", getClass()));
    }

    @Test
    public void everyBoneGetsASpriteCommandList() throws Exception
    {
        Renderer renderer = new Renderer(240, 320, new RockEngine());
        renderer.loadModel("/Elvis06.bmp");
        int[][] lists = (int[][])Host.field(renderer, "commandData");
        assertEquals(world.getSpringTotal(), lists.length);

        // the torso: 28 x 64 at (70, 0) in the texture, its origin at (14, 60)
        assertArrayEquals(new int[] {0xFE000001, 0x04013210,
            14, 4, -10, -14, 4, -10, -14, -60, -10, 14, -60, -10,
            0, 0, 4096,
            70, 0, 98, 0, 98, 64, 70, 64,
            Integer.MIN_VALUE}, lists[4]);

        // the right thigh is mirrored: the same quad, its texture read right to left
        int[] thigh = lists[5];
        assertEquals(8, thigh[2]);
        assertEquals(-8, thigh[5]);
        assertEquals(56, thigh[17]);
        assertEquals(40, thigh[19]);
    }

    @Test
    public void theFigureStaysUprightOnTheScreenIdleAndShaken()
    {
        RockEngine engine = new RockEngine();
        Particle[] particles = world.getParticles();
        for (int frame = 0; frame < 6000; frame++)
          {
            // a reading every 50 ms; shaken hard through the second minute
            if (frame % 5 == 0 || frame % 5 == 2)
                RockEngineTest.read(engine, frame < 3000 ? 0 : frame % 5 == 0 ? -400 : 400, 981, 1);
            engine.setLastFrameTime(System.currentTimeMillis() - 20);
            engine.update();
            for (int i = 0; i < particles.length; i++)
              {
                float x = particles[i].position[0] * 20, y = 67 + particles[i].position[1] * 20;
                assertTrue("particle " + i + " at frame " + frame,
                        x >= 0 && x < 240 && y >= 0 && y < 320);
              }
            // the head stays above the neck
            assertTrue(particles[2].position[1] < particles[1].position[1]);
          }
        assertEquals(2, engine.getState());
    }
}
