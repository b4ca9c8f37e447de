/*
 * The menu code, the secret code and the Continue path are checked in name order on one running
 * MIDlet, so later tests depend on earlier ones. Test a boots and enters the unlock code, which
 * leaves a save game that test c needs. Test b slides to page 2 for the secret code. Test c
 * continues into mission select, steps between mission cards, opens a briefing and backs out to
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's key codes, then Continue into mission select and a briefing and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    @Test
    public void a_theUnlockCodeOpensEveryMissionAndSaves() throws Exception {
        GameDriver.bootToMenu();
        // Each key is pressed only once the page has come to rest. The sequence raises
        // unlockedLevel to 22, marks stage 22 completed and records a save game.
        GameDriver.menuKeys(GameDriver.DOWN, GameDriver.UP, GameDriver.UP, GameDriver.LEFT, GameDriver.UP, GameDriver.DOWN);
        assertEquals(22, MathUtil.unlockedLevel);
        assertTrue(MathUtil.stageCompleted[22]);
        assertTrue(MathUtil.hasSaveGame);
    }

    @Test
    public void b_theSecretCodeIsAcceptedAfterAWrongKey() throws Exception {
        // menuPage takes the short way round from whichever page test a left the menu on.
        GameDriver.menuPage(2);
        // UP starts the code and FIRE breaks it, so the flag stays false. The following six keys
        // must then enter it from the start.
        GameDriver.menuKeys(GameDriver.UP, GameDriver.FIRE);
        assertEquals("a wrong key restarts the code", false, GameEngine.secretCodeEntered);
        GameDriver.menuKeys(GameDriver.UP, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.UP);
        assertTrue(GameEngine.secretCodeEntered);
    }

    @Test
    public void c_continueStepsThroughMissionsAndGoesBack() throws Exception {
        GameDriver.menuPage(0);
        GameDriver.press(GameDriver.FIRE);
        // A save game exists since test a, so FIRE on page 0 opens the saved-game prompt. The
        // second FIRE takes Continue, whereas GameDriver.newGameToMission0 presses DOWN first.
        assertEquals("the saved game prompt", 4, GameEngine.screenPhase);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("mission select", 5000, () -> GameEngine.gameState == 7 && GameEngine.screenPhase == 2);
        // Mission select opens on the highest unlocked mission.
        assertEquals(22, GameEngine.selectedMission);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("no mission past the last unlocked", 22, GameEngine.selectedMission);
        GameDriver.press(GameDriver.LEFT);
        // Each LEFT slides a new card in, so the wait is for phase 2 again before the number is
        // read.
        GameDriver.waitFor("card", 5000, () -> GameEngine.screenPhase == 2);
        assertEquals(21, GameEngine.selectedMission);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("briefing", 5000, () -> GameEngine.gameState == 8 && GameEngine.screenPhase == 2);
        assertEquals(21, GameEngine.level);
        // Each SOFT_LEFT backs out one screen: from the briefing to mission select, then to the
        // menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("back to mission select", 5000, () -> GameEngine.gameState == 7 && GameEngine.screenPhase == 2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("menu", 5000, () -> GameEngine.gameState == 5);
    }
}
