/*
 * Full-screen game canvas that draws GameEngine.drawScreen into a 168x216 area centred on a
 * 176x220 screen, and keeps key state as bit masks. keyPressed and keyReleased update the raw keys
 * mask from event callbacks. updateKeys turns that mask into action bits in pressed and derives
 * justPressed and justReleased, so it must run once per frame. startTransition allocates the
 * off-screen buffer and cell arrays. While transitioning, paint draws the scene into that buffer
 * and drawTransition reveals it with one of four effects, dropping the buffer once the effect
 * ends. All state is static and shared with the game engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
  public static javax.microedition.midlet.MIDlet midlet;
  /**
   * Private and only ever set to false, so the off-screen buffer exists only from startTransition
   * until the transition ends.
   */
  private static boolean buffered;
  private static Image buffer;
  private static Graphics bufferGraphics;
  private static Graphics screenGraphics;
  public static boolean visible;
  /**
   * paint draws nothing until both ready and visible are true.
   */
  public static boolean ready;
  public static int background;
  /**
   * Bit 0 makes paint draw straight to the screen with no offset, background fill, shake or
   * buffer.
   */
  public static int flags;
  public static int margin;
  /**
   * Counts down by one per painted frame and also bounds the random jitter.
   */
  public static int shake;
  public volatile boolean running;
  public static boolean transitioning;
  public static byte transitionType;
  public static int transitionOffset;
  public static int transitionSpeed;
  /**
   * Per-row state for transition type 2 (216 rows) or per-cell state for type 3 (252 cells); 0
   * marks a free slot, 1 or 2 a direction.
   */
  public static byte[] cellActive;
  /**
   * Pixel offset for type 2, fixed-point square size for type 3.
   */
  public static short[] cellValue;
  /**
   * Raw mask of held keys built from keyToMask bits; written by the synchronized key callbacks.
   */
  private static int keys;
  public static int pressed;
  public static int justPressed;
  public static int justReleased;
  
  public GameView(javax.microedition.midlet.MIDlet owner)
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    
    midlet = owner;
    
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
    
    // Shows this canvas right away, so startApp needs no separate setCurrent on first start.
    Display.getDisplay(midlet).setCurrent(this);
  }
  
  public final void showNotify()
  {
    visible = true;
  }
  
  /**
   * Clears visible so paint stops drawing. When gameState is 10 it also requests a pause and
   * clears all key state, so no key appears held after the game returns.
   */
  public final void hideNotify() { MathUtil.gc();
    System.gc();
    
    visible = false;
    
    if (GameEngine.gameState == 10) {
      GameEngine.pauseRequested = true;
      justReleased = 0;
      justPressed = 0;
      pressed = 0;
      keys = 0;
    } }
  
  public final void stop() { hideNotify(); }
  
  public static final void setFullClip(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
  }
  
  /**
   * margin insets the clip on all sides, capped at half the screen on each axis. Margin 30 gives
   * (30, 30, 116, 160); margin 100 caps x at 88, the width becomes 0 and the method returns false.
   */
  public static final boolean clipInnerArea(Graphics g) {
    int clipX = margin;
    if (clipX > 88) {
      clipX = 88;
    }
    int clipY = margin;
    if (clipY > 110) {
      clipY = 110;
    }
    int clipWidth = 176 - (clipX << 1);
    int clipHeight = 220 - (clipY << 1);
    
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    
    return (clipWidth != 0) && (clipHeight != 0); }
  
  public static final void clipToBuffer(Graphics g) { g.setClip(0, 0, 168, 216); }
  
  /**
   * paint draws into the GameCanvas off-screen graphics, and flushGraphics then pushes that to the
   * display.
   */
  public final void renderFrame()
  {
    paint(screenGraphics);
    flushGraphics();
  }
  
  public final void paint(Graphics g)
  {
    if ((!ready) || (!visible)) {
      return;
    }
    
    // Draw into the off-screen buffer while a transition runs
    boolean useBuffer = (buffered) || (transitioning);
    
    if ((flags & 0x1) != 0)
    {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      GameEngine.drawScreen(g);
    }
    else
    {
      Graphics target = g;
      if (useBuffer) {
        target = bufferGraphics;
        target.translate(-target.getTranslateX(), -target.getTranslateY());
        
        clipToBuffer(target);
        
        target.setColor(background);
        target.fillRect(0, 0, 168, 216);
      }
      
      // The whole screen is cleared to background first, so borders outside the 168x216 area are
      // always filled.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      setFullClip(g);
      g.setColor(background);
      g.fillRect(0, 0, 176, 220);
      
      if (!useBuffer) {
        // Offset (4, 2) centres the 168x216 area on the 176x220 screen.
        g.translate(4, 2);
        
        if (shake > 0) {
          // With shake 8, nextInt() % 8 lies in -7..7 and the arithmetic shift maps that to -2..1
          // pixels.
          int shakeX = GameEngine.random.nextInt() % shake >> 2;
          int shakeY = GameEngine.random.nextInt() % shake >> 2;
          shake -= 1;
          
          g.translate(shakeX, shakeY);
        }
      }
      
      // Clips to the 168x216 area relative to the current translation, which includes any shake
      // offset.
      clipToBuffer(g);
      GameEngine.drawScreen(target);
      
      if (useBuffer)
      {
        setFullClip(g);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (transitioning) {
          drawTransition(g);
        } else {
          g.drawImage(buffer, 4, 2, 20);
        }
      }
      
      return;
    }
  }
  
  /**
   * Renders a frame roughly every 50 ms until running is cleared.
   */
  public final void run()
  {
    this.running = true;
    while (this.running) {
      renderFrame();
      try {
        Thread.sleep(50L);
      } catch (Exception localException) {}
    }
  }
  
  /**
   * Allocates the buffer unless buffered, then sets up the effect. Type 0 grows an offset from 0,
   * type 1 shrinks one from 176, and types 2 and 3 clear 216 row slots or 252 grid cells; speeds
   * are fixed point.
   */
  public static final void startTransition(byte type) {
    if (!buffered) {
      buffer = Image.createImage(168, 216);
      
      bufferGraphics = buffer.getGraphics();
    }
    
    transitionType = type;
    transitioning = true;
    switch (type) {
    case 0: 
      transitionOffset = 0;
      transitionSpeed = MathUtil.toFixed(12);
      break;
    case 1: 
      transitionOffset = 176;
      transitionSpeed = MathUtil.toFixed(12);
      break;
    case 2: 
      cellActive = new byte[216];
      cellValue = new short[216];
      
      for (int i = 0; i < 216; i++) {
        cellActive[i] = 0;
      }
      transitionSpeed = MathUtil.toFixed(16);
      break;
    case 3: 
      cellActive = new byte[252];
      cellValue = new short[252];
      transitionSpeed = MathUtil.toFixed(2);
      
      for (int i = 0; i < 252; i++) {
        cellActive[i] = 0;
      }
      
      break;
    }
  }
  
  public static final void drawTransition(Graphics g)
  {
    // Scaling the speed by frameScale ties the transition's pace to frame time.
    int step = MathUtil.fixedMul(transitionSpeed, GameEngine.frameScale);
    switch (transitionType) {
    case 0: 
      drawScrollOut(g, step);
      break;
    case 1: 
      drawScrollIn(g, step);
      break;
    case 2: 
      drawSlideCells(g, step);
      break;
    case 3: 
      drawDissolve(g, step);
      break;
    }
    
    // Once an effect clears transitioning, the buffer and cell arrays are released so the next
    // startTransition reallocates them.
    if ((!transitioning) && (!buffered)) {
      buffer = null;
      cellValue = null;
      cellActive = null;
    }
  }
  
  public static final void drawScrollOut(Graphics g, int step)
  {
    int bufferWidth = buffer.getWidth();
    int bufferHeight = buffer.getHeight();

    int clipWidth = bufferWidth + 4;
    
    // Every second line from the top down
    int topEndY = 2 + transitionOffset;
    for (int topY = 2; topY < topEndY; topY += 2) {
      g.setClip(0, topY, clipWidth, 1);
      g.drawImage(buffer, 4, 2, 20);
    }
    
    // Every second line from the bottom up
    int lastY = 2 + bufferHeight - 1;
    int bottomEndY = lastY - transitionOffset;
    for (int bottomY = lastY; bottomY >= bottomEndY; bottomY -= 2) {
      g.setClip(0, bottomY, clipWidth, 1);
      g.drawImage(buffer, 4, 2, 20);
    }
    
    transitionOffset += MathUtil.fromFixed(step);
    if (transitionOffset >= bufferHeight) {
      transitioning = false;
    }
  }
  
  /**
   * Draws every line shifted sideways by the offset, which shrinks from 176 to 0 so the image
   * closes in from both sides.
   */
  public static final void drawScrollIn(Graphics g, int step) {
    int bufferWidth = buffer.getWidth();
    int bufferHeight = buffer.getHeight();

    int clipWidth = bufferWidth + 4;
    
    int endY = 2 + bufferHeight;
    for (int lineY = 2; lineY < endY; lineY++) {
      g.setClip(0, lineY, clipWidth, 1);
      
      // Even lines slide in from the left, odd lines from the right
      int x = (lineY % 2 == 0 ? 4 - transitionOffset : 4 + transitionOffset);
      g.drawImage(buffer, x, 2, 20);
    }
    
    transitionOffset -= MathUtil.fromFixed(step);
    if (transitionOffset <= 0) {
      transitioning = false;
    }
  }
  
  /**
   * Each frame activates a batch of random free rows, half sliding from the left and half from the
   * right, each starting 176 pixels away. Rows move by step until their offset is 0. The effect
   * ends only when every row is active and settled.
   */
  public static final void drawSlideCells(Graphics g, int step)
  {
    int spawnCount = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(7), GameEngine.frameScale));
    
    for (int spawned = 0; spawned < spawnCount; spawned++) {
      spawnCell((byte)1, (short)176, 216);
      spawnCell((byte)2, (short)176, 216);
    }

    int bufferWidth = buffer.getWidth();
    int bufferHeight = buffer.getHeight();

    int clipWidth = bufferWidth + 4;
    
    int endY = 2 + bufferHeight;
    boolean done = true;
    for (int lineY = 2; lineY < endY; lineY++) {
      int rowIndex = lineY - 2;
      if (cellActive[rowIndex] != 0) {
        g.setClip(0, lineY, clipWidth, 1);
        
        int x = (cellActive[rowIndex] == 1 ? 4 - cellValue[rowIndex] : 4 + cellValue[rowIndex]);
        g.drawImage(buffer, x, 2, 20);
        
        // Rows stop at 0 instead of overshooting past their final position.
        cellValue[rowIndex] -= MathUtil.fromFixed(step);
        if (cellValue[rowIndex] <= 0) {
          cellValue[rowIndex] = 0;
        } else {
          done = false;
        }
      } else {
        done = false;
      }
    }
    
    if (done) {
      transitioning = false;
    }
  }
  
  /**
   * Reveals the buffer through 12-pixel squares that appear in random order and grow by step each
   * frame.
   */
  public static final void drawDissolve(Graphics g, int step)
  {
    int index = 0;
    int column = 0;
    int row = 0;
    
    int spawnCount = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(10), GameEngine.frameScale));
    
    for (int spawned = 0; spawned < spawnCount; spawned++) {
      spawnCell((byte)1, (short)0, 252);
    }
    
    int maxSize = MathUtil.toFixed(12);
    
    // 14 x 18 grid of 12-pixel cells, each growing from its centre
    boolean done = true;
    for (column = 0; column < 14; column++) {
      for (row = 0; row < 18; row++) {
        if (cellActive[index] != 0) {
          int cellSize = MathUtil.fromFixed(cellValue[index]);
          // The clip is a square of side cellSize centred on cell (column, row). For example, cell (0, 0) with
          // size 4 clips (8, 6, 4, 4).
          g.setClip(4 + column * 12 + (12 >> 1) - (cellSize >> 1), 2 + row * 12 + (12 >> 1) - (cellSize >> 1), cellSize, cellSize);
          
          g.drawImage(buffer, 4, 2, 20);
          // step is fixed point, matching cellValue, which fromFixed converts to pixels when
          // drawing.
          cellValue[index] += step;
          // A cell grows until it reaches maxSize, a limit chosen again every frame. The transition
          // ends only once all 252 cells have reached it.
          if (cellValue[index] > maxSize) {
            cellValue[index] = ((short)maxSize);
          } else {
            done = false;
          }
        } else {
          done = false;
        }
        
        index++;
      }
    }
    
    if (done) {
      transitioning = false;
    }
  }
  
  // Activates the first free cell at or after a random index, wrapping around
  public static final void spawnCell(byte type, short startValue, int cellCount) {
    // cellCount must equal the cell array length. lastSlot is the index just before the start, so each
    // cell is checked once; when every cell is taken, nothing changes.
    int slot = Math.abs(GameEngine.random.nextInt() % cellCount);
    
    int lastSlot = slot - 1; if (lastSlot < 0) lastSlot = cellCount - 1;
    for (;;) { if (cellActive[slot] == 0) {
        cellActive[slot] = type;
        cellValue[slot] = startValue;
        return;
      }
      if (slot == lastSlot) {
        break;
      }
      slot++;
      if (slot == cellCount) slot = 0;
    }
  }
  
  /**
   * Clears raw and derived key state at once, so no press or release carries over.
   */
  public static final void resetKeys()
  {
    keys = 0;
    pressed = 0;
    justPressed = 0;
    justReleased = 0;
  }
  
  /**
   * Maps each handled key code to one distinct bit; any other code gives 0 and is ignored.
   */
  public final int keyToMask(int keyCode) {
    switch (keyCode) {
    case KEY_NUM0: 
      return 1;
    case KEY_NUM1: 
      return 2;
    case KEY_NUM2: 
      return 4;
    case KEY_NUM3: 
      return 8;
    case KEY_NUM5: 
      return 32;
    case KEY_NUM4: 
      return 16;
    case KEY_NUM6: 
      return 64;
    case KEY_NUM7: 
      return 128;
    case KEY_NUM9: 
      return 512;
    case KEY_NUM8: 
      return 256;
    case KEY_POUND: 
      return 2048;
    case KEY_STAR: 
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
  
  /**
   * Synchronized so concurrent key events cannot lose each other's bits.
   */
  public final synchronized void keyPressed(int keyCode) { keys |= keyToMask(keyCode); }
  
  public final synchronized void keyReleased(int keyCode)
  {
    // XOR with all ones inverts the mask, so only this key's bit is cleared.
    keys &= (keyToMask(keyCode) ^ 0xFFFFFFFF);
  }
  
  /**
   * Each action bit is set when any raw key in its mask is held.
   */
  public static final void updateKeys()
  {
    // lastPressed holds the previous frame's state. justPressed and justReleased are the bits that changed
    // since that frame.
    int lastPressed = pressed;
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
    if (((pressed & 0x1) != 0) && ((lastPressed & 0x1) == 0))
      justPressed |= 0x1;
    if (((pressed & 0x2) != 0) && ((lastPressed & 0x2) == 0))
      justPressed |= 0x2;
    if (((pressed & 0x4) != 0) && ((lastPressed & 0x4) == 0))
      justPressed |= 0x4;
    if (((pressed & 0x8) != 0) && ((lastPressed & 0x8) == 0))
      justPressed |= 0x8;
    if (((pressed & 0x10) != 0) && ((lastPressed & 0x10) == 0))
      justPressed |= 0x10;
    if (((pressed & 0x20) != 0) && ((lastPressed & 0x20) == 0))
      justPressed |= 0x20;
    if (((pressed & 0x40) != 0) && ((lastPressed & 0x40) == 0))
      justPressed |= 0x40;
    if (((pressed & 0x80) != 0) && ((lastPressed & 0x80) == 0))
      justPressed |= 0x80;
    if (((pressed & 0x100) != 0) && ((lastPressed & 0x100) == 0))
      justPressed |= 0x100;
    if (((pressed & 0x200) != 0) && ((lastPressed & 0x200) == 0))
      justPressed |= 0x200;
    if (((pressed & 0x400) != 0) && ((lastPressed & 0x400) == 0)) {
      justPressed |= 0x400;
    }
    justReleased = 0;
    if (((pressed & 0x1) == 0) && ((lastPressed & 0x1) != 0))
      justReleased |= 0x1;
    if (((pressed & 0x2) == 0) && ((lastPressed & 0x2) != 0))
      justReleased |= 0x2;
    if (((pressed & 0x4) == 0) && ((lastPressed & 0x4) != 0))
      justReleased |= 0x4;
    if (((pressed & 0x8) == 0) && ((lastPressed & 0x8) != 0))
      justReleased |= 0x8;
    if (((pressed & 0x10) == 0) && ((lastPressed & 0x10) != 0))
      justReleased |= 0x10;
    if (((pressed & 0x20) == 0) && ((lastPressed & 0x20) != 0))
      justReleased |= 0x20;
    if (((pressed & 0x40) == 0) && ((lastPressed & 0x40) != 0))
      justReleased |= 0x40;
    if (((pressed & 0x80) == 0) && ((lastPressed & 0x80) != 0))
      justReleased |= 0x80;
    if (((pressed & 0x100) == 0) && ((lastPressed & 0x100) != 0))
      justReleased |= 0x100;
    if (((pressed & 0x200) == 0) && ((lastPressed & 0x200) != 0))
      justReleased |= 0x200;
    if (((pressed & 0x400) == 0) && ((lastPressed & 0x400) != 0)) {
      justReleased |= 0x400;
    }
  }
  
  /**
   * Returns action when any bit of keyMask is held, else 0, so results can be ORed together.
   */
  public static final int ifKeyDown(int keyMask, int action)
  {
    return (keys & keyMask) != 0 ? action : 0;
  }
}
