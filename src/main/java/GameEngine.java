/*
 * Runs the whole game from one static class. mainLoop calls a screen handler chosen by gameState
 * on each pass, then times the frame and eases frameScale, which every motion step multiplies by
 * so that movement keeps close to a 30 frames per second pace. States change only through setMode,
 * which stores previousState, resets screenPhase to 0 so that the next handler runs its setup
 * case, and picks the back buffer and view flags for the screen number that drawScreen paints.
 * During a mission, updateMission either steps the world or runs the in-game menu. The player
 * movers, firing helpers, pickup rolls, HUD bars, message bar and per-level goal checks all share
 * static fields such as stateFlags, cameraX, cameraY, bonusCount and the shot counters. Many
 * effects are requested by setting a stateFlags bit that later code reads and clears, as
 * applyPendingFlags does for the bits carried by pickups.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static game state, the main loop, the frame timing, and the loading, splash, title,
// mission select, briefing and result screens.
public final class GameEngine {
    /**
     * Flat table searched linearly by lookupShort: even indices are keys and each following odd
     * index is that key's value. Keep the length even, because a matching key makes lookupShort
     * read index + 1.
     */
    public static final short[] SPRITE_CLASS_BITS = {
        0, 3, 9, 24, 20, 5, 24, 40, 27, 72, 33, 40, 36, 128, 42, 128, 47, 8, 44, 24, 49, 128, 51, 256, 15, 24,
        18, 72, 53, 25, 58, 3, 61, 5, 64, 256, 66, 72, 6, 128, 56, 24, 40, 128, 13, 128, 69, 24, 75, 25,
        79, 3, 82, 128, 84, 3, 87, 72, 90, 24, 92, 1032, 94, 5, 96, 40, 99, 128, 101, 256, 111, 1,
        114, 77, 118, 3
    };
    /**
     * Current stage number. The switches below use 0 to 22, and 21 and 22 are the two isBonusStage
     * accepts. Several strings are picked by adding level to a base index (150, 173, 209, 233), so
     * level must stay within the table at every offset.
     */
    public static int level;
    /**
     * Step within the current stage. resetLevel and every new mission set it to 0, startNextPhase
     * raises it by one, and it is passed to MathUtil.loadStageBundle. Level 14 uses it to choose
     * between its two goal sets.
     */
    public static int stepCounter;
    /**
     * Score shown at the top right by paintHud and submitted to the high-score table by
     * updateGameOver. A new run sets it to 0, and resetLevel restores it from missionStartScore.
     */
    public static int currentScore;
    /**
     * The score that resetLevel puts back into currentScore when a stage restarts through state
     * 12.
     */
    public static int missionStartScore;
    /**
     * Lives left. Every new run sets 3, explodeCluster takes one, and pickup bit 8 in
     * applyPendingFlags adds one. Reaching 0 in explodeCluster starts the game-over wait in place
     * of a respawn.
     */
    public static int lives;
    /**
     * Per-stage counter whose meaning is set by resetStage for each level: a countdown that
     * tickCountdown lowers, or a 1/0 result that the goal checks leave for unlockStage.
     */
    public static int bonusCount;
    /**
     * levelStartTime is a millisecond stamp and levelTime the stage limit in milliseconds. Time
     * left is levelTime minus the elapsed time, with pauseSessionTime and pausedTotal taken back
     * out.
     */
    public static long levelStartTime;
    public static long levelTime;
    /**
     * Set by updateCountdown while its capture sequence plays; tick then hides both the player and
     * the first type-2 sprite.
     */
    public static boolean playerCaught;
    /**
     * Shots fired, and the share that hit, feed the accuracy percentage on the result screen.
     * fireGuns adds to gunShots.
     */
    public static short gunShots;
    public static short gunHits;
    /**
     * Enemy spawn and kill counts for the result screen's kill percentage. countEnemySpawn raises
     * enemiesSpawned for five sprite types.
     */
    public static short enemiesSpawned;
    public static short enemiesKilled;
    /**
     * Live enemy-shot counts, one for each counter tag 0, 1 and 2 that spawnShot accepts.
     * spawnShot raises them and decrementCounter lowers them. shootAtTarget caps tags 0 and 1 at 8
     * and 9, and the turret routines cap tag 2 at 10.
     */
    public static int ringShotCount;
    public static int aimedShotCount;
    public static int turretShotCount;
    /**
     * Fixed-point motion multiplier for the current frame rate, starting at one. mainLoop moves it
     * each pass toward baseSpeed times 30 over the clamped rate. Counts in frames are divided by
     * it, and distances per frame are multiplied by it.
     */
    public static int frameScale = MathUtil.fixedFromDecimal(1, 0);
    /**
     * Screen slide and scroll speeds in pixels per frame at frameScale one. Each use multiplies by
     * frameScale and converts back to whole pixels, so fractions are dropped on every frame.
     */
    public static final int SLIDE_SPEED = MathUtil.toFixed(6);
    public static final int SCROLL_SPEED = MathUtil.toFixed(4);
    public static final int MISSION_SLIDE_SPEED = MathUtil.toFixed(25);
    public static final int MISSION_SLIDE_STEP = MathUtil.toFixed(5);
    /**
     * Frames that one letter step of the name wheel is spread over at frameScale one.
     * updateNameEntry divides it by frameScale, so the step takes fewer frames when frames run
     * slow.
     */
    public static final int LETTER_SCROLL_FRAMES = MathUtil.fixedFromDecimal(49, 1);
    /**
     * Amount added to inputTimer each frame while a chosen letter flies into the name. At
     * frameScale one it passes 100 on the seventh frame (15 x 7 = 105).
     */
    public static final int LETTER_INPUT_STEP = MathUtil.toFixed(15);
    public static final int PAUSE_SLIDE_SPEED = MathUtil.toFixed(25);
    public static final int SCORES_SLIDE_SPEED = MathUtil.toFixed(10);
    public static final int PAGE_SLIDE_SPEED = MathUtil.toFixed(10);
    public static final int PAUSE_MENU_GROW_SPEED = MathUtil.toFixed(20);
    /**
     * In-game menu state: the page shown (0..4), the page label's x (resting at 84), its signed
     * slide speed, the page being slid to (-1 when none), and how far open the dialog is in
     * percent.
     */
    public static int pauseMenuPage;
    public static int pauseSlideX;
    public static int pauseSlideSpeed;
    public static int pauseNextPage;
    public static int pauseMenuPercent;
    /**
     * Loop flag for mainLoop. It is cleared only by state 16.
     */
    private static boolean running;
    /**
     * Loading bar inputs. drawScreen maps loadCounter out of loadTotal onto 85..255 and raises
     * loadProgress toward it. loadProgress is volatile because the loading view's thread writes it
     * while showScreen waits for it on the main thread.
     */
    public static int loadCounter;
    public static volatile int loadProgress;
    public static int loadTotal;
    /**
     * Positions and directions of the two sweeping sliders drawn by drawSlider: slider 0 on the
     * loading and stage backdrops, slider 1 in the bonus-stage dialog.
     */
    public static int sliderX;
    public static int pauseSliderX;
    public static boolean sliderLeft = false;
    public static boolean pauseSliderLeft = false;
    /**
     * levelName heads the loading screen and the in-game dialog. statusText is the goals text that
     * buildStageText rebuilds each time the dialog opens.
     */
    public static String levelName;
    public static String statusText;
    /**
     * gameState selects the update handler in mainLoop and currentScreen selects the painter in
     * drawScreen. The two usually match, but not always: state 14 paints screen 13, and state 13
     * paints screen 12.
     */
    public static int gameState;
    /**
     * Step within the current handler. setMode resets it to 0 on every real state change, so each
     * handler's case 0 works as its setup.
     */
    public static int screenPhase;
    public static int currentScreen;
    /**
     * The state held before the last setMode. Mission select offers its back key only when this is
     * 5 (menu) or 8 (briefing).
     */
    public static int previousState = 0;
    /**
     * Shared bit set that requests and reports effects across the game: pickup requests, goal
     * results, hiding, freezing, and the spark and star layers. Each bit's meaning is given where
     * it is read.
     */
    public static int stateFlags;
    /**
     * Bits that record which pickup messages applyPendingFlags has already shown, so each is
     * announced only the first time.
     */
    public static int messagesShown;
    /**
     * Mission sub-mode: 0 runs the world, 1 has the menu open, 2 is closing it, and 3 to 5 time a
     * pause for a message. frameCounter advances only in 0.
     */
    public static int mode;
    /**
     * When set, updateMission calls toggleGameMenu on the next pass as if the menu key had been
     * pressed; toggleGameMenu always clears it.
     */
    public static boolean pauseRequested;
    /**
     * Height of the goals text from its last draw and its scroll y. The text is unscrolled at 59
     * and can only scroll while the height is above 194.
     */
    public static int goalsTextHeight;
    public static int goalsScrollY;
    /**
     * Pause accounting in milliseconds. pauseSessionStart stamps the open pause, pauseSessionTime
     * is its running length, and pausedTotal sums closed pauses. Both are subtracted from the
     * stage clock.
     */
    public static long pausedTotal;
    public static long pauseSessionTime;
    public static long pauseSessionStart;
    /**
     * True when the briefing was reached from mission select, which lets the briefing offer a way
     * back there.
     */
    public static boolean fromMissionSelect;
    private static GameView view;
    /**
     * One random generator shared by every spawn and placement. It is created fresh in mainLoop.
     */
    public static Random random;
    /**
     * Game clock in frames. It counts only while mode is 0 and times popups, blinking, fire rates,
     * kill streaks and reloads, so all of them stop while the menu is open.
     */
    public static int frameCounter;
    /**
     * 360 degrees in fixed point, the wrap limit for the steering heading.
     */
    public static int fullCircle = MathUtil.toFixed(360);
    /**
     * Speed factor that frameScale aims at. setMode resets it to one on every mode change except
     * to 10.
     */
    public static int baseSpeed;
    /**
     * framesPerSecond is the rate measured over the last ten frames. The other three are
     * millisecond stamps that updateFrameTimer keeps.
     */
    private static short framesPerSecond;
    private static long lastFrameTime;
    private static long currentTime;
    private static long frameDuration;
    /**
     * The sprite passed to the last tick call. The HUD, AI and pickup code read it as the player.
     */
    public static Sprite player;
    /**
     * Passed to Assets.updateSprites on every world step.
     */
    public static byte playerType;
    public static Image loadingImage = null;
    public static Image bgImage = null;
    public static Image titleImage;
    public static Image background = null;
    public static Image pauseMenuImage;
    /**
     * Deadline in milliseconds for the logo and game-over screens.
     */
    public static long splashEndTime;
    /**
     * Set on each pass where the scroll keys move text. The up or down marker then turns from red
     * to white.
     */
    public static boolean scrollingUp;
    public static boolean scrollingDown;
    /**
     * 176x220 offscreen image used by screens 5, 6, 8 and 9. Their painters redraw it only when
     * redrawBackBuffer is true and otherwise copy the last frame again.
     */
    public static Image backBuffer;
    public static boolean redrawBackBuffer;
    /**
     * Floating score popup: position in world fixed point, velocity stored times 100, the
     * frameCounter it started at, and its number.
     */
    public static int scorePopupX;
    public static int scorePopupY;
    public static int scorePopupVelX;
    public static int scorePopupVelY;
    public static int scorePopupStart;
    public static int scorePopupValue;
    /**
     * The same for the bonus popup, which drawScreen skips while its value is 0.
     */
    public static int bonusPopupX;
    public static int bonusPopupY;
    public static int bonusPopupVelX;
    public static int bonusPopupVelY;
    public static int bonusPopupStart;
    public static int bonusPopupValue;
    /**
     * The same for the wing popup, whose text is an index into WING_POPUP_TEXTS. removeFromWave
     * starts it.
     */
    public static int wingPopupX;
    public static int wingPopupY;
    public static int wingPopupVelX;
    public static int wingPopupVelY;
    public static int wingPopupStart;
    public static int wingPopupText;
    /**
     * Popup life in frames at frameScale one. drawScreen divides it by frameScale.
     */
    public static final int POPUP_DURATION = MathUtil.toFixed(20);
    /**
     * String table indices for the three wing popup texts.
     */
    public static final short[] WING_POPUP_TEXTS = {259, 260, 261};
    /**
     * Set by the second key sequence in the menu. Once set, key bit 0x40 during a mission jumps
     * straight to the result screen.
     */
    public static boolean secretCodeEntered = false;
    /**
     * Ring of the last ten frame stamps and the next slot to write.
     */
    public static long[] frameTimes;
    public static int frameIndex = 0;
    /**
     * Mission select state: the mission shown, the one being slid to (-1 when none), the card's
     * signed speed and x, and the number of repeated moves that adds to the speed.
     */
    public static int selectedMission;
    public static int nextMission;
    public static int slideSpeed;
    public static int slideX;
    public static int slideSteps;
    /**
     * Result and briefing scroll state. Text y starts at 50, and the bottom value starts at 999 so
     * the down marker shows until the first draw measures the text.
     */
    public static int resultScrollY;
    public static int resultTextBottom;
    public static boolean hasExtra;
    public static int briefingScrollY;
    public static int briefingTextBottom;
    /**
     * Briefing text, built in its phase 0 and dropped once the stage starts loading.
     */
    public static String text;
    /**
     * Name entry state: the letter under the box, the wheel's fixed-point angle, the name so far
     * (at most 6 letters), the letter in flight, and its 0..100 flight timer.
     */
    public static char inputChar;
    public static int letterWheelAngle;
    public static StringBuffer inputBuffer;
    public static char lastChar;
    public static int inputTimer;
    /**
     * String table indices of the six menu page labels, read with currentPage 0..5.
     */
    public static short[] menuItems = {3, 4, 5, 6, 7, 8};
    /**
     * Menu state: the page shown, the page being slid to, the scroll y of text pages, the cursor
     * on option pages, the score page's slide-in offset, and the label's x and speed.
     */
    public static int currentPage;
    public static int nextPage;
    public static int pageTextY;
    public static int optionIndex;
    public static int scoreSlideOffset;
    public static int pageLabelX;
    public static int pageSlideSpeed;
    public static int pageTextBottom;
    /**
     * Key bits that must arrive in this order in the menu. Any other key resets the progress.
     */
    private static final int[] UNLOCK_CODE = {2, 1, 1, 4, 1, 2};
    private static int unlockCodePos;
    /**
     * A second key sequence, with its own position, that sets secretCodeEntered.
     */
    private static final int[] SECRET_CODE = {1, 2, 2, 8, 2, 1};
    private static int secretCodePos;
    /**
     * Up to 25 screen-space sparks, allocated by initSparks for stages that use them.
     */
    private static short[] sparkXs;
    private static short[] sparkYs;
    private static boolean[] sparkActive;
    /**
     * Up to 100 stars in a parallax space, each with a depth of 10..109 that sets its drift speed,
     * and a flag for whether the first screenful has been seeded.
     */
    private static int[] debrisX;
    private static int[] debrisY;
    private static byte[] debrisDepth;
    private static boolean[] debrisActive;
    private static boolean debrisSeeded;
    /**
     * Separate angles for the pulsing ticks and the two arrows, so each pulses on its own.
     */
    public static int pulseTicksAngle;
    public static int downArrowPulseAngle;
    public static int upArrowPulseAngle;
    /**
     * HUD switches set per stage by resetStage: compass, reached counter, nearest-target search,
     * timer and fleet bar, with the compass target in fixed point.
     */
    public static boolean showCompass;
    public static boolean showCounter;
    public static boolean targetSearchEnabled;
    public static Image compassImage;
    public static Image counterIcon;
    public static int compassTargetX;
    public static int compassTargetY;
    public static boolean compassHasTarget;
    public static boolean showTimer;
    public static boolean showFleetBar;
    /**
     * HUD images. The bar images hold a full bar in the top half and an empty bar in the bottom
     * half.
     */
    public static Image energyBarImage;
    public static Image livesImage;
    public static Image fleetBarImage;
    /**
     * Energy bar: state 0 hidden, 1 sliding in, 2 holding, 3 sliding out. Also its y, hold timer,
     * the value drawn, the step a loss eases by, and last frame's energy.
     */
    public static int energyBarState;
    public static int energyBarY;
    public static int energyBarTimer;
    public static int shownEnergy;
    public static int energyBarStep;
    public static int lastEnergy;
    /**
     * Fleet bar, with the same four states sliding in from the left, plus the fleet energy value
     * and its maximum.
     */
    public static int fleetBarState;
    public static int fleetBarX;
    public static int fleetBarTimer;
    public static int shownFleetEnergy;
    public static int fleetBarStep;
    public static int fleetEnergy;
    public static int lastFleetEnergy;
    public static int maxFleetEnergy;
    /**
     * Lives box, with the same four states plus a delay before the new count shows.
     */
    public static int livesBoxState;
    public static int livesBoxY;
    public static int livesBoxTimer;
    public static int shownLives;
    public static int lastLives;
    public static int livesDelay;
    /**
     * Message bar slots. The setters stage text, delay and pause, and showMessage moves the staged
     * slot into the current slot, or into the pending slot when a message is already up.
     */
    public static int messageId;
    public static int messagePriority;
    public static int messageState;
    public static int pendingMessageId;
    public static int pendingMessagePriority;
    public static String stagedMessageText;
    public static String messageText;
    public static String pendingMessageText;
    public static int stagedMessageDelay;
    public static int messageDelay;
    public static int pendingMessageDelay;
    public static boolean stagedMessagePauses;
    public static boolean messagePauses;
    public static boolean pendingMessagePauses;
    /**
     * Box height in fixed point, the x where the text ended on the last draw, the hold timer, the
     * text x, and the id skipped by key 0x400.
     */
    private static int messageBoxHeight;
    private static int messageTextEndX;
    private static int messageHoldTimer;
    private static int messageTextX;
    private static int skippedMessageId;
    private static Image radioIconImage;
    /**
     * Message bar speeds per frame at frameScale one, and the hold length in frames.
     */
    private static final int MESSAGE_SCROLL_SPEED = MathUtil.toFixed(2);
    private static final int MESSAGE_GROW_SPEED = MathUtil.toFixed(2);
    private static final int MESSAGE_SHRINK_SPEED = MathUtil.toFixed(4);
    private static final int MESSAGE_HOLD_TIME = MathUtil.toFixed(20);
    /**
     * Player movement and gun constants for the scrolling styles, with separate fire rates for
     * steering style 1.
     */
    public static final int STRAFE_SPEED = MathUtil.toFixed(3);
    public static final int VERTICAL_SPEED = MathUtil.toFixed(2);
    public static final int FIRE_INTERVAL = MathUtil.toFixed(14);
    public static final int MIN_FIRE_INTERVAL = MathUtil.toFixed(8);
    public static final int FIRE_INTERVAL_STEP = MathUtil.fixedFromDecimal(15, 1);
    public static final int STEERING_FIRE_INTERVAL = MathUtil.toFixed(10);
    public static final int STEERING_MIN_FIRE_INTERVAL = MathUtil.toFixed(7);
    public static final int STEERING_FIRE_INTERVAL_STEP = MathUtil.fixedFromDecimal(15, 1);
    public static final int SHOT_SPEED = MathUtil.toFixed(7);
    public static final int MAX_SHOT_SPEED = MathUtil.toFixed(11);
    public static final int SHOT_SPEED_STEP = MathUtil.fixedFromDecimal(15, 1);
    /**
     * Shield length in frames, and the grow and fade rates of shieldSize in percent per frame.
     */
    public static final int SHIELD_TIME = MathUtil.toFixed(200);
    public static final int SHIELD_GROW_RATE = MathUtil.toFixed(15);
    public static final int SHIELD_FADE_RATE = MathUtil.toFixed(3);
    /**
     * Turbo length in frames at frameScale one. It is not final.
     */
    public static int turboTime = MathUtil.toFixed(40);
    /**
     * Camera top-left in world fixed point. The view is 168x216.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Auto-fire toggle bits, the cooldown in frames, the fixed-point fire interval with its floor
     * and step, and the shot speed with its cap and step. resetState sets them.
     */
    public static int autoFireFlags;
    public static int fireCooldown;
    public static int fireInterval;
    public static int minFireInterval;
    public static int fireIntervalStep;
    public static int gunShotSpeed;
    public static int maxGunShotSpeed;
    public static int gunShotSpeedStep;
    /**
     * Movement model: 0 and 2 scroll upward (only 0 allows vertical moves), 1 steers freely, 3
     * scrolls and turns round at each end.
     */
    public static byte controlStyle;
    /**
     * autoScrollSpeed is the upward scroll speed. cameraRestX is the camera x the scroller drifts
     * back to. bounceScrollSpeed is the signed speed for style 3.
     */
    public static int autoScrollSpeed;
    public static int cameraRestX;
    public static int bounceScrollSpeed;
    public static int turnEndSpeed;
    /**
     * Turn state for style 3 (0 none, 1 and 2 at the top, 3 and 4 at the bottom), the steering
     * camera's eased speed, the turn animation stage, and the tilt frame 0..8 with 4 as level.
     */
    public static int turnState;
    public static int lookAheadSpeed;
    public static int turnAnimStage;
    public static int tiltFrame;
    /**
     * 0 under control, 1 waiting to respawn, 2 waiting for game over.
     */
    public static int playerState;
    public static int respawnTimer;
    public static int respawnBlinkTimer;
    public static int gameOverDelay;
    public static int shieldTimer;
    public static int shieldSize;
    /**
     * Weapons: gunLevel 0..2 picks one, two or three guns. The others count missiles, heavy shots
     * and turbos, and the frames of turbo left.
     */
    public static int gunLevel;
    public static int missilesLeft;
    public static int heavyShotsLeft;
    public static int turbosLeft;
    public static int turboTimer;
    /**
     * Recomputed each tick: false hides the player or the first type-2 sprite for that frame.
     */
    public static boolean playerVisible;
    public static boolean followerVisible;
    /**
     * Steering style tuning, in fixed point per frame.
     */
    public static final int TURBO_ACCEL = MathUtil.fixedFromDecimal(5, 1);
    public static final int TURBO_MAX_SPEED = MathUtil.toFixed(6);
    public static int autoFireBit = 1;
    public static final int STEERING_TURN_RATE = MathUtil.toFixed(10);
    public static final int THROTTLE_ACCEL = MathUtil.toFixed(1);
    public static final int BRAKE_DECEL = MathUtil.toFixed(1);
    public static final int CRUISE_SPEED = MathUtil.fixedFromDecimal(30, 1);
    public static final int MAX_REVERSE_SPEED = MathUtil.fixedFromDecimal(30, 1);
    public static final int LOOK_AHEAD_SCALE = MathUtil.toFixed(20);
    public static final int LOOK_AHEAD_EASE = MathUtil.fixedFromDecimal(1, 1);
    public static final int BOUNCE_SCROLL_ACCEL = MathUtil.fixedFromDecimal(3, 1);
    public static final int MIN_BOUNCE_SCROLL_SPEED = MathUtil.fixedFromDecimal(20, 1);
    public static final int BOUNCE_REVERSE_SPEED = MathUtil.fixedFromDecimal(21, 1);
    public static final int CAMERA_FOLLOW_SPEED = MathUtil.toFixed(6);
    /**
     * Spread in pixels for spawnBurst with a params array. Both must be non-zero.
     */
    public static int burstWidth;
    public static int burstHeight;
    /**
     * Side shots spawned since the last frame-0 call of spawnSideShot.
     */
    private static int sideShotCount;
    /**
     * Pickup drop table: loadChances turns per-mille chances into cumulative thresholds, and
     * rollSpawn compares one roll against them in order.
     */
    private static boolean dropsEnabled;
    private static int missileThreshold;
    private static int shieldThreshold;
    private static int lifeThreshold;
    private static int repairThreshold;
    private static int doubleGunThreshold;
    private static int tripleGunThreshold;
    private static int shotSpeedThreshold;
    private static int fireRateThreshold;
    private static int turboThreshold;
    /**
     * Sprite ids of the pods that updatePickups draws from, and which of them are still untaken.
     */
    public static int[] podIds = {4, 5, 6, 7, 8};
    public static boolean[] podAvailable;
    /**
     * Pod cycle: 0 picks a delay, 1 counts down and activates a pod, 2 waits for it to be taken, 3
     * counts down to the timeout.
     */
    public static int podState;
    public static int podTimer;
    public static int activePodId;
    public static final int POD_MIN_DELAY = MathUtil.toFixed(100);
    public static final int POD_MAX_DELAY = MathUtil.toFixed(300);
    public static final int POD_RETRY_DELAY = MathUtil.toFixed(100);
    /**
     * Stage script state for updateCountdown and updateRockShower.
     */
    private static int chancesLeft;
    private static int sequenceState;
    private static long sequenceTime;
    private static int rockInterval;
    private static int warningLevel;
    private static int lastHitFrame;
    private static boolean bonusDropped;
    /**
     * Full-screen fade: its level 0..100, whether it has peaked, and whether it is running.
     */
    public static int fadeLevel;
    public static boolean fadeFull;
    public static boolean fadeActive;
    /**
     * Pulse of the shield outline's blue-white shade, 128..255.
     */
    public static int bubbleShade = 128;
    public static boolean bubbleBrightening = false;
    /**
     * Per-frame x, y offset pairs of the shield outline for steering style 1.
     */
    private static byte[] bubbleOffsets = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23,
            18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};
    /**
     * Puff effect size 0..100 and its direction.
     */
    public static int puffSize = 0;
    public static boolean puffShrinking = false;
    /**
     * Sprite id lists that resetStage turns into target tracks.
     */
    private static int[] supplyPodIds = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] civilianShipIds = {2, 3, 4, 5, 6};
    private static int[] cargoPodIds = {3, 4, 5, 6, 7, 8, 9};
    private static int[] bonusPodIds = {20, 21, 22, 23, 24, 25};
    private static int[] driftingFighterIds = {20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * Target tracks. Each track holds an id list and, for each id, its position, whether it was
     * reached, the entry and reached counts, and the sprite type that owns it.
     */
    public static int[][] trackX;
    public static int[][] trackY;
    public static boolean[][] trackReached;
    public static int[] trackLength;
    public static int[] trackReachedCount;
    public static short[] trackType;
    public static int[][] trackIds;
    /**
     * Ring of the last ten kill frames for updateKillStreak.
     */
    public static int[] killFrames;
    public static int killHead;
    public static int killTail;
    public static int killsRecorded;
    public static int killStreak;
    /**
     * Up to four wave rows of four sprite ids, and a mask per row of the members still alive.
     */
    private static short[] waveIds;
    private static byte[] waveMasks;
    private static int nextWaveRow;
    /**
     * Wingman speed range for aiTrackTarget, from 60 to 120 units of distance.
     */
    public static final int WINGMAN_MIN_SPEED = MathUtil.toFixed(1);
    public static final int WINGMAN_MAX_SPEED = MathUtil.toFixed(4);
    /**
     * Leg endpoints and progress (0..1000) for updateSwoop. They are static, so they are shared by
     * every sprite that uses it.
     */
    private static int swoopEndX;
    private static int swoopStartX;
    private static int swoopEndY;
    private static int swoopStartY;
    private static int swoopProgress;
    /**
     * Shared target for updateTargeting: mode 0 off, 1 a sprite id, 2 a fixed point in whole
     * units.
     */
    private static short targetId;
    private static int targetPointX;
    private static int targetPointY;
    private static byte targetMode;
    /**
     * Speeds set on a sprite while updateHoming returns it home.
     */
    public static final int HOMING_SPEED = MathUtil.toFixed(2);
    public static final int HOMING_ACCEL = MathUtil.fixedFromDecimal(5, 2);
    public static final int HOMING_TURN_SPEED = MathUtil.toFixed(2);

    /**
     * Runs until state 16 clears running. Each pass dispatches on gameState, then measures the
     * frame and recomputes frameScale. Every screen reads frameScale for its motion.
     */
    public static final void mainLoop() {
        // One fixed-point unit. frameScale moves by at most this much per pass, so a sudden change
        // in frame rate reaches the motion over several passes.
        int frameStep = MathUtil.fixedFromDecimal(1, 0);
        // Zeros mark slots not yet written, so no rate is measured for the first ten frames.
        // framesPerSecond stays 0 until then, the clamp below turns that into 15, and frameScale
        // heads toward twice baseSpeed at first.
        frameTimes = new long[10];
        random = new Random();
        frameCounter = 0;
        running = true;
        mode = 0;
        pauseRequested = false;
        // The device view is used both for renderFrame and as the Runnable of the loading thread.
        view = BSG.s_device;
        // The loop starts in state 0, the first loading screen, which also builds the math table.
        setMode(0, 0, false);
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            // Input and sound are polled only once loading state 0 is over and while the view is
            // shown.
            if (GameView.visible && gameState != 0) updateKeysAndSound();
            switch (gameState) {
            case 0:
            case 14:
                // States 0 and 14 both run the threaded loading screen: 0 for shared data, 14 for
                // a stage.
                showScreen(gameState);
                break;

            case 1:
                // Logo chain: each splash names the state and screen that come next, so 1 leads to
                // 2, 2 to 3, and 3 to the title in state 4.
                showSplash("universalLogo.png", 3000, 2, 2);
                break;

            case 2:
                showSplash("infusioLogo.png", 3000, 3, 3);
                break;

            case 3:
                showSplash("dmLogo.png", 2000, 4, 4);
                break;

            case 4:
                showTitleScreen();
                break;

            case 5:
                updateMenu();
                break;

            case 6:
                updateNameEntry();
                break;

            case 7:
                showLevelSelect();
                break;

            case 8:
                showBriefingScreen();
                break;

            case 9:
                showResultScreen();
                break;

            case 10:
                // Gameplay advances only while the view is shown. updateFrameTimer below still
                // runs, but frameCounter does not move outside mode 0.
                if (GameView.visible) {
                    updateMission();
                    view.renderFrame();
                }
                break;

            case 11:
                updateGameOver();
                break;

            case 12:
                // Restarts the current stage. State 15 below keeps the stage and advances its step
                // instead; both return through loading state 14.
                resetLevel();
                break;

            case 13:
                // A logo shown on the way out. It leads to state 16, which ends the loop.
                showSplash("universalLogo.png", 3000, 16, 14);
                break;

            case 15:
                startNextPhase();
                break;

            case 16:
                running = false;
                break;

            default:
                break;
            }

            // Timing runs after every pass, whatever the state, so frameScale tracks the real rate
            // on menus too.
            updateFrameTimer();
            short frameRate = framesPerSecond;

            // Clamping to 15..60 bounds the ratio to 0.5..2, so frameScale settles between half
            // and twice baseSpeed.
            if (frameRate > 60) frameRate = 60;
            if (frameRate < 15) frameRate = 15;
            // scale movement so that it runs at the same speed as at 30 frames per second
            int frameRatio = MathUtil.fixedDiv(MathUtil.toFixed(30), MathUtil.toFixed(frameRate));
            // Example: at 20 frames per second the ratio is 1.5, so with baseSpeed one each frame
            // moves 1.5 times the 30 fps step.
            int targetScale = MathUtil.fixedMul(baseSpeed, frameRatio);
            // move the scale one step towards the target to smooth out spikes
            if (frameScale < targetScale) {
                frameScale += frameStep;
                // Clamping after the step stops frameScale from overshooting, so a target within
                // one step is reached exactly.
                if (frameScale > targetScale) frameScale = targetScale;
            } else {
                frameScale -= frameStep;
                if (frameScale < targetScale) frameScale = targetScale;
            }
        }

        // Stops the view's own loop, then lets MathUtil release its resources.
        view.running = false;
        MathUtil.shutdown();
    }

    /**
     * Stamps this frame, measures the rate from the stamp ten frames back, sleeps so that a pass
     * takes at least 1000 / 60 ms, and advances frameCounter when mode is 0.
     */
    public static final void updateFrameTimer() {
        currentTime = System.currentTimeMillis();
        // the ring buffer holds the last 10 frame times, so 10000 / span gives frames per second
        if (frameTimes[frameIndex] != 0) framesPerSecond = (short)(10000 / ((int)(currentTime - frameTimes[frameIndex])));
        // Time since the end of the previous call, so it covers all of this pass's work.
        frameDuration = (int)(currentTime - lastFrameTime);
        long frameStamp;
        // A frame longer than 66 ms (1000 / 15) is stored as 66 ms after the previous stamp, so
        // one stall counts as at most that in the rate. Example: previous stamp 1000 and a 200 ms
        // stall store 1066.
        if (frameDuration > 1000 / 15) {
            // The newest stamp sits just before frameIndex, wrapping from 0 to 9.
            int previousIndex = frameIndex - 1;
            if (previousIndex < 0) previousIndex = 10 - 1;
            if (frameTimes[previousIndex] != 0) {
                frameStamp = frameTimes[previousIndex] + (1000 / 15);
            } else {
                frameStamp = currentTime;
            }
        } else {
            frameStamp = currentTime;
        }
        frameTimes[frameIndex++] = frameStamp;
        if (frameIndex == 10) frameIndex = 0;

        // Short frames are topped up with a sleep: a 10 ms frame sleeps 6 ms, which is 16 minus
        // 10. Longer frames only yield.
        if (frameDuration < (1000 / 60)) {
            try {
                Thread.sleep((1000 / 60) - frameDuration);
            } catch(Exception exception) {
            }
        } else {
            Thread.yield();
        }

        // Only a running mission advances the game clock, so popups, blinks and reload timers
        // keyed to it stop while paused.
        if (mode == 0) frameCounter++;
        // Stamped after the sleep, so the next frameDuration leaves the sleep out.
        lastFrameTime = System.currentTimeMillis();
    }

    public static final void showScreen(int state) {
        // Only the first load builds the math table, before anything else uses it.
        if (state == 0) MathUtil.loadTable();
        if (GameEngine.loadingImage == null) {
            try {
                GameEngine.loadingImage = Image.createImage("/loadingScreen.png");
            } catch (Exception exception) { }
        }

        // No state change: clear = true sets GameView.ready before the loading view starts to
        // draw.
        setMode(-1, -1, true);

        // The bar starts at 85, the low end of the 85..255 range that drawScreen maps loadCounter
        // onto.
        loadCounter = 0;
        loadProgress = 85;

        switch(state) {
        case 0:
            // loadTotal is the divisor in drawScreen's bar target and must not be 0: 12 steps for
            // the shared load, 255 for a stage bundle.
            loadTotal = 12;
            break;
        case 14:
            loadTotal = 255;
            // Builds the same name resetStage builds: string 31 for level 0, string 32 plus (level
            // - 20) for bonus stages, and string 30 plus level otherwise.
            if (GameEngine.level == 0) {
                GameEngine.levelName = MathUtil.strings[31];
            } else if (GameEngine.isBonusStage(GameEngine.level)) {
                GameEngine.levelName = new StringBuffer().append(MathUtil.strings[32]).append(GameEngine.level - 20).toString();
            } else {
                GameEngine.levelName = new StringBuffer().append(MathUtil.strings[30]).append(GameEngine.level).toString();
            }
            break;
        }

        // The view runs on its own thread at top priority, drawing the bar while this thread
        // loads, until view.running is cleared below.
        Thread viewThread = new Thread(view);
        viewThread.setPriority(Thread.MAX_PRIORITY);
        viewThread.start();
        switch (state) {
        case 0:
            // The loaders must raise loadCounter up to loadTotal. The wait below ends only when
            // drawScreen's target, loadCounter * 170 / loadTotal + 85, reaches 255.
            MathUtil.loadCache();
            break;
        case 14:
            MathUtil.loadStageBundle(level, stepCounter);
            break;
        }

        // wait until the loading screen has finished its progress
        while (loadProgress < 255) loadProgress = loadProgress;
        // The next screen is set before running is cleared. The thread is then waited on
        // until it has exited, so it is not drawing when loadingImage is dropped.
        switch(state) {
        // The next state is set while the loading thread is still painting screen 0 or 13. setMode
        // swaps currentScreen, so the thread's last frames may already paint the new screen.
        case 0:
            setMode(1, 1, false);
            break;
        case 14:
            setMode(10, 10, false);
            break;
        }

        // The join below spins until the thread ends, so loadingImage is never dropped while a
        // paint is in progress.
        view.running = false;
        while (viewThread.isAlive()) { }

        // The loading image is freed after each load and decoded again on the next one.
        loadingImage = null;
        System.gc();
    }

    /**
     * Shows one logo for at least delay milliseconds, then calls setMode with nextState
     * and nextScreen. Phase 0 falls through into phase 1 on purpose, so the first frame is drawn in the
     * same pass as the decoding.
     */
    public static final void showSplash(final String imageName, int delay, int nextState, int nextScreen) {
        switch (screenPhase) {
        case 0:
            // Logo bytes come through MathUtil's asset loader, unlike the loading image, which is
            // read as a resource.
            byte[] bytes = MathUtil.loadAsset(imageName);
            titleImage = Image.createImage(bytes, 0, bytes.length);
            // The deadline counts from the end of decoding, so a slow decode does not shorten the
            // time the logo is shown.
            splashEndTime = System.currentTimeMillis() + delay;

            // The fade-in is started only in state 13.
            if (GameEngine.gameState == 13) {
                MathUtil.fadeIn(0, 0, MathUtil.toFixed(1));
            }
            // Keeps the state and only sets GameView.ready for the first frame.
            setMode(-1, -1, true);
            screenPhase = 1;
        case 1:
            view.renderFrame();
            // Compares against lastFrameTime, stamped at the end of the previous pass, so the
            // switch can come up to one frame after the deadline.
            if (lastFrameTime > splashEndTime) {
                setMode(nextState, nextScreen, false);
                // Freed so the next splash decodes its own image in phase 0 before it draws.
                titleImage = null;
                System.gc();
            }
            break;
        }
    }

    public static final void showTitleScreen() {
        // Decoded only when missing, because this handler runs on every pass while state 4 lasts.
        if (GameEngine.bgImage == null) {
            byte[] bytes = MathUtil.loadAsset("menuScreen.png");
            bgImage = Image.createImage(bytes, 0, bytes.length);
        }

        // No state change; this only keeps GameView.ready true on each pass.
        setMode(-1, -1, true);

        view.renderFrame();
        int pressed = 0;
        // Key bit 0x40 enters the menu with sound on and bit 0x80 with sound off. If both arrive
        // in one pass, 0x80 wins because it is checked second.
        if ((GameView.pressed & 0x40) != 0) {
            MathUtil.soundEnabled = true;
            pressed = 1;
        }
        if ((GameView.pressed & 0x80) != 0) {
            MathUtil.soundEnabled = false;
            pressed = 1;
        }
        if (pressed != 0) {
            MathUtil.playSelectSound();
            // The menu's setup decodes the same image again when bgImage is null, so freeing it
            // here means one reload.
            setMode(5, 5, false);
            GameEngine.bgImage = null;
        }
    }

    /**
     * Mission select. Phase 0 loads and sets up, 1 slides the panel in as GameView.margin falls
     * from 88 to 0, 2 handles input, 3 slides one card out and the next in, 4 slides out to the
     * briefing, and 5 returns to the menu.
     */
    public static final void showLevelSelect() {
        switch (screenPhase) {
        case 0:
            if (GameEngine.background == null) {
                byte[] bytes = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(bytes, 0, bytes.length);
            }
            // Opens on the highest unlocked mission. Missions 0..MathUtil.unlockedLevel can be
            // chosen.
            selectedMission = MathUtil.unlockedLevel;
            nextMission = -1;
            // 88 is the card's centred x on the 176-wide screen.
            slideX = 88;
            slideSteps = 0;
            setMode(-1, -1, true);
            screenPhase = 1;
            // The margin starts at 88 so that phase 1 slides the panel in from the side.
            GameView.margin = 88;
            MathUtil.fadeIn(0, 0, MathUtil.toFixed(1));
        case 1:
            view.renderFrame();
            // Example: SLIDE_SPEED 6 at frameScale one moves 6 px per pass, leaving 4 after 14
            // passes, so the 88 px slide takes 15 passes.
            GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin < 0) {
                GameView.margin = 0;
                screenPhase = 2;
            }
            break;

        case 2:
            view.renderFrame();
            // Key bit 4 steps back to the previous mission, but not below 0. Each move made while
            // the key is held adds MISSION_SLIDE_STEP to the speed, up to six steps.
            if ((GameView.pressed & 4) != 0 && selectedMission > 0) {
                // Example: on the third held move slideSteps is 2, so the speed is 25 + 2 x 5 = 35
                // px per pass at frameScale one.
                int acceleration = MISSION_SLIDE_STEP * slideSteps;
                nextMission = selectedMission - 1;
                // A positive speed moves the card right for a lower mission. Key bit 8 below sets
                // a negative speed for a higher one.
                slideSpeed = MathUtil.fromFixed(MathUtil.fixedMul(MISSION_SLIDE_SPEED + acceleration, frameScale));
                slideX = 88;

                slideSteps++;
                if (slideSteps > 6) {
                    slideSteps = 6;
                }

                screenPhase = 3;
            }
            // Key bit 8 steps forward, but never past MathUtil.unlockedLevel.
            if ((GameView.pressed & 8) != 0 && selectedMission < MathUtil.unlockedLevel) {
                int acceleration = MISSION_SLIDE_STEP * slideSteps;
                nextMission = selectedMission + 1;
                slideSpeed = -MathUtil.fromFixed(MathUtil.fixedMul(MISSION_SLIDE_SPEED + acceleration, frameScale));
                slideX = 88;

                slideSteps++;
                if (slideSteps > 6) {
                    slideSteps = 6;
                }

                screenPhase = 3;
            }
            // Releasing both keys resets the acceleration, so the next move starts at the base
            // speed.
            if ((GameView.pressed & 0xc) == 0) {
                slideSteps = 0;
            }
            // A fresh press of bit 0x10 confirms the mission. Bit 0x40 goes back only when the
            // previous state was the menu (5) or the briefing (8).
            if ((GameView.justPressed & 0x10) != 0) {
                screenPhase = 4;
            }
            if ((GameView.justPressed & 0x40) != 0 && (GameEngine.previousState == 5 || GameEngine.previousState == 8)) {
                screenPhase = 5;
            }
            break;
            
        case 3:
            view.renderFrame();
            // First half: the old card travels until it passes 276 or -100, both off the 176-wide
            // screen. The new mission then enters from the opposite side at the same speed.
            if (nextMission != -1) {
                slideX = slideX + slideSpeed;
                // Example: at -35 per pass from 88 the card passes -100 on the sixth pass (88 -
                // 210 = -122) and reappears at 276.
                if (slideX > 276 || slideX < -100) {
                    selectedMission = nextMission;
                    nextMission = -1;
                    if (slideSpeed > 0) {
                        slideX = -100;
                    } else {
                        slideX = 276;
                    }
                }
            } else {
                // Second half: the new card moves toward 88 and stops exactly there, returning to
                // phase 2.
                if (slideX >= 88) {
                    slideX = slideX + slideSpeed;
                    if (slideX < 88) {
                        slideX = 88;
                        screenPhase = 2;
                        pageSlideSpeed = 0;
                    }
                } else {
                    slideX = slideX + slideSpeed;
                    if (slideX >= 88) {
                        slideX = 88;
                        screenPhase = 2;
                        slideSpeed = 0;
                    }
                }
            }
            break;

        case 4:
            // The margin grows back to 88, sliding the panel out before the briefing.
            GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin > 88) {
                GameView.margin = 88;
            }
            view.renderFrame();
            // Only when the slide has ended exactly at 88 does the run start, with the chosen
            // mission as level.
            if (GameView.margin == 88) {
                GameEngine.background = null;
                System.gc();
                GameEngine.level = selectedMission;
                GameEngine.stepCounter = 0;
                // A new run from mission select always starts with 3 lives and a best score of 0.
                // Setting fromMissionSelect to true lets the briefing return here.
                GameEngine.lives = 3;
                GameEngine.currentScore = 0;
                GameEngine.fromMissionSelect = true;
                setMode(8, 8, false);
                // The margin is reset after setMode, so the next screen starts from 0 before it
                // sets its own slide.
                GameView.margin = 0;
            }
            break;

        case 5:
            // Going back frees the panel image at once, without a slide-out.
            GameEngine.background = null;
            System.gc();
            setMode(5, 5, false);
            break;
        }
    }

    /**
     * Result screen. Phase 0 records the outcome and unlocks, 1 slides in, 2 scrolls the text, and
     * 3 slides out and picks the next screen.
     */
    public static final void showResultScreen() {
        // Cleared on each pass. Phases 0 and 2 set it again, so the back buffer is redrawn during
        // those phases, while the slide phases reuse the last drawn frame.
        GameEngine.redrawBackBuffer = false;

        switch (screenPhase) {
        case 0:
            // The game state is reset before the results, and mode goes back to 0 so frameCounter
            // runs again.
            MathUtil.resetGameState();
            mode = 0;
            if (GameEngine.background == null) {
                byte[] bytes = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(bytes, 0, bytes.length);
            }

            // unlockStage marks this level complete only if its goal was met. unlockNextLevel is
            // then called for every finished stage, whatever the goal outcome.
            unlockStage();
            MathUtil.unlockNextLevel(level);

            // hasExtra is true only on the one result screen that first finds unlockedLevel above
            // 20. drawResultScreen then adds string 201 to the text.
            if (!MathUtil.extraUnlocked && MathUtil.unlockedLevel > 20) {
                MathUtil.extraUnlocked = true;
                GameEngine.hasExtra = true;
            } else {
                GameEngine.hasExtra = false;
            }

            MathUtil.playSelectSound();
            // The text starts at y 50, the top of the 50..164 text band.
            resultScrollY = 50;
            resultTextBottom = 999;
            setMode(-1, -1, true);
            screenPhase = 1;
            GameView.margin = 88;
            // Forces one full draw of the back buffer for the slide-in.
            redrawBackBuffer = true;

        case 1:
            view.renderFrame();
            GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin < 0) {
                GameView.margin = 0;
                screenPhase = 2;
            }
            break;

        case 2:
            redrawBackBuffer = true;
            view.renderFrame();
            GameEngine.scrollingUp = false;
            GameEngine.scrollingDown = false;
            // Key bit 2 scrolls the text up only while its bottom lies below 165. Key bit 1
            // scrolls it back down, clamped at the start position 50 just below.
            if ((GameView.pressed & 2) != 0 && GameEngine.resultTextBottom > 165) {
                resultScrollY = resultScrollY - MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingUp = true;
            }
            if ((GameView.pressed & 1) != 0) {
                resultScrollY = resultScrollY + MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingDown = true;
            }
            if (resultScrollY > 50) {
                resultScrollY = 50;
            }

            // A fresh press of bit 0x10 starts the slide-out.
            if ((GameView.justPressed & 0x10) != 0) {
                screenPhase = 3;
            }
            break;

        case 3:
            GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin > 88) {
                GameView.margin = 88;
            }
            view.renderFrame();
            if (GameView.margin == 88) {
                GameEngine.background = null;
                System.gc();
                // Level 22 returns straight to the menu; every other level continues the run or
                // goes to mission select.
                if (level == 22) {
                    setMode(5, 5, false);
                } else {
                    // If the next level is already unlocked, the run continues to its briefing.
                    // Clearing fromMissionSelect disables going back from that briefing. Otherwise the run
                    // goes to mission select.
                    if (GameEngine.level + 1 <= MathUtil.unlockedLevel) {
                        GameEngine.level++;
                        GameEngine.stepCounter = 0;
                        GameEngine.fromMissionSelect = false;
                        setMode(8, 8, false);
                    } else {
                        setMode(7, 7, false);
                    }
                }
                // Reset after setMode so the next screen's slide starts from its own margin.
                GameView.margin = 0;
            }
            break;
        }
    }

    /**
     * Briefing. Phase 0 builds the text, 1 slides in, 2 scrolls, 3 starts loading the stage, and 4
     * slides back to mission select.
     */
    public static final void showBriefingScreen() {
        // As on the result screen: only phases 0 and 2 redraw the back buffer.
        GameEngine.redrawBackBuffer = false;
        
        switch (screenPhase) {
        case 0:
            if (GameEngine.background == null) {
                byte[] bytes = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(bytes, 0, bytes.length);
            }

            // Same band and starting values as the result screen, y 50 with 999 for the unmeasured
            // bottom.
            briefingScrollY = 50;
            briefingTextBottom = 999;
            setMode(-1, -1, true);
            screenPhase = 1;
            GameView.margin = 88;
            redrawBackBuffer = true;
            // The text is string 173 + level, then string 208, then string 233 + level.
            // buildStageText uses the same 208 and 233 + level pair for the in-game goals.
            GameEngine.text = new StringBuffer().append(MathUtil.strings[173 + level]).append(MathUtil.strings[208]).append(MathUtil.strings[233 + level]).toString();

        case 1:
            view.renderFrame();
            GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin < 0) {
                GameView.margin = 0;
                screenPhase = 2;
            }
            break;

        case 2:
            redrawBackBuffer = true;
            view.renderFrame();
            GameEngine.scrollingUp = false;
            GameEngine.scrollingDown = false;
            // The same scroll rules as the result screen: up only while the text bottom is past
            // 165, and down clamped at 50.
            if ((GameView.pressed & 2) != 0 && GameEngine.briefingTextBottom > 165) {
                briefingScrollY = briefingScrollY - MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingUp = true;
            }
            if ((GameView.pressed & 1) != 0) {
                briefingScrollY = briefingScrollY + MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingDown = true;
            }
            if (briefingScrollY > 50) {
                briefingScrollY = 50;
            }

            // A fresh press of bit 0x10 moves on to loading the stage.
            if ((GameView.justPressed & 0x10) != 0) {
                screenPhase = 3;
            }
            // Going back to mission select is offered only while fromMissionSelect is set, which is when the
            // run came from that screen.
            if (GameEngine.fromMissionSelect && (GameView.justPressed & 0x40) != 0) {
                screenPhase = 4;
            }
            break;

        case 3:
            // The panel image and briefing text are freed before the stage bundle loads.
            background = null;
            text = null;
            System.gc();
            // State 14 loads the stage on screen 13, the loading screen that also shows levelName.
            setMode(14, 13, false);
            break;

        case 4:
            // The same slide-out as mission select, ending back in state 7.
            GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin > 88) {
                GameView.margin = 88;
            }
            view.renderFrame();
            if (GameView.margin == 88) {
                GameEngine.background = null;
                System.gc();
                setMode(7, 7, false);
                GameView.margin = 0;
            }
            break;
        }
    }

   /**
    * Game over: phase 0 submits currentScore and draws the box once, then waits two seconds. Phase
    * 1 means the score entered the table and 2 that it did not; drawScreen's screen 11 shows two
    * lines or one.
    */
   public static final void updateGameOver() {
      switch(screenPhase) {
      case 0:
         MathUtil.resetGameState();
         // The score is submitted only here, after the game state has been reset.
         if(MathUtil.enterHighScore(currentScore)) {
            screenPhase = 1;
         } else {
            screenPhase = 2;
         }

         view.renderFrame();
         // Compared against currentTime, which updateFrameTimer refreshes on every pass.
         splashEndTime = System.currentTimeMillis() + 2000L;
      case 1:
      case 2:
         // Phases 1 and 2 wait the same way and differ only in what drawScreen paints.
         if(currentTime > splashEndTime) {
            setMode(5, 5, false);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Restarts the run at missionStartScore with stepCounter back to 0. startNextPhase keeps the stage and only
    * bumps stepCounter. Both then go to mode 14 on screen 13.
    */
   public static final void resetLevel() {
      MathUtil.resetGameState();
      stepCounter = 0;
      currentScore = missionStartScore;
      setMode(14, 13, false);
   }

   public static final void startNextPhase() {
      // Unlike resetLevel, the score carries over to the next step.
      MathUtil.resetGameState();
      ++stepCounter;
      setMode(14, 13, false);
   }

   public static final void updateNameEntry() {
      // The wheel's rest angle. letterWheelAngle snaps back to it after each one-letter step.
      int centerScroll = MathUtil.toFixed(0);
      // One letter's worth of scroll is 360/26, about 13.85 in fixed point. arrowSpeed spreads
      // that over LETTER_SCROLL_FRAMES/frameScale frames.
      int letterSpacing = MathUtil.fixedDiv(MathUtil.toFixed(360), MathUtil.toFixed(26));
      // At frameScale one, 13.85 / 4.9 gives about 2.8 per pass, so one letter step takes 5
      // passes.
      int arrowSpeed = MathUtil.fixedDiv(letterSpacing, MathUtil.fixedDiv(LETTER_SCROLL_FRAMES, frameScale));
      // Cleared on each pass; phases 2 to 4 set it again, while the slide phases copy the last
      // back-buffer frame.
      redrawBackBuffer = false;
      switch(screenPhase) {
      case 0:
         if(background == null) {
            byte[] bytes = MathUtil.loadAsset("missionScreen.png");
            background = Image.createImage(bytes, 0, bytes.length);
         }

         setMode(-1, -1, true);
         screenPhase = 1;
         // The wheel starts centred on 'A', with an empty name of room for six letters.
         letterWheelAngle = centerScroll;
         inputChar = 'A';
         inputBuffer = new StringBuffer(6);
         GameView.margin = 88;
         redrawBackBuffer = true;
         MathUtil.fadeIn(0, 0, MathUtil.toFixed(1));
      case 1:
         view.renderFrame();
         // The clamp below makes margin land exactly on 0, so the slide always ends.
         GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
         if(GameView.margin < 0) {
            GameView.margin = 0;
            screenPhase = 2;
         }
         break;
      case 2:
         redrawBackBuffer = true;
         view.renderFrame();
         // Holding bit 4 turns the wheel one way and bit 8 the other. If both are held, phase 4
         // wins because it is set second.
         if((GameView.pressed & 4) != 0) {
            screenPhase = 3;
         }

         if((GameView.pressed & 8) != 0) {
            screenPhase = 4;
         }

         // A letter is queued only while the name has room and no earlier letter is still flying.
         // inputTimer animates it before it is appended.
         if((GameView.justPressed & 16) != 0 && inputBuffer.length() < 6 && inputTimer == 0) {
            lastChar = inputChar;
            inputTimer = 1;
         }

         // A fresh press of bit 64 deletes the last letter, or leaves for the menu when the name
         // is empty.
         if((GameView.justPressed & 64) != 0) {
            if(inputBuffer.length() > 0) {
               inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            } else {
               screenPhase = 6;
            }
         }

         // Confirming waits for a letter in flight to land, so the stored name always includes it.
         if((GameView.justPressed & 128) != 0 && inputBuffer.length() != 0 && inputTimer == 0) {
            screenPhase = 5;
         }
         break;
      case 3:
         redrawBackBuffer = true;
         view.renderFrame();
         // Phase 3 turns the wheel forward by arrowSpeed on each pass.
         letterWheelAngle += arrowSpeed;
         // Past a full letter step, the angle snaps back and inputChar moves one letter back,
         // wrapping from 'A' to 'Z'. The phase ends only at a step boundary, so a released key
         // still finishes the step it started.
         if(letterWheelAngle > letterSpacing + centerScroll) {
            letterWheelAngle = centerScroll;
            --inputChar;
            if(inputChar < 'A') {
               inputChar = 'Z';
            }

            if((GameView.pressed & 4) == 0) {
               screenPhase = 2;
            }
         }
         break;
      case 4:
         redrawBackBuffer = true;
         view.renderFrame();
         // The mirror of phase 3: the angle turns back and inputChar moves forward, wrapping from
         // 'Z' to 'A'.
         letterWheelAngle -= arrowSpeed;
         if(letterWheelAngle < centerScroll - letterSpacing) {
            letterWheelAngle = centerScroll;
            ++inputChar;
            if(inputChar > 'Z') {
               inputChar = 'A';
            }

            if((GameView.pressed & 8) == 0) {
               screenPhase = 2;
            }
         }
         break;
      case 5:
         GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
         if(GameView.margin > 88) {
            GameView.margin = 88;
         }

         view.renderFrame();
         // The name is stored only after the slide-out has ended exactly at 88.
         if(GameView.margin == 88) {
            background = null;
            System.gc();
            GameView.margin = 0;
            // A new name starts a new run at level 0 with 3 lives and a score of 0, and from this
            // briefing there is no way back to mission select.
            level = 0;
            stepCounter = 0;
            lives = 3;
            currentScore = 0;
            fromMissionSelect = false;
            setMode(8, 8, false);
            // The name and the save flag are set after setMode and written out at once by
            // saveData.
            MathUtil.playerName = new String(inputBuffer);
            MathUtil.hasSaveGame = true;
            MathUtil.saveData();
         }
         break;
      case 6:
         background = null;
         System.gc();
         setMode(5, 5, false);
         break;
      default:
         break;
      }

      // inputTimer 0 means idle. Otherwise it climbs each frame and the letter is appended
      // once it reaches 100.
      if(inputTimer != 0) {
         // Example: at frameScale one the timer climbs 15 per pass, so the letter is appended on
         // the seventh pass (105).
         inputTimer += MathUtil.fromFixed(MathUtil.fixedMul(LETTER_INPUT_STEP, frameScale));
         if(inputTimer >= 100) {
            inputTimer = 0;
            inputBuffer.append(lastChar);
         }
      }

   }

   /**
    * Main menu. State 1 handles input for page currentPage (0..5), state 2 slides between pages, and
    * states 3 and 4 are yes/no prompts. bgImage is freed once the mode leaves 5.
    */
   public static final void updateMenu() {
      redrawBackBuffer = true;
      switch(screenPhase) {
      case 0:
         if(bgImage == null) {
            byte[] bytes = MathUtil.loadAsset("menuScreen.png");
            bgImage = Image.createImage(bytes, 0, bytes.length);
         }

         currentPage = 0;
         nextPage = -1;
         pageLabelX = 88;
         pageSlideSpeed = 0;
         optionIndex = 0;
         unlockCodePos = 0;
         setMode(-1, -1, true);
         // Menu music restarts from sound 0 each time the menu is entered.
         MathUtil.stopSound();
         MathUtil.loadSound(0);
         MathUtil.playSound(0);
         screenPhase = 1;
      case 1:
         boolean codeComplete = false;
         // Each pass tests only the key bit expected at unlockCodePos. A pass with no keys keeps
         // the progress; any other key resets it.
         int code = UNLOCK_CODE[unlockCodePos];
         if((GameView.justPressed & code) != 0) {
            ++unlockCodePos;
            if(unlockCodePos == UNLOCK_CODE.length) {
               codeComplete = true;
               unlockCodePos = 0;
            }
         } else {
            int otherKeys = GameView.justPressed & ~UNLOCK_CODE[unlockCodePos];
            if(otherKeys != 0) {
               unlockCodePos = 0;
            }
         }

         // The completed sequence marks every stage complete, unlocks all 22 levels and the
         // extras, and saves at once.
         if(codeComplete) {
            MathUtil.unlockedLevel = 22;
            MathUtil.gameCompleted = true;
            MathUtil.extraUnlocked = true;
            MathUtil.campaignWon = true;

            // Fills entries 0..22, so stageCompleted needs at least 23 entries.
            for(int stage = 0; stage < 23; ++stage) {
               MathUtil.stageCompleted[stage] = true;
            }

            MathUtil.playerName = new String("TEST");
            MathUtil.hasSaveGame = true;
            MathUtil.saveData();
         }

         // The second sequence is tracked separately in secretCodePos. Completing it sets
         // secretCodeEntered, which updateMission reads.
         code = SECRET_CODE[secretCodePos];
         if((GameView.justPressed & code) != 0) {
            ++secretCodePos;
            if(secretCodePos == SECRET_CODE.length) {
               secretCodeEntered = true;
               secretCodePos = 0;
            }
         } else {
            code = GameView.justPressed & ~SECRET_CODE[secretCodePos];
            if(code != 0) {
               secretCodePos = 0;
            }
         }

         // Key bit 4 goes to the previous page and bit 8 to the next, wrapping between 0 and 5.
         // Each starts a slide with the label at the centre, 88.
         if((GameView.pressed & 4) != 0) {
            nextPage = currentPage - 1;
            if(nextPage < 0) {
               nextPage = 5;
            }

            startSlide(1);
            pageLabelX = 88;
            screenPhase = 2;
         }

         if((GameView.pressed & 8) != 0) {
            nextPage = currentPage + 1;
            if(nextPage > 5) {
               nextPage = 0;
            }

            startSlide(-1);
            pageLabelX = 88;
            screenPhase = 2;
         }

         // Each page handles its own keys here while no slide is running.
         switch(currentPage) {
         case 0:
            // Page 0: confirming loads the save. Without one it starts a new game in name entry;
            // with one it asks in phase 4.
            if((GameView.justPressed & 16) != 0) {
               MathUtil.loadData();
               if(!MathUtil.hasSaveGame) {
                  MathUtil.newGame();
                  setMode(6, 6, false);
               } else {
                  screenPhase = 4;
               }
            }
            break;
         case 1:
         case 4:
            // Pages 1 and 4 scroll their text with key bits 2 and 1.
            scrollingDown = false;
            scrollingUp = false;
            // Scrolling down is only allowed while pageTextBottom exceeds 150. pageTextY is capped at
            // 20 at the top.
            if((GameView.pressed & 2) != 0 && pageTextBottom > 150) {
               pageTextY -= MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
               scrollingUp = true;
            }

            if((GameView.pressed & 1) != 0) {
               pageTextY += MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
               scrollingDown = true;
            }

            if(pageTextY > 20) {
               pageTextY = 20;
            }
            break;
         case 2:
            // Page 2 eases the score columns in from a 100 px offset toward 0, 10 px per pass at
            // frameScale one.
            scoreSlideOffset -= MathUtil.fromFixed(MathUtil.fixedMul(SCORES_SLIDE_SPEED, frameScale));
            if(scoreSlideOffset < 0) {
               scoreSlideOffset = 0;
            }
            break;
         case 3:
            // Page 3: key bit 2 moves the cursor down and bit 1 up, clamped to 0 (sound) and 1
            // (vibration).
            if((GameView.justPressed & 2) != 0) {
               ++optionIndex;
            }

            if((GameView.justPressed & 1) != 0) {
               --optionIndex;
            }

            if(optionIndex > 1) {
               optionIndex = 1;
            }

            if(optionIndex < 0) {
               optionIndex = 0;
            }

            // Turning sound on loads and starts the menu music; turning it off stops it first.
            // Either change is saved at once.
            if((GameView.justPressed & 16) != 0) {
               switch(optionIndex) {
               case 0:
                  MathUtil.stopSound();
                  if(MathUtil.soundEnabled) {
                     MathUtil.soundEnabled = false;
                  } else {
                     MathUtil.soundEnabled = true;
                     MathUtil.loadSound(0);
                     MathUtil.playSound(0);
                  }
                  break;
               case 1:
                  if(MathUtil.vibrationEnabled) {
                     MathUtil.vibrationEnabled = false;
                  } else {
                     MathUtil.vibrationEnabled = true;
                  }
                  break;
               default:
                  break;
               }

               MathUtil.saveData();
            }
            break;
         case 5:
            // Page 5: confirming opens the yes/no prompt in phase 3.
            if((GameView.justPressed & 16) != 0) {
               screenPhase = 3;
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         // During a slide only the label moves, so the back buffer is not redrawn, except on the
         // pass where the page changes.
         redrawBackBuffer = false;
         // The old page slides out until pageLabelX leaves 0..176. Then the new page enters from the
         // opposite edge at the same speed and stops at the centre, 88.
         if(nextPage != -1) {
            pageLabelX += pageSlideSpeed;
            if(pageLabelX > 176 || pageLabelX < 0) {
               // The new page's state is reset as it takes over: text back to y 20, the score
               // offset to 100, and the cursors to 0.
               currentPage = nextPage;
               nextPage = -1;
               if(pageSlideSpeed > 0) {
                  startSlide(1);
                  pageLabelX = 0;
               } else {
                  startSlide(-1);
                  pageLabelX = 176;
               }

               // One full redraw draws the new page's contents under the moving label.
               redrawBackBuffer = true;
               switch(currentPage) {
               case 0:
                  optionIndex = 0;
                  break;
               case 1:
               case 4:
                  pageTextY = 20;
                  pageTextBottom = 999;
                  break;
               case 2:
                  scoreSlideOffset = 100;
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
         } else if(pageLabelX < 88) {
            // Second half, from the left: the label moves right until it reaches 88, where it
            // stops and input resumes.
            pageLabelX += pageSlideSpeed;
            if(pageLabelX >= 88) {
               pageLabelX = 88;
               screenPhase = 1;
               pageSlideSpeed = 0;
            }
         } else {
            // From the right: the label moves left until it reaches 88.
            pageLabelX += pageSlideSpeed;
            if(pageLabelX < 88) {
               pageLabelX = 88;
               screenPhase = 1;
               pageSlideSpeed = 0;
            }
         }
         break;
      case 3:
         // Phase 3 prompt: bit 2 moves down and bit 1 up between two options.
         if((GameView.justPressed & 2) != 0) {
            ++optionIndex;
         }

         if((GameView.justPressed & 1) != 0) {
            --optionIndex;
         }

         if(optionIndex > 1) {
            optionIndex = 1;
         }

         if(optionIndex < 0) {
            optionIndex = 0;
         }

         // Option 0 returns to the menu. Option 1 goes to state 13, the logo shown before the loop
         // ends.
         if((GameView.justPressed & 16) != 0) {
            if(optionIndex == 0) {
               screenPhase = 1;
            } else {
               setMode(13, 12, false);
            }
         }
         break;
      case 4:
         // Phase 4 prompt for a saved game: bit 64 cancels back to the menu.
         if((GameView.justPressed & 2) != 0) {
            ++optionIndex;
         }

         if((GameView.justPressed & 1) != 0) {
            --optionIndex;
         }

         if((GameView.justPressed & 64) != 0) {
            screenPhase = 1;
         }

         if(optionIndex > 1) {
            optionIndex = 1;
         }

         if(optionIndex < 0) {
            optionIndex = 0;
         }

         // Option 1 wipes the save for a new game in name entry. Option 0 goes to mission select
         // with the loaded save.
         if((GameView.justPressed & 16) != 0) {
            if(optionIndex == 1) {
               MathUtil.newGame();
               setMode(6, 6, false);
            } else {
               setMode(7, 7, false);
            }
         }
         break;
      default:
         break;
      }

      // Drawn once per pass after input. bgImage is freed only after this draw, and only once a
      // handler above has left state 5.
      view.renderFrame();
      if(gameState != 5) {
         bgImage = null;
         System.gc();
      }

   }

   /**
    * Speed in pixels per frame; its sign is the direction. PAGE_SLIDE_SPEED = 10, so one frameScale gives
    * 10 before the sign.
    */
   public static final void startSlide(int direction) {
      pageSlideSpeed = MathUtil.fromFixed(MathUtil.fixedMul(PAGE_SLIDE_SPEED, frameScale));
      pageSlideSpeed *= direction;
   }

   /**
    * Draws a solid triangle as rows of lines one pixel apart, each row 2 px longer or shorter than
    * the last: type 0 points up, 1 down, 2 left and 3 right. With height 8, type 0 draws 5 rows of
    * length 0, 2, 4, 6 and 8, each row starting one pixel further left.
    */
   public static final void drawWedge(Graphics graphics, int type, int height, int startX, int startY, int color) {
      int x = startX;
      int y = startY;
      graphics.setColor(color);
      switch(type) {
      case 0:
         int currentY0 = startY + 2;

         for(int length0 = 0; length0 <= height; length0 += 2) {
            graphics.drawLine(x, currentY0, x + length0, currentY0);
            --x;
            ++currentY0;
         }
         break;
      case 1:
         int currentX1 = startX - (height >> 1);
         int currentY1 = startY - height;

         for(int length1 = height; length1 >= 0; length1 -= 2) {
            graphics.drawLine(currentX1, currentY1, currentX1 + length1, currentY1);
            ++currentX1;
            ++currentY1;
         }
         break;
      case 2:
         int currentY2 = startY + (height >> 1);

         for(int length2 = 0; length2 <= height; length2 += 2) {
            graphics.drawLine(x, currentY2, x, currentY2 + length2);
            ++x;
            --currentY2;
         }
         break;
      case 3:
         for(int length3 = height; length3 >= 0; length3 -= 2) {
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
    * -1 for either argument leaves that part unchanged. A real mode change saves previousState and
    * sets state to 0, so the new mode runs its setup case.
    */
   public static final void setMode(int newMode, int newScreen, boolean clear) {
      // A screen of -1 keeps currentScreen as it is.
      if(newScreen != -1) {
         currentScreen = newScreen;
      }

      if(newMode != -1) {
         previousState = gameState;
         gameState = newMode;
         screenPhase = 0;
      }

      // GameView.ready takes clear even when both other arguments are -1, which is how handlers
      // set it without a state change.
      GameView.ready = clear;
      // Mode 10 keeps its running baseSpeed.
      if(newMode != 10 && newMode != -1) {
         baseSpeed = MathUtil.toFixed(1);
      }

      // The screens listed here set view flag bit 1, and the mission screen 10 clears it and
      // resets the shake. Other screens leave the flags alone.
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
         GameView.flags |= 1;
         break;
      case 10:
         GameView.flags &= -2;
         GameView.shake = 0;
         break;
      default:
         break;
      }

      // Only screens 5, 6, 8 and 9 paint through the 176x220 back buffer. It is kept while moving
      // among them and dropped for any other screen; -1 leaves it as it is.
      switch(newScreen) {
      case -1:
         return;
      case 5:
      case 6:
      case 8:
      case 9:
         if(backBuffer == null) {
            backBuffer = Image.createImage(176, 220);
         }
         break;
      default:
         backBuffer = null;
      }
   }

   /**
    * The single painter for every screen, chosen by currentScreen. Each case reads only images and
    * fields that its own state loads.
    */
   public static final void drawScreen(Graphics graphics) {
      switch(currentScreen) {
      case 0:
      case 13:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         // Example: loadCounter 6 of loadTotal 12 gives 85 + 85 = 170. loadProgress climbs toward
         // that by 25 per paint and never passes it.
         int barTarget = loadCounter * 170 / loadTotal + 85;
         if(loadProgress < barTarget) {
            loadProgress += 25;
            if(loadProgress > barTarget) {
               loadProgress = barTarget;
            }
         }

         // The loading bar is slider 0, with loadProgress as its red level, so it brightens as
         // loading advances.
         drawSlider(graphics, loadProgress, 90, 125, 36, 30, 4, 0);
         graphics.drawImage(loadingImage, 88, 110, 3);
         // The loading text sits at the left, and screen 13 adds levelName below it.
         MathUtil.font.drawString(graphics, MathUtil.strings[0], 17, 85, (byte)4);
         if(currentScreen == 13) {
            MathUtil.font.drawText(graphics, levelName, 17, 100, 0, 220, (byte)4);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 12:
         GameView.setFullClip(graphics);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 220);
         // Logo screens 2 and 3 show the image alone. Screens 1 and 12 centre the image and string
         // 2 as one block, with a 10 px gap between them.
         if(currentScreen != 1 && currentScreen != 12) {
            graphics.drawImage(titleImage, 88, 110, 3);
         } else {
            int initialY = 110 - (titleImage.getHeight() + MathUtil.font.getTextHeight(MathUtil.strings[2]) + 10 >> 1);
            graphics.drawImage(titleImage, 88, initialY, 17);
            MathUtil.font.drawText(graphics, MathUtil.strings[2], 88, initialY + titleImage.getHeight() + 10, 0, 220, (byte)1);
         }
         break;
      case 4:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
         // Title screen: the background, a centred string, and the two corner labels.
         graphics.drawImage(bgImage, 88, 110, 3);
         MathUtil.font.drawString(graphics, MathUtil.strings[1], 88, 110, (byte)1);
         MathUtil.font.drawString(graphics, MathUtil.strings[34], 5, 208, (byte)4);
         MathUtil.font.drawString(graphics, MathUtil.strings[35], 171, 208, (byte)2);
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
         drawBriefingScreen(graphics);
         break;
      case 9:
         drawResultScreen(graphics);
         break;
      case 10:
         // The world is drawn first; every layer below goes on top of it.
         MathUtil.drawWorld(graphics);
         // Sparks and stars are drawn only while the bits set by initSparks and initDebris are on.
         if((stateFlags & 33554432) != 0) {
            drawSparks(graphics);
         }

         if((stateFlags & 67108864) != 0) {
            drawStars(graphics);
         }

         // Popup life in frames: 20 divided by frameScale. The frameCounter > duration test keeps
         // popups whose start is still 0 from showing when a run begins.
         int duration = MathUtil.fromFixed(MathUtil.fixedDiv(POPUP_DURATION, frameScale));
         if(frameCounter - scorePopupStart < duration && frameCounter > duration) {
            // Velocities are stored times 100 and drop to 95% on each paint, so a popup drifts out
            // and slows. It moves once per paint.
            scorePopupX += scorePopupVelX / 100;
            scorePopupY += scorePopupVelY / 100;
            scorePopupVelX = scorePopupVelX * 95 / 100;
            scorePopupVelY = scorePopupVelY * 95 / 100;
            // World fixed point minus the camera gives screen pixels.
            int x = MathUtil.fromFixed(scorePopupX - cameraX);
            int y = MathUtil.fromFixed(scorePopupY - cameraY);
            GameView.clipToBuffer(graphics);
            MathUtil.font.drawString(graphics, String.valueOf(scorePopupValue), x, y, (byte)1);
         }

         // The bonus popup is also skipped when bonusPopupValue is 0.
         if(frameCounter - bonusPopupStart < duration && bonusPopupValue != 0 && frameCounter > duration) {
            bonusPopupX += bonusPopupVelX / 100;
            bonusPopupY += bonusPopupVelY / 100;
            bonusPopupVelX = bonusPopupVelX * 95 / 100;
            bonusPopupVelY = bonusPopupVelY * 95 / 100;
            int x = MathUtil.fromFixed(bonusPopupX - cameraX);
            int y = MathUtil.fromFixed(bonusPopupY - cameraY);
            GameView.clipToBuffer(graphics);
            MathUtil.font.drawString(graphics, "+" + String.valueOf(bonusPopupValue), x, y, (byte)1);
         }

         // The wing popup draws a random one of three strings, chosen in removeFromWave.
         if(frameCounter - wingPopupStart < duration && frameCounter > duration) {
            wingPopupX += wingPopupVelX / 100;
            wingPopupY += wingPopupVelY / 100;
            wingPopupVelX = wingPopupVelX * 95 / 100;
            wingPopupVelY = wingPopupVelY * 95 / 100;
            int x = MathUtil.fromFixed(wingPopupX - cameraX);
            int y = MathUtil.fromFixed(wingPopupY - cameraY);
            GameView.clipToBuffer(graphics);
            // wingPopupText must stay within 0..2 to index WING_POPUP_TEXTS.
            MathUtil.font.drawString(graphics, MathUtil.strings[WING_POPUP_TEXTS[wingPopupText]], x, y, (byte)1);
         }

         // Layer order: fade, then HUD, then the message bar, then the dialog on top.
         drawFade(graphics);
         paintHud(graphics);
         paintMessages(graphics);
         // The dialog is drawn while the menu is open (mode 1) and while it shrinks (mode 2).
         if(mode == 1 || mode == 2) {
            drawDialog(graphics);
         }
         break;
      case 11:
         GameView.setFullClip(graphics);
         graphics.setColor(0);
         // Game-over box centred on the screen, 120x50.
         graphics.fillRoundRect(28, 90, 120, 50, 10, 10);
         graphics.setColor(16777215);
         graphics.drawRoundRect(28, 90, 120, 50, 10, 10);
         // Phase 1, when the score entered the table, adds a second line.
         if(screenPhase == 1) {
            MathUtil.font.drawString(graphics, MathUtil.strings[38], 88, 100, (byte)1);
            MathUtil.font.drawString(graphics, MathUtil.strings[39], 88, 120, (byte)1);
         } else {
            MathUtil.font.drawString(graphics, MathUtil.strings[38], 88, 110, (byte)1);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Sets up 25 inactive spark slots and turns on bit 0x2000000, which makes drawScreen call
    * drawSparks.
    */
   public static final void initSparks() {
      sparkXs = new short[25];
      sparkYs = new short[25];
      sparkActive = new boolean[25];

      for(int i = 0; i < 25; ++i) {
         sparkActive[i] = false;
      }

      stateFlags |= 33554432;
   }

   public static final void freeSparks() {
      sparkYs = null;
      sparkXs = null;
      sparkActive = null;
   }

   /**
    * A new spark is tried each frame and sparks move only while mode is 0. Otherwise they
    * stay drawn in place.
    */
   public static final void drawSparks(Graphics graphics) {
      // Spawning and motion are tied to mode 0, so sparks freeze while the game is paused.
      if(mode == 0) {
         spawnSpark();
      }

      // Sparks are light grey lines drawn straight on the screen, not offset by the camera.
      graphics.setColor(200, 200, 200);

      for(int i = 0; i < 25; ++i) {
         if(sparkActive[i]) {
            if(mode == 0) {
               // Each spark moves 6 right and 4 down per frame in screen pixels.
               sparkXs[i] += 6;
               sparkYs[i] += 4;
            }

            // A spark is freed once it passes x 168 or y 216. Otherwise it is drawn as an 8x4
            // streak.
            if(sparkXs[i] <= 168 && sparkYs[i] <= 216) {
               graphics.drawLine(sparkXs[i], sparkYs[i], sparkXs[i] + 8, sparkYs[i] + 4);
            } else {
               sparkActive[i] = false;
            }
         }
      }

   }

   /**
    * Activates at most one spark per call, in the first free slot, and does nothing when all 25
    * are busy.
    */
   public static final void spawnSpark() {
      boolean found = false;
      int i = 0;

      // find the first free slot
      while(!found && i < 25) {
         if(!sparkActive[i]) {
            found = true;
            continue;
         }

         ++i;
      }

      if(found) {
         // Half of the new sparks start on the top edge at a random x, and half on the left edge
         // at a random y.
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
    * Sets up 100 inactive star slots and turns on bit 0x4000000, which makes drawScreen call
    * drawStars.
    */
   public static final void initDebris() {
      debrisX = new int[100];
      debrisY = new int[100];
      debrisDepth = new byte[100];
      debrisActive = new boolean[100];

      for(int i = 0; i < 100; ++i) {
         debrisActive[i] = false;
      }

      // With debrisSeeded false, the next drawStars call fills the whole window with 50 stars at
      // once.
      debrisSeeded = false;
      stateFlags |= 67108864;
   }

   public static final void freeDebris() {
      debrisY = null;
      debrisX = null;
      debrisDepth = null;
      debrisActive = null;
   }


  // Draws the drifting star field relative to the camera position.
  public static final void drawStars(Graphics g)
  {

    // Stars live in a space 1.4 times the camera position, so the field scrolls 1.4 times as fast
    // as the world. Example: camera x 100 puts the window at 140.
    int scale = MathUtil.fixedFromDecimal(14, 1);
    int stepX = MathUtil.fixedMul(cameraX, scale);
    int stepY = MathUtil.fixedMul(cameraY, scale);

    int startX = MathUtil.fromFixed(stepX);
    int startY = MathUtil.fromFixed(stepY);

    // The window is 168x216, the same size as the world view.
    int endX = startX + 168;
    int endY = startY + 216;

    // Seeds 50 stars across the window once, so the field is full from the first frame.
    if (!debrisSeeded) {
      for (int i = 0; i < 50; i++) {
        spawnStar(startX, startY, true);
      }
      debrisSeeded = true;
    } 

    // While the game runs, two new stars per frame enter on the top or left edge, as long as slots
    // are free.
    if (mode == 0) {
      spawnStar(startX, startY, false);
      spawnStar(startX, startY, false);
    } 

    g.setColor(200, 200, 200);
    // Stars are single light-grey points clipped to the game buffer.
    GameView.clipToBuffer(g);

    for (int i = 0; i < 100; i++) {

      if (debrisActive[i])
      {

        if (mode == 0) {
          // debrisDepth is 10..109, so the divisor is never zero and larger types move slower. For
          // example, type 10 adds 3000 to x while type 100 adds 300. x always grows faster than y,
          // so stars drift right and down.
          debrisX[i] += 30000 / debrisDepth[i];
          debrisY[i] += 18000 / debrisDepth[i];
        } 

        int x = MathUtil.fromFixed(debrisX[i]);
        int y = MathUtil.fromFixed(debrisY[i]);

        // Stars leaving the window are freed. That includes stars left behind when the camera
        // moves on.
        if (x >= startX && y >= startY && x <= endX && y <= endY) {

          // Converted to window-relative screen pixels.
          x -= startX;
          y -= startY;
          g.drawLine(x, y, x, y);
        } else {

          debrisActive[i] = false;
        } 
      }
    } 
  }

  // Activates a free star slot, either anywhere on screen or on the top/left edge.
  public static final void spawnStar(int baseX, int baseY, boolean everywhere) {
    // Linear search for a free slot. The index ends one past that slot, hence the decrement below.
    boolean spawning = false;
    int index = 0;
    while (!spawning && index < 100) {
      if (!debrisActive[index]) spawning = true;
      index++;
    } 

    if (spawning == true) { index--;
      if (everywhere) {

        // A seeded star may land anywhere in the window.
        debrisX[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 168) + baseX);
        debrisY[index] = MathUtil.toFixed(Math.abs(random.nextInt() % 216) + baseY);
      } else {
        // An edge star starts on the top edge or the left edge, the edges the drift moves away
        // from.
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

      // Depth 10..109 sets the drift speed in drawStars.
      debrisDepth[index] = (byte)(Math.abs(random.nextInt() % 100) + 10);
      debrisActive[index] = true;
    } 
  }

  // Draws a fading red bar that sweeps back and forth between minX and maxX.
  public static final void drawSlider(Graphics g, int color, int minX, int maxX, int topY, int height, int speed, int slider) {
    // Draws a 2 px red bar with 9 fainter copies on each side, 2 px apart, then moves it by speed
    // times frameScale, reversing at minX and maxX. color is the red level: 255 gives copies at
    // 229, 204 and so on down to 25.
    boolean movingLeft;
    int minFixed = MathUtil.toFixed(minX);
    int maxFixed = MathUtil.toFixed(maxX);
    // Step per call in fixed point, so the sweep speed follows frameScale.
    int moveStep = MathUtil.fixedMul(MathUtil.toFixed(speed), frameScale);

    int current;
    // Slider 0 keeps its state in sliderX and sliderLeft; slider 1 keeps it in pauseSliderX and
    // pauseSliderLeft.
    switch (slider) { case 0:
        movingLeft = sliderLeft;
        current = sliderX; break;
      default:
        movingLeft = pauseSliderLeft;
        current = pauseSliderX; break;
    }  if (current < minFixed) {
      current = minFixed;
      movingLeft = false;
    } 
    if (current > maxFixed) {
      current = maxFixed;
      movingLeft = true;
    } 

    // The position is stored in fixed point and drawn in whole pixels.
    int centerX = MathUtil.fromFixed(current);
    g.setColor(color, 0, 0);
    g.fillRect(centerX, topY, 2, height);

    for (int offset = 1; offset < 10; offset++) {
      int leftX = centerX - offset * 2;
      int rightX = centerX + offset * 2;
      // Each copy's red level falls by a tenth of color per 2 px away from the centre.
      int fade = color * (10 - offset) / 10;
      g.setColor(fade, 0, 0);
      g.fillRect(leftX, topY, 2, height);
      g.fillRect(rightX, topY, 2, height);
    } 

    // The direction flips when the next position reaches an end. That position is stored as it is
    // and clamped on the next call.
    int next;
    if (!movingLeft) {
      next = current + moveStep;
      if (next >= maxFixed) movingLeft = true;
    
    } else {
      next = current - moveStep;
      if (next <= minFixed) movingLeft = false;
    
    }

    // Only sliders 0 and 1 store their motion. Any other value reads slider 1's state and stores
    // nothing.
    switch (slider) { case 0:
        sliderLeft = movingLeft;
        sliderX = next; return;
      case 1:
        pauseSliderLeft = movingLeft;
        pauseSliderX = next; return;
    } 
  }

  /**
   * Draws two red ticks either side of centerX that swing in and out by up to 4 px. Every call
   * advances the shared pulseTicksAngle, so two calls in one frame speed the pulse up for all callers.
   */
  public static final void drawPulseTicks(Graphics g, int centerX, int halfWidth, int y)
  {
    // The ticks sit furthest apart at swing -4 and closest at +4.
    int swing = MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.sin(pulseTicksAngle),
          MathUtil.toFixed(4)));

    // The angle moves 10 degrees per call at frameScale one, so one full swing takes 36 calls.
    pulseTicksAngle += MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.toFixed(10),
          frameScale));
    pulseTicksAngle %= 360;

    g.setColor(16711680);
    // The left tick sits 3 px outside halfWidth and moves inward as swing grows; the right tick
    // mirrors it.
    g.fillRect(centerX - halfWidth - 3 + swing, y + 2, 5, 2);
    g.fillRect(centerX + halfWidth - swing, y + 2, 5, 2);
  }

  /**
   * Bobs a wedge up to 4 px using its own angle, so it pulses independently of the ticks and of
   * drawUpArrow.
   */
  public static final void drawDownArrow(Graphics g, int centerX, int baseY, int color)
  {
    // Bobs the wedge up to 4 px either way.
    int bounce = MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.sin(downArrowPulseAngle),
          MathUtil.toFixed(4)));

    downArrowPulseAngle += MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.toFixed(10),
          frameScale));
    downArrowPulseAngle %= 360;

    // A downward wedge 8 px high.
    drawWedge(g, 1, 8, centerX, baseY + bounce, color);
  }

  /**
   * Same bob as drawDownArrow, using its own upArrowPulseAngle, drawn as an upward wedge.
   */
  public static final void drawUpArrow(Graphics g, int centerX, int baseY, int color)
  {
    int bounce = MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.sin(upArrowPulseAngle),
          MathUtil.toFixed(4)));

    upArrowPulseAngle += MathUtil.fromFixed(
        MathUtil.fixedMul(
          MathUtil.toFixed(10),
          frameScale));
    upArrowPulseAngle %= 360;

    // An upward wedge 8 px high.
    drawWedge(g, 0, 8, centerX, baseY + bounce, color);
  }

  /**
   * The dialog grows from the centre (84,108) as pauseMenuPercent goes 0..100. For example, 50 gives an
   * 83x107 box at (43,55), and 100 gives 166x214 at (1,1).
   */
  public static final void drawDialog(Graphics g)
  {
    // Box size and origin scale with pauseMenuPercent around the view centre.
    int width = 166 * pauseMenuPercent / 100;
    int height = 214 * pauseMenuPercent / 100;
    int x = 84 - 83 * pauseMenuPercent / 100;
    int y = 108 - 107 * pauseMenuPercent / 100;

    // Bonus stages fill a black box with slider 1 sweeping across it. Other stages show the pause
    // image, clipped to the growing box.
    if (isBonusStage(level)) {
      g.setColor(0);
      g.setClip(x, y, width, height);
      g.fillRect(x, y, width, height);
      drawSlider(g, 255, x, x + width, y, height, 6, 1);
    } else {
      g.setClip(x, y, width, height);
      g.drawImage(pauseMenuImage, 84, 108, 3);
    } 

    String label;
    g.setColor(16777215);
    // The white frame is drawn with the buffer clip, so it is not cut by the box clip.
    GameView.clipToBuffer(g);
    g.drawRect(x, y, width, height);
    // Contents are clipped 2 px inside the frame.
    g.setClip(x + 2, y + 2, width - 4, height - 4);

    // The stage name sits at the top of the dialog.
    MathUtil.font.drawText(g, levelName, 84, 3, 0, 220, (byte)1);

    // The goals text is clipped to y 59..193 and the box. Its drawn height is kept for the scroll
    // limits in updateGameMenuInput.
    g.clipRect(0, 59, 168, 135);

    goalsTextHeight = MathUtil.font.drawText(g, statusText, 84, goalsScrollY, 49, 204, (byte)1);
    g.setClip(x + 2, y + 2, width - 4, height - 4);

    // goalsScrollY is 59 while the message is unscrolled; any other value shows the upward
    // indicator.
    if (goalsScrollY != 59) {
      drawUpArrow(g, 84, 49, scrollingDown ? 16777215 : 16711680);
    }

    // A down marker shows while the text runs past y 194.
    if (goalsTextHeight > 194) {
      drawDownArrow(g, 84, 207, scrollingUp ? 16777215 : 16711680);
    }

    int color = 16711680;

    // An arrow turns white only while scrolling its way and while pauseNextPage is not -1.
    if (pauseSlideSpeed > 0 && pauseNextPage != -1) {
      color = 16777215;
    }
    // Left and right page arrows around the label. Each turns white during a slide in its own
    // direction.
    drawWedge(g, 2, 6, 34, 27, color);

    color = 16711680;
    if (pauseSlideSpeed < 0 && pauseNextPage != -1) {
      color = 16777215;
    }
    drawWedge(g, 3, 6, 134, 27, color);
    // The page label is clipped to x 39..128 and y 19..48, so it vanishes past the arrows while
    // sliding.
    g.clipRect(39, 19, 90, 30);

    // Pages 2 and 3 show the current sound or vibration setting between bars, with pulsing ticks.
    // Pages 0, 1 and 4 show a fixed string.
    switch (pauseMenuPage) {
      case 0:
        MathUtil.font.drawText(g, MathUtil.strings[262], pauseSlideX, 25, 0, 220, (byte)1);
        break;

      case 1:
        MathUtil.font.drawText(g, MathUtil.strings[36], pauseSlideX, 25, 0, 220, (byte)1);
        break;

      case 2:
        // The setting word is wrapped in | separators on both sides.
        label = MathUtil.strings[13];
        if (MathUtil.soundEnabled) {
          label += "|" + MathUtil.strings[11] + "|"; 

        }
        else {

          label += "|" + MathUtil.strings[12] + "|";
        } 
        MathUtil.font.drawText(g, label, pauseSlideX, 25, 0, 220, (byte)1);
        drawPulseTicks(g, pauseSlideX, 18, 40);
        break;

      case 3:
        label = MathUtil.strings[14];
        if (MathUtil.vibrationEnabled) {
          label += "|" + MathUtil.strings[11] + "|"; 

        }
        else {

          label += "|" + MathUtil.strings[12] + "|";
        } 
        MathUtil.font.drawText(g, label, pauseSlideX, 25, 0, 220, (byte)1);
        drawPulseTicks(g, pauseSlideX, 18, 40);
        break;

      case 4:
        MathUtil.font.drawString(g, MathUtil.strings[37], pauseSlideX, 25, (byte)1);
        break;
    } 
    GameView.clipToBuffer(g);
  }

  // Name entry screen: the alphabet is drawn on an ellipse around the entered text.
  public static final void drawLetterScroll(Graphics g) {
    // The letters lie on an ellipse around (88, 93): 67 px wide on each side and 63 px high.
    int radius = MathUtil.toFixed(67);
    int ellipseHeight = MathUtil.toFixed(63);
    int angleLimit = MathUtil.toFixed(360);
    // 360/26 degrees in fixed point, the gap between neighbouring letters.
    int step = MathUtil.fixedDiv(
        MathUtil.toFixed(360),
        MathUtil.toFixed(26));

    // inputChar must be 'A'..'Z'. It is drawn at angle letterWheelAngle, and the rest follow in
    // order, wrapping from Z to A.
    char drawnLetter = inputChar;

    GameView.setFullClip(g);
    g.setColor(0);
    // The screen is cleared to black, and the back buffer is then copied inside the inner area.
    g.fillRect(0, 0, 176, 220);

    // All wheel drawing goes to the back buffer; the final copy below puts it on screen.
    Graphics offscreenGraphics = backBuffer.getGraphics();

    // The back buffer is redrawn only while redrawBackBuffer. Otherwise the frame it already holds is
    // shown again.
    if (redrawBackBuffer) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);
      offscreenGraphics.drawImage(background, 88, 110, 3);
      // Heading at the top and a prompt near y 177.
      MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[40], 88, 3, 0, 220, (byte)1);

      MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[41], 88, 177, 0, 220, (byte)1);
      // Once a letter is entered, the bottom line shows strings 42 and 43. Before that it shows
      // only string 15.
      if (inputBuffer.length() > 0) {
        MathUtil.font.drawString(offscreenGraphics, MathUtil.strings[42], 5, 208, (byte)4);

        MathUtil.font.drawString(offscreenGraphics, MathUtil.strings[43], 171, 208, (byte)2);
      } else {

        MathUtil.font.drawString(offscreenGraphics, MathUtil.strings[15], 5, 208, (byte)4);
      } 

      offscreenGraphics.setColor(16777215);
      // The box marks the letter at angle letterWheelAngle, the one confirm takes. At angle 0 that
      // letter is drawn at (88, 25), inside the box.
      offscreenGraphics.drawRect(84, 24, 11, 12);

      String nameText = inputBuffer.toString();
      // The name so far, centred at y 93 in the middle of the wheel.
      MathUtil.font.drawString(offscreenGraphics, nameText, 88, 93, (byte)1);

      // The ticks frame the name 8 px beyond each end.
      int halfWidth = MathUtil.font.textWidth(nameText) >> 1;
      halfWidth += 8;
      drawPulseTicks(offscreenGraphics, 88, halfWidth, 95);

      int offset = letterWheelAngle;

      for (int n = 0; n < 26; n++) {
        // sin gives x and -cos gives y, so angle 0 is at the top and letters run clockwise on
        // screen.
        int angle = MathUtil.fromFixed(offset);

        int cx = MathUtil.fromFixed(
            MathUtil.fixedMul(
              MathUtil.sin(angle),
              radius));

        int cy = MathUtil.fromFixed(
            MathUtil.fixedMul(
              -MathUtil.cos(angle),
              ellipseHeight));

        String text = String.valueOf(drawnLetter);
        MathUtil.font.drawText(offscreenGraphics, text, 88 + cx, 93 + cy - 5);

        // The next letter round the wheel, wrapping from 'Z' to 'A'.
        if (++drawnLetter > 'Z') {
          drawnLetter = 'A';
        }

        // A single subtraction wraps the angle, because each step is under 360.
        offset += step;
        if (offset > angleLimit) {
          offset -= angleLimit;
        }
      } 

      // The chosen letter flies from the selection box to the end of the entered text.
      if (inputTimer != 0) {
        // For example, with entered text 40 px wide, endX is 108. inputTimer 50 puts the letter
        // at (96,58); 100 puts it at the end of the text on y 93.
        int endX = 88 + (MathUtil.font.textWidth(inputBuffer.toString()) >> 1);

        int cx = 84 + (endX - 84) * inputTimer / 100;
        int cy = 24 + 69 * inputTimer / 100;
        // The letter moves in a straight line from the box at (84, 24) down to the end of the name
        // at y 93.
        MathUtil.font.drawText(offscreenGraphics, String.valueOf(lastChar), cx, cy);
      } 
    } 

    // The back buffer reaches the screen only when the inner area clip allows it.
    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }

  /**
   * Mission select painter: the panel, arrows for the moves still allowed, the sliding card with
   * the mission's name and status, and a back hint when allowed.
   */
  public static final void drawPanel(Graphics g) {
    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    // Nothing but black is drawn when the inner area clip is refused.
    if (!GameView.clipInnerArea(g)) {
      return;
    }

    g.drawImage(background, 88, 110, 3);

    MathUtil.font.drawString(g, MathUtil.strings[25], 88, 10, (byte)1);

    // No left arrow on the first entry, and no right arrow on MathUtil.unlockedLevel.
    if (selectedMission != 0) {
      int color = 16711680;
      if (slideSpeed > 0 && nextMission != -1) {
        color = 16777215;
      }
      drawWedge(g, 2, 6, 10, 82, color);
    } 

    if (selectedMission != MathUtil.unlockedLevel) {
      int color = 16711680;
      if (slideSpeed < 0 && nextMission != -1) {
        color = 16777215;
      }
      drawWedge(g, 3, 6, 160, 82, color);
    } 

    g.setColor(0);
    // The 124x85 rounded card, centred on slideX.
    g.fillRoundRect(slideX - 62, 40, 124, 85, 10, 10);
    g.setColor(16777215);
    g.drawRoundRect(slideX - 62, 40, 124, 85, 10, 10);
    // The card title is string 150 + selectedMission.
    MathUtil.font.drawText(g, MathUtil.strings[150 + selectedMission], slideX, 45, 0, 220, (byte)1);

    // A fixed prompt below the card.
    MathUtil.font.drawText(g, MathUtil.strings[26], 88, 185, 0, 220, (byte)1);

    // A won campaign lets mission 20's entry show its status even while it is the last unlocked
    // one.
    boolean mission20Won = (selectedMission == 20 && MathUtil.campaignWon);
    String text;
    // The last entry shows strings[207]+[257] unless MathUtil.gameCompleted is set, or selectedMission is 20
    // with campaignWon set.
    if (selectedMission == MathUtil.unlockedLevel && mission20Won == false && !MathUtil.gameCompleted)
    {
      text = MathUtil.strings[207] + MathUtil.strings[257];
    }
    else {
      switch (selectedMission) {
        // These entries always show strings[256]. drawResultScreen switches on level with the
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
          if (MathUtil.stageCompleted[selectedMission]) {
            text = MathUtil.strings[208] + MathUtil.strings[258];
            break;
          } 
          text = MathUtil.strings[208] + MathUtil.strings[257];
          break;
      } 
    } 

    // The status text moves with the card.
    MathUtil.font.drawText(g, text, slideX, 93, 0, 220, (byte)1);

    // The back hint shows under the same condition as the back key in showLevelSelect.
    if (previousState == 5 || previousState == 8) {
      MathUtil.font.drawString(g, MathUtil.strings[15], 5, 208, (byte)4);
    }
  }

  /**
   * Result painter: background or slider, the heading, the result text built from the level and
   * outcome, and scroll markers, all in the back buffer.
   */
  public static final void drawResultScreen(Graphics g) {
    boolean bonus = false;

    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    // Drawn into the back buffer only while redrawBackBuffer is true; otherwise the last frame is
    // copied.
    Graphics offscreenGraphics = backBuffer.getGraphics();

    if (redrawBackBuffer) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);

      // Bonus stages sweep slider 0 across the whole screen in place of the background image.
      if (isBonusStage(level)) {
        drawSlider(offscreenGraphics, 255, 0, 176, 0, 220, 6, 0);

        bonus = true;
      } else {

        offscreenGraphics.drawImage(background, 88, 110, 3);
      } 

      // Text is drawn only for screenPhase 1..3; any other value leaves just the background.
      switch (screenPhase) {
        case 1:
        case 2:
        case 3:
          // A fixed prompt near the bottom.
          MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[206], 88, 185, 0, 220, (byte)1);

          String text;
          // Level 22 shows only string 205, without the heading or status lines.
          if (level == 22) {
            text = MathUtil.strings[205];
          } else {
            // The heading is drawn for every other level.
            MathUtil.font.drawString(offscreenGraphics, MathUtil.strings[196], 88, 10, (byte)1);

            // The opening line depends on the stage: string 199 for level 20, 198 for bonus
            // stages, 197 otherwise.
            if (level == 20) {
              text = MathUtil.strings[199];
            } else if (bonus != false) {
              text = MathUtil.strings[198];
            } else {
              text = MathUtil.strings[197];
            }  if (hasExtra) {
              text = text + MathUtil.strings[201];
            }

            // String 200 is added while the extras are still locked but the campaign is won.
            if (!MathUtil.extraUnlocked && MathUtil.campaignWon) {
              text = text + MathUtil.strings[200];
            }
            // Then the goal line, a separator and the status line, completed by the switch below.
            text = text + MathUtil.strings[207] + MathUtil.strings[258] +
              "|" +
              MathUtil.strings[208];

            // The status string follows the same level list as drawPanel: fixed levels always use
            // string 256, and the rest use 258 when completed and 257 otherwise.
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
                if (MathUtil.stageCompleted[level]) {
                  text = text + MathUtil.strings[258];
                  break;
                }
                text = text + MathUtil.strings[257];
                break;
            }

            switch (level) { case 1:
              case 3:
              case 5:
              case 12:
              case 17:
              case 18:
              case 20:
              case 21:
                // Kill percentage. It shows 100 when nothing was spawned; for example, 30 kills of
                // 40 spawned gives 75.
                int percent = 100;
                if (enemiesSpawned != 0) {
                  percent = enemiesKilled * 100 / enemiesSpawned;
                }
                String suffix = MathUtil.strings[202];
                if (level == 21) {
                  suffix = MathUtil.strings[203];
                }
                text = text + "||" + String.valueOf(percent) + suffix;

                // Hit percentage, computed the same way from gunHits and gunShots.
                percent = 100;
                if (gunShots != 0) {
                  percent = gunHits * 100 / gunShots;
                }
                text = text + "|" + String.valueOf(percent) + MathUtil.strings[204];

                break; }
          } 

          // Text scrolls within the band y 50..164. resultTextBottom past 165 means more text lies below;
          // resultScrollY other than 50 means the text is scrolled.
          offscreenGraphics.clipRect(0, 50, 176, 115);
          // Text at resultScrollY, clipped to y 50..164. The returned bottom tells updateMenu's
          // sibling handler whether more text lies below.
          resultTextBottom = MathUtil.font.drawText(offscreenGraphics, text, 88, resultScrollY, 40, 175, (byte)1);

          GameView.setFullClip(offscreenGraphics);

          // The up marker shows once the text has scrolled; the down marker while it runs past
          // 165.
          if (resultScrollY != 50) {
            drawUpArrow(offscreenGraphics, 88, 37, scrollingDown ? 16777215 : 16711680);
          }

          if (resultTextBottom > 165) {
            drawDownArrow(offscreenGraphics, 88, 178, scrollingUp ? 16777215 : 16711680);
          } 
          break;
      } 
    } 

    // The screen is cleared and the back buffer is copied within the inner area.
    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }

  /**
   * Briefing painter: heading, prompt, optional back hint, scrolling text and markers, drawn into
   * the back buffer.
   */
  public static final void drawBriefingScreen(Graphics g) {
    boolean bonus = false;

    GameView.setFullClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);

    Graphics offscreenGraphics = backBuffer.getGraphics();

    if (redrawBackBuffer) {

      GameView.setFullClip(offscreenGraphics);
      offscreenGraphics.setColor(0);
      offscreenGraphics.fillRect(0, 0, 176, 220);

      // Bonus stages sweep the slider in place of the background image.
      if (isBonusStage(level)) {
        drawSlider(offscreenGraphics, 255, 0, 176, 0, 220, 6, 0);

        bonus = true;
      } else {

        offscreenGraphics.drawImage(background, 88, 110, 3);
      } 

      // Draws for screenPhase 1, 2 and 4; 3 shows only the background here.
      switch (screenPhase) {
        case 1:
        case 2:
        case 4:
          String title;
          // Title: string 27 for level 0, string 29 plus (level - 20) for bonus stages, and string
          // 28 plus level otherwise.
          if (level == 0) {
            title = MathUtil.strings[27];
          } else if (bonus != false) {
            title = MathUtil.strings[29] + (level - 20);
          } else {
            title = MathUtil.strings[28] + level;
          } 
          MathUtil.font.drawText(offscreenGraphics, title, 88, 10, 0, 220, (byte)1);

          // The same prompt string that page 0 of the menu shows.
          MathUtil.font.drawText(offscreenGraphics, MathUtil.strings[23], 88, 185, 0, 220, (byte)1);

          // The back hint shows only when the back key is active in showBriefingScreen.
          if (fromMissionSelect) {
            MathUtil.font.drawString(offscreenGraphics, MathUtil.strings[15], 5, 208, (byte)4);
          }

          offscreenGraphics.clipRect(0, 50, 176, 115);
          // Same 50..164 band and limits as the result screen.
          briefingTextBottom = MathUtil.font.drawText(offscreenGraphics, text, 88, briefingScrollY, 40, 175, (byte)1);

          GameView.setFullClip(offscreenGraphics);

          if (briefingScrollY != 50) {
            drawUpArrow(offscreenGraphics, 88, 37, scrollingDown ? 16777215 : 16711680);
          }

          if (briefingTextBottom > 165) {
            drawDownArrow(offscreenGraphics, 88, 178, scrollingUp ? 16777215 : 16711680);
          }
          break;
      } 
    } 

    if (GameView.clipInnerArea(g)) {
      g.drawImage(backBuffer, 0, 0, 20);
    }
  }


		/*=========================================================================================*/
		public static final void paintMenuScreen(Graphics graphics) {
			// promptY puts the page label on the bottom text line, one pixel above the screen's
			// bottom edge.
			int promptY = (220 - MathUtil.lineHeight) - 1;
			// Everything but the page label and arrows is drawn into the back buffer.
			Graphics offscreen = backBuffer.getGraphics();
			
			boolean showArrows = true;
			// The back buffer is redrawn only while redrawBackBuffer. Otherwise its last contents are
			// copied again.
			if (redrawBackBuffer) {
				GameView.setFullClip(offscreen);
				offscreen.setColor(0x000000);
				offscreen.fillRect(0, 0, 176, 220);
				offscreen.drawImage(bgImage,88,110,3);
				
				switch (currentPage) {
					case 0: {
						// Page 0 in phase 4 shows the two-line prompt, with ticks on the chosen
						// row (y 142 or 154), and hides the arrows.
						if (screenPhase == 4) {
							MathUtil.font.drawString(offscreen, MathUtil.strings[20], 88, 123, (byte) 1);
							int ticksY;
							if (optionIndex == 0) {
								ticksY = 142;
							} else {
								ticksY = 154;
							}
							drawPulseTicks(offscreen, 88, 60, ticksY);
							String label; 
							// Two options separated by | so they fall on separate lines.
							label = new StringBuffer().append(MathUtil.strings[21]).append("|").append(
									MathUtil.strings[22]).append("|").toString();
							MathUtil.font.drawText(offscreen, label, 88, 140, 0, 220, (byte) 1);
							showArrows = false;
						} else {
							// Outside the prompt, page 0 shows two fixed strings.
							MathUtil.font.drawText(offscreen, MathUtil.strings[23], 88, 115, 0, 220, (byte) 1);
							MathUtil.font.drawText(offscreen, MathUtil.strings[24], 88, 140, 0, 220, (byte) 1);
						}
						break;
					}

					case 1:
					case 4: {
						String label;
						if (currentPage == 1) {
							label = MathUtil.strings[9];
						} else {
							label = MathUtil.strings[10];
						}
						// Text is clipped to y 20..149 and drawn from pageTextY. updateMenu
						// scrolls it while the bottom is past 150.
						offscreen.setClip(0, 20, 176, 130);
						pageTextBottom = MathUtil.font.drawText(offscreen, label, 88, pageTextY, 10, 160, (byte) 1);
						GameView.setFullClip(offscreen);
						// The up marker shows only once pageTextY has moved off 20.
						if (pageTextY != 20) {
							drawUpArrow(offscreen, 88, 7, scrollingDown ? 0xFFFFFF : 0xFF0000);
						}
						// 160 - 10 = 150 is the same limit updateMenu checks before scrolling
						// down.
						if (pageTextBottom > 160 - 10) {
							drawDownArrow(offscreen, 88, 163, scrollingUp ? 0xFFFFFF : 0xFF0000);
						}
						break;
					}

					case 2: {
						// Ten score rows, each one line plus 2 px apart.
						int rowY = 10;
						for (int row = 0; row < 10; row++) {
								// Names slide in from the left and scores from the right as
								// scoreSlideOffset falls to 0.
								MathUtil.font.drawString(offscreen, MathUtil.highScoreNames[row], 20 - scoreSlideOffset, rowY,
																						(byte) 4);
								MathUtil.font.drawString(offscreen, String.valueOf(MathUtil.scores[row]),
										156 + scoreSlideOffset, rowY, (byte) 2);
							rowY += MathUtil.lineHeight + 2;
						}
						break;
					}

					case 3: {
						String soundText;
						if (MathUtil.soundEnabled) {
							soundText = MathUtil.strings[11];
						} else {
							soundText = MathUtil.strings[12];
						}

						String vibrationText;
						if (MathUtil.vibrationEnabled) {
							vibrationText = MathUtil.strings[11];
						} else {
							vibrationText = MathUtil.strings[12];
						}

						MathUtil.font.drawString(offscreen, MathUtil.strings[13], 88, 14, (byte) 1);
						// The sound and vibration values each sit one line under their heading,
						// with ticks on the row the cursor is on.
						int y1 = 14 + (MathUtil.lineHeight + 2);

						if (optionIndex == 0) {
								drawPulseTicks(offscreen, 88, 20, y1 + 2);
						}

						MathUtil.font.drawString(offscreen, soundText, 88, y1, (byte) 1);
						int y2 = y1 + (MathUtil.lineHeight + 8);

						MathUtil.font.drawString(offscreen, MathUtil.strings[14], 88, y2, (byte) 1);

						int y3 = y2 + (MathUtil.lineHeight + 2);

						if (optionIndex == 1) {
								drawPulseTicks(offscreen, 88, 20, y3 + 2);
						}

						MathUtil.font.drawString(offscreen, vibrationText, 88, y3, (byte) 1);
							// Two blocks of fixed text follow the options, the second 3 lines plus
							// 4 px lower.
							int y4 = y3 + (MathUtil.lineHeight + 12);
						MathUtil.font.drawText(offscreen, MathUtil.strings[16], 88, y4, 0, 220, (byte) 1);

						int y5 = y4 + (MathUtil.lineHeight * 3 + 4);

						MathUtil.font.drawText(offscreen, MathUtil.strings[17], 88, y5, 0, 220, (byte) 1);
						break;
					}

					case 5: {
						// Page 5 in phase 3 shows the prompt with ticks on the chosen row (y 142
						// or 153) and hides the arrows.
						if (screenPhase == 3) {
							int ticksY;
							if (optionIndex == 0) {
								ticksY = 142;
							} else {
								ticksY = 153;
							}
							drawPulseTicks(offscreen, 88, 18, ticksY);
							MathUtil.font.drawText(offscreen, MathUtil.strings[18], 88, 110, 0, 220, (byte) 1);
							String label = new StringBuffer().append(MathUtil.strings[35]).append("|")
									.append(MathUtil.strings[34]).toString();
							MathUtil.font.drawText(offscreen, label, 88, 140, 0, 220, (byte) 1);
							showArrows = false;
						} else {
							// Outside the prompt, page 5 shows one fixed text.
							MathUtil.font.drawText(offscreen, MathUtil.strings[19], 88, 150, 0, 220, (byte) 1);
						}
						break;
					}
				}
			}

			// The back buffer is copied on every call. During slides it still holds the last drawn
			// page, and only the label moves over it.
			graphics.drawImage(backBuffer, 0, 0, 20);
			// In page 0's prompt, the bottom line shows the back hint instead of the page label.
			if (currentPage == 0 && screenPhase == 4) {
				GameView.setFullClip(graphics);
				MathUtil.font.drawString(graphics, MathUtil.strings[15], 5, 208, (byte) 4);
			} else {
				// The label is clipped to x 15..165, so it slides under the arrows and out of
				// view.
				graphics.setClip(15, 0, 151, 220);
				MathUtil.font.drawString(graphics, MathUtil.strings[menuItems[currentPage]], pageLabelX, promptY,
						(byte) 1);
			}

			GameView.setFullClip(graphics);

			// Arrows show everywhere except the two prompts, and each turns white while its slide
			// runs.
			if (showArrows == true) {
				GameView.setFullClip(graphics);
				int leftColor = (pageSlideSpeed > 0) && (nextPage != -1) ? 0xFFFFFF : 0xFF0000;
				drawWedge(graphics, 2, 6, 8, promptY + 2, leftColor);
				int rightColor = (pageSlideSpeed < 0) && (nextPage != -1) ? 0xFFFFFF : 0xFF0000;
				drawWedge(graphics, 3, 6, 168, promptY + 2, rightColor);
			}
		}
		/*=========================================================================================*/
		public static final void updateKeysAndSound() {
			GameView.updateKeys();
			MathUtil.updateSound();
		}
		/*=========================================================================================*/
		public static final void updateMission() {
			// With the secret code entered, a fresh press of key bit 0x40 jumps straight to the
			// result screen.
			if (secretCodeEntered && ((GameView.justPressed & 0x40) != 0)) {
				setMode(9,9,false);
				return;
			}

			// Key bit 0x20 or a pending request toggles the menu before the mode is dispatched, so
			// the change takes effect on this pass.
			if (((GameView.justPressed & 0x20) != 0) || (pauseRequested)) {
				toggleGameMenu();
			}
			// Only mode 0 moves the world. The other modes run the menu or time a message pause.
			switch (mode) {
				case 0: {
					updateWorld();
					break;
				}
				case 1: {
					updateGameMenu();
					break;
				}

				case 2: {
					updateGameMenuClosing();
					break;
				}

				// Modes 3 to 5 time a separate session. Mode 5 adds its length to pausedTotal, as
				// updateGameMenuClosing does, so paintTimer leaves it out.
				case 3: {
					// Mode 3 only stamps the start and moves to 4. The world stays frozen until
					// updateState sets mode 5 at the end of the message.
					mode = 4;
					pauseSessionStart = System.currentTimeMillis();
					break;
				}

				case 4: {
					// Kept current so that paintTimer can take the open pause out of the clock.
					pauseSessionTime = System.currentTimeMillis() - pauseSessionStart;
					break;
				}
				
				case 5: {
					mode = 0;
					pausedTotal += System.currentTimeMillis() - pauseSessionStart;
					pauseSessionTime = 0;
					break;
				}
			}

		}
		
		public static final void updateGameMenu() {
			// pauseMenuPercent rises to at most 100 while the menu is open. updateGameMenuClosing brings it back
			// down and closes the menu once it goes below 0.
			pauseMenuPercent += MathUtil.fromFixed(MathUtil.fixedMul(PAUSE_MENU_GROW_SPEED, frameScale));
			if (pauseMenuPercent > 100) {
				pauseMenuPercent = 100;
			}
			// Kept current so the timer on screen stands still while the menu is open.
			pauseSessionTime = System.currentTimeMillis() - pauseSessionStart;
			// Phase 0 takes input and phase 1 runs a page slide.
			switch (screenPhase) {
				case 0: {
					updateGameMenuInput();
					break;
				}

				case 1: {
					updateSlide();
					break;
				}
			}
		}

		public static final void updateSlide() {
			// First phase: the divider runs off one edge. pauseMenuPage then switches and the divider
			// wraps to the opposite edge. For example, with a positive pauseSlideSpeed, 84 becomes 169,
			// which is set to 0.
			if (pauseNextPage != -1) {
				pauseSlideX += pauseSlideSpeed;
				if (pauseSlideX > 168 || pauseSlideX < 0) {
					pauseMenuPage = pauseNextPage;
					pauseNextPage = -1;
					if (pauseSlideSpeed > 0) {
						pauseSlideX = 0;
					} else {
						pauseSlideX = 168;
					}
				}
			} else {
				if (pauseSlideX < 84) {
					pauseSlideX += pauseSlideSpeed;
					if (pauseSlideX >= 84) {
						pauseSlideX = 84;
						screenPhase = 0;
						pauseSlideSpeed = 0;
					}
				} else {
					pauseSlideX += pauseSlideSpeed;
					if (pauseSlideX < 84) {
						pauseSlideX = 84;
						screenPhase = 0;
						pauseSlideSpeed = 0;
					}
				}
			}
		}

		public static final void updateGameMenuInput() {
			// Key bit 4 goes to the previous page and bit 8 to the next, wrapping between 0 and 4.
			// The speed is fixed when the slide starts.
			if ((GameView.pressed & 4) != 0) {
				pauseNextPage = pauseMenuPage - 1;
				if (pauseNextPage < 0) {
					pauseNextPage = 4;
				}
				// A positive speed moves the label right for the previous page. Its size follows
				// frameScale at the moment the slide starts.
				pauseSlideSpeed = MathUtil.fromFixed(MathUtil.fixedMul(PAUSE_SLIDE_SPEED, frameScale));
				pauseSlideX = 84;
					screenPhase = 1;
			}
			if ((GameView.pressed & 8) != 0) {
				pauseNextPage = pauseMenuPage + 1;
				if (pauseNextPage > 4) {
					pauseNextPage = 0;
				}
				pauseSlideSpeed = -MathUtil.fromFixed(MathUtil.fixedMul(PAUSE_SLIDE_SPEED, frameScale));
				pauseSlideX = 84;
					screenPhase = 1;
			}

			// Cleared each pass, so a marker is white only while its key is held.
			scrollingDown = false;
			scrollingUp = false;
			
			// goalsScrollY can only fall while goalsTextHeight is above 194. Only the top is clamped, at
			// 59.
			if ((GameView.pressed & 2) != 0 && goalsTextHeight > 194) {
				goalsScrollY -= MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
				scrollingUp = true;
			}
			
			if ((GameView.pressed & 1) != 0) {
				goalsScrollY += MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
				scrollingDown = true;
			}
			
			if (goalsScrollY > 59) {
				goalsScrollY = 59;
			}

			// Confirm on page 0 starts closing the menu, 1 restarts the stage, 2 and 3 toggle
			// options, and 4 quits to the menu.
			if ((GameView.justPressed & 0x10) != 0) {
				switch (pauseMenuPage) {
					case 0: {
						mode = 2;
						break;
					}
					
					case 1: {
						// mode goes back to 0 before the restart, so the next stage's clock runs.
						mode = 0;
						setMode(12, -1, true);
						break;
					}

					case 2: {
						// The option is flipped and then applied through refreshOptions, without
						// being saved here.
						if (MathUtil.soundEnabled) {
							MathUtil.soundEnabled = false;
						} else {
							MathUtil.soundEnabled = true;
						}
						MathUtil.refreshOptions();
						break;
					}

					case 3: {
						if (MathUtil.vibrationEnabled) {
							MathUtil.vibrationEnabled = false;
						} else {
							MathUtil.vibrationEnabled = true;
						}
						MathUtil.refreshOptions();
						break;
					}

					case 4: {
						// Quitting resets the game state and goes to the menu, with mode back to
						// 0.
						mode = 0;
						MathUtil.resetGameState();
						setMode(5,5,false);
						break;
					}
				}
			}

		}

		/**
		 * One gameplay step: pick the compass target, move the sprites for playerType, resolve
		 * contacts, advance the mission script, then check the stage goal on this step's counts.
		 */
		public static final void updateWorld() {
			findNearestTarget();
			Assets.updateSprites(playerType, null);
			Sprite.resolveContacts();
			Config.stepMission();
			checkStageGoal();
		}

		public static final void updateGameMenuClosing() {
			pauseSessionTime = System.currentTimeMillis() - pauseSessionStart;
			// Shrinks at the same rate it opened. From 100 it falls below 0 on the sixth pass at
			// frameScale one (100, 80, ..., 0, -20).
			pauseMenuPercent -= MathUtil.fromFixed(MathUtil.fixedMul(PAUSE_MENU_GROW_SPEED, frameScale));
			if (pauseMenuPercent < 0) {
				// The menu closes only below 0, so the dialog is drawn at 0% for one pass.
				mode = 0;
				pausedTotal += System.currentTimeMillis() - pauseSessionStart;
				pauseSessionTime = 0;
			}
		}

		public static final void toggleGameMenu() {
			// The key toggles: mode 0 opens the menu and mode 1 starts closing it. When
			// pauseRequested is set in mode 1, neither branch runs and the menu stays open.
			if (mode == 1 && !pauseRequested) {
				mode = 2;
			} else if (mode == 0) {
				mode = 1;
				// Each opening starts on page 0 with the label centred and the goals text
				// unscrolled.
				pauseMenuPage = 0;
				pauseSlideX = 84;
				pauseSlideSpeed = 0;
				pauseMenuPercent = 0;
				// 999 shows the down marker until the text is first drawn and measured.
				goalsTextHeight = 999;
				goalsScrollY = 59;
				screenPhase = 0;
				// The goals text is rebuilt on each opening, so its counts are current.
				buildStageText();
				// Start of the interval that updateGameMenuClosing adds to pausedTotal.
				pauseSessionStart = System.currentTimeMillis();
			}
			pauseRequested = false;
		}
		
		/**
		 * Returns the value paired with key in SPRITE_CLASS_BITS.
		 */
		public static final short lookupShort(short key) {
			int length = SPRITE_CLASS_BITS.length;

			// SPRITE_CLASS_BITS is read as key, value pairs. A missing key returns 0, the same as a
			// stored 0.
			for (int index = 0; index < length; index += 2) {
				if (SPRITE_CLASS_BITS[index] == key) {
					return SPRITE_CLASS_BITS[index + 1];
				}
			}

			return 0;
		}

	
	

	/*=========================================================================================*/

	/**
	 * Carrega as imagens das barras do HUD e reinicia seus estados.
	 */
	public static final void loadBarImages() {
		// Images are loaded once and kept until unloadBarImages.
		if (energyBarImage == null) {
			energyBarImage = MathUtil.loadImage("energyBar.png", 0);
		}

		if (livesImage == null) {
			livesImage = MathUtil.loadImage("noLives.png", 0);
		}

		// The energy bar and lives box start fully shown (state 2, 30 frames) and then slide away.
		// The fleet bar starts hidden.
		energyBarState = 2;
		energyBarY = 5;
		energyBarTimer = 30;
		// 600 is full energy, the value paintEnergyBar divides by.
		lastEnergy = 2 * 300;
		shownEnergy = 2 * 300;
		fleetBarState = 0;
		livesBoxState = 2;
		livesBoxY = 5;
		livesBoxTimer = 30;
		livesDelay = 0;
		// The lives box starts at 3, the count every new run begins with.
		lastLives = 3;
		shownLives = 3;
	}

	/**
	 * Drops the two bar images; loadBarImages loads them again when needed.
	 */
	public static final void unloadBarImages() {
		energyBarImage = null;
		livesImage = null;
	}

	/*=========================================================================================*/
	public static final void paintHud(Graphics graphics) {
		// While the menu is open (mode 1) the boxes stand still. Otherwise a change in lives since
		// the last frame slides the lives box in, first showing the old count.
		if (mode != 1) {
			if (livesBoxState == 0) {
				if (lives != lastLives) {
					livesBoxState = 1;
					shownLives = lastLives;
					livesBoxY = -20;
				}
			} else {
				updateLives();
			}
		}

		// A box is drawn in every non-hidden state, even while frozen.
		if (livesBoxState != 0) {
			paintLives(graphics);
		}

		// The score is drawn right-aligned at the top right on every frame.
		MathUtil.drawNumber(graphics, 158, 7, currentScore, true);
		if (player != null) {
			if (mode != 1) {
				if (energyBarState == 0) {
					if (player.energy != lastEnergy) {
						energyBarState = 1;
						shownEnergy = lastEnergy;
						energyBarY = -20;
						// energyBarStep is a twelfth of the drop, so a loss eases out over about
						// 12 frames: 600 to 360 steps by 20. Gains fill at 30 per frame in
						// updateEnergyBar.
						energyBarStep = (shownEnergy - player.energy) / 12;
					}
				} else {
					updateEnergyBar();
				}
			}

			if (energyBarState != 0) {
				paintEnergyBar(graphics);
			}
		}
		// The fleet bar updates only on stages that show it.
		if (mode != 1 && showFleetBar) {
			if (fleetBarState == 0) {
				if (fleetEnergy != lastFleetEnergy) {
					fleetBarState = 1;
					shownFleetEnergy = lastFleetEnergy;
					fleetBarX = -30;
					// A change in fleetEnergy shows the bar again, starting from the previous value,
					// and eases it over about 12 frames.
					fleetBarStep = (shownFleetEnergy - fleetEnergy) / 12;
				}
			} else {
				updateFleetBar();
			}
		}
		if (fleetBarState != 0) {
			paintFleetBar(graphics);
		}

		// The compass needs both the stage feature and a current target.
		if (showCompass && compassHasTarget) {
			paintCompass(graphics);
		}

		// The counter shares the top left with the energy bar, so it shows only while that bar is
		// hidden. It counts the track 0 entries not yet reached.
		if (showCounter && energyBarState == 0) {
			GameView.clipToBuffer(graphics);
			graphics.drawImage(counterIcon, 15, 12, 3);
			MathUtil.drawNumber(graphics, 33, 7, trackLength[0] - trackReachedCount[0], false);
		}

		// The timer shares space with both boxes and waits until both are hidden.
		boolean canShowTimer = energyBarState == 0 && livesBoxState == 0;

		if (showTimer && canShowTimer) {
			paintTimer(graphics);
		}
		
		// The last values are taken after every check, so each change is seen on exactly one
		// frame.
		lastEnergy = player.energy;
		lastFleetEnergy = fleetEnergy;
		lastLives = lives;
	}

	/*=========================================================================================*/
	public static final void paintFleetBar(Graphics graphics) {
		// The fleet bar is drawn at fleetBarX, y 25.
		final int barWidth = fleetBarImage.getWidth();
		// The image holds the full bar in its top half and the empty bar in its bottom half. The
		// fill is clipped to deltaWidth and the rest shows the bottom half. maxFleetEnergy must not be
		// zero.
		int deltaWidth = barWidth * shownFleetEnergy / maxFleetEnergy;

		// fill
		graphics.setClip(fleetBarX, 25, deltaWidth, fleetBarImage.getHeight() >> 1);
		// The top half of the image is clipped to the filled width.
		graphics.drawImage(fleetBarImage, fleetBarX, 25, 20);

		// mask
		graphics.setClip(fleetBarX + deltaWidth, 25, barWidth - deltaWidth, fleetBarImage.getHeight() >> 1);
		// The image is drawn half its height higher, so its bottom half shows in the unfilled
		// part.
		graphics.drawImage(fleetBarImage, fleetBarX, 25 - (fleetBarImage.getHeight() >> 1), 20);
	}

	/*=========================================================================================*/
	public static final void paintEnergyBar(Graphics graphics) {
		final int barWidth = energyBarImage.getWidth();
		// 600 is the full value set by loadBarImages. A 60-pixel bar at shownEnergy 300 is filled
		// for 30 pixels.
		final int deltaWidth = barWidth * shownEnergy / 600;

		// fill
		graphics.setClip(5, energyBarY, deltaWidth, energyBarImage.getHeight() >> 1);
		// Same two-part draw as the fleet bar, at x 5 and energyBarY.
		graphics.drawImage(energyBarImage, 5, energyBarY, 20);

		// mask
		graphics.setClip(5 + deltaWidth, energyBarY, barWidth - deltaWidth, energyBarImage.getHeight() >> 1);
		graphics.drawImage(energyBarImage, 5, energyBarY - (energyBarImage.getHeight() >> 1), 20);
	}

	/*=========================================================================================*/
	public static final void paintLives(Graphics graphics) {
		// The lives icon and count slide with livesBoxY.
		GameView.clipToBuffer(graphics);

		graphics.drawImage(livesImage, 65, livesBoxY, 20);
		MathUtil.drawNumber(graphics, 78, livesBoxY + 2, shownLives, false);
	}
	
	/*=========================================================================================*/
	public static final void paintCompass(Graphics graphics) {
		// Rounds the angle to one of eight 45-degree sectors: 100 degrees gives (1000 + 225) / 450
		// = 2.
		int sector = (((MathUtil.angleTo(compassTargetX - player.x, compassTargetY - player.y) * 10) + 225) / 450);
		
		// 8 covers angles of 337.5 and up, which point the same way as sector 0.
		if(sector == 8) sector = 0;
		
		// The eight frames sit in two rows of four.
		int row = sector / 4;
		int col = sector % 4;

		// Only the 16x16 frame at (100, 5) is drawn.
		graphics.setClip(100, 5, 16, 16);
		
		// compassImage is a grid of 16x16 frames, four per row. The image is shifted so the chosen
		// frame lands in the clip at (100, 5); for example, sector 5 is row 1, column 1.
		graphics.drawImage(compassImage, 100 - col * 16, 5 - row * 16, 20);
	}
	
	/*=========================================================================================*/
	public static final void paintTimer(Graphics graphics) {
		// Whole minutes and seconds left, clamped at 0.
		int secondsLeft = 0, minutesLeft = 0, remainingTime = 0;
		int msPerMinute = 60 * 1000;

		// Time spent in the in-game menu does not count: pauseSessionTime (the open session) and
		// pausedTotal (closed sessions) are both added back. With levelTime 90000 and 20000 ms
		// elapsed, of which 5000 were in the menu, 75000 ms remain.
		remainingTime = (int) ((levelTime - ((System.currentTimeMillis() - levelStartTime) - pauseSessionTime - pausedTotal)));

		if (remainingTime < 0) {
			remainingTime = 0;
		}
		
		// The divisor is 60000, so minutesLeft holds whole minutes and secondsLeft holds the leftover whole
		// seconds. For example, 125000 ms gives 2 and 5.
		minutesLeft = remainingTime / msPerMinute;
		secondsLeft = (remainingTime % msPerMinute) / 1000;
		
		// At 10000 ms or less the readout blinks. It is drawn only on frames whose frameCounter % 30
		// is 16 to 29, which is 14 of every 30.
		if(remainingTime > 10000 || (frameCounter % 30) > 15) {
			// Minutes, a colon, then two-digit seconds.
			MathUtil.drawNumber(graphics, 70, 7, minutesLeft, false);
			
			GameView.clipToBuffer(graphics);

			MathUtil.font.drawString(graphics, ":", 77, 6, (byte) 4);

			// Seconds under 10 are drawn as a 0 with the digit 7 px to the right, so 65000 ms
			// reads 1:05.
			if(secondsLeft < 10) {
				MathUtil.drawNumber(graphics, 83, 7, 0, false);
				MathUtil.drawNumber(graphics, 90, 7, secondsLeft, false);
			} else {
				MathUtil.drawNumber(graphics, 83, 7, secondsLeft, false);
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateFleetBar() {
		// States: 1 sliding in, 2 holding, 3 sliding out. In 0 the bar is hidden and paintHud
		// watches for a change.
		switch (fleetBarState) {
			case 1: { // show
				// Slides in 6 px per frame from -30 and stops at 5, which takes 6 frames.
				fleetBarX += 6;
				if (fleetBarX >= 5) {
					fleetBarX = 5;
					fleetBarState = 2;
					fleetBarTimer = 30;
				}
				break;
			}
			case 2: { // stay
				// Any further change restarts the 30-frame hold.
				if (fleetEnergy != lastFleetEnergy) {
					fleetBarTimer = 30;
				}

				// A loss eases down by fleetBarStep, stopping exactly at fleetEnergy.
				if (shownFleetEnergy > fleetEnergy) {
					shownFleetEnergy -= fleetBarStep;
					if (shownFleetEnergy < fleetEnergy) {
						shownFleetEnergy = fleetEnergy;
					}
				}

				// A gain fills 30 per frame, stopping exactly at fleetEnergy.
				if (shownFleetEnergy < fleetEnergy) {
					shownFleetEnergy += 30;
					if (shownFleetEnergy > fleetEnergy) {
						shownFleetEnergy = fleetEnergy;
					}
				}

				// The bar starts to hide after 30 frames without a change.
				fleetBarTimer--;
				if (fleetBarTimer == 0) {
					fleetBarState = 3;
				}
				break;
			}
			case 3: { // hide
				if (fleetEnergy != lastFleetEnergy) {
					// appear again
					fleetBarState = 1;
					fleetBarTimer = 30;
				}

				// Slides out 6 px per frame and is hidden once past -30.
				fleetBarX -= 6;
				if (fleetBarX < -30) {
					fleetBarState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateEnergyBar() {
		// The vertical version of the fleet bar, driven by player.energy.
		switch (energyBarState) {
			case 1: { // show
				// Slides down 3 px per frame from -20 and stops at 5, which takes 9 frames.
				energyBarY += 3;
				if (energyBarY >= 5) {
					energyBarY = 5;
					energyBarState = 2;
					energyBarTimer = 30;
				}
				break;
			}
			case 2: {
				// A new change keeps the bar up for another 30 frames.
				if (player.energy != lastEnergy) {
					energyBarTimer = 30;
				}

				// Losses ease by energyBarStep and gains rise 30 per frame, both stopping exactly
				// at the player's energy.
				if (shownEnergy > player.energy) {
					shownEnergy -= energyBarStep;
					if (shownEnergy < player.energy) {
						shownEnergy = player.energy;
					}
				}
				if (shownEnergy < player.energy) {
					shownEnergy += 30;
					if (shownEnergy > player.energy) {
						shownEnergy = player.energy;
					}
				}
				// stay
				energyBarTimer--;
				if (energyBarTimer == 0) {
					energyBarState = 3;
				}
				break;
			}
			case 3: { // hide
				if (player.energy != lastEnergy) {
					// appear again
					energyBarState = 1;
					energyBarTimer = 30;
				}

				// Slides up 3 px per frame and is hidden once above -20.
				energyBarY -= 3;
				if (energyBarY < -20) {
					energyBarState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void updateLives() {
		// Same slide-in, hold and slide-out states as the energy bar, with a delay before the new
		// count is shown.
		switch (livesBoxState) {
			case 1: { // show
				// Arrival after 9 frames starts the 30-frame hold and the 15-frame delay.
				livesBoxY += 3;
				if (livesBoxY >= 5) {
					livesBoxY = 5;
					livesBoxState = 2;
					livesBoxTimer = 30;
					// The old count stays on screen for the first 15 frames of the hold.
					livesDelay = 15;
				}
				break;
			}
			case 2: { // stay
				if (lives != lastLives) {
					// restart timer
					livesBoxTimer = 30;
				}

				if (livesDelay > 0) {
					livesDelay--;
				}
				// shownLives changes only once the 15-frame delay has run out, so the change
				// is seen after the box has arrived.
				if (livesDelay == 0) {
					// show new lives
					shownLives = lives;
				}

				// The box hides after 30 frames without a change.
				livesBoxTimer--;
				if (livesBoxTimer == 0) {
					livesBoxState = 3;
				}
				break;
			}
			case 3: { // hide
				if (lives != lastLives) {
					// appear again
					livesBoxState = 1;
					livesBoxTimer = 30;
					livesDelay = 15;
				}

				// Slides up 3 px per frame and is hidden once above -20.
				livesBoxY -= 3;
				if (livesBoxY < -20) {
					livesBoxState = 0;
				}
				break;
			}
		}
	}

	/*=========================================================================================*/
	public static final void resetMessage() {
		// Clears the current, pending and staged slots. The radio icon is loaded once and kept.
		messageState = 0;
		pendingMessageId = -1;
		if (radioIconImage == null) {
			radioIconImage = MathUtil.loadImage("radioIcon.png", 0);
		}
		stagedMessageText = null;
		messageText = null;
		pendingMessageText = null;
		pendingMessageDelay = 0;
		messageDelay = 0;
		stagedMessageDelay = 0;
		pendingMessagePauses = false;
		stagedMessagePauses = false;
		// -1 means no message is being skipped.
		skippedMessageId = -1;
	}

	/*=========================================================================================*/
	public static final void setMessageText(String text) {
		// The staged text is put in front of the next message's string. showMessage clears the
		// staged slot whether it shows the message or not.
		stagedMessageText = text;
	}

	/*=========================================================================================*/
	public static final void setMessageDelay(int delay) {
		// The delay in frames is divided by frameScale so it lasts about the same time: 30 at
		// frameScale 1.5 gives 20.
		stagedMessageDelay = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.toFixed(delay), frameScale));
	}

	/*=========================================================================================*/
	public static final void markMessageQueued() {
		// The next message shown will pause the game: updateState sets mode 3 when its box opens
		// and mode 5 when it closes.
		stagedMessagePauses = true;
	}

	/*=========================================================================================*/
	public static final void showMessage(int newId, int newPriority) {
		// While a message is shown, a new one is kept only if its newPriority is below messagePriority. A later
		// such request replaces an earlier pending one.
		if (messageState != 0) {
			// Example: a priority 0 request during a priority 2 message becomes pending and sends
			// the current one to state 5, so it shrinks and the new one follows.
			if (newPriority < messagePriority) {
				pendingMessageId = newId;
				pendingMessagePriority = newPriority;
				pendingMessageText = stagedMessageText;
				pendingMessageDelay = stagedMessageDelay;
				pendingMessagePauses = stagedMessagePauses;
				messageState = 5;
			}
			// A request that is neither shown nor kept pending is dropped along with its staged
			// text.
			stagedMessageText = null;
			stagedMessageDelay = 0;
			stagedMessagePauses = false;
		} else {
			// Idle: the staged fields become the current message, the box starts at height 0 in
			// state 1, and the text starts at x 28, right of the icon.
			messageId = newId;
			messagePriority = newPriority;
			messageText = stagedMessageText;
			messageDelay = stagedMessageDelay;
			messagePauses = stagedMessagePauses;
			stagedMessageText = null;
			stagedMessageDelay = 0;
			stagedMessagePauses = false;
			messageBoxHeight = 0;
			messageState = 1;
			messageTextX = MathUtil.toFixed(28);
		}
	}

	/*=========================================================================================*/
	public static final void paintMessages(Graphics graphics) {
		// The message bar advances only from the painter, and not while the menu is open.
		if (mode != 1) {
			updateState();
		}

		// State 1 is the delay before opening, so nothing is drawn yet.
		if (messageState != 0 && messageState != 1) {
			paintMessageBox(graphics);
		}
	}

	/*=========================================================================================*/
	public static final void paintMessageBox(Graphics graphics) {
		// messageBoxHeight is fixed-point. The box grows upward from y 216 by that many pixels.
		int boxH = MathUtil.fromFixed(messageBoxHeight);
		// The box grows upward from y 216.
		final int boxY = 216 - boxH;
		int textY = boxY + 5;

		GameView.clipToBuffer(graphics);

		// body
		graphics.setColor(0x000000);
		// The 168-wide body and two red rules along its top edge.
		graphics.fillRect(0, boxY, 168, boxH);

		// borders
		graphics.setColor(0xFF,0,0);
		graphics.drawLine(0, boxY, 168, 216 - boxH);
		graphics.drawLine(0, boxY + 2, 168, 216 - boxH + 2);

		// The icon starts 5 px above the box and overlaps its top edge.
		int iconY = boxY - 5;
		// On bonus stages (bit 0x200000, set by resetStage) the icon is a small framed slider
		// instead of the radio image.
		if ((stateFlags & 0x200000) != 0) {
			graphics.setColor(0x000000);
			graphics.fillRect(2, iconY, 23, 23);
			graphics.setColor(0xFF,0,0);
			graphics.drawRect(2, iconY, 23, 23);
			graphics.clipRect(3, iconY + 1, 22, 22);
			// The icon's slider uses a red level of 255 and sweeps x 3..22, sharing slider 0's
			// state.
			drawSlider(graphics, 0x00FF, 3, 22, iconY + 1, 22, 2, 0); 
			GameView.clipToBuffer(graphics);
		} else {
			// draw icon
			graphics.drawImage(radioIconImage, 2, iconY, 20);
		}

		// Text is clipped to start at x 28, so it scrolls out under the icon.
		graphics.clipRect(28, textY, 176, 216);

		String str;
		// messageText, when set, is a prefix such as a count; the body is always string messageId.
		if (messageText == null) {
			str = MathUtil.strings[messageId];
		} else {
			str = new StringBuffer().append(messageText).append(MathUtil.strings[messageId]).toString();
		}

		// The returned end x drives scrolling: updateState scrolls the text left until it ends
		// before 168.
		messageTextEndX = MathUtil.font.drawString(graphics, str, MathUtil.fromFixed(messageTextX), textY, (byte) 4);
		// Holding key bit 0x400 while the message shows marks it as skipped.
		if ((GameView.pressed & 0x400) != 0) {
			skippedMessageId = messageId;
		}
	}


    // Advance the message-bar animation state machine by one tick.
    public static final void updateState()
    {
        // 0 idle, 1 delay, 2 grow messageBoxHeight, 3 and 4 timed holds, 5 shrink and then show any
        // pending message. Other values do nothing.
        switch (messageState)
        {
        // State 1 waits messageDelay frames before the box opens.
        case 1:
            if (messageDelay > 0)
            {
                --messageDelay;
                return;
            }
            // Pausing messages stop the world while they are up, through modes 3 to 5 in
            // updateMission.
            if (messagePauses)
            {
                mode = 3;
            }
            messageState = 2;
            return;
        case 2:
            // At frameScale one the box grows 2 px per frame and reaches its 20 px height in 10
            // frames.
            messageBoxHeight = messageBoxHeight + MathUtil.fixedMul(MESSAGE_GROW_SPEED,
                    frameScale);
            if (messageBoxHeight >= MathUtil.toFixed(20))
            {
                messageBoxHeight = MathUtil.toFixed(20);
                messageState = 3;
                // messageHoldTimer is in whole ticks: the fixed-point duration is scaled by
                // frameScale, then converted back.
                messageHoldTimer = MathUtil.fromFixed(MathUtil.fixedDiv(MESSAGE_HOLD_TIME,
                        frameScale));
                return;
            }
            break;
        case 3:
            if (messageHoldTimer > 0)
            {
                --messageHoldTimer;
            }
            else if (messageTextEndX < 168)
            {
                messageState = 4;
                messageHoldTimer = MathUtil.fromFixed(MathUtil.fixedDiv(MESSAGE_HOLD_TIME,
                        frameScale));
            }
            else
            {
                // Text wider than the box scrolls left 2 px per frame after the first hold, until
                // its end falls inside; then state 4 holds again before closing.
                messageTextX = messageTextX - MathUtil.fixedMul(MESSAGE_SCROLL_SPEED,
                        frameScale);
            }
            // Any skippedMessageId other than -1 cuts the hold short and starts the fade, even while
            // messageHoldTimer is still running.
            if (skippedMessageId != -1)
            {
                messageState = 5;
                return;
            }
            break;
        // State 4 is the second hold, ended early by a skip.
        case 4:
            if (messageHoldTimer > 0)
            {
                --messageHoldTimer;
            }
            else
            {
                messageState = 5;
            }
            if (skippedMessageId != -1)
            {
                messageState = 5;
                return;
            }
            break;

        // The box shrinks 4 px per frame, twice as fast as it grew.
        case 5:
            messageBoxHeight = messageBoxHeight -
                    MathUtil.fixedMul(MESSAGE_SHRINK_SPEED,
                            frameScale);
            if (messageBoxHeight <= 0)
            {
                messageState = 0;
                skippedMessageId = -1;
                // Closing a pausing message sets mode 5, which adds the pause length to
                // pausedTotal.
                if (messagePauses)
                {
                    mode = 5;
                }
                // A pending message is replayed through the staged setters, so it goes through
                // showMessage's idle path. Its delay is divided by frameScale again there.
                if (pendingMessageId != -1)
                {
                    setMessageText(pendingMessageText);
                    setMessageDelay(pendingMessageDelay);
                    if (pendingMessagePauses)
                    {
                        markMessageQueued();
                    }
                    showMessage(pendingMessageId, pendingMessagePriority);
                    pendingMessageId = -1;
                }
                return;
            }
            break;
        default:
            return;
        }
    }

    // ----------------------
    //  Per-frame gameplay tick
    // ----------------------

    public static final void tick(Sprite player)
    {
        // The sprite is published as GameEngine.player before anything else reads it.
        GameEngine.player = player;

        // resetState runs on the frame after the sprite spawned, setting up the camera and weapons
        // for the stage.
        if (frameCounter == player.spawnFrame + 1)
        {
            resetState(player);
        }
        followerVisible = true;
        playerVisible = true;

        // Bit 0x10000 freezes the player: no shield, pickups, blink or movement this tick.
        // updateCountdown sets it while the player is caught.
        if ((stateFlags & 0x10000) == 0)
        {
            // Bits 0x400 and 0x800 are cleared each tick. The movers set them again while a
            // vertical key acts.
            stateFlags &= ~0xC00;
            // A player flagged 0x100 is given 0 energy, which updateControls turns into an
            // explosion.
            if ((player.flags & 0x100) != 0)
            {
                player.energy = 0;
            }
            // The blink after a respawn hides both sprites on 4 frames of every 10, those whose
            // frameCounter % 10 is 6..9.
            if (respawnBlinkTimer > 0)
            {
                --respawnBlinkTimer;
                // Flicker while the respawn blink lasts
                if ((frameCounter % 10) > 5)
                {
                    followerVisible = false;
                    playerVisible = false;
                }
                // contactMask is 2 during the blink and 6 otherwise.
                player.contactMask = 2;
                stateFlags |= 0x8000000;
            }
            else
            {
                player.contactMask = 6;
                // 0xF7FFFFFF clears only bit 0x8000000, the bit set while respawnBlinkTimer runs.
                stateFlags &= 0xF7FFFFFF;
            }

            // Bits 0x8000 or 0x100 block all contact.
            if ((stateFlags & 0x00008100) != 0)
            {
                player.contactMask = 0;
            }

            // Only the pickup bits (2, 8, 0x10, 0x20, 0x40, 0x2000, 0x400000, 0x800000, 0x1000000)
            // lead to applyPendingFlags.
            if ((stateFlags & 0x01C0207A) != 0)
            {
                applyPendingFlags(player);
            }

            // While shieldTimer runs the shield grows; once it ends, shieldSize shrinks at
            // SHIELD_FADE_RATE.
            if (shieldTimer > 0)
            {
                // The shield grows 15 per tick at frameScale one, reaching 100 in 7 ticks.
                shieldSize += MathUtil.fromFixed(MathUtil.fixedMul(SHIELD_GROW_RATE,
                        frameScale));
                // shieldSize is capped at 100 while shieldTimer run. Draining has no floor, so bit
                // 4 is cleared on every tick shieldSize stays below 0.
                if (shieldSize > 100)
                {
                    shieldSize = 100;
                }
                --shieldTimer;
            }
            else
            {
                // Fading takes 3 per tick at frameScale one, so it takes about 34 ticks to get
                // from 100 to below 0.
                shieldSize -= MathUtil.fromFixed(MathUtil.fixedMul(SHIELD_FADE_RATE,
                        frameScale));
                if (shieldSize < 0)
                {
                    stateFlags &= ~4;
                }
            }

            // playerState values other than 0, 1 and 2 leave the player without movement or
            // recovery updates.
            switch (playerState)
            {
            // State 0 moves and fires, 1 waits to respawn, and 2 waits for game over.
            case 0:
                updateControls(player);
                break;
            case 1:
                updateSpawnWait(player);
                break;

            case 2:
                updateGameOverWait();
                break;

            default:
                break;
            }
        }

        // Bit 0x40000 is set together with 0x10000 by updateCountdown.
        if ((stateFlags & 0x00040000) != 0)
        {
            player.contactMask = 0; // Takes neither pickups nor damage
        }

        // playerCaught overrides every earlier decision and hides both sprites.
        if (playerCaught)
        {
            followerVisible = false;
            playerVisible = false;
        }

        // Flag 0x20 hides the sprite
        if (playerVisible)
        {
            // Clearing bit 0x20 shows the sprite; setting it hides the sprite.
            player.flags &= 0xFFFFFFDF;
        }
        else
        {
            player.flags |= 0x20;
        }

        // Only the first type-2 sprite follows followerVisible; if there is none, this step is
        // skipped.
        var obj = Sprite.findFirst((short) 2);
        if (followerVisible)
        {
            if (obj != null)
            {
                obj.flags &= 0xFFFFFFDF;
            }
        }
        else
        {
            if (obj != null)
            {
                obj.flags |= 0x20;
            }
        }
    }
    // ----------------------
    //  Movement, camera and firing for the current draw style
    // ----------------------
    public static final void updateControls(Sprite player)
    {

        // Runs on every tick that energy is 0. tick zeroes energy whenever flag 0x100 is set, so
        // this can repeat on consecutive ticks.
        if (player.energy == 0)
        {
            // A player at 0 energy explodes, loses a life and starts the respawn wait before
            // moving this tick.
            explodeCluster(player);
        }
        // Styles 0 and 2 share updateAutoScroll, which allows up and down only for style 0. Other
        // values move nothing but still update the view.
        switch (controlStyle)
        {
        // Style 2 shares the upward scroller; only style 0 may move vertically there.
        case 0:
        case 2:

            updateAutoScroll(player);
            break;

        case 1:
            updateSteering(player);
            break;

        case 3:

            updateBounceScroll(player);
            break;
        }

        // Update camera/viewport position
        Config.setView(cameraX, cameraY);

        // Missiles and heavy shots fire on a fresh press of bits 0x100 and 0x200, one per press,
        // while bits 0x8000 and 0x100 are clear.
        if ((stateFlags & 0x8100) == 0)
        {
            if ((GameView.justPressed & 0x100) != 0 && missilesLeft > 0)
            {
                // Counter 3 matches no case in spawnShot, so these shots are not counted against
                // any cap.
                spawnShot(61,
                        160,
                        player.x,
                        player.y,
                        player.angle,
                        player.angle,
                        MathUtil.toFixed(3),
                        24,
                        3);
                missilesLeft--;
            }

            // The heavy shot uses the same speed and 24-unit muzzle offset as the missile.
            if ((GameView.justPressed & 0x200) != 0 && heavyShotsLeft > 0)
            {
                spawnShot(94,
                        197,
                        player.x,
                        player.y,
                        player.angle,
                        player.angle,
                        MathUtil.toFixed(3),
                        24,
                        3);
                heavyShotsLeft--;
            }

            // Toggle auto fire
            if ((GameView.justPressed & 0x10) != 0)
            {
                // XOR flips only the autoFireBit bit of autoFireFlags. autoFireBit is not final, so
                // changing it moves the toggle to another bit.
                autoFireFlags ^= autoFireBit;
            }

            // The guns fire only with auto fire on, the cooldown at 0 and no turbo running.
            if ((autoFireFlags & autoFireBit) != 0 && fireCooldown == 0 && turboTimer == 0)
            {
                fireGuns(player);
            }

            // fireCooldown runs down on every tick, even with fire off. A shot needs it at exactly 0;
            // it then drops to -1 and reloads to R = fromFixed(fixedDiv(fireInterval,
            // frameScale)). With R = 3, shots come at ticks 0, 4 and 8, so one every R + 1 ticks.
            fireCooldown--;
            if (fireCooldown < 0) fireCooldown = MathUtil.fromFixed(
                    MathUtil.fixedDiv(fireInterval,
                            frameScale));

        }
    }
    // ----------------------
    // fireGuns: fires one, two or three shots depending on gunLevel
    public static final void fireGuns(Sprite player)
    {
        // Fires one to three shots, set by gunLevel, along angle, with muzzle points set by the
        // facing.
        int angle = player.angle;
        // Style 1 aims at a target chosen by Sprite.aimAngle. The muzzle points still follow the
        // facing.
        if (controlStyle == 1)
        {
            angle = Sprite.aimAngle(player,
                    176,
                    15,
                    48);
        }
        // Side guns spawn 12 units out and the centre gun 24 units ahead.
        int sideOffset = 12;
        int centreOffset = 24;
        // Bit 0x200000 draws the muzzle points in to 8 and 10.
        if (
                (stateFlags & 0x200000) != 0)
        {
            sideOffset = 8;
            centreOffset = 10;
        }
        // Adds the shot count: 1, 2 or 3 for gunLevel 0 to 2. A higher gunLevel still adds here
        // but fires nothing. gunShots is a short, so it wraps past 32767.
        gunShots += gunLevel + 1;
        int sideAngle;
        switch (gunLevel)
        {
        case 0:
            // Level 0: one centre shot.
            spawnShot(20, 124, player.x, player.y, angle, player.angle, gunShotSpeed, centreOffset, 3);
            break;

        case 1:
            {
                // Two shots at -30 and +30 degrees.
                short shotType = 20;
                short shotScript = 124;
                // Side muzzles sit 30 degrees either side of the facing, and both shots fly along
                // angle.
                sideAngle = player.angle - 30;
                // spawnShot reduces angles with % 360, so a result of exactly 360 still works.
                if (sideAngle < 0) sideAngle += 360;
                spawnShot(shotType,
                        shotScript,
                        player.x,
                        player.y,
                        angle,
                        sideAngle,
                        gunShotSpeed,
                        sideOffset,
                        3);
                sideAngle = player.angle + 30;
                if (sideAngle > 360) sideAngle -= 360;
                spawnShot(shotType,
                        shotScript,
                        player.x,
                        player.y,
                        angle,
                        sideAngle,
                        gunShotSpeed,
                        sideOffset,
                        3);
            }
            break;

        case 2:
            {
                // Three shots: straight, -30 and +30 degrees.
                short shotType = 20;
                short shotScript = 124;
                // Level 2: the centre shot plus two side shots.
                spawnShot(shotType,
                        shotScript,
                        player.x,
                        player.y,
                        angle,
                        player.angle,
                        gunShotSpeed,
                        centreOffset,
                        3);
                sideAngle = player.angle - 30;
                if (sideAngle < 0) sideAngle += 360;
                // The side shots also turn 7 degrees outward: facing and angle 0 give bearings
                // 353, 0 and 7.
                int leftAngle = angle - 7;
                if (leftAngle < 0) leftAngle += 360;
                spawnShot(shotType,
                        shotScript,
                        player.x,
                        player.y,
                        leftAngle,
                        sideAngle,
                        gunShotSpeed,
                        sideOffset,
                        3);
                sideAngle = player.angle + 30;
                if (sideAngle > 360) sideAngle -= 360;
                int rightAngle = angle + 7;
                if (rightAngle > 360) rightAngle -= 360;
                spawnShot(shotType,
                        shotScript,
                        player.x,
                        player.y,
                        rightAngle,
                        sideAngle,
                        gunShotSpeed,
                        sideOffset,
                        3);
            }
            break;
        }
    }
    // Waits for the death timer, then switches screens.
    public static final void updateGameOverWait()
    {
        // Both sprites stay hidden until the game-over screen opens.
        playerVisible = false;
        followerVisible = false;
        // Once gameOverDelay reaches 0, setMode is called on every tick for as long as playerState
        // stays 2.
        if (gameOverDelay > 0)
        {
            --gameOverDelay;
        }
        else
        {
            setMode(11, 11, true);
        }
    }
    // Steering.
    public static final void updateSteering(Sprite player)
    {
        // Turbo starts only on a fresh press, with turbosLeft left and no turbo running. It uses up
        // one turbosLeft and sets turboTimer in whole ticks.
        if ((GameView.justPressed & 0x200) != 0 && turbosLeft > 0 && turboTimer == 0)
        {
            // One turbo per press. Its length in frames is divided by frameScale.
            --turbosLeft;
            turboTimer = MathUtil.fromFixed(MathUtil.fixedDiv(turboTime,
                    frameScale));
        }

        // turnRate is 10 degrees per tick at frameScale one, in fixed point to match the heading.
        int turnRate = MathUtil.fixedMul(STEERING_TURN_RATE,
                frameScale);

        // ---- Steering input (left / right) ----
        if ((GameView.pressed & 4) != 0)
        {
            // Key bit 4 turns the heading down and bit 8 up, each by turnRate.
            player.heading = (player.heading - turnRate);
        }
        if ((GameView.pressed & 8) != 0)
        {
            player.heading = (player.heading + turnRate);
        }
        // ---- Throttle / brake ----
        if ((GameView.pressed & 1) != 0 && turboTimer == 0)
        {
            // Throttle and brake are ignored while turboTimer runs.
            player.speed = (player.speed + THROTTLE_ACCEL);
        }
        if ((GameView.pressed & 2) != 0 && turboTimer == 0)
        {
            player.speed = (player.speed - BRAKE_DECEL);
        }
        // ---- Turbo mode: fixed forward boost + spark particle ----
        if (turboTimer > 0)
        {
            // During turbo, speed rises by TURBO_ACCEL per tick up to TURBO_MAX_SPEED, and one
            // particle sprite is created every tick.
            player.speed += TURBO_ACCEL;
            if (player.speed > TURBO_MAX_SPEED)
            {
                player.speed = TURBO_MAX_SPEED;
            }
            --turboTimer;
            // One particle per turbo tick at the player's position, in pool group 4.
            Sprite.spawn((short) 40,
                    MathUtil.fromFixed(player.x),
                    MathUtil.fromFixed(player.y),
                    Assets.poolGroups[4],
                    (short) 3,
                    (short) -1)
                    .setParams(0,
                    (short) 207,
                    (short) 1,
                    (short) 0,
                    (short) 0,
                    (short) 0,
                    (short) 0);
        }
        else
        {
            // Natural deceleration when engine off
            if (player.speed > CRUISE_SPEED)
            {
                // Speed above CRUISE_SPEED decays to it by BRAKE_DECEL per tick. Speed between
                // -MAX_REVERSE_SPEED and CRUISE_SPEED is kept.
                player.speed = player.speed - BRAKE_DECEL;
                if (player.speed < CRUISE_SPEED)
                {
                    player.speed = (CRUISE_SPEED);
                }
            }
            // Reverse speed is capped at MAX_REVERSE_SPEED.
            if (player.speed < -MAX_REVERSE_SPEED)
            {
                player.speed = (-MAX_REVERSE_SPEED);
            }
        }
        // Wrap heading to 0..fullCircle range
        if (player.heading < 0)
        {
            // One add or subtract is enough only while a tick turns by less than fullCircle. The
            // result lies in [0, fullCircle).
            player.heading += fullCircle;
        }
        if (player.heading >= fullCircle)
        {
            player.heading -= fullCircle;
        }
        // lookAheadSpeed then moves toward prevSpeed by at most LOOK_AHEAD_EASE per tick, without
        // overshooting.
        player.prevHeading = player.heading;
        player.prevSpeed = player.speed;
        // Smoothly catch up to target speed
        if (lookAheadSpeed < player.prevSpeed)
        {
            lookAheadSpeed += LOOK_AHEAD_EASE;
            if (lookAheadSpeed > player.prevSpeed)
            {
                lookAheadSpeed = player.prevSpeed;
            }
        }
        else
        {
            lookAheadSpeed -= LOOK_AHEAD_EASE;
            if (lookAheadSpeed < player.prevSpeed)
            {
                lookAheadSpeed = player.prevSpeed;
            }
        }
        // Camera looks ahead along the heading
        int scaledSpeed = MathUtil.fixedMul(lookAheadSpeed,
                frameScale);
        int sinH = MathUtil.fixedMul(MathUtil.sin(MathUtil.fromFixed(player.heading)),
                Math.abs(scaledSpeed));
        int cosH = MathUtil.fixedMul(-MathUtil.cos(MathUtil.fromFixed(player.heading)),
                Math.abs(scaledSpeed));
        // Dividing by frameScale cancels the multiply in scaledSpeed, so the lead depends on speed
        // only: speed 3 at heading 90 puts the camera 60 px ahead in x.
        int camLookAheadScale = MathUtil.fixedDiv(LOOK_AHEAD_SCALE,
                frameScale);
        int camLookX = MathUtil.fixedMul(sinH,
                camLookAheadScale);
        int camLookY = MathUtil.fixedMul(cosH,
                camLookAheadScale);
        // Clamp camera offsets
        int camSetting = MathUtil.toFixed(64);
        // The lead is clamped to 64 px sideways and 88 px vertically.
        if (camLookX > 0)
        {
            if (camLookX > camSetting)
            {
                camLookX = camSetting;
            }
        }
        else
        {
            if (camLookX < -camSetting)
            {
                camLookX = -camSetting;
            }
        }

        camSetting = MathUtil.toFixed(88);
        if (camLookY > 0)
        {
            if (camLookY > camSetting)
            {
                camLookY = camSetting;
            }
        }
        else
        {
            if (camLookY < -camSetting)
            {
                camLookY = -camSetting;
            }
        }
        // The target puts the player at the view centre, (84, 108), plus the lead.
        int camTargetX = player.x + camLookX - MathUtil.toFixed(84);
        if (camTargetX < 0)
        {
            camTargetX = 0;
        }
        int camTargetY = player.y + camLookY - MathUtil.toFixed(108);
        if (camTargetY < 0)
        {
            camTargetY = 0;
        }
        // The camera closes 35% of the remaining gap each tick, whatever frameScale is.
        camSetting = MathUtil.fixedFromDecimal(35,
                2);
        cameraX = cameraX + MathUtil.fixedMul(camTargetX - cameraX,
                camSetting);
        cameraY = cameraY + MathUtil.fixedMul(camTargetY - cameraY,
                camSetting);
        // ---- Bounds ----
        int edgeMargin = MathUtil.toFixed(20);
        // The camera and player are kept in the level: the player 20 px from each edge, the
        // 168x216 view within the level's width and height.
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        if (player.x < edgeMargin)
        {
            player.x = edgeMargin;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        if (player.y < edgeMargin)
        {
            player.y = edgeMargin;
        }
        // The level width is the track's tile count times the tile width, in fixed point.
        int levelW = MathUtil.toFixed(Config.trackWidths[Config.currentTrack] * Config.tileWidth);
        if (player.x > levelW - edgeMargin)
        {
            player.x = levelW - edgeMargin;
        }
        // The camera x cannot pass the level width minus the 168-wide view.
        camTargetX = levelW - MathUtil.toFixed(168);
        if (cameraX > camTargetX)
        {
            cameraX = camTargetX;
        }
        int levelH = MathUtil.toFixed(Config.trackHeights[Config.currentTrack] * Config.tileHeight);
        if (player.y > levelH - edgeMargin)
        {
            player.y = levelH - edgeMargin;
        }
        camTargetY = levelH - MathUtil.toFixed(216);
        if (cameraY > camTargetY)
        {
            cameraY = camTargetY;
        }
        // The follower is hidden while key bit 2 is held or while the player is not moving
        // forward.
        if ((GameView.pressed & 2) != 0 || player.prevSpeed <= 0)
        {
            followerVisible = false;
        }
    }
    // ----------------------
    // updateBounceScroll: vertical scrolling with bounce turn-around
    public static final void updateBounceScroll(Sprite player)
    {

        int horizPad;

        int cameraGoalY;

        // Style 3 stops entirely while bit 0x8000 or 0x100 is set.
        if ((stateFlags & 0x8100) != 0)
        {
            return;
        }
        // The camera pans sideways once the player comes within 60 px of either view edge.
        horizPad = MathUtil.toFixed(60);
        // bounceScrollSpeed is the signed scroll speed here. Positive moves toward smaller y, negative
        // toward larger y, and zero is treated as the downward case below.
        player.y = player.y - MathUtil.fixedMul(bounceScrollSpeed,
                frameScale);
        // The camera aims at player.y - 166 when moving up and player.y - 50 when moving down,
        // keeping more of the 216-high view ahead. It approaches by CAMERA_FOLLOW_SPEED per tick without
        // overshooting.
        if (bounceScrollSpeed > 0)
        {
            cameraGoalY = player.y - MathUtil.toFixed(166);
        }
        else
        {
            cameraGoalY = player.y - MathUtil.toFixed(50);
        }
        if (cameraGoalY < 0)
        {
            cameraGoalY = 0;
        }
        if (cameraY < cameraGoalY)
        {
            cameraY = cameraY + MathUtil.fixedMul(CAMERA_FOLLOW_SPEED,
                    frameScale);
            if (cameraY > cameraGoalY)
            {
                cameraY = cameraGoalY;
            }
        }
        else
        {
            cameraY = cameraY - MathUtil.fixedMul(CAMERA_FOLLOW_SPEED,
                    frameScale);
            if (cameraY < cameraGoalY)
            {
                cameraY = cameraGoalY;
            }
        }
        // Within 60 of either edge of the 168-wide view, the camera shifts by STRAFE_SPEED, clamped
        // to the level.
        if (player.x - cameraX < horizPad)
        {
            cameraX = cameraX - MathUtil.fixedMul(STRAFE_SPEED,
                    frameScale);
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        if (cameraX + MathUtil.toFixed(168) - player.x < horizPad)
        {
            cameraX = cameraX + MathUtil.fixedMul(STRAFE_SPEED,
                    frameScale);
            // The right limit is the level width minus the 168-wide view.
            int gap = MathUtil.toFixed(Config.trackWidths[Config.currentTrack] * Config.tileWidth) - MathUtil.toFixed(168);
            if (cameraX > gap)
            {
                cameraX = gap;
            }
        }
        // Turn around at the top of the level
        if (cameraY < MathUtil.toFixed(50) && bounceScrollSpeed > 0 && turnState == 0)
        {
            turnState = 1;
            // turnEndSpeed is set only when a turn starts. Requiring turnState 0 keeps a running
            // turn from being restarted.
            turnEndSpeed = -bounceScrollSpeed;
        }
        // In state 1 speed drops by BOUNCE_SCROLL_ACCEL until it is below MIN_BOUNCE_SCROLL_SPEED, then jumps to
        // -BOUNCE_REVERSE_SPEED. State 2 keeps accelerating until it reaches turnEndSpeed, the negated
        // entry speed, and returns to 0. An entry speed of S ends at exactly -S. States 3 and 4
        // mirror this at the bottom.
        if (turnState == 1)
        {
            bounceScrollSpeed -= BOUNCE_SCROLL_ACCEL;
            if (bounceScrollSpeed < MIN_BOUNCE_SCROLL_SPEED)
            {
                bounceScrollSpeed = -BOUNCE_REVERSE_SPEED;
                turnAnimStage = 1;
                turnState = 2;
            }
        }
        if (turnState == 2)
        {
            bounceScrollSpeed -= BOUNCE_SCROLL_ACCEL;
            if (bounceScrollSpeed < turnEndSpeed)
            {
                bounceScrollSpeed = turnEndSpeed;
                turnState = 0;
            }
        }
        // Turn around at the bottom of the level
        if (cameraY > MathUtil.toFixed(Config.trackHeights[Config.currentTrack] * Config.tileHeight) - MathUtil.toFixed(216) - MathUtil.toFixed(50) && bounceScrollSpeed < 0 && turnState == 0)
        {
            turnState = 3;
            turnEndSpeed = -bounceScrollSpeed;
        }
        if (turnState == 3)
        {
            bounceScrollSpeed += BOUNCE_SCROLL_ACCEL;
            if (bounceScrollSpeed > -MIN_BOUNCE_SCROLL_SPEED)
            {
                bounceScrollSpeed = BOUNCE_REVERSE_SPEED;
                turnAnimStage = 1;
                turnState = 4;
            }
        }
        if (turnState == 4)
        {
            bounceScrollSpeed += BOUNCE_SCROLL_ACCEL;
            if (bounceScrollSpeed > turnEndSpeed)
            {
                bounceScrollSpeed = turnEndSpeed;
                turnState = 0;
            }
        }
        // Manual up is taken only when cameraY > toFixed(200). Moving up, it accelerates toward
        // autoScrollSpeed. Moving down, it brakes and flips to +BOUNCE_REVERSE_SPEED once past
        // -MIN_BOUNCE_SCROLL_SPEED. These flips leave turnState unchanged.
        if ((GameView.pressed & 1) != 0 &&
                cameraY > MathUtil.toFixed(200))
        {
            if (bounceScrollSpeed > 0)
            {
                bounceScrollSpeed += BOUNCE_SCROLL_ACCEL;
                if (bounceScrollSpeed > autoScrollSpeed)
                {
                    bounceScrollSpeed = autoScrollSpeed;
                }
                stateFlags |= 0x400;
            }
            else
            {
                bounceScrollSpeed += BOUNCE_SCROLL_ACCEL;
                if (bounceScrollSpeed > -MIN_BOUNCE_SCROLL_SPEED)
                {
                    bounceScrollSpeed = BOUNCE_REVERSE_SPEED;
                    turnAnimStage = 1;
                }
                stateFlags |= 0x800;
            }
        }
        if ((GameView.pressed & 2) != 0 &&
                cameraY < MathUtil.toFixed(Config.trackHeights[Config.currentTrack] * Config.tileHeight) - MathUtil.toFixed(216) - MathUtil.toFixed(200))
        {
            if (bounceScrollSpeed > 0)
            {
                bounceScrollSpeed -= BOUNCE_SCROLL_ACCEL;
                if (bounceScrollSpeed < MIN_BOUNCE_SCROLL_SPEED)
                {
                    bounceScrollSpeed = -BOUNCE_REVERSE_SPEED;
                    turnAnimStage = 1;
                }
                stateFlags |= 0x800;
            }
            else
            {
                bounceScrollSpeed -= BOUNCE_SCROLL_ACCEL;
                if (bounceScrollSpeed < -autoScrollSpeed)
                {
                    bounceScrollSpeed = -autoScrollSpeed;
                }
                stateFlags |= 0x400;
            }
        }
        // The first type-2 sprite is flipped along with the player.
        var follower = Sprite.findFirst((short) 2);
        // Flag 0x80 on both sprites, bit 0x1000 and heading all follow the sign of bounceScrollSpeed:
        // heading 0 when moving up, toFixed(180) otherwise.
        if (bounceScrollSpeed > 0)
        {
            player.flags &= 0xFFFFFF7F;
            stateFlags &= 0xFFFFEFFF;
            if (follower != null)
            {
                follower.flags &= 0xFFFFFF7F;
            }
            player.heading = 0;
            player.prevHeading = 0;
        }
        else
        {
            player.flags |= 0x80;
            stateFlags |= 0x1000;
            if (follower != null)
            {
                follower.flags |= 0x80;
            }
            player.prevHeading = player.heading = MathUtil.toFixed(180);
        }
        // Key bit 4 moves left. The tilt counts down while moving up and up while moving down, so
        // it runs the other way after a turn.
        if ((GameView.pressed & 4) != 0)
        {
            player.x =
                    player.x - MathUtil.fixedMul(STRAFE_SPEED,
                            frameScale);
            if (bounceScrollSpeed > 0)
            {
                --tiltFrame;
                if (tiltFrame < 0)
                {
                    tiltFrame = 0;
                }
            }
            else
            {
                ++tiltFrame;
                if (tiltFrame > 8)
                {
                    tiltFrame = 8;
                }
            }
        }
        if ((GameView.pressed & 8) != 0)
        {
            player.x =
                    player.x + MathUtil.fixedMul(STRAFE_SPEED,
                            frameScale);
            if (bounceScrollSpeed < 0)
            {
                --tiltFrame;
                if (tiltFrame < 0)
                {
                    tiltFrame = 0;
                }
            }
            else
            {
                ++tiltFrame;
                if (tiltFrame > 8)
                {
                    tiltFrame = 8;
                }
            }
        }
        // No horizontal input: ease the tilt back to the centre frame
        if ((GameView.pressed & 0xC) == 0)
        {
            if (tiltFrame < 4)
            {
                ++tiltFrame;
            }
            if (tiltFrame > 4)
            {
                --tiltFrame;
            }
        }
        // While turnAnimStage is non-zero, the tilt frame is not written and the type-2 sprite is
        // hidden. Stage 1 starts state 3. Stage 2 waits for player.timer to reach 0, then starts
        // state 4 with flag 0x80 inverted. Stage 3 waits again, then returns to state 1 with the
        // centre frame.
        if (turnAnimStage == 0)
        {
            // tiltFrame 0..8 maps to sprite frames 0..4, with tilt 4 giving frame 2 as the level
            // pose.
            player.frame = (byte) (tiltFrame / 2);
        }
        else
        {
            followerVisible = false;
            if (turnAnimStage == 1)
            {
                // Stage 1 starts player state 3 and flips flag 0x80 against the travel direction.
                player.setState((short) 3, (byte) 1, (byte) 2, (short) 1, true);
                if ((stateFlags & 0x1000) != 0)
                {
                    player.flags &= 0xFFFFFF7F;
                }
                else
                {
                    player.flags |= 0x80;
                }
                turnAnimStage = 2;
            }
            else
            {
                if (turnAnimStage == 2)
                {
                    if ((stateFlags & 0x1000) != 0)
                    {
                        player.flags &= 0xFFFFFF7F;
                    }
                    else
                    {
                        player.flags |= 0x80;
                    }
                    if (player.timer == 0)
                    {
                        player.setState((short) 4,
                                (byte) 1,
                                (byte) 2,
                                (short) 1,
                                true);
                        if ((stateFlags & 0x1000) != 0)
                        {
                            player.flags |= 0x80;
                        }
                        else
                        {
                            player.flags &= 0xFFFFFF7F;
                        }
                        turnAnimStage = 3;
                    }
                }
                else
                {
                    if ((stateFlags & 0x1000) != 0)
                    {
                        player.flags |= 0x80;
                    }
                    else
                    {
                        player.flags &= 0xFFFFFF7F;
                    }
                    if (player.timer == 0)
                    {
                        // The last stage returns to player state 1 and snaps the tilt to the
                        // centre frame.
                        player.setState((short) 1,
                                (byte) 1,
                                (byte) 0,
                                (short) -1,
                                false);
                        tiltFrame = 4;
                        player.frame = (byte) (tiltFrame / 2);
                        turnAnimStage = 0;
                    }
                }
            }
        }
        // Keep the player inside the visible screen
        int viewRight =
                cameraX + MathUtil.toFixed(168);
        int viewBottom =
                cameraY + MathUtil.toFixed(216);
        int edgePad =
                MathUtil.toFixed(14);
        // The player is kept 14 px inside every view edge.
        if (player.x > viewRight - edgePad)
        {
            player.x = viewRight - edgePad;
        }
        if (player.x < cameraX + edgePad)
        {
            player.x = cameraX + edgePad;
        }
        if (player.y > viewBottom - edgePad)
        {
            player.y = viewBottom - edgePad;
        }
        if (player.y < cameraY + edgePad)
        {
            player.y = cameraY + edgePad;
        }
        return;
    }
    // Upward auto-scrolling locomotion.
    public static final void updateAutoScroll(Sprite player)
    {
        int step;
        int moveStep;
        int viewBottom;

        // The camera pans once the player is within 20 px of a view edge.
        int horizPad = MathUtil.toFixed(20);
        // One scroll step per tick, scaled by frameScale.
        int scrollStep = MathUtil.fixedMul(autoScrollSpeed,
                frameScale);
        int edgePad = MathUtil.toFixed(14);
        // Camera and player scroll by the same scaled autoScrollSpeed, so without input the player
        // keeps its screen position.
        cameraY = cameraY - scrollStep;
        player.y = player.y - scrollStep;
        // Drift the camera back towards its rest position
        if ((GameView.pressed & 4) == 0 &&
                cameraX < cameraRestX)
        {
            // player.x moves with the camera so the player does not slide on screen. This drift is
            // skipped while the key pulling away from cameraRestX is held.
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(1),
                            frameScale);
            cameraX = cameraX + step;
            if (cameraX > cameraRestX)
            {
                cameraX = cameraRestX;
            }
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(1),
                            frameScale);
            player.x = player.x + step;
        }
        if ((GameView.pressed & 8) == 0 &&
                cameraX > cameraRestX)
        {
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(1),
                            frameScale);
            cameraX = cameraX - step;
            if (cameraX < cameraRestX)
            {
                cameraX = cameraRestX;
            }
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(1),
                            frameScale);
            player.x = player.x - step;
        }
        // Near the left edge with bit 4 held, the camera pans 2 px per tick, clamped at 0. The
        // right edge mirrors this against the level width.
        if (player.x - cameraX < horizPad &&
                (GameView.pressed & 4) != 0)
        {
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(2),
                            frameScale);
            cameraX = cameraX - step;
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        if (cameraX + MathUtil.toFixed(168) - player.x < horizPad &&
                (GameView.pressed & 8) != 0)
        {
            step =
                    MathUtil.fixedMul(MathUtil.toFixed(2),
                            frameScale);
            cameraX = cameraX + step;
            int gap = MathUtil.toFixed(Config.trackWidths[Config.currentTrack] * Config.tileWidth) - MathUtil.toFixed(168);
            if (cameraX > gap)
            {
                cameraX = gap;
            }
        }
        // Strafing moves 3 px per tick and leans the tilt one frame per tick, clamped to 0..8.
        if ((GameView.pressed & 4) != 0)
        {
            moveStep =
                    MathUtil.fixedMul(STRAFE_SPEED,
                            frameScale);
            player.x = player.x - moveStep;
            --tiltFrame;
            if (tiltFrame < 0)
            {
                tiltFrame = 0;
            }
        }
        if ((GameView.pressed & 8) != 0)
        {
            moveStep =
                    MathUtil.fixedMul(STRAFE_SPEED,
                            frameScale);
            player.x = player.x + moveStep;
            ++tiltFrame;
            if (tiltFrame > 8)
            {
                tiltFrame = 8;
            }
        }
        // Vertical moves work only for style 0 and set 0x400 or 0x800, which tick clears again
        // each tick.
        if ((GameView.pressed & 1) != 0 &&
                controlStyle == 0)
        {
            moveStep =
                    MathUtil.fixedMul(VERTICAL_SPEED,
                            frameScale);
            player.y = player.y - moveStep;
            stateFlags |= 0x400;
        }
        if ((GameView.pressed & 2) != 0 &&
                controlStyle == 0)
        {
            moveStep =
                    MathUtil.fixedMul(VERTICAL_SPEED,
                            frameScale);
            player.y = player.y + moveStep;
            stateFlags |= 0x800;
        }
        // No horizontal input: ease the tilt back to the centre frame
        if ((GameView.pressed & 0xC) == 0)
        {
            if (tiltFrame < 4)
            {
                ++tiltFrame;
            }
            if (tiltFrame > 4)
            {
                --tiltFrame;
            }
        }
        // Bit 0x200000 forces frame 0 over the tilt; fireGuns uses the same bit to narrow the
        // spread.
        if ((stateFlags & 0x200000) != 0)
        {
            player.frame = 0;
        }
        else
        {
            player.frame = (byte) (tiltFrame / 2);
        }
        int viewRight = cameraX + MathUtil.toFixed(168);
        viewBottom = cameraY + MathUtil.toFixed(216);
        if (player.x > viewRight - edgePad)
        {
            player.x = viewRight - edgePad;
        }
        if (player.x < cameraX + edgePad)
        {
            player.x = cameraX + edgePad;
        }
        if (player.y > viewBottom - edgePad)
        {
            player.y = viewBottom - edgePad;
        }
        if (player.y < cameraY + edgePad)
        {
            player.y = cameraY + edgePad;
        }
        // Keep the player above the message bar while it is shown
        if (messageState != 0)
        {
            // Runs after the screen clamp, so a player below cameraY + 181 is pushed up by
            // VERTICAL_SPEED per tick instead of snapping.
            int targetBottom =
                    cameraY + MathUtil.toFixed(181);
            if (player.y > targetBottom)
            {
                player.y = player.y - MathUtil.fixedMul(VERTICAL_SPEED,
                                frameScale);
            }
        }

        return;
    }


    /**
     * Scatters 15 fragments within 7 units of the sprite, uses up one lives and starts the
     * respawn wait. When lives reaches 0 it starts the death timer instead of the wait.
     */
    public static final void explodeCluster(Sprite sprite) {
        int baseX = MathUtil.fromFixed(sprite.x);
        int baseY = MathUtil.fromFixed(sprite.y);
        for (int i = 0; i < 15; i++) {
            Sprite.spawn((short) 42, baseX + (Math.abs(random.nextInt()) % 15 - 7), baseY + (Math.abs(random.nextInt()) % 15 - 7),
                    Assets.poolGroups[5], (short) 3, sprite.owner)
                    .setParams(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
        playerState = 1;
        respawnTimer = 40;
        lives--;
        // Clears bit 4, the shield bit that applyPendingFlags sets, so a dying player loses the
        // shield.
        stateFlags &= -5;
        sprite.hitTimer = 0;
        // The last two reset the sprite's hit state for the respawn.
        sprite.flag = 0;
        if (lives == 0) {
            playerState = 2;
            gameOverDelay = 50;
        }
    }

    /**
     * Runs once per frame while playerState is 1. Energy is refilled 10 frames before the wait
     * ends. On the last frame the sprite is put back at the start spot and the early return skips
     * the two flag resets below.
     */
    public static final void updateSpawnWait(Sprite sprite) {
        sprite.hitTimer = 0;
        if (respawnTimer == 10) {
            sprite.energy = 600;
        }
        respawnTimer--;
        if (respawnTimer == 0) {
            playerState = 0;
            switch (controlStyle) {
                case 0:
                case 2:
                    // Same 84/166 offsets from the camera that resetState uses for controlStyle 0
                    // and 2.
                    sprite.x = cameraX + MathUtil.toFixed(84);
                    sprite.y = cameraY + MathUtil.toFixed(166);
                    tiltFrame = 4;
                    break;
            }
            // After a respawn the player blinks for 100 frames at frameScale one, with the reduced
            // contactMask that tick sets.
            respawnBlinkTimer = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.toFixed(100), frameScale));
            return;
        }
        followerVisible = false;
        playerVisible = false;
    }

    /**
     * Turns each pending pickup bit into its effect, clears the bit, and shows its message the
     * first time for each messagesShown bit. Several bits set in one tick all apply, in this
     * order.
     */
    public static final void applyPendingFlags(Sprite sprite) {
        if ((stateFlags & 2) != 0) {
            // The shield bit starts a shield of SHIELD_TIME frames from size 0 and sets bit 4
            // while it lasts.
            shieldTimer = MathUtil.fromFixed(MathUtil.fixedDiv(SHIELD_TIME, frameScale));
            stateFlags &= -3;
            shieldSize = 0;
            stateFlags |= 4;
            if ((messagesShown & 2) == 0) {
                showMessage(48, 2);
                messagesShown |= 2;
            }
        }
        if ((stateFlags & 8) != 0) {
            lives++;
            stateFlags &= -9;
            if ((messagesShown & 4) == 0) {
                showMessage(50, 2);
                messagesShown |= 4;
            }
        }
        if ((stateFlags & 0x10) != 0) {
            // When energy is already full, lastEnergy is nudged to 599 so that paintHud sees a
            // change and shows the bar, though energy stays at 600.
            if (sprite.energy == 600 && lastEnergy == 600) {
                lastEnergy = 599;
            }
            // Repair adds 200, capped at the full 600.
            sprite.energy += 200;
            if (sprite.energy > 600) {
                sprite.energy = 600;
            }
            stateFlags &= -17;
            if ((messagesShown & 8) == 0) {
                showMessage(49, 2);
                messagesShown |= 8;
            }
        }
        if ((stateFlags & 0x2000) != 0) {
            // Three missiles per pickup.
            missilesLeft += 3;
            stateFlags &= -8193;
            if ((messagesShown & 1) == 0) {
                showMessage(51, 2);
                messagesShown |= 1;
            }
        }
        if ((stateFlags & 0x20) != 0) {
            // gunLevel is only ever raised here; resetState puts it back to 0.
            if (gunLevel < 1) {
                gunLevel = 1;
            }
            stateFlags &= -33;
            if ((messagesShown & 0x10) == 0) {
                showMessage(52, 2);
                messagesShown |= 0x10;
            }
        }
        if ((stateFlags & 0x40) != 0) {
            if (gunLevel < 2) {
                gunLevel = 2;
            }
            stateFlags &= -65;
            if ((messagesShown & 0x20) == 0) {
                // Same message as the bit above, but tracked under its own messagesShown bit, so it
                // can show once for each.
                showMessage(52, 2);
                messagesShown |= 0x20;
            }
        }
        if ((stateFlags & 0x800000) != 0) {
            // Shot speed rises by one step up to its cap.
            gunShotSpeed += gunShotSpeedStep;
            if (gunShotSpeed > maxGunShotSpeed) {
                gunShotSpeed = maxGunShotSpeed;
            }
            stateFlags &= 0xff7fffff;
            if ((messagesShown & 0x40) == 0) {
                showMessage(53, 2);
                messagesShown |= 0x40;
            }
        }
        if ((stateFlags & 0x400000) != 0) {
            // The fire interval drops toward minFireInterval and never goes below it.
            fireInterval -= fireIntervalStep;
            // Example: 14 with step 1.5 and floor 8 reaches the floor after four pickups (14,
            // 12.5, 11, 9.5, 8).
            if (fireInterval < minFireInterval) {
                fireInterval = minFireInterval;
            }
            stateFlags &= 0xffbfffff;
            if ((messagesShown & 0x80) == 0) {
                showMessage(54, 2);
                messagesShown |= 0x80;
            }
        }
        if ((stateFlags & 0x1000000) != 0) {
            // One turbo per pickup, with no cap.
            turbosLeft++;
            stateFlags &= 0xfeffffff;
            if ((messagesShown & 0x100) == 0) {
                showMessage(55, 2);
                messagesShown |= 0x100;
            }
        }
    }

    /**
     * Sets up the camera, fire interval and shot speed limits for the current controlStyle.
     */
    public static final void resetState(Sprite sprite) {
        switch (controlStyle) {
            case 0:
            case 2:
                cameraY = sprite.y - MathUtil.toFixed(166);
                fireInterval = FIRE_INTERVAL;
                minFireInterval = MIN_FIRE_INTERVAL;
                fireIntervalStep = FIRE_INTERVAL_STEP;
                // The rest x centres the 168-wide view on the level: a 480 px level gives 240 - 84
                // = 156.
                cameraRestX = (Config.trackWidths[Config.currentTrack] * Config.tileWidth) >> 1;
                cameraRestX -= 84;
                cameraRestX = MathUtil.toFixed(cameraRestX);
                cameraX = cameraRestX;
                // The player starts at the view's horizontal centre.
                sprite.x = cameraX + MathUtil.toFixed(84);
                break;
            case 1:
                cameraX = sprite.x - MathUtil.toFixed(84);
                cameraY = sprite.y - MathUtil.toFixed(108);
                fireInterval = STEERING_FIRE_INTERVAL;
                minFireInterval = STEERING_MIN_FIRE_INTERVAL;
                fireIntervalStep = STEERING_FIRE_INTERVAL_STEP;
                lookAheadSpeed = 0;
                break;
            case 3:
                cameraX = sprite.x - MathUtil.toFixed(84);
                cameraY = sprite.y - MathUtil.toFixed(166);
                fireInterval = FIRE_INTERVAL;
                minFireInterval = MIN_FIRE_INTERVAL;
                fireIntervalStep = FIRE_INTERVAL_STEP;
                // The bounce scroller starts moving up at the minimum speed, with no turn running.
                bounceScrollSpeed = MIN_BOUNCE_SCROLL_SPEED;
                turnState = 0;
                turnAnimStage = 0;
                break;
        }
        gunShotSpeed = SHOT_SPEED;
        maxGunShotSpeed = MAX_SHOT_SPEED;
        gunShotSpeedStep = SHOT_SPEED_STEP;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // Readies the view for the first frame, and the weapons start plain: no auto fire, a
        // single gun, and no extras.
        GameView.ready = true;
        autoFireFlags = 0;
        fireCooldown = 0;
        tiltFrame = 4;
        playerState = 0;
        respawnBlinkTimer = 0;
        gunLevel = 0;
        // Level 11 is the only stage that starts with missiles, six of them.
        if (level == 11) {
            missilesLeft = 6;
        } else {
            missilesLeft = 0;
        }
        heavyShotsLeft = 0;
        turbosLeft = 0;
    }

    /**
     * Places a sprite behind the leader along its prevTurn direction: 15 units for types 9 and 15
     * and 10 otherwise, with bit 0x200000 swapping the two. It sets flag 2 when the leader is type
     * 9 or 15 without flag 4.
     */
    public static final void placeSprite(Sprite sprite, int leaderId) {
        Sprite other = Sprite.find((short) leaderId);
        int distance = 10;
        int mode;
        switch (other.type) {
            case 9:
            case 15:
                mode = 0;
                break;
            default:
                mode = 1;
                break;
        }
        // Bonus stages swap the two distances.
        if ((stateFlags & 0x200000) != 0) {
            mode ^= 1;
        }
        switch (mode) {
            case 0:
                distance = 15;
                break;
            case 1:
                distance = 10;
                break;
        }
        // Screen y grows downward, so going backward means x minus sin and y plus cos. The shot
        // spawners use the opposite signs to go forward.
        sprite.x = other.x + MathUtil.sin(other.prevTurn) * -distance;
        sprite.y = other.y + MathUtil.cos(other.prevTurn) * distance;
        if ((other.type == 9 || other.type == 15) && (other.flags & 4) == 0) {
            sprite.flags |= 2;
        }
    }

    /**
     * Copies hiding from the player (followMode 0 and 1, where 1 also copies the frame) or from
     * the first type-2 sprite (3). It then hides the sprite when bit 0x20000 is set or the cover
     * tile under it is 0.
     */
    public static final void updateFlags(Sprite sprite, int followMode) {
        sprite.flags &= 0xffffffdf;
        switch (followMode) {
            // Case 1 falls into case 0 for the shared hide check.
            case 1:
                sprite.frame = player.frame;
            case 0:
                if ((player.flags & 0x20) != 0) {
                    sprite.flags |= 0x20;
                }
                break;
            case 3:
            {
                Sprite other;
                if ((other = Sprite.find((short) 2)) != null && (other.flags & 0x20) != 0) {
                    sprite.flags |= 0x20;
                }
                // Bit 0x80 is set only when bounceScrollSpeed is 0 or less.
                if (bounceScrollSpeed > 0) {
                    sprite.flags &= 0xffffff7f;
                    break;
                }
                sprite.flags |= 0x80;
                break;
            }
        }
        // Bit 0x20000, set by updateCountdown's timeout path, hides every follower.
        if ((stateFlags & 0x20000) != 0) {
            sprite.flags |= 0x20;
        }
        // A tile of 0 on the cover layer hides the sprite. A coverLayer of -1 turns the check off.
        if (Config.coverLayer != -1 && Config.tileAt((byte) Config.coverLayer, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
    }

    /**
     * While the linked sprite exists with flag 4, copies its frame and shows this sprite unless it
     * is covered, level 8 is in sequence 10 or 11, or the linked sprite is not type 10. Otherwise
     * sets flag 2.
     */
    public static final void linkTarget(Sprite sprite, short linkedId) {
        Sprite other;
        if ((other = Sprite.find(linkedId)) != null && (other.flags & 4) != 0) {
            sprite.frame = other.frame;
            sprite.flags &= 0xffffffdf;
            if (Config.coverLayer != -1 && Config.tileAt((byte) Config.coverLayer, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y)) == 0) {
                sprite.flags |= 0x20;
            }
            if (level == 8 && (sequenceState == 10 || sequenceState == 11)) {
                sprite.flags |= 0x20;
            }
            if (other.type != 10) {
                sprite.flags |= 0x20;
                return;
            }
        } else {
            sprite.flags |= 2;
        }
    }

    /**
     * Shows the sprite unless it is covered, and sets flag 2 once the linked sprite is gone.
     */
    public static final void clearBlocked(Sprite sprite, short linkedId) {
        sprite.flags &= 0xffffffdf;
        if (Config.coverLayer != -1 && Config.tileAt((byte) Config.coverLayer, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
        if (Sprite.find(linkedId) == null) {
            sprite.flags |= 2;
        }
    }

    /**
     * Lowers the counter that spawnShot raised for the same tag. Other tags are ignored, as in
     * spawnShot.
     */
    public static final void decrementCounter(int counter) {
        switch (counter) {
            case 0:
                aimedShotCount--;
                return;
            case 1:
                ringShotCount--;
                return;
            case 2:
                turretShotCount--;
                return;
        }
    }

    /**
     * counter picks the live-shot counter to raise (0, 1 or 2) and is also passed to setParams.
     * decrementCounter uses the same numbers to lower it.
     */
    public static final void spawnShot(int type, int script, int x, int y, int bearing, int muzzleAngle, int speed, int muzzleDistance, int counter) {
        switch (counter) {
            case 0:
                aimedShotCount++;
                break;
            case 1:
                ringShotCount++;
                break;
            case 2:
                turretShotCount++;
                break;
        }
        // bearing is the travel direction handed to the shot's script. muzzleAngle and
        // muzzleDistance only place the spawn point, so a shot can start off to the side and still
        // fly straight.
        int wrappedBearing = bearing % 360;
        int wrappedMuzzle;
        int dirX = MathUtil.sin(wrappedMuzzle = muzzleAngle % 360);
        int dirY = -MathUtil.cos(wrappedMuzzle);
        // Example: muzzle angle 90 moves the start muzzleDistance units to the right of (x, y).
        Sprite.spawn((short)type, MathUtil.fromFixed(x + dirX * muzzleDistance), MathUtil.fromFixed(y + dirY * muzzleDistance), Assets.poolGroups[5], (short)3, (short)-1)
                .setParams(0, (short)script, (short)wrappedBearing, (short)speed, (short)counter, (short)0, (short)0);
    }

    /**
     * The scaled rate and cooldown are written back into params, so an array that is reused gets
     * scaled again on every call. Integer division truncates: a cooldown of 30 with rateFactor = 4 becomes
     * 7.
     */
    public static final void steerToward(Sprite sprite, int[] params, int rateFactor, boolean friendly) {
        int turnAngle = sprite.turnAngle;
        int turnCooldown = sprite.turnCooldown;
        params[1] = MathUtil.fixedMul(MathUtil.toFixed(params[1]), frameScale);
        params[2] = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.toFixed(params[2]), frameScale));
        params[1] *= rateFactor;
        params[2] /= rateFactor;
        Sprite target;
        // Friendly sprites aim at the lock found by Sprite.aimAngle. Others always steer at the
        // player.
        if (friendly) {
            sprite.prevTurn = (short)sprite.turnAngle;
            Sprite.aimAngle(sprite, 176, 180, 16);
            if (Sprite.hasLock) {
                target = Sprite.lockedTarget;
            } else {
                target = null;
            }
        } else {
            target = player;
        }
        int diff;
        if (target != null) {
            int angle;
            if ((angle = MathUtil.angleTo(target.x - sprite.x, target.y - sprite.y)) < 0) {
                angle += 360;
            }
            turnAngle = MathUtil.fromFixed(MathUtil.turnTowards(MathUtil.toFixed(turnAngle), MathUtil.toFixed(angle), params[1]));
            // 16 facing frames: 100 degrees gives frame 4, and 360 would give 16, which is folded
            // to 0.
            sprite.frame = (byte)(turnAngle * 16 / 360);
            if (sprite.frame == 16) {
                sprite.frame = 0;
            }
            // The aim error is folded to 0..180, so 350 and 10 both count as 10 off.
            if ((diff = Math.abs(angle - turnAngle)) > 180) {
                diff = 360 - diff;
            }
        } else {
            diff = 180;
        }
        // Fires only when the cooldown has run out, the aim is within 40, and fewer than 10 shots
        // are counted in turretShotCount. fireAimed raises that count.
        if (turnCooldown == 0 && diff < 40 && turretShotCount < 10) {
            fireAimed(sprite, params[3], friendly);
            turnCooldown = params[2];
        } else if (turnCooldown > 0) {
            turnCooldown--;
        }
        sprite.turnAngle = turnAngle;
        sprite.turnCooldown = turnCooldown;
    }

    /**
     * The shot is tagged with counter 2, so the count it adds to turretShotCount can be taken back off
     * with decrementCounter(2).
     */
    public static final void fireAimed(Sprite sprite, int speedPercent, boolean friendly) {
        int angle;
        // The frame turns back into degrees in steps of 22.5: frame 4 gives 90.
        if ((angle = sprite.frame * 360 / 16) > 360) {
            angle -= 360;
        }
        int dirX = MathUtil.sin(angle);
        int dirY = -MathUtil.cos(angle);
        // speedPercent becomes a fixed-point factor: 150 gives 1.5.
        int factor = MathUtil.fixedDiv(MathUtil.toFixed(speedPercent), MathUtil.toFixed(100));
        int kind;
        int script;
        if (friendly) {
            kind = 114;
            script = 209;
        } else {
            kind = 27;
            script = 127;
        }
        Sprite.spawn((short)kind, MathUtil.fromFixed(sprite.x + dirX * 10), MathUtil.fromFixed(sprite.y + dirY * 10), Assets.poolGroups[5], (short)3, (short)-1)
                .setParams(0, (short)script, (short)angle, (short)factor, (short)2, (short)0, (short)0);
        turretShotCount++;
    }

    /**
     * turnAngle is used here as the fire cooldown, not as an angle. The scaled values are written
     * back into params, as in steerToward.
     */
    public static final void updateRotation(Sprite sprite, int[] params) {
        int cooldown = sprite.turnAngle;
        int cap = MathUtil.toFixed(360);
        params[1] = MathUtil.fixedMul(MathUtil.toFixed(params[1]), frameScale);
        params[2] = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.toFixed(params[2]), frameScale));
        params[1] *= 5;
        params[2] /= 5;
        // spin advances by params[1] times 5 each frame and wraps into 0..360.
        sprite.spin += params[1];
        if (sprite.spin >= cap) {
            sprite.spin -= cap;
        }
        if (sprite.spin < 0) {
            sprite.spin += cap;
        }
        sprite.facing = sprite.spin;
        // The same shared cap of 10 as steerToward.
        if (cooldown == 0 && turretShotCount < 10) {
            fireSingle(sprite, params[3]);
            cooldown = params[2];
        } else if (cooldown > 0) {
            cooldown--;
        }
        sprite.turnAngle = cooldown;
    }

    /**
     * Fires along prevTurn, not spin, and counts against turretShotCount like fireAimed.
     */
    public static final void fireSingle(Sprite sprite, int speedPercent) {
        short angle;
        int dirX = MathUtil.sin(angle = sprite.prevTurn);
        int dirY = -MathUtil.cos(angle);
        int factor = MathUtil.fixedDiv(MathUtil.toFixed(speedPercent), MathUtil.toFixed(100));
        Sprite.spawn((short)27, MathUtil.fromFixed(sprite.x + dirX * 10), MathUtil.fromFixed(sprite.y + dirY * 10), Assets.poolGroups[5], (short)3, (short)-1)
                .setParams(0, (short)127, angle, (short)factor, (short)2, (short)0, (short)0);
        turretShotCount++;
    }

    public static final void spawnBurst(Sprite sprite, int[] params) {
        byte group = Assets.poolGroups[5];
        int baseX = MathUtil.fromFixed(sprite.x) + params[1];
        int baseY = MathUtil.fromFixed(sprite.y) + params[2];
        // burstWidth and burstHeight must be nonzero, because % by zero throws. Offsets fall in
        // [-spread/2, spread/2).
        for (int i = 0; i < params[3]; i++) {
            // stop when fewer than 10 free slots remain in the group
            if ((MathUtil.slotCount[group] - MathUtil.slotUsed[group]) < 10) {
                return;
            }
            Sprite.spawn((short)42, baseX + (Math.abs(random.nextInt()) % burstWidth - (burstWidth >> 1)),
                    baseY + (Math.abs(random.nextInt()) % burstHeight - (burstHeight >> 1)), group, (short)3, sprite.owner)
                    .setParams(0, (short)136, (short)(i << 1), (short)0, (short)0, (short)0, (short)0);
        }
    }

    /**
     * Places 9 sprites 40 degrees apart on a circle of radius params[1] around the sprite,
     * starting at the top. Each gets its index as a parameter.
     */
    public static final void spawnRing(Sprite sprite, int[] params) {
        int step = MathUtil.fixedDiv(MathUtil.toFixed(360), MathUtil.toFixed(9));
        int angle = 0;
        int radius = MathUtil.toFixed(params[1]);
        for (int i = 0; i < 9; i++) {
            int degrees;
            // Degree angles from 0, 40, 80 and so on; sin gives x and -cos gives y.
            int dx = MathUtil.fixedMul(MathUtil.sin(degrees = MathUtil.fromFixed(angle)), radius);
            int dy = MathUtil.fixedMul(-MathUtil.cos(degrees), radius);
            Sprite.spawn((short) 49, MathUtil.fromFixed(sprite.x + dx), MathUtil.fromFixed(sprite.y + dy), Assets.poolGroups[5], (short) 3, sprite.owner)
                    .setParams(0, (short) 142, (short) i, (short) 0, (short) 0, (short) 0, (short) 0);
            angle += step;
        }
    }

    /**
     * adding = true spawns a side shot while fewer than maxCount are counted; frame == 0 resets that count
     * first. adding = false lowers the count by one.
     */
    public static final void spawnSideShot(boolean adding, int frame, int variant, int maxCount) {
        if (adding && frame == 0) {
            sideShotCount = 0;
        }
        if (adding) {
            if (sideShotCount < maxCount) {
                // Side 0 is the top edge, 1 the bottom, 2 the left and 3 the right. Each spawns
                // just outside the view in world pixels.
                int side = Math.abs(random.nextInt() % 4);
                int x = 0;
                int y = 0;
                int baseX = MathUtil.fromFixed(Config.viewX[Config.currentTrack]);
                int baseY = MathUtil.fromFixed(Config.viewY[Config.currentTrack]);
                // A random 0..179 that each edge turns: top entries get 90..269, bottom 270..449,
                // left 0..179 and right 180..359, reduced by % 360 below.
                int heading = Math.abs(random.nextInt()) % 180;
                int offset = 0;
                int kind = 0;
                int script = 0;
                int extra = 0;
                // Variant 0 spawns 12 px out. Variant 1 spawns 20 px out and gets a random 0..4
                // extra parameter.
                switch (variant) {
                    case 0:
                        offset = 12;
                        kind = 66;
                        script = 162;
                        break;
                    case 1:
                        offset = 20;
                        kind = 69;
                        script = 192;
                        extra = Math.abs(random.nextInt() % 5);
                        break;
                }
                // enter from a random screen edge
                switch (side) {
                    case 0:
                        y = baseY - offset;
                        x = baseX + Math.abs(random.nextInt() % 168);
                        heading += 90;
                        break;
                    case 1:
                        y = baseY + 216 + offset;
                        x = baseX + Math.abs(random.nextInt() % 168);
                        heading += 270;
                        break;
                    case 2:
                        x = baseX - 12;
                        y = baseY + Math.abs(random.nextInt() % 216);
                        break;
                    case 3:
                        x = baseX + 168 + offset;
                        y = baseY + Math.abs(random.nextInt() % 216);
                        heading += 180;
                        break;
                }
                int angle = heading % 360;
                int speed;
                // Level 19 spawns them three times as fast.
                switch (level) {
                    case 19:
                        speed = MathUtil.fixedFromDecimal(15, 1);
                        break;
                    default:
                        speed = MathUtil.fixedFromDecimal(5, 1);
                        break;
                }
                Sprite.spawn((short) kind, x, y, Assets.poolGroups[4], (short) 3, (short) -1)
                        .setParams(0, (short) script, (short) angle, (short) speed, (short) extra, (short) 0, (short) 0);
                sideShotCount++;
                return;
            }
        } else {
            sideShotCount--;
        }
    }

    /**
     * A burst by size, then sizes 0 and 1 also throw 1 to 3 debris sprites at random angles, and a
     * pickup may drop.
     */
    public static final void explodeEnemy(Sprite sprite, int size) {
        spawnBurst(sprite, size);
        if (size == 0 || size == 1) {
            // Between 1 and 3 pieces, each with its own angle and a random 3 or 4 parameter.
            int count = Math.abs(random.nextInt()) % 3 + 1;
            for (int i = 0; i < count; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                int speed = MathUtil.fixedFromDecimal(7, 1);
                Sprite.spawn((short)69, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y), Assets.poolGroups[4], (short)3, sprite.owner)
                        .setParams(0, (short)192, (short)angle, (short)speed, (short)(Math.abs(random.nextInt()) % 2 + 3),
                        (short)1, (short)0);
            }
        }
        rollSpawn(sprite.x, sprite.y);
    }

    /**
     * Turns pickup drops off until loadChances runs again.
     */
    public static final void clearChances() {
        dropsEnabled = false;
    }

    /**
     * Reads nine drop chances as shorts, in this order, and builds cumulative thresholds out of
     * 1000. Chances 50, 0, 20 give missile below 50, shield 0, and life below 70.
     */
    public static final void loadChances(int handle) {
        int total = 0;
        short missileChance = MathUtil.readShort(handle);
        short shieldChance = MathUtil.readShort(handle);
        short lifeChance = MathUtil.readShort(handle);
        short repairChance = MathUtil.readShort(handle);
        short doubleGunChance = MathUtil.readShort(handle);
        short tripleGunChance = MathUtil.readShort(handle);
        short shotSpeedChance = MathUtil.readShort(handle);
        short fireRateChance = MathUtil.readShort(handle);
        short turboChance = MathUtil.readShort(handle);
        dropsEnabled = true;
        // cumulative thresholds out of 1000
        if (missileChance > 0) {
            // A zero chance sets its threshold to 0, so rollSpawn never picks that kind.
            missileThreshold = total = 0 + missileChance;
        } else {
            missileThreshold = 0;
        }
        if (shieldChance > 0) {
            shieldThreshold = total += shieldChance;
        } else {
            shieldThreshold = 0;
        }
        if (lifeChance > 0) {
            lifeThreshold = total += lifeChance;
        } else {
            lifeThreshold = 0;
        }
        if (repairChance > 0) {
            repairThreshold = total += repairChance;
        } else {
            repairThreshold = 0;
        }
        if (doubleGunChance > 0) {
            doubleGunThreshold = total += doubleGunChance;
        } else {
            doubleGunThreshold = 0;
        }
        if (tripleGunChance > 0) {
            tripleGunThreshold = total += tripleGunChance;
        } else {
            tripleGunThreshold = 0;
        }
        if (shotSpeedChance > 0) {
            shotSpeedThreshold = total += shotSpeedChance;
        } else {
            shotSpeedThreshold = 0;
        }
        if (fireRateChance > 0) {
            fireRateThreshold = total += fireRateChance;
        } else {
            fireRateThreshold = 0;
        }
        if (turboChance > 0) {
            // The last threshold does not move total, since nothing follows it.
            turboThreshold = total + turboChance;
        } else {
            turboThreshold = 0;
        }
    }

    /**
     * Does nothing until loadChances has run; clearChances turns it off again.
     */
    public static final void rollSpawn(int x, int y) {
        if (!dropsEnabled) {
            return;
        }
        // roll is 0..999. The first threshold above it picks the kind, paired with a bit that
        // spawnPickup reduces to its index.
        int roll = Math.abs(random.nextInt() % 1000);
        int kind = -1;
        int param = 3;
        int flag = 0;
        if (roll < missileThreshold) {
            kind = 107;
            flag = 8192;
        } else if (roll < shieldThreshold) {
            kind = 102;
            flag = 2;
        } else if (roll < lifeThreshold) {
            kind = 103;
            flag = 8;
        } else if (roll < repairThreshold) {
            kind = 104;
            flag = 16;
        } else if (roll < doubleGunThreshold) {
            kind = 105;
            flag = 32;
        } else if (roll < tripleGunThreshold) {
            kind = 106;
            flag = 64;
        } else if (roll < shotSpeedThreshold) {
            kind = 108;
            flag = 8388608;
        } else if (roll < fireRateThreshold) {
            kind = 109;
            flag = 4194304;
            // The fire-rate pickup is the only one with parameter 1.
            param = 1;
        } else if (roll < turboThreshold) {
            kind = 110;
            flag = 16777216;
        }
        if (kind != -1) {
            spawnPickup(x, y, (short)kind, (short)param, flag);
        }
    }

    public static final void spawnPickup(int x, int y, short kind, short param, int pickupFlag) {
        Sprite sprite = Sprite.spawn((short)101, MathUtil.fromFixed(x), MathUtil.fromFixed(y), Assets.poolGroups[4], (short)3, (short)-1);
        // index of the highest set bit of the flag
        short shift = -1;
        while (pickupFlag != 0) {
            pickupFlag >>= 1;
            shift++;
        }
        // Example: flag 8192 gives shift 13; a flag of 0 would give -1.
        sprite.setParams(0, (short)206, (short)1, (short)0, kind, param, shift);
    }

    /**
     * In its last 80 life units the sprite blinks, hidden on frames whose frameCounter % 14 is
     * 8..13.
     */
    public static final void updateExpiryBlink(Sprite sprite, short life) {
        if (life > 80) {
            return;
        }
        if (frameCounter % 14 > 7) {
            sprite.flags |= 0x20;
            return;
        }
        sprite.flags &= 0xffffffdf;
    }


    /**
     * Spawns 6, 4 or 2 effect sprites by size, scattered over a square 30, 20 or 10 units across
     * centred on the entity.
     */
    public static final void spawnBurst(final Sprite entity, final int size) {
        final int x = MathUtil.fromFixed(entity.x);
        final int y = MathUtil.fromFixed(entity.y);
        int count;
        int spread;
        switch (size) {
            case 0:
            case 1:
                count = 6;
                spread = 30;
                break;
            case 2:
                count = 4;
                spread = 20;
                break;
            default:
                count = 2;
                spread = 10;
                break;
        }
        // Each piece gets its index times 2 as a parameter, as in explodeCluster.
        for (int i = 0; i < count; i++) {
            Sprite.spawn((short) 42, x + (Math.abs(GameEngine.random.nextInt()) % spread - (spread >> 1)),
                    y + (Math.abs(GameEngine.random.nextInt()) % spread - (spread >> 1)), Assets.poolGroups[5], (short) 3, entity.owner)
                    .setParams(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    /**
     * Phase 0 marks every pod available and resets. Phase 1 runs the cycle: a random delay, then a
     * random available pod goes active; with none left, POD_RETRY_DELAY runs and then bit 0x100 is
     * set. Phase 2 marks pod id taken.
     */
    public static final void updatePickups(final int phase, final int id) {
        if (phase == 0) {
            // Indices match podIds, and each pickup starts available.
            GameEngine.podAvailable = new boolean[GameEngine.podIds.length];
            for (int i = 0; i < GameEngine.podIds.length; ++i) {
                GameEngine.podAvailable[i] = true;
            }
            GameEngine.podState = 0;
            GameEngine.activePodId = -1;
        }
        if (phase == 1) {
            switch (GameEngine.podState) {
                case 0: {
                    // The bounds are 300 and 100 frames at frameScale one.
                    final int maxDelay = MathUtil.fromFixed(MathUtil.fixedDiv(GameEngine.POD_MAX_DELAY, GameEngine.frameScale));
                    final int minDelay = MathUtil.fromFixed(MathUtil.fixedDiv(GameEngine.POD_MIN_DELAY, GameEngine.frameScale));
                    // Math.abs of a remainder is below the divisor, so the delay falls in
                    // [minDelay, maxDelay). A higher frameScale shortens both bounds.
                    GameEngine.podTimer = Math.abs(GameEngine.random.nextInt() % (maxDelay - minDelay)) + minDelay;
                    GameEngine.podState = 1;
                    GameEngine.showCompass = false;
                    GameEngine.compassHasTarget = false;
                    break;
                }
                case 1: {
                    --GameEngine.podTimer;
                    // The timer must reach exactly 0, so it has to start above 0.
                    if (GameEngine.podTimer == 0) {
                        int available = 0;
                        for (int i = 0; i < GameEngine.podAvailable.length; ++i) {
                            if (GameEngine.podAvailable[i]) {
                                ++available;
                            }
                        }
                        if (available > 0) {
                            // Pick a random one among the pickups still available
                            int remaining = Math.abs(GameEngine.random.nextInt() % available) + 1;
                            // remaining is 1..available. The walk stops just past the remaining-th
                            // available slot: with slots 0, 2 and 3 available and remaining 2, it
                            // stops at index 2.
                            int index = 0;
                            while (remaining > 0) {
                                if (GameEngine.podAvailable[index]) {
                                    --remaining;
                                }
                                ++index;
                            }
                            --index;
                            GameEngine.activePodId = GameEngine.podIds[index];
                            final Sprite pickup = Sprite.find((short) GameEngine.activePodId);
                            Assets.setByte(pickup.anims[0], 0, (byte) 10);
                            final int dx = Math.abs(GameEngine.player.x - pickup.x);
                            final int dy = Math.abs(GameEngine.player.y - pickup.y);
                            // Angle and straight-line distance to the pod from the absolute
                            // offsets: dx over sin of the angle, or dy when the angle is 175 or
                            // more.
                            final int angle = MathUtil.angleTo(dx, dy);
                            final int sine = MathUtil.sin(angle);
                            int distance;
                            if (angle < 175) {
                                distance = MathUtil.fromFixed(MathUtil.fixedDiv(dx, sine));
                            }
                            else {
                                distance = MathUtil.fromFixed(dy);
                            }
                            // Three quarters of that distance is stored: 100 gives 75.
                            Assets.setShort(pickup.anims[0], 1, (short) ((distance >> 2) * 3));
                            GameEngine.compassTargetX = pickup.x;
                            GameEngine.compassTargetY = pickup.y;
                            GameEngine.showCompass = true;
                            GameEngine.compassHasTarget = true;
                            GameEngine.podState = 2;
                            break;
                        }
                        // With no pods left, state 3 counts POD_RETRY_DELAY.
                        GameEngine.podState = 3;
                        GameEngine.podTimer = MathUtil.fromFixed(MathUtil.fixedDiv(GameEngine.POD_RETRY_DELAY, GameEngine.frameScale));
                    }
                    break;
                }
                case 3: {
                    // At 0 it sets bit 0x100 on every call while state 3 lasts.
                    if (GameEngine.podTimer == 0) {
                        GameEngine.stateFlags |= 0x100;
                        break;
                    }
                    --GameEngine.podTimer;
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            boolean found = false;
            int i = 0;
            // Phase 2 marks the taken pod. If it was the active one, the cycle restarts from state
            // 0.
            while (!found && i < GameEngine.podIds.length) {
                if (GameEngine.podIds[i] == id) {
                    GameEngine.podAvailable[i] = false;
                    if (id == GameEngine.activePodId) {
                        GameEngine.podState = 0;
                    }
                    found = true;
                    continue;
                }
                ++i;
            }
        }
    }
    
    public static final void updateCountdown(final int phase) {
        // Time left excludes suspended and paused time. With a 120000 ms limit, 50000 ms since
        // start and 5000 ms paused, 75000 ms remain. This is worked out before phase 0 resets
        // levelTime.
        final int remaining = (int)(GameEngine.levelTime - (System.currentTimeMillis() - GameEngine.levelStartTime - GameEngine.pauseSessionTime - GameEngine.pausedTotal));
        // Phase 0 resets: three chances, a 120 s limit, and zones 2..9 switched off.
        if (phase == 0) {
            GameEngine.chancesLeft = 3;
            GameEngine.sequenceState = 0;
            GameEngine.levelTime = 120000L;
            for (int i = 2; i <= 9; ++i) {
                Config.zoneEnabled[0][i] = 0;
                Config.zoneProgress[0][i] = 0;
            }
        }
        if (phase == 1) {
            // Sequence: 0 waits for the last 20 s, 1 checks the player near points 2 and 3, 2..7
            // play the capture and restart the clock, 8..11 are the timeout path that ends in a
            // stage restart, and 12..13 end at the result screen once the chances are spent.
            switch (GameEngine.sequenceState) {
                case 0: {
                    // Under 20 s, a pausing message 89 shows and zones 2..9 turn on.
                    if (remaining < 20000) {
                        markMessageQueued();
                        showMessage(89, 1);
                        GameEngine.sequenceState = 1;
                        for (int i = 2; i <= 9; ++i) {
                            Config.zoneEnabled[0][i] = 1;
                        }
                    }
                    break;
                }
                case 1: {
                    // Squared distances from the player to points 2 and 3
                    Config.loadPoint(2);
                    final int dx1 = Config.pointX - MathUtil.fromFixed(GameEngine.player.x);
                    final int dy1 = Config.pointY - MathUtil.fromFixed(GameEngine.player.y);
                    // Squared pixel distances, compared with 300 (about 17 px).
                    final int distance1 = dx1 * dx1 + dy1 * dy1;
                    Config.loadPoint(3);
                    final int dx2 = Config.pointX - MathUtil.fromFixed(GameEngine.player.x);
                    final int dy2 = Config.pointY - MathUtil.fromFixed(GameEngine.player.y);
                    final int distance2 = dx2 * dx2 + dy2 * dy2;
                    // Away from both points, state 1 waits. Time running out then leads to the
                    // timeout path in state 8.
                    if (distance1 >= 300 && distance2 >= 300) {
                        if (remaining <= 0) {
                            showMessage(90, 0);
                            GameEngine.sequenceTime = System.currentTimeMillis() + 2000L;
                            GameEngine.sequenceState = 8;
                            for (int i = 2; i <= 9; ++i) {
                                Config.zoneEnabled[0][i] = 0;
                                Config.zoneProgress[0][i] = 0;
                            }
                        }
                        break;
                    }
                    // Coming within about 17 px of either point ends the countdown early with the
                    // capture sequence.
                    showMessage(90, 0);
                    GameEngine.sequenceTime = System.currentTimeMillis() + 2000L;
                    // 0x50000 sets both 0x10000, which freezes tick, and 0x40000, which blocks
                    // contact.
                    GameEngine.playerCaught = true;
                    GameEngine.stateFlags |= 0x50000;
                    GameEngine.sequenceState = 2;
                    // The targeting sprites steer toward the point (0, 0).
                    setTarget((byte) 2, (short) 0, 0, 0);
                    for (int i = 2; i <= 9; ++i) {
                        Config.zoneEnabled[0][i] = 0;
                        Config.zoneProgress[0][i] = 0;
                    }
                    break;
                }
                case 2: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    // After 2 s the screen fades to cover the scene change.
                    GameEngine.startFade();
                    GameEngine.sequenceState = 3;
                    break;
                }
                case 3: {
                    if (!GameEngine.fadeFull) {
                        break;
                    }
                    // Fully covered: the effect starts, scrolling stops, the timer hides, sprites
                    // 27, 9, 13 and 40 are removed and layers 40..52 hidden.
                    Config.startEffect((byte) 4, (byte) 1);
                    Config.scrolling = false;
                    GameEngine.sequenceState = 4;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 4000L;
                    GameEngine.showTimer = false;
                    Sprite.remove((short) 27);
                    Sprite.remove((short) 9);
                    Sprite.remove((short) 13);
                    Sprite.remove((short) 40);
                    for (int i = 40; i <= 52; ++i) {
                        Config.hideLayer(i);
                    }
                    break;
                }
                case 4: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    // After 4 s a second fade covers the return.
                    GameEngine.startFade();
                    GameEngine.sequenceState = 5;
                    break;
                }
                case 5: {
                    if (!GameEngine.fadeFull) {
                        break;
                    }
                    // Covered again: the effect ends, scrolling resumes, the player is freed, one
                    // chance is spent and the targeting goes back to sprite 1.
                    Config.stopEffect((byte) 4, (byte) 1);
                    Config.scrolling = true;
                    GameEngine.playerCaught = false;
                    --GameEngine.chancesLeft;
                    setTarget((byte) 1, (short) 1, 0, 0);
                    GameEngine.stateFlags &= ~0x50000;
                    // With chances left, the layers come back for another round in state 6.
                    // Otherwise the sequence moves on to state 12.
                    if (GameEngine.chancesLeft > 0) {
                        for (int i = 40; i <= 52; ++i) {
                            Config.showLayer(i);
                        }
                        GameEngine.sequenceState = 6;
                        break;
                    }
                    GameEngine.sequenceState = 12;
                    break;
                }

                case 6: {
                    // State 6 waits for the fade to clear.
                    if (GameEngine.fadeActive) {
                        break;
                    }
                    showMessage(91, 1);
                    GameEngine.sequenceState = 7;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 3000L;
                    // The clock restarts at 120 s with the pause totals cleared.
                    GameEngine.levelTime = 120000L;
                    GameEngine.levelStartTime = System.currentTimeMillis();
                    GameEngine.pausedTotal = 0L;
                    GameEngine.showTimer = true;
                    // The same nudge applyPendingFlags uses, so the bar shows the refill even from
                    // full.
                    if (GameEngine.player.energy == 600 && GameEngine.lastEnergy == 600) {
                        GameEngine.lastEnergy = 599;
                    }
                    GameEngine.player.energy = 600;
                    break;
                }
                case 7: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    showMessage(92, 1);
                    GameEngine.sequenceState = 0;
                    break;
                }
                // Timeout path: after 2 s a fade covers the scene.
                case 8: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    GameEngine.startFade();
                    GameEngine.sequenceState = 9;
                    break;
                }
                case 9: {
                    if (!GameEngine.fadeFull) {
                        break;
                    }
                    Config.startEffect((byte) 4, (byte) 1);
                    Config.scrolling = false;
                    GameEngine.sequenceState = 10;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 3000L;
                    GameEngine.showTimer = false;
                    // Bit 0x20000 hides every follower through updateFlags.
                    GameEngine.stateFlags |= 0x20000;
                    break;
                }
                case 10: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    showMessage(93, 0);
                    GameEngine.sequenceTime = System.currentTimeMillis() + 4000L;
                    GameEngine.sequenceState = 11;
                    break;
                }
                case 11: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    // After message 93 and 4 s, the stage restarts through state 12.
                    setMode(12, -1, true);
                    break;
                }
                case 12: {
                    if (GameEngine.fadeActive) {
                        break;
                    }
                    // Final path: once the fade clears, message 94 shows for 5 s before the result
                    // screen.
                    showMessage(94, 0);
                    GameEngine.sequenceState = 13;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 5000L;
                    break;
                }
                case 13: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    setMode(9, 9, false);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Phase 0 resets the shower and sets fleet energy to 800. Each call then spawns an object
     * every rockInterval frames while more than 8 s remain, and sets bit 0x100 when time runs out
     * unless bit 0x8000 is already set.
     */
    public static final void updateRockShower(final int phase) {
        final int remaining = (int)(GameEngine.levelTime - (System.currentTimeMillis() - GameEngine.levelStartTime - GameEngine.pauseSessionTime - GameEngine.pausedTotal));
        final int longInterval = MathUtil.fixedDiv(MathUtil.toFixed(60), GameEngine.frameScale);
        // At frameScale one the interval runs from 60 frames down toward 30. With 60 s of the 120
        // left it is (60 - 30) x 0.5 + 30 = 45.
        final int shortInterval = MathUtil.fixedDiv(MathUtil.toFixed(30), GameEngine.frameScale);
        if (phase == 0) {
            // The first interval is the long one.
            GameEngine.rockInterval = MathUtil.fromFixed(longInterval);
            GameEngine.warningLevel = 0;
            GameEngine.lastHitFrame = GameEngine.frameCounter;
            GameEngine.bonusDropped = false;
            // Fleet energy starts full at 800, the maximum that the warnings in updateTarget
            // measure against.
            GameEngine.shownFleetEnergy = 800;
            GameEngine.lastFleetEnergy = 800;
            GameEngine.fleetEnergy = 800;
            GameEngine.maxFleetEnergy = 800;
        }
        // rockInterval must be non-zero before the first call past phase 0. Nothing spawns in the
        // last 8 seconds.
        if (GameEngine.frameCounter % GameEngine.rockInterval == 0 && remaining > 8000) {
            final int viewX = MathUtil.fromFixed(Config.viewX[Config.currentTrack]);
            final int viewY = MathUtil.fromFixed(Config.viewY[Config.currentTrack]);
            // Angle 130..229, so objects head downward with some sideways drift.
            final int angle = Math.abs(GameEngine.random.nextInt()) % 100 + 130;
            final int speed = MathUtil.fixedFromDecimal(12, 1);
            final int speedX = MathUtil.fixedMul(MathUtil.sin(angle), speed);
            // The cosine is negated so a positive cosine moves the entity up, since y grows downward.
            final int speedY = -MathUtil.fixedMul(MathUtil.cos(angle), speed);
            // Spawned 20 px above the view at a random x, with velocity components and a random
            // 0..4 variant.
            Sprite.spawn((short) 69, viewX + Math.abs(GameEngine.random.nextInt() % 168), viewY - 20, Assets.poolGroups[4], (short) 3, (short) -1)
                    .setParams(0, (short) 173, (short) (Math.abs(GameEngine.random.nextInt()) % 5), (short) speedX, (short) speedY, (short) 0,
                    (short) 0);
            // The interval shrinks from the long one towards the short one as time runs out
            GameEngine.rockInterval = MathUtil.fromFixed(MathUtil.fixedMul(longInterval - shortInterval, MathUtil.fixedDiv(MathUtil.toFixed(remaining), MathUtil.toFixed(120000))) + shortInterval);
        }
        // The timeout ends the stage only if fleet energy has not already reached 0.
        if (remaining <= 0 && (GameEngine.stateFlags & 0x8000) == 0x0) {
            GameEngine.stateFlags |= 0x100;
        }
    }
    
    /**
     * Phase 0 runs each frame: once the entity passes the view bottom, at most once per 20 frames,
     * it shakes the view and takes fleet energy by size; it then sets flag 2 on every phase 0
     * call. Phase 1 handles destruction: a burst, a drop and debris.
     */
    public static final void updateTarget(final Sprite entity, final int phase, final int size) {
        if (phase == 0) {
            // The bottom of the view in world pixels.
            final int limit = MathUtil.fromFixed(Config.viewY[Config.currentTrack]) + 216;
            if (MathUtil.fromFixed(entity.y) > limit && GameEngine.frameCounter - GameEngine.lastHitFrame > 20) {
                GameView.shake = 30;
                GameEngine.lastHitFrame = GameEngine.frameCounter;
                // Larger sizes take less: 150, 100, 75, then 50 for sizes 3 and 4.
                switch (size) {
                    case 0: {
                        GameEngine.fleetEnergy -= 150;
                        break;
                    }
                    case 1: {
                        GameEngine.fleetEnergy -= 100;
                        break;
                    }
                    case 2: {
                        GameEngine.fleetEnergy -= 75;
                        break;
                    }
                    case 3:
                    case 4: {
                        GameEngine.fleetEnergy -= 50;
                        break;
                    }
                    default:
                        break;
                }
                // Fleet energy never goes below 0.
                if (GameEngine.fleetEnergy < 0) {
                    GameEngine.fleetEnergy = 0;
                }
                // bonusCount 1 shows message 46 once, then is cleared.
                if (GameEngine.bonusCount == 1) {
                    showMessage(46, 1);
                    GameEngine.bonusCount = 0;
                }
                // Each warning fires once per phase 0 reset, because warningLevel only rises. One
                // hit can pass both thresholds. Against the 800 set in updateRockShower, a drop
                // from 450 to 150 moves to level 1 with no message 105 (150 is under 200), then
                // shows message 106 below.
                if (GameEngine.warningLevel == 0 && GameEngine.fleetEnergy < GameEngine.maxFleetEnergy >> 1) {
                    if (GameEngine.fleetEnergy >= GameEngine.maxFleetEnergy >> 2) {
                        showMessage(105, 2);
                    }
                    GameEngine.warningLevel = 1;
                }
                // The second threshold is a quarter of maxFleetEnergy, 200 for 800. Message 106 is
                // skipped when fleetEnergy has hit 0, since that case raises 0x8000 instead.
                if (GameEngine.warningLevel == 1 && GameEngine.fleetEnergy < GameEngine.maxFleetEnergy >> 2) {
                    if (GameEngine.fleetEnergy >= 1) {
                        showMessage(106, 2);
                    }
                    GameEngine.warningLevel = 2;
                }
                // 0x8000 marks energy at zero. updateRockShower checks this bit.
                if (GameEngine.fleetEnergy == 0) {
                    GameEngine.stateFlags |= 0x8000;
                }
            }
            // Flag 2 is set on every phase 0 call, whether or not a hit happened.
            entity.flags |= 2;
            return;
        }
        if (phase == 1) {
            spawnBurst(entity, size);
            // Once under 60 s remain, the first destroyed entity drops a double-gun pickup. Every
            // other one rolls a normal drop.
            if ((int)(GameEngine.levelTime - (System.currentTimeMillis() - GameEngine.levelStartTime - GameEngine.pauseSessionTime - GameEngine.pausedTotal)) < 60000 && !GameEngine.bonusDropped) {
                spawnPickup(entity.x, entity.y, (short) 105, (short) 3, 32);
                GameEngine.bonusDropped = true;
            }
            else {
                rollSpawn(entity.x, entity.y);
            }
            // Sizes 0 and 1 also throw 1 to 3 smaller pieces.
            if (size == 0 || size == 1) {
                for (int count = Math.abs(GameEngine.random.nextInt()) % 3 + 1, i = 0; i < count; ++i) {
                    final int angle = Math.abs(GameEngine.random.nextInt()) % 100 + 130;
                    final int speed = MathUtil.fixedFromDecimal(12, 1);
                    // Unlike updateRockShower, this passes the raw angle and speed to setParams rather
                    // than velocity components.
                    Sprite.spawn((short) 69, MathUtil.fromFixed(entity.x), MathUtil.fromFixed(entity.y), Assets.poolGroups[4], (short) 3, entity.owner)
                            .setParams(0, (short) 173, (short) (Math.abs(GameEngine.random.nextInt()) % 2 + 3), (short) angle, (short) speed,
                            (short) 0, (short) 0);
                }
            }
        }
    }
    
    public static final void focusMarkedEntities(final int mode) {
        boolean found = false;
        short id = 9;
        // setTarget is called for each marked id from 9 to 16, in order.
        while (id <= 16) {
            final Sprite entity = Sprite.find(id);
            if (entity != null && (entity.flags & 0x4) != 0x0) {
                setTarget((byte) 1, id, 0, 0);
                found = true;
            }
            ++id;
        }
        // With no marked entity, the target falls back to sprite 1.
        if (!found) {
            setTarget((byte) 1, (short) 1, 0, 0);
        }
    }
    
    /**
     * Kind 1 gives one heavy shot. Kind 2 slows the scroll to 95%, so 4.0 becomes 3.8. Other kinds
     * do nothing.
     */
    public static final void applyModifier(final int kind) {
        switch (kind) {
            case 0: {
                return;
            }
            case 1: {
                GameEngine.heavyShotsLeft = 1;
                return;
            }
            case 2: {
                GameEngine.autoScrollSpeed *= 95;
                GameEngine.autoScrollSpeed /= 100;
                break;
            }
            default:
                break;
        }
    }

    public static final void updatePointer() {
        final Sprite entity = Sprite.find((short) 29);
        // The compass follows sprite 29 while it exists with a non-zero status, and turns off
        // otherwise.
        if (entity != null && entity.status != 0) {
            GameEngine.compassTargetX = entity.x;
            GameEngine.compassTargetY = entity.y;
            GameEngine.showCompass = true;
            GameEngine.compassHasTarget = true;
            return;
        }
        GameEngine.showCompass = false;
        GameEngine.compassHasTarget = false;
    }


    /**
     * The same zone reset that updateCountdown performs at phase 0 and on its way out.
     */
    public static final void clearZones() {
        for (int i = 2; i <= 9; ++i) {
            Config.zoneEnabled[0][i] = 0;
            Config.zoneProgress[0][i] = 0;
        }
    }

    /**
     * Starts a cover-then-uncover fade: drawFade raises fadeLevel to 100, sets fadeFull, then
     * lowers it to 0 and clears fadeActive. Stage scripts wait on fadeFull to change the scene
     * while it is covered.
     */
    public static final void startFade() {
        GameEngine.fadeLevel = 0;
        GameEngine.fadeFull = false;
        GameEngine.fadeActive = true;
    }

    public static final void drawFade(final Graphics graphics) {
        if (GameEngine.fadeActive) {
            // At frameScale 1 the level moves 10 per frame, so it takes 10 frames to cover and 10
            // more to uncover.
            final int step = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(10), GameEngine.frameScale));
            // The sizes come from the level before this frame's step.
            final int halfWidth = 126 * GameEngine.fadeLevel / 100;
            final int halfHeight = 162 * GameEngine.fadeLevel / 100;
            final int width = 252 * GameEngine.fadeLevel / 100;
            final int height = 324 * GameEngine.fadeLevel / 100;
            // After the peak the level falls, and the fade ends once it reaches 0.
            if (GameEngine.fadeFull) {
                GameEngine.fadeLevel -= step;
                if (GameEngine.fadeLevel <= 0) {
                    GameEngine.fadeActive = false;
                    return;
                }
            }
            else {
                GameEngine.fadeLevel += step;
                if (GameEngine.fadeLevel >= 100) {
                    GameEngine.fadeLevel = 100;
                    GameEngine.fadeFull = true;
                }
            }
            GameView.clipToBuffer(graphics);
            // Five nested ellipses around (84, 108), pale grey outside and white inside. At level
            // 100 the outer one is 252x324, larger than the view.
            for (int i = 5; i >= 1; --i) {
                // Ring i = 5 gets shade 204 and ring 1 gets 255.
                final int shade = 192 + 63 * (6 - i) / 5;
                graphics.setColor(shade, shade, shade);
                graphics.fillArc(84 - halfWidth * i / 5, 108 - halfHeight * i / 5, width * i / 5, height * i / 5, 0, 360);
            }
        }
    }
    
    /**
     * Eases toward a goal by 1/divisor of the gap each call. Once both gaps fall under 5120, a new
     * random goal is picked on a circle of radius around home. divisor must be non-zero.
     */
    public static final void moveEntity(final Sprite entity, final int phase, final int divisor, final int radius) {
        if (phase == 0) {
            // Phase 0 makes the current position both home and goal.
            entity.goalX = entity.homeX = entity.x;
            entity.goalY = entity.homeY = entity.y;
        }
        final int dx = entity.goalX - entity.x;
        // The gap is cut by a fixed fraction each call, so motion slows as the goal nears.
        entity.x += dx / divisor;
        final int dy = entity.goalY - entity.y;
        entity.y += dy / divisor;
        if (dx < 5120 && dy < 5120) {
            // Pick a new goal on a circle around the home position
            final int angle = Math.abs(GameEngine.random.nextInt()) % 360;
            // sin for x and -cos for y, matching the other angle code.
            entity.goalX = entity.homeX + MathUtil.sin(angle) * radius;
            entity.goalY = entity.homeY - MathUtil.cos(angle) * radius;
        }
    }
    
    /**
     * Shield outline: two ellipses one pixel apart, scaled by shieldSize in percent. Style 1 reads
     * its offsets per frame from bubbleOffsets pairs (frame 3 reads entries 6 and 7); other styles
     * use 13, 18 and width 26.
     */
    public static final void drawBubble(final Graphics graphics, final int x, final int y, final byte frame) {
        final byte offsetX;
        final byte offsetY;
        final int width;
        switch (GameEngine.controlStyle) {
            case 1: {
                offsetX = GameEngine.bubbleOffsets[frame << 1];
                offsetY = GameEngine.bubbleOffsets[(frame << 1) + 1];
                width = 40;
                break;
            }
            default: {
                offsetX = 13;
                offsetY = 18;
                width = 26;
                break;
            }
        }
        // shieldSize is a percentage. At 50, style 0 is drawn 13 wide and 20 high.
        final int scaledOffsetX = offsetX * GameEngine.shieldSize / 100;
        final int scaledOffsetY = offsetY * GameEngine.shieldSize / 100;
        final int scaledWidth = width * GameEngine.shieldSize / 100;
        final int scaledHeight = 40 * GameEngine.shieldSize / 100;
        GameView.clipToBuffer(graphics);
        // The outline is blue with red and green at bubbleShade, so it pulses between light blue
        // and white.
        graphics.setColor(GameEngine.bubbleShade, GameEngine.bubbleShade, 255);
        graphics.drawArc(x - scaledOffsetX, y - scaledOffsetY, scaledWidth, scaledHeight, 0, 360);
        graphics.drawArc(x - (scaledOffsetX - 1), y - (scaledOffsetY - 1), scaledWidth - 2, scaledHeight - 2, 0, 360);
        // The shade moves 10 per draw between 128 and 255, turning at each end.
        if (GameEngine.bubbleBrightening) {
            GameEngine.bubbleShade += 10;
            if (GameEngine.bubbleShade > 255) {
                GameEngine.bubbleShade = 255;
                GameEngine.bubbleBrightening = false;
            }
        }
        else {
            GameEngine.bubbleShade -= 10;
            if (GameEngine.bubbleShade < 128) {
                GameEngine.bubbleShade = 128;
                GameEngine.bubbleBrightening = true;
            }
        }
    }
    
    /**
     * Starts a puff on the entity: drawPuff grows it to 100, then shrinks it, and clears flag
     * 0x200 when done.
     */
    public static final void startPuff(final Sprite entity) {
        GameEngine.puffSize = 0;
        GameEngine.puffShrinking = false;
        entity.flags |= 0x200;
    }
    
    public static final void drawPuff(final Graphics graphics, final Sprite entity, final int x, final int y) {
        final int step = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.toFixed(10), GameEngine.frameScale));
        // At full size the puff is 100 px wide and 40 high; puffSize 50 gives 50x20.
        final int halfWidth = 30 * GameEngine.puffSize / 60;
        final int halfHeight = 20 * GameEngine.puffSize / 100;
        final int width = 60 * GameEngine.puffSize / 60;
        final int height = 40 * GameEngine.puffSize / 100;
        // Sizes grow 10 per frame at frameScale one, so growing and shrinking take about 10 frames
        // each.
        if (GameEngine.puffShrinking) {
            GameEngine.puffSize -= step;
            if (GameEngine.puffSize <= 0) {
                entity.flags &= ~0x200;
                return;
            }
        }
        else {
            GameEngine.puffSize += step;
            if (GameEngine.puffSize >= 100) {
                GameEngine.puffSize = 100;
                GameEngine.puffShrinking = true;
            }
        }
        GameView.clipToBuffer(graphics);
        for (int i = 5; i >= 1; --i) {
            final int shade = 192 + 63 * (6 - i) / 5;
            graphics.setColor(shade, shade, shade);
            graphics.fillArc(x - halfWidth * i / 5, y - halfHeight * i / 5, width * i / 5, height * i / 5, 0, 360);
        }
    }
    
    /**
     * homeX is the stage and homeY the size. Stage 0 grows a cross by 2 per frame until past 10.
     * Stage 1 opens a square to 7 with ticks on each side.
     */
    public static final void drawReticle(final Graphics graphics, final Sprite entity, final int x, final int y) {
        GameView.clipToBuffer(graphics);
        // Stages other than 0 and 1 draw nothing.
        switch (entity.homeX) {
            case 0: {
                // Growing cross, drawn three pixels thick
                for (int i = -1; i <= 1; ++i) {
                    if (i == 0) {
                        graphics.setColor(255, 0, 0);
                    }
                    else {
                        graphics.setColor(0, 0, 0);
                    }
                    graphics.drawLine(x + i, y - entity.homeY, x + i, y + entity.homeY);
                    graphics.drawLine(x - entity.homeY, y + i, x + entity.homeY, y + i);
                }
                // Past 10 the cross gives way to the square, which restarts at size 0.
                entity.homeY += 2;
                if (entity.homeY > 10) {
                    entity.homeX = 1;
                    entity.homeY = 0;
                    break;
                }
                break;
            }
            case 1: {
                // Opening square with ticks on each side
                graphics.setColor(255, 0, 0);
                // A red square with a black outline one pixel outside it.
                graphics.drawRect(x - entity.homeY, y - entity.homeY, entity.homeY << 1, entity.homeY << 1);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(x - entity.homeY - 1, y - entity.homeY - 1, (entity.homeY << 1) + 2, (entity.homeY << 1) + 2);
                for (int j = -1; j <= 1; ++j) {
                    if (j == 0) {
                        graphics.setColor(255, 0, 0);
                    }
                    else {
                        graphics.setColor(0, 0, 0);
                    }
                    graphics.drawLine(x + j, y - 10 - entity.homeY, x + j, y - entity.homeY - 1);
                    graphics.drawLine(x + j, y + entity.homeY + 1, x + j, y + 10 + entity.homeY);
                    graphics.drawLine(x - 10 - entity.homeY, y + j, x - entity.homeY - 1, y + j);
                    graphics.drawLine(x + entity.homeY + 1, y + j, x + 10 + entity.homeY, y + j);
                }
                // The square stops opening at 7 and stays drawn at that size.
                ++entity.homeY;
                if (entity.homeY > 7) {
                    entity.homeY = 7;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Sets the HUD features, timers, target tracks and bonusCount for the stage, loads the icons
     * they need, names the stage and starts a transition.
     */
    public static final void resetStage() {
        // Stages with a compass or arrows set needArrows, so arrows.png is loaded once below.
        boolean needArrows = false;
        targetSearchEnabled = false;
        showCounter = false;
        showTimer = false;
        showCompass = false;
        showFleetBar = false;
        fadeActive = false;
        playerCaught = false;
        // Cleared for every stage; levels 4 and 13 set 16.
        Config.timerBonus = 0;
        // bonusCount is reused per stage: a kill countdown for some levels and a success marker
        // (1) for the timed track levels, which unlockStage reads.
        switch (level) {
        case 1:
            // Level 1 starts a countdown of 90 for tickCountdown.
            bonusCount = 90;
            break;

        case 2:
            // Level 2: one track from supplyPodIds for the counter and compass, with a 120 s
            // limit.
            allocTracks(1);
            initTrack(supplyPodIds, (short) 51, 0);
            levelTime = 120000L;
            targetSearchEnabled = true;
            showCounter = true;
            showTimer = true;
            showCompass = true;
            needArrows = true;
            bonusCount = 0;
            counterIcon = MathUtil.loadImage("supplies.png", 0);
            break;

        case 4:
            initDebris();
            // falls through
        case 19:
            allocTracks(1);
            initTrack(civilianShipIds, (short) 53, 0);
            // Level 4 runs 90 s with a timer bonus; level 19 runs 120 s.
            if (level == 4) {
                levelTime = 90000L; // 1.5 minutes
                Config.timerBonus = 16;
            } else {
                levelTime = 120000L; // 2 minutes
            }
            targetSearchEnabled = true;
            showCounter = true;
            showTimer = true;
            showCompass = true;
            needArrows = true;
            bonusCount = 0;
            counterIcon = MathUtil.loadImage("civilianShipIcon.png", 0);
            break;

        case 5:
        case 12:
            // These stages only show the fleet bar.
            showFleetBar = true;
            break;

        case 6:
            allocTracks(2);
            // Level 6 uses two tracks: track 0 from cargoPodIds for the counter and compass, track
            // 1 from bonusPodIds for the count in the goals text.
            initTrack(cargoPodIds, (short) 51, 0);
            initTrack(bonusPodIds, (short) 64, 1);
            levelTime = 180000L;
            targetSearchEnabled = true;
            showCounter = true;
            showTimer = true;
            showCompass = true;
            needArrows = true;
            bonusCount = 0;
            counterIcon = MathUtil.loadImage("supplies.png", 0);
            break;

        case 7:
            needArrows = true;
            // Level 7 starts with bonusCount 1, so unlockStage's always-unlocked case does not
            // depend on it.
            bonusCount = 1;
            break;

        case 8:
            showTimer = true;
            // Countdown stages start at the count to clear: 50 here, then 17, 31, 17, 40, 9 and 19
            // below.
            bonusCount = 50;
            break;

        case 9:
            levelTime = 180000L;
            showTimer = true;
            bonusCount = 17;
            break;

        case 11:
            levelTime = 120000L;
            bonusCount = 1;
            showFleetBar = true;
            break;

        case 13:
            initDebris();
            allocTracks(1);
            initTrack(driftingFighterIds, (short) 75, 0);
            levelTime = 90000L;
            showTimer = true;
            targetSearchEnabled = true;
            showCompass = true;
            needArrows = true;
            showCounter = true;
            counterIcon = MathUtil.loadImage("npcViperIcon.png", 0);
            Config.timerBonus = 16;
            break;

        case 14:
            // Level 14 is timed on step 0; its later step shows the fleet bar.
            if (stepCounter == 0) {
                levelTime = 180000L;
                showTimer = true;
                bonusCount = 1;
                needArrows = true;
            } else {
                showFleetBar = true;
            }
            break;

        case 15:
            levelTime = 180000L;
            showTimer = true;
            bonusCount = 31;
            break;

        case 16:
            levelTime = 120000L;
            showTimer = true;
            bonusCount = 17;
            break;

        case 17:
            bonusCount = 40;
            break;

        case 18:
            // Level 18 turns on the spark layer.
            initSparks();
            break;

        case 20:
            showFleetBar = true;
            bonusCount = 9;
            break;

        case 22:
            bonusCount = 19;
            break;

        case 0:
        case 3:
        case 10:
        case 21:
        default:
            break;
        }
        // Shared images are loaded only when a stage needs them and is missing them.
        if (needArrows && compassImage == null) {
            compassImage = MathUtil.loadImage("arrows.png", 0);
        }
        if (showFleetBar && fleetBarImage == null) {
            fleetBarImage = MathUtil.loadImage("fleetBar.png", 0);
        }
        // The same naming rule as showScreen's loading screen.
        if (level == 0) {
            levelName = MathUtil.strings[31];
        } else if (isBonusStage(level)) {
            levelName = (new StringBuffer()).append(MathUtil.strings[32]).append(level - 20).toString();
            // Bonus stages set bit 0x200000, which changes muzzle offsets, player frame, the
            // message icon and shot placement.
            stateFlags |= 0x200000;
        } else {
            levelName = (new StringBuffer()).append(MathUtil.strings[30]).append(level).toString();
        }
        // Enemy shot counts start at 0 for each stage.
        turretShotCount = 0;
        aimedShotCount = 0;
        ringShotCount = 0;
        // A random transition, 0 to 3.
        GameView.startTransition((byte) Math.abs(random.nextInt() % 4));
    }

    /**
     * Builds the goals text: string 207 plus goal string 209 + level, a count for some levels,
     * then string 208 with string 233 + level and a level-specific suffix.
     */
    public static final void buildStageText() {
        int textIndex = 209 + level;
        boolean showAlert = true;
        // Level 14's second step uses goal string 232 and leaves out the second part.
        if (level == 14 && stepCounter == 1) {
            textIndex = 232;
            showAlert = false;
        }
        statusText = null;
        // The old text is dropped before the new one is built.
        statusText = (new StringBuffer()).append(MathUtil.strings[207]).append(MathUtil.strings[textIndex]).toString();
        switch (level) {
        case 9:
        case 15:
        case 16:
        case 22:
            // Drops the goal text's last character, then appends the remaining count with string
            // 44 in brackets, and a ||.
            statusText = statusText.substring(0, statusText.length() - 1);
            statusText = (new StringBuffer()).append(statusText).append("(").append(String.valueOf(bonusCount)).append(MathUtil.strings[44])
                    .append(")||").toString();
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        default:
            break;
        }
        if (showAlert) {
            // The second part also loses its last character before any suffix.
            statusText = (new StringBuffer()).append(statusText).append(MathUtil.strings[208]).append(MathUtil.strings[233 + level]).toString();
            statusText = statusText.substring(0, statusText.length() - 1);
            switch (level) {
            case 1:
            case 8:
            case 17:
                // Countdown levels show what is left, or string 258 once the count reaches 0.
                if (bonusCount != 0) {
                    statusText = (new StringBuffer()).append(statusText).append("(").append(String.valueOf(bonusCount)).append(MathUtil.strings[44])
                            .append(")").toString();
                } else {
                    statusText = (new StringBuffer()).append(statusText).append("(").append(MathUtil.strings[258]).append(")").toString();
                }
                break;

            case 0:
            case 12:
            case 13:
            case 18:
            case 21:
            default:
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 15:
            case 16:
            case 19:
                // Once bit 0x200 is set by a timeout, string 45 is added.
                if ((stateFlags & 0x200) != 0) {
                    statusText = (new StringBuffer()).append(statusText).append(MathUtil.strings[45]).toString();
                }
                break;

            case 6:
                // Level 6 shows how many track 1 entries are left.
                statusText = (new StringBuffer()).append(statusText).append("(").append(String.valueOf(trackLength[1] - trackReachedCount[1])).append(
                        MathUtil.strings[44]).append(")").toString();
                break;

            case 11:
                // Level 11 adds string 45 once its bonusCount is 0.
                if (bonusCount == 0) {
                    statusText = (new StringBuffer()).append(statusText).append(MathUtil.strings[45]).toString();
                }
                break;

            case 14:
                if (stepCounter == 0) {
                    if ((stateFlags & 0x200) != 0) {
                        statusText = (new StringBuffer()).append(statusText).append(MathUtil.strings[45]).toString();
                    }
                }
                break;

            case 20:
                // Level 20 shows string 258 once its count reaches 0.
                if (bonusCount == 0) {
                    statusText = (new StringBuffer()).append(statusText).append("(").append(MathUtil.strings[258]).append(")").toString();
                }
                break;
            }
        }
    }

    /**
     * trackType and killFrames are not cleared here.
     */
    public static final void clearAssets() {
        // Drops the stage's tracks, pods, icons, sparks and stars.
        trackX = null;
        trackY = null;
        trackReached = null;
        trackLength = null;
        trackReachedCount = null;
        trackIds = null;
        podAvailable = null;
        compassImage = null;
        fleetBarImage = null;
        counterIcon = null;
        freeSparks();
        freeDebris();
    }

    /**
     * Allocates the parallel per-track arrays for count tracks; initTrack fills each index.
     */
    public static final void allocTracks(int count) {
        trackX = new int[count][];
        trackY = new int[count][];
        trackReached = new boolean[count][];
        trackLength = new int[count];
        trackReachedCount = new int[count];
        trackIds = new int[count][];
        trackType = new short[count];
    }

    /**
     * trackLength[index] holds the entry count and trackReachedCount[index] the reached count; the
     * track is complete when the two are equal. ids is stored by reference, not copied.
     */
    public static final void initTrack(int[] ids, short type, int index) {
        int length = ids.length;
        trackLength[index] = length;
        trackReachedCount[index] = 0;
        trackType[index] = type;
        trackX[index] = new int[length];
        trackY[index] = new int[length];
        trackReached[index] = new boolean[length];
        trackIds[index] = ids;
        for (int j = 0; j < length; j++) {
            // Each id's start position comes from Config.lookup on the target layer: column and
            // row times the cell size, in fixed point.
            Config.lookup((byte) Config.targetLayer, ids[j]);
            trackX[index][j] = MathUtil.toFixed(Config.objectColumn * Config.objectCellWidth);
            trackY[index][j] = MathUtil.toFixed(Config.objectRow * Config.objectCellHeight);
            trackReached[index][j] = false;
        }

    }

    /**
     * Updates the stored position of id in the given track. An unknown id changes nothing.
     */
    public static final void setTrackEntry(int id, int track, int x, int y) {
        int count = trackLength[track];
        for (int k = 0; k < count; k++) {
            if (trackIds[track][k] != id) {
                continue;
            }
            trackX[track][k] = x;
            trackY[track][k] = y;
            break;
        }
    }

    /**
     * Marks id as reached in the first track whose type matches the sprite's type.
     */
    public static final void markTargetHit(Sprite sprite, int id) {
        int track = 0;
        boolean found = false;
        // The search has no bound, so a track of the sprite's type must exist.
        while (!found) {
            if (trackType[track] == sprite.type) {
                found = true;
            } else {
                track++;
            }
        }
        int count = trackLength[track];
        for (int k = 0; k < count; k++) {
            if (trackIds[track][k] != id) {
                continue;
            }
            // trackReached is not checked first, so reporting the same id twice counts it twice and
            // can push the reached count past the entry count.
            trackReached[track][k] = true;
            trackReachedCount[track]++;
            // Type 51 sprites are shifted by the configured hit offset and get flag 0x40.
            if (sprite.type == 51) {
                sprite.x -= Config.hitOffsetX;
                sprite.y -= Config.hitOffsetY;
                sprite.flags |= 0x40;
            }
            break;
        }
    }

    /**
     * Only track 0 is searched. When targetSearchEnabled is false, compassHasTarget keeps its previous value.
     */
    public static final void findNearestTarget() {
        if (targetSearchEnabled) {
            if (player != null) {
                int bestDist = 9999999;
                int bestIndex = -1;
                boolean found = false;
                // Squared distances in whole pixels. Reached entries are skipped.
                int playerX = MathUtil.fromFixed(player.x);
                int playerY = MathUtil.fromFixed(player.y);
                int count = trackLength[0];
                for (int k = 0; k < count; k++) {
                    int tx = MathUtil.fromFixed(trackX[0][k]);
                    int ty = MathUtil.fromFixed(trackY[0][k]);
                    // The start value 9999999 is larger than any squared distance in a stage, so
                    // the first unreached entry always wins over it.
                    int dist = (playerX - tx) * (playerX - tx) + (playerY - ty) * (playerY - ty);
                    if (dist < bestDist && !trackReached[0][k]) {
                        found = true;
                        bestDist = dist;
                        bestIndex = k;
                    }
                }

                // The compass points at the nearest unreached entry, or turns off when every entry
                // is reached.
                if (found) {
                    compassTargetX = trackX[0][bestIndex];
                    compassTargetY = trackY[0][bestIndex];
                    compassHasTarget = true;
                } else {
                    compassHasTarget = false;
                }
            } else {
                compassHasTarget = false;
            }
        }
    }

    /**
     * Moves the sprite a fraction of the way toward the fixed point (15, 12); with a fraction of 0 the
     * position does not change.
     */
    public static final void steerToward(Sprite sprite) {
        // Moves 15% of the gap each frame at frameScale one.
        int fraction = MathUtil.fixedMul(MathUtil.fixedFromDecimal(15, 2), frameScale);
        sprite.x = MathUtil.fixedMul(MathUtil.toFixed(15) - sprite.x, fraction) + sprite.x;
        sprite.y = MathUtil.fixedMul(MathUtil.toFixed(12) - sprite.y, fraction) + sprite.y;
    }



    /**
     * Only stages 21 and 22. Their names use level - 20, so they show as 1 and 2.
     */
    public static final boolean isBonusStage(int stage) {
        if (stage == 21 || stage == 22) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts a kill toward bonusCount on countdown levels: type 9 on levels 1, 8, 9, 15, 16, 17
     * and 22, and types 24 and 33 on level 20.
     */
    public static final void checkCountdownTick(Sprite sprite) {
        boolean shouldTick = false;
        switch (level) {
        case 1:
        case 8:
        case 9:
        case 15:
        case 16:
        case 17:
        case 22:
            if (sprite.type == 9) {
                shouldTick = true;
            }
            break;

        case 20:
            if (sprite.type == 24 || sprite.type == 33) {
                shouldTick = true;
            }
            break;
        }
        // Any other sprite or level leaves the count alone.
        if (shouldTick) {
            tickCountdown();
        }
    }

    public static final void tickCountdown() {
        // Decrements only while positive, so bonusCount never drops below 0.
        if (bonusCount > 0) {
            bonusCount--;
            boolean alert1 = false;
            boolean alert2 = false;
            boolean alert3 = false;
            // Levels announce chosen counts. alert1 uses message 57; alert2 uses 58, or 59 at 1;
            // alert3 uses 60, or 61 at 1. Each message is prefixed with the count.
            if (level == 1 && (bonusCount == 50 || bonusCount == 20 || bonusCount == 10)) {
                alert1 = true;
            }
            if (level == 8 && (bonusCount == 25 || bonusCount == 10)) {
                alert1 = true;
            }
            if (level == 9 && (bonusCount == 10 || bonusCount == 5 || bonusCount == 1)) {
                alert2 = true;
            }
            if (level == 22 && (bonusCount == 10 || bonusCount == 5 || bonusCount == 1)) {
                alert3 = true;
            }
            if (level == 15 && (bonusCount == 10 || bonusCount == 5 || bonusCount == 1)) {
                alert2 = true;
            }
            if (level == 16 && (bonusCount == 10 || bonusCount == 5 || bonusCount == 1)) {
                alert2 = true;
            }
            if (level == 17 && (bonusCount == 20 || bonusCount == 10)) {
                alert1 = true;
            }
            // The count and a space are staged as the message prefix.
            if (alert1) {
                setMessageText((new StringBuffer()).append(String.valueOf(bonusCount)).append(" ").toString());
                showMessage(57, 2);
            }
            if (alert2) {
                setMessageText((new StringBuffer()).append(String.valueOf(bonusCount)).append(" ").toString());
                if (bonusCount == 1) {
                    showMessage(59, 2);
                } else {
                    showMessage(58, 2);
                }
            }
            if (alert3) {
                setMessageText((new StringBuffer()).append(String.valueOf(bonusCount)).append(" ").toString());
                if (bonusCount == 1) {
                    showMessage(61, 2);
                } else {
                    showMessage(60, 2);
                }
            }
            // Reaching 0 shows message 47, except on levels 9, 15 and 16, where checkGoalSurvive
            // ends the stage instead.
            if (bonusCount == 0 && level != 9 && level != 15 && level != 16) {
                showMessage(47, 1);
            }
        }
    }

    /**
     * Marks the level complete in MathUtil.stageCompleted when its goal was met, judged by
     * bonusCount or bit 0x200 by level.
     */
    public static final void unlockStage() {
        boolean unlock = false;
        switch (level) {
        case 2:
        case 4:
        case 6:
        case 11:
        case 14:
        case 19:
            // These levels unlock only when their goal check left bonusCount at 1, meaning the
            // goal was met with time left.
            if (bonusCount == 1) {
                unlock = true;
            }
            break;

        // Countdown levels unlock once the count reached 0.
        case 1:
        case 8:
        case 17:
        case 20:
            if (bonusCount == 0) {
                unlock = true;
            }
            break;

        // These levels unlock unless bit 0x200 marks a timeout.
        case 3:
        case 5:
        case 9:
        case 10:
        case 15:
        case 16:
            if ((stateFlags & 0x200) == 0) {
                unlock = true;
            }
            break;

        case 0:
        case 7:
        case 12:
        case 13:
        case 18:
        case 21:
        default:
            unlock = true;
            break;
        }
        // A completed stage stays complete.
        if (!MathUtil.stageCompleted[level] && unlock) {
            MathUtil.stageCompleted[level] = true;
        }
    }

    public static final void checkStageGoal() {
        // Milliseconds left after taking out pauses and pauseSessionTime, e.g. 120000 - (50000 - 0 -
        // 5000) = 75000.
        int timeLeft = (int) (levelTime - ((System.currentTimeMillis() - levelStartTime) - pauseSessionTime - pausedTotal));
        switch (level) {
        default:
            break;

        case 2:
        case 4:
        case 19:
            checkGoalRecon(timeLeft);
            break;

        case 6:
            checkGoalEscort(timeLeft);
            break;

        case 9:
        case 15:
        case 16:
            checkGoalSurvive(timeLeft);
            break;

        case 13:
            checkGoalDefend(timeLeft);
            break;

        case 14:
            checkGoalTimeout(timeLeft);
            break;

        case 22:
            // Level 22 ends once its count reaches 0.
            if (bonusCount == 0) {
                stateFlags |= 0x100;
            }
            break;
        }
    }

    public static final void checkGoalRecon(int timeLeft) {
        // Finishing after time runs out still sets 0x100 but leaves bonusCount unchanged, so no
        // unlock follows from this method.
        if (trackReachedCount[0] == trackLength[0]) {
            stateFlags |= 0x100;
            if (timeLeft > 0) {
                bonusCount = 1;
            }
        } else if (timeLeft <= 0 && ((stateFlags & 0x200) == 0)) {
            // Otherwise, time running out shows message 46 once, guarded by bit 0x200.
            showMessage(46, 1);
            stateFlags |= 0x200;
        }
    }

    public static final void checkGoalEscort(int timeLeft) {
        // Nothing is checked once bit 0x8000 or 0x100 is set.
        if ((stateFlags & 0x8100) == 0) {
            if (trackReachedCount[0] == trackLength[0] && trackReachedCount[1] == trackLength[1]) {
                stateFlags |= 0x100;
                bonusCount = 1;
            }
            // Runs after the check above in the same call, so if both tracks complete at or after
            // the deadline, bonusCount ends at 0.
            if (trackReachedCount[0] == trackLength[0] && timeLeft <= 0) {
                stateFlags |= 0x100;
                bonusCount = 0;
            } else if (trackReachedCount[0] != trackLength[0] && timeLeft <= 0) {
                stateFlags |= 0x8000;
            }
        }
    }

    /**
     * Success is the count reaching 0. A timeout only sets 0x200 and shows message 46 once.
     */
    public static final void checkGoalSurvive(int timeLeft) {
        if (bonusCount == 0) {
            stateFlags |= 0x100;
        } else if (timeLeft <= 0 && ((stateFlags & 0x200) == 0)) {
            showMessage(46, 1);
            stateFlags |= 0x200;
        }
    }

    /**
     * Track 0 complete before the end sets 0x100; otherwise the timeout sets 0x8000. Neither is
     * checked again after.
     */
    public static final void checkGoalDefend(int timeLeft) {
        if ((stateFlags & 0x8100) == 0) {
            if (trackReachedCount[0] == trackLength[0]) {
                stateFlags |= 0x100;
            } else if (timeLeft <= 0) {
                stateFlags |= 0x8000;
            }
        }
    }

    public static final void checkGoalTimeout(int timeLeft) {
        // 0x300 is zero only while neither success nor timeout is flagged. Setting bonusCount to
        // 0 blocks the unlock for level 14.
        if (stepCounter == 0 && ((stateFlags & 0x300) == 0) && timeLeft <= 0) {
            showMessage(46, 1);
            stateFlags |= 0x200;
            bonusCount = 0;
        }
    }

    public static final void countEnemySpawn(short type) {
        switch (type) {
        case 9:
        case 15:
        case 24:
        case 33:
        case 96:
            // enemiesSpawned is a short and wraps negative after 32767.
            enemiesSpawned++;
            break;
        }
    }

    /**
     * Empties the kill ring. Must run before updateKillStreak.
     */
    public static final void initTimings() {
        killFrames = new int[10];
        killTail = 0;
        killHead = 0;
        killStreak = 0;
        killsRecorded = 0;
    }

    public static final void releaseTimings() {
        killFrames = null;
    }

    /**
     * Ring buffer of ten frame stamps. When head meets tail, tail moves on, so
     * killFrames[killTail] is the stamp from eight calls ago. The first nine calls return 0.
     * Afterwards each call where the last nine calls fit within 300 frames extends the streak; any
     * slower window resets it. initTimings must run first.
     */
    public static final int updateKillStreak() {
        // The newest stamp goes at killHead.
        killFrames[killHead++] = frameCounter;
        if (killHead == 10) {
            killHead = 0;
        }
        // When full, the tail moves so the ring always holds the last ten stamps.
        if (killTail == killHead) {
            killTail++;
            if (killTail == 10) {
                killTail = 0;
            }
        }
        killsRecorded++;
        if (killsRecorded < 10) {
            return 0;
        }
        int span = frameCounter - killFrames[killTail];
        // Example: ten kills at frames 100, 140 ... 460 give a span of 460 - 140 = 320, so the
        // streak resets.
        if (span < 300) {
            killStreak++;
        } else {
            killStreak = 0;
        }
        return killStreak;
    }

    /**
     * Four rows of four sprite ids, -1 for empty, with one mask byte per row. Rows are reused in
     * turn.
     */
    public static final void initWaveGroups() {
        waveIds = new short[16];
        waveMasks = new byte[4];
        for (int k = 0; k < 16; k++) {
            waveIds[k] = -1;
        }
        nextWaveRow = 0;
    }

    public static final void releaseWaveGroups() {
        waveIds = null;
        waveMasks = null;
    }

    public static final void recordWave(short firstId, short secondId, short thirdId, short fourthId) {
        // Row r uses slots 4r..4r+3.
        int slot = nextWaveRow << 2;
        waveIds[slot++] = firstId;
        waveIds[slot++] = secondId;
        waveIds[slot++] = thirdId;
        waveIds[slot] = fourthId;
        // One mask bit per non-empty id, e.g. ids firstId and thirdId set gives 0b0101.
        byte mask = 0;
        if (firstId != -1) {
            mask = 1;
        }
        if (secondId != -1) {
            mask = (byte) (mask | 2);
        }
        if (thirdId != -1) {
            mask = (byte) (mask | 4);
        }
        if (fourthId != -1) {
            mask = (byte) (mask | 8);
        }
        // The fifth wave overwrites row 0.
        waveMasks[nextWaveRow++] = mask;
        if (nextWaveRow == 4) {
            nextWaveRow = 0;
        }
    }

    public static final void removeFromWave(Sprite sprite) {
        boolean found = false;
        int slotIndex = 0;
        // Linear search of all 16 slots for the sprite's id.
        while (slotIndex < 16 && !found) {
            if (waveIds[slotIndex] == sprite.id) {
                found = true;
            } else {
                slotIndex++;
            }
        }

        if (found) {
            int row = slotIndex >> 2;
            // Subtraction binds tighter than the shift, so the bit is slotIndex - 4 * row; e.g. slotIndex = 6
            // gives row 1, bit 2. The id stays in waveIds, so later calls for the same sprite find
            // this slot again.
            waveMasks[row] = (byte) (waveMasks[row] & ~(1 << slotIndex - (row << 2)));
            // When the row's last member goes, a wing popup starts at that sprite and a pickup
            // roll is made.
            if (waveMasks[row] == 0) {
                wingPopupX = sprite.x;
                wingPopupY = sprite.y;
                wingPopupStart = frameCounter;
                int angle;
                // Speed 250 along a random angle, stored times 100 like the other popups.
                wingPopupVelX = MathUtil.sin(angle = Math.abs(random.nextInt()) % 360) * 250;
                wingPopupVelY = -MathUtil.cos(angle) * 250;
                wingPopupText = Math.abs(random.nextInt() % WING_POPUP_TEXTS.length);
                rollSpawn(sprite.x, sprite.y);
            }
        }
    }

    /**
     * Heads toward the angle Sprite.aimAngle returns for classMask, turning at 6 per tick.
     */
    public static final void headTowardNearestEnemy(Sprite sprite, int classMask) {
        sprite.heading = MathUtil.toFixed(Sprite.aimAngle(sprite, 200, 360, classMask));
        sprite.turnSpeed = MathUtil.toFixed(6);
    }

    public static final void aiTrackTarget(Sprite sprite) {
        int dx = Math.abs(player.x - sprite.x);
        int dy = Math.abs(player.y - sprite.y);
        int angle = MathUtil.angleTo(dx, dy);
        int sine = MathUtil.sin(angle);
        int dist;
        // Distance from the absolute offsets: dx over sin of the angle, or dy at 175 degrees or
        // more, the same estimate updatePickups uses.
        if (angle < 175) {
            dist = MathUtil.fromFixed(MathUtil.fixedDiv(dx, sine));
        } else {
            dist = MathUtil.fromFixed(dy);
        }
        int turn = Sprite.aimAngle(sprite, 300, 30, 8);
        // Within 60 units the sprite copies the player's heading and speed; with hasLock on and a
        // turn under 30 it faces lockedTarget instead.
        if (dist < 60) {
            sprite.heading = player.heading;
            sprite.speed = player.speed;
            if (Sprite.hasLock && turn < 30) {
                sprite.heading = MathUtil.toFixed(MathUtil.angleTo(Sprite.lockedTarget.x - sprite.x, Sprite.lockedTarget.y - sprite.y));
            }
        } else {
            // Further away, the sprite heads for the player.
            int wanted = MathUtil.angleTo(player.x - sprite.x, player.y - sprite.y);
            sprite.heading = MathUtil.toFixed(wanted);
            int diff;
            if ((diff = wanted - MathUtil.fromFixed(sprite.prevHeading)) < 0) {
                diff = -diff;
            }
            if (diff > 180) {
                diff = 360 - diff;
            }
            // Corrections under 25 degrees keep the previous heading, so small errors do not cause
            // jitter.
            if (diff < 25) {
                sprite.heading = sprite.prevHeading;
            }
            if (dist > 120) {
                dist = 120;
            }
            // Speed rises linearly from WINGMAN_MIN_SPEED at 60 units to WINGMAN_MAX_SPEED at 120 or more,
            // e.g. 90 units gives 1 + 3 * 0.5 = 2.5 in fixed point.
            int ratio = MathUtil.fixedDiv(MathUtil.toFixed(dist - 60), MathUtil.toFixed(60));
            sprite.speed = MathUtil.fixedMul(WINGMAN_MAX_SPEED - WINGMAN_MIN_SPEED, ratio) + WINGMAN_MIN_SPEED;
        }
        // Fires once every 10 frames, and only while hasLock is on.
        if (frameCounter % MathUtil.fromFixed(STEERING_FIRE_INTERVAL) == 0 && Sprite.hasLock) {
            // Shots use the same type, script and speed as the player's gun.
            spawnShot(0x14, 124, sprite.x, sprite.y, sprite.angle, sprite.angle, MathUtil.toFixed(7), 24, 3);
        }
    }

    public static final void copyFrameFrom(Sprite sprite, int id) {
        Sprite other;
        // A missing sprite leaves frame and flags untouched.
        if ((other = Sprite.find((short) id)) == null) {
            return;
        }
        sprite.frame = other.frame;
        // Bit 0x20 ends up set only when a cell is selected and tileAt returns 0 at the
        // sprite's position.
        sprite.flags &= ~0x20;
        if (Config.coverLayer != -1 && Config.tileAt((byte) Config.coverLayer, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
    }


	/** 
	 * Moves the sprite between random points on the track until the player
	 * comes within range.
	 */
	public static final void updateChaser(Sprite sprite, int phase, int linkedId) {
	    // Phase 0 picks the first waypoint. Phase 1 runs the state machine: state 0 wanders, state
	    // 1 waits for puffShrinking, and state 2 sets flag 2 each frame unless flag 512 is set.
	    switch (phase) {
	        // Phase 0 picks the first waypoint and starts in state 0.
	        case 0:
	            int trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	            int spanX = trackW - 100;
	            int trackH = Config.trackHeights[Config.currentTrack] * Config.tileHeight;
	            int spanY = trackH - 100;

	            // Waypoints keep 50 px inside each level edge: a random 50..width-51.
	            sprite.targetX = MathUtil.toFixed(Math.abs(random.nextInt() % spanX) + 50);
	            sprite.targetY = MathUtil.toFixed(Math.abs(random.nextInt() % spanY) + 50);
	            sprite.state = 0;
	            break;
	        case 1:
	            // The sprite's track entry follows it, so the compass points at its current
	            // position.
	            setTrackEntry(sprite.id, 0, sprite.x, sprite.y);
	            switch (sprite.state) {
	                case 0:
	                    int dx = sprite.targetX - sprite.x;
	                    int dy = sprite.targetY - sprite.y;
	                    int angle = MathUtil.angleTo(dx, dy);
	                    int diff = angle - MathUtil.fromFixed(sprite.prevHeading);
	                    if (diff < 0) {
	                        diff = -diff;
	                    }

	                    if (diff > 180) {
	                        diff = 360 - diff;
	                    }

	                    // The heading changes only for errors of 25 degrees or more.
	                    if (diff >= 25) {
	                        sprite.heading = MathUtil.toFixed(angle);
	                    }

	                    dx = MathUtil.fromFixed(dx);
	                    dy = MathUtil.fromFixed(dy);
	                    // Within 100 px (10000 squared) of the waypoint, a new one is picked.
	                    if (dx*dx + dy*dy < 10000) {
	                        trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	                        spanX = trackW - 100;
	                        trackH = Config.trackHeights[Config.currentTrack] * Config.tileHeight;
	                        spanY = trackH - 100;

	                        sprite.targetX = MathUtil.toFixed(Math.abs(random.nextInt() % spanX) + 50);
	                        sprite.targetY = MathUtil.toFixed(Math.abs(random.nextInt() % spanY) + 50);
	                    }

	                    dx = player.x - sprite.x;
	                    dy = player.y - sprite.y;
	                    dx = MathUtil.fromFixed(dx);
	                    dy = MathUtil.fromFixed(dy);
	                    // Within 60 px (3600 squared) of the player, the sprite is marked reached,
	                    // starts a puff, plays sound 1, shows message 115, releases the linked
	                    // sprite and stops.
	                    if (dx*dx + dy*dy < 3600) {
	                        markTargetHit(sprite, sprite.id);
	                        startPuff(sprite);
	                        MathUtil.playSound(1);
	                        showMessage(115, 1);
	                        Sprite target = Sprite.find((short)linkedId);
	                        if (target != null) {
	                            target.release();
	                        }

	                        // Stopped in state 1 with flag 2048 set, flag 8 cleared and speed 0.
	                        sprite.state = 1;
	                        sprite.flags |= 2048;
	                        sprite.dirty = 0;
	                        sprite.flags &= 0xFFFFFFF7;
	                        sprite.speed = 0;
	                        sprite.pauseTimer = 0;
	                        return;
	                    }
	                    break;
	                case 1:
	                    // State 1 waits for the puff to start shrinking, then switches to sprite
	                    // state 77.
	                    if (puffShrinking) {
	                        sprite.setState((short)77, (byte)1, (byte)1, (short)-1, false);
	                        sprite.state = 2;
	                    }
	                    return;
	                case 2:
	                    // State 2 sets flag 2 on every frame until flag 512 is clear.
	                    if ((sprite.flags & 512) == 0) {
	                        sprite.flags |= 2;
	                    }
	                    break;
	            }
	    }
	}

	/** 
	 * Interpolates the sprite between its start point and its target position.
	 */
	public static final void interpolateMove(Sprite sprite, int type, int startEnergy) {
	    // Speed 4 for type 0 and 5 otherwise, per frame on a 0..1000 scale: 250 or 200 frames per
	    // leg at frameScale one.
	    int scratch;
	    if (type == 0) scratch = 4; else scratch = 5;
	    scratch = MathUtil.toFixed(scratch);
	    scratch = MathUtil.fixedMul(scratch, frameScale);
	    int speed = MathUtil.fromFixed(scratch);

	    // The fields are reused: targetX and targetY hold the start and end x, tweenX and tweenY
	    // the start and end height, and tweenProgress t.
	    int ax = sprite.targetX;
	    int bx = sprite.targetY;
	    int ay = sprite.tweenX;
	    int by = sprite.tweenY;
	    int t = sprite.tweenProgress;

	    // On the frame after spawning, t is set to 1000 so that a new leg starts at once from the
	    // point set here.
	    if (frameCounter == sprite.spawnFrame + 1) {
	        t = 1000;

	        by = MathUtil.toFixed(30);

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	        trackW = MathUtil.toFixed(trackW);
	        int trackHalf = trackW >> 1;
	        // Height 30, at a quarter of the level width for type 0 and three quarters for others.
	        if (type == 0) bx = trackHalf >> 1;
	        else           bx = (trackHalf >> 1) + trackHalf;

	        // The fleet bar follows this sprite, starting from its given energy.
	        shownFleetEnergy = startEnergy; lastFleetEnergy = startEnergy; fleetEnergy = startEnergy; maxFleetEnergy = startEnergy;
	    }

	    // Fleet energy only drops to match the sprite.
	    if (fleetEnergy > sprite.energy) {
	        fleetEnergy = sprite.energy;
	    }

	    // A new leg starts where the last one ended.
	    if (t == 1000) {
	        ax = bx;
	        ay = by;

	        int w;
	        // Level 12 keeps each type on its own half. Level 20 picks within a 172 px band
	        // centred on the level. Other levels keep x.
	        switch (level) {
	            // Level 12 keeps each type on its own half: at least toFixed(10) from the centre
	            // plus a random offset below toFixed(86).
	            case 12:
	                w = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	                w = MathUtil.toFixed(w);
	                w >>= 1;
	                scratch = MathUtil.toFixed(86);
	                scratch = Math.abs(random.nextInt() % scratch);
	                if (type == 0) bx = w - MathUtil.toFixed(10) - scratch;
	                else           bx = w + MathUtil.toFixed(10) + scratch;
	                break;
	            case 20:
	                w = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	                bx = w - 172;
	                bx >>= 1;
	                bx = Math.abs(random.nextInt() % 172) + bx;
	                bx = MathUtil.toFixed(bx);
	                break;
	        }

	        by = random.nextInt() % MathUtil.toFixed(60);
	        // New height 0..59 in fixed point.
	        if (by < 0) by = -by;
	        t = 0;
	    }

	    // Linear blend: t 500 between x 100 and 200 gives 150.
	    sprite.x = ((bx - ax) * t) / 1000 + ax;
	    scratch = ((by - ay) * t) / 1000 + ay;
	    // The height is measured upward from a baseline toFixed(216) below cameraY. This routine
	    // also lifts the sprite by toFixed(10).
	    sprite.y = cameraY + MathUtil.toFixed(216) - scratch - MathUtil.toFixed(10);

	    // t is capped at 1000, which starts the next leg on the following call.
	    t += speed;
	    if (t > 1000) {
	        t = 1000;
	    }

	    // Everything is written back into the sprite for the next frame.
	    sprite.targetX = ax;
	    sprite.targetY = bx;
	    sprite.tweenX = ay;
	    sprite.tweenY = by;
	    sprite.tweenProgress = t;
	}
	
	/** 
	 * Fires at intervals while drifting the sprite between random points.
	 */
	public static final void updateTurret(Sprite sprite, int startEnergy) {
	    // Fires each time reloadTimer reaches 0, and only with a lock.
	    if (sprite.reloadTimer == 0) {
	        // Called for its lock result; the shot then uses the sprite's angle.
	        Sprite.aimAngle(sprite, 300, 15, 8);
	        if (Sprite.hasLock) {
	            spawnShot(20, 124,
	                    sprite.x, sprite.y,
	                    0, sprite.angle, MathUtil.toFixed(7),
	                    2, 3);
	        }
	        // The reload time is inversely proportional to frameScale, so a larger frameScale
	        // fires more often.
	        int reloadDelay = FIRE_INTERVAL << 1;
	        reloadDelay = MathUtil.fixedDiv(reloadDelay, frameScale);
	        sprite.reloadTimer = MathUtil.fromFixed(reloadDelay);
	    } else {
	        sprite.reloadTimer--;
	    }

	    int scratch;
	    // Legs advance 6 per frame on the 0..1000 scale.
	    scratch = MathUtil.toFixed(6);
	    scratch = MathUtil.fixedMul(scratch, frameScale);
	    int speed = MathUtil.fromFixed(scratch);

	    int ax = sprite.targetX;
	    int bx = sprite.targetY;
	    int ay = sprite.tweenX;
	    int by = sprite.tweenY;
	    int t = sprite.tweenProgress;

	    // On the first frame the leg starts a quarter of the level across, at height 30.
	    if (frameCounter == sprite.spawnFrame + 1) {
	        t = 1000;

	        by = MathUtil.toFixed(30);

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	        bx = MathUtil.toFixed(trackW);
	        bx >>= 1;
	        bx >>= 1;

	        shownFleetEnergy = startEnergy; lastFleetEnergy = startEnergy; fleetEnergy = startEnergy; maxFleetEnergy = startEnergy;

	        // reloadTimer 0 fires on this first frame.
	        sprite.reloadTimer = 0;
	    }

	    if (t == 1000) {
	        ax = bx;
	        ay = by;

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	        // The next x is random within a 172 px band centred on the level.
	        bx = trackW - 172;
	        bx >>= 1;
	        bx = Math.abs(random.nextInt() % 172) + bx;
	        bx = MathUtil.toFixed(bx);
	        by = random.nextInt() % MathUtil.toFixed(60);
	        if (by < 0) by = -by;
	        t = 0;
	    }

	    // fleetEnergy follows energy on every frame, not just when it exceeds it.
	    fleetEnergy = sprite.energy;

	    // The same blend as interpolateMove, without the 10-unit lift.
	    sprite.x = ((bx - ax) * t) / 1000 + ax;
	    scratch = ((by - ay) * t) / 1000 + ay;
	    sprite.y = cameraY + MathUtil.toFixed(216) - scratch;

	    t += speed;
	    if (t > 1000) {
	        t = 1000;
	    }

	    sprite.targetX = ax;
	    sprite.targetY = bx;
	    sprite.tweenX = ay;
	    sprite.tweenY = by;
	    sprite.tweenProgress = t;
	}
	
	/** 
	 * Moves the sprite between random points and emits particles more often
	 * as its energy drops.
	 */
	public static final void updateSwoop(Sprite sprite, int startEnergy) {
	    // Legs advance 4 per frame on the 0..1000 scale at frameScale one.
	    int fixedSpeed = MathUtil.toFixed(4);
	    fixedSpeed = MathUtil.fixedMul(fixedSpeed, frameScale);

	    int speed = MathUtil.fromFixed(fixedSpeed);
	    // The first frame starts at the level's centre on the baseline.
	    if (frameCounter == sprite.spawnFrame + 1) {
	        swoopProgress = 1000;
	        swoopEndY = 0;
	        swoopEndX = MathUtil.toFixed(Config.trackWidths[Config.currentTrack] * Config.tileWidth) >> 1;
	        shownFleetEnergy = startEnergy; lastFleetEnergy = startEnergy; fleetEnergy = startEnergy; maxFleetEnergy = startEnergy;
	    }

	    if (swoopProgress == 1000) {
	        int trackW = Config.trackWidths[Config.currentTrack] * Config.tileWidth;
	        int w = trackW - 192;
	        swoopStartX = swoopEndX;
	        swoopStartY = swoopEndY;

	        // x is random within a 192 px band centred on the level.
	        swoopEndX = Math.abs(random.nextInt() % 192) + (w >> 1);
	        swoopEndX = MathUtil.toFixed(swoopEndX);
	        // swoopEndY lies in -2047..2047, so the sprite can swing both above and below the
	        // baseline.
	        swoopEndY = random.nextInt() % 2048;
	        swoopProgress = 0;
	    }

	    // Linear blend along the leg; y is added to the baseline.
	    sprite.x = swoopStartX + ((swoopEndX - swoopStartX) * swoopProgress / 1000);
	    int y = swoopStartY + ((swoopEndY - swoopStartY) * swoopProgress / 1000);
	    // The baseline is 216 below the camera's top.
	    sprite.y = cameraY + MathUtil.toFixed(216) + y;

	    swoopProgress += speed;
	    if (swoopProgress > 1000) {
	        swoopProgress = 1000;
	    }

	    // The fleet bar follows this sprite's energy.
	    fleetEnergy = sprite.energy;
	    // Particles start only once energy is 500 or less. A lower energy means a shorter
	    // interval in frames, from 30 down to 9.
	    if (sprite.energy > 500) {
	        return;
	    }

	    // The energy bands give intervals of 30, 20, 15 and 9 frames.
	    if (sprite.energy > 400) {
	        speed = 30;
	    } else if (sprite.energy > 300) {
	        speed = 20;
	    } else if (sprite.energy > 200) {
	        speed = 15;
	    } else {
	        speed = 9;
	    }

	    // One particle per interval, near the sprite and a little above it.
	    if (frameCounter % speed == 0) {
	        Sprite.spawn(
	                (short)42,
	                MathUtil.fromFixed(sprite.x) + (Math.abs(random.nextInt() % 40) - 20),
	                MathUtil.fromFixed(sprite.y) + (Math.abs(random.nextInt() % 40) - 30),
	                Assets.poolGroups[5],
	                (short)3,
	                sprite.owner
	        )
	        .setParams(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
	    }
	}
	
	/** 
	 * Spawns a particle near the sprite at an interval set by its energy,
	 * unless energy equals the given value.
	 */
	public static final void spawnJitter(Sprite sprite, int fullEnergy, int jitterX, int jitterY) {
	    // While energy equals fullEnergy, the timer is held at 0, so the first particle appears as
	    // soon as they differ.
	    if (sprite.energy == fullEnergy) {
	        // Holding the timer at 0 while full means the first particle appears as soon as energy
	        // drops.
	        sprite.fireTimer = 0;
	        return;
	    }

	    if (sprite.fireTimer == 0) {
	        int frame;
	        // Pool group 3 for type 79 and group 5 otherwise.
	        if (sprite.type == 79) frame = 3;
	        else                  frame = 5;

	        // jitterX and jitterY must be non-zero; the particle lands within half of each around
	        // the sprite.
	        Sprite.spawn(
	                (short)42,
	                MathUtil.fromFixed(sprite.x) + (Math.abs(random.nextInt() % jitterX) - (jitterX >> 1)),
	                MathUtil.fromFixed(sprite.y) + (Math.abs(random.nextInt() % jitterY) - (jitterY >> 1)),
	                Assets.poolGroups[frame],
	                (short)3,
	                sprite.owner
	        )
	        .setParams(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);

	        // The interval grows with energy. For example, energy 200 with fullEnergy 1000 gives 10
	        // frames plus 0..4 random frames.
	        sprite.fireTimer = (sprite.energy * 50) / fullEnergy;
	        sprite.fireTimer += Math.abs(random.nextInt() % 5);
	    } else {
	        sprite.fireTimer--;
	    }
	}
	
	/** 
	 * Sets the sprite or point that targeting sprites steer towards.
	 */
	public static final void setTarget(byte mode, short id, int x, int y) {
	    // Replaces the previous target for every sprite using updateTargeting.
	    targetMode = mode;
	    targetId   = id;
	    targetPointX= x;
	    targetPointY= y;
	}
 
	/**
	 * Resolves the current target and steers the sprite towards it.
	 */
	public static final void updateTargeting(Sprite sprite, int mode) {
	    // The target's position, and its type when it is a sprite (0 otherwise).
	    int tx = 0;
	    int ty = 0;
	    short type = 0;

	    switch (targetMode) {
	        // Mode 0 turns targeting off. Mode 1 follows sprite targetId and stops if it is gone.
	        // Mode 2 uses the stored point, converted to fixed point.
	        case 0: return;
	        case 1:
	            Sprite target = Sprite.find(targetId);
	            if (target == null) return;
	            tx = target.x;
	            ty = target.y;
	            type = target.type;
	            break;
	        case 2:
	            tx = MathUtil.toFixed(targetPointX);
	            ty = MathUtil.toFixed(targetPointY);
	            break;
	    }

	    // Only sprite mode 0 is handled.
	    switch (mode) {
	        case 0:
	            updateAim(sprite, tx, ty, type);
	            break;
	    }
	}

	/**
	 * Fires at the target when it is within the firing arc, then seeks or
	 * homes depending on the sprite state.
	 */
	public static final void updateAim(Sprite sprite, int targetX, int targetY, short type) {
	    // Angle to the target in degrees, compared with the sprite's facing.
	    short angle = (short)MathUtil.angleTo(targetX - sprite.x, targetY - sprite.y);

	    // A difference over 180 is folded: 350 becomes 10.
	    int da = Math.abs(angle - sprite.angle);
	    if (da > 180) {
	        da = 360 - da;
	    }

	    int aim;
	    // Aim modes 0..2 need the target within 40 degrees; others fire in any direction.
	    switch (sprite.aimMode) {
	        case 0:
	        case 1:
	        case 2:
	            aim = 40;
	            break;
	        default:
	            aim = 180;
	            break;
	    }

	    // reloadTimer holds the next frame on which firing is allowed, spaced by fireTimer divided
	    // by frameScale.
	    if (frameCounter >= sprite.reloadTimer && da < aim) {
	        shootAtTarget(sprite, targetX, targetY, sprite.aimMode, sprite.shotParam);
	        sprite.reloadTimer = frameCounter +
	                MathUtil.fromFixed(MathUtil.fixedDiv(sprite.fireTimer, frameScale));
	    }

	    // State 0 seeks and 1 homes. Other states, such as the 2 that updateHoming sets, stop
	    // moving here.
	    switch (sprite.state) {
	        case 0:
	            updateSeek(sprite, targetX, targetY, type);
	            break;
	        case 1:
	            updateHoming(sprite, targetX, targetY);
	            break;
	    }
	}
	
	/**
	 * Moves the sprite back towards its home point.
	 */
	public static final void updateHoming(Sprite sprite, int targetX, int targetY) {
	    // tweenX and tweenY hold the home point, and tweenProgress its leash radius.
	    int ex = sprite.tweenX - sprite.x;
	    int ey = sprite.tweenY - sprite.y;

	    short angle = (short)MathUtil.angleTo(ex, ey);
	    sprite.heading = MathUtil.toFixed(angle);

	    // Homing uses the fixed speeds.
	    sprite.turnSpeed = HOMING_TURN_SPEED;
	    sprite.speed = HOMING_SPEED;
	    sprite.speedStep = HOMING_ACCEL;

	    // The sprite goes back to seeking once the target lies inside 80% of the radius around
	    // home.
	    int reach = sprite.tweenProgress;
	    reach = reach * 4;
	    reach = reach / 5;

	    if (targetX > sprite.tweenX - reach && targetX < sprite.tweenX + reach &&
	        targetY > sprite.tweenY - reach && targetY < sprite.tweenY + reach) {
	        sprite.state = 0;
	    }

	    // Without flag 4, coming within 40% of the radius of home sets state 2.
	    if ((sprite.flags & 4) == 0) {
	        ex = MathUtil.fromFixed(ex);
	        ey = MathUtil.fromFixed(ey);
	        int dist2 = ex*ex + ey*ey;

	        reach = MathUtil.fromFixed(sprite.tweenProgress);
	        reach = reach * 2;
	        reach = reach / 5;

	        // Squared whole-pixel distance against the squared reach.
	        if (dist2 < reach*reach) {
	            sprite.state = 2;
	        }
	    }
	}
	
	/**
	 * Moves the sprite towards the target point, slowing down when close.
	 */
	public static final void updateSeek(Sprite sprite, int targetX, int targetY, short targetType) {
	    // Heads straight for the target.
	    int ex = targetX - sprite.x;
	    int ey = targetY - sprite.y;

	    short angle = (short)MathUtil.angleTo(ex, ey);
	    sprite.heading = MathUtil.toFixed(angle);

	    // As in the other movers, errors under 25 degrees keep the previous heading.
	    int da = angle - MathUtil.fromFixed(sprite.prevHeading);
	    if (da < 0) {
	        da = -da;
	    }

	    if (da > 180) {
	        da = 360 - da;
	    }

	    if (da < 25) {
	        sprite.heading = sprite.prevHeading;
	    }

	    // Base turn and speed, set before the distance scaling below.
	    sprite.turnSpeed = sprite.baseTurn;
	    sprite.speed = sprite.baseSpeed;
	    sprite.speedStep = MathUtil.toFixed(1);

	    ex = MathUtil.fromFixed(ex);
	    ey = MathUtil.fromFixed(ey);
	    int dist2 = ex*ex + ey*ey;

	    // Speed scales with the squared distance, capped at 5000: 2500 gives half speed.
	    if (dist2 > 5000) {
	        dist2 = 5000;
	    }

	    // Close in, the sprite stops: under 500, or 3500 when following a type 53 sprite.
	    int min = 500;
	    if (targetMode == 1 && targetType == 53) {
	        min = 3500;
	    }

	    if (dist2 < min) {
	        dist2 = 0;
	    }

	    sprite.speed = sprite.speed * dist2 / 5000;

	    // A target outside the leash box around home sends the sprite back.
	    if (targetX < sprite.tweenX - sprite.tweenProgress ||
	        targetX > sprite.tweenX + sprite.tweenProgress ||
	        targetY < sprite.tweenY - sprite.tweenProgress ||
	        targetY > sprite.tweenY + sprite.tweenProgress) {
	        sprite.state = 1;
	    }
	}
	
	/**
	 * Picks the firing angle for the sprite's aim mode and fires, unless the
	 * matching shot limit is reached.
	 */
	public static final void shootAtTarget(Sprite sprite, int aimX, int aimY, byte mode, int shotSpeed) {
	    int angle = 0;
	    // Counter type 0 is capped by aimedShotCount < 8 and type 1 by ringShotCount < 9. Type -1, used by
	    // mode 11, has no cap. The cap is checked once, before the whole volley.
	    int counterType = -1;

	    // Modes 7..9 aim at the point, 0..2 and 11 fire along the facing, 3 sprays a ring, and 10
	    // turns 40 degrees per volley.
	    switch (mode) {
	        case 7:
	        case 8:
	        case 9:
	            angle = MathUtil.angleTo(aimX - sprite.x, aimY - sprite.y);
	            counterType = 0;
	            break;
	        case 0:
	        case 1:
	        case 2:
	            angle = sprite.angle;
	            counterType = 0;
	            break;
	        case 3:
	            counterType = 1;
	            break;
	        case 11:
	            angle = sprite.angle;
	            break;
	        case 10:
	            // Mode 10 keeps its angle in targetX, adding 40 each volley and wrapping at 360.
	            sprite.targetX += 40;
	            sprite.targetX %= 360;
	            angle = sprite.targetX;
	            counterType = 1;
	            break;
	    }

	    // A volley is skipped when its counter is at its cap.
	    switch (counterType) {
	        case 0:
	            if (aimedShotCount >= 8) return;
	            break;
	        case 1:
	            if (ringShotCount >= 9) return;
	            break;
	    }

	    short offsetAngle = 0;
	    int offsetDistance = 0;
	    // Bit 0x200000 moves the spawn point 24 units along the sprite's facing.
	    if ((stateFlags & 2097152) != 0) {
	        offsetAngle = sprite.angle;
	        offsetDistance = 24;
	    }

	    // Mode doubles as the pattern number that dispatchAttack reads.
	    dispatchAttack(mode, angle, sprite,
	            offsetAngle,
	            shotSpeed,
	            offsetDistance,
	            counterType);
	}
	
	/**
	 * Like shootAtTarget, but with fixed angles and speeds per pattern: 180 for straight patterns,
	 * and at the player for 7..9.
	 */
	public static final void attackWithPattern(Sprite sprite, int pattern) {
	    int angle = 0;
	    int shotSpeed = 0;
	    int counterType = -1;

	    // Patterns 0..2 fire at speed 3, 4..6 at 2, and 7..9 at 2.5 toward the player.
	    switch (pattern) {
	        case 0:
	        case 1:
	        case 2:
	            angle = 180;
	            shotSpeed = MathUtil.toFixed(3);
	            counterType = 0;
	            break;
	        case 4:
	        case 5:
	        case 6:
	            angle = 180;
	            shotSpeed = MathUtil.toFixed(2);
	            counterType = 0;
	            break;
	        case 7:
	        case 8:
	        case 9:
	            angle = MathUtil.angleTo(player.x - sprite.x, player.y - sprite.y);
	            shotSpeed = MathUtil.fixedFromDecimal(25, 1);
	            counterType = 0;
	            break;
	        case 11:
	            angle = 180;
	            shotSpeed = MathUtil.toFixed(3);
	            break;
	        // Pattern 3 leaves the angle at 0, since spawnRing picks its own start.
	        case 3:
	            counterType = 1;
	            shotSpeed = MathUtil.toFixed(2);
	            break;
	        case 10:
	            sprite.targetX += 40;
	            sprite.targetX %= 360;
	            angle = sprite.targetX;
	            counterType = 1;
	            break;
	    }

	    // The same caps as shootAtTarget: 8 counted aimed shots and 9 ring shots.
	    switch (counterType) {
	        case 0:
	            if (aimedShotCount >= 8) return;
	            break;
	        case 1:
	            if (ringShotCount >= 9) return;
	            break;
	    }

	    short offsetAngle = 0;
	    int offsetDistance = 0;
	    if ((stateFlags & 2097152) != 0) {
	        offsetAngle = sprite.angle;
	        offsetDistance = 24;
	    }

	    // The spawn offset follows the same bonus-stage rule as shootAtTarget.
	    dispatchAttack(pattern, angle, sprite,
	            offsetAngle,
	            shotSpeed,
	            offsetDistance,
	            counterType);
	}
	
	/**
	 * Maps a pattern to a volley shape: 0, 4 and 7 a single shot; 1, 5 and 8 a pair at ±7; 2, 6
	 * and 9 a triple at 0 and ±10; 3 a ring of nine; 10 one shot at speed 2; 11 another shot type
	 * only while flag 4 is set.
	 */
	public static final void dispatchAttack(
	        int pattern, int angle,
	        Sprite sprite,
	        int offsetAngle, int shotSpeed,
	        int offsetDistance, int counterType) {

	    switch (pattern) {
	        case 7:
	        case 4:
	        case 0:
	            spawnShot(27, 127,
	                    sprite.x, sprite.y,
	                    angle, offsetAngle, shotSpeed,
	                    offsetDistance, counterType);
	            break;
	        case 5:
	        case 8:
	        case 1:
	            // The pair flies 7 degrees either side of angle.
	            spawnSpread(angle, sprite.x, sprite.y,
	                    offsetAngle, shotSpeed,
	                    offsetDistance, counterType);
	            break;
	        case 6:
	        case 9:
	        case 2:
	            // The triple adds 10 degrees either side of the centre shot.
	            spawnTriple(angle, sprite.x, sprite.y,
	                    offsetAngle, shotSpeed,
	                    offsetDistance, counterType);
	            break;
	        case 3:
	            // ring / radial spray
	            spawnRing(sprite.x, sprite.y,
	                    shotSpeed, counterType);
	            break;
	        // Pattern 10 ignores shotSpeed and the offset.
	        case 10:
	            spawnShot(27, 127,
	                    sprite.x, sprite.y,
	                    angle, 0, MathUtil.toFixed(2),
	                    0, counterType);
	            break;
	        case 11:
	            // Pattern 11 fires only while the sprite has flag 4.
	            if ((sprite.flags & 4) != 0) {
	                spawnShot(87, 188,
	                        sprite.x, sprite.y,
	                        angle, angle, MathUtil.toFixed(3),
	                        0, counterType);
	            }
	            break;
	    }
	}
	
	/**
	 * Nine shots 40 degrees apart from a random start, each counted under counterType.
	 */
	public static final void spawnRing(
	        int x, int y,
	        int shotSpeed, int counterType) {

	    // A random start from 0..359.
	    int baseAngle = random.nextInt() % 360;
	    baseAngle = Math.abs(baseAngle);

	    for (int i = 0; i < 9; i++) {
	        spawnShot(27, 127,
	                x, y,
	                baseAngle, 0,
	                shotSpeed, 0,
	                counterType);

	        // Wraps once past 360; one subtraction is enough because each step is 40.
	        baseAngle += 40;
	        if (baseAngle >= 360) baseAngle -= 360;
	    }
	}
	
	/**
	 * Two shots, 7 degrees either side of angle.
	 */
	public static final void spawnSpread(
	        int angle,
	        int x, int y,
	        int offsetAngle, int shotSpeed,
	        int offsetDistance, int counterType) {

	    // Angles below 0 wrap up by 360.
	    int left = angle - 7;
	    if (left < 0) left += 360;

	    spawnShot(27, 127,
	            x, y,
	            left, offsetAngle, shotSpeed,
	            offsetDistance, counterType);

	    // Angles of 360 or more wrap down.
	    int right = angle + 7;
	    if (right >= 360) right -= 360;

	    spawnShot(27, 127,
	            x, y,
	            right, offsetAngle, shotSpeed,
	            offsetDistance, counterType);
	}

	/**
	 * Three shots: one along angle and one 10 degrees to each side.
	 */
	public static final void spawnTriple(
	        int angle,
	        int x, int y,
	        int offsetAngle, int shotSpeed,
	        int offsetDistance, int counterType) {

	    spawnShot(27, 127,
	            x, y,
	            angle, offsetAngle, shotSpeed,
	            offsetDistance, counterType);

	    // Left shot, wrapped into 0..359.
	    int left = angle - 10;
	    if (left < 0) left += 360;

	    spawnShot(27, 127,
	            x, y,
	            left, offsetAngle, shotSpeed,
	            offsetDistance, counterType);

	    // Right shot, wrapped into 0..359.
	    int right = angle + 10;
	    if (right >= 360) right -= 360;

	    spawnShot(27, 127,
	            x, y,
	            right, offsetAngle, shotSpeed,
	            offsetDistance, counterType);
	}
}
