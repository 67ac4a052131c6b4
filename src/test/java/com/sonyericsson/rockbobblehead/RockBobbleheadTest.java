/*
 * Runs the MIDlet through Host in the windowless MicroEmulator. Accelerometer readings are queued
 * into its input, and the tests observe the SpringWorld particles, the screen pixels and private
 * fields read by reflection. Each test starts the MIDlet with a locale, and quit ends it after
 * each test. Waits poll a condition until it holds or 15 seconds pass, rather than sleeping a
 * fixed time.
 */
package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator runs it. */
public class RockBobbleheadTest
{
    /**
     * FIGURE is the single colour that Graphics3D.drawCommandList fills every quad with.
     */
    private static final int BACKGROUND = 0xe0e0e0, RAIL = 0x606060, FIGURE = 0x806040;

    @After
    public void quit() throws Exception
    {
        // Host.quit also waits until the piped readings are used up, so that none reach the next
        // test's MIDlet.
        Host.quit();
    }

    private static int count(int[] screen, int color)
    {
        int n = 0;
        for (int i = 0; i < screen.length; i++)
            if (screen[i] == color)
                n++;
        return n;
    }

    /** Waits until the figure is drawn. */
    private static void waitForScene() throws Exception
    {
        Host.waitFor(new Host.Condition() {
            // The screen stays black until the host first paints it, so more than 1000 pixels of
            // the figure colour shows the scene has been drawn.
            public boolean holds() { return count(Host.screen(), FIGURE) > 1000; }
        });
    }

    @Test
    public void theFigureSwaysOnTheScene() throws Exception
    {
        Host.start("en-GB");
        waitForScene();
        int[] screen = Host.screen();
        assertEquals(BACKGROUND, screen[0]);
        // Index 319 * 240 is column 0 of the bottom row, row 319.
        assertEquals(RAIL, screen[319 * 240]);

        // the shaker is mirrored across x = 6 every second, and the head bobbles on spring 0
        SpringWorld world = SpringWorld.getInstance();
        float[] shaker = world.getParticles()[7].position;
        boolean left = false, right = false;
        int lowest = 4096, highest = 0;
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; )
          {
            left |= shaker[0] == 5.5f;
            right |= shaker[0] == 6.5f;
            // Adding 2048 before the modulo moves the wrap to the opposite side, so an angle
            // swaying around 0 does not jump: 4090 and 10 become 2042 and 2058.
            lowest = Math.min(lowest, (world.getSpringAngle(0) + 2048) % 4096);
            highest = Math.max(highest, (world.getSpringAngle(0) + 2048) % 4096);
            Thread.sleep(10);
          }
        assertTrue(left && right);
        // The head must sway over more than 20 of the 4096 units.
        assertTrue(highest - lowest > 20);
        // The first captured frame must differ from a later one.
        assertFalse(Arrays.equals(screen, Host.screen()));
    }

    @Test
    public void tiltingLeansTheFigureAndUpsideDownTurnsItsGravity() throws Exception
    {
        Host.start("en-GB");
        final Particle[] particles = SpringWorld.getInstance().getParticles();
        // still: calibrates, then a slow tilt, every reading still, turns gravity towards +x
        Host.read(0, 981, 8);
        // Each reading differs from the last by only about 50.
        int[][] tilt = {{-50, 970}, {-100, 960}, {-150, 950}, {-200, 940}, {-250, 925}};
        for (int i = 0; i < tilt.length; i++)
            Host.read(tilt[i][0], tilt[i][1], 1);
        // and the figure falls to the right
        Host.feedUntil(new int[] {-300, 910}, new Host.Condition() {
            // Particle 1 is the one the pause test calls the neck, and 6.5 lies half a unit right
            // of the shaker's centre.
            public boolean holds() { return particles[1].position[0] > 6.5f; }
        });
        // upside down, the arms hang above the shoulders
        Host.feedUntil(new int[] {0, -981}, new Host.Condition() {
            public boolean holds()
              {
                // Smaller y is higher on the screen.
                return particles[13].position[1] < particles[10].position[1]
                        && particles[15].position[1] < particles[11].position[1];
              }
        });
    }

    @Test
    public void shakingStartsTheDanceAndStillnessEndsIt() throws Exception
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes each printed line reach the buffer, and the stream is restored in
        // finally so later tests print as usual.
        System.setOut(new PrintStream(printed, true));
        try
          {
            Host.start("en-GB");
            final float[] shaker = SpringWorld.getInstance().getParticles()[7].position;
            Host.read(0, 981, 8);
            // strong shakes: the wider sway of state 1, then state 2 and the spin
            for (int i = 0; i < 18; i++)
              {
                // Alternating +300 and -300 makes every reading a large change from the one
                // before.
                Host.read(300, 981, 1);
                Host.read(-300, 981, 1);
              }
            Host.waitFor(new Host.Condition() {
                // The shaker's distance from x = 6 gives the dance state: 0.5 idle, 1 for state 1,
                // and 2 for state 2.
                public boolean holds() { return Math.abs(shaker[0] - 6) == 1; }
            });
            Host.waitFor(new Host.Condition() {
                public boolean holds()
                  {
                    return Math.abs(shaker[0] - 6) == 2 && Renderer.swinging;
                  }
            });
            // The host prints the lights call, so the test looks for its text in the captured
            // output.
            assertTrue(printed.toString().indexOf("DeviceControl.setLights(0, 100)") >= 0);

            // still again: the dance winds down and the spin swings back
            Host.feedUntil(new int[] {-300, 981}, new Host.Condition() {
                public boolean holds()
                  {
                    return Math.abs(shaker[0] - 6) == 0.5f && !Renderer.swinging;
                  }
            });
          }
        finally
          {
            System.setOut(out);
          }
    }

    @Test
    public void hidingOrPausingStopsTheGameUntilItIsShownOrStartedAgain() throws Exception
    {
        Host.start("en-GB");
        BobbleCanvas canvas = Host.canvas();
        final float[] neck = SpringWorld.getInstance().getParticles()[1].position;

        // the window's iconify: the game stops, and the sensor closes, so readings go nowhere
        Host.access().pauseApp();
        // Gives the pause time to take hold before motion is sampled.
        Thread.sleep(100);
        assertFalse(Host.moving());
        Host.read(-600, 800, 20);
        Thread.sleep(2000);
        // and its restore: the game goes on, and the sensor reads again
        Host.access().startApp();
        assertTrue(Host.moving());
        Thread.sleep(1500);
        // The readings queued during the pause must not have tilted the figure.
        assertTrue(neck[0] < 6.5f);
        Host.feedUntil(new int[] {-600, 800}, new Host.Condition() {
            public boolean holds() { return neck[0] > 6.5f; }
        });

        // another screen over the canvas
        Host.display().setCurrent(new Form("call"));
        // Host.moving sleeps half a second, so each poll samples the motion over that time.
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception { return !Host.moving(); }
        });
        Host.display().setCurrent(canvas);
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception { return Host.moving(); }
        });
    }

    @Test
    public void aPauseWhileLoadingIsAppliedWhenLoadingEnds() throws Exception
    {
        RockBobblehead midlet = Host.start("en-GB");
        // This second canvas has not been initialised. A pause before init leaves paused false,
        // and init applies it afterwards.
        BobbleCanvas loading = new BobbleCanvas(midlet);
        loading.pause();
        assertEquals(Boolean.FALSE, Host.field(loading, "paused"));
        loading.init(Host.display().getDisplay());
        assertEquals(Boolean.TRUE, Host.field(loading, "paused"));
    }

    @Test
    public void aGameStartedWhileLoadingListensToTheSensorOnceLoaded() throws Exception
    {
        RockBobblehead midlet = Host.start("en-GB");
        BobbleCanvas loading = new BobbleCanvas(midlet);
        // The game is started before init, and calibration shows that the sensor was hooked up
        // once loading ended.
        loading.startGame();
        Thread.sleep(100);
        loading.init(Host.display().getDisplay());
        final Object engine = Host.field(loading, "motion");
        try
          {
            Host.feedUntil(new int[] {0, 981}, new Host.Condition() {
                public boolean holds() throws Exception
                  {
                    return Boolean.TRUE.equals(Host.field(engine, "calibrated"));
                  }
            });
          }
        finally
          {
            // Stops this extra canvas so that it does not keep running beside the MIDlet's own.
            loading.stop();
          }
    }

    @Test
    public void theRightSoftKeyEndsTheMIDlet() throws Exception
    {
        final RockBobblehead midlet = Host.start("en-GB");
        Host.display().keyPressed(-7);
        Host.waitFor(new Host.Condition() {
            // The host has moved on from this MIDlet.
            public boolean holds() { return MIDletBridge.getCurrentMIDlet() != midlet; }
        });
        Thread.sleep(100);
        // Once the MIDlet has ended, the physics no longer runs.
        assertFalse(Host.moving());
    }

    /** The bottom right corner of the screen with this label over the rail. */
    private static int[] labelArea(String label)
    {
        // Draws the expected label with the same colour, font and right-bottom anchor at (237,
        // 316) over the rail colour. It then takes the 120 x 30 corner that starts at (120, 290).
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(RAIL);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(label, 237, 316, Graphics.RIGHT | Graphics.BOTTOM);
        int[] area = new int[120 * 30];
        image.getRGB(area, 0, 120, 120, 290, 120, 30);
        return area;
    }

    private static int[] labelArea(int[] screen)
    {
        int[] area = new int[120 * 30];
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 120; x++)
                area[y * 120 + x] = 0xff000000 | screen[(290 + y) * 240 + 120 + x];
        return area;
    }

    @Test
    public void theExitLabelIsInThePhonesLanguage() throws Exception
    {
        Host.start("de-DE");
        waitForScene();
        assertArrayEquals(labelArea("Beenden"), labelArea(Host.screen()));
        // Makes sure the comparison can tell the two labels apart.
        assertFalse(Arrays.equals(labelArea("Exit"), labelArea(Host.screen())));
    }

    @Test
    public void theLocaleFallsBackToItsLanguageThenToEnglish() throws Exception
    {
        Host.start("en-GB");
        BobbleCanvas canvas = Host.canvas();
        String[][] cases = {
            {"zh-HK", "\u7d50\u675f"},  // the exact tag before another of the same language
            {"it", "Esci"},             // a bare language
            {"es-MX", "Salir"},         // the same language
            {"pt-BR", "Exit"}};
        // The label table is read once, and each case indexes it with the canvas's current
        // localeIndex.
        String[] labels = (String[])Host.field(canvas, "exitLabels");
        for (int i = 0; i < cases.length; i++)
          {
            // a resume reads the locale again
            System.setProperty("microedition.locale", cases[i][0]);
            Host.access().pauseApp();
            Host.access().startApp();
            // The locale tag is the failure message, so a failure names the case.
            assertEquals(cases[i][0], cases[i][1],
                    labels[((Integer)Host.field(canvas, "localeIndex")).intValue()]);
          }
    }
}
