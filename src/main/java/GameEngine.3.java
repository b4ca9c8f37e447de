import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

  public static int level;
  public static int countdown;
  public static int alertPending;
  public static long timeLimit;
  public static short distanceTravelled;
  public static short comboCount;
  public static short boostLevel;
  public static short hits;
  public static int bonusPoints;

  public static int difficulty2 = MathUtil.pack(1, 0);
  public static int menuState;
  public static int slidePos;
  public static int scrollDir;
  public static int selectedIndex;
  public static int progress2;
  public static int cursorY;
  public static int animDelay;

  public static boolean sliderDirLeft = false;
  public static boolean sliderDirRight = false;
  public static String levelName;
  public static String message;
  public static int pendingPenalty;
  public static int hitCount = 0;
  public static int mode;
  public static int hudState;
  public static int heightLimit;
  public static boolean dirty;
  public static Random random;

  public static Image background = null;
  public static Image backgroundImage2;
  public static boolean movingLeft;
  public static boolean leftArrowSelected;
  public static Image backBuffer;

  public static boolean menuVisible;
  public static int focusIndex;
  public static int moveDir;
  public static int moveDirection;
  public static int panelX;
  public static int textScroll;
  public static int textEndY;

  public static int textScrollY;
  public static int textEndX;
  public static boolean hasExtra;
  public static String text;
  public static char currentLetter;
  public static int letterOffset;
  public static StringBuffer enteredName;
  public static char lastKey;
  public static int letterTimer;

  /**
   * Star slots: debrisX and debrisY hold positions in MathUtil fixed-point form, debrisType holds
   * the speed divisor and active2 marks a slot in use. All four are indexed 0..99.
   */
  private static int[] debrisX;

  private static int[] debrisY;

  private static byte[] debrisType;

  private static boolean[] active2;

  /**
   * Stays false until drawStars has seeded the first 50 stars. Nothing shown clears it again.
   */
  private static boolean debrisEnabled;

  public static int pulseAngle1;
  public static int pulseAngle2;
  public static int pulseAngle3;
  public static int cameraX;
  public static int cameraY;

  // Draws the drifting star field relative to the camera position.
  public static final void drawStars(Graphics g)
  {

    // The visible window is the camera position scaled by this factor, and stars live in that
    // scaled space.
    int scale = MathUtil.pack(14, 1);
    int stepX = MathUtil.mul(cameraX, scale);
    int stepY = MathUtil.mul(cameraY, scale);

    int startX = MathUtil.toInt(stepX);
    int startY = MathUtil.toInt(stepY);

    // The window is 168 by 216 units from (startX, startY). Stars outside it are retired below.
    int endX = startX + 168;
    int endY = startY + 216;

    // On the first call only, half of the 100 slots are filled anywhere in the window, so the
    // field does not start empty.
    if (!debrisEnabled) {
      for (int i = 0; i < 50; i++) {
        spawnStar(startX, startY, true);
      }
      debrisEnabled = true;
    } 

    // While mode is 0, two new stars enter per frame and existing stars move. In any other mode
    // the field is drawn frozen.
    if (mode == 0) {
      spawnStar(startX, startY, false);
      spawnStar(startX, startY, false);
    } 

    g.setColor(200, 200, 200);
    GameView.clipToBuffer(g);

    for (int i = 0; i < 100; i++) {

      if (active2[i])
      {

        if (mode == 0) {
          // debrisType is 10..109, so the divisor is never zero and larger types move slower. For
          // example, type 10 adds 3000 to x while type 100 adds 300. x always grows faster than y,
          // so stars drift right and down.
          debrisX[i] += 30000 / debrisType[i];
          debrisY[i] += 18000 / debrisType[i];
        } 

        int x = MathUtil.toInt(debrisX[i]);
        int y = MathUtil.toInt(debrisY[i]);

        // A star that leaves the window frees its slot for spawnStar.
        if (x >= startX && y >= startY && x <= endX && y <= endY) {

          x -= startX;
          y -= startY;
          // A zero-length line plots a single pixel.
          g.drawLine(x, y, x, y);
        } else {

          active2[i] = false;
        } 
      }
    } 
  }

  // Activates a free star slot, either anywhere on screen or on the top/left edge.
  public static final void spawnStar(int baseX, int baseY, boolean everywhere) {
    boolean spawning = false;
    int index = 0;
    // Finds the first free slot. The loop leaves index one past it, hence the decrement. When all
    // 100 slots are active, no star is added.
    while (!spawning && index < 100) {
      if (!active2[index]) spawning = true;
      index++;
    } 

    if (spawning == true) { index--;
      if (everywhere) {

        debrisX[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 168) + baseX);
        debrisY[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 216) + baseY);
      } else {
        // Edge stars enter on the top or left edge, the sides stars drift away from.
        switch (Math.abs(random.nextInt() % 2)) {
          case 0:
            debrisX[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 168) + baseX);
            debrisY[index] = MathUtil.toFixed(baseY);
            break;

          case 1:
            debrisX[index] = MathUtil.toFixed(baseX);
            debrisY[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 216) + baseY);
            break;
        } 
      } 

      // Math.abs of the remainder is 0..99, giving 10..109. That fits in a byte and keeps the
      // divisor in drawStars non-zero.
      debrisType[index] = (byte)(Math.abs(random.nextInt() % 100) + 10);
      active2[index] = true;
    } 
  }

  // Draws a fading red bar that sweeps back and forth between minX and maxX.
  public static final void drawSlider(Graphics g, int color, int minX, int maxX, int topY, int height, int speed, int slider) {
    boolean movingLeft;
    int minFixed = MathUtil.toFixed(minX);
    int maxFixed = MathUtil.toFixed(maxX);
    int moveStep = MathUtil.mul(MathUtil.toFixed(speed), difficulty2);

    int current;
    // Slider 0 keeps its state in cursorY and sliderDirLeft; slider 1 keeps it in animDelay and
    // sliderDirRight.
    switch (slider) { case 0:
        movingLeft = sliderDirLeft;
        current = cursorY; break;
      default:
        movingLeft = sliderDirRight;
        current = animDelay; break;
    }  if (current < minFixed) {
      current = minFixed;
      movingLeft = false;
    } 
    if (current > maxFixed) {
      current = maxFixed;
      movingLeft = true;
    } 

    int centerX = MathUtil.toInt(current);
    g.setColor(color, 0, 0);
    g.fillRect(centerX, topY, 2, height);

    // Nine fading bars sit on each side, 2 px apart. With color 255 they fall from 229 at offset 1
    // to 25 at offset 9.
    for (int offset = 1; offset < 10; offset++) {
      int leftX = centerX - offset * 2;
      int rightX = centerX + offset * 2;
      int fade = color * (10 - offset) / 10;
      g.setColor(fade, 0, 0);
      g.fillRect(leftX, topY, 2, height);
      g.fillRect(rightX, topY, 2, height);
    } 

    int next;
    // Direction flips once next reaches a bound. next may overshoot that bound and is clamped on
    // the following call.
    if (!movingLeft) {
      next = current + moveStep;
      if (next >= maxFixed) movingLeft = true;
    
    } else {
      next = current - moveStep;
      if (next <= minFixed) movingLeft = false;
    
    }

    switch (slider) { case 0:
        sliderDirLeft = movingLeft;
        cursorY = next; return;
      case 1:
        sliderDirRight = movingLeft;
        animDelay = next; return;
    } 
  }

  /**
   * Draws two red ticks either side of centerX that swing in and out by up to 4 px. Every call
   * advances the shared pulseAngle1, so two calls in one frame speed the pulse up for all callers.
   */
  public static final void drawPulseTicks(Graphics g, int centerX, int halfWidth, int y)
  {
    int left = MathUtil.toInt(
        MathUtil.mul(
          MathUtil.sin(pulseAngle1),
          MathUtil.toFixed(4)));

    pulseAngle1 += MathUtil.toInt(
        MathUtil.mul(
          MathUtil.toFixed(10),
          difficulty2));
    pulseAngle1 %= 360;

    g.setColor(16711680);
    g.fillRect(centerX - halfWidth - 3 + left, y + 2, 5, 2);
    g.fillRect(centerX + halfWidth - left, y + 2, 5, 2);
  }

  /**
   * Bobs a wedge up to 4 px using its own angle, so it pulses independently of the ticks and of
   * drawPulseBarTwo.
   */
  public static final void drawPulseBarOne(Graphics g, int centerX, int baseY, int color)
  {
    int bounce = MathUtil.toInt(
        MathUtil.mul(
          MathUtil.sin(pulseAngle2),
          MathUtil.toFixed(4)));

    pulseAngle2 += MathUtil.toInt(
        MathUtil.mul(
          MathUtil.toFixed(10),
          difficulty2));
    pulseAngle2 %= 360;

    drawWedge(g, 1, 8, centerX, baseY + bounce, color);
  }

  public static final void drawPulseBarTwo(Graphics g, int centerX, int baseY, int color)
  {
    int bounce = MathUtil.toInt(
        MathUtil.mul(
          MathUtil.sin(pulseAngle3),
          MathUtil.toFixed(4)));

    pulseAngle3 += MathUtil.toInt(
        MathUtil.mul(
          MathUtil.toFixed(10),
          difficulty2));
    pulseAngle3 %= 360;

    drawWedge(g, 0, 8, centerX, baseY + bounce, color);
  }

  /**
   * The dialog grows from the centre (84,108) as progress2 goes 0..100. For example, 50 gives an
   * 83x107 box at (43,55), and 100 gives 166x214 at (1,1).
   */
  public static final void drawDialog(Graphics g)
  {
    int width = 166 * progress2 / 100;
    int height = 214 * progress2 / 100;
    int x = 84 - 83 * progress2 / 100;
    int y = 108 - 107 * progress2 / 100;

    if (isBonusStage(level)) {
      g.setColor(0);
      g.setClip(x, y, width, height);
      g.fillRect(x, y, width, height);
      drawSlider(g, 255, x, x + width, y, height, 6, 1);
    } else {
      g.setClip(x, y, width, height);
      // Anchor 3 centres the image. The box clip reveals more of it as the box grows.
      g.drawImage(backgroundImage2, 84, 108, 3);
    } 

    String label;
    g.setColor(16777215);
    // The outline is drawn under the buffer clip, because its right and bottom edges lie just
    // outside the box clip.
    GameView.clipToBuffer(g);
    g.drawRect(x, y, width, height);
    // The inner clip keeps text two pixels inside the border.
    g.setClip(x + 2, y + 2, width - 4, height - 4);

    MathUtil.font.drawText(g, levelName, 84, 3, 0, 220, (byte)1);

    // The message shows only in the band y 59..193. drawText returns the text's end y, which
    // decides whether more text lies below.
    g.clipRect(0, 59, 168, 135);

    hudState = MathUtil.font.drawText(g, message, 84, heightLimit, 49, 204, (byte)1);
    // Restores the inner clip so the scroll indicators are not cut off by the message band.
    g.setClip(x + 2, y + 2, width - 4, height - 4);

    // heightLimit is 59 while the message is unscrolled; any other value shows the upward
    // indicator.
    if (heightLimit != 59) {
      drawPulseBarTwo(g, 84, 49, leftArrowSelected ? 16777215 : 16711680);
    }

    if (hudState > 194) {
      drawPulseBarOne(g, 84, 207, movingLeft ? 16777215 : 16711680);
    }

    int color = 16711680;

    // An arrow turns white only while scrolling its way and while selectedIndex is not -1.
    if (scrollDir > 0 && selectedIndex != -1) {
      color = 16777215;
    }
    drawWedge(g, 2, 6, 34, 27, color);

    color = 16711680;
    if (scrollDir < 0 && selectedIndex != -1) {
      color = 16777215;
    }
    drawWedge(g, 3, 6, 134, 27, color);
    // Keeps the sliding label between the two arrows at x 34 and 134.
    g.clipRect(39, 19, 90, 30);

    switch (menuState) {
      case 0:
        MathUtil.font.drawText(g, MathUtil.strings[262], slidePos, 25, 0, 220, (byte)1);
        break;

      case 1:
        MathUtil.font.drawText(g, MathUtil.strings[36], slidePos, 25, 0, 220, (byte)1);
        break;

      case 2:
        label = MathUtil.strings[13];
        if (MathUtil.stageOpen) {
          label += "|" + MathUtil.strings[11] + "|"; 

        }
        else {

          label += "|" + MathUtil.strings[12] + "|";
        } 
        MathUtil.font.drawText(g, label, slidePos, 25, 0, 220, (byte)1);
        drawPulseTicks(g, slidePos, 18, 40);
        break;

      case 3:
        label = MathUtil.strings[14];
        if (MathUtil.bonusOpen) {
          label += "|" + MathUtil.strings[11] + "|"; 

        }
        else {

          label += "|" + MathUtil.strings[12] + "|";
        } 
        MathUtil.font.drawText(g, label, slidePos, 25, 0, 220, (byte)1);
        drawPulseTicks(g, slidePos, 18, 40);
        break;

      case 4:
        MathUtil.font.drawText(g, MathUtil.strings[37], slidePos, 25, (byte)1);
        break;
    } 
    GameView.clipToBuffer(g);
  }

  // Name entry screen: the alphabet is drawn on an ellipse around the entered text.
  public static final void drawLetterScroll(Graphics g) {
    // Letters sit on an ellipse 67 px wide and 63 px tall around (88,93).
    int radius = MathUtil.toFixed(67);
    int ellipseHeight = MathUtil.toFixed(63);
    int angleLimit = MathUtil.toFixed(360);
    // 360/26, about 13.8 degrees between letters.
    int step = MathUtil.div(
        MathUtil.toFixed(360),
        MathUtil.toFixed(26));

    // currentLetter must be 'A'..'Z'. It is drawn at angle letterOffset, and the rest follow in
    // order, wrapping from Z to A.
    char i = currentLetter;

    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    Graphics offscreenGraphics = backBuffer.getGraphics();

    // The back buffer is redrawn only while menuVisible. Otherwise the frame it already holds is
    // shown again.
    if (menuVisible) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);
      offscreenGraphics.drawImage(background, 88, 110, 3);
      MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[40], 88, 3, 0, 220, (byte)1);

      MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[41], 88, 177, 0, 220, (byte)1);
      if (enteredName.length() > 0) {
        MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[42], 5, 208, (byte)4);

        MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[43], 171, 208, (byte)2);
      } else {

        MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[15], 5, 208, (byte)4);
      } 

      offscreenGraphics.setColor(16777215);
      // Selection box: a letter at angle 0 lands at (88,25), inside it.
      offscreenGraphics.drawRect(84, 24, 11, 12);

      String s = enteredName.toString();
      MathUtil.font.drawText(offscreenGraphics, s, 88, 93, (byte)1);

      int halfWidth = MathUtil.font.textWidth(s) >> 1;
      halfWidth += 8;
      drawPulseTicks(offscreenGraphics, 88, halfWidth, 95);

      int offset = letterOffset;

      for (int n = 0; n < 26; n++) {
        int angle = MathUtil.toInt(offset);

        int cx = MathUtil.toInt(
            MathUtil.mul(
              MathUtil.sin(angle),
              radius));

        // The negated cosine puts angle 0 at the top of the ellipse.
        int cy = MathUtil.toInt(
            MathUtil.mul(
              -MathUtil.cos(angle),
              ellipseHeight));

        String text = String.valueOf(i);
        MathUtil.font.drawText(offscreenGraphics, text, 88 + cx, 93 + cy - 5);

        if (++i > 'Z') {
          i = 'A';
        }

        offset += step;
        if (offset > angleLimit) {
          offset -= angleLimit;
        }
      } 

      // The chosen letter flies from the selection box to the end of the entered text.
      if (letterTimer != 0) {
        // For example, with entered text 40 px wide, endX is 108. letterTimer 50 puts the letter
        // at (96,58); 100 puts it at the end of the text on y 93.
        int endX = 88 + (MathUtil.font.textWidth(enteredName.toString()) >> 1);

        int cx = 84 + (endX - 84) * letterTimer / 100;
        int cy = 24 + 69 * letterTimer / 100;
        MathUtil.font.drawText(offscreenGraphics, String.valueOf(lastKey), cx, cy);
      } 
    } 

    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }

  public static final void drawPanel(Graphics g) {
    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    if (!GameView.clipInnerArea(g)) {
      return;
    }

    g.drawImage(background, 88, 110, 3);

    MathUtil.font.drawText(g, MathUtil.strings[25], 88, 10, (byte)1);

    // No left arrow on the first entry, and no right arrow on MathUtil.lastFocus.
    if (focusIndex != 0) {
      int color = 16711680;
      if (moveDirection > 0 && moveDir != -1) {
        color = 16777215;
      }
      drawWedge(g, 2, 6, 10, 82, color);
    } 

    if (focusIndex != MathUtil.lastFocus) {
      int color = 16711680;
      if (moveDirection < 0 && moveDir != -1) {
        color = 16777215;
      }
      drawWedge(g, 3, 6, 160, 82, color);
    } 

    g.setColor(0);
    g.fillRoundRect(panelX - 62, 40, 124, 85, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(panelX - 62, 40, 124, 85, 10, 10);
    MathUtil.font.drawText(g, MathUtil.strings[150 + focusIndex], panelX, 45, 0, 220, (byte)1);

    MathUtil.font.drawText(g, MathUtil.strings[26], 88, 185, 0, 220, (byte)1);

    boolean konamiLock = (focusIndex == 20 && MathUtil.konamiA);
    String text;
    // The last entry shows strings[207]+[257] unless MathUtil.unlocked is set, or focusIndex is 20
    // with konamiA set.
    if (focusIndex == MathUtil.lastFocus && konamiLock == false && !MathUtil.unlocked)
    {
      text = MathUtil.strings[207] + MathUtil.strings[257];
    }
    else {
      switch (focusIndex) {
        // These entries always show strings[256]. drawTextScreenOne switches on level with the
        // same list, so keep the two in step.
        case 0:
        case 7:
        case 12:
        case 13:
        case 18:
        case 21:
        case 22:
          text = MathUtil.strings[208] + MathUtil.strings[256];
          break;
        default:
          if (MathUtil.flagTable[focusIndex]) {
            text = MathUtil.strings[208] + MathUtil.strings[258];
            break;
          } 
          text = MathUtil.strings[208] + MathUtil.strings[257];
          break;
      } 
    } 

    MathUtil.font.drawText(g, text, panelX, 93, 0, 220, (byte)1);

    if (hitCount == 5 || hitCount == 8) {
      MathUtil.font.drawText(g, MathUtil.strings[15], 5, 208, (byte)4);
    }
  }

  public static final void drawTextScreenOne(Graphics g) {
    boolean bonus = false;

    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    Graphics offscreenGraphics = backBuffer.getGraphics();

    if (menuVisible) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);

      if (isBonusStage(level)) {
        drawSlider(offscreenGraphics, 255, 0, 176, 0, 220, 6, 0);

        bonus = true;
      } else {

        offscreenGraphics.drawImage(background, 88, 110, 3);
      } 

      // Text is drawn only for pendingPenalty 1..3; any other value leaves just the background.
      switch (pendingPenalty) {
        case 1:
        case 2:
        case 3:
          MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[206], 88, 185, 0, 220, (byte)1);

          String text;
          if (level == 22) {
            text = MathUtil.strings[205];
          } else {
            MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[196], 88, 10, (byte)1);

            if (level == 20) {
              text = MathUtil.strings[199];
            } else if (bonus != false) {
              text = MathUtil.strings[198];
            } else {
              text = MathUtil.strings[197];
            }  if (hasExtra) {
              text = text + MathUtil.strings[201];
            }

            if (!MathUtil.konamiB && MathUtil.konamiA) {
              text = text + MathUtil.strings[200];
            }
            text = text + MathUtil.strings[207] + MathUtil.strings[258] +
              "|" +
              MathUtil.strings[208];

            switch (level) {
              case 0:
              case 7:
              case 12:
              case 13:
              case 18:
              case 21:
              case 22:
                text = text + MathUtil.strings[256];
                break;
              default:
                if (MathUtil.flagTable[level]) {
                  text = text + MathUtil.strings[258];
                  break;
                }
                text = text + MathUtil.strings[257];
                break;
            }

            // Only these levels append the two percentage lines.
            switch (level) { case 1:
              case 3:
              case 5:
              case 12:
              case 17:
              case 18:
              case 20:
              case 21:
                // The shorts promote to int, so the *100 cannot overflow. The result truncates, so
                // 2 of 3 gives 66. A zero denominator reports 100.
                int percent = 100;
                if (boostLevel != 0) {
                  percent = hits * 100 / boostLevel;
                }
                String suffix = MathUtil.strings[202];
                if (level == 21) {
                  suffix = MathUtil.strings[203];
                }
                text = text + "||" + String.valueOf(percent) + suffix;

                percent = 100;
                if (distanceTravelled != 0) {
                  percent = comboCount * 100 / distanceTravelled;
                }
                text = text + "|" + String.valueOf(percent) + MathUtil.strings[204];

                break; }
          } 

          // Text scrolls within the band y 50..164. textEndY past 165 means more text lies below;
          // textScroll other than 50 means the text is scrolled.
          offscreenGraphics.clipRect(0, 50, 176, 115);
          textEndY = MathUtil.font.drawText(offscreenGraphics, text, 88, textScroll, 40, 175, (byte)1);

          GameView.setFullClip(offscreenGraphics);

          if (textScroll != 50) {
            drawPulseBarTwo(offscreenGraphics, 88, 37, leftArrowSelected ? 16777215 : 16711680);
          }

          if (textEndY > 165) {
            drawPulseBarOne(offscreenGraphics, 88, 178, movingLeft ? 16777215 : 16711680);
          } 
          break;
      } 
    } 

    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }

  public static final void drawTextScreenTwo(Graphics g) {
    boolean bonus = false;

    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    Graphics offscreenGraphics = backBuffer.getGraphics();

    if (menuVisible) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);

      if (isBonusStage(level)) {
        drawSlider(offscreenGraphics, 255, 0, 176, 0, 220, 6, 0);

        bonus = true;
      } else {

        offscreenGraphics.drawImage(background, 88, 110, 3);
      } 

      // Draws for pendingPenalty 1, 2 and 4; 3 shows only the background here.
      switch (pendingPenalty) {
        case 1:
        case 2:
        case 4:
          String title;
          if (level == 0) {
            title = MathUtil.strings[27];
          } else if (bonus != false) {
            // Bonus stages are numbered from level 20, so level 23 shows 3.
            title = MathUtil.strings[29] + (level - 20);
          } else {
            title = MathUtil.strings[28] + level;
          } 
          MathUtil.font.drawText(offscreenGraphics, title, 88, 10, 0, 220, (byte)1);

          MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[23], 88, 185, 0, 220, (byte)1);

          if (dirty) {
            MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[15], 5, 208, (byte)4);
          }

          offscreenGraphics.clipRect(0, 50, 176, 115);
          // Draws the static text field.
          textEndX = MathUtil.font.drawText(offscreenGraphics, text, 88, textScrollY, 40, 175, (byte)1);

          GameView.setFullClip(offscreenGraphics);

          if (textScrollY != 50) {
            drawPulseBarTwo(offscreenGraphics, 88, 37, leftArrowSelected ? 16777215 : 16711680);
          }

          if (textEndX > 165) {
            drawPulseBarOne(offscreenGraphics, 88, 178, movingLeft ? 16777215 : 16711680);
          }
          break;
      } 
    } 

    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }

}
