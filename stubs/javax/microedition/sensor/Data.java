/*
 * Stand-in for the phone's accelerometer API (JSR 256, not on this host): the values of one
 * channel.
 */
package javax.microedition.sensor;

public class Data
{
    private final int[] values;

    public Data(int[] values)
    {
        this.values = values;
    }

    public int[] getIntValues()
    {
        return values;
    }
}
