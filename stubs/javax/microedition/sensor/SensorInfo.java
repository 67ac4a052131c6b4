/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host): a sensor found by
 * SensorManager.
 */
package javax.microedition.sensor;

public class SensorInfo
{
    private final String url;

    SensorInfo(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
