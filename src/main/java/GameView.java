import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
  public static javax.microedition.midlet.MIDlet midlet;
  private static boolean buffered;
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static Graphics screenGraphics;
  public static boolean visible;
  public static boolean ready;
  public static int background;
  public static int flags;
  public static int margin;
  public static int shake;
  public volatile boolean running;
  public static boolean transitioning;
  public static byte transitionType;
  public static int transitionOffset;
  public static int transitionSpeed;
  public static byte[] cellActive;
  public static short[] cellValue;
  private static int keys;
  public static int pressed;
  public static int justPressed;
  public static int justReleased;
  
  public GameView(javax.microedition.midlet.MIDlet paramMIDlet)
  {
    super(false);
    
    midlet = paramMIDlet;
    Runtime.getRuntime();
    
    background = 0;
    flags = 0;
    margin = 0;
    shake = 0;
    transitioning = false;
    
    setFullScreenMode(true);
    
    buffered = false;
    
    screenGraphics = getGraphics();
    if (buffered) {
      buffer = Image.createImage(168, 216);
      
      bufferGraphics = buffer.getGraphics();
    }
    
    visible = true;
    
    Display.getDisplay(midlet).setCurrent(this);
  }
  
  public final void showNotify()
  {
    visible = true;
  }
  
  public final void hideNotify() { MathUtil.gc();
    System.gc();
    
    visible = false;
    
    // Key state is cleared so that keys held at suspend do not stay pressed when play resumes.
    if (GameEngine.countdown == 10) {
      GameEngine.pauseRequested = true;
      justReleased = 0;
      justPressed = 0;
      pressed = 0;
      keys = 0;
    } }
  
  public final void stop() { hideNotify(); }
  
  public static final void setFullClip(Graphics paramGraphics)
  {
    // The full screen is 176 x 220, while the game area and buffer are 168 x 216.
    paramGraphics.setClip(0, 0, 176, 220);
  }
  
  public static final boolean clipInnerArea(Graphics paramGraphics) {
    // Each margin is capped at half the screen size, so the width and height below never go
    // negative. For example, a margin of 30 gives a clip of (30, 30, 116, 160).
    int i = margin;
    if (i > 88) {
      i = 88;
    }
    int j = margin;
    if (j > 110) {
      j = 110;
    }
    int k = 176 - (i << 1);
    int m = 220 - (j << 1);
    
    paramGraphics.setClip(i, j, k, m);
    
    // The result is false when a margin of 88 or more leaves no visible area.
    return (k != 0) && (m != 0); }
  
  public static final void clipToBuffer(Graphics paramGraphics) { paramGraphics.setClip(0, 0, 168, 216); }
  
  public final void renderFrame()
  {
    paint(screenGraphics);
    flushGraphics();
  }
  
  public final void paint(Graphics paramGraphics)
  {
    if ((!ready) || (!visible)) {
      return;
    }
    
    // Draw into the off-screen buffer while a transition runs
    boolean bool = (buffered) || (transitioning);
    
    if ((flags & 0x1) != 0)
    {
      // Graphics translation adds up across calls, so it is reset to the origin before every use.
      paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
      GameEngine.drawScreen(paramGraphics);
    }
    else
    {
      Graphics localGraphics = paramGraphics;
      if (bool) {
        localGraphics = bufferGraphics;
        localGraphics.translate(-localGraphics.getTranslateX(), -localGraphics.getTranslateY());
        
        clipToBuffer(localGraphics);
        
        localGraphics.setColor(background);
        localGraphics.fillRect(0, 0, 168, 216);
      }
      
      paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
      setFullClip(paramGraphics);
      paramGraphics.setColor(background);
      paramGraphics.fillRect(0, 0, 176, 220);
      
      if (!bool) {
        // The offset (4, 2) centres the 168 x 216 game area on the 176 x 220 screen; with a
        // buffer, drawImage at (4, 2) does the same job.
        paramGraphics.translate(4, 2);
        
        if (shake > 0) {
          // The remainder can be negative, so each shake offset falls between about -shake/4 and
          // +shake/4. The shake then fades by one every frame.
          int i = GameEngine.random.nextInt() % shake >> 2;
          int j = GameEngine.random.nextInt() % shake >> 2;
          shake -= 1;
          
          paramGraphics.translate(i, j);
        }
      }
      
      clipToBuffer(paramGraphics);
      GameEngine.drawScreen(localGraphics);
      
      if (bool)
      {
        setFullClip(paramGraphics);
        paramGraphics.translate(-paramGraphics.getTranslateX(), -paramGraphics.getTranslateY());
        if (transitioning) {
          drawTransition(paramGraphics);
        } else {
          paramGraphics.drawImage(buffer, 4, 2, 20);
        }
      }
      
      return;
    }
  }
  
  public final void run()
  {
    this.running = true;
    while (this.running) {
      renderFrame();
      try {
        // A 50 ms sleep after each frame caps the loop at about 20 frames per second. The loop
        // stops once running is cleared.
        Thread.sleep(50L);
      } catch (Exception localException) {}
    }
  }
  
  public static final void startTransition(byte paramByte) {
    // Without a permanent buffer, one is made only for the transition. drawTransition frees it
    // again once the transition ends.
    if (!buffered) {
      buffer = Image.createImage(168, 216);
      
      bufferGraphics = buffer.getGraphics();
    }
    
    transitionType = paramByte;
    transitioning = true;
    switch (paramByte) {
    case 0: 
      transitionOffset = 0;
      transitionSpeed = MathUtil.toFixed(12);
      break;
    case 1: 
      transitionOffset = 176;
      transitionSpeed = MathUtil.toFixed(12);
      break;
    case 2: 
      // There is one cell per buffer row (216). New Java arrays are already zero, so the loop only
      // restates that.
      cellActive = new byte[216];
      cellValue = new short[216];
      
      for (int i = 0; i < 216; i++) {
        cellActive[i] = 0;
      }
      transitionSpeed = MathUtil.toFixed(16);
      break;
    case 3: 
      // 252 cells make a 14 x 18 grid of 12-pixel squares.
      cellActive = new byte[252];
      cellValue = new short[252];
      transitionSpeed = MathUtil.toFixed(2);
      
      for (int i = 0; i < 252; i++) {
        cellActive[i] = 0;
      }
      
      break;
    }
  }
  
  public static final void drawTransition(Graphics paramGraphics)
  {
    int i = MathUtil.fixedMul(transitionSpeed, GameEngine.frameScale);
    switch (transitionType) {
    case 0: 
      drawScrollOut(paramGraphics, i);
      break;
    case 1: 
      drawScrollIn(paramGraphics, i);
      break;
    case 2: 
      drawSlideCells(paramGraphics, i);
      break;
    case 3: 
      drawDissolve(paramGraphics, i);
      break;
    }
    
    // These are freed only after the transition has finished on this frame and no permanent buffer
    // is kept.
    if ((!transitioning) && (!buffered)) {
      buffer = null;
      cellValue = null;
      cellActive = null;
    }
  }
  
  public static final void drawScrollOut(Graphics paramGraphics, int paramInt)
  {
    int i = buffer.getWidth();
    int j = buffer.getHeight();

    int k = i + 4;
    
    // Every second line from the top down
    int m = 2 + transitionOffset;
    // Every second row is revealed, from row 2 downward and from the last row upward, until
    // transitionOffset reaches the buffer height.
    for (int n = 2; n < m; n += 2) {
      paramGraphics.setClip(0, n, k, 1);
      paramGraphics.drawImage(buffer, 4, 2, 20);
    }
    
    // Every second line from the bottom up
    int n = 2 + j - 1;
    int i1 = n - transitionOffset;
    for (int i2 = n; i2 >= i1; i2 -= 2) {
      paramGraphics.setClip(0, i2, k, 1);
      paramGraphics.drawImage(buffer, 4, 2, 20);
    }
    
    transitionOffset += MathUtil.fromFixed(paramInt);
    if (transitionOffset >= j) {
      transitioning = false;
    }
  }
  
  public static final void drawScrollIn(Graphics paramGraphics, int paramInt) {
    int i = buffer.getWidth();
    int j = buffer.getHeight();

    int k = i + 4;
    
    int m = 2 + j;
    for (int n = 2; n < m; n++) {
      paramGraphics.setClip(0, n, k, 1);
      
      // Even lines slide in from the left, odd lines from the right
      int x = (n % 2 == 0 ? 4 - transitionOffset : 4 + transitionOffset);
      // Offset starts at 176 (one screen width) and moves toward 0, at which point every row lines
      // up at x = 4.
      paramGraphics.drawImage(buffer, x, 2, 20);
    }
    
    transitionOffset -= MathUtil.fromFixed(paramInt);
    if (transitionOffset <= 0) {
      transitioning = false;
    }
  }
  
  public static final void drawSlideCells(Graphics paramGraphics, int paramInt)
  {
    int i = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(7), GameEngine.frameScale));
    
    for (int j = 0; j < i; j++) {
      spawnCell((byte)1, (short)176, 216);
      spawnCell((byte)2, (short)176, 216);
    }

    int k = buffer.getWidth();
    int m = buffer.getHeight();

    int n = k + 4;
    
    int i1 = 2 + m;
    boolean bool = true;
    for (int i2 = 2; i2 < i1; i2++) {
      int i3 = i2 - 2;
      if (cellActive[i3] != 0) {
        paramGraphics.setClip(0, i2, n, 1);
        
        // Type 1 rows come in from the left and type 2 rows from the right. The transition ends
        // only when every row is active and has reached 0.
        int x = (cellActive[i3] == 1 ? 4 - cellValue[i3] : 4 + cellValue[i3]);
        paramGraphics.drawImage(buffer, x, 2, 20);
        
        cellValue[i3] -= MathUtil.fromFixed(paramInt);
        if (cellValue[i3] <= 0) {
          cellValue[i3] = 0;
        } else {
          bool = false;
        }
      } else {
        bool = false;
      }
    }
    
    if (bool) {
      transitioning = false;
    }
  }
  
  public static final void drawDissolve(Graphics paramGraphics, int paramInt)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    
    int n = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(10), GameEngine.frameScale));
    
    for (int i1 = 0; i1 < n; i1++) {
      spawnCell((byte)1, (short)0, 252);
    }
    
    i = 0;
    
    int i2 = MathUtil.toFixed(12);
    
    // 14 x 18 grid of 12-pixel cells, each growing from its centre
    boolean bool = true;
    for (j = 0; j < 14; j++) {
      for (k = 0; k < 18; k++) {
        if (cellActive[i] != 0) {
          int i3 = MathUtil.fromFixed(cellValue[i]);
          // The clip is a square of side i3 centred on cell (j, k). For example, cell (0, 0) with
          // size 4 clips (8, 6, 4, 4).
          paramGraphics.setClip(4 + j * 12 + (12 >> 1) - (i3 >> 1), 2 + k * 12 + (12 >> 1) - (i3 >> 1), i3, i3);
          
          paramGraphics.drawImage(buffer, 4, 2, 20);
          cellValue[i] += paramInt;
          // A cell grows until it reaches i2, a limit chosen again every frame. The transition
          // ends only once all 252 cells have reached it.
          if (cellValue[i] > i2) {
            cellValue[i] = ((short)i2);
          } else {
            bool = false;
          }
        } else {
          bool = false;
        }
        
        i++;
      }
    }
    
    if (bool) {
      transitioning = false;
    }
  }
  
  // Activates the first free cell at or after a random index, wrapping around
  public static final void spawnCell(byte paramByte, short paramShort, int paramInt) {
    // paramInt must equal the cell array length. j is the index just before the start, so each
    // cell is checked once; when every cell is taken, nothing changes.
    int i = Math.abs(GameEngine.random.nextInt() % paramInt);
    
    int j = i - 1; if (j < 0) j = paramInt - 1;
    for (;;) { if (cellActive[i] == 0) {
        cellActive[i] = paramByte;
        cellValue[i] = paramShort;
        return;
      }
      if (i == j) {
        break;
      }
      i++;
      if (i == paramInt) i = 0;
    }
  }
  
  public static final void resetKeys()
  {
    keys = 0;
    pressed = 0;
    justPressed = 0;
    justReleased = 0;
  }
  
  public final int keyToMask(int paramInt) {
    switch (paramInt) {
    case 48: 
      return 1;
    case 49: 
      return 2;
    case 50: 
      return 4;
    case 51: 
      return 8;
    case 53: 
      return 32;
    case 52: 
      return 16;
    case 54: 
      return 64;
    case 55: 
      return 128;
    case 57: 
      return 512;
    case 56: 
      return 256;
    case 35: 
      return 2048;
    case 42: 
      return 1024;
    case -2: 
      return 32768;
    case -1: 
      return 16384;
    case -3: 
      return 65536;
    case -4: 
      return 131072;
    case -5: 
      return 262144;
    case -6: 
      return 4096;
    case -7: 
      return 8192;
    }
    return 0;
  }
  
  public final synchronized void keyPressed(int paramInt) { keys |= keyToMask(paramInt); }
  
  public final synchronized void keyReleased(int paramInt)
  {
    // XOR with all ones is a bitwise NOT, so only this key's bit is cleared. Unknown keys map to 0
    // and leave keys unchanged.
    keys &= (keyToMask(paramInt) ^ 0xFFFFFFFF);
  }
  
  public static final void updateKeys()
  {
    // i holds the previous frame's state. justPressed and justReleased are the bits that changed
    // since that frame.
    int i = pressed;
    // Each mask is an OR of keyToMask bits, so several physical keys can drive one action. For
    // example, 16398 = 16384 | 8 | 4 | 2.
    pressed = ifKeyDown(16398, 1);
    pressed |= ifKeyDown(33664, 2);
    pressed |= ifKeyDown(65682, 4);
    pressed |= ifKeyDown(131656, 8);
    pressed |= ifKeyDown(262176, 16);
    
    pressed |= ifKeyDown(8192, 32);
    pressed |= ifKeyDown(4096, 64);
    pressed |= ifKeyDown(8192, 128);
    
    pressed |= ifKeyDown(2048, 256);
    pressed |= ifKeyDown(1024, 512);
    pressed |= ifKeyDown(1, 1024);
    
    // Opposite directions cancel each other
    if ((pressed & 0x4) != 0) {
      // Because the checks run in this order, 0x4 wins over 0x8 and 0x1 wins over 0x2 when both
      // are held.
      pressed &= 0xFFFFFFFF ^ 0x8;
    }
    if ((pressed & 0x8) != 0) {
      pressed &= 0xFFFFFFFF ^ 0x4;
    }
    if ((pressed & 0x1) != 0) {
      pressed &= 0xFFFFFFFF ^ 0x2;
    }
    if ((pressed & 0x2) != 0) {
      pressed &= 0xFFFFFFFF ^ 0x1;
    }
    
    justPressed = 0;
    if (((pressed & 0x1) != 0) && ((i & 0x1) == 0))
      justPressed |= 0x1;
    if (((pressed & 0x2) != 0) && ((i & 0x2) == 0))
      justPressed |= 0x2;
    if (((pressed & 0x4) != 0) && ((i & 0x4) == 0))
      justPressed |= 0x4;
    if (((pressed & 0x8) != 0) && ((i & 0x8) == 0))
      justPressed |= 0x8;
    if (((pressed & 0x10) != 0) && ((i & 0x10) == 0))
      justPressed |= 0x10;
    if (((pressed & 0x20) != 0) && ((i & 0x20) == 0))
      justPressed |= 0x20;
    if (((pressed & 0x40) != 0) && ((i & 0x40) == 0))
      justPressed |= 0x40;
    if (((pressed & 0x80) != 0) && ((i & 0x80) == 0))
      justPressed |= 0x80;
    if (((pressed & 0x100) != 0) && ((i & 0x100) == 0))
      justPressed |= 0x100;
    if (((pressed & 0x200) != 0) && ((i & 0x200) == 0))
      justPressed |= 0x200;
    if (((pressed & 0x400) != 0) && ((i & 0x400) == 0)) {
      justPressed |= 0x400;
    }
    justReleased = 0;
    if (((pressed & 0x1) == 0) && ((i & 0x1) != 0))
      justReleased |= 0x1;
    if (((pressed & 0x2) == 0) && ((i & 0x2) != 0))
      justReleased |= 0x2;
    if (((pressed & 0x4) == 0) && ((i & 0x4) != 0))
      justReleased |= 0x4;
    if (((pressed & 0x8) == 0) && ((i & 0x8) != 0))
      justReleased |= 0x8;
    if (((pressed & 0x10) == 0) && ((i & 0x10) != 0))
      justReleased |= 0x10;
    if (((pressed & 0x20) == 0) && ((i & 0x20) != 0))
      justReleased |= 0x20;
    if (((pressed & 0x40) == 0) && ((i & 0x40) != 0))
      justReleased |= 0x40;
    if (((pressed & 0x80) == 0) && ((i & 0x80) != 0))
      justReleased |= 0x80;
    if (((pressed & 0x100) == 0) && ((i & 0x100) != 0))
      justReleased |= 0x100;
    if (((pressed & 0x200) == 0) && ((i & 0x200) != 0))
      justReleased |= 0x200;
    if (((pressed & 0x400) == 0) && ((i & 0x400) != 0)) {
      justReleased |= 0x400;
    }
  }
  
  public static final int ifKeyDown(int paramInt1, int paramInt2)
  {
    return (keys & paramInt1) != 0 ? paramInt2 : 0;
  }
}
