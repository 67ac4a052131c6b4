/*
 * Point mass of the spring model. Position, velocity and force are public arrays that other
 * classes read and write in place, and reset puts the point back where it was built and zeroes
 * velocity and force. When constrained is set, move shifts all three points of composite instead
 * of this one, so composite must already be set.
 */
package com.sonyericsson.rockbobblehead;

final public class Particle
  {
    public float mass;                      // particle mass  
    public float position[] = new float[2]; // particle position 
    public float velocity[] = new float[2]; // particle sampled velocity
    public float force[] = new float[2];    // particle sampled force (spring forces)

    public boolean pinned;
    
    /**
     * Copy of the construction position, which reset restores.
     */
    private float[] restPosition = new float[2];
    public boolean constrained;
    
    public Triangle composite;
    
    
    public Particle(float mass, float x, float y, boolean pinned)
      {
        this.mass = mass;
        position[0] =  x;
        position[1] =  y;
        restPosition[0] =  x;
        restPosition[1] =  y;
        this.pinned = pinned;
        this.constrained = false;
        composite = null;
      }
    
    public final void move(float x, float y)
      {  
        if(constrained)
          {
            // a constrained particle moves its whole composite
            composite.pointA.position[0] += x;
            composite.pointB.position[0] += x;
            composite.pointC.position[0] += x;
            composite.pointA.position[1] += y;
            composite.pointB.position[1] += y;
            composite.pointC.position[1] += y;
            return;
          }
                 
        position[0] += x;
        position[1] += y;        
      }
    
    public final void reset()
      {
        position[0] = restPosition[0];
        position[1] = restPosition[1];
        velocity[0] = velocity[1] = force[0] = force[1] = 0.0f;        
      }        
  }
