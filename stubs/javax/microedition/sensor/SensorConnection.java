/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host): an open sensor.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection
{
    void setDataListener(DataListener listener, int bufferSize);

    void removeDataListener();
}
