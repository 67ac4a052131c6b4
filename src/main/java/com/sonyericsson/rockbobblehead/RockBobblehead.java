package com.sonyericsson.rockbobblehead;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RockBobblehead extends MIDlet
  {
    private Display display;
    private BobbleCanvas canvas;
    private boolean started = false;
    
    protected void destroyApp(boolean isUnconditional)
      {
        if(canvas != null)
            canvas.stop();
      }
    
    protected void pauseApp()
      {
        if(canvas != null)
            canvas.pause();
      }
    
    protected final void restartGame()
      {
        if(canvas != null)
            canvas.startGame();
      }
    
    protected void startApp()
      {
        // startApp runs again after every pause, so this guard builds the canvas and loads the
        // model only on the first call; a later call resumes the game.
        if(!started)
          {
            canvas = new BobbleCanvas(this);
            display = Display.getDisplay(this);
            canvas.init(display);
            display.setCurrent(canvas);
            started = true;
          }
        else
            restartGame();
      }
    
    public final void quit()
      {
        // This stops the game thread and closes the sensor before the platform is told the MIDlet
        // is gone.
        destroyApp(true);
        notifyDestroyed();
      }
  }
