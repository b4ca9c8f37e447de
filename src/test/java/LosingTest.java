/*
 * Sets a score, then zeroes the ship's energy three times, waiting each time for lives to drop to
 * 2, 1 and 0. After each of the first two losses, the respawned ship must have full energy. The
 * last loss leads to game over, then to the menu, with 4321 entered first under the pilot name "A"
 * that newGameToMission0 typed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Losing every life: explosions, respawns, the game-over screen and a new high score. */
public class LosingTest {
    @Test
    public void theLastLifeEndsInGameOverAndAHighScore() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.newGameToMission0();
        GameEngine.currentScore = 4321;
        for (int lives = 2; lives >= 0; lives--) {
            // A final copy, because the lambda cannot capture the changing loop variable.
            final int left = lives;
            GameEngine.player.energy = 0;
            GameDriver.waitFor("the ship explodes", 3000, () -> GameEngine.lives == left);
            if (left > 0) {
                GameDriver.waitFor("the respawn", 5000, () -> GameEngine.playerState == 0);
                assertEquals("a full energy bar", 600, GameEngine.player.energy);
            }
        }
        // Game over is state 11, after which the game returns to the menu by itself.
        GameDriver.waitFor("game over", 8000, () -> GameEngine.gameState == 11);
        GameDriver.waitFor("the menu", 8000, () -> GameEngine.gameState == 5);
        assertEquals(4321, MathUtil.scores[0]);
        assertEquals("A", MathUtil.highScoreNames[0]);
        assertTrue(GameEngine.player == null);
    }
}
