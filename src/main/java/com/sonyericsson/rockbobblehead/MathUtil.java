/*
 * Reads a bundled resource into a byte array and gives an approximation of the angle of a point.
 * atan2 keeps its intermediate values in static fields that every call overwrites, not in locals.
 */
package com.sonyericsson.rockbobblehead;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final public class MathUtil
  {    
    private static float quarterPi = (float)Math.PI / 4;
    private static float threeQuarterPi = 3 * (float)Math.PI / 4;

    private static float absY, angle, ratio, denominator, result;
    
    /**
     * A missing resource makes the stream null, and the result is then null, as it is when a read
     * fails. The stream is read to its end.
     */
    public static byte[] readResource(String name, Class c)
      {
        byte data[] = null;
        InputStream is = c.getResourceAsStream(name);
        try
          {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int n; (n = is.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            data = out.toByteArray();
          } catch(Exception e) {}
        finally
          {
            try
              {
                is.close();
              } catch(Exception e) {}
            }
        return data;
      }
    
    /**
     * Piecewise-linear approximation of atan2 shifted by pi, so results run from 0 to 2pi instead
     * of -pi to pi. For x >= 0, r = (x-|y|)/(x+|y|) and angle = pi/4 - pi/4*r; for x < 0 the base
     * is 3pi/4. Examples: (1, 1) gives r = 0, angle pi/4 and result 5pi/4; (1, -1) gives 3pi/4;
     * (1, 0) gives pi. At (0, 0) the ratio is 0/0, so the result is NaN.
     */
    public static float atan2(float y, float x)
      {
        absY = Math.abs(y);
        if(x >= 0)
          {
            ratio = x;
            ratio -= absY;
            denominator = x;
            denominator += absY;
            ratio /= denominator;

            angle = 0;
            angle -= quarterPi;
            angle *= ratio;
            angle += quarterPi;
          }
        else
          {
            ratio = x;
            ratio += absY;
            denominator = absY;
            denominator -= x;
            ratio /= denominator;

            angle = 0;
            angle -= quarterPi;
            angle *= ratio;
            angle += threeQuarterPi;
          }
        result = 0;
        if(y < 0)
            result -= angle;
        else
            result += angle;
        result += Math.PI;
        
        return result;
      }
  }
