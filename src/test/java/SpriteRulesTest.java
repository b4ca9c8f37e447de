/*
 * Exercises sprite behaviour on an emptied pool with no game loop: each test spawns sprites by
 * hand, steps them with frame, which moves every sprite and then resolves contacts, and checks the
 * engine's counters, flags and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/** The sprite rules the missions rest on: shot counters, hits and kills, pickups, the target search. */
public class SpriteRulesTest {
    /**
     * A seeded Random(7) makes every roll repeat across runs; counters, chances, wave groups,
     * timings, view, pool and player are set back so no test sees another's sprites.
     */
    @Before
    public void anEmptyPool() {
        GameEngine.random = new Random(7);
        GameEngine.frameScale = MathUtil.toFixed(1);
        GameEngine.stateFlags = 0;
        GameEngine.currentScore = 0;
        GameEngine.ringShotCount = GameEngine.aimedShotCount = GameEngine.turretShotCount = 0;
        GameEngine.clearChances();
        GameEngine.initWaveGroups();
        GameEngine.initTimings();
        Config.setView(0, 0);
        Sprite.reset();
        GameEngine.player = null;
    }

    /**
     * A type-9 sprite in pool group 1 on team 2 with radius 7, the given energy and a score value
     * of 100.
     */
    private static Sprite enemy(int x, int y, int energy) {
        Sprite s = Sprite.spawn((short) 9, x, y, Assets.poolGroups[1], (short) 2, (short) -1);
        s.team = 2;
        s.radius = 7;
        s.energy = energy;
        s.value = 100;
        return s;
    }

    private static void frame() {
        Assets.updateSprites((byte) 1, null);
        Sprite.resolveContacts();
    }

    @Test
    public void aShotCountsUntilItLeavesTheView() {
        // Spawning the aimed shot raises aimedShotCount to 1; after 30 frames it has left the view
        // by the bottom, and its removal takes the count back to 0.
        GameEngine.spawnShot(27, 127, MathUtil.toFixed(80), MathUtil.toFixed(100), 180, 0, MathUtil.toFixed(8), 0, 0);
        assertEquals(1, GameEngine.aimedShotCount);
        assertEquals(1, Sprite.count);
        for (int i = 0; i < 30; i++) {
            frame();
        }
        assertEquals("gone past the bottom", 0, Sprite.count);
        assertEquals("and its count with it", 0, GameEngine.aimedShotCount);
    }

    @Test
    public void hitsLowerEnergyAndTheKillScoresAndEndsTheWing() {
        // Energy 150 against a shot worth 100: the first hit leaves 50 and spends the shot; the
        // second takes it to 0, scores 100 and, the target being the wave's only recorded id,
        // starts the wing-down pop-up.
        Sprite target = enemy(80, 60, 150);
        GameEngine.recordWave(target.id, (short) -1, (short) -1, (short) -1);
        GameEngine.spawnShot(20, 124, target.x, target.y, 0, 0, 0, 0, 3);
        frame();
        assertEquals(50, target.energy);
        assertEquals("the shot is spent", 1, Sprite.count);
        GameEngine.wingPopupStart = -1;
        GameEngine.spawnShot(20, 124, target.x, target.y, 0, 0, 0, 0, 3);
        frame();
        assertEquals(0, target.status);
        assertEquals(100, GameEngine.currentScore);
        assertNotEquals("the wing-down pop-up starts", -1, GameEngine.wingPopupStart);
        assertEquals("the explosion's four fragments", 4, Sprite.count);
    }

    @Test
    public void theShipTakesDamageUnlessShielded() {
        Sprite ship = Sprite.spawn((short) 1, 80, 180, Assets.poolGroups[0], (short) 3, (short) -1);
        ship.team = 1;
        ship.radius = 6;
        ship.energy = 600;
        ship.contactMask = 6;
        GameEngine.player = ship;
        // A type-27 shot on the ship costs 40 of 600; an immediate second one costs nothing during
        // the grace; with hitTimer cleared, stateFlags bit 4 alone keeps the energy at 560.
        GameEngine.spawnShot(27, 127, ship.x, ship.y, 180, 0, 0, 0, 0);
        Sprite.resolveContacts();
        assertEquals(560, ship.energy);
        GameEngine.spawnShot(27, 127, ship.x, ship.y, 180, 0, 0, 0, 0);
        Sprite.resolveContacts();
        assertEquals("a hit gives a moment's grace", 560, ship.energy);
        ship.hitTimer = 0;
        GameEngine.stateFlags |= 4;
        Sprite.resolveContacts();
        assertEquals("the shield takes it", 560, ship.energy);
    }

    @Test
    public void aTouchedPickupSetsItsBit() {
        Sprite ship = Sprite.spawn((short) 1, 80, 180, Assets.poolGroups[0], (short) 3, (short) -1);
        ship.contactMask = 2;
        GameEngine.player = ship;
        // Touching the pickup sets its bit 8 in stateFlags and removes it, leaving only the ship
        // in the pool.
        GameEngine.spawnPickup(ship.x, ship.y, (short) 103, (short) 3, 8);
        Sprite.resolveContacts();
        assertEquals(8, GameEngine.stateFlags & 8);
        assertEquals(1, Sprite.count);
    }

    @Test
    public void theSearchFindsTheNearestEnemyOfTheMasksClassesInRangeAndArc() {
        // From the gun at 100, 100: the enemy shot lies 40 up, beside 50 right, ahead 100 up.
        // Under mask 176 the nearer shot is passed over for ahead, angle 0; the second call locks
        // beside, angle 90; mask 40 finds nothing, so the facing 45 comes back.
        Sprite gun = Sprite.spawn((short) 1, 100, 100, Assets.poolGroups[0], (short) 3, (short) -1);
        Sprite ahead = enemy(100, 0, 100);
        Sprite beside = enemy(150, 100, 100);
        Sprite bullet = Sprite.spawn((short) 27, 100, 60, Assets.poolGroups[5], (short) 3, (short) -1);
        bullet.team = 2;
        bullet.radius = 3;
        assertEquals(0, Sprite.aimAngle(gun, 176, 15, 48));
        assertSame("an enemy shot is no target for the ship's aim", ahead, Sprite.lockedTarget);
        assertEquals(90, Sprite.aimAngle(gun, 176, 180, 16));
        assertSame(beside, Sprite.lockedTarget);
        gun.angle = 45;
        assertEquals("no lock answers the facing", 45, Sprite.aimAngle(gun, 40, 180, 16));
        assertFalse(Sprite.hasLock);
    }

    private static int count(int type) {
        int n = 0;
        for (int i = 0; i < Sprite.count; i++) {
            n += Sprite.live[i].type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theSpinningGunFiresAlongItsTurn() {
        enemy(80, 100, 300).setParams(0, (short) 3, (short) 8, (short) 60, (short) 150, (short) 0, (short) 0);
        java.util.Set<Short> bearings = new java.util.HashSet<>();
        // Collects the distinct headings of type-27 shots over 40 frames; more than two show the
        // gun turning between shots.
        for (int i = 0; i < 40; i++) {
            frame();
            for (int n = 0; n < Sprite.count; n++) {
                if (Sprite.live[n].type == 27) {
                    bearings.add(Sprite.live[n].angle);
                }
            }
        }
        assertTrue("shots " + bearings, bearings.size() > 2);
    }

    @Test
    public void aMineNearTheShipBurstsAndThrowsARingOfShots() {
        // With the ship 50 below the mine nothing bursts; at 30 below, the mine is destroyed and
        // leaves 9 type-49 and 6 type-42 sprites.
        GameEngine.player = Sprite.spawn((short) 0, 80, 150, Assets.poolGroups[0], (short) 3, (short) -1);
        Sprite mine = enemy(80, 100, 100);
        mine.setParams(0, (short) 22, (short) 40, (short) 10, (short) 6, (short) 30, (short) 30);
        frame();
        assertEquals("out of reach", 0, count(49));
        GameEngine.player.y = MathUtil.toFixed(130);
        frame();
        assertEquals(0, mine.status);
        assertEquals(9, count(49));
        assertEquals(6, count(42));
    }

    @Test
    public void aPodWhoseTimeRunsOutIsLostNotTakenAndFailsTheMission() {
        // Pod 4 is the active pod, awaited in podState 2; after three frames it is gone, podState
        // is unchanged and stateFlags holds exactly 0x8000.
        GameEngine.updatePickups(0, 0);
        Sprite pod = Sprite.spawn((short) 104, 80, 100, Assets.poolGroups[2], (short) 2, (short) -1);
        pod.id = 4;
        GameEngine.activePodId = 4;
        GameEngine.podState = 2;
        pod.setParams(0, (short) 10, (short) 3, (short) 0, (short) 0, (short) 0, (short) 0);
        for (int i = 0; i < 3; i++) {
            frame();
        }
        assertEquals(0, pod.status);
        assertEquals("still waiting for it", 2, GameEngine.podState);
        assertEquals(0x8000, GameEngine.stateFlags);
    }

    @Test
    public void aRockCostsTheFleetOnlyWhenItLeavesTheViewByTheBottom() {
        // The rock shower is set up at frameCounter 1, then the counter moves on to 100; one rock
        // drifts out past the left edge, the other past the bottom, and only the latter lowers
        // fleetEnergy to 650.
        GameEngine.frameCounter = 1;
        GameEngine.updateRockShower(0);
        GameEngine.frameCounter = 100;
        GameEngine.bonusCount = 0;
        Sprite side = Sprite.spawn((short) 69, 2, 100, Assets.poolGroups[4], (short) 3, (short) -1);
        side.setParams(0, (short) 173, (short) 0, (short) -MathUtil.toFixed(2), (short) 0, (short) 0, (short) 0);
        Sprite down = Sprite.spawn((short) 69, 80, 210, Assets.poolGroups[4], (short) 3, (short) -1);
        down.setParams(0, (short) 173, (short) 0, (short) 0, (short) MathUtil.toFixed(2), (short) 0, (short) 0);
        for (int i = 0; i < 5; i++) {
            frame();
        }
        assertEquals("gone by the side", 0, side.status);
        assertEquals(0, down.status);
        assertEquals("only the bottom one costs", 650, GameEngine.fleetEnergy);
    }
}
