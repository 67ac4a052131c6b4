package com.sonyericsson.rockbobblehead;

/**
 * <b>Spring</b> models a spring between two particles, objects in the spring
 * system.
 */
public final class Spring
{
	
    /** Reference to the first Particle in the spring system. */
    public Particle first;
    
    /** Reference to the second Particle in the spring system. */
    public Particle second;
	
    /** 
     * Scale applied to the length error when accumulating spring forces.
     */
    public float stiffness;
	
    /** 
     * Scale applied to the relative velocity when accumulating spring forces.
     */
    public float damping;
	
    /** 
     * Target distance between the two particles.
     */
    public float restLength;
	
    /**
     * is this object used for physic calculations?
     */
    public boolean active;
    
    /**
     * a dead zone region to eliminate bounce
     */
    public float deadZone;
    
    /**
     * spring angle, in radians
     */
    public float angle;
    
    /**
     * spring angle, in 4096-per-turn units
     */
    public int angleUnits;
    
    /**
     * current distance between the particles
     */
    public float length;
    
    /**
     * direction of distance, in y
     */
    public float dirY;
    
    /**
     * direction of distance, in x
     */
    public float dirX;
    
    /**
     * a nominal 2D vector for the spring's distance
     */
    private float[] delta;
    
    /**
     * scratch value for the length and angle calculations
     */
    private float lengthSq;
	
    /**
     * Constructor for the spring object.
     * @param e1 one of the particles
     * @param e2 another particle
     * @param springStiffness scale of the length error force
     * @param springDamping scale of the relative velocity force
     * @param springRestLength target distance
     * @param isActive should the constraint and angle update be performed for this spring
     * @param springDeadZone the dead zone around the target distance
     */
    public Spring(Particle e1, Particle e2, float springStiffness, float springDamping, 
        float springRestLength, boolean isActive, float springDeadZone)
    {
        // 0,0 start
        this.delta = new float[] { 0, 0 };

        this.first = e1;
        this.second = e2;
        this.stiffness = springStiffness;
        this.damping = springDamping;
        this.restLength = springRestLength;
        this.active = isActive;
        this.deadZone = springDeadZone;
	
        // Geometry is set at once, so length, direction and, for active springs, angle are valid
        // before the first frame. An inactive spring keeps angle 0, which Triangle then takes as
        // its rest angle.
        this.updateDelta();
        this.updateDirection();
	
        if (isActive) this.updateAngle();
    }
	
    /**
     * updates the spring delta and length, based on current position
     */
    public final void updateDelta () {
        // the vector distance between this spring's two particles
        delta[0] = this.first.position[0];
        // delta points from second to first, and the engine's position corrections rely on this
        // sign.
        delta[0] -= this.second.position[0];
        delta[1] = this.first.position[1];
        delta[1] -= this.second.position[1];
		
        // Example: a delta of (3, 4) gives length 5.
        lengthSq = delta[0];
        lengthSq *= delta[0];
		
        this.length = delta[1];
        this.length *= delta[1];
        this.length += lengthSq;
		
        // distance
        this.length = (float)Math.sqrt(this.length);
    }

    /**
     * update the spring direction vector
     */
    public final void updateDirection () {
        // This must follow updateDelta. If both particles coincide, length is 0 and both
        // components become NaN.
        this.dirY = delta[1];
        this.dirY /= this.length;
        this.dirX = delta[0];
        this.dirX /= this.length;
    }
    /**
     * Update the spring angle
     */
    public final void updateAngle () {
        // MathUtil.atan2 receives delta x first and delta y second.
        this.angle = MathUtil.atan2(delta[0], delta[1]);
        // radians to 4096-per-turn units
        lengthSq = this.angle;
        // 651.8986 is 4096 / 2π, so π/2 gives 1024. The int cast truncates toward zero.
        lengthSq *= 651.8986f;
        this.angleUnits = (int)lengthSq;
    }
	
}
