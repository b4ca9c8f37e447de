import static org.junit.Assert.assertTrue;

/** Runs the BSG MIDlet in MicroEmulator's headless host and presses its keys, as a player would. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    private GameDriver() {}

    /** Starts the MIDlet once per test JVM and waits for the title screen, where sound is chosen. */
    public static void bootToTitle() throws Exception {
        if (BSG.s_device == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "BSG"});
        }
        waitFor("title screen", 30000, () -> GameEngine.gameState == 4);
    }

    /** Boots, turns sound off on the title screen and waits for the main menu's first page. */
    public static void bootToMenu() throws Exception {
        bootToTitle();
        press(SOFT_RIGHT);
        waitFor("main menu", 5000, () -> GameEngine.gameState == 5 && GameEngine.screenPhase == 1);
    }

    public static void press(int key) throws InterruptedException {
        hold(key, 120);
    }

    public static void hold(int key, int millis) throws InterruptedException {
        BSG.s_device.keyPressed(key);
        Thread.sleep(millis);
        BSG.s_device.keyReleased(key);
        Thread.sleep(120);
    }

    public static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** From the main menu: opens every mission with the menu's code, then starts mission level. */
    public static void startMission(int level) throws InterruptedException {
        if (MathUtil.unlockedLevel < 22) {
            menuKeys(DOWN, UP, UP, LEFT, UP, DOWN);
        }
        menuPage(0);
        press(FIRE);
        press(FIRE);
        waitFor("mission select", 5000, () -> GameEngine.gameState == 7 && GameEngine.screenPhase == 2);
        while (GameEngine.selectedMission != level) {
            press(GameEngine.selectedMission > level ? LEFT : RIGHT);
            waitFor("card", 5000, () -> GameEngine.screenPhase == 2);
        }
        press(FIRE);
        waitFor("briefing", 5000, () -> GameEngine.gameState == 8 && GameEngine.screenPhase == 2);
        press(FIRE);
        waitFor("mission " + level, 15000, () -> GameEngine.gameState == 10);
    }

    /** From the main menu: a new game for pilot "A", through the briefing into mission 0. */
    public static void newGameToMission0() throws InterruptedException {
        menuPage(0);
        press(FIRE);
        if (GameEngine.screenPhase == 4) {
            press(DOWN);
            press(FIRE);
        }
        waitFor("name entry", 5000, () -> GameEngine.gameState == 6 && GameEngine.screenPhase == 2);
        press(FIRE);
        waitFor("letter", 3000, () -> GameEngine.inputBuffer.length() == 1);
        press(SOFT_RIGHT);
        waitFor("briefing", 5000, () -> GameEngine.gameState == 8 && GameEngine.screenPhase == 2);
        press(FIRE);
        waitFor("mission 0", 15000, () -> GameEngine.gameState == 10);
    }

    /** The live enemies that count, as the game sees them now. */
    public static java.util.List<Sprite> hostiles() {
        java.util.List<Sprite> list = new java.util.ArrayList<>();
        Sprite[] live = Sprite.live.clone();
        for (Sprite s : live) {
            if (s != null && s.team == 2 && s.value > 0 && (s.flags & 2) == 0) {
                list.add(s);
            }
        }
        return list;
    }

    /** Flies enemy into the ship, which wrecks it: the game's own contact step does the rest. */
    public static void ram(Sprite enemy) throws InterruptedException {
        for (int i = 0; i < 50 && (enemy.flags & 2) == 0; i++) {
            enemy.x = GameEngine.player.x;
            enemy.y = GameEngine.player.y;
            Thread.sleep(20);
        }
    }

    /** Ends a mission whose rule is "clear": no waves left, and every enemy rammed. */
    public static void clearWaves() throws InterruptedException {
        for (Object wave : Config.waves) {
            ((int[]) wave)[2] = 0;
        }
        GameEngine.stateFlags |= 2;
        for (int round = 0; round < 5; round++) {
            for (Sprite enemy : hostiles()) {
                ram(enemy);
            }
            Thread.sleep(100);
        }
    }

    private static int held;

    /** Holds the key that a player holds now: LEFT or RIGHT toward x, fixed point, or none. */
    public static void steerTo(int x) {
        int key = GameEngine.player == null || Math.abs(x - GameEngine.player.x) < MathUtil.toFixed(3) ? 0
                : x < GameEngine.player.x ? LEFT : RIGHT;
        if (key != held) {
            if (held != 0) {
                BSG.s_device.keyReleased(held);
            }
            if (key != 0) {
                BSG.s_device.keyPressed(key);
            }
            held = key;
        }
    }

    /** In the scrolling missions: steers under the nearest enemy above the ship, as a player does. */
    public static void fightStep() {
        Sprite ship = GameEngine.player;
        Sprite target = null;
        for (Sprite s : hostiles()) {
            if (ship != null && s.y < ship.y && (target == null || distance(s, ship) < distance(target, ship))) {
                target = s;
            }
        }
        steerTo(target == null ? ship == null ? 0 : ship.x : target.x);
    }

    private static long distance(Sprite a, Sprite b) {
        long dx = MathUtil.fromFixed(a.x - b.x);
        long dy = MathUtil.fromFixed(a.y - b.y);
        return dx * dx + dy * dy;
    }

    /**
     * Plays a scrolling mission by keys alone until done: FIRE turns the guns on, then fightStep.
     * The failure bit, a lost guarded ship, fails the test.
     */
    public static void fightByKeys(Condition done) throws InterruptedException {
        waitFor("the first frames", 5000, () -> Config.frames > 5);
        press(FIRE);
        long end = System.currentTimeMillis() + 180000;
        while (!done.holds()) {
            assertTrue("the guarded ship is lost", (GameEngine.stateFlags & 0x8000) == 0);
            assertTrue("timed out playing", System.currentTimeMillis() < end);
            fightStep();
            Thread.sleep(20);
        }
        steerTo(GameEngine.player == null ? 0 : GameEngine.player.x);
    }

    /** Presses keys on the main menu, each once its page has come to rest. */
    public static void menuKeys(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
            waitFor("page", 5000, () -> GameEngine.screenPhase == 1);
        }
    }

    /** Slides the main menu to page, the short way round. */
    public static void menuPage(int page) throws InterruptedException {
        while (GameEngine.currentPage != page) {
            int step = (page - GameEngine.currentPage + 6) % 6 <= 3 ? RIGHT : LEFT;
            press(step);
            waitFor("page slide", 5000, () -> GameEngine.screenPhase == 1);
        }
    }
}
