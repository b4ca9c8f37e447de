/*
 * Boot and every main-menu page are tested in one MIDlet, in name order, from the loading screen
 * to exit. The pages used are 1 and 4 for the scrolling texts, 3 for options and 5 for exit. The
 * six pages wrap, as test b shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boot and the main menu's pages, in one running MIDlet; the last test leaves through Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @Test
    public void a_bootShowsLoadingLogosTitleThenMenu() throws Exception {
        GameDriver.bootToTitle();
        assertEquals("the string table is loaded", "Loading...", MathUtil.strings[0]);
        // Unlike bootToMenu's SOFT_RIGHT, the left soft key on the title screen turns sound on.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("menu", 5000, () -> GameEngine.gameState == 5);
        assertTrue("the left soft key turns sound on", MathUtil.soundEnabled);
    }

    @Test
    public void b_pagesSlideBothWaysAndWrap() throws Exception {
        GameDriver.waitFor("menu", 5000, () -> GameEngine.screenPhase == 1);
        assertEquals(0, GameEngine.currentPage);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("slide", 5000, () -> GameEngine.screenPhase == 1);
        // There are six pages, so left from page 0 wraps to page 5.
        assertEquals("left of page 0 is page 5", 5, GameEngine.currentPage);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("slide", 5000, () -> GameEngine.screenPhase == 1);
        assertEquals(0, GameEngine.currentPage);
    }

    @Test
    public void c_helpAndAboutScrollTheirTexts() throws Exception {
        for (int page : new int[] {1, 4}) {
            GameDriver.menuPage(page);
            // The text starts at y 20. A bottom past 150 means there is something to scroll.
            assertEquals(20, GameEngine.pageTextY);
            assertTrue("the text is taller than its window", GameEngine.pageTextBottom > 150);
            GameDriver.hold(GameDriver.DOWN, 600);
            assertTrue("down scrolls the text up", GameEngine.pageTextY < 20);
            // UP is held longer than DOWN was, so the text reaches the top and is held at 20.
            GameDriver.hold(GameDriver.UP, 1500);
            assertEquals("up stops at the top", 20, GameEngine.pageTextY);
        }
    }

    @Test
    public void e_optionsToggleAndSurviveARestart() throws Exception {
        GameDriver.menuPage(3);
        boolean sound = MathUtil.soundEnabled;
        // FIRE on the first option toggles sound, and DOWN then FIRE toggles vibration.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!sound, MathUtil.soundEnabled);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(MathUtil.vibrationEnabled);
        // A restart starts from the defaults and reads the record store, as the boot load does.
        MathUtil.soundEnabled = sound;
        MathUtil.vibrationEnabled = false;
        // loadData must bring back both toggled values from the in-memory record store.
        MathUtil.loadData();
        assertEquals(!sound, MathUtil.soundEnabled);
        assertTrue(MathUtil.vibrationEnabled);
    }

    @Test
    public void f_exitNoStaysYesEndsTheMidletAfterTheLastLogo() throws Exception {
        GameDriver.menuPage(5);
        GameDriver.press(GameDriver.FIRE);
        // Phase 3 is the exit prompt, and FIRE on its first choice answers no.
        assertEquals("the exit prompt", 3, GameEngine.screenPhase);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("no goes back to the page", 1, GameEngine.screenPhase);
        assertEquals(5, GameEngine.gameState);
        GameDriver.press(GameDriver.FIRE);
        // DOWN moves to yes. Confirming it shows the closing logo in state 13 before the MIDlet
        // ends.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the closing logo", 13, GameEngine.gameState);
        // Waits up to ten seconds for s_device to become null once the MIDlet has ended.
        GameDriver.waitFor("the MIDlet to end", 10000, () -> BSG.s_device == null);
        assertFalse(GameView.visible);
    }
}
