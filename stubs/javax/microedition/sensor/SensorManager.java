/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host). It finds one
 * accelerometer, which org.microemu.cldc.sensor.Connection opens.
 */
package javax.microedition.sensor;

public class SensorManager
{
    public static SensorInfo[] findSensors(String quantity, String contextType)
    {
        if (!"acceleration".equals(quantity))
            return new SensorInfo[0];
        return new SensorInfo[] {new SensorInfo("sensor:acceleration;contextType=user")};
    }
}
