/*
 * Stand-in for the phone's Nokia UI backlight control (not on this host): it prints the call,
 * so that a run shows when the game keeps the light on.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
