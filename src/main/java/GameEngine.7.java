import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Shared static game state and scripted level routines. Most routines take a phase: 0 resets their
 * state, 1 advances it by one update.
 */
public final class GameEngine {
    public static int mode;
    public static int hintPending;
    public static long startTime;
    public static long timeLimit;
    public static boolean caught;
    public static int level;
    public static int stage;
    public static int difficulty = FixedMath.fromParts(1, 0);

    public static final int FX_6 = FixedMath.toFixed(6);
    public static final int FX_4 = FixedMath.toFixed(4);
    public static final int FX_10 = FixedMath.toFixed(10);
    public static int pendingEvents;
    public static int eventFlags;
    public static int eventParam;
    public static int eventData;
    public static long pausedTotal;
    public static long suspendedTime;
    public static Random random;
    public static int frameCount;
    public static Entity player;
    public static char lastKey;
    public static boolean showPointer;
    public static int targetX;
    public static int targetY;
    public static boolean pointerActive;
    public static boolean timerRunning;
    public static int energy;
    public static int angleA;
    public static int energyChange;
    public static int angleB;
    public static int rotateAngle;
    public static byte bubbleStyle;
    public static int decay;
    public static int bonusAlpha;
    public static int bonusCounter;
    /**
     * Entity ids of the pickups. pickupAvailable uses the same indices.
     */
    public static int[] pickupIds = { 4, 5, 6, 7, 8 };
    public static boolean[] pickupAvailable;
    public static int pickupState;
    public static int pickupTimer;
    public static int pickupId;
    public static final int PICKUP_MIN_DELAY = FixedMath.toFixed(100);
    public static final int PICKUP_MAX_DELAY = FixedMath.toFixed(300);
    public static final int PICKUP_RETRY_DELAY = FixedMath.toFixed(100);
    private static int chancesLeft;
    private static int sequenceState;
    private static long sequenceTime;
    private static int spawnInterval;
    private static int warningLevel;
    private static int lastHitFrame;
    private static boolean bonusDropped;
    public static int fadeLevel;
    public static boolean fadeFull;
    public static boolean fadeActive;
    /**
     * This stays in 128 to 255, as kept by drawBubble.
     */
    public static int bubbleShade = 128;
    public static boolean bubbleBrightening = false;
    // Ellipse offsets (x, y) per frame for the second bubble style
    private static byte[] bubbleOffsets = { 20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16, 23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24 };
    public static int puffSize = 0;
    public static boolean puffShrinking = false;
    public static int[][] grid;

    public static final void spawnBurst(final Entity entity, final int size) {
        final int x = FixedMath.toInt(entity.x);
        final int y = FixedMath.toInt(entity.y);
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
        for (int i = 0; i < count; i++) {
            // The spread of 30 gives offsets from -15 to 14, 20 gives -10 to 9, and 10 gives -5 to
            // 4.
            Entity.spawn((short) 42, x + (Math.abs(GameEngine.random.nextInt()) % spread - (spread >> 1)),
                    y + (Math.abs(GameEngine.random.nextInt()) % spread - (spread >> 1)), Animation.frames[5], (short) 3, entity.layer)
                    .setup(0, (short) 136, (short) (i << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
    }

    public static final void updatePickups(final int phase, final int id) {
        if (phase == 0) {
            // Indices match pickupIds, and each pickup starts available.
            GameEngine.pickupAvailable = new boolean[GameEngine.pickupIds.length];
            for (int i = 0; i < GameEngine.pickupIds.length; ++i) {
                GameEngine.pickupAvailable[i] = true;
            }
            GameEngine.pickupState = 0;
            GameEngine.pickupId = -1;
        }
        if (phase == 1) {
            switch (GameEngine.pickupState) {
                case 0: {
                    final int maxDelay = FixedMath.toInt(FixedMath.div(GameEngine.PICKUP_MAX_DELAY, GameEngine.difficulty));
                    final int minDelay = FixedMath.toInt(FixedMath.div(GameEngine.PICKUP_MIN_DELAY, GameEngine.difficulty));
                    // Math.abs of a remainder is below the divisor, so the delay falls in
                    // [minDelay, maxDelay). A higher difficulty shortens both bounds.
                    GameEngine.pickupTimer = Math.abs(GameEngine.random.nextInt() % (maxDelay - minDelay)) + minDelay;
                    GameEngine.pickupState = 1;
                    GameEngine.showPointer = false;
                    GameEngine.pointerActive = false;
                    break;
                }
                case 1: {
                    --GameEngine.pickupTimer;
                    if (GameEngine.pickupTimer == 0) {
                        int available = 0;
                        for (int i = 0; i < GameEngine.pickupAvailable.length; ++i) {
                            if (GameEngine.pickupAvailable[i]) {
                                ++available;
                            }
                        }
                        if (available > 0) {
                            // Pick a random one among the pickups still available
                            int remaining = Math.abs(GameEngine.random.nextInt() % available) + 1;
                            int index = 0;
                            while (remaining > 0) {
                                if (GameEngine.pickupAvailable[index]) {
                                    --remaining;
                                }
                                ++index;
                            }
                            // Step back from one past the chosen entry to the chosen entry itself.
                            --index;
                            GameEngine.pickupId = GameEngine.pickupIds[index];
                            final Entity pickup = Entity.find((short) GameEngine.pickupId);
                            Animation.setByte(pickup.anims[0], 0, (byte) 10);
                            final int dx = Math.abs(GameEngine.player.x - pickup.x);
                            final int dy = Math.abs(GameEngine.player.y - pickup.y);
                            final int angle = FixedMath.angle(dx, dy);
                            final int cos = FixedMath.cos(angle);
                            int distance;
                            if (angle < 175) {
                                distance = FixedMath.toInt(FixedMath.div(dx, cos));
                            }
                            else {
                                distance = FixedMath.toInt(dy);
                            }
                            // Three quarters of the distance is stored, rounded down to a multiple
                            // of 3 by the shift. A distance of 200 stores 150; 203 stores 150 too.
                            Animation.setShort(pickup.anims[0], 1, (short) ((distance >> 2) * 3));
                            GameEngine.targetX = pickup.x;
                            GameEngine.targetY = pickup.y;
                            GameEngine.showPointer = true;
                            GameEngine.pointerActive = true;
                            // State 2 waits here until phase 2 reports that this pickup was taken.
                            GameEngine.pickupState = 2;
                            break;
                        }
                        GameEngine.pickupState = 3;
                        // With every pickup taken, wait the retry delay. State 3 then raises
                        // 0x100.
                        GameEngine.pickupTimer = FixedMath.toInt(FixedMath.div(GameEngine.PICKUP_RETRY_DELAY, GameEngine.difficulty));
                    }
                    break;
                }
                case 3: {
                    if (GameEngine.pickupTimer == 0) {
                        GameEngine.eventFlags |= 0x100;
                        break;
                    }
                    --GameEngine.pickupTimer;
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 2) {
            boolean found = false;
            int i = 0;
            while (!found && i < GameEngine.pickupIds.length) {
                if (GameEngine.pickupIds[i] == id) {
                    GameEngine.pickupAvailable[i] = false;
                    // Taking a pickup other than the one pointed at only removes it from the pool.
                    // It does not restart the cycle.
                    if (id == GameEngine.pickupId) {
                        GameEngine.pickupState = 0;
                    }
                    found = true;
                    // found ends the loop, so only the first matching id is marked.
                    continue;
                }
                ++i;
            }
        }
    }
    
    public static final void updateCountdown(final int phase) {
        // Time left excludes suspended and paused time. With a 120000 ms limit, 50000 ms since
        // start and 5000 ms paused, 75000 ms remain. This is worked out before phase 0 resets
        // timeLimit.
        final int remaining = (int)(GameEngine.timeLimit - (System.currentTimeMillis() - GameEngine.startTime - GameEngine.suspendedTime - GameEngine.pausedTotal));
        if (phase == 0) {
            GameEngine.chancesLeft = 3;
            GameEngine.sequenceState = 0;
            GameEngine.timeLimit = 120000L;
            for (int i = 2; i <= 9; ++i) {
                World.zoneEnabled[0][i] = 0;
                World.zoneProgress[0][i] = 0;
            }
        }
        if (phase == 1) {
            switch (GameEngine.sequenceState) {
                case 0: {
                    if (remaining < 20000) {
                        markMessageQueued();
                        showMessage(89, 1);
                        GameEngine.sequenceState = 1;
                        for (int i = 2; i <= 9; ++i) {
                            World.zoneEnabled[0][i] = 1;
                        }
                    }
                    break;
                }
                // Zones 2 to 9 stay enabled only while in this state. Every exit from it disables
                // and clears them again.
                case 1: {
                    // Squared distances from the player to points 2 and 3
                    World.loadPoint(2);
                    final int dx1 = World.pointX - FixedMath.toInt(GameEngine.player.x);
                    final int dy1 = World.pointY - FixedMath.toInt(GameEngine.player.y);
                    final int distance1 = dx1 * dx1 + dy1 * dy1;
                    World.loadPoint(3);
                    final int dx2 = World.pointX - FixedMath.toInt(GameEngine.player.x);
                    final int dy2 = World.pointY - FixedMath.toInt(GameEngine.player.y);
                    final int distance2 = dx2 * dx2 + dy2 * dy2;
                    // These are squared distances, so 300 means about 17 units. Being nearer than
                    // that to either point counts as being caught.
                    if (distance1 >= 300 && distance2 >= 300) {
                        if (remaining <= 0) {
                            showMessage(90, 0);
                            // Not caught when time ran out. This leads through states 8 to 11.
                            GameEngine.sequenceTime = System.currentTimeMillis() + 2000L;
                            GameEngine.sequenceState = 8;
                            for (int i = 2; i <= 9; ++i) {
                                World.zoneEnabled[0][i] = 0;
                                World.zoneProgress[0][i] = 0;
                            }
                        }
                        break;
                    }
                    showMessage(90, 0);
                    GameEngine.sequenceTime = System.currentTimeMillis() + 2000L;
                    GameEngine.caught = true;
                    // Bits 0x50000 stay set only while the caught sequence runs. State 5 clears
                    // them.
                    GameEngine.eventFlags |= 0x50000;
                    GameEngine.sequenceState = 2;
                    setCameraFocus((byte) 2, (short) 0, 0, 0);
                    for (int i = 2; i <= 9; ++i) {
                        World.zoneEnabled[0][i] = 0;
                        World.zoneProgress[0][i] = 0;
                    }
                    break;
                }
                case 2: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    GameEngine.startFade();
                    GameEngine.sequenceState = 3;
                    break;
                }
                case 3: {
                    if (!GameEngine.fadeFull) {
                        break;
                    }
                    // The scene is changed while the fade fully covers the screen.
                    World.startEffect((byte) 4, (byte) 1);
                    World.scrolling = false;
                    GameEngine.sequenceState = 4;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 4000L;
                    GameEngine.timerRunning = false;
                    Entity.remove((short) 27);
                    Entity.remove((short) 9);
                    Entity.remove((short) 13);
                    Entity.remove((short) 40);
                    for (int i = 40; i <= 52; ++i) {
                        World.hideLayer(i);
                    }
                    break;
                }
                case 4: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    GameEngine.startFade();
                    GameEngine.sequenceState = 5;
                    break;
                }
                case 5: {
                    if (!GameEngine.fadeFull) {
                        break;
                    }
                    World.stopEffect((byte) 4, (byte) 1);
                    World.scrolling = true;
                    GameEngine.caught = false;
                    // One chance is used per catch. With none left, go to state 12.
                    --GameEngine.chancesLeft;
                    setCameraFocus((byte) 1, (short) 1, 0, 0);
                    GameEngine.eventFlags &= ~0x50000;
                    if (GameEngine.chancesLeft > 0) {
                        for (int i = 40; i <= 52; ++i) {
                            World.showLayer(i);
                        }
                        GameEngine.sequenceState = 6;
                        break;
                    }
                    GameEngine.sequenceState = 12;
                    break;
                }

                case 6: {
                    if (GameEngine.fadeActive) {
                        break;
                    }
                    showMessage(91, 1);
                    GameEngine.sequenceState = 7;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 3000L;
                    GameEngine.timeLimit = 120000L;
                    // The clock restarts with a full limit and no paused time.
                    GameEngine.startTime = System.currentTimeMillis();
                    GameEngine.pausedTotal = 0L;
                    GameEngine.timerRunning = true;
                    if (GameEngine.player.health == 600 && GameEngine.energy == 600) {
                        GameEngine.energy = 599;
                    }
                    GameEngine.player.health = 600;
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
                    World.startEffect((byte) 4, (byte) 1);
                    World.scrolling = false;
                    GameEngine.sequenceState = 10;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 3000L;
                    GameEngine.timerRunning = false;
                    GameEngine.eventFlags |= 0x20000;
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
                    // The state does not change, so this call repeats on each later update.
                    setScreen(12, -1, true);
                    break;
                }
                case 12: {
                    if (GameEngine.fadeActive) {
                        break;
                    }
                    showMessage(94, 0);
                    GameEngine.sequenceState = 13;
                    GameEngine.sequenceTime = System.currentTimeMillis() + 5000L;
                    break;
                }
                case 13: {
                    if (System.currentTimeMillis() <= GameEngine.sequenceTime) {
                        break;
                    }
                    // The state does not change, so this call repeats on each later update.
                    setScreen(9, 9, false);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    public static final void updateBonusSpawn(final int phase) {
        final int remaining = (int)(GameEngine.timeLimit - (System.currentTimeMillis() - GameEngine.startTime - GameEngine.suspendedTime - GameEngine.pausedTotal));
        final int longInterval = FixedMath.div(FixedMath.toFixed(60), GameEngine.difficulty);
        final int shortInterval = FixedMath.div(FixedMath.toFixed(30), GameEngine.difficulty);
        if (phase == 0) {
            GameEngine.spawnInterval = FixedMath.toInt(longInterval);
            GameEngine.warningLevel = 0;
            GameEngine.lastHitFrame = GameEngine.frameCount;
            GameEngine.bonusDropped = false;
            GameEngine.angleA = 800;
            GameEngine.angleB = 800;
            GameEngine.energyChange = 800;
            GameEngine.rotateAngle = 800;
        }
        // spawnInterval must be non-zero before the first call past phase 0. Nothing spawns in the
        // last 8 seconds.
        if (GameEngine.frameCount % GameEngine.spawnInterval == 0 && remaining > 8000) {
            final int viewX = FixedMath.toInt(World.viewX[World.viewIndex]);
            final int viewY = FixedMath.toInt(World.viewY[World.viewIndex]);
            final int angle = Math.abs(GameEngine.random.nextInt()) % 100 + 130;
            final int speed = FixedMath.fromParts(12, 1);
            final int speedX = FixedMath.mul(FixedMath.cos(angle), speed);
            // The sine is negated so a positive sine moves the entity up, since y grows downward.
            final int speedY = -FixedMath.mul(FixedMath.sin(angle), speed);
            // The x position falls 0 to 167 across from the view's left edge, and y is 20 above
            // its top.
            Entity.spawn((short) 69, viewX + Math.abs(GameEngine.random.nextInt() % 168), viewY - 20, Animation.frames[4], (short) 3, (short) -1)
                    .setup(0, (short) 173, (short) (Math.abs(GameEngine.random.nextInt()) % 5), (short) speedX, (short) speedY, (short) 0,
                    (short) 0);
            // The interval shrinks from the long one towards the short one as time runs out
            GameEngine.spawnInterval = FixedMath.toInt(FixedMath.mul(longInterval - shortInterval, FixedMath.div(FixedMath.toFixed(remaining), FixedMath.toFixed(120000))) + shortInterval);
        }
        // Running out of time raises 0x100 only if energy has not already run out (0x8000).
        if (remaining <= 0 && (GameEngine.eventFlags & 0x8000) == 0x0) {
            GameEngine.eventFlags |= 0x100;
        }
    }
    
    public static final void updateTarget(final Entity entity, final int phase, final int size) {
        if (phase == 0) {
            final int limit = FixedMath.toInt(World.viewY[World.viewIndex]) + 216;
            if (FixedMath.toInt(entity.y) > limit && GameEngine.frameCount - GameEngine.lastHitFrame > 20) {
                Renderer.shakeTimer = 30;
                GameEngine.lastHitFrame = GameEngine.frameCount;
                switch (size) {
                    case 0: {
                        GameEngine.energyChange -= 150;
                        break;
                    }
                    case 1: {
                        GameEngine.energyChange -= 100;
                        break;
                    }
                    case 2: {
                        GameEngine.energyChange -= 75;
                        break;
                    }
                    case 3:
                    case 4: {
                        GameEngine.energyChange -= 50;
                        break;
                    }
                    default:
                        break;
                }
                if (GameEngine.energyChange < 0) {
                    GameEngine.energyChange = 0;
                }
                if (GameEngine.hintPending == 1) {
                    showMessage(46, 1);
                    GameEngine.hintPending = 0;
                }
                // Each warning fires once per phase 0 reset, because warningLevel only rises. One
                // hit can pass both thresholds. Against the 800 set in updateBonusSpawn, a drop
                // from 450 to 150 moves to level 1 with no message 105 (150 is under 200), then
                // shows message 106 below.
                if (GameEngine.warningLevel == 0 && GameEngine.energyChange < GameEngine.rotateAngle >> 1) {
                    if (GameEngine.energyChange >= GameEngine.rotateAngle >> 2) {
                        showMessage(105, 2);
                    }
                    GameEngine.warningLevel = 1;
                }
                // The second threshold is a quarter of rotateAngle, 200 for 800. Message 106 is
                // skipped when energyChange has hit 0, since that case raises 0x8000 instead.
                if (GameEngine.warningLevel == 1 && GameEngine.energyChange < GameEngine.rotateAngle >> 2) {
                    if (GameEngine.energyChange >= 1) {
                        showMessage(106, 2);
                    }
                    GameEngine.warningLevel = 2;
                }
                // 0x8000 marks energy at zero. updateBonusSpawn checks this bit.
                if (GameEngine.energyChange == 0) {
                    GameEngine.eventFlags |= 0x8000;
                }
            }
            // The flag is set on every phase 0 call, hit or not.
            entity.flags |= 2;
            return;
        }
        if (phase == 1) {
            spawnBurst(entity, size);
            final int remaining;
            // Only the first target destroyed in the last minute drops effect 105. Every other one
            // goes through rollSpawn.
            if ((remaining = (int)(GameEngine.timeLimit - (System.currentTimeMillis() - GameEngine.startTime - GameEngine.suspendedTime - GameEngine.pausedTotal))) < 60000 && !GameEngine.bonusDropped) {
                spawnEffect(entity.x, entity.y, (short) 105, (short) 3, 32);
                GameEngine.bonusDropped = true;
            }
            else {
                rollSpawn(entity.x, entity.y);
            }
            if (size == 0 || size == 1) {
                for (int count = Math.abs(GameEngine.random.nextInt()) % 3 + 1, i = 0; i < count; ++i) {
                    final int angle = Math.abs(GameEngine.random.nextInt()) % 100 + 130;
                    final int speed = FixedMath.fromParts(12, 1);
                    // Unlike updateBonusSpawn, this passes the raw angle and speed to setup rather
                    // than velocity components.
                    Entity.spawn((short) 69, FixedMath.toInt(entity.x), FixedMath.toInt(entity.y), Animation.frames[4], (short) 3, entity.layer)
                            .setup(0, (short) 173, (short) (Math.abs(GameEngine.random.nextInt()) % 2 + 3), (short) angle, (short) speed,
                            (short) 0, (short) 0);
                }
            }
        }
    }
    
    public static final void focusMarkedEntities(final int mode) {
        boolean found = false;
        short id = 9;
        // setCameraFocus is called for each marked id from 9 to 16, in order.
        while (id <= 16) {
            final Entity entity = Entity.find(id);
            if (entity != null && (entity.flags & 0x4) != 0x0) {
                setCameraFocus((byte) 1, id, 0, 0);
                found = true;
            }
            ++id;
        }
        // With no marked entity, focus goes back to id 1.
        if (!found) {
            setCameraFocus((byte) 1, (short) 1, 0, 0);
        }
    }
    
    public static final void applyModifier(final int kind) {
        switch (kind) {
            case 0: {
                return;
            }
            case 1: {
                GameEngine.bonusCounter = 1;
                return;
            }
            case 2: {
                // Multiplying before dividing keeps precision. For example, 37 becomes 3515, then
                // 35.
                GameEngine.decay *= 95;
                GameEngine.decay /= 100;
                break;
            }
            default:
                break;
        }
    }

    public static final void updatePointer() {
        final Entity entity = Entity.find((short) 29);
        if (entity != null && entity.status != 0) {
            GameEngine.targetX = entity.x;
            GameEngine.targetY = entity.y;
            GameEngine.showPointer = true;
            GameEngine.pointerActive = true;
            return;
        }
        GameEngine.showPointer = false;
        GameEngine.pointerActive = false;
    }


    public static final void clearZones() {
        for (int i = 2; i <= 9; ++i) {
            World.zoneEnabled[0][i] = 0;
            World.zoneProgress[0][i] = 0;
        }
    }

    public static final void startFade() {
        GameEngine.fadeLevel = 0;
        GameEngine.fadeFull = false;
        GameEngine.fadeActive = true;
    }

    public static final void drawFade(final Graphics graphics) {
        if (GameEngine.fadeActive) {
            // At difficulty 1 the level moves 10 per frame, so it takes 10 frames to cover and 10
            // more to uncover.
            final int step = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(10), GameEngine.difficulty));
            // Sizes come from fadeLevel before this frame's step. On the frame that reaches 100,
            // the previous size is still drawn.
            final int halfWidth = 126 * GameEngine.fadeLevel / 100;
            final int halfHeight = 162 * GameEngine.fadeLevel / 100;
            final int width = 252 * GameEngine.fadeLevel / 100;
            final int height = 324 * GameEngine.fadeLevel / 100;
            // fadeFull marks the moment the screen is fully covered. Callers wait for it to swap
            // the scene, then wait for fadeActive to drop before going on.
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
            Renderer.resetClip(graphics);
            for (int i = 5; i >= 1; --i) {
                // Rings are drawn largest first, getting lighter toward the middle: shade 204 for
                // i = 5, up to 255 for i = 1.
                final int shade = 192 + 63 * (6 - i) / 5;
                graphics.setColor(shade, shade, shade);
                graphics.fillArc(84 - halfWidth * i / 5, 108 - halfHeight * i / 5, width * i / 5, height * i / 5, 0, 360);
            }
        }
    }
    
    public static final void moveEntity(final Entity entity, final int phase, final int divisor, final int radius) {
        if (phase == 0) {
            // Phase 0 makes the current position both home and goal, so the first call does not
            // move the entity.
            entity.goalX = entity.homeX = entity.x;
            entity.goalY = entity.homeY = entity.y;
        }
        // Each call closes 1/divisor of the gap. For example, a gap of 1000 with divisor 4 moves
        // 250, then 187 of the 750 left.
        final int dx = entity.goalX - entity.x;
        entity.x += dx / divisor;
        final int dy = entity.goalY - entity.y;
        entity.y += dy / divisor;
        if (dx < 5120 && dy < 5120) {
            // Pick a new goal on a circle around the home position
            final int angle = Math.abs(GameEngine.random.nextInt()) % 360;
            entity.goalX = entity.homeX + FixedMath.cos(angle) * radius;
            entity.goalY = entity.homeY - FixedMath.sin(angle) * radius;
        }
    }
    
    public static final void drawBubble(final Graphics graphics, final int x, final int y, final byte frame) {
        final byte offsetX;
        final byte offsetY;
        final int width;
        switch (GameEngine.bubbleStyle) {
            case 1: {
                // The table holds 16 (x, y) pairs, so frame must be 0 to 15.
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
        // bonusAlpha is a percentage. At 50, style 0 is drawn 13 wide and 20 high.
        final int scaledOffsetX = offsetX * GameEngine.bonusAlpha / 100;
        final int scaledOffsetY = offsetY * GameEngine.bonusAlpha / 100;
        final int scaledWidth = width * GameEngine.bonusAlpha / 100;
        final int scaledHeight = 40 * GameEngine.bonusAlpha / 100;
        Renderer.resetClip(graphics);
        graphics.setColor(GameEngine.bubbleShade, GameEngine.bubbleShade, 255);
        graphics.drawArc(x - scaledOffsetX, y - scaledOffsetY, scaledWidth, scaledHeight, 0, 360);
        // The second outline sits one pixel inside the first.
        graphics.drawArc(x - (scaledOffsetX - 1), y - (scaledOffsetY - 1), scaledWidth - 2, scaledHeight - 2, 0, 360);
        // The red and green channels pulse between 128 and 255 in steps of 10 per draw. Blue stays
        // at 255.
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
    
    public static final void startPuff(final Entity entity) {
        GameEngine.puffSize = 0;
        GameEngine.puffShrinking = false;
        entity.flags |= 0x200;
    }
    
    public static final void drawPuff(final Graphics graphics, final Entity entity, final int x, final int y) {
        final int step = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(10), GameEngine.difficulty));
        // halfWidth is always width / 2. At size 100 the puff is 100 by 40.
        final int halfWidth = 30 * GameEngine.puffSize / 60;
        final int halfHeight = 20 * GameEngine.puffSize / 100;
        final int width = 60 * GameEngine.puffSize / 60;
        final int height = 40 * GameEngine.puffSize / 100;
        if (GameEngine.puffShrinking) {
            GameEngine.puffSize -= step;
            if (GameEngine.puffSize <= 0) {
                // Clearing 0x200 ends the puff, and the frame that does so draws nothing.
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
        Renderer.resetClip(graphics);
        for (int i = 5; i >= 1; --i) {
            final int shade = 192 + 63 * (6 - i) / 5;
            graphics.setColor(shade, shade, shade);
            graphics.fillArc(x - halfWidth * i / 5, y - halfHeight * i / 5, width * i / 5, height * i / 5, 0, 360);
        }
    }
    
    public static final void drawReticle(final Graphics graphics, final Entity entity, final int x, final int y) {
        Renderer.resetClip(graphics);
        // homeX is the reticle phase and homeY its size, so an entity drawn here cannot also be
        // moved by moveEntity.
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
                // The cross grows by 2 per frame. Once it passes 10, the square phase starts again
                // from size 0.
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
                // The square grows by 1 per frame and then holds at 7.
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
}
