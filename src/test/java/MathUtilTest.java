/*
 * The fixed-point, angle, progress and high-score rules are tested on MathUtil's statics alone.
 * ONE is the fixed-point form of 1, which the sine checks use for the peaks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point rules every motion rests on, and the progress and high-score rules. */
public class MathUtilTest {
    private static final int ONE = MathUtil.toFixed(1);

    @Test
    public void fixedMulDoesNotOverflowOnLargeProducts() {
        // The result must equal toFixed(30000) exactly, so the intermediate product of the two raw
        // values must not wrap.
        assertEquals(MathUtil.toFixed(30000),
                MathUtil.fixedMul(MathUtil.toFixed(300), MathUtil.toFixed(100)));
    }

    @Test
    public void sineAndCosineOfWholeDegreesInEveryQuadrant() {
        // sin takes whole degrees and returns fixed point.
        assertEquals(0, MathUtil.sin(0));
        assertEquals(ONE, MathUtil.sin(90));
        assertEquals(-ONE, MathUtil.sin(270));
        assertEquals(-ONE, MathUtil.cos(180));
        // sin(150) equals sin(30), and sin(-30) equals -sin(30). 405 degrees equals 45 degrees, so
        // sin repeats every 360 degrees.
        assertEquals(MathUtil.sin(30), MathUtil.sin(150));
        assertEquals(-MathUtil.sin(30), MathUtil.sin(-30));
        assertEquals(MathUtil.sin(45), MathUtil.sin(405));
        // A delta of one raw unit allows for rounding.
        assertEquals(ONE / 2, MathUtil.sin(30), 1);
    }

    @Test
    public void angleToIsTheBearingClockwiseFromUpTheScreen() {
        // The y axis points down the screen, so (0, -10) is straight up, bearing 0, and (10, 0) is
        // 90.
        assertEquals(0, MathUtil.angleTo(0, -10));
        assertEquals(90, MathUtil.angleTo(10, 0));
        assertEquals(180, MathUtil.angleTo(0, 10));
        assertEquals(270, MathUtil.angleTo(-10, 0));
        assertEquals(45, MathUtil.angleTo(10, -10));
        assertEquals(135, MathUtil.angleTo(10, 10));
        assertEquals(315, MathUtil.angleTo(-10, -10));
        // Right 52 and up 30 give tan = 52/30, about 1.733, and 60 degrees has tan 1.732, so 60
        // holds within one degree.
        int angle = MathUtil.angleTo(52, -30);
        assertEquals(60, angle, 1);
    }

    @Test
    public void turnTowardsTakesTheShortWayAndWraps() {
        int step = MathUtil.toFixed(15);
        assertEquals(MathUtil.toFixed(15), MathUtil.turnTowards(0, MathUtil.toFixed(90), step));
        // From 0, the target 350 is 10 degrees the other way, less than the 15 step, so it is
        // reached exactly. The target 300 is 60 degrees away, so one step gives 345.
        assertEquals("350 is 10 away from 0", MathUtil.toFixed(350), MathUtil.turnTowards(0, MathUtil.toFixed(350), step));
        assertEquals(MathUtil.toFixed(345), MathUtil.turnTowards(0, MathUtil.toFixed(300), step));
        // From 355, the target 20 is 25 degrees clockwise, so a 10 step gives 365, wrapped to 5.
        assertEquals(MathUtil.toFixed(5), MathUtil.turnTowards(MathUtil.toFixed(355), MathUtil.toFixed(20), MathUtil.toFixed(10)));
        assertEquals("a near target is reached exactly", MathUtil.toFixed(93),
                MathUtil.turnTowards(MathUtil.toFixed(90), MathUtil.toFixed(93), step));
    }

    @Test
    public void highScoresKeepTheTopTenInOrder() {
        for (int i = 0; i < 10; i++) {
            MathUtil.scores[i] = 1000 - 100 * i;
            MathUtil.highScoreNames[i] = "P" + i;
        }
        MathUtil.playerName = "NEW";
        // The scores run from 1000 down to 100. 650 goes in after 700 at index 4 and pushes the
        // rest down one place, so 100 drops out and 200 becomes the last.
        assertTrue(MathUtil.enterHighScore(650));
        assertEquals(700, MathUtil.scores[3]);
        assertEquals(650, MathUtil.scores[4]);
        assertEquals("NEW", MathUtil.highScoreNames[4]);
        assertEquals(600, MathUtil.scores[5]);
        assertEquals("the lowest drops out", 200, MathUtil.scores[9]);
        assertFalse("a score equal to the lowest does not enter", MathUtil.enterHighScore(200));
    }

    @Test
    public void winningOpensTheNextMissionAndTheBonusStagesNeedEveryBonusGoal() {
        MathUtil.newGame();
        // Winning mission 0 opens 1, and winning 0 again opens nothing more.
        MathUtil.unlockNextLevel(0);
        assertEquals(1, MathUtil.unlockedLevel);
        MathUtil.unlockNextLevel(0);
        assertEquals("replaying an old mission opens nothing", 1, MathUtil.unlockedLevel);
        MathUtil.unlockedLevel = 20;
        // Winning 20 sets campaignWon but opens nothing while stages 0 to 20 are not all
        // completed.
        MathUtil.unlockNextLevel(20);
        assertEquals(20, MathUtil.unlockedLevel);
        assertTrue(MathUtil.campaignWon);
        for (int i = 0; i <= 20; i++) {
            MathUtil.stageCompleted[i] = true;
        }
        // With every stage from 0 to 20 completed, 21 opens, then 22, and winning 22 sets
        // gameCompleted.
        MathUtil.unlockNextLevel(20);
        assertEquals(21, MathUtil.unlockedLevel);
        MathUtil.unlockNextLevel(21);
        MathUtil.unlockNextLevel(22);
        assertEquals(22, MathUtil.unlockedLevel);
        assertTrue(MathUtil.gameCompleted);
    }
}
