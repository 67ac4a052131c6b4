/*
 * Stand-in for the phone's MascotCapsule micro3D renderer (not on this host): the layout that
 * holds the parallel projection size and the transform of the next figure drawn.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout
{
    int parallelWidth = 1;
    int parallelHeight = 1;
    AffineTrans transform = new AffineTrans();

    public void setParallelSize(int width, int height)
    {
        parallelWidth = width;
        parallelHeight = height;
    }

    public void setAffineTrans(AffineTrans trans)
    {
        transform = trans;
    }
}
