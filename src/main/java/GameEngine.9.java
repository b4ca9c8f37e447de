import java.util.Random;

// Sprite steering, targeting and attack-pattern routines.
public final class GameEngine
{
	public static int level;
	public static int curShotBaseSpeed;
	public static int curShotBaseDelay;
	public static int airCount;
	public static int bonusPoints;
	public static int ability2WeaponDelay;
	
	public static int difficulty2 = MathUtil.range(1, 0);
	
	public static final int SPAWN_DELAY = MathUtil.scale(6);
	public static final int FLAG_DELAY = MathUtil.scale(4);

	public static int stateFlags;

	public static Random random;

	public static int frameCount;
	
	public static Sprite player;

	public static int lockAngleA;
	public static int lockSpeed;
	public static int lockAngleB;
	public static int lockAngleC;
	
	public static final int MAX_HITS = MathUtil.scale(14);
	
	public static int cameraY;

	public static boolean pulseUp = false;

	private static int targetX2;
	private static int startX;
	private static int targetY2;
	private static int startY;
	private static int progress;

	private static short targetId;
	private static int targetXBase;
	private static int targetYBase;
	private static byte targetMode;

	public static final int PATROL_SPEED = MathUtil.scale(2);
	public static final int PATROL_DELAY = MathUtil.range(5, 2);
	public static final int PATROL_TURN  = MathUtil.scale(2);

	/** 
	 * Moves the sprite between random points on the track until the player
	 * comes within range.
	 */
	public static final void updateChaser(Sprite sprite, int phase, int linkedId) {
	    // Phase 0 picks the first waypoint. Phase 1 runs the state machine: state 0 wanders, state
	    // 1 waits for pulseUp, and state 2 sets flag 2 each frame unless flag 512 is set.
	    switch (phase) {
	        case 0:
	            int trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	            int whw = trackW - 100;
	            int trackH = Config.trackHeights[Config.currentTrack] * Config.scaleY;
	            int hth = trackH - 100;

	            // The waypoint stays 50 units inside each track edge: abs(rand % (W - 100)) + 50
	            // lies in 50..W-51. The track must be more than 100 units wide and high, or the
	            // modulo divides by zero.
	            sprite.targetX = MathUtil.scale(Math.abs(random.nextInt() % whw) + 50);
	            sprite.targetY = MathUtil.scale(Math.abs(random.nextInt() % hth) + 50);
	            sprite.state = 0;
	            break;
	        case 1:
	            setTrackEntry(sprite.rotation, 0, sprite.x, sprite.y);
	            switch (sprite.state) {
	                case 0:
	                    int dx = sprite.targetX - sprite.x;
	                    int dy = sprite.targetY - sprite.y;
	                    int angle = MathUtil.angleTo(dx, dy);
	                    // Folds the heading error to the shortest turn of 0..180 degrees. For
	                    // example, a target at 350 with heading 10 gives 340, which folds to 20.
	                    int diff = angle - MathUtil.toUnit(sprite.heading);
	                    if (diff < 0) {
	                        diff = -diff;
	                    }

	                    if (diff > 180) {
	                        diff = 360 - diff;
	                    }

	                    // The sprite re-steers only when it is 25 or more degrees off, so small
	                    // errors do not make it wobble.
	                    if (diff >= 25) {
	                        sprite.desiredAngle = MathUtil.scale(angle);
	                    }

	                    dx = MathUtil.toUnit(dx);
	                    dy = MathUtil.toUnit(dy);
	                    // Once the sprite is within 100 units of its waypoint (100² = 10000), it
	                    // draws a fresh waypoint with the same edge margin.
	                    if (dx*dx + dy*dy < 10000) {
	                        trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	                        whw = trackW - 100;
	                        trackH = Config.trackHeights[Config.currentTrack] * Config.scaleY;
	                        hth = trackH - 100;

	                        sprite.targetX = MathUtil.scale(Math.abs(random.nextInt() % whw) + 50);
	                        sprite.targetY = MathUtil.scale(Math.abs(random.nextInt() % hth) + 50);
	                    }

	                    dx = player.x - sprite.x;
	                    dy = player.y - sprite.y;
	                    dx = MathUtil.toUnit(dx);
	                    dy = MathUtil.toUnit(dy);
	                    // The player is caught within 60 units (60² = 3600). The sprite then
	                    // stops, releases the linked sprite and waits in state 1.
	                    if (dx*dx + dy*dy < 3600) {
	                        markTargetHit(sprite, sprite.rotation);
	                        startPulse(sprite);
	                        MathUtil.playSound(1);
	                        showMessage(115, 1);
	                        Sprite target = Sprite.findById((short)linkedId);
	                        if (target != null) {
	                            target.release();
	                        }

	                        sprite.state = 1;
	                        sprite.flags |= 2048;
	                        sprite.dirty = 0;
	                        // Clears only the bit with value 8 and keeps all the others.
	                        sprite.flags &= 0xFFFFFFF7;
	                        sprite.moveSpeed = 0;
	                        sprite.pauseTimer = 0;
	                        return;
	                    }
	                    break;
	                case 1:
	                    if (pulseUp) {
	                        sprite.setAction((short)77, (byte)1, (byte)1, (short)-1, false);
	                        sprite.state = 2;
	                    }
	                    return;
	                case 2:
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
	public static final void interpolateMove(Sprite sprite, int type, int lockValue) {
	    // The tween fields hold one leg of the path: targetX is the start x, targetY the end x,
	    // tweenX the start y, tweenY the end y, and tweenProgress the position along the leg from
	    // 0 to 1000.
	    int angle;
	    if (type == 0) angle = 4; else angle = 5;
	    angle = MathUtil.scale(angle);
	    angle = MathUtil.fixedMul(angle, difficulty2);
	    int speed = MathUtil.toUnit(angle);

	    int ax = sprite.targetX;
	    int bx = sprite.targetY;
	    int ay = sprite.tweenX;
	    int by = sprite.tweenY;
	    int t = sprite.tweenProgress;

	    // On the first update after spawning, t = 1000 starts a new leg at once. Type 0 starts at
	    // a quarter of the track width and other types at three quarters.
	    if (frameCount == sprite.spawnFrame + 1) {
	        t = 1000;

	        by = MathUtil.scale(30);

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	        trackW = MathUtil.scale(trackW);
	        int trackHalf = trackW >> 1;
	        if (type == 0) bx = trackHalf >> 1;
	        else           bx = (trackHalf >> 1) + trackHalf;

	        int r = lockValue;
	        lockAngleA = r; lockAngleB = r; lockSpeed = r; lockAngleC = r;
	    }

	    if (lockSpeed > sprite.maxSpeed) {
	        lockSpeed = sprite.maxSpeed;
	    }

	    // The previous end point becomes the new start point, so the path stays continuous between
	    // legs.
	    if (t == 1000) {
	        ax = bx;
	        ay = by;

	        int w;
	        switch (level) {
	            // Level 12 keeps each type on its own half: at least scale(10) from the centre
	            // plus a random offset below scale(86).
	            case 12:
	                w = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	                w = MathUtil.scale(w);
	                w >>= 1;
	                angle = MathUtil.scale(86);
	                angle = Math.abs(random.nextInt() % angle);
	                if (type == 0) bx = w - MathUtil.scale(10) - angle;
	                else           bx = w + MathUtil.scale(10) + angle;
	                break;
	            // Level 20 picks x in a band 172 units wide, centred on the track. On other levels
	            // bx is unchanged, so the leg moves only vertically.
	            case 20:
	                w = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	                bx = w - 172;
	                bx >>= 1;
	                bx = Math.abs(random.nextInt() % 172) + bx;
	                bx = MathUtil.scale(bx);
	                break;
	        }

	        by = random.nextInt() % MathUtil.scale(60);
	        if (by < 0) by = -by;
	        t = 0;
	    }

	    // Per-mille interpolation. With ax = 100, bx = 300 and t = 250, x = 150. The product (bx -
	    // ax) * t must fit in an int.
	    sprite.x = ((bx - ax) * t) / 1000 + ax;
	    angle = ((by - ay) * t) / 1000 + ay;
	    // The height is measured upward from a baseline scale(216) below cameraY. This routine
	    // also lifts the sprite by scale(10).
	    sprite.y = cameraY + MathUtil.scale(216) - angle - MathUtil.scale(10);

	    t += speed;
	    // The clamp is required because a new leg starts only when t equals exactly 1000.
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
	 * Fires at intervals while drifting the sprite between random points.
	 */
	public static final void updateTurret(Sprite sprite, int lockValue) {
	    if (sprite.reloadTimer == 0) {
	        Sprite.applyForce(sprite, 300, 15, 8);
	        if (Sprite.impactFlag) {
	            spawnShot(20, 124,
	                    sprite.x, sprite.y,
	                    0, sprite.baseAngle, MathUtil.scale(7),
	                    2, 3);
	        }
	        // The reload time is inversely proportional to difficulty2, so a larger difficulty2
	        // fires more often.
	        int r = MAX_HITS << 1;
	        r = MathUtil.fixedDiv(r, difficulty2);
	        sprite.reloadTimer = MathUtil.toUnit(r);
	    } else {
	        sprite.reloadTimer--;
	    }

	    int angle;
	    angle = MathUtil.scale(6);
	    angle = MathUtil.fixedMul(angle, difficulty2);
	    int speed = MathUtil.toUnit(angle);

	    int ax = sprite.targetX;
	    int bx = sprite.targetY;
	    int ay = sprite.tweenX;
	    int by = sprite.tweenY;
	    int t = sprite.tweenProgress;

	    if (frameCount == sprite.spawnFrame + 1) {
	        t = 1000;

	        by = MathUtil.scale(30);

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	        bx = MathUtil.scale(trackW);
	        bx >>= 1;
	        bx >>= 1;

	        int r = lockValue;
	        lockAngleA = r; lockAngleB = r; lockSpeed = r; lockAngleC = r;

	        // Resetting the reload here comes after this frame's fire check, so the first shot
	        // comes on the next update.
	        sprite.reloadTimer = 0;
	    }

	    if (t == 1000) {
	        ax = bx;
	        ay = by;

	        int trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	        bx = trackW - 172;
	        bx >>= 1;
	        bx = Math.abs(random.nextInt() % 172) + bx;
	        bx = MathUtil.scale(bx);
	        by = random.nextInt() % MathUtil.scale(60);
	        if (by < 0) by = -by;
	        t = 0;
	    }

	    // lockSpeed follows maxSpeed on every frame, not just when it exceeds it.
	    lockSpeed = sprite.maxSpeed;

	    sprite.x = ((bx - ax) * t) / 1000 + ax;
	    angle = ((by - ay) * t) / 1000 + ay;
	    sprite.y = cameraY + MathUtil.scale(216) - angle;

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
	 * as its maxSpeed drops.
	 */
	public static final void updateSwoop(Sprite sprite, int lockValue) {
	    // The path is kept in static fields, so every sprite that uses this routine shares one
	    // path and one progress value.
	    int angle = MathUtil.scale(4);
	    angle = MathUtil.fixedMul(angle, difficulty2);

	    int speed = MathUtil.toUnit(angle);
	    if (frameCount == sprite.spawnFrame + 1) {
	        progress = 1000;
	        targetY2 = 0;
	        targetX2 = MathUtil.scale(Config.trackWidths[Config.currentTrack] * Config.scaleX) >> 1;
	        int r = lockValue;
	        lockAngleA = r; lockAngleB = r; lockSpeed = r; lockAngleC = r;
	    }

	    if (progress == 1000) {
	        int trackW = Config.trackWidths[Config.currentTrack] * Config.scaleX;
	        int w = trackW - 192;
	        startX = targetX2;
	        startY = targetY2;

	        targetX2 = Math.abs(random.nextInt() % 192) + (w >> 1);
	        targetX2 = MathUtil.scale(targetX2);
	        // targetY2 lies in -2047..2047, so the sprite can swing both above and below the
	        // baseline.
	        targetY2 = random.nextInt() % 2048;
	        progress = 0;
	    }

	    sprite.x = startX + ((targetX2 - startX) * progress / 1000);
	    int y = startY + ((targetY2 - startY) * progress / 1000);
	    sprite.y = cameraY + MathUtil.scale(216) + y;

	    progress += speed;
	    if (progress > 1000) {
	        progress = 1000;
	    }

	    lockSpeed = sprite.maxSpeed;
	    // Particles start only once maxSpeed is 500 or less. A lower maxSpeed means a shorter
	    // interval in frames, from 30 down to 9.
	    if (sprite.maxSpeed > 500) {
	        return;
	    }

	    if (sprite.maxSpeed > 400) {
	        speed = 30;
	    } else if (sprite.maxSpeed > 300) {
	        speed = 20;
	    } else if (sprite.maxSpeed > 200) {
	        speed = 15;
	    } else {
	        speed = 9;
	    }

	    if (frameCount % speed == 0) {
	        Sprite p = Sprite.create(
	                (short)42,
	                MathUtil.toUnit(sprite.x) + (Math.abs(random.nextInt() % 40) - 20),
	                MathUtil.toUnit(sprite.y) + (Math.abs(random.nextInt() % 40) - 30),
	                Assets.frames[5],
	                (short)3,
	                sprite.parent
	        );

	        p.setAnimation(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);
	    }
	}
	
	/** 
	 * Spawns a particle near the sprite at an interval set by its maxSpeed,
	 * unless maxSpeed equals the given value.
	 */
	public static final void spawnJitter(Sprite sprite, int speed, int jitterX, int jitterY) {
	    // While maxSpeed equals speed, the timer is held at 0, so the first particle appears as
	    // soon as they differ.
	    if (sprite.maxSpeed == speed) {
	        sprite.fireTimer = 0;
	        return;
	    }

	    if (sprite.fireTimer == 0) {
	        int frame;
	        if (sprite.type == 79) frame = 3;
	        else                  frame = 5;

	        Sprite particle = Sprite.create(
	                (short)42,
	                MathUtil.toUnit(sprite.x) + (Math.abs(random.nextInt() % jitterX) - (jitterX >> 1)),
	                MathUtil.toUnit(sprite.y) + (Math.abs(random.nextInt() % jitterY) - (jitterY >> 1)),
	                Assets.frames[frame],
	                (short)3,
	                sprite.parent
	        );

	        particle.setAnimation(0, (short)136, (short)0, (short)0, (short)0, (short)0, (short)0);

	        // The interval grows with maxSpeed. For example, maxSpeed 200 with speed 1000 gives 10
	        // frames plus 0..4 random frames.
	        sprite.fireTimer = (sprite.maxSpeed * 50) / speed;
	        sprite.fireTimer += Math.abs(random.nextInt() % 5);
	    } else {
	        sprite.fireTimer--;
	    }
	}
	
	/** 
	 * Sets the sprite or point that targeting sprites steer towards.
	 */
	public static final void setTarget(byte mode, short id, int x, int y) {
	    // Mode 0 means no target, mode 1 follows the sprite with the given id, and mode 2 uses the
	    // fixed point (x, y), which is scaled when it is read.
	    targetMode = mode;
	    targetId   = id;
	    targetXBase= x;
	    targetYBase= y;
	}
 
	/**
	 * Resolves the current target and steers the sprite towards it.
	 */
	public static final void updateTargeting(Sprite sprite, int mode) {
	    int tx = 0;
	    int ty = 0;
	    short type = 0;

	    switch (targetMode) {
	        case 0: return;
	        case 1:
	            Sprite target = Sprite.findById(targetId);
	            // A target that no longer exists is skipped silently. The type stays 0 for point
	            // targets.
	            if (target == null) return;
	            tx = target.x;
	            ty = target.y;
	            type = target.type;
	            break;
	        case 2:
	            tx = MathUtil.scale(targetXBase);
	            ty = MathUtil.scale(targetYBase);
	            break;
	    }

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
	public static final void updateAim(Sprite sprite, int dx, int dy, short type) {
	    short angle = (short)MathUtil.angleTo(dx - sprite.x, dy - sprite.y);

	    // A difference over 180 is reduced by 180. For example, 350 becomes 170.
	    int da = Math.abs(angle - sprite.baseAngle);
	    if (da > 180) {
	        da -= 180;
	    }

	    int aim;
	    switch (sprite.aimMode) {
	        case 0:
	        case 1:
	        case 2:
	            aim = 40;
	            break;
	        default:
	            // Because da stays below 180, an arc of 180 lets every aim mode other than 0..2
	            // fire at any bearing.
	            aim = 180;
	            break;
	    }

	    // Here reloadTimer holds an absolute frame number, not a countdown as in updateTurret.
	    // fireTimer holds the base interval.
	    if (frameCount >= sprite.reloadTimer && da < aim) {
	        shootAtTarget(sprite, dx, dy, sprite.aimMode, sprite.shotParam);
	        sprite.reloadTimer = frameCount +
	                MathUtil.toUnit(MathUtil.fixedDiv(sprite.fireTimer, difficulty2));
	    }

	    switch (sprite.state) {
	        case 0:
	            updateSeek(sprite, dx, dy, type);
	            break;
	        case 1:
	            updateHoming(sprite, dx, dy);
	            break;
	    }
	}
	
	/**
	 * Moves the sprite back towards its home point.
	 */
	public static final void updateHoming(Sprite sprite, int dx, int dy) {
	    int ex = sprite.tweenX - sprite.x;
	    int ey = sprite.tweenY - sprite.y;

	    short angle = (short)MathUtil.angleTo(ex, ey);
	    sprite.desiredAngle = MathUtil.scale(angle);

	    sprite.turnSpeed = PATROL_TURN;
	    sprite.moveSpeed = PATROL_SPEED;
	    sprite.waitDelay = PATROL_DELAY;

	    // tweenX and tweenY are the home point and tweenProgress is the leash radius. The sprite
	    // goes back to seeking once the target is inside a box of 4/5 of the radius, so 1000 gives
	    // 800.
	    int r = sprite.tweenProgress;
	    r = r * 4;
	    r = r / 5;

	    if (dx > sprite.tweenX - r && dx < sprite.tweenX + r &&
	        dy > sprite.tweenY - r && dy < sprite.tweenY + r) {
	        sprite.state = 0;
	    }

	    // Without flag 4, coming within 2/5 of the radius of home sets state 2. This check runs
	    // after the one above, so it overrides it.
	    if ((sprite.flags & 4) == 0) {
	        ex = MathUtil.toUnit(ex);
	        ey = MathUtil.toUnit(ey);
	        int dist2 = ex*ex + ey*ey;

	        r = MathUtil.toUnit(sprite.tweenProgress);
	        r = r * 2;
	        r = r / 5;

	        if (dist2 < r*r) {
	            sprite.state = 2;
	        }
	    }
	}
	
	/**
	 * Moves the sprite towards the target point, slowing down when close.
	 */
	public static final void updateSeek(Sprite sprite, int dx, int dy, short targetType) {
	    int ex = dx - sprite.x;
	    int ey = dy - sprite.y;

	    short angle = (short)MathUtil.angleTo(ex, ey);
	    sprite.desiredAngle = MathUtil.scale(angle);

	    int da = angle - MathUtil.toUnit(sprite.heading);
	    if (da < 0) {
	        da = -da;
	    }

	    if (da > 180) {
	        da = 360 - da;
	    }

	    // Errors under 25 degrees keep the current heading, which avoids constant small
	    // corrections.
	    if (da < 25) {
	        sprite.desiredAngle = sprite.heading;
	    }

	    sprite.turnSpeed = sprite.baseTurn;
	    sprite.moveSpeed = sprite.baseSpeed;
	    sprite.waitDelay = MathUtil.scale(1);

	    ex = MathUtil.toUnit(ex);
	    ey = MathUtil.toUnit(ey);
	    int dist2 = ex*ex + ey*ey;

	    // Speed scales with squared distance and is capped at 5000 (about 71 units). For example,
	    // dist2 = 2500 gives half speed.
	    if (dist2 > 5000) {
	        dist2 = 5000;
	    }

	    int min = 500;
	    // The sprite stops within about 22 units (500), or about 59 units (3500) when the target
	    // sprite's type is 53.
	    if (targetMode == 1 && targetType == 53) {
	        min = 3500;
	    }

	    if (dist2 < min) {
	        dist2 = 0;
	    }

	    sprite.moveSpeed = sprite.moveSpeed * dist2 / 5000;

	    // When the target leaves the leash box around home, the sprite switches to homing.
	    if (dx < sprite.tweenX - sprite.tweenProgress ||
	        dx > sprite.tweenX + sprite.tweenProgress ||
	        dy < sprite.tweenY - sprite.tweenProgress ||
	        dy > sprite.tweenY + sprite.tweenProgress) {
	        sprite.state = 1;
	    }
	}
	
	/**
	 * Picks the firing angle for the sprite's aim mode and fires, unless the
	 * matching shot limit is reached.
	 */
	public static final void shootAtTarget(Sprite sprite, int param_x, int param_y, byte mode, int extraParam) {
	    int angle = 0;
	    // Counter type 0 is capped by bonusPoints < 8 and type 1 by airCount < 9. Type -1, used by
	    // mode 11, has no cap. The cap is checked once, before the whole volley.
	    int counterType = -1;

	    switch (mode) {
	        case 7:
	        case 8:
	        case 9:
	            angle = (short)MathUtil.angleTo(param_x - sprite.x, param_y - sprite.y);
	            counterType = 0;
	            break;
	        case 0:
	        case 1:
	        case 2:
	            angle = sprite.baseAngle;
	            counterType = 0;
	            break;
	        case 3:
	            counterType = 1;
	            break;
	        case 11:
	            angle = sprite.baseAngle;
	            break;
	        case 10:
	            // targetX is reused as a rotating angle that steps by 40 degrees, cycling through
	            // 9 directions.
	            sprite.targetX += 40;
	            sprite.targetX %= 360;
	            angle = sprite.targetX;
	            counterType = 1;
	            break;
	    }

	    switch (counterType) {
	        case 0:
	            if (bonusPoints >= 8) return;
	            break;
	        case 1:
	            if (airCount >= 9) return;
	            break;
	    }

	    short symmetricAngle = 0;
	    int symmetricParam = 0;
	    // Bit 2097152 in stateFlags supplies the sprite's base angle and the value 24 to every
	    // shot.
	    if ((stateFlags & 2097152) != 0) {
	        symmetricAngle = sprite.baseAngle;
	        symmetricParam = 24;
	    }

	    dispatchAttack(mode, angle, sprite,
	            symmetricAngle,
	            extraParam,
	            symmetricParam,
	            counterType);
	}
	
	/**
	 * Fires the given pattern from the sprite. It matches shootAtTarget, but patterns 7..9 aim at
	 * the player and each group has its own shot parameter.
	 */
	public static final void attackWithPattern(Sprite sprite, int pattern) {
	    int angle = 0;
	    int aiParam = 0;
	    int counterType = -1;

	    switch (pattern) {
	        case 0:
	        case 1:
	        case 2:
	            angle = 180;
	            aiParam = MathUtil.scale(3);
	            counterType = 0;
	            break;
	        case 4:
	        case 5:
	        case 6:
	            angle = 180;
	            aiParam = MathUtil.scale(2);
	            counterType = 0;
	            break;
	        case 7:
	        case 8:
	        case 9:
	            angle = (short)MathUtil.angleTo(player.x - sprite.x, player.y - sprite.y);
	            aiParam = MathUtil.range(25, 1);
	            counterType = 0;
	            break;
	        case 11:
	            angle = 180;
	            aiParam = MathUtil.scale(3);
	            break;
	        case 3:
	            counterType = 1;
	            aiParam = MathUtil.scale(2);
	            break;
	        case 10:
	            sprite.targetX += 40;
	            sprite.targetX %= 360;
	            angle = sprite.targetX;
	            counterType = 1;
	            break;
	    }

	    switch (counterType) {
	        case 0:
	            if (bonusPoints >= 8) return;
	            break;
	        case 1:
	            if (airCount >= 9) return;
	            break;
	    }

	    short mvAngle = 0;
	    int mvSpeed = 0;
	    if ((stateFlags & 2097152) != 0) {
	        mvAngle = sprite.baseAngle;
	        mvSpeed = 24;
	    }

	    dispatchAttack(pattern, angle, sprite,
	            mvAngle,
	            aiParam,
	            mvSpeed,
	            counterType);
	}
	
	public static final void dispatchAttack(
	        int pattern, int angle,
	        Sprite sprite,
	        int mvAngle, int aiParam,
	        int mvSpeed, int counterType) {

	    // Patterns come in groups: 0, 4 and 7 fire a single shot, 1, 5 and 8 a spread, 2, 6 and 9
	    // a triple, 3 a ring and 10 a rotating shot. Pattern 11 fires only when flag 4 is set.
	    switch (pattern) {
	        case 7:
	        case 4:
	        case 0:
	            spawnShot(27, 127,
	                    sprite.x, sprite.y,
	                    angle, mvAngle, aiParam,
	                    mvSpeed, counterType);
	            break;
	        case 5:
	        case 8:
	        case 1:
	            spawnSpread(angle, sprite.x, sprite.y,
	                    mvAngle, aiParam,
	                    mvSpeed, counterType);
	            break;
	        case 6:
	        case 9:
	        case 2:
	            spawnTriple(angle, sprite.x, sprite.y,
	                    mvAngle, aiParam,
	                    mvSpeed, counterType);
	            break;
	        case 3:
	            // ring / radial spray
	            spawnRing(sprite.x, sprite.y,
	                    aiParam, counterType);
	            break;
	        case 10:
	            spawnShot(27, 127,
	                    sprite.x, sprite.y,
	                    angle, 0, MathUtil.scale(2),
	                    0, counterType);
	            break;
	        case 11:
	            if ((sprite.flags & 4) != 0) {
	                spawnShot(87, 188,
	                        sprite.x, sprite.y,
	                        angle, angle, MathUtil.scale(3),
	                        0, counterType);
	            }
	            break;
	    }
	}
	
	public static final void spawnRing(
	        int x, int y,
	        int mvSpeed, int counterType) {

	    // abs of rand % 360 gives a start angle of 0..359. Nine shots 40 degrees apart cover the
	    // full circle.
	    int baseAngle = random.nextInt() % 360;
	    baseAngle = Math.abs(baseAngle);

	    for (int i = 0; i < 9; i++) {
	        spawnShot(27, 127,
	                x, y,
	                baseAngle, 0,
	                mvSpeed, 0,
	                counterType);

	        baseAngle += 40;
	        if (baseAngle >= 360) baseAngle -= 360;
	    }
	}
	
	public static final void spawnSpread(
	        int angle,
	        int x, int y,
	        int mvAngle, int aiParam,
	        int mvSpeed, int counterType) {

	    // Two shots 7 degrees either side of the aim, wrapped into 0..359. This expects the aim
	    // angle to be within 0..359 already.
	    int left = angle - 7;
	    if (left < 0) left += 360;

	    spawnShot(27, 127,
	            x, y,
	            left, mvAngle, aiParam,
	            mvSpeed, counterType);

	    int right = angle + 7;
	    if (right >= 360) right -= 360;

	    spawnShot(27, 127,
	            x, y,
	            right, mvAngle, aiParam,
	            mvSpeed, counterType);
	}

	public static final void spawnTriple(
	        int angle,
	        int x, int y,
	        int mvAngle, int aiParam,
	        int mvSpeed, int counterType) {

	    spawnShot(27, 127,
	            x, y,
	            angle, mvAngle, aiParam,
	            mvSpeed, counterType);

	    // One shot on the aim line and two 10 degrees either side, wrapped into 0..359.
	    int left = angle - 10;
	    if (left < 0) left += 360;

	    spawnShot(27, 127,
	            x, y,
	            left, mvAngle, aiParam,
	            mvSpeed, counterType);

	    int right = angle + 10;
	    if (right >= 360) right -= 360;

	    spawnShot(27, 127,
	            x, y,
	            right, mvAngle, aiParam,
	            mvSpeed, counterType);
	}
}
