/*
 * Stand-in for the phone's MascotCapsule micro3D renderer (not on this host): a 3x4 transform
 * whose rotation part is in 4096ths and whose last column (m03, m13, m23) is the move.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans
{
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    /** Sets the rotation about z, 4096 units a turn; the move is kept. */
    public void rotationZ(int angle)
    {
        double radians = angle * 2 * Math.PI / 4096;
        int cos = (int)Math.round(Math.cos(radians) * 4096);
        int sin = (int)Math.round(Math.sin(radians) * 4096);
        m00 = cos;
        m01 = -sin;
        m10 = sin;
        m11 = cos;
        m02 = m12 = m20 = m21 = 0;
        m22 = 4096;
    }
}
