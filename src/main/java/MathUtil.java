import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's core services: fixed point, strings, text, resources, saved data and sound. */
public final class MathUtil {
    public static String[] strings;
    public static TextPainter font;
    public static int lineHeight;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int unlockedLevel;
    public static boolean[] stageCompleted;
    public static boolean extraUnlocked;
    public static boolean bonusUnlocked;
    public static boolean modeUnlocked;
    public static boolean hasSaveGame;
    public static String playerName;
    public static String[] optionNames;
    public static int[] scores;
    public static int[] slotCount;
    public static int[] slotUsed;

    public static final int toFixed(int value) { return 0; }
    public static final int fromFixed(int value) { return 0; }
    public static final int fixedFromDecimal(int value, int decimals) { return 0; }
    public static final int fixedMul(int a, int b) { return 0; }
    public static final int fixedDiv(int a, int b) { return 0; }
    public static final int sin(int degrees) { return 0; }
    public static final int cos(int degrees) { return 0; }
    public static final int angleTo(int dx, int dy) { return 0; }
    public static final int turnTowards(int current, int target, int step) { return 0; }
    public static final byte[] loadAsset(String name) { return null; }
    public static final Image loadImage(String name, int n) { return null; }
    public static final void loadTable() {}
    public static final void loadCache() {}
    public static final void loadStageBundle(int level, int step) {}
    public static final short readShort(int handle) { return 0; }
    public static final void drawWorld(Graphics g) {}
    public static final void drawNumber(Graphics g, int x, int y, int value, boolean right) {}
    public static final void loadData() {}
    public static final void saveData() {}
    public static final void newGame() {}
    public static final void resetGameState() {}
    public static final void unlockNextLevel(int level) {}
    public static final boolean loadLevel(int score) { return false; }
    public static final void loadSound(int id) {}
    public static final void playSound(int id) {}
    public static final void stopSound() {}
    public static final void playSelectSound() {}
    public static final void refreshOptions() {}
    public static final void releaseAll() {}
    public static final void fadeIn(int a, int b, int speed) {}
    public static final void gc() {}
    public static final void shutdown() {}

    /** The text painter. */
    public static final class TextPainter {
        public final int drawString(Graphics g, String text, int x, int y, byte anchor) { return x; }
        public final void drawText(Graphics g, String text, int x, int y) {}
        public final int drawText(Graphics g, String text, int x, int y, int top, int bottom, byte anchor) { return y; }
        public final int textWidth(String text) { return 0; }
        public final int getTextHeight(String text) { return 0; }
    }
}
