/*
 * Loads the spring model and scene while drawing a progress bar, then runs a thread that feeds
 * accelerometer readings to the motion engine, steps it about every 10 ms, redraws on every other
 * step and flashes the backlight while the engine's state is non-zero. init has to finish loading
 * before the game branch runs; startGame then creates the thread or resumes it, and pause and stop
 * close the sensor connection. state (0 while loading, 2 when running) chooses what render draws.
 * pause, resume, addProgress, the loading block and the sensor reopen all lock the canvas, so a
 * pause cannot interleave with loading or with reopening the sensor.
 */
package com.sonyericsson.rockbobblehead;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

public final class BobbleCanvas extends GameCanvas implements Runnable
  {
    private Renderer scene;
    private RockEngine motion; 
    private SpringWorld simulation;
    private RockBobblehead midlet;
    
    /**
     * 0 while loading and 2 once init finishes; render and the run loop act only on these two
     * values.
     */
    private int state = 0;
    
    private Thread thread = null;
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Set once loading ends, even if a step failed, so init runs its body only once; startGame
     * opens the sensor at once only when this is set.
     */
    private boolean initialized = false;
    
    /**
     * Pixels added to the progress bar's drawn width of 20: init adds 15, 25 and 50, so it ends at
     * 90 and the bar is drawn 110 wide.
     */
    private int loadProgress = 0;
    private Image background;
    private Image rail;
    private Image progressBar;

    private Graphics graphics;
    
    /** Backlight related */
    private Display display;
    private boolean renderToggle = true;
    /**
     * Time of the last backlight flash; the run loop flashes again only after more than 5000 ms.
     */
    private long lastFlashTime = 0;
   
    /**
     * One Exit label per entry of locales, in the same order and count (11), picked by
     * localeIndex.
     */
    private static String exitLabels[] =
    {"Exit", "Beenden", "Salir", "Quitter", "Esci", 
    "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f", "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f"};
    private int localeIndex = 0;
    /**
     * locales is static, so it is already filled when this instance field is set, even though it
     * is declared further down.
     */
    private String locale = locales[localeIndex];
    
    /** Accelerometer related */
    private String sensorUrl = null;
    private SensorConnection sensorConnection = null;
    /**
     * Screen size taken in init after full-screen mode; render clears this area.
     */
    private int w;
    private int h; 
    /**
     * -1 lets the run loop's first reopen check pass at once; after that a reopen waits two
     * seconds from the last attempt, whether it worked or not.
     */
    private long lastSensorOpenTime = -1;

    
    public BobbleCanvas(RockBobblehead m)
      {
        // false keeps key events delivered, which keyPressed needs in order to see the quit key.
        super(false);
        
        midlet = m;
        initialized = false;
        
        initLocale();
        try
          {
            background = Image.createImage("/bg.png");
            rail = Image.createImage("/rail.png");
            progressBar = Image.createImage("/progress.png");
          } catch(IOException e) {e.printStackTrace();}
      }

    public final void init(Display display)
      {      
        System.out.println("Init: " + initialized); 
        // Later calls return here once loading has finished.
        if(initialized)
            return;
        
        this.display  = display;

        setFullScreenMode(true);
        // setFullScreenMode replaces the off-screen buffer, so the Graphics is taken after it.
        graphics = getGraphics();
        h = getHeight();
        w = getWidth();
        render();
        // Loading holds the canvas lock, so a pause that arrives meanwhile waits, then still finds
        // state 0 and is deferred through pendingPause.
        synchronized(this)
          {
            try
              {
                simulation = SpringWorld.getInstance();
                simulation.load(MathUtil.readResource("/character2.data", getClass()));
                
                addProgress(15);
                motion = new RockEngine();
                scene = new Renderer(getWidth(), getHeight(), motion);
                
                addProgress(25);
                scene.loadModel("/Elvis06.bmp");
                
                addProgress(50);
                // Accelerometer
                System.out.println("Looking for accelerometer");
                try
                  {
                    // Takes the first sensor that reports acceleration in the user context; if
                    // none is found, the exception leaves sensorUrl null and the run loop retries
                    // the lookup.
                    sensorUrl = SensorManager.findSensors("acceleration", "user")[0].getUrl();
                  } catch(Exception e) {}
                System.out.println(sensorUrl);
              } catch(Exception e) {e.printStackTrace();}
          }
        
        initialized = true;
        // A stop during loading leaves state at 0, so the run loop never enters the game branch.
        if(stopped)
            return;
        state = 2;
        // Applies a pause requested while state was 0; with state now 2, pause really pauses.
        if(pendingPause)
          {
            pendingPause = false;
            pause();
          }
      }

    /**
     * Each step redraws at once, so the bar grows while loading goes on in the caller's thread.
     */
    private synchronized void addProgress(int p)
      {
        loadProgress += p;
        render();
        if(stopped)
            return;
      }

    /**
     * Loops until stop sets stopped; thread is cleared on exit so that startGame can create a new
     * one.
     */
    public final void run()
      {
        while(!stopped)
          {
            synchronized(this)
              {
                // Blocks here while paused; resume's notify wakes it.
                while(paused)
                  {
                    try
                      {                
                        wait();
                      } catch(Exception e) {e.printStackTrace();}
                    
                    // After each wake the engine's frame clock is set to the current time.
                    motion.setLastFrameTime(System.currentTimeMillis());
                  }
              }
            try
              {
                // Reopen sensor connection if closed, at most every two seconds, once init has
                // made the engine that listens to it. A pause cannot slip in between the check
                // and the open.
                synchronized(this)
                  {
                    // Example: with the last attempt at 10000 ms, the next open is tried only
                    // after 12000 ms.
                    if (!paused && motion != null && sensorConnection == null && 
                            lastSensorOpenTime + 1000 * 2 < System.currentTimeMillis())
                      {
                        try
                          {
                            if (sensorUrl == null) {
                              sensorUrl = SensorManager.findSensors("acceleration", "user")[0].getUrl();
                            }
                            sensorConnection = (SensorConnection) Connector.open(sensorUrl);
                            sensorConnection.setDataListener(motion, 1); 
                          } catch (Exception e) { e.printStackTrace(); }
                        // Stamped even when opening fails, so a failing sensor is retried at most
                        // every two seconds.
                        lastSensorOpenTime = System.currentTimeMillis();
                      }
                  }
                
                // Until init sets state 2, nothing is stepped or drawn; the loop still does the
                // sensor check and System.gc.
                if(state == 2)
                  {
                    // game loop
                    Thread.sleep(10);
                    try
                      {
                        motion.update();
                      } catch(Exception e) {}
                    
                    // flash the backlight while the engine is not idle
                    if (motion.getState() != 0) {
                      long now = System.currentTimeMillis();
                      // At most one flash per five seconds: after a flash at 0 ms, the next comes
                      // no sooner than 5001 ms.
                      if (now - lastFlashTime > 5 * 1000) {
                        lastFlashTime = now;
                        display.flashBacklight(1);
                        display.flashBacklight(0);
                        DeviceControl.setLights(0, 100);
                      }
                    }
                    
                    // render every second iteration
                    if(renderToggle)
                        try {render();} catch(Exception e) {}
                    
                    renderToggle = !renderToggle;
                  }
              } catch(Exception e) {e.printStackTrace();}   
            System.gc();
          }
        thread = null;
      }

    /**
     * Clears the screen to black, draws by state, adds the Exit label in the bottom-right corner
     * in every state, then pushes the off-screen buffer to the display with flushGraphics.
     */
    private void render()
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, w, h);
        
        switch(state)
          {
            case 0:
              graphics.setColor(0xffffff);
              // Centres the bar horizontally; only the leftmost 20 + loadProgress pixels of its
              // 20-pixel-high image are drawn, e.g. 60 once 15 and 25 have been added.
              int px = (getWidth() - progressBar.getWidth()) / 2;
              graphics.drawRegion(progressBar, 0, 0, 20 + loadProgress, 20,
                      0, px, getHeight() / 2 + 20, 0);
              graphics.setColor(0xffffff);
              graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
              											Font.SIZE_SMALL));
              graphics.drawString(exitLabels[localeIndex], getWidth() - 3, getHeight() - 4,
                              Graphics.RIGHT | Graphics.BOTTOM);
              break;
            case 2:
              graphics.drawImage(background, 0, 0, 0);              
              scene.render(graphics);
              // Anchored by its bottom-left corner at the bottom edge of the screen.
              graphics.drawImage(rail, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
              break;
            default:
              break;            
          }
        
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
        											Font.SIZE_SMALL));
        graphics.drawString(exitLabels[localeIndex], getWidth() - 3, getHeight() - 4,
                        Graphics.RIGHT | Graphics.BOTTOM);        
        
        flushGraphics();
      }
    
    private static String locales[] =
    {"en-UK", "de-DE", "es-ES", "fr-FR", "it-IT", "zh-ZS", "zh-ZH", "zh-ZT", "zh-CN", "zh-HK", "zh-TW"};
 
       
    // key code -7 quits the application
    public final void keyPressed(int keyCode)
      {
        if(keyCode == -7)
          {
            midlet.quit();
          }                
      }

    protected final void showNotify()
      {
        System.out.println("showNotify");
        // Coming back into view goes through the MIDlet to startGame, which starts the thread or
        // resumes it.
        midlet.restartGame();
      }

    protected final void hideNotify()
      {
	      // Leaving view goes through the MIDlet to pause, which closes the sensor connection.
	      midlet.pauseApp();
      }

    // starts the game thread, or resumes it when paused
    public final void startGame()
      {
        System.out.println("start");

        // A null thread means that none has started yet or that the last one ended after stop.
        if(this.thread == null)
          {
            thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            initLocale();
            // Before init has finished, motion and sensorUrl are not ready, so opening the sensor
            // is left to the run loop.
            if (initialized) {
              try
                {
                  sensorConnection = (SensorConnection) Connector.open(sensorUrl);
                  sensorConnection.setDataListener(motion, 1);
                } catch(Exception e) {e.printStackTrace();}
              // Stamping the time keeps the run loop from reopening within the next two seconds.
              lastSensorOpenTime = System.currentTimeMillis();
            }
            if (motion != null)
              motion.setLastFrameTime(System.currentTimeMillis());
            thread.start();
          }
        else
          {
            if(this.paused)
                this.resume();
          }
      }
    
    /**
     * Set by pause during loading (state 0); init turns it into a real pause, and resume clears
     * it.
     */
    private boolean pendingPause = false; 
            
    public final synchronized void pause()
      {
        if(this.paused)
          {
            // Already paused
            return;
          }
        else
            if (state == 0)
              {
                // Still initializing, will pause later
                pendingPause = true;
                // Until init finishes, the pause is only recorded in pendingPause. init applies
                // it once loading completes.
                return;
              }
            else
                this.paused = true;
        
        // The listener is removed before closing, and the null field lets run or resume open a new
        // connection.
        if (sensorConnection != null) {
          sensorConnection.removeDataListener();
          try {
            sensorConnection.close();
          } catch (Exception e) {}
          sensorConnection = null;
        }
      }
    
    private synchronized void resume()
      {
        pendingPause = false;
        if(this.paused)
          {
            // Ready to resume
            // ---------------------------
            initLocale();
            try
              {
                // A failed open leaves the field null; the run loop retries two seconds after
                // lastSensorOpenTime.
                sensorConnection = (SensorConnection) Connector.open(sensorUrl);
                sensorConnection.setDataListener(motion, 1);
              } catch(Exception e) {}
            lastSensorOpenTime = System.currentTimeMillis();
            motion.setLastFrameTime(System.currentTimeMillis());
          }
        
        this.paused = false;
        // Wakes the run thread, the only code here that waits on the canvas.
        this.notify();
      }

    public final void stop()
      {
            // The run loop sees this at the end of its current pass and exits.
            stopped = true;
        if (sensorConnection != null) {
          sensorConnection.removeDataListener();
          try {
            sensorConnection.close();
          } catch (Exception e) {}
          sensorConnection = null;
        }
      }

    /**
     * Picks localeIndex from microedition.locale: first an exact match or a bare two-letter code,
     * then any entry with the same language prefix, else 0 (English). Examples: de-DE gives 1, fr
     * gives 3, fr-CA gives 3 through the prefix pass, and zh-SG gives 5, the first zh entry.
     */
    private void initLocale() {          
      locale = System.getProperty("microedition.locale");
      Log.printLine("stripped locale is: " + locale.substring(0, 2));
      for(int i = 0; i < locales.length; i++)
        {
          if(locale.equals(locales[i]) ||
            locale.equals(locales[i].substring(0, 2)))
            {
              localeIndex = i;
              return;
            }
        }
      for(int i = 0; i < locales.length; i++)
        {
          if(locale.substring(0, 2).equals(locales[i].substring(0, 2)))
            {
              localeIndex = i;
              return;
            }
        }
      System.out.println("Platform locale " + locale +
              		          " not found in application defined locale list, will use English for labels");
      localeIndex = 0;
    }
  }
