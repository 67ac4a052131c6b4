/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host). This host has no
 * sensor yet, so none is found.
 */
package javax.microedition.sensor;

public class SensorManager
{
    public static SensorInfo[] findSensors(String quantity, String contextType)
    {
        return new SensorInfo[0];
    }
}
