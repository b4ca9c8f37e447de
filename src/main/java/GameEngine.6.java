import java.util.Random;

public final class GameEngine {

    public static int level;
    public static int countdown;
    public static long timeLimit;
    public static boolean active;

    public static int airCount;
    public static int bonusPoints;
    public static int comboCount2;
    public static int difficulty2 = MathUtil.tableValue(1, 0);

    public static final int maxSpeed = MathUtil.toFixed(25);
    public static int hitCount = 0;
    /**
     * Bits are pickups waiting to be applied; rollSpawn hands the same bit values to spawnEffect,
     * and applyPendingFlags clears each bit once it has been applied.
     */
    public static int stateFlags;
    /**
     * One bit per pickup message, so each message is shown only once until this is cleared.
     */
    public static int doneFlags;

    public static boolean dirty;

    public static Random random;

    public static int frameCount;
    public static Sprite player;

    public static long[] slotData;
    public static boolean pendingStart;

    public static int maxEnergy;

    public static final int MAX_HITS = MathUtil.toFixed(14);
    public static final int minFuel = MathUtil.toFixed(8);
    public static final int fuelDrain = MathUtil.tableValue(15, 1);
    public static final int radarTick = MathUtil.toFixed(10);
    public static final int minFuelAlt = MathUtil.toFixed(7);
    public static final int fuelDrainAlt = MathUtil.tableValue(15, 1);
    public static final int startHealth = MathUtil.toFixed(7);
    public static final int maxHealth = MathUtil.toFixed(11);
    public static final int healthStep = MathUtil.tableValue(15, 1);
    public static final int spawnRange = MathUtil.toFixed(200);
    public static int cameraX;
    public static int cameraY;
    public static int effectFlags;
    public static int effectCountdown;
    public static int currentFuel;
    public static int fuelFloor;
    public static int fuelStep;
    public static int health;
    public static int healthMax;
    public static int healthGain;
    public static byte drawStyle;
    public static int spawnRadius;
    public static int ammoLimit;
    public static int bounceState;
    public static int counterO;
    public static int bounceFlag;
    public static int animState;
    public static int phaseState;
    public static int phaseTimer;
    public static int delay;
    public static int deathTimer;
    public static int bonusValue2;
    public static int bonusCount;
    public static int skidLevel;
    public static int powerBonus;
    public static int bonusCounter;
    public static int lifeCount;
    public static boolean canCollide;
    public static boolean bonusLocked;
    public static final int bounceThreshold = MathUtil.tableValue(20, 1);
    public static int spreadX;
    public static int spreadY;
    private static int volleyCount;
    private static boolean effectsReady;
    private static int chanceA;
    private static int chanceB;
    private static int chanceC;
    private static int chanceD;
    private static int chanceE;
    private static int chanceF;
    private static int chanceG;
    private static int chanceH;
    private static int chanceI;
    private static int difficulty;
    public static int[][] gridTable;

    /**
     * Scatters 15 fragments within 7 units of the sprite, uses up one countdown and starts the
     * respawn wait. When countdown reaches 0 it starts the death timer instead of the wait.
     */
    public static final void explodeCluster(Sprite sprite) {
        int tileX = MathUtil.toInt(sprite.x);
        int tileY = MathUtil.toInt(sprite.y);
        for (int i1 = 0; i1 < 15; i1++) {
            Sprite other;
            (other = Sprite.spawn((short) 42, tileX + (Math.abs(random.nextInt()) % 15 - 7), tileY + (Math.abs(random.nextInt()) % 15 - 7),
                    Assets.groups[5], (short) 3, sprite.owner))
                    .setParams(0, (short) 136, (short) (i1 << 1), (short) 0, (short) 0, (short) 0, (short) 0);
        }
        phaseState = 1;
        phaseTimer = 40;
        countdown--;
        stateFlags &= -5;
        sprite.hitTimer = 0;
        sprite.flag = 0;
        if (countdown == 0) {
            phaseState = 2;
            deathTimer = 50;
        }
    }

    /**
     * Runs once per frame while phaseState is 1. Energy is refilled 10 frames before the wait
     * ends. On the last frame the sprite is put back at the start spot and the early return skips
     * the two flag resets below.
     */
    public static final void updateSpawnWait(Sprite sprite) {
        sprite.hitTimer = 0;
        if (phaseTimer == 10) {
            sprite.energy = 600;
        }
        phaseTimer--;
        if (phaseTimer == 0) {
            phaseState = 0;
            switch (drawStyle) {
                case 0:
                case 2:
                    // Same 84/166 offsets from the camera that resetState uses for drawStyles 0
                    // and 2.
                    sprite.x = cameraX + MathUtil.toFixed(84);
                    sprite.y = cameraY + MathUtil.toFixed(166);
                    animState = 4;
                    break;
            }
            delay = MathUtil.toInt(MathUtil.applyFactor(MathUtil.toFixed(100), difficulty2));
            return;
        }
        bonusLocked = false;
        canCollide = false;
    }

    /**
     * Applies each pending pickup bit once and then clears it. Each negative or complemented mask
     * clears only the bit just tested.
     */
    public static final void applyPendingFlags(Sprite sprite) {
        if ((stateFlags & 2) != 0) {
            bonusValue2 = MathUtil.toInt(MathUtil.applyFactor(spawnRange, difficulty2));
            stateFlags &= -3;
            bonusCount = 0;
            // Bit 4 stays set until explodeCluster clears it.
            stateFlags |= 4;
            if ((doneFlags & 2) == 0) {
                showMessage(48, 2);
                doneFlags |= 2;
            }
        }
        if ((stateFlags & 8) != 0) {
            countdown++;
            stateFlags &= -9;
            if ((doneFlags & 4) == 0) {
                showMessage(50, 2);
                doneFlags |= 4;
            }
        }
        if ((stateFlags & 0x10) != 0) {
            // Values above 600 are cut back to 600.
            if (sprite.energy == 600 && maxEnergy == 600) {
                maxEnergy = 599;
            }
            sprite.energy += 200;
            if (sprite.energy > 600) {
                sprite.energy = 600;
            }
            stateFlags &= -17;
            if ((doneFlags & 8) == 0) {
                showMessage(49, 2);
                doneFlags |= 8;
            }
        }
        if ((stateFlags & 0x2000) != 0) {
            powerBonus += 3;
            stateFlags &= -8193;
            if ((doneFlags & 1) == 0) {
                showMessage(51, 2);
                doneFlags |= 1;
            }
        }
        if ((stateFlags & 0x20) != 0) {
            // skidLevel is only ever raised here; resetState puts it back to 0.
            if (skidLevel < 1) {
                skidLevel = 1;
            }
            stateFlags &= -33;
            if ((doneFlags & 0x10) == 0) {
                showMessage(52, 2);
                doneFlags |= 0x10;
            }
        }
        if ((stateFlags & 0x40) != 0) {
            if (skidLevel < 2) {
                skidLevel = 2;
            }
            stateFlags &= -65;
            if ((doneFlags & 0x20) == 0) {
                // Same message as the bit above, but tracked under its own doneFlags bit, so it
                // can show once for each.
                showMessage(52, 2);
                doneFlags |= 0x20;
            }
        }
        if ((stateFlags & 0x800000) != 0) {
            health += healthGain;
            if (health > healthMax) {
                health = healthMax;
            }
            stateFlags &= 0xff7fffff;
            if ((doneFlags & 0x40) == 0) {
                showMessage(53, 2);
                doneFlags |= 0x40;
            }
        }
        if ((stateFlags & 0x400000) != 0) {
            // Fuel counts down toward fuelFloor and never goes below it.
            currentFuel -= fuelStep;
            if (currentFuel < fuelFloor) {
                currentFuel = fuelFloor;
            }
            stateFlags &= 0xffbfffff;
            if ((doneFlags & 0x80) == 0) {
                showMessage(54, 2);
                doneFlags |= 0x80;
            }
        }
        if ((stateFlags & 0x1000000) != 0) {
            lifeCount++;
            stateFlags &= 0xfeffffff;
            if ((doneFlags & 0x100) == 0) {
                showMessage(55, 2);
                doneFlags |= 0x100;
            }
        }
    }

    /**
     * Sets up the camera, fuel and health limits for the current drawStyle.
     */
    public static final void resetState(Sprite sprite) {
        switch (drawStyle) {
            case 0:
            case 2:
                cameraY = sprite.y - MathUtil.toFixed(166);
                currentFuel = MAX_HITS;
                fuelFloor = minFuel;
                fuelStep = fuelDrain;
                // Half the track width in pixels, minus 84, is the camera's left edge, so the
                // sprite at cameraX + 84 sits mid-track. Example: width 20 and scale 16 give 160 -
                // 84 = 76, and the sprite lands at 160.
                spawnRadius = (Config.trackWidths[Config.currentTrack] * Config.scale) >> 1;
                spawnRadius -= 84;
                spawnRadius = MathUtil.toFixed(spawnRadius);
                cameraX = spawnRadius;
                sprite.x = cameraX + MathUtil.toFixed(84);
                break;
            case 1:
                cameraX = sprite.x - MathUtil.toFixed(84);
                cameraY = sprite.y - MathUtil.toFixed(108);
                currentFuel = radarTick;
                fuelFloor = minFuelAlt;
                fuelStep = fuelDrainAlt;
                counterO = 0;
                break;
            case 3:
                cameraX = sprite.x - MathUtil.toFixed(84);
                cameraY = sprite.y - MathUtil.toFixed(166);
                currentFuel = MAX_HITS;
                fuelFloor = minFuel;
                fuelStep = fuelDrain;
                ammoLimit = bounceThreshold;
                bounceState = 0;
                bounceFlag = 0;
                break;
        }
        health = startHealth;
        healthMax = maxHealth;
        healthGain = healthStep;
        // Clamped after every case, so a sprite near the top-left edge never gives a negative
        // camera.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        GameView.ready = true;
        effectFlags = 0;
        effectCountdown = 0;
        animState = 4;
        phaseState = 0;
        delay = 0;
        skidLevel = 0;
        if (level == 11) {
            powerBonus = 6;
        } else {
            powerBonus = 0;
        }
        bonusCounter = 0;
        lifeCount = 0;
    }

    /**
     * Puts the sprite behind the other sprite along its prevTurn direction: 15 units for kinds 9
     * and 15, 10 units for others. Bit 0x200000 swaps the two distances.
     */
    public static final void placeSprite(Sprite sprite, int i1) {
        Sprite other = Sprite.find((short) i1);
        int distance = 10;
        int mode;
        switch (other.kind) {
            case 9:
            case 15:
                mode = 0;
                break;
            default:
                mode = 1;
                break;
        }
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
        // Screen y grows downward, so going backward means x minus cos and y plus sin. The shot
        // spawners use the opposite signs to go forward.
        sprite.x = other.x + MathUtil.cosOf(other.prevTurn) * -distance;
        sprite.y = other.y + MathUtil.sinOf(other.prevTurn) * distance;
        if ((other.kind == 9 || other.kind == 15) && (other.flags & 4) == 0) {
            sprite.flags |= 2;
        }
    }

    /**
     * Clears 0x20 and then sets it again if any of the checks below holds, so the bit ends up as
     * the OR of them all.
     */
    public static final void updateFlags(Sprite sprite, int i1) {
        sprite.flags &= 0xffffffdf;
        switch (i1) {
            case 1:
                // Falls through to case 0, so mode 1 also copies the player's 0x20 bit.
                sprite.heading = player.heading;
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
                // Bit 0x80 is set only when ammoLimit is 0 or less.
                if (ammoLimit > 0) {
                    sprite.flags &= 0xffffff7f;
                    break;
                }
                sprite.flags |= 0x80;
                break;
            }
        }
        if ((stateFlags & 0x20000) != 0) {
            sprite.flags |= 0x20;
        }
        if (Config.targetSlot != -1 && Config.tileAt((byte) Config.targetSlot, MathUtil.toInt(sprite.x), MathUtil.toInt(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
    }

    /**
     * Bit 2 is set when the linked sprite is gone or does not have bit 4 set.
     */
    public static final void linkTarget(Sprite sprite, short s1) {
        Sprite other;
        if ((other = Sprite.find(s1)) != null && (other.flags & 4) != 0) {
            sprite.heading = other.heading;
            sprite.flags &= 0xffffffdf;
            if (Config.targetSlot != -1 && Config.tileAt((byte) Config.targetSlot, MathUtil.toInt(sprite.x), MathUtil.toInt(sprite.y)) == 0) {
                sprite.flags |= 0x20;
            }
            if (level == 8 && (difficulty == 10 || difficulty == 11)) {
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

    public static final void clearBlocked(Sprite sprite, short s1) {
        sprite.flags &= 0xffffffdf;
        if (Config.targetSlot != -1 && Config.tileAt((byte) Config.targetSlot, MathUtil.toInt(sprite.x), MathUtil.toInt(sprite.y)) == 0) {
            sprite.flags |= 0x20;
        }
        if (Sprite.find(s1) == null) {
            sprite.flags |= 2;
        }
    }

    public static final void decrementCounter(int i1) {
        switch (i1) {
            case 0:
                bonusPoints--;
                return;
            case 1:
                airCount--;
                return;
            case 2:
                comboCount2--;
                return;
        }
    }

    /**
     * i9 picks the live-shot counter to raise (0, 1 or 2) and is also passed to setParams.
     * decrementCounter uses the same numbers to lower it.
     */
    public static final void spawnShot(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {
        switch (i9) {
            case 0:
                bonusPoints++;
                break;
            case 1:
                airCount++;
                break;
            case 2:
                comboCount2++;
                break;
        }
        // Java's % keeps the sign, so a negative angle stays negative here.
        int i10 = i5 % 360;
        int i11;
        int cos = MathUtil.cosOf(i11 = i6 % 360);
        int sin = -MathUtil.sinOf(i11);
        Sprite sprite;
        (sprite = Sprite.spawn((short)i1, MathUtil.toInt(i3 + cos * i8), MathUtil.toInt(i4 + sin * i8), Assets.groups[5], (short)3, (short)-1))
                .setParams(0, (short)i2, (short)i10, (short)i7, (short)i9, (short)0, (short)0);
    }

    /**
     * The scaled rate and cooldown are written back into is, so an array that is reused gets
     * scaled again on every call. Integer division truncates: a cooldown of 30 with i1 = 4 becomes
     * 7.
     */
    public static final void steerToward(Sprite sprite, int[] is, int i1, boolean z1) {
        int turnAngle = sprite.turnAngle;
        int turnCooldown = sprite.turnCooldown;
        is[1] = MathUtil.applyRate(MathUtil.toFixed(is[1]), difficulty2);
        is[2] = MathUtil.toInt(MathUtil.applyFactor(MathUtil.toFixed(is[2]), difficulty2));
        is[1] *= i1;
        is[2] /= i1;
        Sprite target;
        if (z1) {
            sprite.prevTurn = (short)sprite.turnAngle;
            Sprite.turnTo(sprite, 176, 180, 16);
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
            int turned;
            turnAngle = MathUtil.toInt(turned = MathUtil.turnTowards(MathUtil.toFixed(turnAngle), MathUtil.toFixed(angle), is[1]));
            // Turns the angle into one of 16 sectors. Example: 90 degrees gives sector 4. Exactly
            // 360 gives 16, which wraps to 0.
            sprite.heading = (byte)(turnAngle * 16 / 360);
            if (sprite.heading == 16) {
                sprite.heading = 0;
            }
            if ((diff = Math.abs(angle - turnAngle)) > 180) {
                diff -= 180;
            }
        } else {
            // With no target the difference is set to 180, which is above the 40 limit below, so
            // nothing fires.
            diff = 180;
        }
        // Fires only when the cooldown has run out, the aim is within 40, and fewer than 10 shots
        // are counted in comboCount2. fireAimed raises that count.
        if (turnCooldown == 0 && diff < 40 && comboCount2 < 10) {
            fireAimed(sprite, is[3], z1);
            turnCooldown = is[2];
        } else if (turnCooldown > 0) {
            turnCooldown--;
        }
        sprite.turnAngle = turnAngle;
        sprite.turnCooldown = turnCooldown;
    }

    /**
     * The shot is tagged with counter 2, so the count it adds to comboCount2 can be taken back off
     * with decrementCounter(2).
     */
    public static final void fireAimed(Sprite sprite, int i1, boolean z1) {
        int angle;
        // Sectors 0..15 give 0..337 degrees.
        if ((angle = sprite.heading * 360 / 16) > 360) {
            angle -= 360;
        }
        int cos = MathUtil.cosOf(angle);
        int sin = -MathUtil.sinOf(angle);
        int factor = MathUtil.applyFactor(MathUtil.toFixed(i1), MathUtil.toFixed(100));
        int kind;
        int sub;
        if (z1) {
            kind = 114;
            sub = 209;
        } else {
            kind = 27;
            sub = 127;
        }
        Sprite shot;
        (shot = Sprite.spawn((short)kind, MathUtil.toInt(sprite.x + cos * 10), MathUtil.toInt(sprite.y + sin * 10), Assets.groups[5], (short)3, (short)-1))
                .setParams(0, (short)sub, (short)angle, (short)factor, (short)2, (short)0, (short)0);
        comboCount2++;
    }

    /**
     * turnAngle is used here as the fire cooldown, not as an angle. The scaled values are written
     * back into is, as in steerToward.
     */
    public static final void updateRotation(Sprite sprite, int[] is) {
        int turnAngle = sprite.turnAngle;
        int cap = MathUtil.toFixed(360);
        int i1 = 0;
        is[1] = MathUtil.applyRate(MathUtil.toFixed(is[1]), difficulty2);
        is[2] = MathUtil.toInt(MathUtil.applyFactor(MathUtil.toFixed(is[2]), difficulty2));
        is[1] *= 5;
        is[2] /= 5;
        sprite.spin += is[1];
        // Only one correction is applied each way, so spin stays in [0, 360) only while one step
        // is smaller than a full turn.
        if (sprite.spin >= cap) {
            sprite.spin -= cap;
        }
        if (sprite.spin < 0) {
            sprite.spin += cap;
        }
        sprite.facing = sprite.spin;
        if (turnAngle == 0 && comboCount2 < 10) {
            fireSingle(sprite, is[3]);
            turnAngle = is[2];
        } else if (turnAngle > 0) {
            turnAngle--;
        }
        sprite.turnAngle = turnAngle;
    }

    public static final void fireSingle(Sprite sprite, int i1) {
        short s1;
        int cos = MathUtil.cosOf(s1 = sprite.prevTurn);
        int sin = -MathUtil.sinOf(s1);
        int factor = MathUtil.applyFactor(MathUtil.toFixed(i1), MathUtil.toFixed(100));
        Sprite shot;
        (shot = Sprite.spawn((short)27, MathUtil.toInt(sprite.x + cos * 10), MathUtil.toInt(sprite.y + sin * 10), Assets.groups[5], (short)3, (short)-1))
                .setParams(0, (short)127, (short)s1, (short)factor, (short)2, (short)0, (short)0);
        comboCount2++;
    }

    public static final void spawnBurst(Sprite sprite, int[] is) {
        byte group = Assets.groups[5];
        int baseX = MathUtil.toInt(sprite.x) + is[1];
        int baseY = MathUtil.toInt(sprite.y) + is[2];
        // spreadX and spreadY must be nonzero, because % by zero throws. Offsets fall in
        // [-spread/2, spread/2).
        for (int i3 = 0; i3 < is[3]; i3++) {
            int free;
            // stop when fewer than 10 free slots remain in the group
            if ((free = MathUtil.slotCount[group] - MathUtil.slotUsed[group]) < 10) {
                return;
            }
            Sprite shot;
            (shot = Sprite.spawn((short)42, baseX + (Math.abs(random.nextInt()) % spreadX - (spreadX >> 1)),
                    baseY + (Math.abs(random.nextInt()) % spreadY - (spreadY >> 1)), group, (short)3, sprite.owner))
                    .setParams(0, (short)136, (short)(i3 << 1), (short)0, (short)0, (short)0, (short)0);
        }
    }

    public static final void spawnRing(Sprite sprite, int[] is) {
        int step = MathUtil.applyFactor(MathUtil.toFixed(360), MathUtil.toFixed(9));
        int angle = 0;
        // The angle is kept in fixed point and converted for each shot, so rounding does not build
        // up over the nine steps.
        int radius = MathUtil.toFixed(is[1]);
        for (int i2 = 0; i2 < 9; i2++) {
            int degrees;
            int dx = MathUtil.applyRate(MathUtil.cosOf(degrees = MathUtil.toInt(angle)), radius);
            int dy = MathUtil.applyRate(-MathUtil.sinOf(degrees), radius);
            Sprite shot;
            (shot = Sprite.spawn((short) 49, MathUtil.toInt(sprite.x + dx), MathUtil.toInt(sprite.y + dy), Assets.groups[5], (short) 3, sprite.owner))
                    .setParams(0, (short) 142, (short) i2, (short) 0, (short) 0, (short) 0, (short) 0);
            angle += step;
        }
    }

    /**
     * z1 = true spawns a side shot while fewer than i3 are counted; i1 == 0 resets that count
     * first. z1 = false lowers the count by one.
     */
    public static final void spawnSideShot(boolean z1, int i1, int i2, int i3) {
        if (z1 && i1 == 0) {
            volleyCount = 0;
        }
        if (z1) {
            if (volleyCount < i3) {
                int side = Math.abs(random.nextInt() % 4);
                int x = 0;
                int y = 0;
                int baseX = MathUtil.toInt(Config.spawnXs[Config.currentTrack]);
                int baseY = MathUtil.toInt(Config.spawnYs[Config.currentTrack]);
                int heading = Math.abs(random.nextInt()) % 180;
                int offset = 0;
                int kind = 0;
                int sub = 0;
                int extra = 0;
                switch (i2) {
                    case 0:
                        offset = 12;
                        kind = 66;
                        sub = 162;
                        break;
                    case 1:
                        offset = 20;
                        kind = 69;
                        sub = 192;
                        extra = Math.abs(random.nextInt() % 5);
                        break;
                }
                // enter from a random screen edge
                switch (side) {
                    case 0:
                        y = baseY - offset;
                        // 168 by 216 is the spawn area from the track's spawn point; the offset
                        // puts the shot just outside it.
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
                int scale;
                switch (level) {
                    case 19:
                        scale = MathUtil.tableValue(15, 1);
                        break;
                    default:
                        scale = MathUtil.tableValue(5, 1);
                        break;
                }
                Sprite shot;
                (shot = Sprite.spawn((short) kind, x, y, Assets.groups[4], (short) 3, (short) -1))
                        .setParams(0, (short) sub, (short) angle, (short) scale, (short) extra, (short) 0, (short) 0);
                volleyCount++;
                return;
            }
        } else {
            volleyCount--;
        }
    }

    /**
     * Kinds 0 and 1 also throw out 1 to 3 debris shots. Every call rolls a pickup drop at the
     * sprite's position.
     */
    public static final void updateAndShoot(Sprite sprite, int i1) {
        destroy(sprite, i1);
        if (i1 == 0 || i1 == 1) {
            int count = Math.abs(random.nextInt()) % 3 + 1;
            for (int i3 = 0; i3 < count; i3++) {
                int angle = Math.abs(random.nextInt()) % 360;
                int scale = MathUtil.tableValue(7, 1);
                Sprite.spawn((short)69, MathUtil.toInt(sprite.x), MathUtil.toInt(sprite.y), Assets.groups[4], (short)3, sprite.owner)
                        .setParams(0, (short)192, (short)angle, (short)scale, (short)(Math.abs(random.nextInt()) % 2 + 3),
                        (short)1, (short)0);
            }
        }
        rollSpawn(sprite.x, sprite.y);
    }

    public static final void resetEffects() {
        effectsReady = false;
    }

    /**
     * Reads nine shorts in a fixed order, one per pickup kind in rollSpawn. Each positive entry
     * adds to a running total. A zero or negative entry gets threshold 0, so that kind can never
     * be rolled, and later thresholds still count on from the earlier total. Example: 100, 0, 50
     * gives A=100, B=0, C=150, and a roll of 120 picks C.
     */
    public static final void loadChances(int i1) {
        int total = 0;
        short a1 = MathUtil.readShort(i1);
        short a2 = MathUtil.readShort(i1);
        short a3 = MathUtil.readShort(i1);
        short a4 = MathUtil.readShort(i1);
        short a5 = MathUtil.readShort(i1);
        short a6 = MathUtil.readShort(i1);
        short a7 = MathUtil.readShort(i1);
        short a8 = MathUtil.readShort(i1);
        short a9 = MathUtil.readShort(i1);
        effectsReady = true;
        // cumulative thresholds out of 1000
        if (a1 > 0) {
            chanceA = total = 0 + a1;
        } else {
            chanceA = 0;
        }
        if (a2 > 0) {
            chanceB = total += a2;
        } else {
            chanceB = 0;
        }
        if (a3 > 0) {
            chanceC = total += a3;
        } else {
            chanceC = 0;
        }
        if (a4 > 0) {
            chanceD = total += a4;
        } else {
            chanceD = 0;
        }
        if (a5 > 0) {
            chanceE = total += a5;
        } else {
            chanceE = 0;
        }
        if (a6 > 0) {
            chanceF = total += a6;
        } else {
            chanceF = 0;
        }
        if (a7 > 0) {
            chanceG = total += a7;
        } else {
            chanceG = 0;
        }
        if (a8 > 0) {
            chanceH = total += a8;
        } else {
            chanceH = 0;
        }
        if (a9 > 0) {
            int sum;
            // The sum here is not kept in total. Any roll at or above the last threshold spawns
            // nothing.
            chanceI = sum = total + a9;
        } else {
            chanceI = 0;
        }
    }

    /**
     * Does nothing until loadChances has run; resetEffects turns it off again.
     */
    public static final void rollSpawn(int i1, int i2) {
        if (!effectsReady) {
            return;
        }
        // The remainder is taken before abs, so the roll is always 0..999.
        int roll = Math.abs(random.nextInt() % 1000);
        int kind = -1;
        int param = 3;
        int flag = 0;
        // Thresholds are tested in order, so the first one the roll is under wins. Each flag is
        // the stateFlags bit that applyPendingFlags handles for that pickup; keep the two lists
        // matched.
        if (roll < chanceA) {
            kind = 107;
            flag = 8192;
        } else if (roll < chanceB) {
            kind = 102;
            flag = 2;
        } else if (roll < chanceC) {
            kind = 103;
            flag = 8;
        } else if (roll < chanceD) {
            kind = 104;
            flag = 16;
        } else if (roll < chanceE) {
            kind = 105;
            flag = 32;
        } else if (roll < chanceF) {
            kind = 106;
            flag = 64;
        } else if (roll < chanceG) {
            kind = 108;
            flag = 8388608;
        } else if (roll < chanceH) {
            kind = 109;
            flag = 4194304;
            param = 1;
        } else if (roll < chanceI) {
            kind = 110;
            flag = 16777216;
        }
        if (kind != -1) {
            spawnEffect(i1, i2, (short)kind, (short)param, flag);
        }
    }

    /**
     * The flag must have exactly one bit set. It is stored as its bit index, not as a mask.
     */
    public static final void spawnEffect(int i1, int i2, short s1, short s2, int i3) {
        Sprite sprite = Sprite.spawn((short)101, MathUtil.toInt(i1), MathUtil.toInt(i2), Assets.groups[4], (short)3, (short)-1);
        // index of the highest set bit of the flag
        short shift = -1;
        // Example: 0x800000 leaves shift at 23. A flag of 0 leaves it at -1.
        while (i3 != 0) {
            i3 >>= 1;
            shift++;
        }
        sprite.setParams(0, (short)206, (short)1, (short)0, s1, s2, shift);
    }

    /**
     * Above 80 the flags are left alone. At 80 or less, bit 0x20 is set for 6 of every 14 frames.
     */
    public static final void updateGlow(Sprite sprite, short s1) {
        if (s1 > 80) {
            return;
        }
        if (frameCount % 14 > 7) {
            sprite.flags |= 0x20;
            return;
        }
        sprite.flags &= 0xffffffdf;
    }

}
