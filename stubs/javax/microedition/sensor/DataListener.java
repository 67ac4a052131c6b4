/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host): the listener that
 * a SensorConnection hands its readings to.
 */
package javax.microedition.sensor;

public interface DataListener
{
    void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost);
}
