/*
 * The goal and result rules are checked on GameEngine's static fields alone, with no MIDlet
 * running. aMissionUnderWay clears the flags and sets up two tracks of lengths 3 and 2 with
 * nothing reached. timeLeft moves levelStartTime to put the deadline ahead or behind. check sets
 * the level, which picks the rule, then calls checkStageGoal. The results read back are 0x100 for
 * a win, 0x8000 for a failure and 0x200 for a timeout. unlockStage then turns bonusCount and
 * stateFlags into stageCompleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The goal checks that end missions, and the bonus goals that mark them completed. */
public class GoalRulesTest {
    @Before
    public void aMissionUnderWay() {
        GameEngine.stateFlags = 0;
        GameEngine.messageState = 0;
        GameEngine.stepCounter = 0;
        GameEngine.trackReachedCount = new int[2];
        GameEngine.trackLength = new int[] {3, 2};
        timeLeft(true);
    }

    private static void timeLeft(boolean left) {
        GameEngine.pauseSessionTime = 0;
        GameEngine.pausedTotal = 0;
        GameEngine.levelTime = 60000;
        // With levelTime 60000, a start 61000 ms ago puts the deadline one second behind. The
        // pause fields are zeroed first so no earlier pause carries into the check.
        GameEngine.levelStartTime = System.currentTimeMillis() - (left ? 0 : 61000);
    }

    private static void check(int level) {
        GameEngine.level = level;
        GameEngine.checkStageGoal();
    }

    @Test
    public void escortWinsOnBothTracksOrTheFirstAtTheDeadlineAndFailsWithout() {
        // Both tracks are full, 3 of 3 and 2 of 2, so level 6 wins at once and scores the bonus.
        GameEngine.trackReachedCount = new int[] {3, 2};
        check(6);
        assertEquals(0x100, GameEngine.stateFlags);
        assertEquals("the bonus goal too", 1, GameEngine.bonusCount);

        aMissionUnderWay();
        GameEngine.trackReachedCount = new int[] {3, 0};
        check(6);
        assertEquals("no end while time is left", 0, GameEngine.stateFlags);
        // Only the first track is done, so level 6 waits until the deadline, then wins without the
        // bonus.
        timeLeft(false);
        check(6);
        assertEquals(0x100, GameEngine.stateFlags);
        assertEquals(0, GameEngine.bonusCount);

        aMissionUnderWay();
        timeLeft(false);
        check(6);
        assertEquals(0x8000, GameEngine.stateFlags);
        // The failure bit is already set, so a later success must not change the result.
        GameEngine.trackReachedCount = new int[] {3, 2};
        check(6);
        assertEquals("an ended mission stays ended", 0x8000, GameEngine.stateFlags);
    }

    @Test
    public void defendWinsWhenTheTrackIsDoneAndFailsAtTheDeadline() {
        check(13);
        assertEquals(0, GameEngine.stateFlags);
        timeLeft(false);
        check(13);
        assertEquals(0x8000, GameEngine.stateFlags);
        aMissionUnderWay();
        GameEngine.trackReachedCount[0] = 3;
        check(13);
        assertEquals(0x100, GameEngine.stateFlags);
    }

    @Test
    public void survivalWinsOnTheLastKillAndATimeoutOnlyLosesTheBonus() {
        // Here bonusCount counts what is left, so a timeout with 2 left sets 0x200 and radio
        // message 46.
        GameEngine.bonusCount = 2;
        timeLeft(false);
        check(9);
        assertEquals(0x200, GameEngine.stateFlags);
        assertEquals("the radio says so", 46, GameEngine.messageId);
        GameEngine.bonusCount = 0;
        // The 0x200 from the timeout stays, and with none left 0x100 joins it to give 0x300.
        check(9);
        assertEquals(0x300, GameEngine.stateFlags);
    }

    @Test
    public void reconScoresItsBonusOnlyInTime() {
        GameEngine.bonusCount = 0;
        GameEngine.trackReachedCount[0] = 3;
        check(2);
        assertEquals(0x100, GameEngine.stateFlags);
        assertEquals(1, GameEngine.bonusCount);
        aMissionUnderWay();
        GameEngine.bonusCount = 0;
        GameEngine.trackReachedCount[0] = 3;
        timeLeft(false);
        // Level 4 at the deadline still wins, but its bonus needs time left, so bonusCount stays
        // 0.
        check(4);
        assertEquals(0x100, GameEngine.stateFlags);
        assertEquals(0, GameEngine.bonusCount);
    }

    @Test
    public void theResultMarksAMissionCompletedOnlyWithItsBonusGoal() {
        // newGame clears the progress that earlier tests leave in the shared statics.
        MathUtil.newGame();
        GameEngine.level = 1;
        GameEngine.bonusCount = 3;
        GameEngine.unlockStage();
        assertFalse("raiders were left", MathUtil.stageCompleted[1]);
        GameEngine.bonusCount = 0;
        GameEngine.unlockStage();
        assertTrue(MathUtil.stageCompleted[1]);
        GameEngine.level = 3;
        // The 0x200 timeout bit keeps level 3 from counting as completed, yet with the same flags
        // level 0 is completed.
        GameEngine.stateFlags = 0x200;
        GameEngine.unlockStage();
        assertFalse("time ran out", MathUtil.stageCompleted[3]);
        GameEngine.level = 0;
        GameEngine.unlockStage();
        assertTrue(MathUtil.stageCompleted[0]);
    }
}
