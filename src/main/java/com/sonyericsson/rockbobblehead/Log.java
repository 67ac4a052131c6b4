package com.sonyericsson.rockbobblehead;

/**
 * <b>Log</b>, a convenience class for debug logging.
 */
public final class Log
{
    /**
     * Set to false to silence both printLine and printInt.
     */
    private static boolean enabled = true;
    
    /** helper method to print a string to the console */
    public static void printLine(String comment) {
        if (Log.enabled)
        {
            System.out.println(comment);
        }
    }
    
    /** helper method to print an integer to the console */
    public static void printInt(int value) {
        if (Log.enabled)
        {
            System.out.println(value);
        }
    }
}
