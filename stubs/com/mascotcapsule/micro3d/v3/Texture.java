/*
 * Stand-in for the phone's MascotCapsule micro3D renderer (not on this host): a texture read
 * from a resource. The flat stand-in renderer draws no texels, so only the resource's presence
 * is checked.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture
{
    public Texture(String name, boolean forModel) throws IOException
    {
        InputStream in = Texture.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("texture not found: " + name);
        in.close();
    }
}
