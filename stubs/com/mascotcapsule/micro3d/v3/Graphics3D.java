/*
 * Stand-in for the phone's MascotCapsule micro3D renderer (not on this host). drawCommandList
 * fills the quad of each primitive in a command list, turned and moved by the layout's transform
 * and scaled so that the parallel size spans the bound Graphics, in one flat colour: no texture,
 * no light.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static final int COLOR = 0x806040;

    private Graphics target;

    public void bind(Graphics g)
    {
        target = g;
    }

    public void release(Graphics g)
    {
        target = null;
    }

    public void flush()
    {
    }

    /**
     * A list is a header, then per primitive a command, four x,y,z vertices, a normal and four
     * u,v points, and an end marker.
     */
    public void drawCommandList(Texture texture, int x, int y, FigureLayout layout,
            Effect3D effect, int[] commands)
    {
        AffineTrans t = layout.transform;
        float scaleX = (float)target.getClipWidth() / layout.parallelWidth;
        float scaleY = (float)target.getClipHeight() / layout.parallelHeight;
        int[] sx = new int[4];
        int[] sy = new int[4];
        for (int p = 1; commands[p] != Integer.MIN_VALUE; p += 24)
        {
            for (int v = 0; v < 4; v++)
            {
                int vx = commands[p + 1 + 3 * v];
                int vy = commands[p + 2 + 3 * v];
                sx[v] = x + (int)(scaleX * ((t.m00 * vx + t.m01 * vy) / 4096f + t.m03));
                sy[v] = y + (int)(scaleY * ((t.m10 * vx + t.m11 * vy) / 4096f + t.m13));
            }
            target.setColor(COLOR);
            target.fillTriangle(sx[0], sy[0], sx[1], sy[1], sx[2], sy[2]);
            target.fillTriangle(sx[0], sy[0], sx[2], sy[2], sx[3], sy[3]);
        }
    }
}
