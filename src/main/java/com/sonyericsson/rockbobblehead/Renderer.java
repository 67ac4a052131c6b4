package com.sonyericsson.rockbobblehead;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;

/**
 * <b>Renderer</b> draws the bones of the model from the simulation data
 * and the state of the RockEngine.
 */
public final class Renderer {

    private Graphics3D renderer;
	
    private FigureLayout layout;
    
    private Effect3D effect;
    
	// mesh texture
    private Texture texture;
    
    private boolean loaded = false;
    
    /** sprite command lists, one per bone */
    private int[][] commandData;
    
    private RockEngine rock;
	
    private SpringWorld model;
    
    // transform applied to the current bone
    private AffineTrans transform;
    
	private int boneCount;
    
    private long startTime;
    
    private long lastTime;
    
	// draw order of the bones
	private final static byte[] boneOrder = new byte[] {16, 1, 17, 16, 13, 12, 9, 4, 8, 6, 5, 3, 2, 15, 14};
	
	/**
	 * A fraction of one full turn, kept in 0..1; rotations use 4096 units per turn.
	 */
	private float phase = 0;
	
	/**
	 * Set while shaken hard, and cleared once the swing settles or RockEngine resets.
	 */
	public static boolean swinging = false;
	
	private double phaseSpeed = 0;
    
	public Renderer(int width, int height, RockEngine rock) {
        try {
            renderer = new Graphics3D();
            transform = new AffineTrans();
            layout = new FigureLayout();
            layout.setParallelSize(240, 320);
            effect = new Effect3D();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.rock = rock;
		
    }
	
	/**
	 * Render the (cartoon) model per frame
	 * @param g
	 */
    public final void render(Graphics g) {
		
        try {
            startTime = System.currentTimeMillis();
            renderer.bind(g);
			
            if (loaded)
            {
				
                // Every boneOrder entry must be below boneCount, or commandData[idx] throws. Bone
                // 16 is drawn twice.
                int len = Renderer.boneOrder.length;
				
                for (int i = 0; i < len; i++)
                {
                    byte idx = Renderer.boneOrder[i];
					
                    transform.setIdentity();
                    float[] dP = model.getSpringStart(idx);
		
                    // add the swinging animation
                    if (rock.getState() == 2)
                    {
                        if (rock.getShakeTimer() > 1000)
                        {
                            swinging = true;
                            // Speed per millisecond grows with shakeTimer and caps at shakeTimer
                            // 1700: 700 / 4,000,000 = 1.75e-4 turn per ms.
                            phaseSpeed = Math.min(700f/4000000f, (rock.getShakeTimer() - 1000) / 4000000f);
                        }
						
                        if (this.lastTime != 0 && i == 0)
                        {
                            // This sits inside the bone loop, so phase advances at the first bone
                            // only, once a frame, by at least 1/360 turn. The first frame is
                            // skipped while lastTime is 0.
                            phase += Math.max((float)((startTime - this.lastTime) * phaseSpeed), 10.0f / 3600.0f);
                        }
						
                        // This wraps phase back into 0..1.
                        while (phase > 1)
                        {
                            phase -= 1;
                        }
						
                        while (phase < 0)
                        {
                            phase += 1;
                        }
                    }
					
                    // Spring points are scaled by 20 and y is shifted by 67. Example: (2, 3) lands
                    // at (40, 127).
                    transform.m03 = (int)(dP[0] * 20.0f);
                    transform.m13 = (int)(67.0f + (dP[1] * 20.0f));
	
                    // modify the sprites based on bone index
                    switch (idx) {
                        // Entries 9 and 12 are the y of the third and fourth vertices, and entry 3
                        // is the first vertex's y. Length 2 with a first y of 10 gives -50, so
                        // the sprite length follows the spring's current length.
                        case 12: case 13:
                        case 8: case 9:
                        case 5: case 6:
                        case 2: case 3:
                        {
                            // move the far edge of the sprite
                            commandData[idx][3 * 3] = 
                            commandData[idx][4 * 3] = 
                            (int)(-model.getSpringLength(idx) * 20.0f - commandData[idx][1 * 3]);
                            break;
                        }
						
                        case 4:
                        {
                            // same, shifted by 5
                            commandData[idx][3 * 3] = 
                            commandData[idx][4 * 3] = 
                            (int)(-model.getSpringLength(idx) * 20.0f - commandData[idx][1 * 3]) - 5;
						
                            break;
                        }
						
                        case 14: case 15:
                        case 16: case 17:
                        {
                            // 2048 is half of the 4096-unit turn.
                            transform.rotationZ(2048);
						
                            break;
                        }
						
                        // every other body part
                        default: break;
                    }
					
                    // bone 1 follows spring 0
                    if (idx == 1) 
                    {
                        // Bone 1 takes its angle from spring 0, not spring 1.
                        transform.rotationZ(2048 - model.getSpringAngle(0));
                    }
                    else // rotate bones below 13 by their spring
						if (idx < 13)
                        {
                            transform.rotationZ(2048 - model.getSpringAngle(idx));
                        }
						
                    // apply the dancing
                    if (rock.getState() == 2)
                    {
                        if (idx == 13)
                        {
                            transform.rotationZ((int)(4096.0 * phase));
                        }
                        else if (idx == 17)
                        {
                            // Bone 17 sits at the end of bone 13: spring 13's point minus its
                            // length times the rotated axis. The matrix entries are divided by
                            // 4096 to unit scale.
                            transform.setIdentity();
                            transform.rotationZ((int)(4096.0 * phase));
                            float[] dE = model.getSpringStart(13);
                            float length = model.getSpringLength(13);
                            float lengthX = (length * transform.m01) / 4096.0f; 
                            float lengthY = (length * transform.m11) / 4096.0f;
                            transform.m03 = (int)((20.0f * (dE[0] - lengthX)));
                            transform.m13 = (int)((67.0f + 20.0f * (dE[1] - lengthY)));
                        }
                    }
                    else if (swinging) // swinging
                    {
                        if (idx == 13)
                        {
                            transform.rotationZ((int)(4096.0 * phase));
                        }
                        else if (idx == 17)
                        {
                            transform.setIdentity();
                            transform.rotationZ((int)(4096.0 * phase));
                            float[] dE = model.getSpringStart(13);
                            float length = model.getSpringLength(13);
                            float lengthX = (length * transform.m01) / 4096.0f; 
                            float lengthY = (length * transform.m11) / 4096.0f;
                            transform.m03 = (int)((20.0f * (dE[0] - lengthX)));
                            transform.m13 = (int)((67.0f + 20.0f * (dE[1] - lengthY)));
                        }
                        // swing back towards the spring angle, stop when close
                        double endAngle = (4096.0 * phase) - (2048.0 - model.getSpringAngle(13));
                        // endAngle is the gap in turn units between the swing and spring 13's
                        // angle, and within 12 the swing stops. Each correction is 1/360 turn,
                        // about 11.4 units, narrower than the 24-unit stop window, so it cannot
                        // jump over it.
                        if (endAngle < 0)
                        {
                            if (endAngle > -12)
                            {
                                Renderer.swinging = false;
                            }
                            else
                            {
                                phase = (float)(phase + 1.0 / 360.0);
                            }
                        }
                        else if (endAngle >= 0)
                        {
                            if (endAngle < 12)
                            {
                                Renderer.swinging = false;
                            }
                            else
                            {
                                phase = (float)(phase - 1.0 / 360.0);
                            }
                        }
                    }
                    else // follow the spring angle
                    {
                        if (idx == 13)
                        {
                            // Phase tracks bone 13 while idle, so the next swing starts from its
                            // current pose.
                            phase = (2048 - model.getSpringAngle(idx)) / 4096.0f;
                            transform.rotationZ(2048 - model.getSpringAngle(idx));
                        }
                        else if (idx == 17)
                        {
                            transform.rotationZ(2048);
                        }
                    }
                    
                    // apply the calculated transformations
                    layout.setAffineTrans(transform);
					
                    // finally, draw the bone sprite
                    renderer.drawCommandList(texture, 0, 0, layout, effect, commandData[idx]);
                }
            }
            renderer.flush();
        }
        finally
            {
                // release runs even if drawing throws; lastTime is then left unchanged.
                renderer.release(g);
            }     
        this.lastTime = startTime;
    }
	
	
    /**
     * Loads the texture and builds one sprite command list per bone.
     * @param textureName the texture resource name
     */
    public final void loadModel(String textureName) {
        int vertexID, x, y, width, height, minX, minY;
        boolean isMirror;
        // load the texture
        try {
            // A texture load failure is only printed, and the lists are still built.
            texture = new Texture(textureName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        model = SpringWorld.getInstance();
        boneCount = model.getBoneCount();
        // populate an int[][] of command lists
        this.commandData = new int[boneCount][26];

		System.out.println(boneCount);
        int i, maxX, maxY;
        short[] bone;
		// Each list holds 26 ints: 0 header, 1 command, 2–13 four vertices (x, y, z), 14–16
		// normal, 17–24 four texture points, 25 end marker.
		for(i = 0; i < boneCount; i++) {
				// command list header
				commandData[i][0] = 0xFE000001;
				// draw command
				commandData[i][1] = 0x04013210;
			
                bone = model.getSpringLinks(i);
                x = bone[0];
                y = bone[1];
				width = bone[2];
				height = bone[3];
                
                isMirror = false;
                // a negative width marks a mirrored sprite
                if (width < 0)
                {
                    // Geometry always uses the positive width; the sign comes back for the texture
                    // coordinates.
                    width = -width;
                    isMirror = true;
                }
				// Vertices span -bone[4] to width - bone[4] in x, and the same in y, so the bone's
				// origin sits at (bone[4], bone[5]) in the sprite. Example: width 20 and bone[4] 8
				// give x from -8 to 12.
				minX = -bone[4];
				minY = -bone[5];
				
				maxX = width - bone[4];
				maxY = height - bone[5];
				
				vertexID = 2 ;		
				
				// read the vertex data into the int array
				commandData[i][vertexID++] = maxX;
				commandData[i][vertexID++] = maxY;
				commandData[i][vertexID++] = -10;	// fixed z-order
				commandData[i][vertexID++] = minX;
				commandData[i][vertexID++] = maxY;
				commandData[i][vertexID++] = -10;
				commandData[i][vertexID++] = minX;
				commandData[i][vertexID++] = minY;
				commandData[i][vertexID++] = -10;
				commandData[i][vertexID++] = maxX;
				commandData[i][vertexID++] = minY;
				commandData[i][vertexID++] = -10;
				
				// normal
				commandData[i][vertexID++] = 0;					
				commandData[i][vertexID++] = 0;				
				commandData[i][vertexID++] = 4096;	
				
				// texture coordinates
				vertexID = 17;
				
				// A mirrored sprite gets its negative width back, so u runs right to left.
				// Example: x 32 and width -16 give u from 32 to 16.
				if (isMirror)
                {
                    width = -width;
                }
				commandData[i][vertexID++] = x;
				commandData[i][vertexID++] = y;
				
				commandData[i][vertexID++] = x + width;
				commandData[i][vertexID++] = y;	
				
				commandData[i][vertexID++] = x + width;
				commandData[i][vertexID++] = y + height;
				
				commandData[i][vertexID++] = x;
				commandData[i][vertexID++] = y + height;
				
				commandData[i][vertexID] = Integer.MIN_VALUE ; //End of commandlist
			}
		   // This is set only after every list is built; until then render draws nothing.
		   loaded = true;
		   Log.printLine("Done loading");
		}
}
