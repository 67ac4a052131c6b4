/*
 * Stand-in for the phone's accelerometer (not on this host). MicroEmulator's Connector opens a
 * "sensor:" URL through this class. The readings come from standard input, one "x,y" line each,
 * in the phone's units ("0,981" is upright and still); a line that is not two whole numbers is
 * skipped. One reader serves every connection and hands each reading, as channel x then channel
 * y, to the listeners that are set, one reading every 50 ms; readings that come while no
 * listener is set are dropped.
 */
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection
{
    private static final Vector listening = new Vector();
    private static Thread reader;

    private DataListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        synchronized (listening)
        {
            if (reader == null)
            {
                reader = new Thread(new Runnable() {
                    public void run() { readInput(); }
                }, "accelerometer");
                reader.setDaemon(true);
                reader.start();
            }
        }
        return this;
    }

    public void setDataListener(DataListener listener, int bufferSize)
    {
        synchronized (listening)
        {
            this.listener = listener;
            if (!listening.contains(this))
                listening.addElement(this);
        }
    }

    public void removeDataListener()
    {
        synchronized (listening)
        {
            listening.removeElement(this);
        }
    }

    public void close()
    {
        removeDataListener();
    }

    private static void readInput()
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                int x, y;
                try
                {
                    int comma = line.indexOf(',');
                    x = Integer.parseInt(line.substring(0, comma).trim());
                    y = Integer.parseInt(line.substring(comma + 1).trim());
                }
                catch (RuntimeException e)
                {
                    continue;
                }
                Object[] connections;
                synchronized (listening)
                {
                    connections = listening.toArray();
                }
                for (int i = 0; i < connections.length; i++)
                {
                    Connection c = (Connection)connections[i];
                    if (c.listener != null)
                        c.listener.dataReceived(c, new Data[] {new Data(new int[] {x}),
                                new Data(new int[] {y})}, false);
                }
                Thread.sleep(50);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
