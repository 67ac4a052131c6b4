package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import javax.microedition.sensor.Data;

import org.junit.Before;
import org.junit.Test;

public class RockEngineTest
{
    private SpringWorld world;
    private Particle[] particles;
    private RockEngine engine;

    /**
     * A free particle and a pinned one under the floor, a rigid body across it, and the shaker at
     * index 7. Spring 0 pulls a free particle; the others join two pinned particles and do nothing.
     */
    @Before
    public void loadModel()
    {
        String[] lines = new String[8 * 2 + 14 * 3 + 2];
        String[] particleLines = {
            "1,6,11,false;", "1,5,10.4,false;", "1,6,10.1,false;", "1,5,9,false;",
            "1,2,2,true;", "1,3,11,true;", "1,9,5,false;", "1,4,5,true;" };
        int n = 0;
        for (int i = 0; i < particleLines.length; i++)
          {
            lines[n++] = "=particle=";
            lines[n++] = particleLines[i];
          }
        for (int i = 0; i < 14; i++)
          {
            lines[n++] = "=spring=";
            lines[n++] = i == 0 ? "6,4,10,0,1,false,0;" : "4,5,1,0,1,false,0;";
            lines[n++] = "0,0,0,0,0,0;";
          }
        lines[n++] = "=composite=";
        lines[n++] = "1,2,3,1;";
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
        assertEquals(11f, particles[5].position[1], 0);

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

    /** Hands the engine this reading, as the canvas's sensor listener gets it. */
    static void read(RockEngine engine, int x, int y, int times)
    {
        for (int i = 0; i < times; i++)
            engine.dataReceived(null, new Data[] {new Data(new int[] {x}), new Data(new int[] {y})},
                    false);
    }

    private void read(int x, int y, int times)
    {
        read(engine, x, y, times);
    }

    private void assertForce(float x, float y, Particle particle)
    {
        assertEquals(x, particle.force[0], 1e-3);
        assertEquals(y, particle.force[1], 1e-3);
    }

    @Test
    public void stillReadingsCalibrateThenSetGravityAndMovingOnesPush()
    {
        // the first reading moves from 0; four still ones are not yet enough
        read(-200, 900, 5);
        step(20);
        assertForce(0, 9.81f, particles[0]);

        // the fifth calibrates; the next still reading sets gravity, topped up to its full length
        read(-200, 900, 2);
        step(20);
        assertForce(2, 9.5905f, particles[0]);

        // a moving reading pushes by a fifth of the change from the last still one, for one frame
        read(300, 950, 1);
        step(20);
        assertForce(102, 19.5905f, particles[0]);
        step(20);
        assertForce(2, 9.5905f, particles[0]);
        assertEquals(0, engine.getState());
    }

    @Test
    public void upsideDownGravityPointsUpAndLetsTheHeadSpringGo()
    {
        read(0, -981, 6);
        step(20);
        assertTrue(particles[6].force[1] != 9.81f);
        read(0, -981, 1);
        step(20);
        assertForce(0, -9.81f, particles[0]);
        assertForce(0, -9.81f, particles[6]);
    }

    @Test
    public void strongShakesStartTheDanceAndStillnessWindsItDown()
    {
        float[] shaker = particles[7].position;
        read(0, 981, 7);
        assertEquals(0.5f, Math.abs(shaker[0] - 6), 1e-6);

        read(600, 981, 1);
        assertEquals(1, engine.getState());
        assertEquals(120, engine.getShakeTimer());
        assertEquals(1f, Math.abs(shaker[0] - 6), 1e-6);
        for (int i = 0; i < 15; i++)
          {
            read(0, 981, 1);
            read(600, 981, 1);
          }
        assertEquals(1020, engine.getShakeTimer());
        assertEquals(2, engine.getState());
        assertEquals(2f, Math.abs(shaker[0] - 6), 1e-6);

        // while it moves the timer holds; six still readings later it counts down 5 a frame
        step(20);
        assertEquals(1020, engine.getShakeTimer());
        read(600, 981, 6);
        for (int i = 0; i < 4; i++)
            step(20);
        assertEquals(2, engine.getState());
        step(20);
        assertEquals(995, engine.getShakeTimer());
        assertEquals(1, engine.getState());
        assertEquals(1f, Math.abs(shaker[0] - 6), 1e-6);
        for (int i = 0; i < 199; i++)
            step(20);
        assertEquals(0, engine.getShakeTimer());
        assertEquals(0, engine.getState());
        assertEquals(0.5f, Math.abs(shaker[0] - 6), 1e-6);
    }
}
