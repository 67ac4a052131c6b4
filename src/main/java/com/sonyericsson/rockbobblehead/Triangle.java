package com.sonyericsson.rockbobblehead;

/**
 * This class applies rigid body transformations on three Particles. Point A
 * is moved by the summed forces; points B and C keep their offsets to A,
 * rotated by the angle of a {@link Spring}.
 */
public final class Triangle
{
	
    /** first vertex point (Particle), enforces rigid body dynamics */
    public Particle pointA;
	
    /** second vertex point (Particle), enforces rigid body dynamics */
    public Particle pointB;
	
    /** third vertex point (Particle), enforces rigid body dynamics */
    public Particle pointC;
	
    /** total mass of the rigid body */
    private float totalMass;
	
    /** rigid body base vertex 1 x-axis displacement */
    private float bOffsetX;
    /** rigid body base vertex 2 x-axis displacement */
    private float cOffsetX;
    /** rigid body base vertex 1 y-axis displacement */
    private float bOffsetY;
    /** rigid body base vertex 2 y-axis displacement */
    private float cOffsetY;
    
	/** a spring that helps with angle updates */
	private Spring spring;

    /**
     * all-purpose array for rigid body updates
     */
    private float[] avgDelta;
    /**
     * all-purpose array for rigid body updates
     */
    private float[] accumDelta;
    /**
     * all-purpose array for rigid body updates
     */
    private float[] scratchVec;
    /**
     * sine of the rotation applied in the current update
     */
    private float sinValue;
    /**
     * cosine of the rotation applied in the current update
     */
    private float cosValue;
    /**
     * scratch value for the rotation
     */
    private float tmp;
    
    /**
     * used as scratch variables for counting up/down the angles
     */
    private float curSin;
    private float curCos;
    private float restSin;
    private float restCos;
    private float sinStep;
    private float cosStep;
    
    /**
     * how many interpolation steps are left before the rotation is applied
     * directly
     */
    private int stepsLeft;
	
    /**
     * The offsets of B and C from A are fixed from the positions at construction, and this is the
     * shape the body keeps. The spring's angle at this moment becomes the rest angle, so the
     * spring must be built first.
     */
    public Triangle(Particle p1, Particle p2, Particle p3, Spring spring) {
        this.avgDelta = new float[] { 0, 0 };
        this.accumDelta = new float[] { 0, 0 };
        this.scratchVec = new float[] { 0, 0 };
        this.stepsLeft = 0;
		
        this.pointA = p1;
        this.pointB = p2;
        this.pointC = p3;
		
        this.spring = spring;
	
        // calculate the axis displacement on all vertices
        this.bOffsetX = this.pointB.position[0];
        this.bOffsetX -= this.pointA.position[0];
	
        this.cOffsetX = this.pointC.position[0];
        this.cOffsetX -= this.pointA.position[0];
	
        this.bOffsetY = this.pointB.position[1];
        this.bOffsetY -= this.pointA.position[1];
	
        this.cOffsetY = this.pointC.position[1];
        this.cOffsetY -= this.pointA.position[1];
	
        // the points are moved by this body, not by the particle integration
        this.pointA.constrained = true;
        // The engine's integration and floor clamp skip constrained particles, so only this class
        // moves the three points.
        this.pointB.constrained = true;
        this.pointC.constrained = true;
	
        // fixed parent reference
        this.pointA.composite = this;
        this.pointB.composite = this;
        this.pointC.composite = this;
	
        // mass of the composite body
        this.totalMass = this.pointA.mass;
        // updatePoints divides the summed forces by this, giving one acceleration for the whole
        // body.
        this.totalMass += this.pointB.mass;
        this.totalMass += this.pointC.mass;
	
        // rest angles for interpolation
        this.restSin = (float)Math.sin(this.spring.angle);
        this.restCos = (float)Math.cos(this.spring.angle);
    }
	
    /**
     * at every state transition the Composite body must be notified
     */
    public final void beginRotation()
    {
        // This starts a 10-step blend from the current spring angle to the rest angle; each step
        // moves sin and cos by a tenth of the gap. Example: current sin 1 and rest sin 0 give
        // steps of -0.1.
        this.curSin  = (float) Math.sin(spring.angle);
        this.curCos  = (float) Math.cos(spring.angle);
        this.stepsLeft   = 10;
        // one step closer
        this.sinStep = this.restSin;
        this.sinStep -= this.curSin;
        this.sinStep /= stepsLeft;
        this.cosStep = this.restCos;
        this.cosStep -= this.curCos;
        this.cosStep /= stepsLeft;
    }
	
    /**
     * this method locks the rigid body rotation
     */
    public final void lockRotation()
    {
	// Only the count changes; the cached sin, cos and steps stay as they are. With 9 left, the
	// next rotated update is 90% rest angle.
	this.stepsLeft = 9;
    }

    /**
     * moves the body by its summed forces and places points B and C around
     * point A
     */
    public final void updatePoints(float dt, boolean updateRotation)
    {
		
        // sum X and Y forces from point A, B, C, averaged by total mass
        // accumulate velocity
        this.avgDelta[0] = 0;this.avgDelta[1] = 0;
        this.avgDelta[0] += this.pointA.force[0];
        this.avgDelta[1] += this.pointA.force[1];
	
        this.avgDelta[0] += this.pointB.force[0];
        this.avgDelta[1] += this.pointB.force[1];
	
        this.avgDelta[0] += this.pointC.force[0];
        this.avgDelta[1] += this.pointC.force[1];
	
        // Example: a summed force of (0, 30) over mass 3 is (0, 10). With dt 0.05 the velocity
        // gains 0.5. Only A is moved by it; B and C are then placed around A.
        this.avgDelta[0] /= this.totalMass;
        this.avgDelta[1] /= this.totalMass;
	
        // velocity
        this.avgDelta[0] *= dt;
        this.avgDelta[1] *= dt;
	
        // update our running total and scale that by dt for the final update.
        this.accumDelta[0] += this.avgDelta[0];
        this.accumDelta[1] += this.avgDelta[1];
	
        // accumDelta is the body's velocity: it grows with each frame's forces and only reset
        // clears it. This copy scaled by dt is the frame's displacement.
        this.scratchVec[0] = this.accumDelta[0];
        this.scratchVec[1] = this.accumDelta[1];
        this.scratchVec[0] *= dt;
        this.scratchVec[1] *= dt;
	
        // set the velocity of point A
        this.pointA.velocity[0] = this.accumDelta[0];
        this.pointA.velocity[1] = this.accumDelta[1];
	
        // apply the same velocity shift to the remaining point vectors
        this.pointB.velocity[0] = this.accumDelta[0];
        this.pointB.velocity[1] = this.accumDelta[1];
	
        // With all three points sharing one velocity, a spring between two of them sees zero
        // relative velocity.
        this.pointC.velocity[0] = this.accumDelta[0];
        this.pointC.velocity[1] = this.accumDelta[1];
	
        // move point A
        this.pointA.position[0] += this.scratchVec[0];
        this.pointA.position[1] += this.scratchVec[1];
	
        // build 2D rotation matrix, then translate
        if (updateRotation == true)
        {
            // follow the spring angle
            this.sinValue  = (float)Math.sin(this.spring.angle);
            this.cosValue  = (float)Math.cos(this.spring.angle);
		
            // The blended value is spring + (rest - spring) * stepsLeft / 10: 10 gives the rest
            // angle, 9 gives 90% rest, and 0 the spring angle alone. Sin and cos are mixed
            // separately, so mid-blend they are not a unit pair.
            if (this.stepsLeft > 0)
            {
                // still blending from the rest angle
                this.sinStep = this.restSin;
                this.sinStep -= this.sinValue;
                this.sinStep /= 10;
                this.sinStep *= this.stepsLeft;
                this.sinValue += this.sinStep;
                this.cosStep = this.restCos;
                this.cosStep -= this.cosValue;
                this.cosStep /= 10;
                this.cosStep *= this.stepsLeft;
                this.cosValue += this.cosStep;
                this.stepsLeft--;
            }
		
            // rotate point B
            this.tmp = this.bOffsetX;
            // The offset (x, y) becomes (x·cos + y·sin, y·cos - x·sin), then A is added. Example:
            // sin 1 and cos 0 turn (1, 0) into (0, -1).
            this.tmp *= this.cosValue;
            this.pointB.position[0] = this.bOffsetY;
            this.pointB.position[0] *= this.sinValue;
            this.pointB.position[0] += this.tmp;
            this.pointB.position[0] += this.pointA.position[0];
		
            this.tmp = this.bOffsetX;
            this.tmp *= this.sinValue;
            this.pointB.position[1] = this.bOffsetY;
            this.pointB.position[1] *= this.cosValue;
            this.pointB.position[1] -= this.tmp;
            this.pointB.position[1] += this.pointA.position[1];
	
            this.tmp = this.cOffsetX;
            this.tmp *= this.cosValue;
            this.pointC.position[0] = this.cOffsetY;
            this.pointC.position[0] *= this.sinValue;
            this.pointC.position[0] += this.tmp;
            this.pointC.position[0] += this.pointA.position[0];
		
            this.tmp = this.cOffsetX;
            this.tmp *= this.sinValue;
            this.pointC.position[1] = this.cOffsetY;			
            this.pointC.position[1] *= this.cosValue;
            this.pointC.position[1] -= this.tmp;
            this.pointC.position[1] += this.pointA.position[1];
		
        }
        else
        {
            // step the cached angle towards the rest angle
            if (this.stepsLeft > 0)
            {
                // This steps the cached sin and cos toward the rest values by the tenths set in
                // beginRotation.
                this.curSin += this.sinStep;
                this.curCos += this.cosStep;
                this.stepsLeft--;
            }
		
            // blend finished: keep the unrotated offsets
            if (this.stepsLeft == 0)
            {
                // When the count reaches 0 in this call, the body snaps to the unrotated offsets.
                // Example: after beginRotation, nine frames rotate and the tenth snaps.
                this.pointB.position[0] = this.pointA.position[0] + this.bOffsetX;
                this.pointC.position[0] = this.pointA.position[0] + this.cOffsetX;
                this.pointB.position[1] = this.pointA.position[1] + this.bOffsetY;
                this.pointC.position[1] = this.pointA.position[1] + this.cOffsetY;
                return;
            }
		
            this.sinValue = this.curSin;
            this.cosValue = this.curCos;
		
            // rotate point B
            this.tmp = this.bOffsetX;
            this.tmp *= this.cosValue;
            this.pointB.position[0] = this.bOffsetY;
            this.pointB.position[0] *= this.sinValue;
            this.pointB.position[0] += this.tmp;
            this.pointB.position[0] += this.pointA.position[0];
		
            this.tmp = this.bOffsetX;
            this.tmp *= this.sinValue;
            this.pointB.position[1] = this.bOffsetY;
            this.pointB.position[1] *= this.cosValue;
            this.pointB.position[1] -= this.tmp;
            this.pointB.position[1] += this.pointA.position[1];
	
            this.tmp = this.cOffsetX;
            this.tmp *= this.cosValue;
            this.pointC.position[0] = this.cOffsetY;
            this.pointC.position[0] *= this.sinValue;
            this.pointC.position[0] += this.tmp;
            this.pointC.position[0] += this.pointA.position[0];
		
            this.tmp = this.cOffsetX;
            this.tmp *= this.sinValue;
            this.pointC.position[1] = this.cOffsetY;			
            this.pointC.position[1] *= this.cosValue;
            this.pointC.position[1] -= this.tmp;
            this.pointC.position[1] += this.pointA.position[1];
        }
    }
	
    /**
     * clears the accumulated motion and any pending rotation steps
     */
    public final void reset()
    {
        // This stops the body's motion. With the count at 0, the next unrotated update snaps to
        // the rest offsets.
        this.accumDelta[0] = this.accumDelta[1] = this.avgDelta[0] = this.avgDelta[1] = 0;
        this.stepsLeft = 0;
    }
}
