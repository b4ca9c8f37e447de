/*
 * Plays the running game through missions 0 to 22 in one pass: each mission is awaited, its end
 * forced by win, its result screen awaited, and fire pressed through the result and the next
 * briefing. The helpers move the ship or shift the level clock by writing the engine's static
 * fields, and poll with GameDriver.waitFor, so they rely on the game loop running alongside.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Every mission from its briefing through the loading bar to its end, by its own rule, one after
 * the other as the result screen leads on; mission 13 first fails once and restarts.
 */
public class MissionEndsTest {
    /**
     * Puts the ship on the target every 20 ms, as the target may move, until its status is 0, flag
     * 0x40 is set or its state is nonzero; 100 passes cap the wait at about two seconds.
     */
    private static void reach(Sprite target) throws InterruptedException {
        for (int i = 0; i < 100 && target.status != 0 && (target.flags & 0x40) == 0 && target.state == 0; i++) {
            GameEngine.player.x = target.x;
            GameEngine.player.y = target.y;
            Thread.sleep(20);
        }
    }

    /** Reaches every entry of track t, the way the ship would. */
    private static void completeTrack(int t) throws InterruptedException {
        // Iterates a clone, so writes to the track array meanwhile leave the loop intact; ids with
        // no sprite found are skipped.
        for (int id : GameEngine.trackIds[t].clone()) {
            Sprite target = Sprite.find((short) id);
            if (target != null) {
                reach(target);
            }
        }
        GameDriver.waitFor("track " + t, 5000, () -> GameEngine.trackReachedCount[t] == GameEngine.trackLength[t]);
    }

    /**
     * Sets bonusCount to 1, waits up to 30 seconds for a type-9 hostile, then rams the first one
     * found.
     */
    private static void killCountdown() throws InterruptedException {
        GameEngine.bonusCount = 1;
        GameDriver.waitFor("a raider", 30000, () -> {
            for (Sprite s : GameDriver.hostiles()) {
                if (s.type == 9) {
                    return true;
                }
            }
            return false;
        });
        for (Sprite s : GameDriver.hostiles()) {
            if (s.type == 9) {
                GameDriver.ram(s);
                break;
            }
        }
    }

    /**
     * Now minus the returned start exceeds levelTime by 1000: with levelTime 60000 the start lies
     * 61000 ms back.
     */
    private static long timeUp() {
        return System.currentTimeMillis() - GameEngine.levelTime - 1000;
    }

    private static void win(int level) throws InterruptedException {
        switch (level) {
            case 2: case 4: case 19:
                completeTrack(0);
                break;
            case 6:
                completeTrack(0);
                completeTrack(1);
                break;
            case 7:
                GameDriver.waitFor("all pods", 60000, () -> {
                    // While podState is 1 a countdown above 2 is cut to 2; while it is 2 the ship
                    // sits on the active pod; podState 3 ends the wait.
                    if (GameEngine.podState == 1 && GameEngine.podTimer > 2) {
                        GameEngine.podTimer = 2;
                    }
                    Sprite pod = Sprite.find((short) GameEngine.activePodId);
                    if (GameEngine.podState == 2 && pod != null) {
                        GameEngine.player.x = pod.x;
                        GameEngine.player.y = pod.y;
                    }
                    return GameEngine.podState == 3;
                });
                break;
            case 8:
                GameDriver.waitFor("three jumps", 90000, () -> {
                    // The jump warning lights the zones; the ship then goes back to the carrier.
                    if (Config.zoneEnabled[0][2] != 0) {
                        GameEngine.player.x = MathUtil.toFixed(Config.points[2][0]);
                        GameEngine.player.y = MathUtil.toFixed(Config.points[2][1]);
                    } else {
                        // Otherwise now minus levelStartTime becomes levelTime minus 19000.
                        GameEngine.levelStartTime = System.currentTimeMillis() - GameEngine.levelTime + 19000;
                    }
                    return GameEngine.gameState == 9;
                });
                break;
            case 9: case 15: case 16: case 22:
                killCountdown();
                break;
            case 11:
                GameEngine.levelStartTime = timeUp();
                break;
            case 13:
                // Mission 13's fighters carry ids 20 to 27; each one still found is reached in id
                // order.
                for (short id = 20; id <= 27; id++) {
                    Sprite fighter = Sprite.find(id);
                    if (fighter != null) {
                        reach(fighter);
                    }
                }
                break;
            case 14:
                // Sprite 29 is reached first; the waves are cleared only once play runs with
                // stepCounter at 1.
                reach(Sprite.find((short) 29));
                GameDriver.waitFor("step two", 15000, () -> GameEngine.gameState == 10 && GameEngine.stepCounter == 1);
                GameDriver.clearWaves();
                break;
            case 18:
                GameEngine.cameraY = MathUtil.toFixed(1);
                break;
            default:
                GameDriver.clearWaves();
                break;
        }
    }

    @Test
    public void everyMissionEndsByItsRuleAndLeadsToTheNext() throws Exception {
        // Only mission 0 is started directly; each later one is entered through the previous
        // result and briefing, so every mission must end for the next to begin.
        GameDriver.bootToMenu();
        GameDriver.startMission(0);
        for (int level = 0; level <= 22; level++) {
            final int mission = level;
            GameDriver.waitFor("mission " + level, 15000, () -> GameEngine.gameState == 10 && GameEngine.level == mission);
            GameDriver.waitFor("its first frames", 5000, () -> Config.frames > 5);
            // Mission 13 is made to fail first: its clock is run out, bit 0x8000 is awaited, and
            // the restart is told by a player sprite other than first.
            if (level == 13) {
                Sprite first = GameEngine.player;
                GameEngine.levelStartTime = timeUp();
                GameDriver.waitFor("the failure bit", 5000, () -> (GameEngine.stateFlags & 0x8000) != 0);
                GameDriver.waitFor("mission 13 restarted", 20000, () -> GameEngine.gameState == 10
                        && GameEngine.player != first && GameEngine.player != null && Config.frames > 5);
            }
            win(level);
            GameDriver.waitFor("the result of mission " + level, 30000,
                    () -> GameEngine.gameState == 9 && GameEngine.screenPhase == 2);
            assertEquals(level, GameEngine.level);
            GameDriver.press(GameDriver.FIRE);
            // No briefing follows mission 22; fire there leads back to the menu.
            if (level < 22) {
                GameDriver.waitFor("briefing " + (level + 1), 5000, () -> GameEngine.gameState == 8 && GameEngine.screenPhase == 2);
                GameDriver.press(GameDriver.FIRE);
            }
        }
        GameDriver.waitFor("the menu after the last mission", 5000, () -> GameEngine.gameState == 5);
    }
}
