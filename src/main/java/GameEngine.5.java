public final class GameEngine
{
    public static int levelComplete;
    public static int hasCheckpoint;
    public static int autoFollowCounter;
    public static long gameStarted;
    public static long startTimestamp;
    public static boolean active;
    public static short distanceTravelled;
    public static short lives;
    public static short pickupCount;
    public static int score;
    public static int tickCount;
    // Fixed-point game speed factor; every per-frame rate is scaled by it.
    public static int difficulty2 = MathUtil.randomRange(1, 0);
    public static final int fixed4 = MathUtil.toFixed(4);
    public static final int fixed25 = MathUtil.toFixed(25);
    public static final int fixed10 = MathUtil.toFixed(10);
    public static int elapsedTicks;
    public static int frameCounter;
    public static int subState;
    public static int aimAngle;             // player state flag bits
    public static int mode;
    public static long lastFrameTime;
    private static GameView view;
    public static int animFrameIndex;
    public static int radarRange = MathUtil.toFixed(360);
    private static long frameStartTime;
    public static Sprite lastPlayerSprite;
    public static boolean dirty;

    // ---- Message bar state ----
    public static int messageState;
    /**
     * -1 means no pending message; it is checked when the bar finishes fading.
     */
    public static int pendingMessageId;
    public static int pendingMessageY;
    public static String pendingMessageText;
    public static int delayTicks;
    public static int pendingMessageDelay;
    public static boolean prevMessageQueued;
    public static boolean autoAdvance;
    private static int messageProgress;
    private static int distanceCounter;
    private static int phaseCountdown;
    private static int messageX;
    /**
     * Any value other than -1 ends a hold early.
     */
    private static int nextPhaseCode;
    private static final int slowdownRate = MathUtil.toFixed(2);
    private static final int speedUpRate = MathUtil.toFixed(2);
    private static final int fadeRate = MathUtil.toFixed(4);
    private static final int phaseDuration = MathUtil.toFixed(20);

    // ---- Movement rates ----
    public static final int lateralStep = MathUtil.toFixed(3);
    public static final int verticalStep = MathUtil.toFixed(2);
    public static final int powerGainRate = MathUtil.toFixed(15);
    public static final int powerDrainRate = MathUtil.toFixed(3);
    public static int skidDelay = MathUtil.toFixed(40);

    // ---- Camera and player state ----
    public static int cameraX;
    public static int cameraY;
    public static int machineState;
    /**
     * Fire cooldown in ticks; see updateEffects.
     */
    public static int podState;
    public static int currentFuel;
    public static int health;
    public static byte drawStyle;
    public static int decayValue;
    public static int spawnRadius;
    public static int ammoLimit;
    public static int savedSpeed;
    /**
     * 0 none, 1 and 2 turn at the top, 3 and 4 turn at the bottom.
     */
    public static int bounceState;
    public static int counterO;
    /**
     * 0 none, 1 to 3 are turn animation stages.
     */
    public static int bounceFlag;
    /**
     * Tilt 0..8 with 4 centred; the sprite frame is half of it.
     */
    public static int animFrame;
    public static int phaseState;
    public static int boostTimer;
    public static int deathTimer;
    public static int powerTicks;
    public static int powerLevel;
    public static int skidLevel;
    public static int ammoUp;
    public static int missileUp;
    public static int lifeCount;
    public static int smokeCountdown;
    /**
     * Reset to true every tick; false sets the player's 0x20 hide bit.
     */
    public static boolean canCollide;
    /**
     * The same per-tick rule, applied to the first type-2 sprite.
     */
    public static boolean bonusLocked;
    public static final int driftRate = MathUtil.randomRange(5, 1);
    public static final int driftMax = MathUtil.toFixed(6);
    public static int stepUnit = 1;
    public static final int jitterAmount = MathUtil.toFixed(10);
    public static final int accelRate = MathUtil.toFixed(1);
    public static final int brakeRate = MathUtil.toFixed(1);
    public static final int minVerticalSpeed = MathUtil.randomRange(30, 1);
    public static final int maxVerticalSpeed = MathUtil.randomRange(30, 1);
    public static final int gravity2 = MathUtil.toFixed(20);
    public static final int vertAccel = MathUtil.randomRange(1, 1);
    public static final int bounceAccel = MathUtil.randomRange(3, 1);
    public static final int bounceThreshold = MathUtil.randomRange(20, 1);
    public static final int bounceImpulse = MathUtil.randomRange(21, 1);
    public static final int lateralDecel = MathUtil.toFixed(6);

    // Advance the message-bar animation state machine by one tick.
    public static final void updateState()
    {
        // 0 idle, 1 delay, 2 grow messageProgress, 3 and 4 timed holds, 5 shrink and then show any
        // pending message. Other values do nothing.
        switch (messageState)
        {
        case 1:
            if (delayTicks > 0)
            {
                --delayTicks;
                return;
            }
            // mode becomes 3 when a queued message's delay ends, and case 5 sets it to 5 when that
            // message finishes.
            if (prevMessageQueued)
            {
                mode = 3;
            }
            messageState = 2;
            return;
        case 2:
            messageProgress = messageProgress + MathUtil.scaleByDifficulty(speedUpRate,
                    difficulty2);
            // Clamped to exactly toFixed(20), the value the fade in case 5 counts down from.
            if (messageProgress >= MathUtil.toFixed(20))
            {
                messageProgress = MathUtil.toFixed(20);
                messageState = 3;
                // phaseCountdown is in whole ticks: the fixed-point duration is scaled by
                // difficulty2, then converted back.
                phaseCountdown = MathUtil.fromFixed(MathUtil.scaleFixed(phaseDuration,
                        difficulty2));
                return;
            }
            break;
        case 3:
            if (phaseCountdown > 0)
            {
                --phaseCountdown;
            }
            else if (distanceCounter < 168)
            {
                messageState = 4;
                phaseCountdown = MathUtil.fromFixed(MathUtil.scaleFixed(phaseDuration,
                        difficulty2));
            }
            else
            {
                messageX = messageX - MathUtil.scaleByDifficulty(slowdownRate,
                        difficulty2);
            }
            // Any nextPhaseCode other than -1 cuts the hold short and starts the fade, even while
            // phaseCountdown is still running.
            if (nextPhaseCode != -1)
            {
                messageState = 5;
                return;
            }
            break;
        case 4:
            if (phaseCountdown > 0)
            {
                --phaseCountdown;
            }
            else
            {
                messageState = 5;
            }
            if (nextPhaseCode != -1)
            {
                messageState = 5;
                return;
            }
            break;

        case 5:
            messageProgress = messageProgress -
                    MathUtil.scaleByDifficulty(fadeRate,
                            difficulty2);
            if (messageProgress <= 0)
            {
                messageState = 0;
                // Resetting to -1 here keeps the next message from being cut short at once in
                // state 3 or 4.
                nextPhaseCode = -1;
                if (prevMessageQueued)
                {
                    mode = 5;
                }
                // -1 marks no pending message. Text and delay are set before showMessage, and
                // pendingMessageId is cleared only after it.
                if (pendingMessageId != -1)
                {
                    setMessageText(pendingMessageText);
                    setMessageDelay(pendingMessageDelay);
                    if (autoAdvance)
                    {
                        markMessageQueued();
                    }
                    showMessage(pendingMessageId, pendingMessageY);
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
        lastPlayerSprite = player;

        if (animFrameIndex == player.spawnFrame + 1)
        {
            spawnPowerUp(player);
        }
        // Both flags start true every tick, and the steps below can only clear them. The end of
        // tick turns them into the 0x20 hide bit on the player and on the first type-2 sprite.
        bonusLocked = true;
        canCollide = true;

        // Bit 0x10000 skips input, boost, power and phase handling for the whole tick. Only the
        // 0x40000 idle override and the visibility update still run.
        if ((aimAngle & 0x10000) == 0)
        {
            // 0x400 and 0x800 are cleared each tick and set again by movement code only while the
            // matching input is held.
            aimAngle &= ~0xC00;
            if ((player.flags & 0x100) != 0)
            {
                player.speed = 0;
            }
            if (boostTimer > 0)
            {
                --boostTimer;
                // Flicker while the boost lasts
                if ((animFrameIndex % 10) > 5)
                {
                    bonusLocked = false;
                    canCollide = false;
                }
                player.animState = 2;
                aimAngle |= 0x8000000;
            }
            else
            {
                player.animState = 6;
                // 0xF7FFFFFF clears only bit 0x8000000, the bit set while boostTimer runs.
                aimAngle &= 0xF7FFFFFF;
            }

            // The same two bits, 0x8000 and 0x100, also block firing and suspension movement.
            if ((aimAngle & 0x00008100) != 0)
            {
                player.animState = 0;
            }

            if ((aimAngle & 0x01C0207A) != 0)
            {
                applyPendingFlags(player);
            }

            if (powerTicks > 0)
            {
                powerLevel += MathUtil.fromFixed(MathUtil.scaleByDifficulty(powerGainRate,
                        difficulty2));
                // powerLevel is capped at 100 while powerTicks run. Draining has no floor, so bit
                // 4 is cleared on every tick powerLevel stays below 0.
                if (powerLevel > 100)
                {
                    powerLevel = 100;
                }
                --powerTicks;
            }
            else
            {
                powerLevel -= MathUtil.fromFixed(MathUtil.scaleByDifficulty(powerDrainRate,
                        difficulty2));
                if (powerLevel < 0)
                {
                    aimAngle &= ~4;
                }
            }

            // phaseState values other than 0, 1 and 2 leave the player without movement or
            // recovery updates.
            switch (phaseState)
            {
            case 0:
                updateEffects(player);
                break;
            case 1:
                updateSpawnWait(player);
                break;

            case 2:
                updateRecovery();
                break;

            default:
                break;
            }
        }

        if ((aimAngle & 0x00040000) != 0)
        {
            player.animState = 0; // Force idle action
        }

        // active overrides every earlier decision and hides both sprites.
        if (active)
        {
            bonusLocked = false;
            canCollide = false;
        }

        // Flag 0x20 hides the sprite
        if (canCollide)
        {
            player.flags &= 0xFFFFFFDF;
        }
        else
        {
            player.flags |= 0x20;
        }

        // Only the first type-2 sprite follows bonusLocked; if there is none, this step is
        // skipped.
        var obj = Sprite.findFirst((short) 2);
        if (bonusLocked)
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
    public static final void updateEffects(Sprite player)
    {

        // Runs on every tick that speed is 0. tick zeroes speed whenever flag 0x100 is set, so
        // this can repeat on consecutive ticks.
        if (player.speed == 0)
        {
            explodeCluster(player);
        }
        // Styles 0 and 2 share updateWalking, which allows up and down only for style 0. Other
        // values move nothing but still update the view.
        switch (drawStyle)
        {
        case 0:
        case 2:

            updateWalking(player);
            break;

        case 1:
            updateSteering(player);
            break;

        case 3:

            updateSuspension(player);
            break;
        }

        // Update camera/viewport position
        Config.setView(cameraX, cameraY);

        // Firing, the auto-fire toggle and the cooldown are all frozen while bit 0x8000 or 0x100
        // is set.
        if ((aimAngle & 0x8100) == 0)
        {
            // justPressed gives one shot per press. The counter drops only when a shot is
            // dispatched, so it never goes below 0.
            if ((GameView.justPressed & 0x100) != 0 && ammoUp > 0)
            {
                dispatchAttack(61,
                        160,
                        player.x,
                        player.y,
                        player.angle,
                        player.angle,
                        MathUtil.toFixed(3),
                        24,
                        3);
                ammoUp--;
            }

            if ((GameView.justPressed & 0x200) != 0 && missileUp > 0)
            {
                dispatchAttack(94,
                        197,
                        player.x,
                        player.y,
                        player.angle,
                        player.angle,
                        MathUtil.toFixed(3),
                        24,
                        3);
                missileUp--;
            }

            // Toggle auto fire
            if ((GameView.justPressed & 0x10) != 0)
            {
                // XOR flips only the stepUnit bit of machineState. stepUnit is not final, so
                // changing it moves the toggle to another bit.
                machineState ^= stepUnit;
            }

            if ((machineState & stepUnit) != 0 && podState == 0 && smokeCountdown == 0)
            {
                drawSkid(player);
            }

            // podState runs down on every tick, even with fire off. A shot needs it at exactly 0;
            // it then drops to -1 and reloads to R = fromFixed(scaleFixed(currentFuel,
            // difficulty2)). With R = 3, shots come at ticks 0, 4 and 8, so one every R + 1 ticks.
            podState--;
            if (podState < 0) podState = MathUtil.fromFixed(
                    MathUtil.scaleFixed(currentFuel,
                            difficulty2));

        }
    }
    // ----------------------
    // drawSkid: fires one, two or three shots depending on skidLevel
    public static final void drawSkid(Sprite player)
    {
        int angle = player.angle;
        // In style 1 the fifth argument comes from Sprite.aimAngle. The sixth is always based on
        // player.angle.
        if (drawStyle == 1)
        {
            angle = Sprite.aimAngle(player,
                    176,
                    15,
                    48);
        }
        int angleVar1 = 12;
        int angleVar2 = 24;
        // Bit 0x200000 narrows the side-shot value from 12 to 8 and the centre-shot value from 24
        // to 10.
        if (
                (aimAngle & 0x200000) != 0)
        {
            angleVar1 = 8;
            angleVar2 = 10;
        }
        // Adds the shot count: 1, 2 or 3 for skidLevel 0 to 2. A higher skidLevel still adds here
        // but fires nothing. distanceTravelled is a short, so it wraps past 32767.
        distanceTravelled += skidLevel + 1;
        int skidAngle;
        switch (skidLevel)
        {
        case 0:
            dispatchAttack(20, 124, player.x, player.y, angle, player.angle, health, angleVar2, 3);
            break;

        case 1:
            {
                // Two shots at -30 and +30 degrees.
                short animId = 20;
                short spriteId = 124;
                // Wraps into 0..360. For example, 10 gives -20, then 340, and 350 gives 380, then
                // 20. Exactly 360 is kept as is.
                skidAngle = player.angle - 30;
                if (skidAngle < 0) skidAngle += 360;
                dispatchAttack(animId,
                        spriteId,
                        player.x,
                        player.y,
                        angle,
                        skidAngle,
                        health,
                        angleVar1,
                        3);
                skidAngle = player.angle + 30;
                if (skidAngle > 360) skidAngle -= 360;
                dispatchAttack(animId,
                        spriteId,
                        player.x,
                        player.y,
                        angle,
                        skidAngle,
                        health,
                        angleVar1,
                        3);
            }
            break;

        case 2:
            {
                // Three shots: straight, -30 and +30 degrees.
                short animId = 20;
                short spriteId = 124;
                dispatchAttack(animId,
                        spriteId,
                        player.x,
                        player.y,
                        angle,
                        player.angle,
                        health,
                        angleVar2,
                        3);
                skidAngle = player.angle - 30;
                if (skidAngle < 0) skidAngle += 360;
                // In the three-shot spread, the side shots also offset the fifth argument by 7
                // either way, wrapped the same way.
                int leftAngle = angle - 7;
                if (leftAngle < 0) leftAngle += 360;
                dispatchAttack(animId,
                        spriteId,
                        player.x,
                        player.y,
                        leftAngle,
                        skidAngle,
                        health,
                        angleVar1,
                        3);
                skidAngle = player.angle + 30;
                if (skidAngle > 360) skidAngle -= 360;
                int rightAngle = angle + 7;
                if (rightAngle > 360) rightAngle -= 360;
                dispatchAttack(animId,
                        spriteId,
                        player.x,
                        player.y,
                        rightAngle,
                        skidAngle,
                        health,
                        angleVar1,
                        3);
            }
            break;
        }
    }
    // Waits for the death timer, then switches screens.
    public static final void updateRecovery()
    {
        canCollide = false;
        bonusLocked = false;
        // Once deathTimer reaches 0, setScreen is called on every tick for as long as phaseState
        // stays 2.
        if (deathTimer > 0)
        {
            --deathTimer;
        }
        else
        {
            setScreen(11, 11, true);
        }
    }
    // Steering.
    public static final void updateSteering(Sprite player)
    {
        // Turbo starts only on a fresh press, with lifeCount left and no turbo running. It uses up
        // one lifeCount and sets smokeCountdown in whole ticks.
        if ((GameView.justPressed & 0x200) != 0 && lifeCount > 0 && smokeCountdown == 0)
        {
            --lifeCount;
            smokeCountdown = MathUtil.fromFixed(MathUtil.scaleFixed(skidDelay,
                    difficulty2));
        }

        int turnRate = MathUtil.scaleByDifficulty(jitterAmount,
                difficulty2);

        // ---- Steering input (left / right) ----
        if ((GameView.pressed & 4) != 0)
        {
            player.heading = (player.heading - turnRate);
        }
        if ((GameView.pressed & 8) != 0)
        {
            player.heading = (player.heading + turnRate);
        }
        // ---- Throttle / brake ----
        if ((GameView.pressed & 1) != 0 && smokeCountdown == 0)
        {
            // Throttle and brake are ignored while smokeCountdown runs.
            player.climbSpeed = (player.climbSpeed + accelRate);
        }
        if ((GameView.pressed & 2) != 0 && smokeCountdown == 0)
        {
            player.climbSpeed = (player.climbSpeed - brakeRate);
        }
        // ---- Turbo mode: fixed forward boost + spark particle ----
        if (smokeCountdown > 0)
        {
            // During turbo, climbSpeed rises by driftRate per tick up to driftMax, and one
            // particle sprite is created every tick.
            player.climbSpeed += driftRate;
            if (player.climbSpeed > driftMax)
            {
                player.climbSpeed = driftMax;
            }
            --smokeCountdown;
            var obj2 = Sprite.create((short) 40,
                    MathUtil.fromFixed(player.x),
                    MathUtil.fromFixed(player.y),
                    Assets.frameIds[4],
                    (short) 3,
                    (short) -1);
            obj2.setParams(0,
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
            if (player.climbSpeed > minVerticalSpeed)
            {
                // Speed above minVerticalSpeed decays to it by brakeRate per tick. Speed between
                // -maxVerticalSpeed and minVerticalSpeed is kept.
                player.climbSpeed = player.climbSpeed - brakeRate;
                if (player.climbSpeed < minVerticalSpeed)
                {
                    player.climbSpeed = (minVerticalSpeed);
                }
            }
            if (player.climbSpeed < -maxVerticalSpeed)
            {
                player.climbSpeed = (-maxVerticalSpeed);
            }
        }
        // Wrap heading to 0..radarRange range
        if (player.heading < 0)
        {
            // One add or subtract is enough only while a tick turns by less than radarRange. The
            // result lies in [0, radarRange).
            player.heading += radarRange;
        }
        if (player.heading >= radarRange)
        {
            player.heading -= radarRange;
        }
        // counterO then moves toward prevClimbSpeed by at most vertAccel per tick, without
        // overshooting.
        player.prevHeading = player.heading;
        player.prevClimbSpeed = player.climbSpeed;
        // Smoothly catch up to target climbSpeed
        if (counterO < player.prevClimbSpeed)
        {
            counterO += vertAccel;
            if (counterO > player.prevClimbSpeed)
            {
                counterO = player.prevClimbSpeed;
            }
        }
        else
        {
            counterO -= vertAccel;
            if (counterO < player.prevClimbSpeed)
            {
                counterO = player.prevClimbSpeed;
            }
        }
        // Camera looks ahead along the heading
        int lookAheadClimb = MathUtil.scaleByDifficulty(counterO,
                difficulty2);
        // The look-ahead length uses the absolute eased speed, so reversing still looks along the
        // heading.
        int sinH = MathUtil.scaleByDifficulty(MathUtil.sinFixed(MathUtil.fromFixed(player.heading)),
                Math.abs(lookAheadClimb));
        int cosH = MathUtil.scaleByDifficulty(-MathUtil.cosFixed(MathUtil.fromFixed(player.heading)),
                Math.abs(lookAheadClimb));
        int camLookAheadScale = MathUtil.scaleFixed(gravity2,
                difficulty2);
        int camLookX = MathUtil.scaleByDifficulty(sinH,
                camLookAheadScale);
        int camLookY = MathUtil.scaleByDifficulty(cosH,
                camLookAheadScale);
        // Clamp camera offsets
        int droneId = MathUtil.toFixed(64);
        if (camLookX > 0)
        {
            if (camLookX > droneId)
            {
                camLookX = droneId;
            }
        }
        else
        {
            if (camLookX < -droneId)
            {
                camLookX = -droneId;
            }
        }

        droneId = MathUtil.toFixed(88);
        if (camLookY > 0)
        {
            if (camLookY > droneId)
            {
                camLookY = droneId;
            }
        }
        else
        {
            if (camLookY < -droneId)
            {
                camLookY = -droneId;
            }
        }
        // 84 and 108 are half of the 168 by 216 view, so the look-ahead point lands at the screen
        // centre.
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
        droneId = MathUtil.randomRange(35,
                2);
        cameraX = cameraX + MathUtil.scaleByDifficulty(camTargetX - cameraX,
                droneId);
        cameraY = cameraY + MathUtil.scaleByDifficulty(camTargetY - cameraY,
                droneId);
        // ---- Bounds ----
        int edgeMargin = MathUtil.toFixed(20);
        // The lower clamps run before the upper ones. In a level narrower than 168 or shorter than
        // 216, the upper clamp wins and the camera ends up negative.
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        // The player stays edgeMargin inside the level on every side, independently of the camera.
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
        int levelW = MathUtil.toFixed(Config.widths[Config.levelIndex] * Config.tileWidth);
        if (player.x > levelW - edgeMargin)
        {
            player.x = levelW - edgeMargin;
        }
        camTargetX = levelW - MathUtil.toFixed(168);
        if (cameraX > camTargetX)
        {
            cameraX = camTargetX;
        }
        int levelH = MathUtil.toFixed(Config.heights[Config.levelIndex] * Config.tileHeight);
        if (player.y > levelH - edgeMargin)
        {
            player.y = levelH - edgeMargin;
        }
        camTargetY = levelH - MathUtil.toFixed(216);
        if (cameraY > camTargetY)
        {
            cameraY = camTargetY;
        }
        // Braking or a speed of 0 or less hides the type-2 sprite for this tick.
        if ((GameView.pressed & 2) != 0 || player.prevClimbSpeed <= 0)
        {
            bonusLocked = false;
        }
    }
    // ----------------------
    // updateSuspension: vertical scrolling with bounce turn-around
    public static final void updateSuspension(Sprite player)
    {

        int horizPad;

        int animSpeedBase;
        int stillMoving;

        if ((aimAngle & 0x8100) != 0)
        {
            return;
        }
        horizPad = MathUtil.toFixed(60);
        // ammoLimit is the signed scroll speed here. Positive moves toward smaller y, negative
        // toward larger y, and zero is treated as the downward case below.
        player.y = player.y - MathUtil.scaleByDifficulty(ammoLimit,
                difficulty2);
        // The camera aims at player.y - 166 when moving up and player.y - 50 when moving down,
        // keeping more of the 216-high view ahead. It approaches by lateralDecel per tick without
        // overshooting.
        if (ammoLimit > 0)
        {
            int gap = player.y - MathUtil.toFixed(166);
            animSpeedBase = gap;
        }
        else
        {
            int gap = player.y - MathUtil.toFixed(50);
            animSpeedBase = gap;
        }
        if (animSpeedBase < 0)
        {
            animSpeedBase = 0;
        }
        if (cameraY < animSpeedBase)
        {
            cameraY = cameraY + MathUtil.scaleByDifficulty(lateralDecel,
                    difficulty2);
            if (cameraY > animSpeedBase)
            {
                cameraY = animSpeedBase;
            }
        }
        else
        {
            cameraY = cameraY - MathUtil.scaleByDifficulty(lateralDecel,
                    difficulty2);
            if (cameraY < animSpeedBase)
            {
                cameraY = animSpeedBase;
            }
        }
        // Within 60 of either edge of the 168-wide view, the camera shifts by lateralStep, clamped
        // to the level.
        if (player.x - cameraX < horizPad)
        {
            cameraX = cameraX - MathUtil.scaleByDifficulty(lateralStep,
                    difficulty2);
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        if (cameraX + MathUtil.toFixed(168) - player.x < horizPad)
        {
            stillMoving = cameraX + MathUtil.scaleByDifficulty(lateralStep,
                    difficulty2);
            cameraX = stillMoving;
            int gap = MathUtil.toFixed(Config.widths[Config.levelIndex] * Config.tileWidth) - MathUtil.toFixed(168);
            if (cameraX > gap)
            {
                cameraX = gap;
            }
        }
        // Turn around at the top of the level
        if (cameraY < MathUtil.toFixed(50) && ammoLimit > 0 && bounceState == 0)
        {
            bounceState = 1;
            // savedSpeed is set only when a turn starts. Requiring bounceState 0 keeps a running
            // turn from being restarted.
            savedSpeed = -ammoLimit;
        }
        // In state 1 speed drops by bounceAccel until it is below bounceThreshold, then jumps to
        // -bounceImpulse. State 2 keeps accelerating until it reaches savedSpeed, the negated
        // entry speed, and returns to 0. An entry speed of S ends at exactly -S. States 3 and 4
        // mirror this at the bottom.
        if (bounceState == 1)
        {
            ammoLimit -= bounceAccel;
            if (ammoLimit < bounceThreshold)
            {
                ammoLimit = -bounceImpulse;
                bounceFlag = 1;
                bounceState = 2;
            }
        }
        if (bounceState == 2)
        {
            ammoLimit -= bounceAccel;
            if (ammoLimit < savedSpeed)
            {
                ammoLimit = savedSpeed;
                bounceState = 0;
            }
        }
        // Turn around at the bottom of the level
        if (cameraY > MathUtil.toFixed(Config.heights[Config.levelIndex] * Config.tileHeight) - MathUtil.toFixed(216) - MathUtil.toFixed(50) && ammoLimit < 0 && bounceState == 0)
        {
            bounceState = 3;
            savedSpeed = -ammoLimit;
        }
        if (bounceState == 3)
        {
            ammoLimit += bounceAccel;
            if (ammoLimit > -bounceThreshold)
            {
                ammoLimit = bounceImpulse;
                bounceFlag = 1;
                bounceState = 4;
            }
        }
        if (bounceState == 4)
        {
            ammoLimit += bounceAccel;
            if (ammoLimit > savedSpeed)
            {
                ammoLimit = savedSpeed;
                bounceState = 0;
            }
        }
        // Manual up is taken only when cameraY > toFixed(200). Moving up, it accelerates toward
        // decayValue. Moving down, it brakes and flips to +bounceImpulse once past
        // -bounceThreshold. These flips leave bounceState unchanged.
        if ((GameView.pressed & 1) != 0 &&
                cameraY > MathUtil.toFixed(200))
        {
            if (ammoLimit > 0)
            {
                ammoLimit += bounceAccel;
                if (ammoLimit > decayValue)
                {
                    ammoLimit = decayValue;
                }
                // In both input branches, 0x400 marks speeding up along the current direction and
                // 0x800 marks slowing or reversing.
                aimAngle |= 0x400;
            }
            else
            {
                ammoLimit += bounceAccel;
                if (ammoLimit > -bounceThreshold)
                {
                    ammoLimit = bounceImpulse;
                    bounceFlag = 1;
                }
                aimAngle |= 0x800;
            }
        }
        if ((GameView.pressed & 2) != 0 &&
                cameraY < MathUtil.toFixed(Config.heights[Config.levelIndex] * Config.tileHeight) - MathUtil.toFixed(216) - MathUtil.toFixed(200))
        {
            if (ammoLimit > 0)
            {
                ammoLimit -= bounceAccel;
                if (ammoLimit < bounceThreshold)
                {
                    ammoLimit = -bounceImpulse;
                    bounceFlag = 1;
                }
                aimAngle |= 0x800;
            }
            else
            {
                ammoLimit -= bounceAccel;
                if (ammoLimit < -decayValue)
                {
                    ammoLimit = -decayValue;
                }
                aimAngle |= 0x400;
            }
        }
        var player2 = Sprite.findFirst((short) 2);
        // Flag 0x80 on both sprites, bit 0x1000 and heading all follow the sign of ammoLimit:
        // heading 0 when moving up, toFixed(180) otherwise.
        if (ammoLimit > 0)
        {
            player.flags &= 0xFFFFFF7F;
            aimAngle &= 0xFFFFEFFF;
            if (player2 != null)
            {
                player2.flags &= 0xFFFFFF7F;
            }
            player.heading = 0;
            player.prevHeading = 0;
        }
        else
        {
            player.flags |= 0x80;
            aimAngle |= 0x1000;
            if (player2 != null)
            {
                player2.flags |= 0x80;
            }
            player.prevHeading = player.heading = MathUtil.toFixed(180);
        }
        // Which key raises the tilt frame swaps with the direction of travel.
        if ((GameView.pressed & 4) != 0)
        {
            stillMoving =
                    player.x - MathUtil.scaleByDifficulty(lateralStep,
                            difficulty2);
            player.x = stillMoving;
            if (ammoLimit > 0)
            {
                --animFrame;
                if (animFrame < 0)
                {
                    animFrame = 0;
                }
            }
            else
            {
                ++animFrame;
                if (animFrame > 8)
                {
                    animFrame = 8;
                }
            }
        }
        if ((GameView.pressed & 8) != 0)
        {
            stillMoving =
                    player.x + MathUtil.scaleByDifficulty(lateralStep,
                            difficulty2);
            player.x = stillMoving;
            if (ammoLimit < 0)
            {
                --animFrame;
                if (animFrame < 0)
                {
                    animFrame = 0;
                }
            }
            else
            {
                ++animFrame;
                if (animFrame > 8)
                {
                    animFrame = 8;
                }
            }
        }
        // No horizontal input: ease the tilt back to the centre frame
        if ((GameView.pressed & 0xC) == 0)
        {
            if (animFrame < 4)
            {
                ++animFrame;
            }
            if (animFrame > 4)
            {
                --animFrame;
            }
        }
        // While bounceFlag is non-zero, the tilt frame is not written and the type-2 sprite is
        // hidden. Stage 1 starts state 3. Stage 2 waits for player.timer to reach 0, then starts
        // state 4 with flag 0x80 inverted. Stage 3 waits again, then returns to state 1 with the
        // centre frame.
        if (bounceFlag == 0)
        {
            player.frame = (byte) (animFrame / 2);
        }
        else
        {
            bonusLocked = false;
            if (bounceFlag == 1)
            {
                player.setState((short) 3, (byte) 1, (byte) 2, (short) 1, true);
                if ((aimAngle & 0x1000) != 0)
                {
                    player.flags &= 0xFFFFFF7F;
                }
                else
                {
                    player.flags |= 0x80;
                }
                bounceFlag = 2;
            }
            else
            {
                if (bounceFlag == 2)
                {
                    if ((aimAngle & 0x1000) != 0)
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
                        if ((aimAngle & 0x1000) != 0)
                        {
                            player.flags |= 0x80;
                        }
                        else
                        {
                            player.flags &= 0xFFFFFF7F;
                        }
                        bounceFlag = 3;
                    }
                }
                else
                {
                    if ((aimAngle & 0x1000) != 0)
                    {
                        player.flags |= 0x80;
                    }
                    else
                    {
                        player.flags &= 0xFFFFFF7F;
                    }
                    if (player.timer == 0)
                    {
                        player.setState((short) 1,
                                (byte) 1,
                                (byte) 0,
                                (short) -1,
                                false);
                        animFrame = 4;
                        player.frame = (byte) (animFrame / 2);
                        bounceFlag = 0;
                    }
                }
            }
        }
        // Keep the player inside the visible screen
        int level =
                cameraX + MathUtil.toFixed(168);
        int setState =
                cameraY + MathUtil.toFixed(216);
        int gravity =
                MathUtil.toFixed(14);
        // Runs after the camera has moved, so the player stays 14 inside this tick's view.
        if (player.x > level - gravity)
        {
            player.x = level - gravity;
        }
        if (player.x < cameraX + gravity)
        {
            player.x = cameraX + gravity;
        }
        if (player.y > setState - gravity)
        {
            player.y = setState - gravity;
        }
        if (player.y < cameraY + gravity)
        {
            player.y = cameraY + gravity;
        }
        return;
    }
    // Upward auto-scrolling locomotion.
    public static final void updateWalking(Sprite player)
    {
        int step;
        int stillMoving;
        int yPull;

        int horizPad = MathUtil.toFixed(20);
        int foo = MathUtil.scaleByDifficulty(decayValue,
                difficulty2);
        int edgePad = MathUtil.toFixed(14);
        // Camera and player scroll by the same scaled decayValue, so without input the player
        // keeps its screen position.
        cameraY = (int) ((long) cameraY - foo);
        player.y = (int) ((long) player.y - foo);
        // Drift the camera back towards its rest position
        if ((GameView.pressed & 4) == 0 &&
                cameraX < spawnRadius)
        {
            // player.x moves with the camera so the player does not slide on screen. This drift is
            // skipped while the key pulling away from spawnRadius is held.
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(1),
                            difficulty2);
            cameraX = (int) ((long) cameraX + step);
            if (cameraX > spawnRadius)
            {
                cameraX = spawnRadius;
            }
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(1),
                            difficulty2);
            player.x = (int) ((long) player.x + step);
        }
        if ((GameView.pressed & 8) == 0 &&
                cameraX > spawnRadius)
        {
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(1),
                            difficulty2);
            cameraX = (int) ((long) cameraX - step);
            if (cameraX < spawnRadius)
            {
                cameraX = spawnRadius;
            }
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(1),
                            difficulty2);
            player.x = (int) ((long) player.x - step);
        }
        // Edge scrolling happens only while pushing into that edge: within 20 of it, the camera
        // moves 2 units per tick.
        if (player.x - cameraX < horizPad &&
                (GameView.pressed & 4) != 0)
        {
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(2),
                            difficulty2);
            cameraX = (int) ((long) cameraX - step);
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        if (cameraX + MathUtil.toFixed(168) - player.x < horizPad &&
                (GameView.pressed & 8) != 0)
        {
            step =
                    MathUtil.scaleByDifficulty(MathUtil.toFixed(2),
                            difficulty2);
            cameraX = (int) ((long) cameraX + step);
            int gap = MathUtil.toFixed(Config.widths[Config.levelIndex] * Config.tileWidth) - MathUtil.toFixed(168);
            gap += 0;
            if (cameraX > gap)
            {
                cameraX = gap;
            }
        }
        if ((GameView.pressed & 4) != 0)
        {
            stillMoving =
                    MathUtil.scaleByDifficulty(lateralStep,
                            difficulty2);
            player.x = (int) ((long) player.x - stillMoving);
            --animFrame;
            if (animFrame < 0)
            {
                animFrame = 0;
            }
        }
        if ((GameView.pressed & 8) != 0)
        {
            stillMoving =
                    MathUtil.scaleByDifficulty(lateralStep,
                            difficulty2);
            player.x = (int) ((long) player.x + stillMoving);
            ++animFrame;
            if (animFrame > 8)
            {
                animFrame = 8;
            }
        }
        // Up and down only in style 0; style 2 has the automatic scroll alone.
        if ((GameView.pressed & 1) != 0 &&
                drawStyle == 0)
        {
            stillMoving =
                    MathUtil.scaleByDifficulty(verticalStep,
                            difficulty2);
            player.y = (int) ((long) player.y - stillMoving);
            aimAngle |= 0x400;
        }
        if ((GameView.pressed & 2) != 0 &&
                drawStyle == 0)
        {
            stillMoving =
                    MathUtil.scaleByDifficulty(verticalStep,
                            difficulty2);
            player.y = (int) ((long) player.y + stillMoving);
            aimAngle |= 0x800;
        }
        // No horizontal input: ease the tilt back to the centre frame
        if ((GameView.pressed & 0xC) == 0)
        {
            if (animFrame < 4)
            {
                ++animFrame;
            }
            if (animFrame > 4)
            {
                --animFrame;
            }
        }
        // Bit 0x200000 forces frame 0 over the tilt; drawSkid uses the same bit to narrow the
        // spread.
        if ((aimAngle & 0x200000) != 0)
        {
            player.frame = 0;
        }
        else
        {
            player.frame = (byte) (animFrame / 2);
        }
        int level = cameraX + MathUtil.toFixed(168);
        yPull = cameraY + MathUtil.toFixed(216);
        if (player.x > level - edgePad)
        {
            player.x = level - edgePad;
        }
        if (player.x < cameraX + edgePad)
        {
            player.x = cameraX + edgePad;
        }
        if (player.y > yPull - edgePad)
        {
            player.y = yPull - edgePad;
        }
        if (player.y < cameraY + edgePad)
        {
            player.y = cameraY + edgePad;
        }
        // Keep the player above the message bar while it is shown
        if (messageState != 0)
        {
            // Runs after the screen clamp, so a player below cameraY + 181 is pushed up by
            // verticalStep per tick instead of snapping.
            int targetBottom =
                    cameraY + MathUtil.toFixed(181);
            if (player.y > targetBottom)
            {
                int stillMoving2 =
                        MathUtil.scaleByDifficulty(verticalStep,
                                difficulty2);
                player.y = (int) ((long) player.y - stillMoving2);
            }
        }

        return;
    }
}
