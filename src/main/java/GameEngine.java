import java.util.Random;
import javax.microedition.lcdui.Image;

// Static game state, the main loop, the frame timing, and the loading, splash, title,
// mission select, briefing and result screens.
public final class GameEngine {
    public static final short[] START_FRAMES = {
        0, 3, 9, 24, 20, 5, 24, 40, 27, 72, 33, 40, 36, 128, 42, 128, 47, 8, 44, 24, 49, 128, 51, 256, 15, 24,
        18, 72, 53, 25, 58, 3, 61, 5, 64, 256, 66, 72, 6, 128, 56, 24, 40, 128, 13, 128, 69, 24, 75, 25,
        79, 3, 82, 128, 84, 3, 87, 72, 90, 24, 92, 1032, 94, 5, 96, 40, 99, 128, 101, 256, 111, 1,
        114, 77, 118, 3
    };
    public static int level;
    public static int stepCounter;
    public static int bestScore;
    public static int score;
    public static int lives;
    public static int bonusCount;
    public static long levelStartTime;
    public static long levelTime;
    public static boolean levelComplete;
    public static short hullPoints;
    public static short maxHullPoints;
    public static short shieldPoints;
    public static short maxShieldPoints;
    public static int viewX;
    public static int viewY;
    public static int viewAngle;
    public static int frameScale = MathUtil.fixedFromDecimal(1, 0);
    public static final int SLIDE_SPEED = MathUtil.toFixed(6);
    public static final int SCROLL_SPEED = MathUtil.toFixed(4);
    public static final int MISSION_SLIDE_SPEED = MathUtil.toFixed(25);
    public static final int MISSION_SLIDE_STEP = MathUtil.toFixed(5);
    public static final int MAX_SPEED = MathUtil.fixedFromDecimal(49, 1);
    public static final int TURN_RATE = MathUtil.toFixed(15);
    public static final int BOOST_SPEED = MathUtil.toFixed(25);
    public static final int BULLET_SPEED = MathUtil.toFixed(10);
    public static final int LASER_SPEED = MathUtil.toFixed(10);
    public static final int ENEMY_RANGE = MathUtil.toFixed(20);
    public static int playerX;
    public static int playerY;
    public static int playerAngle;
    public static int playerSpeed;
    public static int playerTurn;
    private static boolean running;
    public static int loadCounter;
    public static int loadProgress;
    public static int loadSpeed;
    public static int targetX;
    public static int targetY;
    public static boolean vibrationEnabled = false;
    public static boolean autoFire = false;
    public static String levelName;
    public static String statusText;
    public static int countdown;
    public static int screenPhase;
    public static int pendingState;
    public static int previousScreen = 0;
    public static int menuIndex;
    public static int menuOffset;
    public static int mode;
    public static boolean pauseRequested;
    public static int messageTimer;
    public static int messageIndex;
    public static long pauseStartTime;
    public static long totalPauseTime;
    public static long messageStartTime;
    public static boolean dirty;
    private static GameView view;
    public static Random random;
    public static int frameCounter;
    public static int fullCircle = MathUtil.toFixed(360);
    public static int baseSpeed;
    private static short framesPerSecond;
    private static long lastFrameTime;
    private static long currentTime;
    private static long frameDuration;
    public static GameObject player;
    public static byte playerType;
    public static Image loadingImage = null;
    public static Image bgImage = null;
    public static Image titleImage;
    public static Image background = null;
    public static Image hudImage;
    public static long splashEndTime;
    public static boolean scrollingUp;
    public static boolean scrollingDown;
    public static Image arrowImage;
    public static boolean textScreenActive;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int radarX;
    public static int radarY;
    public static int radarSize;
    public static int radarRange;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int energyBarX;
    public static int energyBarY;
    public static int energyBarWidth;
    public static int energyBarHeight;
    public static int textX;
    public static int textY;
    public static final int RADAR_SCALE = MathUtil.toFixed(20);
    public static final short[] MUSIC_IDS = {259, 260, 261};
    public static boolean musicPlaying = false;
    public static long[] frameTimes;
    public static int frameIndex = 0;
    public static int selectedMission;
    public static int nextMission;
    public static int slideSpeed;
    public static int slideX;
    public static int slideSteps;
    public static int resultScrollY;
    public static int resultTextHeight;
    public static boolean hasExtra;
    public static int briefingScrollY;
    public static int briefingTextHeight;
    public static String text;
    public static char inputChar;
    public static int inputIndex;
    public static StringBuffer inputBuffer;
    public static char lastChar;
    public static int inputTimer;
    public static short[] menuItems = {3, 4, 5, 6, 7, 8};
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuAnimation;
    public static int menuAnimationStep;
    private static final int[] WEAPON_DAMAGE = {2, 1, 1, 4, 1, 2};
    private static int weaponIndex;
    private static final int[] WEAPON_COST = {1, 2, 2, 8, 2, 1};
    private static int weaponCooldown;
    private static short[] enemyTypes;
    private static short[] enemyHealth;
    private static boolean[] enemyActive;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyState;
    private static boolean[] enemyVisible;
    private static boolean enemiesCleared;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveCount;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean warningShown;
    public static Image bossImage;
    public static Image warningImage;
    public static int warningX;
    public static int warningTimer;
    public static boolean shieldActive;
    public static boolean boostActive;
    public static boolean firing;
    public static Image shipImage;
    public static Image enemyImage;
    public static Image effectImage;
    public static int kills;
    public static int shotsFired;
    public static int shotsHit;
    public static int accuracy;
    public static int timeBonus;
    public static int killBonus;
    public static int accuracyBonus;
    public static int totalScore;
    public static int displayedScore;
    public static int scoreStep;
    public static int rankIndex;
    public static int medalIndex;
    public static int statIndex;
    public static int statTimer;
    public static int statY;
    public static int statX;
    public static int summaryLine;
    public static int summaryCount;
    public static int summaryTimer;
    public static int summaryY;
    public static int resultState;
    public static int resultTimer;
    public static int resultX;
    public static int resultY;
    public static int resultCounter;
    public static String rankText;
    public static String medalText;
    public static String summaryText;
    public static int highScore;
    public static int highLevel;
    public static int highRank;
    public static boolean newHighScore;
    public static boolean resultShown;
    public static boolean resultSkipped;
    private static int flashTimer;
    private static int flashColor;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static Image flashImage;
    private static final int SHAKE_AMOUNT = MathUtil.toFixed(2);
    private static final int FLASH_SPEED = MathUtil.toFixed(2);
    private static final int SHAKE_DECAY = MathUtil.toFixed(4);
    private static final int FLASH_DURATION = MathUtil.toFixed(20);
    public static final int SHIP_ACCEL = MathUtil.toFixed(3);
    public static final int SHIP_DECEL = MathUtil.toFixed(2);
    public static final int SHIP_MAX_SPEED = MathUtil.toFixed(14);
    public static final int SHIP_MIN_SPEED = MathUtil.toFixed(8);
    public static final int SHIP_TURN_SPEED = MathUtil.fixedFromDecimal(15, 1);
    public static final int BOOST_MAX_SPEED = MathUtil.toFixed(10);
    public static final int BRAKE_SPEED = MathUtil.toFixed(7);
    public static final int ENEMY_TURN_SPEED = MathUtil.fixedFromDecimal(15, 1);
    public static final int ENEMY_SPEED = MathUtil.toFixed(7);
    public static final int ENEMY_MAX_SPEED = MathUtil.toFixed(11);
    public static final int MISSILE_TURN_SPEED = MathUtil.fixedFromDecimal(15, 1);
    public static final int MISSILE_RANGE = MathUtil.toFixed(200);
    public static final int MISSILE_SPEED = MathUtil.toFixed(15);
    public static final int COLLISION_RADIUS = MathUtil.toFixed(3);
    public static int lockRange = MathUtil.toFixed(40);
    public static int missileX;
    public static int missileY;
    public static int missileAngle;
    public static int missileTimer;
    public static int missileTarget;
    public static int lockTimer;
    public static int lockTarget;
    public static int lockX;
    public static int lockY;
    public static int lockState;
    public static byte missileCount;
    public static int formationX;
    public static int formationY;
    public static int formationAngle;
    public static int formationTimer;
    public static int formationIndex;
    public static int formationSize;
    public static int spawnTimer;
    public static int spawnX;
    public static int spawnY;
    public static int spawnIndex;
    public static int spawnCount;
    public static int spawnDelay;
    public static int asteroidX;
    public static int asteroidY;
    public static int asteroidSpeed;
    public static int asteroidTimer;
    public static int asteroidCount;
    public static int dockX;
    public static int dockY;
    public static boolean docking;
    public static boolean docked;
    public static final int DOCK_SPEED = MathUtil.fixedFromDecimal(5, 1);
    public static final int DOCK_RANGE = MathUtil.toFixed(6);
    public static int dockStage = 1;
    public static final int DOCK_TIME = MathUtil.toFixed(10);
    public static final int DRIFT_SPEED = MathUtil.toFixed(1);
    public static final int DRIFT_ACCEL = MathUtil.toFixed(1);
    public static final int ESCORT_SPEED = MathUtil.fixedFromDecimal(30, 1);
    public static final int ESCORT_RANGE = MathUtil.fixedFromDecimal(30, 1);
    public static final int ESCORT_DISTANCE = MathUtil.toFixed(20);
    public static final int FRICTION = MathUtil.fixedFromDecimal(1, 1);
    public static final int BOUNCE = MathUtil.fixedFromDecimal(3, 1);
    public static final int GRAVITY_MIN = MathUtil.fixedFromDecimal(20, 1);
    public static final int GRAVITY_MAX = MathUtil.fixedFromDecimal(21, 1);
    public static final int HIT_RADIUS = MathUtil.toFixed(6);
    public static int gravityX;
    public static int gravityY;
    private static int gravityTimer;
    private static boolean gravityActive;
    private static int escortX;
    private static int escortY;
    private static int escortAngle;
    private static int escortHealth;
    private static int escortTimer;
    private static int escortState;
    private static int escortTarget;
    private static int escortSpeed;
    private static int escortIndex;
    public static int[] escortFrames = {4, 5, 6, 7, 8};
    public static boolean[] objectivesDone;
    public static int objectiveIndex;
    public static int objectiveCount;
    public static int objectiveTimer;
    public static final int OBJECTIVE_RANGE = MathUtil.toFixed(100);
    public static final int OBJECTIVE_RANGE_FAR = MathUtil.toFixed(300);
    public static final int OBJECTIVE_RADIUS = MathUtil.toFixed(100);
    private static int beaconX;
    private static int beaconY;
    private static long beaconTime;
    private static int beaconIndex;
    private static int beaconCount;
    private static int beaconTimer;
    private static boolean beaconActive;
    public static int tutorialStep;
    public static boolean tutorialShown;
    public static boolean tutorialDone;
    public static int starAlpha = 128;
    public static boolean starsEnabled = false;
    private static byte[] waveOffsets = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23,
            18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};
    public static int starIndex = 0;
    public static boolean starsMoving = false;
    private static int[] explosionFrames = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static int[] smokeFrames = {2, 3, 4, 5, 6};
    private static int[] sparkFrames = {3, 4, 5, 6, 7, 8, 9};
    private static int[] debrisFrames = {20, 21, 22, 23, 24, 25};
    private static int[] fireFrames = {20, 21, 22, 23, 24, 25, 26, 27};
    public static int[][] particleData;
    public static int[][] particleVelocity;
    public static boolean[][] particleActive;
    public static int[] particleLife;
    public static int[] particleType;
    public static short[] particleFrame;
    public static int[][] trailPoints;
    public static int[] trailLength;
    public static int particleCount;
    public static int particleIndex;
    public static int trailIndex;
    public static int trailCount;
    private static short[] soundQueue;
    private static byte[] soundPriority;
    private static int soundIndex;
    public static final int PICKUP_SPEED = MathUtil.toFixed(1);
    public static final int PICKUP_RANGE = MathUtil.toFixed(4);
    private static int pickupX;
    private static int pickupY;
    private static int pickupType;
    private static int pickupTimer;
    private static int pickupCount;
    private static short pickupFrame;
    private static int pickupFlashTimer;
    private static int pickupValue;
    private static byte pickupState;
    public static final int SPARK_SPEED = MathUtil.toFixed(2);
    public static final int SPARK_DRAG = MathUtil.fixedFromDecimal(5, 2);
    public static final int SPARK_SIZE = MathUtil.toFixed(2);

    /**
     * Runs until state 16 clears running. Each pass dispatches on countdown, then measures the
     * frame and recomputes frameScale. Every screen reads frameScale for its motion.
     */
    public static final void mainLoop() {
        int frameStep = MathUtil.fixedFromDecimal(1, 0);
        frameTimes = new long[10];
        random = new Random();
        frameCounter = 0;
        running = true;
        mode = 0;
        pauseRequested = false;
        view = BSG.s_device;
        // Starts in state 0, the initial loading screen.
        setScreen(0, 0, false);
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            // Not called in state 0.
            if (GameView.visible && countdown != 0) unload();
            switch (countdown) {
            case 0:
            case 14:
                showScreen(countdown);
                break;

            case 1:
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
                if (GameView.visible) {
                    updateState2();
                    view.renderFrame();
                }
                break;

            case 11:
                updateIntro();
                break;

            case 12:
                resetLevel();
                break;

            case 13:
                showSplash("universalLogo.png", 3000, 16, 14);
                break;

            case 15:
                nextLevel();
                break;

            case 16:
                running = false;
                break;

            default:
                break;
            }

            updateFrameTimer();
            short frameRate = framesPerSecond;

            // Clamping to 15..60 keeps the ratio below within 0.5..2. A hitch or an unmeasured
            // rate can therefore never scale movement by more than double.
            if (frameRate > 60) frameRate = 60;
            if (frameRate < 15) frameRate = 15;
            // scale movement so that it runs at the same speed as at 30 frames per second
            int frameRatio = MathUtil.fixedDiv(MathUtil.toFixed(30), MathUtil.toFixed(frameRate));
            int targetScale = MathUtil.fixedMul(baseSpeed, frameRatio);
            // move the scale one step towards the target to smooth out spikes
            if (frameScale < targetScale) {
                frameScale += frameStep;
                if (frameScale > targetScale) frameScale = targetScale;
            } else {
                frameScale -= frameStep;
                if (frameScale < targetScale) frameScale = targetScale;
            }
        }

        // Reached only after state 16, telling the view to stop before MathUtil shuts down.
        GameView.running = false;
        MathUtil.shutdown();
    }

    public static final void updateFrameTimer() {
        currentTime = System.currentTimeMillis();
        // the ring buffer holds the last 10 frame times, so 10000 / span gives frames per second
        if (frameTimes[frameIndex] != 0) framesPerSecond = (short)(10000 / ((int)(currentTime - frameTimes[frameIndex])));
        frameDuration = (int)(currentTime - lastFrameTime);
        long t;
        // When a frame took longer than 66 ms (1000 / 15, integer division), the stored stamp is
        // the previous stamp plus 66 rather than the real time. One long stall then counts as a 15
        // fps frame instead of dragging the average down for the next 10 frames. For example, a
        // previous stamp of 1000 and a current time of 1500 stores 1066.
        if (frameDuration > 1000 / 15) {
            int previousIndex = frameIndex - 1;
            // Index 0 wraps to the last slot, 9.
            if (previousIndex < 0) previousIndex = 10 - 1;
            if (frameTimes[previousIndex] != 0) {
                t = frameTimes[previousIndex] + (1000 / 15);
            } else {
                t = currentTime;
            }
        } else {
            t = currentTime;
        }
        frameTimes[frameIndex++] = t;
        if (frameIndex == 10) frameIndex = 0;

        // Caps the loop at about 60 fps: a frame that took less than 16 ms sleeps for the rest.
        // For example, 10 ms of work sleeps 6 ms; otherwise the thread only yields.
        if (frameDuration < (1000 / 60)) {
            try {
                Thread.currentThread();
                Thread.sleep((1000 / 60) - frameDuration);
            } catch(Exception exception) {
            }
        } else {
            Thread.yield();
        }

        // frameCounter advances only while mode is 0.
        if (mode == 0) frameCounter++;
        // Taken after the sleep, so the next frameDuration measures only that frame's work and not
        // this sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Shows the loading screen while the blocking load runs on this thread and the view runs on
     * its own thread. State 0 loads the table and the cache and then leads to state 1. State 14
     * loads the bundle for level and stepCounter and then leads to state 10.
     */
    public static final void showScreen(int screen) {
        if (screen == 0) MathUtil.loadTable();
        if (GameEngine.loadingImage == null) {
            try {
                GameEngine.loadingImage = Image.createImage("/loadingScreen.png");
            } catch (Exception exception) { }
        }

        setScreen(-1, -1, true);

        loadCounter = 0;
        // Progress starts at 85, and the wait below ends only once the value reaches 255.
        loadProgress = 85;

        switch(screen) {
        case 0:
            loadSpeed = 12;
            break;
        case 14:
            loadSpeed = 255;
            // Level 0 has its own title. A bonus stage shows its number counted from 20, so level
            // 21 is shown with 1.
            if (GameEngine.level == 0) {
                GameEngine.levelName = MathUtil.strings[31];
            } else if (GameEngine.isBonusStage(GameEngine.level)) {
                GameEngine.levelName = new StringBuffer().append(MathUtil.strings[32]).append(GameEngine.level - 20).toString();
            } else {
                GameEngine.levelName = new StringBuffer().append(MathUtil.strings[30]).append(GameEngine.level).toString();
            }
            break;
        }

        Thread t = new Thread(view);
        // 10 is Thread.MAX_PRIORITY in MIDP.
        t.setPriority(10);
        t.start();
        switch (screen) {
        case 0:
            MathUtil.loadCache();
            break;
        case 14:
            MathUtil.loadStageBundle(level, stepCounter);
            break;
        }

        // wait until the loading screen has finished its progress
        while (loadProgress < 255) loadProgress = loadProgress;
        // The next screen is set before loaderActive is cleared. The thread is then waited on
        // until it has exited, so it is not drawing when loadingImage is dropped.
        switch(screen) {
        case 0:
            setScreen(1, 1, false);
            break;
        case 14:
            setScreen(10, 10, false);
            break;
        }

        view.loaderActive = false;
        while (t.isAlive()) { }

        // The loading image is released and collected before the next screen decodes its own
        // images.
        loadingImage = null;
        System.gc();
    }

    /**
     * Shows one logo for at least delay milliseconds, then calls setScreen with the given screen
     * and state. Phase 0 falls through into phase 1 on purpose, so the first frame is drawn in the
     * same pass as the decoding.
     */
    public static final void showSplash(final String imageName, int delay, int screen, int state) {
        switch (screenPhase) {
        case 0:
            byte[] b = MathUtil.loadAsset(imageName);
            titleImage = Image.createImage(b, 0, b.length);
            splashEndTime = System.currentTimeMillis() + (long)delay;

            // The fade-in is started only for state 13.
            if (GameEngine.countdown == 13) {
                MathUtil.fadeIn(0, 0, MathUtil.toFixed(1));
            }
            setScreen(-1, -1, true);
            screenPhase = 1;
        case 1:
            view.renderFrame();
            // lastFrameTime is stamped at the end of the previous frame, so the switch happens on
            // the first frame drawn after the deadline.
            if (lastFrameTime > splashEndTime) {
                setScreen(screen, state, false);
                // The logo is released and collected before the next screen loads its images.
                titleImage = null;
                System.gc();
            }
            break;
        }
    }

    public static final void showTitleScreen() {
        if (GameEngine.bgImage == null) {
            byte[] b = MathUtil.loadAsset("menuScreen.png");
            bgImage = Image.createImage(b, 0, b.length);
        }

        setScreen(-1, -1, true);

        view.renderFrame();
        int pressed = 0;
        // 0x40 enables sound and 0x80 disables it, and either one leads to state 5. If both are
        // held in one frame, the 0x80 test runs last, so sound ends up off.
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
            setScreen(5, 5, false);
            // The title image is reloaded only if it was released here.
            GameEngine.bgImage = null;
        }
    }

    /**
     * Phase 0 initialises and falls through to phase 1, which slides the panel in. Phase 2 takes
     * input, phase 3 animates the mission card, phase 4 slides out and starts a run, and phase 5
     * returns to state 5. selectedMission stays within 0..unlockedLevel.
     */
    public static final void showLevelSelect() {
        switch (screenPhase) {
        case 0:
            if (GameEngine.background == null) {
                byte[] b = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(b, 0, b.length);
            }
            selectedMission = MathUtil.unlockedLevel;
            nextMission = -1;
            // 88 is the card's resting x. The card leaves past 276 or -100.
            slideX = 88;
            slideSteps = 0;
            setScreen(-1, -1, true);
            screenPhase = 1;
            GameView.margin = 88;
            MathUtil.fadeIn(0, 0, MathUtil.toFixed(1));
        case 1:
            view.renderFrame();
            // The margin shrinks from 88 to 0, then input is accepted.
            GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin < 0) {
                GameView.margin = 0;
                screenPhase = 2;
            }
            break;

        case 2:
            view.renderFrame();
            if ((GameView.pressed & 4) != 0 && selectedMission > 0) {
                // Each held repeat adds MISSION_SLIDE_STEP to the base speed. Because slideSteps
                // is capped at 6, the speed before frameScale ranges from 25 up to 25 + 6 * 5 =
                // 55.
                int acceleration = MISSION_SLIDE_STEP * slideSteps;
                nextMission = selectedMission - 1;
                // A positive speed moves the card right and shows the previous mission.
                slideSpeed = MathUtil.fromFixed(MathUtil.fixedMul(MISSION_SLIDE_SPEED + acceleration, frameScale));
                slideX = 88;

                slideSteps++;
                if (slideSteps > 6) {
                    slideSteps = 6;
                }

                screenPhase = 3;
            }
            // Tested after the left key, so if both are held in one frame, this branch's mission
            // and speed win.
            if ((GameView.pressed & 8) != 0 && selectedMission < MathUtil.unlockedLevel) {
                int acceleration = MISSION_SLIDE_STEP * slideSteps;
                nextMission = selectedMission + 1;
                // A negative speed moves the card left and shows the next mission.
                slideSpeed = -MathUtil.fromFixed(MathUtil.fixedMul(MISSION_SLIDE_SPEED + acceleration, frameScale));
                slideX = 88;

                slideSteps++;
                if (slideSteps > 6) {
                    slideSteps = 6;
                }

                screenPhase = 3;
            }
            // Releasing both arrows resets the acceleration.
            if ((GameView.pressed & 0xc) == 0) {
                slideSteps = 0;
            }
            if ((GameView.justPressed & 0x10) != 0) {
                screenPhase = 4;
            }
            // Going back is allowed only when this screen was entered from state 5 or 8.
            if ((GameView.justPressed & 0x40) != 0 && (GameEngine.previousScreen == 5 || GameEngine.previousScreen == 8)) {
                screenPhase = 5;
            }
            break;
            
        case 3:
            view.renderFrame();
            // First leg: the card moves until it is past an edge. The selection then changes and
            // the card re-enters from the opposite edge, for example leaving right past 276 and
            // re-entering at -100.
            if (nextMission != -1) {
                slideX = slideX + slideSpeed;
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
                // Second leg, entering from 276 with a negative speed: the card stops once it
                // reaches 88 from above.
                if (slideX >= 88) {
                    slideX = slideX + slideSpeed;
                    if (slideX < 88) {
                        slideX = 88;
                        screenPhase = 2;
                        menuAnimation = 0;
                    }
                } else {
                    // Second leg, entering from -100 with a positive speed: the card stops once it
                    // reaches 88 from below.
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
            GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin > 88) {
                GameView.margin = 88;
            }
            view.renderFrame();
            // The run starts only once the panel is fully out, at margin 88.
            if (GameView.margin == 88) {
                GameEngine.background = null;
                System.gc();
                GameEngine.level = selectedMission;
                GameEngine.stepCounter = 0;
                // A new run from mission select always starts with 3 lives and a best score of 0.
                // Setting dirty to true lets the briefing return here.
                GameEngine.lives = 3;
                GameEngine.bestScore = 0;
                GameEngine.dirty = true;
                setScreen(8, 8, false);
                // The margin is reset after setScreen, so the next screen starts from 0 before it
                // sets its own slide.
                GameView.margin = 0;
            }
            break;

        case 5:
            GameEngine.background = null;
            System.gc();
            setScreen(5, 5, false);
            break;
        }
    }

    /**
     * Phase 0 computes the results and unlocks the next level, then falls through into the
     * slide-in. Phase 2 scrolls, and phase 3 slides out and picks the next screen.
     */
    public static final void showResultScreen() {
        GameEngine.textScreenActive = false;

        switch (screenPhase) {
        case 0:
            MathUtil.resetGameState();
            // Mode 0 lets frameCounter advance again.
            mode = 0;
            if (GameEngine.background == null) {
                byte[] b = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(b, 0, b.length);
            }

            // Results are calculated before the unlock, so they still refer to the level just
            // played.
            calculateResults();
            MathUtil.unlockNextLevel(level);

            // hasExtra is true only on the result screen where unlockedLevel first passes 20.
            // extraUnlocked keeps it from being set again.
            if (!MathUtil.extraUnlocked && MathUtil.unlockedLevel > 20) {
                MathUtil.extraUnlocked = true;
                GameEngine.hasExtra = true;
            } else {
                GameEngine.hasExtra = false;
            }

            MathUtil.playSelectSound();
            resultScrollY = 50;
            // 999 keeps the taller-than-165 test passing, so scrolling up is allowed until another
            // height is stored.
            resultTextHeight = 999;
            setScreen(-1, -1, true);
            screenPhase = 1;
            GameView.margin = 88;
            textScreenActive = true;

        case 1:
            view.renderFrame();
            GameView.margin -= MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin < 0) {
                GameView.margin = 0;
                screenPhase = 2;
            }
            break;

        case 2:
            textScreenActive = true;
            view.renderFrame();
            GameEngine.scrollingUp = false;
            GameEngine.scrollingDown = false;
            if ((GameView.pressed & 2) != 0 && GameEngine.resultTextHeight > 165) {
                resultScrollY = resultScrollY - MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingUp = true;
            }
            if ((GameView.pressed & 1) != 0) {
                resultScrollY = resultScrollY + MathUtil.fromFixed(MathUtil.fixedMul(SCROLL_SPEED, frameScale));
                GameEngine.scrollingDown = true;
            }
            // Scrolling down stops at the starting offset of 50.
            if (resultScrollY > 50) {
                resultScrollY = 50;
            }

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
                // Level 22 ends the sequence and returns to state 5.
                if (level == 22) {
                    setScreen(5, 5, false);
                } else {
                    // If the next level is already unlocked, the run continues to its briefing.
                    // Clearing dirty disables going back from that briefing. Otherwise the run
                    // goes to mission select.
                    if (GameEngine.level + 1 <= MathUtil.unlockedLevel) {
                        GameEngine.level++;
                        GameEngine.stepCounter = 0;
                        GameEngine.dirty = false;
                        setScreen(8, 8, false);
                    } else {
                        setScreen(7, 7, false);
                    }
                }
                GameView.margin = 0;
            }
            break;
        }
    }

    /**
     * Phase 0 builds the text and falls through into the slide-in. Phase 2 scrolls, phase 3 starts
     * the mission, and phase 4 slides back to mission select.
     */
    public static final void showBriefingScreen() {
        GameEngine.textScreenActive = false;
        
        switch (screenPhase) {
        case 0:
            if (GameEngine.background == null) {
                byte[] b = MathUtil.loadAsset("missionScreen.png");
                GameEngine.background = Image.createImage(b, 0, b.length);
            }

            briefingScrollY = 50;
            briefingTextHeight = 999;
            setScreen(-1, -1, true);
            screenPhase = 1;
            GameView.margin = 88;
            textScreenActive = true;
            // The briefing text is three strings. Two of them are indexed by level, so level must
            // stay within both string ranges.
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
            textScreenActive = true;
            view.renderFrame();
            GameEngine.scrollingUp = false;
            GameEngine.scrollingDown = false;
            if ((GameView.pressed & 2) != 0 && GameEngine.briefingTextHeight > 165) {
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

            if ((GameView.justPressed & 0x10) != 0) {
                screenPhase = 3;
            }
            // Going back to mission select is offered only while dirty is set, which is when the
            // run came from that screen.
            if (GameEngine.dirty && (GameView.justPressed & 0x40) != 0) {
                screenPhase = 4;
            }
            break;

        case 3:
            // The background and text are released before the level load, which needs the memory.
            background = null;
            text = null;
            System.gc();
            setScreen(14, 13, false);
            break;

        case 4:
            GameView.margin += MathUtil.fromFixed(MathUtil.fixedMul(SLIDE_SPEED, frameScale));
            if (GameView.margin > 88) {
                GameView.margin = 88;
            }
            view.renderFrame();
            if (GameView.margin == 88) {
                GameEngine.background = null;
                System.gc();
                setScreen(7, 7, false);
                GameView.margin = 0;
            }
            break;
        }
    }

}
