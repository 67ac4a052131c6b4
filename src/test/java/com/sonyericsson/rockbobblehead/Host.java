package com.sonyericsson.rockbobblehead;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;

/**
 * Starts the MIDlet in MicroEmulator's windowless host, as the README's start command does in
 * its window. The MIDlet's classes come from the plain class path, where no host answers
 * microedition.locale, so the test gives it as a phone does.
 */
final class Host
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    private static PipedInputStream accelerometer;
    private static PipedOutputStream readings;

    static RockBobblehead start(String locale) throws Exception
    {
        if (readings == null)
          {
            // the accelerometer reads standard input, which the test's JVM keeps for its runner
            readings = new PipedOutputStream();
            accelerometer = new PipedInputStream(readings, 4096);
            System.setIn(accelerometer);
          }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", locale);
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                RockBobblehead.class.getName()});
        waitFor(new Condition() {
            public boolean holds() { return display().getCurrent() instanceof BobbleCanvas; }
        });
        return (RockBobblehead)MIDletBridge.getCurrentMIDlet();
    }

    static MIDletAccess access()
    {
        return MIDletBridge.getMIDletAccess();
    }

    static DisplayAccess display()
    {
        return access().getDisplayAccess();
    }

    static BobbleCanvas canvas()
    {
        Displayable current = display().getCurrent();
        return current instanceof BobbleCanvas ? (BobbleCanvas)current : null;
    }

    /** The screen as 240 x 320 RGB values, black until the host first paints it. */
    static int[] screen()
    {
        int[] pixels = new int[240 * 320];
        MutableImage image = ((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        if (image != null)
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    static void waitFor(Condition condition) throws Exception
    {
        feedUntil(null, condition);
    }

    /** Queues readings for the accelerometer, which hands on one every 50 ms. */
    static void read(int x, int y, int times) throws IOException
    {
        for (int i = 0; i < times; i++)
            readings.write((x + "," + y + "\n").getBytes());
        readings.flush();
    }

    /** Keeps reading this, a little slower than it is handed on, until the condition holds. */
    static void feedUntil(int[] reading, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds())
          {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (reading != null)
                read(reading[0], reading[1], 1);
            Thread.sleep(60);
          }
    }

    /** Whether the head moves in the next half second. */
    static boolean moving() throws Exception
    {
        float[] head = SpringWorld.getInstance().getParticles()[2].position;
        float x = head[0], y = head[1];
        Thread.sleep(500);
        return head[0] != x || head[1] != y;
    }

    static Object field(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void quit() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof RockBobblehead)
            ((RockBobblehead)MIDletBridge.getCurrentMIDlet()).quit();
        // readings left over would reach the next MIDlet
        while (accelerometer != null && accelerometer.available() > 0)
            Thread.sleep(20);
    }
}
