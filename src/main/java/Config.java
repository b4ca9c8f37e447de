import java.util.Vector;

/**
 * The current mission: its map (size in tiles, tile size, the cover layer), the camera, named
 * points, map objects and zones, the waves of enemies, the level routines its code uses and the
 * end of the mission. The mission data is /missions.txt (see load).
 */
public final class Config {
    public static int currentTrack;
    public static int[] trackWidths = {11};
    public static int[] trackHeights = {14};
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** The camera per map, fixed point. */
    public static int[] viewX = {0};
    public static int[] viewY = {0};
    /** The layer whose empty tiles (0) hide the sprites over them, or -1. */
    public static int coverLayer = -1;
    /** The layer that lookup reads map objects from, and its result: x = objectColumn * objectCellWidth. */
    public static int targetLayer;
    public static int objectColumn;
    public static int objectCellWidth;
    public static int objectRow;
    public static int objectCellHeight;
    /** How far a reached supply pod (type 51) moves, fixed point. */
    public static int hitOffsetX;
    public static int hitOffsetY;
    /** The last loaded point, whole units. */
    public static int pointX;
    public static int pointY;
    public static boolean scrolling = true;
    public static int timerBonus;
    public static byte[][] zoneEnabled = new byte[1][10];
    public static int[][] zoneProgress = new int[1][10];

    static final boolean[] hiddenLayers = new boolean[64];
    static int effects;
    static int[][] points = new int[16][];
    static int[][] zones = new int[10][];
    /** Map objects: id, column, row. */
    static Vector objects = new Vector();
    /** Waves: start frame, every, times, count, then a sprite line. */
    static Vector waves = new Vector();
    static Vector routines = new Vector();
    static String endRule = "none";
    static int frames;
    static int endTimer;
    static int mapSeed;

    public static final void setView(int x, int y) {
        viewX[currentTrack] = x;
        viewY[currentTrack] = y;
    }

    /** The tile of layer at whole-unit (x, y): layer 0 is the star field, layer 1 the clouds. */
    public static final int tileAt(byte layer, int x, int y) {
        int column = Math.max(0, x) / tileWidth;
        int row = Math.max(0, y) / tileHeight;
        int hash = (column * 73856093) ^ (row * 19349663) ^ (mapSeed * 83492791);
        hash = (hash ^ (hash >>> 13)) & 0xffff;
        if (layer == 1) {
            // Clouds come in bands a few tiles high.
            int band = ((row / 3) * 40503 ^ mapSeed) & 7;
            return band < 2 && hash % 5 != 0 ? 0 : 1;
        }
        return hash % 7 == 0 ? 1 + hash % 3 : 0;
    }

    /** Map object id of layer: its whole-unit position is (objectColumn * objectCellWidth, objectRow * objectCellHeight). */
    public static final void lookup(byte layer, int id) {
        for (int i = 0; i < objects.size(); i++) {
            int[] object = (int[]) objects.elementAt(i);
            if (object[0] == id) {
                objectColumn = object[1];
                objectCellWidth = tileWidth;
                objectRow = object[2];
                objectCellHeight = tileHeight;
                return;
            }
        }
        objectColumn = objectRow = 0;
    }

    public static final void loadPoint(int n) {
        pointX = points[n][0];
        pointY = points[n][1];
    }

    public static final void hideLayer(int layer) {
        hiddenLayers[layer] = true;
    }

    public static final void showLayer(int layer) {
        hiddenLayers[layer] = false;
    }

    /** Starts map effect a (4: the jump flash), for b layers. */
    public static final void startEffect(byte a, byte b) {
        effects |= 1 << a;
    }

    public static final void stopEffect(byte a, byte b) {
        effects &= ~(1 << a);
    }

    /**
     * The mission's step for one frame: its level routines, its waves and zones, its end rule,
     * and the end itself once the success bit 0x100 or the failure bit 0x8000 is set.
     */
    public static final void stepMission() {
        frames++;
        for (int i = 0; i < routines.size(); i++) {
            run((String[]) routines.elementAt(i), 1);
        }
        boolean wavesLeft = false;
        for (int i = 0; i < waves.size(); i++) {
            int[] wave = (int[]) waves.elementAt(i);
            if (wave[2] != 0) {
                wavesLeft = true;
                if (frames >= wave[0]) {
                    spawnWave(wave);
                    wave[0] += Math.max(wave[1], 1);
                    wave[2]--;
                }
            }
        }
        for (int i = 2; i < zones.length; i++) {
            if (zones[i] != null && zoneEnabled[0][i] != 0 && GameEngine.player != null) {
                int x = MathUtil.fromFixed(GameEngine.player.x) - zones[i][0];
                int y = MathUtil.fromFixed(GameEngine.player.y) - zones[i][1];
                if (x >= 0 && y >= 0 && x < zones[i][2] && y < zones[i][3]) {
                    zoneProgress[0][i]++;
                }
            }
        }
        if ("clear".equals(endRule) && !wavesLeft && frames > 30 && hostilesLeft() == 0) {
            GameEngine.stateFlags |= 0x100;
        }
        if ("top".equals(endRule) && GameEngine.cameraY <= 0) {
            GameEngine.stateFlags |= 0x100;
        }
        if ((GameEngine.stateFlags & 0x8100) != 0 && ++endTimer == 60) {
            if ((GameEngine.stateFlags & 0x8000) != 0) {
                GameEngine.setMode(12, -1, true);
            } else if (GameEngine.level == 14 && GameEngine.stepCounter == 0) {
                GameEngine.setMode(15, -1, true);
            } else {
                GameEngine.setMode(9, 9, false);
            }
        }
    }

    public static final int hostilesLeft() {
        int left = 0;
        for (int i = 0; i < Sprite.count; i++) {
            Sprite s = Sprite.live[i];
            if (s.team == 2 && s.value > 0 && (s.flags & 2) == 0) {
                left++;
            }
        }
        return left;
    }

    /** Calls level routine line[0] in phase 0 (loading) or 1 (each frame). */
    public static final void run(String[] line, int phase) {
        String name = line[0];
        if (name.equals("countdown")) {
            GameEngine.updateCountdown(phase);
        } else if (name.equals("bonusspawn")) {
            GameEngine.updateRockShower(phase);
        } else if (name.equals("pickups")) {
            GameEngine.updatePickups(phase, 0);
        } else if (name.equals("pointer") && phase == 1) {
            GameEngine.updatePointer();
        } else if (name.equals("focus") && phase == 1) {
            GameEngine.focusMarkedEntities(0);
        } else if (name.equals("zones") && phase == 0) {
            GameEngine.clearZones();
        } else if (name.equals("modifier") && phase == 1 && frames == 2) {
            // After the ship's own setup on the first frame.
            GameEngine.applyModifier(Integer.parseInt(line[1]));
        } else if (name.equals("target") && phase == 0) {
            GameEngine.setTarget((byte) Integer.parseInt(line[1]), (short) Integer.parseInt(line[2]),
                    Integer.parseInt(line[3]), Integer.parseInt(line[4]));
        } else if (name.equals("sideshots") && phase == 1 && frames % Integer.parseInt(line[3]) == 0) {
            GameEngine.spawnSideShot(true, frames, Integer.parseInt(line[1]), Integer.parseInt(line[2]));
        }
    }

    /** Spawns a wave: at the top of the view in the scrolling styles, round the player otherwise. */
    public static final void spawnWave(int[] wave) {
        int count = wave[3];
        short[] ids = {-1, -1, -1, -1};
        int left = MathUtil.fromFixed(viewX[currentTrack]);
        int top = MathUtil.fromFixed(viewY[currentTrack]);
        int around = Math.abs(GameEngine.random.nextInt() % 360);
        for (int i = 0; i < count; i++) {
            int x;
            int y;
            if (GameEngine.controlStyle == 1 && GameEngine.player != null) {
                int bearing = around + i * 12;
                x = MathUtil.fromFixed(GameEngine.player.x + MathUtil.sin(bearing) * 150);
                y = MathUtil.fromFixed(GameEngine.player.y - MathUtil.cos(bearing) * 150);
            } else {
                x = left + 20 + (count == 1 ? Math.abs(GameEngine.random.nextInt() % 128) : i * 128 / Math.max(count - 1, 1));
                y = top - 16 - (i % 2) * 12;
            }
            Sprite s = place(wave, 4, x, y);
            if (i < 4) {
                ids[i] = s.id;
            }
        }
        if (count > 1 && count <= 4) {
            GameEngine.recordWave(ids[0], ids[1], ids[2], ids[3]);
        }
    }

    /**
     * A sprite from a data line at offset: type, id (-1: any), script, five arguments, team,
     * radius, energy, value, flags.
     */
    public static final Sprite place(int[] line, int at, int x, int y) {
        int group = line[at + 8] == 2 ? 1 : line[at + 8] == 1 ? 0 : 2;
        Sprite s = Sprite.spawn((short) line[at], x, y, Assets.poolGroups[group], (short) 2, (short) -1);
        if (line[at + 1] >= 0) {
            s.id = (short) line[at + 1];
        }
        s.team = (byte) line[at + 8];
        s.radius = line[at + 9];
        s.energy = line[at + 10];
        s.damage = s.team == 2 ? 50 : 0;
        s.value = line[at + 11];
        s.flags = line[at + 12];
        s.setParams(0, (short) line[at + 2], (short) line[at + 3], (short) line[at + 4], (short) line[at + 5],
                (short) line[at + 6], (short) line[at + 7]);
        return s;
    }

    /**
     * Loads step of mission level from /missions.txt. A mission is the lines after
     * "mission LEVEL STEP" up to the next one:
     *   map W H TILE STYLE PLAYERTYPE SCROLL COVER   size in tiles, control style, scroll speed in
     *                                                tenths of a pixel a frame, cover layer or -1
     *   player X Y                                   the ship's start
     *   sprite X Y TYPE ID SCRIPT A B C D E TEAM RADIUS ENERGY VALUE FLAGS
     *   wave START EVERY TIMES COUNT TYPE ID SCRIPT A B C D E TEAM RADIUS ENERGY VALUE FLAGS
     *   point N X Y / object ID COLUMN ROW / zone N X Y W H / hitoffset X Y
     *   chances NINE VALUES                          read by loadChances through readShort
     *   level ROUTINE ARGS                           a level routine run at loading and each frame
     *   end clear|top|none                           clear: the waves are gone; top: the map's top
     *                                                is reached; none: the mission's code ends it
     */
    public static final void load(int level, int step) {
        reset();
        String[] lines = MathUtil.missionLines(level, step);
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = words(lines[i]);
            String key = tokens[0];
            int[] values = numbers(tokens);
            if (key.equals("map")) {
                trackWidths[0] = values[0];
                trackHeights[0] = values[1];
                tileWidth = tileHeight = values[2];
                GameEngine.controlStyle = (byte) values[3];
                GameEngine.playerType = (byte) values[4];
                GameEngine.autoScrollSpeed = MathUtil.fixedFromDecimal(values[5], 1);
                coverLayer = values[6];
                mapSeed = level * 31 + step;
            } else if (key.equals("player")) {
                Sprite p = Sprite.spawn(GameEngine.playerType, values[0], values[1], Assets.poolGroups[0], (short) 3, (short) -1);
                p.id = 1;
                p.team = 1;
                p.radius = 6;
                p.energy = 600;
                p.damage = 100;
                GameEngine.player = p;
            } else if (key.equals("sprite")) {
                place(values, 2, values[0], values[1]);
            } else if (key.equals("wave")) {
                waves.addElement(values);
            } else if (key.equals("point")) {
                points[values[0]] = new int[] {values[1], values[2]};
            } else if (key.equals("object")) {
                objects.addElement(values);
            } else if (key.equals("zone")) {
                zones[values[0]] = new int[] {values[1], values[2], values[3], values[4]};
            } else if (key.equals("hitoffset")) {
                hitOffsetX = MathUtil.toFixed(values[0]);
                hitOffsetY = MathUtil.toFixed(values[1]);
            } else if (key.equals("chances")) {
                MathUtil.openNumbers(values);
                GameEngine.loadChances(0);
            } else if (key.equals("level")) {
                String[] routine = new String[tokens.length - 1];
                System.arraycopy(tokens, 1, routine, 0, routine.length);
                routines.addElement(routine);
            } else if (key.equals("end")) {
                endRule = tokens[1];
            }
        }
    }

    /** Runs the level routines' loading phase, once the mission's state is set up. */
    public static final void started() {
        for (int i = 0; i < routines.size(); i++) {
            run((String[]) routines.elementAt(i), 0);
        }
    }

    public static final void reset() {
        Sprite.reset();
        GameEngine.player = null;
        objects.removeAllElements();
        waves.removeAllElements();
        routines.removeAllElements();
        points = new int[16][];
        zones = new int[10][];
        for (int i = 0; i < hiddenLayers.length; i++) {
            hiddenLayers[i] = false;
        }
        effects = 0;
        scrolling = true;
        endRule = "none";
        frames = 0;
        endTimer = 0;
        coverLayer = -1;
        targetLayer = 0;
        hitOffsetX = hitOffsetY = 0;
        zoneEnabled = new byte[1][10];
        zoneProgress = new int[1][10];
    }

    public static final String[] words(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ';
            if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public static final int[] numbers(String[] words) {
        int[] result = new int[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            try {
                result[i - 1] = Integer.parseInt(words[i]);
            } catch (NumberFormatException e) {
                result[i - 1] = 0;
            }
        }
        return result;
    }
}
