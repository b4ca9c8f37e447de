/*
 * Game entry point. On the first start it creates the GameView and runs GameEngine.mainLoop on a
 * new thread. Later starts only make that view current again, and pauseApp forwards to the view's
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BSG extends MIDlet implements Runnable
{
  public static BSG s_midlet;
  private static boolean started;
  public static GameView s_device;
  private Thread thread;
  
  static
  {
    started = false;
  }
  
  public BSG() { s_midlet = this; }
  
  public final void startApp()
  {
    // started is static and set only here, so resuming the MIDlet reuses s_device and never builds
    // a second view or game thread.
    if (!started) {
      s_device = new GameView(this);
      started = true;
      this.thread = new Thread(this);
      this.thread.start();
    } else {
      Display.getDisplay(this).setCurrent(s_device);
    }
  }
  
  public final void exit() {
    notifyDestroyed();
  }
  
  public final void pauseApp() { s_device.hideNotify(); }
  
  public final void destroyApp(boolean unconditional) {}
  
  public final void run()
  {
    // The whole game runs first, then the view is stopped and released, and notifyDestroyed is
    // called last.
    GameEngine.mainLoop();
    
    s_device.stop();
    s_device = null;
    
    exit();
  }
}
