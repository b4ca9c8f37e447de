import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    public static int                    level;
    public static int                    stepCounter;
    public static int                    countdown;
    public static int                    alertPending                    = 0;

    public static long                   elapsedTicks;
    public static long                   timeLimit;
    public static boolean                active;
 
    public static short                  boostLevel;
    
    public static int                    airCount;

    public static int                    bonusPoints;
    public static int                    comboCount2;
    public static int                    difficulty2              = MathUtil.randomRange(1, 0);
    
    public static final int              SPAWN_DELAY                 =MathUtil.toFixed(6);
    public static final int              FLAG_DELAY                  =MathUtil.toFixed(4);
    public static final int              cursorRange                   =MathUtil.toFixed(25);
    public static final int              pageSize                     =MathUtil.toFixed(5);
    public static final int              maxStage                      =MathUtil.randomRange(49, 1);
    public static final int              flashRate                     =MathUtil.toFixed(15);
    public static String                 levelName;
    public static String                 message;
    public static int                    stateFlags;
    public static int                    hudState;
    public static int                    heightLimit;
    
    public static long                   pausedTime;
    
    public static long                   currentTrack;
    public static Random                 random;
    
    
    // global frame counter for event timing
    public static int                    frameCount;
    
    public static int                    radarRange      = MathUtil.toFixed(360);
    
    
    public static int                    blinkTimer;
    public static Sprite                 player;
    public static int                    hitFlash;
    public static int                    shotCount;
    public static int                    sparkVX;
    public static int                    endTick;
    public static int                    bonusValue;
    public static int                    sparkValue;
    public static int                    iconX2;
    public static int                    iconY;
    public static int                    explodeX;
    public static int                    explodeY;
    public static int                    explodeTick;
    public static int                    explodeSprite;
    public static final short            explodeFrames[] = { 0x103, 0x104, 0x105 };
    public static boolean                hasEnergyBar;
    public static boolean                hasHeart;
    public static boolean                pendingStart;
    public static Image                  arrowsImage;
    public static Image                  heartImage;
    public static int targetX;
    public static int targetY;
    public static boolean                hasTarget;
    public static boolean                cameraMoving;
    public static boolean                showFleetBar;
    public static Image                  fleetBarImage;
    public static final int radarTick =MathUtil.toFixed(10);
    
    public static boolean                stageAvailable[];
    public static boolean                goalReached;
    // track ids for level 2
    private static int                   reconTargets[]  = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

    // track ids for levels 4 and 19
    private static int                   scanTargets[]   = { 2, 3, 4, 5, 6 };
    // track ids for level 6, first track
    private static int                   escortTargets[] = { 3, 4, 5, 6, 7, 8, 9 };
    // track ids for level 6, second track
    private static int                   survivalTargets[] = { 20, 21, 22, 23, 24, 25 };
    // track ids for level 13
    private static int                   defendTargets[] = { 20, 21, 22, 23, 24, 25, 26, 27 };

    public static int[][]                gridTable;
    public static int[][]                trackPosY;
    // true once the track entry has been reached
    public static boolean[][]            trackHit;
    public static int[]                  targetCoords;
    // number of reached entries per track
    public static int[]                  coordOffsets;
    public static short[]                trackType;
    public static int[][]                trackIds;
    public static int[]                  speedSamples;
    public static int                    sampleHead;
    public static int                    sampleTail;
    public static int                    sampleTotal;
    public static int                    speedStreak;
    private static short                 blipIds[];
    private static byte                  blipMask[];
    private static int                   blipNext;

    public static final int minTrackDelay = MathUtil.toFixed(1);
    public static final int maxTrackDelay = MathUtil.toFixed(4);

    /**
     * Resets every per-stage flag before the switch, so a stage only gets the features its case
     * turns on. The arrow and fleet bar images stay cached across stages and load only while null;
     * clearAssets drops them.
     */
    public static final void resetStage() {
        boolean needArrows = false;
        pendingStart = false;
        hasHeart = false;
        cameraMoving = false;
        hasEnergyBar = false;
        showFleetBar = false;
        goalReached = false;
        active = false;
        Config.timerBonus = 0;
        // alertPending is reused per stage: a kill countdown for some levels and a success marker
        // (1) for the timed track levels, which unlockStage reads.
        switch (level) {
        case 1:
            alertPending = 90;
            break;

        case 2:
            allocTracks(1);
            initTrack(reconTargets, (short) 51, 0);
            timeLimit = 120000L;
            pendingStart = true;
            hasHeart = true;
            cameraMoving = true;
            hasEnergyBar = true;
            needArrows = true;
            alertPending = 0;
            heartImage = MathUtil.loadImage("supplies.png", 0);
            break;

        // Level 4 falls through into the level 19 setup and adds debris; the level check below
        // then gives it the shorter limit and the timer bonus.
        case 4:
            initDebris();
            // falls through
        case 19:
            allocTracks(1);
            initTrack(scanTargets, (short) 53, 0);
            if (level == 4) {
                timeLimit = 90000L; // 1.5 minutes
                Config.timerBonus = 16;
            } else {
                timeLimit = 120000L; // 2 minutes
            }
            pendingStart = true;
            hasHeart = true;
            cameraMoving = true;
            hasEnergyBar = true;
            needArrows = true;
            alertPending = 0;
            heartImage = MathUtil.loadImage("civilianShipIcon.png", 0);
            break;

        case 5:
        case 12:
            showFleetBar = true;
            break;

        case 6:
            allocTracks(2);
            initTrack(escortTargets, (short) 51, 0);
            initTrack(survivalTargets, (short) 64, 1);
            timeLimit = 180000L;
            pendingStart = true;
            hasHeart = true;
            cameraMoving = true;
            hasEnergyBar = true;
            needArrows = true;
            alertPending = 0;
            heartImage = MathUtil.loadImage("supplies.png", 0);
            break;

        case 7:
            needArrows = true;
            alertPending = 1;
            break;

        case 8:
            cameraMoving = true;
            alertPending = 50;
            break;

        case 9:
            timeLimit = 180000L;
            cameraMoving = true;
            alertPending = 17;
            break;

        case 11:
            timeLimit = 120000L;
            alertPending = 1;
            showFleetBar = true;
            break;

        case 13:
            initDebris();
            allocTracks(1);
            initTrack(defendTargets, (short) 75, 0);
            timeLimit = 90000L;
            cameraMoving = true;
            pendingStart = true;
            hasEnergyBar = true;
            needArrows = true;
            hasHeart = true;
            heartImage = MathUtil.loadImage("npcViperIcon.png", 0);
            Config.timerBonus = 16;
            break;

        // stepCounter selects the phase: 0 is the timed phase, any other value only shows the
        // fleet bar.
        case 14:
            if (stepCounter == 0) {
                timeLimit = 180000L;
                cameraMoving = true;
                alertPending = 1;
                needArrows = true;
            } else {
                showFleetBar = true;
            }
            break;

        case 15:
            timeLimit = 180000L;
            cameraMoving = true;
            alertPending = 31;
            break;

        case 16:
            timeLimit = 120000L;
            cameraMoving = true;
            alertPending = 17;
            break;

        case 17:
            alertPending = 40;
            break;

        case 18:
            initSparks();
            break;

        case 20:
            showFleetBar = true;
            alertPending = 9;
            break;

        case 22:
            alertPending = 19;
            break;

        case 0:
        case 3:
        case 10:
        case 21:
        default:
            break;
        }
        if (needArrows && arrowsImage == null) {
            arrowsImage = MathUtil.loadImage("arrows.png", 0);
        }
        if (showFleetBar && fleetBarImage == null) {
            fleetBarImage = MathUtil.loadImage("fleetBar.png", 0);
        }
        if (level == 0) {
            levelName = MathUtil.textTable[31];
        } else if (isBonusStage(level)) {
            levelName = (new StringBuffer()).append(MathUtil.textTable[32]).append(level - 20).toString();
            stateFlags |= 0x200000;
        } else {
            levelName = (new StringBuffer()).append(MathUtil.textTable[30]).append(level).toString();
        }
        comboCount2 = 0;
        bonusPoints = 0;
        airCount = 0;
        // The remainder of nextInt() % 4 lies in -3..3, so abs gives a transition index of 0..3.
        // random must be set before this runs.
        GameView.startTransition((byte) Math.abs(random.nextInt() % 4));
    }

    public static final void buildStageText() {
        // Stage text entries sit at 209 + level. The second phase of level 14 uses entry 232 and
        // skips the alert part.
        int textIndex = 209 + level;
        boolean showAlert = true;
        if (level == 14 && stepCounter == 1) {
            textIndex = 232;
            showAlert = false;
        }
        message = null;
        message = (new StringBuffer()).append(MathUtil.textTable[207]).append(MathUtil.textTable[textIndex]).toString();
        switch (level) {
        case 9:
        case 15:
        case 16:
        case 22:
            // Drops the last character of the text, then appends the remaining countdown in
            // parentheses. The combined text must not be empty.
            message = message.substring(0, message.length() - 1);
            message = (new StringBuffer()).append(message).append("(").append(String.valueOf(alertPending)).append(MathUtil.textTable[44])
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
            message = (new StringBuffer()).append(message).append(MathUtil.textTable[208]).append(MathUtil.textTable[233 + level]).toString();
            message = message.substring(0, message.length() - 1);
            switch (level) {
            case 1:
            case 8:
            case 17:
                if (alertPending != 0) {
                    message = (new StringBuffer()).append(message).append("(").append(String.valueOf(alertPending)).append(MathUtil.textTable[44])
                            .append(")").toString();
                } else {
                    message = (new StringBuffer()).append(message).append("(").append(MathUtil.textTable[258]).append(")").toString();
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
                if ((stateFlags & 0x200) != 0) {
                    message = (new StringBuffer()).append(message).append(MathUtil.textTable[45]).toString();
                }
                break;

            case 6:
                // Remaining entries on the second track: entry count minus reached count, e.g. 6 -
                // 2 = 4. Only valid after level 6 has set up two tracks.
                message = (new StringBuffer()).append(message).append("(").append(String.valueOf(targetCoords[1] - coordOffsets[1])).append(
                        MathUtil.textTable[44]).append(")").toString();
                break;

            case 11:
                if (alertPending == 0) {
                    message = (new StringBuffer()).append(message).append(MathUtil.textTable[45]).toString();
                }
                break;

            case 14:
                if (stepCounter == 0) {
                    if ((stateFlags & 0x200) != 0) {
                        message = (new StringBuffer()).append(message).append(MathUtil.textTable[45]).toString();
                    }
                }
                break;

            case 20:
                if (alertPending == 0) {
                    message = (new StringBuffer()).append(message).append("(").append(MathUtil.textTable[258]).append(")").toString();
                }
                break;
            }
        }
    }

    /**
     * trackType and speedSamples are not cleared here.
     */
    public static final void clearAssets() {
        gridTable = null;
        trackPosY = null;
        trackHit = null;
        targetCoords = null;
        coordOffsets = null;
        trackIds = null;
        stageAvailable = null;
        arrowsImage = null;
        fleetBarImage = null;
        heartImage = null;
        freeSparks();
        freeDebris();
    }

    /**
     * Each array gets one slot per track; initTrack must then fill every index before the track is
     * searched.
     */
    private static void allocTracks(int count) {
        gridTable = new int[count][];
        trackPosY = new int[count][];
        trackHit = new boolean[count][];
        targetCoords = new int[count];
        coordOffsets = new int[count];
        trackIds = new int[count][];
        trackType = new short[count];
    }

    /**
     * targetCoords[index] holds the entry count and coordOffsets[index] the reached count; the
     * track is complete when the two are equal. ids is stored by reference, not copied.
     */
    private static void initTrack(int[] ids, short type, int index) {
        int length = ids.length;
        targetCoords[index] = length;
        coordOffsets[index] = 0;
        trackType[index] = type;
        gridTable[index] = new int[length];
        trackPosY[index] = new int[length];
        trackHit[index] = new boolean[length];
        trackIds[index] = ids;
        // Config.lookup loads the entry for each id into the Config fields read on the next two
        // lines, so the order of these calls matters.
        for (int j = 0; j < length; j++) {
            Config.lookup((byte) Config.targetLayer, ids[j]);
            gridTable[index][j] = MathUtil.toFixed(Config.scaleX * Config.scaleY);
            trackPosY[index][j] = MathUtil.toFixed(Config.detailText * Config.detailScale);
            trackHit[index][j] = false;
        }

    }

    /**
     * Updates only the first entry with a matching id; an unknown id leaves the track unchanged.
     */
    private static void setTrackEntry(int id, int track, int x, int y) {
        int count = targetCoords[track];
        for (int k = 0; k < count; k++) {
            if (trackIds[track][k] != id) {
                continue;
            }
            gridTable[track][k] = x;
            trackPosY[track][k] = y;
            break;
        }
    }

    public static final void markTargetHit(Sprite sprite, int id) {
        int track = 0;
        boolean found = false;
        // No bound on track: a track whose trackType equals sprite.type must exist, or the index
        // runs past the arrays.
        while (!found) {
            if (trackType[track] == sprite.type) {
                found = true;
            } else {
                track++;
            }
        }
        int count = targetCoords[track];
        for (int k = 0; k < count; k++) {
            if (trackIds[track][k] != id) {
                continue;
            }
            // trackHit is not checked first, so reporting the same id twice counts it twice and
            // can push the reached count past the entry count.
            trackHit[track][k] = true;
            coordOffsets[track]++;
            if (sprite.type == 51) {
                sprite.x -= Config.hitOffsetX;
                sprite.y -= Config.hitOffsetY;
                sprite.flags |= 0x40;
            }
            break;
        }
    }

    /**
     * Only track 0 is searched. When pendingStart is false, hasTarget keeps its previous value.
     */
    public static final void findNearestTarget() {
        if (pendingStart) {
            if (player != null) {
                // Squared distance in whole units, so no square root is needed. Entries at or
                // beyond this value, about 3162 units away, are never picked.
                int bestDist = 9999999;
                int bestIndex = -1;
                boolean found = false;
                int playerX = MathUtil.fromFixed(player.x);
                int playerY = MathUtil.fromFixed(player.y);
                int count = targetCoords[0];
                for (int k = 0; k < count; k++) {
                    int tx = MathUtil.fromFixed(gridTable[0][k]);
                    int ty = MathUtil.fromFixed(trackPosY[0][k]);
                    int dist = (playerX - tx) * (playerX - tx) + (playerY - ty) * (playerY - ty);
                    if (dist < bestDist && !trackHit[0][k]) {
                        found = true;
                        bestDist = dist;
                        bestIndex = k;
                    }
                }

                if (found) {
                    targetX = gridTable[0][bestIndex];
                    targetY = trackPosY[0][bestIndex];
                    hasTarget = true;
                } else {
                    hasTarget = false;
                }
            } else {
                hasTarget = false;
            }
        }
    }

    /**
     * Moves the sprite a fraction b of the way toward the fixed point (15, 12); with b of 0 the
     * position does not change.
     */
    public static final void steerToward(Sprite sprite) {
        int b = MathUtil.multiplyFixed(MathUtil.randomRange(15, 2), difficulty2);
        sprite.x = MathUtil.multiplyFixed(MathUtil.toFixed(15) - sprite.x, b) + sprite.x;
        sprite.y = MathUtil.multiplyFixed(MathUtil.toFixed(12) - sprite.y, b) + sprite.y;
    }



    public static final boolean isBonusStage(int stage) {
        if (stage == 21 || stage == 22) {
            return true;
        } else {
            return false;
        }
    }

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
            // Only the listed levels count kills toward the countdown: type 9 for most of them,
            // types 24 and 33 for level 20.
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
        if (shouldTick) {
            tickCountdown();
        }
    }

    public static final void tickCountdown() {
        // Decrements only while positive, so alertPending never drops below 0.
        if (alertPending > 0) {
            alertPending--;
            boolean alert1 = false;
            boolean alert2 = false;
            boolean alert3 = false;
            if (level == 1 && (alertPending == 50 || alertPending == 20 || alertPending == 10)) {
                alert1 = true;
            }
            if (level == 8 && (alertPending == 25 || alertPending == 10)) {
                alert1 = true;
            }
            if (level == 9 && (alertPending == 10 || alertPending == 5 || alertPending == 1)) {
                alert2 = true;
            }
            if (level == 22 && (alertPending == 10 || alertPending == 5 || alertPending == 1)) {
                alert3 = true;
            }
            if (level == 15 && (alertPending == 10 || alertPending == 5 || alertPending == 1)) {
                alert2 = true;
            }
            if (level == 16 && (alertPending == 10 || alertPending == 5 || alertPending == 1)) {
                alert2 = true;
            }
            if (level == 17 && (alertPending == 20 || alertPending == 10)) {
                alert1 = true;
            }
            if (alert1) {
                setMessageText((new StringBuffer()).append(String.valueOf(alertPending)).append(" ").toString());
                showMessage(57, 2);
            }
            if (alert2) {
                setMessageText((new StringBuffer()).append(String.valueOf(alertPending)).append(" ").toString());
                if (alertPending == 1) {
                    showMessage(59, 2);
                } else {
                    showMessage(58, 2);
                }
            }
            if (alert3) {
                setMessageText((new StringBuffer()).append(String.valueOf(alertPending)).append(" ").toString());
                if (alertPending == 1) {
                    showMessage(61, 2);
                } else {
                    showMessage(60, 2);
                }
            }
            // Levels 9, 15 and 16 show no final message here; their completion is flagged by
            // checkGoalSurvive when the count reaches 0.
            if (alertPending == 0 && level != 9 && level != 15 && level != 16) {
                showMessage(47, 1);
            }
        }
    }

    public static final void unlockStage() {
        boolean unlock = false;
        switch (level) {
        case 2:
        case 4:
        case 6:
        case 11:
        case 14:
        case 19:
            // These levels unlock only when their goal check left alertPending at 1, meaning the
            // goal was met with time left.
            if (alertPending == 1) {
                unlock = true;
            }
            break;

        case 1:
        case 8:
        case 17:
        case 20:
            if (alertPending == 0) {
                unlock = true;
            }
            break;

        case 3:
        case 5:
        case 9:
        case 10:
        case 15:
        case 16:
            // Bit 0x200 is set on timeout, so these levels unlock only if time never ran out.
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
        // Unlocks are only ever set here, never cleared.
        if (!MathUtil.stageUnlocked[level] && unlock) {
            MathUtil.stageUnlocked[level] = true;
        }
    }

    public static final void checkStageGoal() {
        // Milliseconds left after taking out pauses and currentTrack, e.g. 120000 - (50000 - 0 -
        // 5000) = 75000.
        int timeLeft = (int) (timeLimit - ((System.currentTimeMillis() - elapsedTicks) - currentTrack - pausedTime));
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
            if (alertPending == 0) {
                stateFlags |= 0x100;
            }
            break;
        }
    }

    public static final void checkGoalRecon(int timeLeft) {
        // Finishing after time runs out still sets 0x100 but leaves alertPending unchanged, so no
        // unlock follows from this method.
        if (coordOffsets[0] == targetCoords[0]) {
            stateFlags |= 0x100;
            if (timeLeft > 0) {
                alertPending = 1;
            }
        } else if (timeLeft <= 0 && ((stateFlags & 0x200) == 0)) {
            showMessage(46, 1);
            stateFlags |= 0x200;
        }
    }

    public static final void checkGoalEscort(int timeLeft) {
        // 0x8100 covers both success (0x100) and failure (0x8000); once either is set this check
        // does nothing.
        if ((stateFlags & 0x8100) == 0) {
            if (coordOffsets[0] == targetCoords[0] && coordOffsets[1] == targetCoords[1]) {
                stateFlags |= 0x100;
                alertPending = 1;
            }
            // Runs after the check above in the same call, so if both tracks complete at or after
            // the deadline, alertPending ends at 0.
            if (coordOffsets[0] == targetCoords[0] && timeLeft <= 0) {
                stateFlags |= 0x100;
                alertPending = 0;
            } else if (coordOffsets[0] != targetCoords[0] && timeLeft <= 0) {
                stateFlags |= 0x8000;
            }
        }
    }

    public static final void checkGoalSurvive(int timeLeft) {
        if (alertPending == 0) {
            stateFlags |= 0x100;
        } else if (timeLeft <= 0 && ((stateFlags & 0x200) == 0)) {
            showMessage(46, 1);
            stateFlags |= 0x200;
        }
    }

    public static final void checkGoalDefend(int timeLeft) {
        if ((stateFlags & 0x8100) == 0) {
            if (coordOffsets[0] == targetCoords[0]) {
                stateFlags |= 0x100;
            } else if (timeLeft <= 0) {
                stateFlags |= 0x8000;
            }
        }
    }

    public static final void checkGoalTimeout(int timeLeft) {
        // 0x300 is zero only while neither success nor timeout is flagged. Setting alertPending to
        // 0 blocks the unlock for level 14.
        if (stepCounter == 0 && ((stateFlags & 0x300) == 0) && timeLeft <= 0) {
            showMessage(46, 1);
            stateFlags |= 0x200;
            alertPending = 0;
        }
    }

    public static final void countKill(short type) {
        switch (type) {
        case 9:
        case 15:
        case 24:
        case 33:
        case 96:
            // boostLevel is a short and wraps negative after 32767.
            boostLevel++;
            break;
        }
    }

    public static final void initTimings() {
        speedSamples = new int[10];
        sampleTail = 0;
        sampleHead = 0;
        speedStreak = 0;
        sampleTotal = 0;
    }

    public static final void releaseTimings() {
        speedSamples = null;
    }

    /**
     * Ring buffer of ten frame stamps. When head meets tail, tail moves on, so
     * speedSamples[sampleTail] is the stamp from eight calls ago. The first nine calls return 0.
     * Afterwards each call where the last nine calls fit within 300 frames extends the streak; any
     * slower window resets it. initTimings must run first.
     */
    public static final int updateSpeedEstimate() {
        speedSamples[sampleHead++] = frameCount;
        if (sampleHead == 10) {
            sampleHead = 0;
        }
        if (sampleTail == sampleHead) {
            sampleTail++;
            if (sampleTail == 10) {
                sampleTail = 0;
            }
        }
        sampleTotal++;
        if (sampleTotal < 10) {
            return 0;
        }
        int span = frameCount - speedSamples[sampleTail];
        if (span < 300) {
            speedStreak++;
        } else {
            speedStreak = 0;
        }
        return speedStreak;
    }

    public static final void initRadarCache() {
        // Four rows of four sprite ids; -1 marks an empty slot.
        blipIds = new short[16];
        blipMask = new byte[4];
        for (int k = 0; k < 16; k++) {
            blipIds[k] = -1;
        }
        blipNext = 0;
    }

    public static final void releaseRadarCache() {
        blipIds = null;
        blipMask = null;
    }

    public static final void recordRadarBlip(short a, short b, short c, short d) {
        // Rows are reused round-robin, so a fifth record overwrites the oldest row.
        int slot = blipNext << 2;
        blipIds[slot++] = a;
        blipIds[slot++] = b;
        blipIds[slot++] = c;
        blipIds[slot] = d;
        // One mask bit per non-empty id, e.g. ids a and c set gives 0b0101.
        byte mask = 0;
        if (a != -1) {
            mask = 1;
        }
        if (b != -1) {
            mask = (byte) (mask | 2);
        }
        if (c != -1) {
            mask = (byte) (mask | 4);
        }
        if (d != -1) {
            mask = (byte) (mask | 8);
        }
        blipMask[blipNext++] = mask;
        if (blipNext == 4) {
            blipNext = 0;
        }
    }

    public static final void removeBlip(Sprite sprite) {
        boolean found = false;
        int k = 0;
        // Takes the first slot holding the sprite's id.
        while (k < 16 && !found) {
            if (blipIds[k] == sprite.id) {
                found = true;
            } else {
                k++;
            }
        }

        if (found) {
            int row = k >> 2;
            // Subtraction binds tighter than the shift, so the bit is k - 4 * row; e.g. k = 6
            // gives row 1, bit 2. The id stays in blipIds, so later calls for the same sprite find
            // this slot again.
            blipMask[row] = (byte) (blipMask[row] & ~(byte) (1 << k - (row << 2)));
            // An emptied row triggers the burst at the last removed sprite. Because the mask is
            // already zero, each later call for that sprite repeats it.
            if (blipMask[row] == 0) {
                iconX2 = sprite.x;
                iconY = sprite.y;
                explodeTick = frameCount;
                int angle;
                explodeX = MathUtil.cos(angle = Math.abs(random.nextInt()) % 360) * 250;
                explodeY = -MathUtil.sin(angle) * 250;
                // The remainder lies in -2..2, so abs gives an index in 0..2.
                explodeSprite = Math.abs(random.nextInt() % explodeFrames.length);
                spawnAt(sprite.x, sprite.y);
            }
        }
    }

    public static final void randomizeHeading(Sprite sprite, int rate) {
        sprite.heading = MathUtil.toFixed(Sprite.steerAngle(sprite, 200, 360, rate));
        sprite.aimAngle = MathUtil.toFixed(6);
    }

    public static final void aiTrackTarget(Sprite sprite) {
        int dx = Math.abs(player.x - sprite.x);
        int dy = Math.abs(player.y - sprite.y);
        int angle = MathUtil.angleTo(dx, dy);
        int hyp = MathUtil.cos(angle);
        int dist;
        // At angles of 175 or more, dy alone is used as the distance.
        if (angle < 175) {
            dist = MathUtil.fromFixed(MathUtil.divideFixed(dx, hyp));
        } else {
            dist = MathUtil.fromFixed(dy);
        }
        int turn = Sprite.steerAngle(sprite, 300, 30, 8);
        // Within 60 units the sprite copies the player's heading and speed; with autoAim on and a
        // turn under 30 it faces focusSprite instead.
        if (dist < 60) {
            sprite.heading = player.heading;
            sprite.speed = player.speed;
            if (Sprite.autoAim && turn < 30) {
                sprite.heading = MathUtil.toFixed(MathUtil.angleTo(Sprite.focusSprite.x - sprite.x, Sprite.focusSprite.y - sprite.y));
            }
        } else {
            int wanted = MathUtil.angleTo(player.x - sprite.x, player.y - sprite.y);
            sprite.heading = MathUtil.toFixed(wanted);
            int diff;
            if ((diff = wanted - MathUtil.fromFixed(sprite.prevHeading)) < 0) {
                diff = -diff;
            }
            // Wraps the heading difference into 0..180, e.g. 350 against 10 gives 20.
            if (diff > 180) {
                diff = 360 - diff;
            }
            // Differences under 25 keep the previous heading.
            if (diff < 25) {
                sprite.heading = sprite.prevHeading;
            }
            if (dist > 120) {
                dist = 120;
            }
            // Speed rises linearly from minTrackDelay at 60 units to maxTrackDelay at 120 or more,
            // e.g. 90 units gives 1 + 3 * 0.5 = 2.5 in fixed point.
            int ratio = MathUtil.divideFixed(MathUtil.toFixed(dist - 60), MathUtil.toFixed(60));
            sprite.speed = MathUtil.multiplyFixed(maxTrackDelay - minTrackDelay, ratio) + minTrackDelay;
        }
        // Fires once every 10 frames, and only while autoAim is on.
        if (frameCount % MathUtil.fromFixed(radarTick) == 0 && Sprite.autoAim) {
            spawnShot(0x14, 124, sprite.x, sprite.y, sprite.size, sprite.size, MathUtil.toFixed(7), 24, 3);
        }
    }

    public static final void copyFlagsFrom(Sprite sprite, int id) {
        Sprite other;
        // A missing sprite leaves car and flags untouched.
        if ((other = Sprite.findSprite((short) id)) == null) {
            return;
        }
        sprite.car = other.car;
        // Bit 0x20 ends up set only when a cell is selected and checkCell returns 0 at the
        // sprite's position.
        sprite.flags &= ~0x20;
        if (Config.selectedIndex != -1 && Config.checkCell((byte) Config.selectedIndex, MathUtil.fromFixed(sprite.x), MathUtil.fromFixed(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
    }
}
