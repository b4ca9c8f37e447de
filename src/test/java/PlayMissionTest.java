import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing mission 0 of a new game: moving, firing, hits and pickups. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMissionTest {
    @Test
    public void a_theShipMovesAndItsShotsDestroyAnEnemy() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.newGameToMission0();
        Sprite ship = GameEngine.player;
        assertEquals(600, ship.energy);
        int x = ship.x;
        GameDriver.hold(GameDriver.LEFT, 400);
        assertTrue("left moves the ship", ship.x < x);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("an enemy", 20000, () -> !GameDriver.hostiles().isEmpty());
        Sprite enemy = GameDriver.hostiles().get(0);
        // The enemy is held in the ship's line of fire until the automatic shots destroy it.
        GameDriver.waitFor("the enemy destroyed", 10000, () -> {
            enemy.x = GameEngine.player.x;
            enemy.y = GameEngine.player.y - MathUtil.toFixed(60);
            return (enemy.flags & 2) != 0;
        });
        assertEquals(0, enemy.energy);
        GameDriver.waitFor("the kill scores", 1000, () -> GameEngine.currentScore >= 100);
    }

    @Test
    public void b_aPickupAppliesWithItsRadioMessage() throws Exception {
        // Chances that make every roll drop the extra-life pickup.
        MathUtil.openNumbers(new int[] {0, 0, 1000, 0, 0, 0, 0, 0, 0});
        GameEngine.loadChances(0);
        // The guns stop, so that no other kill drops a pickup meanwhile.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("an enemy", 20000, () -> !GameDriver.hostiles().isEmpty());
        // The radio says each pickup's message once a mission, and lets one message through at a
        // time: the test waits for a quiet radio and forgets an earlier extra life.
        GameDriver.waitFor("a quiet radio", 20000, () -> GameEngine.messageState == 0);
        GameEngine.messagesShown &= ~4;
        int lives = GameEngine.lives;
        GameDriver.ram(GameDriver.hostiles().get(0));
        GameDriver.waitFor("the pickup taken", 3000, () -> GameEngine.lives == lives + 1);
        GameDriver.waitFor("its radio message", 1000, () -> GameEngine.messageId == 50 || GameEngine.pendingMessageId == 50);
    }
}
