/**
 * The sprite groups and the behaviour scripts. A sprite's behaviour block (Sprite.anims[0]) holds
 * its script number and five arguments; updateSprites runs every sprite's script once a frame and moves
 * it. Scripts 124 to 209 are the shots, fragments and pickups the game's code spawns; scripts 1 to
 * 21 are the behaviours the mission data gives its sprites, each running the GameEngine routine
 * that its comment names.
 */
public final class Assets {
    /** Pool group ids: 0 ships, 1 enemies, 2 objects, 3 smoke, 4 effects and pickups, 5 shots. */
    public static byte[] poolGroups = {0, 1, 2, 3, 4, 5};

    /** One frame for every live sprite: the player's code for type playerType, else its script. */
    public static final void updateSprites(byte playerType, Sprite only) {
        int count = Sprite.count;
        Sprite[] sprites = new Sprite[count];
        System.arraycopy(Sprite.live, 0, sprites, 0, count);
        for (int i = 0; i < count; i++) {
            Sprite s = sprites[i];
            if ((s.flags & 2) != 0 || (only != null && s != only)) {
                continue;
            }
            if (s.type == playerType) {
                int before = Sprite.count;
                GameEngine.tick(s);
                for (int n = before; n < Sprite.count; n++) {
                    if (script(Sprite.live[n]) == 124) {
                        // The ship's gun shots, which the mission report counts.
                        Sprite.live[n].owner = s.id;
                    }
                }
                s.angle = (short) MathUtil.fromFixed(s.prevHeading);
                if (s.hitTimer > 0 && --s.hitTimer % 4 > 1) {
                    s.flags |= 0x20;
                }
            } else {
                run(s);
            }
            move(s);
            if (s.timer > 0) {
                s.timer--;
            }
            if (s.life > 0 && --s.life == 0) {
                s.flags |= 2;
            }
        }
    }

    public static final void setByte(byte[] data, int index, byte value) {
        data[index] = value;
    }

    public static final void setShort(byte[] data, int index, short value) {
        data[index] = (byte) (value >> 8);
        data[index + 1] = (byte) value;
    }

    public static final int arg(Sprite s, int n) {
        byte[] block = s.anims[0];
        return (short) ((block[2 * n - 1] << 8) | (block[2 * n] & 0xff));
    }

    public static final int script(Sprite s) {
        return s.anims[0][0] & 0xff;
    }

    /** The first setting of a script: its team, size, damage, lifetime and velocity. */
    public static final void started(Sprite s) {
        int a = arg(s, 1);
        int b = arg(s, 2);
        switch (script(s)) {
            case 124: case 209:
                shot(s, 1, 3, script(s) == 124 ? 100 : 60, a, b);
                break;
            case 127: case 142: case 188:
                if (script(s) == 142) {
                    a *= 40;
                    b = MathUtil.toFixed(2);
                }
                shot(s, 2, 3, script(s) == 188 ? 150 : 40, a, b);
                break;
            case 160:
                shot(s, 1, 4, 300, a, b);
                break;
            case 197:
                shot(s, 1, 12, 600, a, b);
                s.life = 60;
                break;
            case 162: case 192:
                body(s, 2, 5 + arg(s, 3), 100, 60, 50);
                velocity(s, a, b);
                break;
            case 173:
                body(s, 2, 14 - 3 * Math.min(a, 3), 200 - 40 * a, 150, 100 - 20 * a);
                s.vx = b;
                s.vy = arg(s, 3);
                break;
            case 136:
                s.life = a + 10;
                s.flags |= 0x20;
                break;
            case 206:
                s.radius = 8;
                s.life = 400;
                break;
            case 207:
                s.life = 6;
                break;
            default:
                break;
        }
    }

    public static final void shot(Sprite s, int team, int radius, int damage, int bearing, int speed) {
        s.team = (byte) team;
        s.radius = radius;
        s.damage = damage;
        s.angle = (short) bearing;
        velocity(s, bearing, speed);
    }

    public static final void body(Sprite s, int team, int radius, int energy, int damage, int value) {
        s.team = (byte) team;
        s.radius = radius;
        s.energy = energy;
        s.damage = damage;
        s.value = value;
    }

    public static final void velocity(Sprite s, int bearing, int speed) {
        s.vx = MathUtil.fixedMul(MathUtil.sin(bearing), speed);
        s.vy = -MathUtil.fixedMul(MathUtil.cos(bearing), speed);
    }

    public static final boolean isShot(Sprite s) {
        int script = script(s);
        return script == 124 || script == 209 || script == 127 || script == 142 || script == 188 || script == 160;
    }

    /** The script's work for one frame. */
    public static final void run(Sprite s) {
        int a = arg(s, 1);
        int b = arg(s, 2);
        int c = arg(s, 3);
        int d = arg(s, 4);
        int e = arg(s, 5);
        boolean first = GameEngine.frameCounter == s.spawnFrame + 1;
        Sprite player = GameEngine.player;
        switch (script(s)) {
            case 1: // follows the player: updateFlags
                if (player != null) {
                    s.x = player.x;
                    s.y = player.y;
                }
                GameEngine.updateFlags(s, a);
                break;
            case 2: // gun turret: steerToward
                GameEngine.steerToward(s, new int[] {0, a, b, c}, d, e != 0);
                break;
            case 3: // spinning gun: updateRotation
                GameEngine.updateRotation(s, new int[] {0, a, b, c});
                s.prevTurn = (short) MathUtil.fromFixed(s.facing);
                break;
            case 4: // rides behind another sprite: placeSprite
                if (Sprite.find((short) a) == null) {
                    s.flags |= 2;
                } else {
                    GameEngine.placeSprite(s, a);
                }
                break;
            case 5: // linked to another sprite: linkTarget
                GameEngine.linkTarget(s, (short) a);
                break;
            case 6: // ends with another sprite: clearBlocked
                GameEngine.clearBlocked(s, (short) a);
                break;
            case 7: // takes another sprite's frame: copyFrameFrom
                GameEngine.copyFrameFrom(s, a);
                break;
            case 8: // wanders round its home: moveEntity
                GameEngine.moveEntity(s, first ? 0 : 1, a, b);
                break;
            case 9: // wingman: aiTrackTarget
                s.turnSpeed = MathUtil.toFixed(6);
                GameEngine.aiTrackTarget(s);
                break;
            case 10: // a pod calling for pickup, for a frames
                Assets.setShort(s.anims[0], 1, (short) (a - 1));
                if (a <= 1) {
                    // The pod is lost, and the mission with it.
                    GameEngine.stateFlags |= 0x8000;
                    s.flags |= 2;
                }
                s.flags = (s.flags & ~0x20) | (GameEngine.frameCounter % 10 < 3 ? 0x20 : 0);
                break;
            case 12: // drifts until the player comes: updateChaser
                if (first) {
                    s.speed = MathUtil.fixedFromDecimal(b, 1);
                    s.turnSpeed = MathUtil.toFixed(4);
                }
                GameEngine.updateChaser(s, first ? 0 : 1, a);
                break;
            case 13: // fleet ship on its run: interpolateMove
                GameEngine.interpolateMove(s, a, b);
                protect(s);
                break;
            case 14: // fleet gun ship: updateTurret
                GameEngine.updateTurret(s, a);
                protect(s);
                break;
            case 15: // damaged fleet ship: updateSwoop
                GameEngine.updateSwoop(s, a);
                protect(s);
                break;
            case 16: // smoking wreck: spawnJitter
                GameEngine.spawnJitter(s, a, b, c);
                break;
            case 17: // fighter that hunts the target: updateTargeting
                if (first) {
                    s.aimMode = (byte) a;
                    s.shotParam = MathUtil.fixedFromDecimal(b, 1);
                    s.fireTimer = MathUtil.toFixed(c);
                    s.baseSpeed = MathUtil.fixedFromDecimal(d, 1);
                    s.baseTurn = MathUtil.toFixed(6);
                    s.tweenX = s.x;
                    s.tweenY = s.y;
                    s.tweenProgress = MathUtil.toFixed(e);
                }
                GameEngine.updateTargeting(s, 0);
                break;
            case 18: // raider flying down the screen: attackWithPattern every c frames
                outOfView(s);
                s.angle = 180;
                s.vy = MathUtil.fixedFromDecimal(b, 1);
                if ((GameEngine.frameCounter - s.spawnFrame) % Math.max(c, 1) == c - 1) {
                    GameEngine.attackWithPattern(s, a);
                }
                break;
            case 19: // patrol: headTowardNearestEnemy now and then
                s.speed = MathUtil.fixedFromDecimal(b, 1);
                if ((GameEngine.frameCounter - s.spawnFrame) % 40 == 0) {
                    GameEngine.headTowardNearestEnemy(s, a);
                }
                break;
            case 20: // a track target, reached on contact: markTargetHit
                if ((s.flags & 0x40) == 0 && s.state == 0 && player != null && near(s, player, 16)) {
                    s.state = 1;
                    GameEngine.markTargetHit(s, s.id);
                    if (s.type != 51) {
                        GameEngine.startPuff(s);
                    }
                }
                if (s.state == 1 && s.type != 51 && (s.flags & 0x200) == 0) {
                    s.flags |= 2;
                }
                break;
            case 21: // the marked point: reaching it wins the step
                if (player != null && near(s, player, 20)) {
                    GameEngine.stateFlags |= 0x100;
                    s.flags |= 2;
                }
                break;
            case 22: // mine: within a units of the player it bursts (spawnBurst: c fragments, d by e
                     // wide) and throws a ring of shots from b units out (spawnRing)
                if (player != null && near(s, player, a)) {
                    GameEngine.burstWidth = d;
                    GameEngine.burstHeight = e;
                    GameEngine.spawnBurst(s, new int[] {0, 0, 0, c});
                    GameEngine.spawnRing(s, new int[] {0, b});
                    s.flags |= 2;
                }
                break;
            case 173: // rock: updateTarget hears when it leaves the view, and counts it when by the bottom
                int left = MathUtil.fromFixed(Config.viewX[Config.currentTrack]);
                if (MathUtil.fromFixed(s.y) > MathUtil.fromFixed(Config.viewY[Config.currentTrack]) + 216
                        || MathUtil.fromFixed(s.x) < left || MathUtil.fromFixed(s.x) >= left + 168) {
                    GameEngine.updateTarget(s, 0, a);
                }
                break;
            case 136:
                if (s.life == 10) {
                    s.flags &= ~0x20;
                }
                break;
            case 160: // a missile turns toward the nearest enemy
                Sprite.aimAngle(s, 200, 360, 48);
                if (Sprite.hasLock) {
                    int turned = MathUtil.turnTowards(MathUtil.toFixed(s.angle),
                            MathUtil.toFixed(MathUtil.angleTo(Sprite.lockedTarget.x - s.x, Sprite.lockedTarget.y - s.y)),
                            MathUtil.toFixed(8));
                    s.angle = (short) MathUtil.fromFixed(turned);
                    velocity(s, s.angle, b);
                }
                break;
            case 206:
                GameEngine.updateExpiryBlink(s, (short) s.life);
                break;
            default:
                break;
        }
        if (isShot(s) || script(s) == 162 || script(s) == 192 || script(s) == 197) {
            outOfView(s);
        }
    }

    public static final boolean near(Sprite a, Sprite b, int distance) {
        int dx = MathUtil.fromFixed(a.x - b.x);
        int dy = MathUtil.fromFixed(a.y - b.y);
        return dx * dx + dy * dy < distance * distance;
    }

    /** The fleet ships the player guards: at no energy they stay, and the mission fails. */
    public static final boolean guarded(Sprite s) {
        int script = script(s);
        return script == 13 || script == 14 || script == 15;
    }

    /** A protected ship that is lost fails the mission. */
    public static final void protect(Sprite s) {
        if (s.energy <= 0) {
            GameEngine.stateFlags |= 0x8000;
        }
    }

    public static final void outOfView(Sprite s) {
        int left = MathUtil.fromFixed(Config.viewX[Config.currentTrack]);
        int top = MathUtil.fromFixed(Config.viewY[Config.currentTrack]);
        int x = MathUtil.fromFixed(s.x);
        int y = MathUtil.fromFixed(s.y);
        if (x < left - 40 || x > left + 208 || y < top - 40 || y > top + 256) {
            s.flags |= 2;
        }
    }

    /** Motion: scripted velocity, then the bearing and speed that behaviours steer by. */
    public static final void move(Sprite s) {
        int scale = GameEngine.frameScale;
        s.x += MathUtil.fixedMul(s.vx, scale);
        s.y += MathUtil.fixedMul(s.vy, scale);
        if (s.type != GameEngine.playerType) {
            if (s.turnSpeed != 0) {
                s.prevHeading = MathUtil.turnTowards(s.prevHeading, s.heading, MathUtil.fixedMul(s.turnSpeed, scale));
                s.angle = (short) MathUtil.fromFixed(s.prevHeading);
            } else {
                s.prevHeading = s.heading;
            }
            if (s.speedStep == 0 || Math.abs(s.speed - s.prevSpeed) <= s.speedStep) {
                s.prevSpeed = s.speed;
            } else {
                s.prevSpeed += s.speed > s.prevSpeed ? s.speedStep : -s.speedStep;
            }
        } else if (GameEngine.controlStyle != 1) {
            return;
        }
        if (s.prevSpeed != 0) {
            int bearing = MathUtil.fromFixed(s.prevHeading);
            int step = MathUtil.fixedMul(s.prevSpeed, scale);
            s.x += MathUtil.fixedMul(MathUtil.sin(bearing), step);
            s.y -= MathUtil.fixedMul(MathUtil.cos(bearing), step);
        }
    }

    /** The player touched a pickup or a pod. */
    public static final void touched(Sprite s) {
        switch (script(s)) {
            case 206:
                GameEngine.stateFlags |= 1 << arg(s, 5);
                s.flags |= 2;
                break;
            case 10:
                GameEngine.updatePickups(2, s.id);
                s.flags |= 2;
                break;
            default:
                break;
        }
    }

    /** A sprite's energy ran out: a friendly one just bursts, a hostile one counts as a kill. */
    public static final void destroyed(Sprite s) {
        s.flags |= 2;
        if (s.team != 2) {
            GameEngine.spawnBurst(s, 0);
            return;
        }
        switch (s.type) {
            case 9: case 15: case 24: case 33: case 96:
                // Of the enemies countEnemySpawn counted coming in, the ones destroyed.
                GameEngine.enemiesKilled++;
                break;
            default:
                break;
        }
        GameEngine.checkCountdownTick(s);
        GameEngine.removeFromWave(s);
        if (script(s) == 173) {
            GameEngine.updateTarget(s, 1, arg(s, 1));
        } else {
            GameEngine.explodeEnemy(s, s.value >= 200 ? 0 : s.value >= 100 ? 2 : 3);
        }
        GameEngine.currentScore += s.value;
        // The score pop-up rises from the wreck.
        GameEngine.scorePopupX = s.x;
        GameEngine.scorePopupY = s.y;
        GameEngine.scorePopupVelX = 0;
        GameEngine.scorePopupVelY = -MathUtil.toFixed(200);
        GameEngine.scorePopupStart = GameEngine.frameCounter;
        GameEngine.scorePopupValue = s.value;
        int streak = GameEngine.updateKillStreak();
        if (streak > 0) {
            GameEngine.currentScore += 50 * streak;
            GameEngine.bonusPopupX = s.x;
            GameEngine.bonusPopupY = s.y + MathUtil.toFixed(10);
            GameEngine.bonusPopupVelX = 0;
            GameEngine.bonusPopupVelY = -MathUtil.toFixed(150);
            GameEngine.bonusPopupStart = GameEngine.frameCounter;
            GameEngine.bonusPopupValue = 50 * streak;
        }
    }

    /** A sprite left the pool: a shot gives back its count. */
    public static final void ended(Sprite s) {
        switch (script(s)) {
            case 124: case 209: case 127: case 160: case 188:
                GameEngine.decrementCounter(arg(s, 3));
                break;
            case 162:
                GameEngine.spawnSideShot(false, 0, 0, 0);
                break;
            case 192:
                if (arg(s, 4) == 0) {
                    GameEngine.spawnSideShot(false, 0, 0, 0);
                }
                break;
            default:
                break;
        }
    }
}
