/*
 * One mission is shared across tests run in name order. Test a starts a new game and resumes it, b
 * hides and shows the MIDlet, c works in the menu that b left open, and d quits. mode 1 means the
 * menu is open, and pauseMenuPage is the selected entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu inside a mission: resume, restart, sound, quit; and the pause when the MIDlet is hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    private static void openMenu() throws InterruptedException {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Phase 0 means the menu has finished opening and accepts entries.
        GameDriver.waitFor("the menu open", 3000, () -> GameEngine.mode == 1 && GameEngine.screenPhase == 0);
    }

    private static void choose(int entry) throws InterruptedException {
        // Steps RIGHT one entry at a time, waiting for phase 0 after each press. The entries used
        // are 0 resume, 1 restart, 2 sound and 4 quit.
        while (GameEngine.pauseMenuPage != entry) {
            GameDriver.press(GameDriver.RIGHT);
            GameDriver.waitFor("the entry", 3000, () -> GameEngine.screenPhase == 0);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_resumeClosesTheMenuAndPlayGoesOn() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.newGameToMission0();
        openMenu();
        int frames = Config.frames;
        Thread.sleep(300);
        // An unchanged frame count over 300 ms shows the mission loop is held while the menu is
        // open.
        assertEquals("the mission waits", frames, Config.frames);
        choose(0);
        GameDriver.waitFor("play again", 3000, () -> GameEngine.mode == 0 && Config.frames > frames);
    }

    @Test
    public void b_hidingTheMidletPausesIntoTheMenu() throws Exception {
        BSG.s_device.hideNotify();
        BSG.s_device.showNotify();
        GameDriver.waitFor("the menu open", 3000, () -> GameEngine.mode == 1);
    }

    @Test
    public void c_soundTogglesAndRestartReloadsTheMission() throws Exception {
        boolean sound = MathUtil.soundEnabled;
        // No openMenu here: the menu opened by the hide in test b is still up.
        choose(2);
        assertEquals(!sound, MathUtil.soundEnabled);
        // The ship is kept so that a different player object proves the mission was loaded again.
        Sprite ship = GameEngine.player;
        choose(1);
        GameDriver.waitFor("the mission again", 15000, () -> GameEngine.gameState == 10 && GameEngine.player != ship);
        assertEquals(0, GameEngine.mode);
    }

    @Test
    public void d_quitGoesBackToTheMainMenu() throws Exception {
        openMenu();
        choose(4);
        GameDriver.waitFor("the main menu", 5000, () -> GameEngine.gameState == 5);
        assertEquals(null, GameEngine.player);
    }
}
