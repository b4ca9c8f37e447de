/** A game object of the sprite pool: the ship, enemies, shots, effects and pickups. */
public final class Sprite {
    public static boolean hasLock;
    public static Sprite lockedTarget;

    public int x;
    public int y;
    public short type;
    public short id;
    public short owner;
    public int flags;
    public int energy;
    public int speed;
    public int prevSpeed;
    public int heading;
    public int prevHeading;
    public int turnSpeed;
    public short angle;
    public byte frame;
    public int timer;
    public int state;
    public int status;
    public int spawnFrame;
    public int animState;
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
    public int waitDelay;
    public byte aimMode;
    public int shotParam;
    public int dirty;
    public int pauseTimer;
    public byte[][] anims;

    public static final Sprite spawn(short type, int x, int y, byte group, short layer, short owner) { return null; }
    public static final Sprite find(short id) { return null; }
    public static final Sprite findFirst(short type) { return null; }
    public static final void remove(short id) {}
    public static final void clear() {}
    public static final int aimAngle(Sprite sprite, int range, int arc, int mask) { return 0; }

    public final void setParams(int slot, short script, short a, short b, short c, short d, short e) {}
    public final void setState(short action, byte a, byte b, short repeat, boolean c) {}
    public final void release() {}
}
