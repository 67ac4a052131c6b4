package com.sonyericsson.rockbobblehead;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

/**
 * <b>RockEngine</b>, simulation controls. Handles time-steps, particle forces,
 * spring dynamics, and input events.
 */
public final class RockEngine implements DataListener
{
	
    /**
     * a reference to the world model
     */
    private SpringWorld model;
	
    /**
     * an array of the world model's springs
     */
    private Spring[] springs;
	
    /** an array of the world model's particles */
    private Particle[] particles;
	
    /** an array of the world model's Composites */
    private Triangle[] triangles;
	
    /** milliseconds since the last update */
    private long elapsedMillis;
	
    /** Time at the last method call. */
    private long lastFrameTime;
	
    /** Seconds since the last frame, capped at 0.06. */
    private float dt;
	
    /** time since the shaker was last mirrored */
    private float stepTimer;
	
    /** a general-purpose float variable, for internal use in the update method */
    private float scratchA;
	
    /** a general-purpose float variable, for internal use only */
    private float scratchB;
	
    /** a general-purpose float variable, for internal use only */
    private float scratchC;
	
    /** a general-purpose float array, for internal use only */
    private float[] axisDelta;
	
    /** 
     * acceleration vector applied to every free particle
     */
    private float accelX;
    private float accelY;
	
    /**
     * tilt vector values apply a variable force to the Particles, to create the
     * illusion of gravity
     */
    private float tiltX;
    private float tiltY;
	
    /** is the device calibrated? */
    private boolean calibrated;
	
    /** is the device held still */
    private boolean stationary;
	
    /** shaker particle */
    private int shakerIndex;
	
    /** number of springs in the world */
    private int numberOfSprings;
	
    /** number of particles in the world */
    private int numberOfParticles;
	
    /** number of composite rigid bodies in the world */
    private int numberOfComposites;
	
    /** tilt sensor values from the last reading */
    private int prevX, prevY;
	
    /** tilt sensor values from the current reading */
    private int sensorX, sensorY;
	
    /** number of ticks the accelerometer has been still */
    private int stableCount;
	
    /** set once the sensor has reported lost data */
    private boolean dataLostSeen;
	
    /** timer to time transitions between animation states */
    private int shakeTimer;
	
    /** time since the last NaN check */
    private long accumTime;
	
    /**
     * animation state: 0 idle, 1 shaken, 2 shaken hard
     */
    private int state;
    
    /**
     * per state, the shaker's x offset from the centre (row 0) and its
     * height (row 1)
     */
    private float[][] shakerLevels;
    
    /** time in seconds between shaker mirror steps, per state */
    private float[] stepIntervals;
    
    /** calibrated sensor x and y values */
    private int restX, restY;
    
    /** the springs resolved by the constraint pass, in order */
    private int[] springOrder;
	
    /**
     * SpringWorld.getInstance() must already hold its particles, springs and composites. The
     * shaker is the particle at index getShakerIndex(), so the particle array needs at least
     * getShakerIndex() + 1 entries.
     */
    public RockEngine() {
        this.axisDelta = new float[] {0, 0};
		
        this.accelX = 0;
        this.accelY = 9.81f;
        this.tiltX = 0;
        this.tiltY = 0;
        this.calibrated = false;
        this.stationary = false;
		
        this.stableCount = 0;
        this.dataLostSeen = false;
        this.shakeTimer = 0;
        this.state = 0;
        this.shakerLevels = new float[2][3];
        this.stepIntervals = new float[] {1.0f, 0.8f, 0.66f};
        this.restX = 0;
        this.restY = 0;
		
        // Only these springs get position correction, in this order. Every index must be below the
        // spring count, so at least 14 springs are needed.
        this.springOrder = new int[] { 5, 6, 2, 3, 4, 1, 8, 9, 12, 13 };
		
        // grab model data
        this.model = SpringWorld.getInstance();
        this.particles = model.getParticles();
        this.springs = model.getSprings();
        this.triangles = model.getComposites();
        this.shakerIndex = model.getShakerIndex();
		
        this.numberOfSprings = model.getSpringTotal();
        this.numberOfParticles = model.getParticleTotal();
        this.numberOfComposites = model.getCompositeTotal();
		
        // shaker x offsets from the centre, halved per lower state
        this.shakerLevels[0][2] = 6 - particles[this.shakerIndex].position[0];
        this.shakerLevels[0][1] = shakerLevels[0][2] / 2;
        this.shakerLevels[0][0] = shakerLevels[0][1] / 2;
	
        // shaker heights, 0.25 lower per lower state
        this.shakerLevels[1][2] = particles[this.shakerIndex].position[1];
        this.shakerLevels[1][1] = shakerLevels[1][2] - 0.25f;
        this.shakerLevels[1][0] = shakerLevels[1][1] - 0.25f;
	
        // start the rotation blend of every composite
        for (int i=0; i < this.numberOfComposites; i++)
        {
            triangles[i].beginRotation();
        }
	
        this.state = 0;
	
        // The shaker starts at its state-0 spot left of the centre x = 6. With the example above,
        // x becomes 5.5.
        particles[this.shakerIndex].position[0] = 6 - shakerLevels[0][state];
        particles[this.shakerIndex].position[1] = shakerLevels[1][state];
	
        Log.printLine("-----------------");
        Log.printLine("RockEngine");
        Log.printLine(" shakerIndex: " + this.shakerIndex);
        Log.printLine(" numberOfSprings: " + this.numberOfSprings);
        Log.printLine(" numberOfParticles: " + this.numberOfParticles);
        Log.printLine(" numberOfComposites: " + this.numberOfComposites);
        Log.printLine("-----------------");
	
        // reset leaves lastFrameTime at 0, so the first update sees a huge gap. dt is capped to
        // 0.06 and the NaN scan runs at once, unless setLastFrameTime is called first.
        this.reset(0);
    }
	
    /**
     * Advances the simulation by one frame: forces, integration and
     * constraints.
     */
    public final void update()
    {
        // Elapsed time since last frame.
        this.elapsedMillis = System.currentTimeMillis();
        this.elapsedMillis -= this.lastFrameTime;
	
        // Remember this frame's time.
        this.lastFrameTime = System.currentTimeMillis();
	
        // handle large time gaps
        if (this.elapsedMillis > 60)
        {
            // A stall of over 60 ms still advances only one 0.06 s step. Example: 16 ms gives dt
            // 0.016, and 250 ms gives 0.06.
            this.dt = 60 / 1000.0f;
        }
        else 
        {
            this.dt = this.elapsedMillis;
            // seconds
            this.dt /= 1000.0f;
        }
	
        // This adds the uncapped elapsed time, so the NaN scan runs about once per second of wall
        // time even while dt is capped.
        this.accumTime += this.elapsedMillis;
	
        // check to see for any NaN from bad boundary conditions
        // If found, reset all particles
        if (this.accumTime > 1000)
        {
            this.accumTime = 0;
            Particle particle;
            boolean flag = false;
            for (int j = 0; j < this.numberOfParticles; j++)
            {
                particle = this.particles[j];
                flag = Float.isNaN(particle.position[0]) || Float.isNaN(particle.position[1]);
                if (flag == true)
                {
                    // This ends the scan after the first NaN; one reset covers every particle.
                    j = this.numberOfParticles + 1;
                    Log.printLine("Resetting");
                    // reset model
                    this.model.update();
                    // reset engine
                    this.shakeTimer = 0;
                    if (this.state == 2)
                    {
                        for (int i=0; i < this.numberOfComposites; i++)
                        {
                            triangles[i].beginRotation();
                            triangles[i].reset();
                        }
                    }
                    // stop animation
                    this.state = 0;
                    Renderer.swinging = false;
                    // The shaker stays on its current side of x = 6 and only its offset changes.
                    // Example: x 7.2 becomes 6.5 with a 0.5 offset.
                    particles[this.shakerIndex].position[0] = 
                    (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][0] : 6 + shakerLevels[0][0];
                    particles[this.shakerIndex].position[1] = shakerLevels[1][0];
                }
            }
        }
	
        // periodically mirror the shaker across the centre
        this.stepTimer += this.dt;
	
        if (this.stepTimer > this.stepIntervals[this.state])
        {
            scratchA = particles[this.shakerIndex].position[0];
            // This mirrors the shaker across x = 6 as 12 - x, so 5.5 becomes 6.5 and back again.
            particles[this.shakerIndex].position[0] = 12;
            particles[this.shakerIndex].position[0] -= scratchA;
            this.stepTimer = 0;
        }
	
        // update table animation height to state
        if (this.shakeTimer > 0 && this.stationary == true)
        {
            // the timer counts down while the device rests
            this.shakeTimer -= 5;
            // shakeTimer only holds multiples of 5 (it starts at 90, grows by 30 and shrinks by
            // 5), so this countdown lands exactly on 0. Example: 120 reaches 0 after 24 still
            // frames.
            if (this.shakeTimer == 0)
            {
                // timer ran out, reset state
                this.state = 0;
                particles[this.shakerIndex].position[0] = 
                    (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][0] : 6 + shakerLevels[0][0];
                particles[this.shakerIndex].position[1] = shakerLevels[1][0];
            }
            else if (this.shakeTimer < 1000)
            {
                // drop back to state 1
                if (this.state == 2)
                {
                    // A blend back to the rest angle starts only when leaving state 2, the one
                    // state whose composites follow the spring angle.
                    for (int i=0; i < this.numberOfComposites; i++)
                    {
                        triangles[i].beginRotation();
                    }
                }
                // This runs on every still frame while the timer is below 1000, not just once.
                // Repeating it gives the same state and shaker spot.
                this.state = 1;
                particles[this.shakerIndex].position[0] = 
                    (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][1] : 6 + shakerLevels[0][1];
                particles[this.shakerIndex].position[1] = shakerLevels[1][1];
            }
        }
	
        // add gravity to the Force accumulators
        for (int i = 0; i < this.numberOfParticles; i++)
        {
            Particle particle = particles[i];
            if (particle.pinned == false)
            {
                // Force is assigned, not added, which clears last frame's force on every unpinned
                // particle before the spring pass adds to it.
                particle.force[0] = this.accelX;
                particle.force[0] *= particle.mass;
                particle.force[1] = this.accelY;
                particle.force[1] *= particle.mass;
                // update force with tilt vectors
                if (this.stationary == false)
                {
                    // Tilt is added only while the device moves, on top of the gravity vector set
                    // from the last still reading.
                    scratchA = this.tiltX;
                    scratchA *= particle.mass;
                    particle.force[0] += scratchA;
                    scratchA = this.tiltY;
                    scratchA *= particle.mass;
                    particle.force[1] += scratchA;
                }
            }
        }
	
        // spring forces; the first spring is skipped while resting upside down
        boolean flag = false;
        for (int i = 0; i < this.numberOfSprings; i++)
        {
            flag = false;
            // Spring 0 is skipped only when the device is still and y acceleration is below -9,
            // that is, when it is held upside down.
            if (i == 0 && this.stationary == true && this.accelY < -9.0f) flag = true;
            if (flag == false)
            {
                // relative velocity of the two particles
                this.axisDelta[0] = this.springs[i].first.velocity[0];
                this.axisDelta[0] -= this.springs[i].second.velocity[0];
                this.axisDelta[1] = this.springs[i].first.velocity[1];
                this.axisDelta[1] -= this.springs[i].second.velocity[1];
				
                // update the force/acceleration
                scratchB = this.springs[i].restLength;
                scratchB -= this.springs[i].length;
                scratchB *= this.springs[i].stiffness;
	
                scratchC = this.springs[i].damping;
                scratchC *= this.axisDelta[0];
                scratchA = scratchB;
                scratchA *= this.springs[i].dirX;
                scratchA -= scratchC;
                this.springs[i].first.force[0] += scratchA;
                this.springs[i].second.force[0] -= scratchA;
	
                scratchC = this.springs[i].damping;
                scratchC *= this.axisDelta[1];
                scratchA = scratchB;
                scratchA *= this.springs[i].dirY;
                scratchA -= scratchC;
                this.springs[i].first.force[1] += scratchA;
                this.springs[i].second.force[1] -= scratchA;
            }
        }
	
        // zero out tilt accelerations to wait for the next sensor event
        tiltY = 0;
        tiltX = 0;
				
        // update the rotation of Composite bodies
        for (int i=0; i < this.numberOfComposites; i++)
        {
            // This runs before particle integration, on the forces just accumulated. In state 2
            // the bodies follow their spring angle.
            this.triangles[i].updatePoints(this.dt, (this.state == 2));
        }
	
        // update the particle velocity, which is set according to the 
        // spring dynamics
        for (int i = 0; i < this.numberOfParticles; i++)
        {
            Particle particle = particles[i];
			
            // never updates pinned Particles, and skip particles belonging
            // to a Composite rigid body
            if (particle.pinned == false && particle.constrained == false)
            {
                // Velocity is updated first, and the new velocity then moves the position.
                // Example: force 2, mass 1 and dt 0.05 add 0.1 to velocity, then move the particle
                // by velocity * 0.05.
                scratchA = particle.force[0];
                scratchA /= particle.mass;
                scratchA *= this.dt;
                particle.velocity[0] += scratchA;
                scratchA = particle.force[1];
                scratchA /= particle.mass;
                scratchA *= this.dt;
                particle.velocity[1] += scratchA;
                
                // update the particle position using the existing velocities
                scratchA = particle.velocity[0];
                scratchA *= this.dt;
                particle.position[0] += scratchA;
                scratchA = particle.velocity[1];
                scratchA *= this.dt;
                particle.position[1] += scratchA;
            }
        }
	
        // update constraint position
        for (int k = 0; k < this.springOrder.length; k++)
        {
            // get the assigned spring system
            int i = this.springOrder[k];
            // only update active springs
            if (this.springs[i].active)
            {
                // update the distance and vector
                this.springs[i].updateDelta();
                this.springs[i].updateDirection();
                // Geometry was just refreshed, so each spring sees positions already moved by the
                // springs before it in springOrder.
                scratchA = this.springs[i].length;
                scratchA -= this.springs[i].restLength;
				
                // test the dead zone
                if (Math.abs(scratchA) > springs[i].deadZone)
                {
                    // correct only the part of the error outside the dead zone
                    if (scratchA > 0)
                    {
                        // Example: length 2.3, rest length 2.0 and dead zone 0.1 give an error of 0.3,
                        // trimmed to 0.2. Inside ±0.1 nothing moves.
                        scratchA -= this.springs[i].deadZone;
                    }
                    else 
                    {
                        scratchA += this.springs[i].deadZone;
                    }
                    scratchB = scratchA;
                    scratchB *= this.springs[i].dirY;
					
                    scratchA *= this.springs[i].dirX;
					
                    // correct positions
                    Spring spring = this.springs[i];
                    float forceX = scratchA;
                    float forceY = scratchB;
					
                    // If the first particle is pinned, move only the second;
                    // if the second is pinned, move only the first; otherwise
                    // split the correction between both
                    if (spring.first.pinned)
                    {
                        // delta is first minus second, so moving second by +error along it and
                        // first by -error shortens a stretched spring.
                        spring.second.move(forceX, forceY);
                    }
                    else if (spring.second.pinned)
                    {
                        spring.first.move(-forceX, -forceY);
                    }
                    else 
                    {
                        // When neither end is pinned, each side takes half, so 0.2 becomes 0.1 per
                        // particle.
                        forceX /= 2;
                        forceY /= 2;
                        spring.second.move(forceX, forceY);
                        spring.first.move(-forceX, -forceY);
                    }
                }
            }
        }
	
        // keep the free particles above the floor
        for (int i = 0; i < this.numberOfParticles; i++)
        {
            Particle particle = particles[i];
			
            // Larger y is lower here (gravity starts at +9.81 in y), so y = 10 is the floor. Only
            // free particles outside a composite are clamped.
            if (particle.pinned == false && particle.constrained == false && particle.position[1] > 10)
            {
                particle.position[1] = 10;
            }
        }
	
        // correct the entire rigid body
        for (int i=0; i < this.numberOfComposites; i++)
        {
            Triangle body = this.triangles[i];
            // The search starts at the floor, so a shift happens only when a vertex is below it.
            // The whole body rises by the deepest overshoot and keeps its shape. Example: A at
            // 10.4 and B at 10.1 lift all three by 0.4.
            float yshift = 10;
            flag = false;
            if (body.pointA.position[1] > yshift)
            {
                yshift = body.pointA.position[1];
                flag = true;
            }
            if (body.pointB.position[1] > yshift)
            {
                yshift = body.pointB.position[1];
                flag = true;
            }
            if (body.pointC.position[1] > yshift)
            {
                yshift = body.pointC.position[1];
                flag = true;
            }
            if (flag == true)
            {
                yshift -= 10;
                body.pointA.position[1] -= yshift;
                body.pointB.position[1] -= yshift;
                body.pointC.position[1] -= yshift;
            }
        }
	
        // refresh spring geometry and the angles of active springs
        for (int i=0; i < this.numberOfSprings; i++)
        {
            // Every spring, active or not, gets a current length and direction; only active
            // springs get an angle.
            this.springs[i].updateDelta();
            this.springs[i].updateDirection();
            if (this.springs[i].active) {
                springs[i].updateAngle();
            }
        }
    }
	
    /**
     * This is the callback event fired by the sensor hardware API every time
     * there is new X and Y-axis tilt data.
     * <p>
     * The device is calibrated after 5 stable readings; after that, stable
     * readings set the acceleration vector and unstable ones set the tilt
     * force or start the shaking states.
     * 
     * @param connection
     *            the sensor connection, the acceleration sensor in this case
     * @param data
     *            a standard array containing the X and Y-axis tilt data
     */
    public final void dataReceived (SensorConnection connection, Data[] data, boolean isDataLost)
    {
        // Any exception, such as fewer than two Data entries, drops the reading at the point it
        // throws. Fields assigned before that keep their new values.
        try
        {
            // Check if isDataLost has been set, in the last step.
            this.dataLostSeen = this.dataLostSeen || isDataLost;
			
            this.prevX = this.sensorX;
            this.prevY = this.sensorY;
            // Only the first sample of channel 0 (x) and channel 1 (y) is used.
            this.sensorX = data[0].getIntValues()[0];
            this.sensorY = data[1].getIntValues()[0];
			
            // if not calibrated, check stability before firing any forces.
            if (this.calibrated == false)
            {
                // A reading is stable when both axes moved less than 100 since the previous one.
                // The very first comparison is against 0.
                if (Math.abs(this.prevX - this.sensorX) < 100
                    && Math.abs(this.prevY - this.sensorY) < 100)
                {
                    this.stableCount++;
                }
                else
                {
                    this.stableCount = 0;
                }
                // Five stable readings in a row calibrate the device, and the fifth becomes the
                // rest reading.
                if (this.stableCount == 5)
                {
                    this.calibrated = true;
                    this.stationary = true;
                    this.restX = this.sensorX;
                    this.restY = this.sensorY;
                }
            }
            // if calibrated, update the data and the force vectors
            else 
            {
                if (Math.abs(this.prevX - this.sensorX) < 100
                    && Math.abs(this.prevY - this.sensorY) < 100)
                {				
                    this.stableCount++;
                    // The rest point follows every stable reading, so tilt is measured from the
                    // last still pose.
                    this.restX = this.sensorX;
                    this.restY = this.sensorY;
                }
                else
                {
                    this.stableCount = 0;
                    this.stationary = false;
                    // Shake counting stops once shakeTimer reaches 2000. The highest value it can
                    // reach is 2010 (1980 + 30).
                    if ((Math.abs(this.prevX - this.sensorX) > 500 // strong shake
                         || Math.abs(this.prevY - this.sensorY) > 500)
                        && this.shakeTimer < 2000)
                    {
                        // first shake: enter state 1
                        if (this.shakeTimer == 0)
                        {
                            // Together with the 30 added below, the first strong shake sets 120.
                            // Thirty more strong readings reach 1020, which enters state 2.
                            this.shakeTimer = 90;
                            this.state = 1;
                            particles[this.shakerIndex].position[0] = 
                                (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][1] : 6 + shakerLevels[0][1];
                            particles[this.shakerIndex].position[1] = shakerLevels[1][1];
                        }
                        this.shakeTimer += 30;
                        if (this.shakeTimer > 1000)
                        {
                            // shaken long enough: enter state 2
                            if (this.state == 1)
                            {
                                for (int i=0; i < this.numberOfComposites; i++)
                                {
                                    // lockRotation runs only on the move from state 1 to 2, so the
                                    // blend toward the spring angle starts at 9 steps.
                                    triangles[i].lockRotation();
                                }
                            }
                            this.state = 2;
                            particles[this.shakerIndex].position[0] = 
                                (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][2] : 6 + shakerLevels[0][2];
                            particles[this.shakerIndex].position[1] = shakerLevels[1][2];
                        }
                    }
                }
                
                // After calibration stableCount keeps counting from 5, so one more stable reading
                // makes the device stationary, and any unstable one clears it.
                if (this.stableCount > 5)
                {
                    this.stationary = true;
                }
                else
                {
                    this.stationary = false;
                }
				
                if (stationary == true)
                {
                    // set the acceleration vector from the new readings
                    this.accelX = 0;
                    // Example: sensor (-200, 900) gives acceleration (2, 9). Its magnitude is
                    // about 9.22, so y is raised by 0.59 to about 9.59.
                    this.accelX -= this.sensorX;
                    this.accelX /= 100.0f;
					
                    this.accelY = this.sensorY;
                    this.accelY /= 100.0f;
					
                    // acceleration magnitude, in locals: this runs on the sensor thread while
                    // update uses the scratch fields
                    float scratchA, scratchB;
                    scratchA = this.accelX;
                    scratchA *= this.accelX;
                    scratchB = this.accelY;
                    scratchB *= this.accelY;
                    scratchB += scratchA;
					
                    scratchA = (float)Math.sqrt(scratchB);
					
                    // Only a downward y is topped up; an upward or zero y keeps the short vector.
                    if (scratchA < 9.81f)
                    {
                        // top up the downward component to full gravity
                        if (this.accelY > 0)
                        {
                            this.accelY += 9.81f;
                            this.accelY -= scratchA;
                        }
                    }
                }
                else
                {
                    // tilt force relative to the rest reading, scaled down
                    this.tiltX = this.sensorX;
                    // Example: sensorX 1500 with restX 1000 gives tiltX 100, which update scales
                    // by each particle's mass.
                    this.tiltX -= this.restX;
                    this.tiltX /= 5;
                    this.tiltY = this.sensorY;
                    this.tiltY -= this.restY;
                    this.tiltY /= 5;
                }
            }
        }
        catch (Exception e) // sensor errors are ignored
        {
        }
    }
	
    /**
     * Sets the reference time for the next frame.
     */
    public final void setLastFrameTime(long t) {
        // Call this with the current time before the first update; otherwise the first frame
        // measures from 0.
        this.lastFrameTime = t;
    }
	
    /**
     * a convenience method for reseting the animation
     * @param t unused
     */
    private void reset(long t)
    {
        // A zero lastFrameTime makes the next update's gap huge, so dt is capped and the NaN scan
        // runs right away.
        this.lastFrameTime = 0;
        this.stepTimer     = 0;
	
        // Gravity and tilt stay unchanged until five new stable readings arrive.
        this.calibrated    = false;
		
        // reset state 
        if (this.shakeTimer > 0)
        {
            // Animation is restored only if a shake is in progress. A zero shakeTimer always goes
            // with state 0.
            this.shakeTimer    = 0;
            if (this.state == 2)
            {
                for (int i=0; i < this.numberOfComposites; i++)
                {
                    triangles[i].beginRotation();
                }
            }
            // stop animation
            this.state = 0;
            Renderer.swinging = false;
            particles[this.shakerIndex].position[0] = 
                (particles[this.shakerIndex].position[0] < 6)? 6 - shakerLevels[0][0] : 6 + shakerLevels[0][0];
            particles[this.shakerIndex].position[1] = shakerLevels[1][0];
        }
    }
	
    /** 
     * retrieve state variable
     * @return state 
     */
    public final int getState()
    {
        // 0 idle, 1 shaken, 2 shaken hard.
        return state;
    }
	
    /**
     * Renderer starts the swing once this is above 1000 in state 2. Values run from 0 to at most
     * 2010.
     */
    public final int getShakeTimer()
    {
        return this.shakeTimer;
    }
}
