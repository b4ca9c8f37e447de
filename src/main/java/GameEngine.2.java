import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   public static int level;
   public static int stepCounter;
   public static int currentStage;
   public static int startStage;
   public static int countdown;
   public static int tickCount;
   public static long timestamp;
   public static short markerX;
   public static short markerY;
   public static int stateTimer;
   public static int stateValue;
   public static int timeStep = GameCore.toFixedFraction(1, 0);
   public static final int panelStep = GameCore.toFixed(6);
   public static final int scrollStep = GameCore.toFixed(4);
   public static final int cursorRange = GameCore.toFixed(25);
   public static final int pageSize = GameCore.toFixed(5);
   public static final int arrowDuration = GameCore.toFixedFraction(49, 1);
   public static final int letterStep = GameCore.toFixed(15);
   public static final int pageStep = GameCore.toFixed(10);
   public static final int slideStep = GameCore.toFixed(10);
   public static int loadProgress;
   public static int loadBarX;
   public static int loadTotal;
   public static String levelName;
   public static int mode;
   public static int state;
   public static int screen;
   public static int previousMode = 0;
   public static int effectFlags;
   public static int gameState;
   public static boolean levelComplete;
   private static GameView view;
   public static Random random;
   public static int gameTime;
   public static int modeTimer;
   private static long currentTime;
   public static Image loadingImage = null;
   public static Image menuImage = null;
   public static Image titleImage;
   public static Image missionImage = null;
   public static long introEndTime;
   public static boolean rightArrowSelected;
   public static boolean leftArrowSelected;
   public static Image bufferImage;
   public static boolean menuVisible;
   public static int popupX;
   public static int popupY;
   public static int popupVelX;
   public static int popupVelY;
   public static int popupTime;
   public static int popupValue;
   public static int bonusX;
   public static int bonusY;
   public static int bonusVelX;
   public static int bonusVelY;
   public static int bonusTime;
   public static int bonusValue;
   public static int messageX;
   public static int messageY;
   public static int messageVelX;
   public static int messageVelY;
   public static int messageTime;
   public static int messageIndex;
   public static final int popupDuration = GameCore.toFixed(20);
   public static final short[] messageTextIds = new short[]{259, 260, 261};
   public static boolean secretCodeEntered = false;
   public static char currentLetter;
   public static int letterScroll;
   public static StringBuffer enteredName;
   public static char pendingLetter;
   public static int letterProgress;
   public static int menuIndex;
   public static int nextMenuIndex;
   public static int scrollY;
   public static int optionIndex;
   public static int pageTimer;
   public static int slideX;
   public static int slideSpeed;
   public static int scrollLimit;
   // key sequence entered on the menu that unlocks all stages
   private static final int[] unlockCode = new int[]{2, 1, 1, 4, 1, 2};
   private static int unlockCodePos;
   // key sequence entered on the menu that sets secretCodeEntered
   private static final int[] secretCode = new int[]{1, 2, 2, 8, 2, 1};
   private static int secretCodePos;
   private static short[] sparkXs;
   private static short[] sparkYs;
   private static boolean[] sparkActive;
   private static int[] debrisXs;
   private static int[] debrisYs;
   private static byte[] debrisTypes;
   private static boolean[] debrisActive;
   private static boolean debrisEnabled;
   public static int cameraX;
   public static int cameraY;
   public static boolean[][] cellFlags;
   public static int[] cellValues;

   /**
    * Runs once per entry: state 0 loads the stage and falls through, so the 2000 ms wait starts on
    * the same frame. State 1 (loaded) and state 2 (load failed) both wait, then go to the menu.
    */
   public static final void updateIntro() {
      switch(state) {
      case 0:
         GameCore.resetState();
         if(GameCore.loadLevel(currentStage)) {
            state = 1;
         } else {
            state = 2;
         }

         view.renderFrame();
         introEndTime = System.currentTimeMillis() + 2000L;
      case 1:
      case 2:
         if(currentTime > introEndTime) {
            setMode(5, 5, false);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Restarts the run at startStage with stepCounter back to 0. nextLevel keeps the stage and only
    * bumps stepCounter. Both then go to mode 14 on screen 13.
    */
   public static final void resetLevel() {
      GameCore.resetState();
      stepCounter = 0;
      currentStage = startStage;
      setMode(14, 13, false);
   }

   public static final void nextLevel() {
      GameCore.resetState();
      ++stepCounter;
      setMode(14, 13, false);
   }

   /**
    * Name entry. The panel slides in (state 1) and waits for input (state 2). States 3 and 4
    * scroll one letter down or up. State 5 slides the panel out and starts a new game; state 6
    * returns to the menu.
    */
   public static final void updateNameEntry() {
      int centerScroll = GameCore.toFixed(0);
      // One letter's worth of scroll is 360/26, about 13.85 in fixed point. arrowSpeed spreads
      // that over arrowDuration/timeStep frames.
      int letterSpacing = GameCore.divFixed(GameCore.toFixed(360), GameCore.toFixed(26));
      int arrowSpeed = GameCore.divFixed(letterSpacing, GameCore.divFixed(arrowDuration, timeStep));
      menuVisible = false;
      switch(state) {
      case 0:
         if(missionImage == null) {
            byte[] bytes = GameCore.loadResource("missionScreen.png");
            missionImage = Image.createImage(bytes, 0, bytes.length);
         }

         // Screen -1 leaves the current screen as it is; only the mode state is reset.
         setMode(-1, -1, true);
         state = 1;
         letterScroll = centerScroll;
         currentLetter = 'A';
         enteredName = new StringBuffer(6);
         GameView.panelOffset = 88;
         menuVisible = true;
         GameCore.setViewport(0, 0, GameCore.toFixed(1));
      case 1:
         view.renderFrame();
         // The clamp below makes panelOffset land exactly on 0, so the slide always ends.
         GameView.panelOffset -= GameCore.fromFixed(GameCore.mulFixed(panelStep, timeStep));
         if(GameView.panelOffset < 0) {
            GameView.panelOffset = 0;
            state = 2;
         }
         break;
      case 2:
         menuVisible = true;
         view.renderFrame();
         if((GameView.keysHeld & 4) != 0) {
            state = 3;
         }

         if((GameView.keysHeld & 8) != 0) {
            state = 4;
         }

         // Only one letter can be pending at a time, and it is appended later, so the length check
         // here keeps the name at 6 letters or fewer.
         if((GameView.keysPressed & 16) != 0 && enteredName.length() < 6 && letterProgress == 0) {
            pendingLetter = currentLetter;
            letterProgress = 1;
         }

         // Deleting on an empty name leaves name entry instead.
         if((GameView.keysPressed & 64) != 0) {
            if(enteredName.length() > 0) {
               enteredName.deleteCharAt(enteredName.length() - 1);
            } else {
               state = 6;
            }
         }

         // Confirm waits for any pending letter so that letter is not lost.
         if((GameView.keysPressed & 128) != 0 && enteredName.length() != 0 && letterProgress == 0) {
            state = 5;
         }
         break;
      case 3:
         menuVisible = true;
         view.renderFrame();
         // Scrolling runs a full letter before it checks the key again. Releasing the key
         // mid-scroll still finishes that letter.
         letterScroll += arrowSpeed;
         if(letterScroll > letterSpacing + centerScroll) {
            letterScroll = centerScroll;
            --currentLetter;
            // Wraps A back to Z. State 4 wraps Z to A.
            if(currentLetter < 'A') {
               currentLetter = 'Z';
            }

            if((GameView.keysHeld & 4) == 0) {
               state = 2;
            }
         }
         break;
      case 4:
         menuVisible = true;
         view.renderFrame();
         letterScroll -= arrowSpeed;
         if(letterScroll < centerScroll - letterSpacing) {
            letterScroll = centerScroll;
            ++currentLetter;
            if(currentLetter > 'Z') {
               currentLetter = 'A';
            }

            if((GameView.keysHeld & 8) == 0) {
               state = 2;
            }
         }
         break;
      case 5:
         GameView.panelOffset += GameCore.fromFixed(GameCore.mulFixed(panelStep, timeStep));
         // The clamp to 88 is what lets the equality test below end the slide-out.
         if(GameView.panelOffset > 88) {
            GameView.panelOffset = 88;
         }

         view.renderFrame();
         if(GameView.panelOffset == 88) {
            missionImage = null;
            System.gc();
            GameView.panelOffset = 0;
            level = 0;
            stepCounter = 0;
            countdown = 3;
            currentStage = 0;
            levelComplete = false;
            setMode(8, 8, false);
            // The name, the new-game values and the save are applied only after the panel is fully
            // out.
            GameCore.playerName = new String(enteredName);
            GameCore.hasSaveGame = true;
            GameCore.saveData();
         }
         break;
      case 6:
         missionImage = null;
         System.gc();
         setMode(5, 5, false);
         break;
      default:
         break;
      }

      // letterProgress 0 means idle. Otherwise it climbs each frame and the letter is appended
      // once it reaches 100.
      if(letterProgress != 0) {
         letterProgress += GameCore.fromFixed(GameCore.mulFixed(letterStep, timeStep));
         if(letterProgress >= 100) {
            letterProgress = 0;
            enteredName.append(pendingLetter);
         }
      }

   }

   /**
    * Main menu. State 1 handles input for page menuIndex (0..5), state 2 slides between pages, and
    * states 3 and 4 are yes/no prompts. menuImage is freed once the mode leaves 5.
    */
   public static final void updateMenu() {
      menuVisible = true;
      switch(state) {
      case 0:
         if(menuImage == null) {
            byte[] bytes = GameCore.loadResource("menuScreen.png");
            menuImage = Image.createImage(bytes, 0, bytes.length);
         }

         menuIndex = 0;
         nextMenuIndex = -1;
         slideX = 88;
         slideSpeed = 0;
         optionIndex = 0;
         unlockCodePos = 0;
         setMode(-1, -1, true);
         GameCore.stopSound();
         GameCore.loadSound(0);
         GameCore.playSound(0);
         state = 1;
      case 1:
         boolean flag = false;
         boolean codeComplete = false;
         // The two key-sequence matchers advance on the expected key bit. Any other pressed key
         // sends them back to the start. A frame with the expected bit plus other keys still
         // advances.
         int code = unlockCode[unlockCodePos];
         if((GameView.keysPressed & code) != 0) {
            ++unlockCodePos;
            if(unlockCodePos == unlockCode.length) {
               codeComplete = true;
               unlockCodePos = 0;
            }
         } else {
            int otherKeys = GameView.keysPressed & ~unlockCode[unlockCodePos];
            if(otherKeys != 0) {
               unlockCodePos = 0;
            }
         }

         if(codeComplete) {
            GameCore.unlockedStage = 22;
            GameCore.modeUnlocked = true;
            GameCore.extrasUnlocked = true;
            GameCore.bonusUnlocked = true;

            for(int stage = 0; stage < 23; ++stage) {
               GameCore.stageCompleted[stage] = true;
            }

            GameCore.playerName = new String("TEST");
            GameCore.hasSaveGame = true;
            GameCore.saveData();
         }

         code = secretCode[secretCodePos];
         if((GameView.keysPressed & code) != 0) {
            ++secretCodePos;
            if(secretCodePos == secretCode.length) {
               secretCodeEntered = true;
               secretCodePos = 0;
            }
         } else {
            code = GameView.keysPressed & ~secretCode[secretCodePos];
            if(code != 0) {
               secretCodePos = 0;
            }
         }

         // Pages wrap: key bit 4 steps back, so 0 goes to 5. Key bit 8 steps forward, so 5 goes to
         // 0.
         if((GameView.keysHeld & 4) != 0) {
            nextMenuIndex = menuIndex - 1;
            if(nextMenuIndex < 0) {
               nextMenuIndex = 5;
            }

            startSlide(1);
            slideX = 88;
            state = 2;
         }

         if((GameView.keysHeld & 8) != 0) {
            nextMenuIndex = menuIndex + 1;
            if(nextMenuIndex > 5) {
               nextMenuIndex = 0;
            }

            startSlide(-1);
            slideX = 88;
            state = 2;
         }

         switch(menuIndex) {
         case 0:
            if((GameView.keysPressed & 16) != 0) {
               GameCore.loadData();
               if(!GameCore.hasSaveGame) {
                  GameCore.newGame();
                  setMode(6, 6, false);
               } else {
                  state = 4;
               }
            }
            break;
         case 1:
         case 4:
            leftArrowSelected = false;
            rightArrowSelected = false;
            // Scrolling down is only allowed while scrollLimit exceeds 150. scrollY is capped at
            // 20 at the top.
            if((GameView.keysHeld & 2) != 0 && scrollLimit > 150) {
               scrollY -= GameCore.fromFixed(GameCore.mulFixed(scrollStep, timeStep));
               rightArrowSelected = true;
            }

            if((GameView.keysHeld & 1) != 0) {
               scrollY += GameCore.fromFixed(GameCore.mulFixed(scrollStep, timeStep));
               leftArrowSelected = true;
            }

            if(scrollY > 20) {
               scrollY = 20;
            }
            break;
         case 2:
            pageTimer -= GameCore.fromFixed(GameCore.mulFixed(pageStep, timeStep));
            if(pageTimer < 0) {
               pageTimer = 0;
            }
            break;
         case 3:
            if((GameView.keysPressed & 2) != 0) {
               ++optionIndex;
            }

            if((GameView.keysPressed & 1) != 0) {
               --optionIndex;
            }

            if(optionIndex > 1) {
               optionIndex = 1;
            }

            if(optionIndex < 0) {
               optionIndex = 0;
            }

            // After each toggle the setting is saved. Turning sound on reloads and restarts sound
            // 0.
            if((GameView.keysPressed & 16) != 0) {
               switch(optionIndex) {
               case 0:
                  GameCore.stopSound();
                  if(GameCore.soundEnabled) {
                     GameCore.soundEnabled = false;
                  } else {
                     GameCore.soundEnabled = true;
                     GameCore.loadSound(0);
                     GameCore.playSound(0);
                  }
                  break;
               case 1:
                  if(GameCore.vibrationEnabled) {
                     GameCore.vibrationEnabled = false;
                  } else {
                     GameCore.vibrationEnabled = true;
                  }
                  break;
               default:
                  break;
               }

               GameCore.saveData();
            }
            break;
         case 5:
            if((GameView.keysPressed & 16) != 0) {
               state = 3;
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         menuVisible = false;
         // The old page slides out until slideX leaves 0..176. Then the new page enters from the
         // opposite edge at the same speed and stops at the centre, 88.
         if(nextMenuIndex != -1) {
            slideX += slideSpeed;
            if(slideX > 176 || slideX < 0) {
               menuIndex = nextMenuIndex;
               nextMenuIndex = -1;
               if(slideSpeed > 0) {
                  startSlide(1);
                  slideX = 0;
               } else {
                  startSlide(-1);
                  slideX = 176;
               }

               menuVisible = true;
               // Per-page values are reset only when the page actually changes.
               switch(menuIndex) {
               case 0:
                  optionIndex = 0;
                  break;
               case 1:
               case 4:
                  scrollY = 20;
                  scrollLimit = 999;
                  break;
               case 2:
                  pageTimer = 100;
                  break;
               case 3:
                  optionIndex = 0;
                  break;
               case 5:
                  optionIndex = 0;
                  break;
               default:
                  break;
               }
            }
         } else if(slideX < 88) {
            slideX += slideSpeed;
            if(slideX >= 88) {
               slideX = 88;
               state = 1;
               slideSpeed = 0;
            }
         } else {
            slideX += slideSpeed;
            if(slideX < 88) {
               slideX = 88;
               state = 1;
               slideSpeed = 0;
            }
         }
         break;
      case 3:
         if((GameView.keysPressed & 2) != 0) {
            ++optionIndex;
         }

         if((GameView.keysPressed & 1) != 0) {
            --optionIndex;
         }

         if(optionIndex > 1) {
            optionIndex = 1;
         }

         if(optionIndex < 0) {
            optionIndex = 0;
         }

         if((GameView.keysPressed & 16) != 0) {
            if(optionIndex == 0) {
               state = 1;
            } else {
               setMode(13, 12, false);
            }
         }
         break;
      case 4:
         if((GameView.keysPressed & 2) != 0) {
            ++optionIndex;
         }

         if((GameView.keysPressed & 1) != 0) {
            --optionIndex;
         }

         if((GameView.keysPressed & 64) != 0) {
            state = 1;
         }

         if(optionIndex > 1) {
            optionIndex = 1;
         }

         if(optionIndex < 0) {
            optionIndex = 0;
         }

         if((GameView.keysPressed & 16) != 0) {
            if(optionIndex == 1) {
               GameCore.newGame();
               setMode(6, 6, false);
            } else {
               setMode(7, 7, false);
            }
         }
         break;
      default:
         break;
      }

      view.renderFrame();
      // The image is dropped after this frame's render; state 0 reloads it on the next visit.
      if(mode != 5) {
         menuImage = null;
         System.gc();
      }

   }

   /**
    * Speed in pixels per frame; its sign is the direction. slideStep = 10, so one timeStep gives
    * 10 before the sign.
    */
   public static final void startSlide(int direction) {
      slideSpeed = GameCore.fromFixed(GameCore.mulFixed(slideStep, timeStep));
      slideSpeed *= direction;
   }

   /**
    * Draws a filled triangle as lines that grow or shrink by 2 and shift by one pixel per line.
    * For example, height 6 gives lines of length 0, 2, 4 and 6. Types 0 and 1 use horizontal
    * lines, types 2 and 3 vertical ones, each in its own corner direction.
    */
   public static final void drawWedge(Graphics graphics, int type, int height, int startX, int startY, int color) {
      int h = height;
      int x = startX;
      int y = startY;
      graphics.setColor(color);
      switch(type) {
      case 0:
         int currentY0 = startY + 2;

         for(int length0 = 0; length0 <= h; length0 += 2) {
            graphics.drawLine(x, currentY0, x + length0, currentY0);
            --x;
            ++currentY0;
         }
         break;
      case 1:
         // Type 1 starts height/2 left of and height above the start, so its widest line comes
         // first.
         int currentX1 = startX - (h >> 1);
         int currentY1 = startY - h;

         for(int length1 = h; length1 >= 0; length1 -= 2) {
            graphics.drawLine(currentX1, currentY1, currentX1 + length1, currentY1);
            ++currentX1;
            ++currentY1;
         }
         break;
      case 2:
         int currentY2 = startY + (h >> 1);

         for(int length2 = 0; length2 <= h; length2 += 2) {
            graphics.drawLine(x, currentY2, x, currentY2 + length2);
            ++x;
            --currentY2;
         }
         break;
      case 3:
         for(int length3 = h; length3 >= 0; length3 -= 2) {
            graphics.drawLine(x, y, x, y + length3);
            ++x;
            ++y;
         }
         break;
      default:
         break;
      }

   }

   /**
    * -1 for either argument leaves that part unchanged. A real mode change saves previousMode and
    * sets state to 0, so the new mode runs its setup case.
    */
   public static final void setMode(int newMode, int newScreen, boolean clear) {
      if(newScreen != -1) {
         screen = newScreen;
      }

      if(newMode != -1) {
         previousMode = mode;
         mode = newMode;
         state = 0;
      }

      GameView.clearScreen = clear;
      // Mode 10 keeps its running modeTimer.
      if(newMode != 10 && newMode != -1) {
         modeTimer = GameCore.toFixed(1);
      }

      switch(newScreen) {
      case 0:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 13:
         GameView.paintFlags |= 1;
         break;
      case 10:
         GameView.paintFlags &= -2;
         GameView.paintCounter = 0;
         break;
      default:
         break;
      }

      // Screens 5, 6, 8 and 9 keep or create a 176x220 off-screen image; every other screen
      // releases it. Screen -1 returns first, so the image and paint flags stay as they were.
      switch(newScreen) {
      case -1:
         return;
      case 5:
      case 6:
      case 8:
      case 9:
         if(bufferImage == null) {
            bufferImage = Image.createImage(176, 220);
         }
         break;
      default:
         bufferImage = null;
      }
   }

   public static final void drawScreen(Graphics graphics) {
      switch(screen) {
      case 0:
      case 13:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         // Maps progress onto 85..255 and needs loadTotal non-zero. For example, 5 of 10 gives
         // 170. The bar moves 25 px per frame toward the target, never past it and never back.
         int barTarget = loadProgress * 170 / loadTotal + 85;
         if(loadBarX < barTarget) {
            loadBarX += 25;
            if(loadBarX > barTarget) {
               loadBarX = barTarget;
            }
         }

         drawSlider(graphics, loadBarX, 90, 125, 36, 30, 4, 0);
         // Anchor 3 is HCENTER|VCENTER and 17 is TOP|HCENTER, so images are centred on 88,110.
         graphics.drawImage(loadingImage, 88, 110, 3);
         int textOffset = 0;
         GameCore.font.drawString(graphics, GameCore.texts[0], 17, 85, (byte)4);
         if(screen == 13) {
            GameCore.font.drawText(graphics, levelName, 17, 100, 0, 220, (byte)4);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 12:
         GameView.setFullClip(graphics);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 220);
         if(screen != 1 && screen != 12) {
            graphics.drawImage(titleImage, 88, 110, 3);
         } else {
            // Shift binds looser than +, so this halves the whole block of image, text and 10 px
            // gap to centre it on y 110.
            int initialY = 110 - (titleImage.getHeight() + GameCore.font.getTextHeight(GameCore.texts[2]) + 10 >> 1);
            graphics.drawImage(titleImage, 88, initialY, 17);
            GameCore.font.drawText(graphics, GameCore.texts[2], 88, initialY + titleImage.getHeight() + 10, 0, 220, (byte)1);
         }
         break;
      case 4:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         graphics.drawImage(menuImage, 88, 110, 3);
         GameCore.font.drawString(graphics, GameCore.texts[1], 88, 110, (byte)1);
         GameCore.font.drawString(graphics, GameCore.texts[34], 5, 208, (byte)4);
         GameCore.font.drawString(graphics, GameCore.texts[35], 171, 208, (byte)2);
         break;
      case 5:
         paintMenuScreen(graphics);
         break;
      case 6:
         drawLetterScroll(graphics);
         break;
      case 7:
         drawPanel(graphics);
         break;
      case 8:
         drawTextScreenTwo(graphics);
         break;
      case 9:
         drawTextScreenOne(graphics);
         break;
      case 10:
         GameCore.drawWorld(graphics);
         if((effectFlags & 33554432) != 0) {
            drawSparks(graphics);
         }

         if((effectFlags & 67108864) != 0) {
            drawDebris(graphics);
         }

         // Popups last duration frames from their start time, and none shows during the first
         // duration frames of play. They move only while drawn. Velocity is in hundredths and
         // drops 5% per frame, so 1000 moves 10, then 950 moves 9.
         int duration = GameCore.fromFixed(GameCore.divFixed(popupDuration, timeStep));
         if(gameTime - popupTime < duration && gameTime > duration) {
            popupX += popupVelX / 100;
            popupY += popupVelY / 100;
            popupVelX = popupVelX * 95 / 100;
            popupVelY = popupVelY * 95 / 100;
            int x = GameCore.fromFixed(popupX - cameraX);
            int y = GameCore.fromFixed(popupY - cameraY);
            GameView.clipToBuffer(graphics);
            GameCore.font.drawString(graphics, String.valueOf(popupValue), x, y, (byte)1);
         }

         // The bonus popup is also skipped when bonusValue is 0.
         if(gameTime - bonusTime < duration && bonusValue != 0 && gameTime > duration) {
            bonusX += bonusVelX / 100;
            bonusY += bonusVelY / 100;
            bonusVelX = bonusVelX * 95 / 100;
            bonusVelY = bonusVelY * 95 / 100;
            int x = GameCore.fromFixed(bonusX - cameraX);
            int y = GameCore.fromFixed(bonusY - cameraY);
            GameView.clipToBuffer(graphics);
            GameCore.font.drawString(graphics, "+" + String.valueOf(bonusValue), x, y, (byte)1);
         }

         if(gameTime - messageTime < duration && gameTime > duration) {
            messageX += messageVelX / 100;
            messageY += messageVelY / 100;
            messageVelX = messageVelX * 95 / 100;
            messageVelY = messageVelY * 95 / 100;
            int x = GameCore.fromFixed(messageX - cameraX);
            int y = GameCore.fromFixed(messageY - cameraY);
            GameView.clipToBuffer(graphics);
            // messageIndex must stay within 0..2 to index messageTextIds.
            GameCore.font.drawString(graphics, GameCore.texts[messageTextIds[messageIndex]], x, y, (byte)1);
         }

         drawFadeOverlay(graphics);
         paintHud(graphics);
         paintMessages(graphics);
         if(gameState == 1 || gameState == 2) {
            drawDialog(graphics);
         }
         break;
      case 11:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         graphics.fillRoundRect(28, 90, 120, 50, 10, 10);
         graphics.setColor(16777215);
         graphics.drawRoundRect(28, 90, 120, 50, 10, 10);
         if(state == 1) {
            GameCore.font.drawString(graphics, GameCore.texts[38], 88, 100, (byte)1);
            GameCore.font.drawString(graphics, GameCore.texts[39], 88, 120, (byte)1);
         } else {
            GameCore.font.drawString(graphics, GameCore.texts[38], 88, 110, (byte)1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * 25 free slots; sets effect bit 1<<25 so drawScreen draws sparks.
    */
   public static final void initSparks() {
      sparkXs = new short[25];
      sparkYs = new short[25];
      sparkActive = new boolean[25];

      for(int i = 0; i < 25; ++i) {
         sparkActive[i] = false;
      }

      effectFlags |= 33554432;
   }

   public static final void freeSparks() {
      sparkYs = null;
      sparkXs = null;
      sparkActive = null;
   }

   /**
    * A new spark is tried each frame and sparks move only while gameState is 0. Otherwise they
    * stay drawn in place.
    */
   public static final void drawSparks(Graphics graphics) {
      if(gameState == 0) {
         spawnSpark();
      }

      graphics.setColor(200, 200, 200);

      for(int i = 0; i < 25; ++i) {
         if(sparkActive[i]) {
            if(gameState == 0) {
               sparkXs[i] += 6;
               sparkYs[i] += 4;
            }

            // Sparks are retired past 168, 216, so the 8x4 streak stays inside the 176x220 screen.
            if(sparkXs[i] <= 168 && sparkYs[i] <= 216) {
               graphics.drawLine(sparkXs[i], sparkYs[i], sparkXs[i] + 8, sparkYs[i] + 4);
            } else {
               sparkActive[i] = false;
            }
         }
      }

   }

   public static final void spawnSpark() {
      boolean flag = false;
      int i = 0;

      // find the first free slot
      while(!flag && i < 25) {
         if(!sparkActive[i]) {
            flag = true;
            // i is not advanced on a free slot, so the loop ends with i at that slot. When all 25
            // are taken, nothing spawns.
            continue;
         }

         ++i;
      }

      if(flag) {
         // abs of a remainder gives 0..n-1. Sparks start on the top edge or the left edge.
         switch(Math.abs(random.nextInt() % 2)) {
         case 0:
            sparkXs[i] = (short)Math.abs(random.nextInt() % 168);
            sparkYs[i] = 0;
            break;
         case 1:
            sparkXs[i] = 0;
            sparkYs[i] = (short)Math.abs(random.nextInt() % 216);
            break;
         default:
            break;
         }

         sparkActive[i] = true;
      }

   }

   /**
    * 100 free slots, debris starts disabled, and effect bit 1<<26 is set so drawScreen draws
    * debris.
    */
   public static final void initDebris() {
      debrisXs = new int[100];
      debrisYs = new int[100];
      debrisTypes = new byte[100];
      debrisActive = new boolean[100];

      for(int i = 0; i < 100; ++i) {
         debrisActive[i] = false;
      }

      debrisEnabled = false;
      effectFlags |= 67108864;
   }

   public static final void freeDebris() {
      debrisYs = null;
      debrisXs = null;
      debrisTypes = null;
      debrisActive = null;
   }
}
