/**
 * A game object of the sprite pool: the ship, the enemies, the shots, the effects and the pickups.
 * Positions are fixed point. What a sprite does each frame is its behaviour block, anims[0]: a
 * script number (byte 0) and five short arguments (bytes 1 to 10), see Assets.updateSprites.
 */
public final class Sprite {
    /** Result of the last aimAngle search: whether a target was found, and which. */
    public static boolean hasLock;
    public static Sprite lockedTarget;

    /** Live sprites, in spawn order; the count in use. */
    static Sprite[] live = new Sprite[256];
    static int count;
    private static short nextId = 1000;

    public int x;
    public int y;
    public short type;
    public short id;
    public short owner;
    /** Bits: 2 remove, 4 engaged, 0x20 hidden, 0x40 reached, 0x80 flipped, 0x200 puff. */
    public int flags;
    public int energy;
    /** Wanted and current speed, fixed point; speedStep is the change per frame (0: at once). */
    public int speed;
    public int prevSpeed;
    /** Wanted and current bearing in fixed-point degrees; turnSpeed is the turn per frame. */
    public int heading;
    public int prevHeading;
    public int turnSpeed;
    /** Facing in whole degrees, the bearing shots leave at. */
    public short angle;
    public byte frame;
    /** Frames left of the current action (setState). */
    public int timer;
    public int state;
    /** Non-zero while the sprite is in the pool. */
    public int status;
    public int spawnFrame;
    /** The player's contact mask: 2 takes pickups, 4 takes damage. */
    public int contactMask;
    public int flag;
    public int hitTimer;
    public short prevTurn;
    public int turnAngle;
    public int turnCooldown;
    public int spin;
    public int facing;
    public int homeX;
    public int homeY;
    public int goalX;
    public int goalY;
    public int targetX;
    public int targetY;
    public int tweenX;
    public int tweenY;
    public int tweenProgress;
    public int reloadTimer;
    public int fireTimer;
    public int baseSpeed;
    public int baseTurn;
    public int speedStep;
    public byte aimMode;
    public int shotParam;
    public int dirty;
    public int pauseTimer;
    public byte[][] anims = {new byte[11]};

    byte group;
    short layer;
    /** 0 an effect, 1 friendly, 2 hostile. */
    byte team;
    /** Class bits from GameEngine.lookupShort(type), which the target search's mask selects. */
    int classBits;
    /** Contact radius in whole units; 0 touches nothing. */
    int radius;
    /** Damage dealt on contact, and the score for destroying it. */
    int damage;
    int value;
    /** Frames to live, or -1; velocity of scripted motion, fixed point per frame. */
    int life = -1;
    int vx;
    int vy;

    /** A new sprite of type at whole-unit (x, y) in the pool group, drawn on layer. */
    public static final Sprite spawn(short type, int x, int y, byte group, short layer, short owner) {
        Sprite sprite = new Sprite();
        sprite.type = type;
        sprite.x = MathUtil.toFixed(x);
        sprite.y = MathUtil.toFixed(y);
        sprite.group = group;
        sprite.layer = layer;
        sprite.owner = owner;
        sprite.id = nextId++;
        sprite.spawnFrame = GameEngine.frameCounter;
        sprite.classBits = GameEngine.lookupShort(type);
        // A full group or pool hands back a sprite that never enters the pool.
        if (MathUtil.slotUsed[group] >= MathUtil.slotCount[group] || count == live.length) {
            return sprite;
        }
        MathUtil.slotUsed[group]++;
        sprite.status = 1;
        live[count++] = sprite;
        // The enemies that come into the mission, for its report.
        GameEngine.countEnemySpawn(type);
        return sprite;
    }

    public static final Sprite find(short id) {
        for (int i = 0; i < count; i++) {
            if (live[i].id == id && (live[i].flags & 2) == 0) {
                return live[i];
            }
        }
        return null;
    }

    public static final Sprite findFirst(short type) {
        for (int i = 0; i < count; i++) {
            if (live[i].type == type && (live[i].flags & 2) == 0) {
                return live[i];
            }
        }
        return null;
    }

    public static final void remove(short id) {
        Sprite sprite = find(id);
        if (sprite != null) {
            sprite.flags |= 2;
        }
    }

    /**
     * Searches the hostile sprites of a class in mask within range whole units and arc degrees of
     * the sprite's facing, sets hasLock and lockedTarget to the nearest, and answers the bearing
     * to it, or the facing when there is none.
     */
    public static final int aimAngle(Sprite sprite, int range, int arc, int mask) {
        hasLock = false;
        lockedTarget = null;
        int best = range * range;
        int bearing = sprite.angle;
        for (int i = 0; i < count; i++) {
            Sprite other = live[i];
            if (other.team != 2 || other.radius == 0 || (other.classBits & mask) == 0 || (other.flags & 0x22) != 0) {
                continue;
            }
            int dx = MathUtil.fromFixed(other.x - sprite.x);
            int dy = MathUtil.fromFixed(other.y - sprite.y);
            int distance = dx * dx + dy * dy;
            int toward = MathUtil.angleTo(dx, dy);
            int off = Math.abs(toward - sprite.angle) % 360;
            if (off > 180) {
                off = 360 - off;
            }
            if (distance < best && off <= arc) {
                best = distance;
                bearing = toward;
                hasLock = true;
                lockedTarget = other;
            }
        }
        return bearing;
    }

    /** The contact step: shots, bodies and pickups meet, then removed sprites leave the pool. */
    public static final void resolveContacts() {
        Sprite player = GameEngine.player;
        for (int i = 0; i < count; i++) {
            Sprite a = live[i];
            if ((a.flags & 2) != 0 || a.radius == 0 || a.damage == 0) {
                continue;
            }
            for (int j = 0; j < count && (a.flags & 2) == 0; j++) {
                Sprite b = live[j];
                if (b == a || (b.flags & 0x22) != 0 || b.radius == 0 || b.team == a.team || b.team == 0
                        || b.energy <= 0 || !touching(a, b)) {
                    continue;
                }
                if (b == player && ((player.contactMask & 4) == 0 || player.hitTimer > 0)) {
                    continue;
                }
                if (player != null && a.owner == player.id && b.team == 2) {
                    // A shot of the ship's guns on target.
                    GameEngine.gunHits++;
                }
                b.hit(a.damage);
                if (Assets.isShot(a)) {
                    a.flags |= 2;
                } else if (a.team == 2) {
                    // An enemy that rams a friendly ship is wrecked.
                    a.hit(a.energy);
                }
            }
        }
        if (player != null && (player.contactMask & 2) != 0) {
            for (int i = 0; i < count; i++) {
                Sprite pickup = live[i];
                if ((pickup.flags & 0x22) == 0 && pickup.team == 0 && pickup.radius > 0 && touching(pickup, player)) {
                    Assets.touched(pickup);
                }
            }
        }
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Sprite sprite = live[i];
            if ((sprite.flags & 2) != 0) {
                sprite.status = 0;
                MathUtil.slotUsed[sprite.group]--;
                Assets.ended(sprite);
            } else {
                live[kept++] = sprite;
            }
        }
        for (int i = kept; i < count; i++) {
            live[i] = null;
        }
        count = kept;
    }

    /** Empties the pool. */
    public static final void reset() {
        for (int i = 0; i < count; i++) {
            live[i] = null;
        }
        count = 0;
        for (int g = 0; g < MathUtil.slotUsed.length; g++) {
            MathUtil.slotUsed[g] = 0;
        }
        hasLock = false;
        lockedTarget = null;
    }

    public static final boolean touching(Sprite a, Sprite b) {
        int dx = MathUtil.fromFixed(a.x - b.x);
        int dy = MathUtil.fromFixed(a.y - b.y);
        int r = a.radius + b.radius;
        return dx * dx + dy * dy < r * r;
    }

    /** Takes damage; energy at 0 destroys any sprite but the player, whose code explodes it. */
    public final void hit(int damage) {
        if (this == GameEngine.player) {
            if ((GameEngine.stateFlags & 4) != 0) {
                // The shield takes the hit.
                GameEngine.shieldSize -= damage >> 2;
                return;
            }
            hitTimer = 20;
        }
        energy -= damage;
        if (energy <= 0) {
            energy = 0;
            if (this != GameEngine.player && !Assets.guarded(this)) {
                Assets.destroyed(this);
            }
        }
    }

    /** Sets behaviour script with its five arguments; the slot is the behaviour block. */
    public final void setParams(int slot, short script, short a, short b, short c, short d, short e) {
        byte[] block = anims[slot];
        block[0] = (byte) script;
        Assets.setShort(block, 1, a);
        Assets.setShort(block, 3, b);
        Assets.setShort(block, 5, c);
        Assets.setShort(block, 7, d);
        Assets.setShort(block, 9, e);
        Assets.started(this);
    }

    /** Starts action animation action, repeat times (-1: until the next action). */
    public final void setState(short action, byte a, byte b, short repeat, boolean c) {
        timer = repeat > 0 ? 12 * repeat : 0;
    }

    /** Lets the sprite go: it leaves the pool. */
    public final void release() {
        owner = -1;
        flags |= 2;
    }
}
