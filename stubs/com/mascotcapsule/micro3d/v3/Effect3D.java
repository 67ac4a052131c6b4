/*
 * Stand-in for the phone's MascotCapsule micro3D renderer (not on this host): the effect that
 * drawCommandList takes. The flat stand-in renderer has no light or shading, so it holds nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D
{
}
