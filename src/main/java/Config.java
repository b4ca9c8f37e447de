/** The current mission's maps, camera, tile layers, named points and zones. */
public final class Config {
    public static int currentTrack;
    public static int[] trackWidths;
    public static int[] trackHeights;
    public static int tileWidth;
    public static int tileHeight;
    public static int[] viewX;
    public static int[] viewY;
    public static int targetSlot;
    public static int targetLayer;
    public static int scaleX;
    public static int scaleY;
    public static int detailText;
    public static int detailScale;
    public static int hitOffsetX;
    public static int hitOffsetY;
    public static int pointX;
    public static int pointY;
    public static boolean scrolling;
    public static int timerBonus;
    public static byte[][] zoneEnabled;
    public static int[][] zoneProgress;

    public static final void setView(int x, int y) {}
    public static final int tileAt(byte layer, int x, int y) { return 0; }
    public static final void lookup(byte layer, int id) {}
    public static final void loadPoint(int n) {}
    public static final void hideLayer(int layer) {}
    public static final void showLayer(int layer) {}
    public static final void startEffect(byte a, byte b) {}
    public static final void stopEffect(byte a, byte b) {}
    public static final void save() {}
}
