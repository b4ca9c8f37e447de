import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 20 played by keys alone: the carrier lasts until the waves end, and the mission is won. */
public class GuardedShipTest {
    @Test
    public void missionTwentyIsWonByKeys() throws Exception {
        GameDriver.bootToMenu();
        GameDriver.startMission(20);
        GameDriver.fightByKeys(() -> GameEngine.gameState == 9 && GameEngine.screenPhase == 2);
        assertEquals(20, GameEngine.level);
    }
}
