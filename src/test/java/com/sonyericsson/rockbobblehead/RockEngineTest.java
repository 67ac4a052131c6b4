package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RockEngineTest
{
    private SpringWorld world;
    private Particle[] particles;
    private RockEngine engine;

    /**
     * A free particle and a pinned one under the floor, a rigid body across it, and the shaker at
     * index 7. The fourteen springs that the engine walks join two pinned particles and do nothing.
     */
    @Before
    public void loadModel()
    {
        String[] lines = new String[8 * 2 + 14 * 3 + 2];
        String[] particleLines = {
            "1,6,11,false;", "1,5,10.4,false;", "1,6,10.1,false;", "1,5,9,false;",
            "1,2,2,true;", "1,3,2,true;", "1,9,11,true;", "1,4,5,true;" };
        int n = 0;
        for (int i = 0; i < particleLines.length; i++)
          {
            lines[n++] = "=particle=";
            lines[n++] = particleLines[i];
          }
        for (int i = 0; i < 14; i++)
          {
            lines[n++] = "=spring=";
            lines[n++] = "4,5,1,0,1,false,0;";
            lines[n++] = "0,0,0,0,0,0;";
          }
        lines[n++] = "=composite=";
        lines[n++] = "1,2,3,0;";
        world = SpringWorld.getInstance();
        world.load(SpringWorldTest.model(lines));
        particles = world.getParticles();
        engine = new RockEngine();
    }

    private void step(int millis)
    {
        engine.setLastFrameTime(System.currentTimeMillis() - millis);
        engine.update();
    }

    @Test
    public void theFloorStopsFreeParticlesAndLiftsRigidBodies()
    {
        step(20);
        assertEquals(10f, particles[0].position[1], 0);
        // pinned particles stay where they are
        assertEquals(11f, particles[6].position[1], 0);

        // the deepest corner is lifted onto the floor, and the body keeps its shape
        Particle a = particles[1], b = particles[2], c = particles[3];
        float deepest = Math.max(a.position[1], Math.max(b.position[1], c.position[1]));
        assertEquals(10f, deepest, 1e-4);
        assertEquals(1f, b.position[0] - a.position[0], 1e-4);
        assertEquals(-0.3f, b.position[1] - a.position[1], 1e-4);
        assertEquals(-1.4f, c.position[1] - a.position[1], 1e-4);
    }

    @Test
    public void aNaNPositionResetsTheModelWithinASecond()
    {
        step(20);
        particles[0].position[0] = Float.NaN;
        step(20);
        assertTrue(Float.isNaN(particles[0].position[0]));

        step(1000);
        assertEquals(6f, particles[0].position[0], 1e-4);
        assertEquals(0, engine.getState());
    }
}
