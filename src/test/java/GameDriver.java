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
        waitFor("title screen", 30000, () -> GameEngine.countdown == 4);
    }

    /** Boots, turns sound off on the title screen and waits for the main menu's first page. */
    public static void bootToMenu() throws Exception {
        bootToTitle();
        press(SOFT_RIGHT);
        waitFor("main menu", 5000, () -> GameEngine.countdown == 5 && GameEngine.screenPhase == 1);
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

    /** Slides the main menu to page, the short way round. */
    public static void menuPage(int page) throws InterruptedException {
        while (GameEngine.menuX != page) {
            int step = (page - GameEngine.menuX + 6) % 6 <= 3 ? RIGHT : LEFT;
            press(step);
            waitFor("page slide", 5000, () -> GameEngine.screenPhase == 1);
        }
    }
}
