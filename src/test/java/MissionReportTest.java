import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/** Mission 1 fought by keys: its report's share of enemies destroyed and of shots on target. */
public class MissionReportTest {
    @Test
    public void theReportGivesTheSharesOfEnemiesDestroyedAndOfShotsOnTarget() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.startMission(1);
        GameDriver.waitFor("its first frames", 5000, () -> Config.frames > 5);
        GameDriver.press(GameDriver.FIRE);
        // Each enemy and shootable wreck (type 69) seen, and whether it was last seen well above the
        // ship, out of its reach.
        Map<Sprite, Boolean> enemies = new HashMap<>();
        while (GameEngine.gameState != 9) {
            // The ship fights the first half of the mission, then lets the raiders pass.
            if (Config.frames < 1000) {
                GameDriver.fightStep();
            } else {
                GameDriver.steerTo(GameEngine.player == null ? 0 : GameEngine.player.x);
            }
            Sprite ship = GameEngine.player;
            for (Sprite s : Sprite.live.clone()) {
                if (s != null && ship != null && (s.type == 9 || s.type == 15 || s.type == 69)) {
                    enemies.put(s, ship.y - s.y > MathUtil.toFixed(40));
                }
            }
            Thread.sleep(2);
        }
        int cameIn = 0;
        int destroyed = 0;
        int hitsAtMost = 0;
        int hitsAtLeast = 0;
        for (Map.Entry<Sprite, Boolean> e : enemies.entrySet()) {
            Sprite s = e.getKey();
            int hits = ((s.type == 15 ? 200 : 100) - s.energy) / 100;
            cameIn += s.type == 69 ? 0 : 1;
            destroyed += s.type != 69 && s.energy == 0 ? 1 : 0;
            hitsAtMost += hits;
            hitsAtLeast += e.getValue() ? hits : 0;
        }
        assertEquals("enemies that came in", cameIn, GameEngine.enemiesSpawned);
        assertEquals("enemies destroyed", destroyed, GameEngine.enemiesKilled);
        assertTrue("shots on target " + GameEngine.gunHits + " of " + hitsAtLeast + " to " + hitsAtMost,
                hitsAtLeast <= GameEngine.gunHits && GameEngine.gunHits <= hitsAtMost);
        int enemiesPercent = GameEngine.enemiesKilled * 100 / GameEngine.enemiesSpawned;
        int shotsPercent = GameEngine.gunHits * 100 / GameEngine.gunShots;
        assertTrue(enemiesPercent + "% " + shotsPercent + "%", enemiesPercent > 0 && enemiesPercent < 100
                && shotsPercent > 0 && shotsPercent < 100);
    }
}
