/*
 * A headless MicroEmulator runs ViewOnly instead of the game, so only these tests call updateKeys,
 * and each frame() call is one step. keyPressed and keyReleased record raw key codes on the view.
 * After updateKeys, pressed holds the action bits, and justPressed and justReleased hold the bits
 * that changed since the previous call. The tests show 0x1 up, 0x2 down, 0x4 left, 0x8 right and
 * 0x10 fire.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** The key rules of GameView: keyPressed/keyReleased feed updateKeys, which derives the actions. */
public class GameViewKeysTest {
    /** A MIDlet that only shows a GameView, so that no game loop reads the keys meanwhile. */
    public static class ViewOnly extends MIDlet {
        /**
         * Volatile because startApp runs on the emulator's thread while startView polls the field
         * from the test thread.
         */
        static volatile GameView view;
        protected void startApp() { if (view == null) view = new GameView(this); }
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    private static GameView view;

    @BeforeClass
    public static void startView() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                ViewOnly.class.getName()});
        // Polls up to 200 times at 25 ms, about five seconds, for startApp to create the view.
        for (int i = 0; i < 200 && ViewOnly.view == null; i++) Thread.sleep(25);
        view = ViewOnly.view;
        GameView.resetKeys();
    }

    /**
     * One call stands for one game frame, so an edge bit lasts exactly one call.
     */
    private static void frame() { GameView.updateKeys(); }

    @Test
    public void pressHoldAndReleaseGiveOneEdgeEach() {
        view.keyPressed(-5);            // fire/select
        frame();
        assertEquals(0x10, GameView.pressed & 0x10);
        assertEquals(0x10, GameView.justPressed);
        frame();
        assertEquals(0x10, GameView.pressed);
        // The key is still held on the second frame, so the edge is gone and only pressed keeps
        // the bit.
        assertEquals(0, GameView.justPressed);
        view.keyReleased(-5);
        frame();
        assertEquals(0, GameView.pressed);
        // Release gives its own one-frame edge, which the next frame clears.
        assertEquals(0x10, GameView.justReleased);
        frame();
        assertEquals(0, GameView.justReleased);
    }

    @Test
    public void oppositeDirectionsCancelAndSeveralKeysDriveOneAction() {
        view.keyPressed(-3);            // left arrow
        view.keyPressed(54);            // '6', right
        frame();
        // Left 0x4 and right 0x8 are both held, and the mask 0xc shows only 0x4 survives.
        assertEquals("left wins over right when both are held", 0x4, GameView.pressed & 0xc);
        view.keyPressed(-1);            // up arrow
        view.keyPressed(56);            // '8', down
        frame();
        assertEquals("up wins over down", 0x1, GameView.pressed & 0x3);
        view.keyReleased(-3);
        view.keyReleased(-1);
        frame();
        // Right 0x8 and down 0x2 were held all along but cancelled, so they show up as new presses
        // in justPressed once left and up are released.
        assertEquals("right and down remain", 0xa, GameView.pressed & 0xf);
        assertEquals(0xa, GameView.justPressed & 0xf);
        view.keyReleased(54);
        view.keyReleased(56);
        view.keyPressed(49);            // '1' is up and left at once
        frame();
        // One key can set two bits: up 0x1 plus left 0x4 gives 0x5.
        assertEquals(0x5, GameView.pressed);
        view.keyReleased(49);
        view.keyPressed(50);            // '2' is up
        frame();
        assertEquals(0x1, GameView.pressed);
        view.keyReleased(50);
        frame();
        assertEquals(0, GameView.pressed);
    }

    @Test
    public void softKeysAndUnknownKeys() {
        view.keyPressed(-7);            // right soft key: actions 0x20 and 0x80
        view.keyPressed(-6);            // left soft key: action 0x40
        view.keyPressed(99);            // unmapped
        frame();
        // 0x20 plus 0x80 from the right soft key and 0x40 from the left give 0xe0, and code 99
        // adds nothing.
        assertEquals(0xe0, GameView.pressed);
        view.keyReleased(99);
        frame();
        // Releasing the unmapped key changes no action bit.
        assertEquals(0xe0, GameView.pressed);
        view.keyReleased(-7);
        view.keyReleased(-6);
        frame();
        assertEquals(0xe0, GameView.justReleased);
    }
}
