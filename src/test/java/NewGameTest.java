/*
 * Checks new-game name entry and the first briefing through three tests that JUnit runs in name
 * order and that share the game's state: only a boots, b starts from the menu a returns to, and c
 * reads the briefing b leads into.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: the name wheel, then the briefing of mission 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * Menu page 0 with fire opens name entry, awaited as gameState 6 with screenPhase 2.
     */
    private static void startNewGame() throws Exception {
        GameDriver.menuPage(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("name entry", 5000, () -> GameEngine.gameState == 6 && GameEngine.screenPhase == 2);
    }

    @Test
    public void a_deletingOnAnEmptyNameLeaves() throws Exception {
        GameDriver.bootToMenu();
        startNewGame();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("menu", 5000, () -> GameEngine.gameState == 5);
    }

    @Test
    public void b_theWheelAddsDeletesAndConfirmsAtMostSixLetters() throws Exception {
        startNewGame();
        // The first fire adds the wheel's letter A; holding right for 60 ms turns the wheel on to
        // B.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("letter A", 3000, () -> GameEngine.inputBuffer.length() == 1);
        GameDriver.hold(GameDriver.RIGHT, 60);
        GameDriver.waitFor("wheel at B", 3000, () -> GameEngine.screenPhase == 2);
        assertEquals('B', GameEngine.inputChar);
        // Seven presses against a limit of six: A plus five Bs fill the name and the seventh adds
        // nothing.
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("letter added", 3000, () -> GameEngine.inputTimer == 0);
        }
        assertEquals("ABBBBB", GameEngine.inputBuffer.toString());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("ABBBB", GameEngine.inputBuffer.toString());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // The name and the save follow the switch to the briefing in the same frame.
        GameDriver.waitFor("briefing", 5000, () -> GameEngine.gameState == 8 && MathUtil.hasSaveGame);
        assertEquals("ABBBB", MathUtil.playerName);
        assertEquals(0, GameEngine.level);
    }

    @Test
    public void c_theBriefingScrollsAndHasNoWayBackOnANewGame() throws Exception {
        GameDriver.waitFor("briefing text", 5000, () -> GameEngine.screenPhase == 2);
        assertTrue(GameEngine.text.startsWith(MathUtil.strings[173]));
        GameDriver.hold(GameDriver.DOWN, 500);
        // After 500 ms of holding down the scroll stays below 50, and soft left leaves the game on
        // the briefing, state 8.
        assertTrue(GameEngine.briefingScrollY < 50);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(8, GameEngine.gameState);
    }
}
