import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's core services: fixed-point arithmetic and trigonometry, the string table and the
 * text painter, resources, the saved data and sound.
 */
public final class MathUtil {
    /** Fractional bits of the fixed-point numbers. */
    private static final int SHIFT = 10;
    private static final int ONE = 1 << SHIFT;

    public static String[] strings;
    public static TextPainter font;
    public static int lineHeight;

    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int unlockedLevel;
    public static boolean[] stageCompleted = new boolean[23];
    public static boolean extraUnlocked;
    public static boolean campaignWon;
    public static boolean gameCompleted;
    public static boolean hasSaveGame;
    public static String playerName = "";
    public static String[] highScoreNames = new String[10];
    public static int[] scores = new int[10];

    /** Sprites per pool group: how many the pool holds, and how many are live. */
    public static int[] slotCount = {8, 64, 24, 32, 64, 96};
    public static int[] slotUsed = new int[6];

    private static final String STORE = "BSG";
    private static final int[] SINES = new int[91];
    private static Player player;
    private static int soundId = -1;
    private static int volume = 100;
    private static int fadeHold;
    private static int fadeRate;

    static {
        for (int i = 0; i <= 90; i++) {
            SINES[i] = (int) (Math.sin(Math.toRadians(i)) * ONE + 0.5);
        }
        for (int i = 0; i < 10; i++) {
            highScoreNames[i] = "-----";
        }
    }

    // ---- fixed point ----

    public static final int toFixed(int value) {
        return value << SHIFT;
    }

    public static final int fromFixed(int value) {
        return value >> SHIFT;
    }

    /** value / 10^decimals in fixed point: (49, 1) is 4.9. */
    public static final int fixedFromDecimal(int value, int decimals) {
        int divisor = 1;
        while (decimals-- > 0) {
            divisor *= 10;
        }
        return (value << SHIFT) / divisor;
    }

    public static final int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    /** The sine of whole degrees, in fixed point. */
    public static final int sin(int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return SINES[degrees];
        }
        if (degrees <= 180) {
            return SINES[180 - degrees];
        }
        if (degrees <= 270) {
            return -SINES[degrees - 180];
        }
        return -SINES[360 - degrees];
    }

    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * The bearing of the vector (dx, dy) in whole degrees 0..359, clockwise from up the screen:
     * 0 is -y, 90 is +x. The vector of bearing a is (sin a, -cos a).
     */
    public static final int angleTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // a, the angle from the y axis within the quadrant, is the first whose tangent reaches
        // ax / ay.
        int a = 0;
        while (a < 90 && (long) ay * SINES[a] < (long) ax * SINES[90 - a]) {
            a++;
        }
        if (dx >= 0) {
            return dy <= 0 ? a : 180 - a;
        }
        return dy <= 0 ? (360 - a) % 360 : 180 + a;
    }

    /** Turns the fixed-point angle current toward target by at most step, the shorter way round. */
    public static final int turnTowards(int current, int target, int step) {
        int full = toFixed(360);
        int diff = (target - current) % full;
        if (diff < 0) {
            diff += full;
        }
        if (diff > full >> 1) {
            diff -= full;
        }
        if (diff > step) {
            diff = step;
        } else if (diff < -step) {
            diff = -step;
        }
        int result = (current + diff) % full;
        return result < 0 ? result + full : result;
    }

    // ---- resources ----

    /** The bytes of a resource at the root of the jar. */
    public static final byte[] loadAsset(String name) {
        try {
            InputStream in = MathUtil.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("missing resource " + name);
        }
    }

    public static final Image loadImage(String name, int n) {
        byte[] bytes = loadAsset(name);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /** The string table: one line of /strings.txt per index. */
    public static final void loadTable() {
        strings = split(loadAsset("strings.txt"));
        font = new TextPainter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        lineHeight = font.font.getHeight();
    }

    /** The lines of a UTF-8 text resource. */
    public static final String[] split(byte[] bytes) {
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The boot load: saved data and the sounds, counted on the loading bar up to loadTotal. */
    public static final void loadCache() {
        loadData();
        GameEngine.loadCounter++;
        while (GameEngine.loadCounter < GameEngine.loadTotal) {
            GameEngine.loadCounter++;
            Thread.yield();
        }
    }

    /**
     * Loads step of mission level and sets it up, counting up the loading bar to loadTotal: the
     * map and sprites, the stage's own setup, the HUD, the radar, the timers and the level
     * routines.
     */
    public static final void loadStageBundle(int level, int step) {
        GameEngine.stateFlags = 0;
        GameEngine.mode = 0;
        GameEngine.gunShots = GameEngine.gunHits = GameEngine.enemiesSpawned = GameEngine.enemiesKilled = 0;
        if (step == 0) {
            GameEngine.missionStartScore = GameEngine.currentScore;
        }
        GameEngine.clearChances();
        GameEngine.initWaveGroups();
        Config.load(level, step);
        GameEngine.loadCounter = GameEngine.loadTotal / 2;
        GameEngine.resetStage();
        GameEngine.resetMessage();
        GameEngine.loadBarImages();
        GameEngine.initTimings();
        Config.started();
        if (GameEngine.pauseMenuImage == null) {
            GameEngine.pauseMenuImage = loadImage("missionScreen.png", 0);
        }
        GameEngine.levelStartTime = System.currentTimeMillis();
        GameEngine.pausedTotal = 0;
        GameEngine.pauseSessionTime = 0;
        GameEngine.loadCounter = GameEngine.loadTotal;
    }

    /** The lines of "mission level step" in /missions.txt, up to the next mission. */
    public static final String[] missionLines(int level, int step) {
        String[] all = split(loadAsset("missions.txt"));
        String head = "mission " + level + " " + step;
        java.util.Vector lines = new java.util.Vector();
        boolean in = false;
        for (int i = 0; i < all.length; i++) {
            String line = all[i].trim();
            if (line.startsWith("mission ")) {
                in = line.equals(head);
            } else if (in && line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int[] numbers;
    private static int cursor;

    public static final void openNumbers(int[] values) {
        numbers = values;
        cursor = 0;
    }

    /** The next number of the mission data opened for handle 0. */
    public static final short readShort(int handle) {
        return (short) numbers[cursor++];
    }

    /** The map, then every sprite not hidden (0x20), relative to the camera. */
    public static final void drawWorld(Graphics g) {
        GameView.clipToBuffer(g);
        int left = fromFixed(Config.viewX[Config.currentTrack]);
        int top = fromFixed(Config.viewY[Config.currentTrack]);
        g.setColor(0x000010);
        g.fillRect(0, 0, 168, 216);
        // Placeholder tiles: a plain mark for every star tile, grey blocks for the cover layer.
        int tile = Config.tileWidth;
        int drift = Config.scrolling ? (GameEngine.frameCounter >> 2) % tile : 0;
        for (int ty = (top / tile) * tile - tile; ty < top + 216 + tile; ty += tile) {
            for (int tx = (left / tile) * tile; tx < left + 168; tx += tile) {
                if (!Config.hiddenLayers[0] && Config.tileAt((byte) 0, tx, ty) != 0) {
                    g.setColor(0x8080a0);
                    g.fillRect(tx - left + tile / 2, ty - top + drift, 1, 1);
                }
                if (Config.coverLayer >= 0 && Config.tileAt((byte) Config.coverLayer, tx, ty) == 0) {
                    g.setColor(0x303040);
                    g.fillRect(tx - left, ty - top, tile, tile);
                }
            }
        }
        for (int i = 2; i < Config.zones.length; i++) {
            if (Config.zones[i] != null && Config.zoneEnabled[0][i] != 0) {
                g.setColor(0x00ff00);
                g.drawRect(Config.zones[i][0] - left, Config.zones[i][1] - top, Config.zones[i][2], Config.zones[i][3]);
            }
        }
        for (int layer = 0; layer < 4; layer++) {
            for (int i = 0; i < Sprite.count; i++) {
                Sprite s = Sprite.live[i];
                if (s.layer == layer) {
                    drawSprite(g, s, fromFixed(s.x) - left, fromFixed(s.y) - top);
                }
            }
        }
        if ((Config.effects & 0x10) != 0) {
            g.setColor(0xffffff);
            for (int i = 0; i < 12; i++) {
                int x = Math.abs(GameEngine.random.nextInt() % 168);
                g.drawLine(x, 0, x, 216);
            }
        }
    }

    /** A blank placeholder frame: a plain block in the colour of the sprite's side. */
    public static final void drawSprite(Graphics g, Sprite s, int x, int y) {
        Sprite player = GameEngine.player;
        if ((s.flags & 0x200) != 0) {
            GameEngine.drawPuff(g, s, x, y);
        }
        if ((s.flags & 0x20) != 0) {
            return;
        }
        if (s == player && (GameEngine.stateFlags & 4) != 0) {
            GameEngine.drawBubble(g, x, y, s.frame);
        }
        if (s.type == 29) {
            GameEngine.drawReticle(g, s, x, y);
        }
        int size = s.radius > 0 ? s.radius * 2 : 3;
        g.setColor(s == player ? 0x40c0ff : s.team == 1 ? 0x40ff80 : s.team == 2 ? 0xff4040
                : s.radius > 0 ? 0xffff40 : 0xc0c0c0);
        GameView.clipToBuffer(g);
        g.fillRect(x - size / 2, y - size / 2, size, size);
    }

    /** The HUD number, right-aligned on x or left-aligned from it. */
    public static final void drawNumber(Graphics g, int x, int y, int value, boolean right) {
        font.drawString(g, String.valueOf(value), x, y, right ? (byte) 2 : (byte) 4);
    }

    // ---- saved data ----

    public static final void loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                playerName = in.readUTF();
                hasSaveGame = in.readBoolean();
                unlockedLevel = in.readInt();
                for (int i = 0; i < stageCompleted.length; i++) {
                    stageCompleted[i] = in.readBoolean();
                }
                soundEnabled = in.readBoolean();
                vibrationEnabled = in.readBoolean();
                extraUnlocked = in.readBoolean();
                campaignWon = in.readBoolean();
                gameCompleted = in.readBoolean();
                for (int i = 0; i < 10; i++) {
                    highScoreNames[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No saved data, or unreadable: the defaults stay.
        }
    }

    public static final void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            out.writeBoolean(hasSaveGame);
            out.writeInt(unlockedLevel);
            for (int i = 0; i < stageCompleted.length; i++) {
                out.writeBoolean(stageCompleted[i]);
            }
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
            out.writeBoolean(extraUnlocked);
            out.writeBoolean(campaignWon);
            out.writeBoolean(gameCompleted);
            for (int i = 0; i < 10; i++) {
                out.writeUTF(highScoreNames[i]);
                out.writeInt(scores[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Storage full or unavailable: the game goes on unsaved.
        }
    }

    /** A fresh campaign: progress and unlocks are cleared, settings and high scores stay. */
    public static final void newGame() {
        hasSaveGame = false;
        playerName = "";
        unlockedLevel = 0;
        for (int i = 0; i < stageCompleted.length; i++) {
            stageCompleted[i] = false;
        }
        extraUnlocked = false;
        campaignWon = false;
        gameCompleted = false;
    }

    /**
     * Called when mission level is won. The next mission opens; after mission 20 the bonus stages
     * open only once every bonus goal of missions 0 to 20 is reached; winning 22 completes all.
     */
    public static final void unlockNextLevel(int level) {
        if (level == unlockedLevel) {
            if (level == 20) {
                campaignWon = true;
                int done = 0;
                while (done <= 20 && stageCompleted[done]) {
                    done++;
                }
                if (done > 20) {
                    unlockedLevel = 21;
                }
            } else if (level == 22) {
                gameCompleted = true;
            } else {
                unlockedLevel = level + 1;
            }
        }
        saveData();
    }

    /** Enters score into the high-score table; false when it is too low. */
    public static final boolean enterHighScore(int score) {
        int row = 0;
        while (row < 10 && scores[row] >= score) {
            row++;
        }
        if (row == 10 || score <= 0) {
            return false;
        }
        for (int i = 9; i > row; i--) {
            scores[i] = scores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        scores[row] = score;
        highScoreNames[row] = playerName;
        saveData();
        return true;
    }

    /** Ends a run: releases what the mission loaded. */
    public static final void resetGameState() {
        Config.reset();
        GameEngine.pauseMenuImage = null;
        GameEngine.clearChances();
        GameEngine.clearAssets();
        GameEngine.unloadBarImages();
        GameEngine.releaseWaveGroups();
        GameEngine.releaseTimings();
        GameEngine.stateFlags = 0;
        GameEngine.mode = 0;
    }

    // ---- sound and vibration ----

    /** Prepares sound id: 0 is the looping menu tune, others are short effects. */
    public static final void loadSound(int id) {
        stopSound();
        soundId = id;
        if (!soundEnabled) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(id == 0 ? TUNE : tone(id)), "audio/x-wav");
            player.realize();
            if (id == 0) {
                player.setLoopCount(-1);
            }
            setVolume(volume);
        } catch (Throwable e) {
            player = null;
        }
    }

    public static final void playSound(int id) {
        if (id != 0 && vibrationEnabled) {
            vibrate(200);
        }
        if (!soundEnabled) {
            return;
        }
        if (player == null || soundId != id) {
            loadSound(id);
        }
        try {
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static final void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static final void playSelectSound() {
        if (soundEnabled) {
            try {
                Manager.playTone(84, 60, 80);
            } catch (Throwable e) {
            }
        }
    }

    /** Applies the sound and vibration settings changed in the game's menu, and saves them. */
    public static final void refreshOptions() {
        if (!soundEnabled) {
            stopSound();
        }
        if (vibrationEnabled) {
            vibrate(100);
        }
        saveData();
    }

    /** Starts the volume at level, holds it for hold frames, then raises it by rate a frame. */
    public static final void fadeIn(int level, int hold, int rate) {
        volume = level;
        fadeHold = hold;
        fadeRate = rate;
        setVolume(volume);
    }

    /** Per-frame housekeeping: the volume fade, and the release of an effect that has ended. */
    public static final void updateSound() {
        if (fadeHold > 0) {
            fadeHold--;
        } else if (volume < 100) {
            volume += Math.max(1, fromFixed(fadeRate));
            if (volume > 100) {
                volume = 100;
            }
            setVolume(volume);
        }
        if (player != null && soundId != 0 && player.getState() != Player.STARTED) {
            stopSound();
        }
    }

    /** Called when the game is hidden: silence, and drop what can be reloaded. */
    public static final void gc() {
        stopSound();
    }

    public static final void shutdown() {
        stopSound();
        saveData();
    }

    public static final void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    public static final void vibrate(int millis) {
        try {
            Display.getDisplay(BSG.s_midlet).vibrate(millis);
        } catch (Throwable e) {
        }
    }

    /** The menu tune: a short square-wave phrase. */
    private static final byte[] TUNE = wave(new int[] {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65}, 180);

    public static final byte[] tone(int id) {
        return wave(new int[] {48 + id * 7, 36 + id * 7}, 120);
    }

    /** 8-bit mono 8 kHz WAV data of square-wave notes (MIDI note numbers). */
    public static final byte[] wave(int[] notes, int noteMillis) {
        int perNote = 8 * noteMillis;
        int length = perNote * notes.length;
        byte[] data = new byte[44 + length];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            data[i] = (byte) header.charAt(i);
        }
        putInt(data, 4, 36 + length);
        putInt(data, 16, 16);
        data[20] = 1;
        data[22] = 1;
        putInt(data, 24, 8000);
        putInt(data, 28, 8000);
        data[32] = 1;
        data[34] = 8;
        data[36] = 'd';
        data[37] = 'a';
        data[38] = 't';
        data[39] = 'a';
        putInt(data, 40, length);
        for (int n = 0; n < notes.length; n++) {
            // The half period in samples is 8000 / (2 * frequency); a semitone is a factor 2^(1/12).
            float frequency = 440;
            for (int k = notes[n]; k > 69; k--) {
                frequency *= 1.0594631f;
            }
            for (int k = notes[n]; k < 69; k++) {
                frequency /= 1.0594631f;
            }
            int half = (int) (4000 / frequency);
            for (int i = 0; i < perNote; i++) {
                data[44 + n * perNote + i] = (byte) ((i / half) % 2 == 0 ? 0xa0 : 0x60);
            }
        }
        return data;
    }

    public static final void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** The text painter: white text with a dark outline, so it reads on any background. */
    public static final class TextPainter {
        private final Font font;

        TextPainter(Font font) {
            this.font = font;
        }

        /** One line; anchor 1 centres it on x, 2 ends it at x, 4 starts it at x. Returns its end x. */
        public final int drawString(Graphics g, String text, int x, int y, byte anchor) {
            int width = font.stringWidth(text);
            int left = anchor == 1 ? x - (width >> 1) : anchor == 2 ? x - width : x;
            g.setFont(font);
            g.setColor(0);
            g.drawString(text, left - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, left + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, left, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, left, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
            return left + width;
        }

        /** A single glyph or word centred on (x, y). */
        public final void drawText(Graphics g, String text, int x, int y) {
            drawString(g, text, x, y - (font.getHeight() >> 1), (byte) 1);
        }

        /**
         * Lays out text in lines: '|' breaks a line, and long lines wrap to the width the anchor
         * leaves on the screen. Lines between top and bottom are drawn. Returns the y below the
         * last line.
         */
        public final int drawText(Graphics g, String text, int x, int y, int top, int bottom, byte anchor) {
            String[] lines = layout(text, width(x, anchor));
            int height = font.getHeight();
            for (int i = 0; i < lines.length; i++, y += height) {
                if (y + height > top && y < bottom) {
                    drawString(g, lines[i], x, y, anchor);
                }
            }
            return y;
        }

        public final int textWidth(String text) {
            return font.stringWidth(text);
        }

        /** The height of text laid out as drawText centred on the screen would lay it out. */
        public final int getTextHeight(String text) {
            return layout(text, width(88, (byte) 1)).length * font.getHeight();
        }

        public static final int width(int x, byte anchor) {
            if (anchor == 1) {
                return 2 * Math.min(x, 176 - x) - 8;
            }
            return anchor == 2 ? x - 4 : 172 - x;
        }

        private String[] layout(String text, int width) {
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            while (true) {
                int end = text.indexOf('|', start);
                String part = end < 0 ? text.substring(start) : text.substring(start, end);
                // Words move to the next line while the line is too wide.
                while (font.stringWidth(part) > width) {
                    int cut = part.length();
                    do {
                        cut = part.lastIndexOf(' ', cut - 1);
                    } while (cut > 0 && font.stringWidth(part.substring(0, cut)) > width);
                    if (cut <= 0) {
                        break;
                    }
                    lines.addElement(part.substring(0, cut));
                    part = part.substring(cut + 1);
                }
                lines.addElement(part);
                if (end < 0) {
                    break;
                }
                start = end + 1;
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
    }
}
