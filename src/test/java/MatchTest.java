/*
 * Drives one match from team selection to the next throw-in through the game's key handlers, and
 * checks the Engine and Match statics after each step. Methods run in name order (job7, job8,
 * rule_clock, rule_throwIn), and each one starts where the previous one left the game. job7 starts
 * the match, job8 plays the first half and rule_clock plays the second half to 90:00. The throw-in
 * test then passes the result page and the main menu and starts a fresh match. walk measures
 * player movement by holding one key for a fixed number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 8 and the clock: team selection, one match to full time, then a throw-in of the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameTest {

    /**
     * Checks the selection cursor. step 0 is the home pick and 1 the away pick, and the shown team
     * name for that step must follow the flag.
     */
    static void assertPick(int step, int flag) {
        assertEquals(step, Engine.pickStep);
        assertEquals(flag, Engine.pickFlag);
        assertEquals(Engine.countryNames[flag], Engine.teamNames[step]);
    }

    @Test
    public void job7_homeThenAwayFlagAndTheSecond5StartsTheMatch() {
        toMainMenu(false);
        press(FIRE, FIRE);
        assertOnPage(206);
        assertPick(0, 0);
        press(RIGHT);
        assertPick(0, 1);
        // From flag 1, two presses pass 0 and wrap round to 31.
        press(LEFT, LEFT);
        assertPick(0, 31);
        press(FIRE);
        assertEquals(31, Engine.homeFlag);
        assertPick(1, 0);
        // Going back from the away pick returns to the home pick with the chosen flag 31 still
        // under the cursor.
        press(RSK);
        assertPick(0, 31);
        press(FIRE);
        assertPick(1, 0);

        // The away pick steps over the home flag both ways.
        press(LEFT);
        // From 0, left skips 31 because it is the home flag, so it lands on 30. Right from 30
        // skips 31 the same way and lands on 0.
        assertPick(1, 30);
        press(RIGHT);
        assertPick(1, 0);
        press(RIGHT);
        assertPick(1, 1);

        press(FIRE);
        waitFor("the match", 5000, () -> Engine.screen == 4);
        assertEquals(31, Engine.homeFlag);
        assertEquals(1, Engine.awayFlag);
        assertEquals(Engine.countryNames[31], Engine.teamNames[0]);
        assertEquals(Engine.countryNames[1], Engine.teamNames[1]);
    }

    /** Holds key for frames and returns how far the player moved, {dx, dy}. */
    static int[] walk(Player2 p, int key, int frames) {
        int x = p.posX, y = p.posY;
        canvas().keyPressed(key);
        frames(frames);
        canvas().keyReleased(key);
        frames(2);
        // The move is the position difference, so a player pushed 2048 units along x returns
        // {2048, 0}.
        return new int[] {p.posX - x, p.posY - y};
    }

    @Test
    public void job8_kickOffPlayGoalAndHalfTimeSwapsEnds() throws Exception {
        // state 2 with phase 3 is the kick-off ready and waiting. The ten frames with no key show
        // that it never starts by itself.
        waitFor("the kick-off", 5000, () -> Match.state == 2 && Match.phase == 3);
        frames(10);
        assertEquals("the kick-off waits for 5", 2, Match.state);
        assertEquals(1, Engine.halfStage);
        press(FIRE);
        waitFor("open play", 3000, () -> Match.state == 0);

        waitFor("a player under the keys", 5000, () -> Player2.controlledPlayer != null);
        Player2 me = Player2.controlledPlayer;
        int[] right = walk(me, RIGHT, 8), left = walk(me, LEFT, 8);
        assertTrue("the player runs while a direction is held", Math.abs(right[0]) + Math.abs(right[1]) > 1024);
        // A negative dot product means the two moves point against each other: {2048, 0} and
        // {-2048, 0} give -4194304.
        assertTrue("left runs against right", right[0] * left[0] + right[1] * left[1] < 0);

        playOn();
        ballIntoRightGoal();
        // The home side faces right in the first half, so a ball in the right goal counts for row
        // 0, the home side. The away side, 1, then restarts with the kick-off state 1.
        waitFor("the goal", 5000, () -> Engine.goalCounts[0][Engine.rankIndex] == 1);
        assertEquals(0, Engine.goalCounts[1][Engine.rankIndex]);
        assertEquals("the side that conceded kicks off", 1, Match.state);
        assertEquals(1, Match.kickoffSide);
        playOn();
        frames(1);
        // cameraMode is private, so it is read by reflection. Its value 0 is the view following
        // play.
        Field cameraMode = Engine.class.getDeclaredField("cameraMode");
        cameraMode.setAccessible(true);
        assertEquals("the view follows play again after the restart", 0, cameraMode.getInt(null));

        assertTrue(Match.homeTeam.facingRight);
        endPeriod(HALF_MS);
        assertEquals(2, Engine.halfStage);
        assertFalse("half time swaps ends", Match.homeTeam.facingRight);
        assertTrue(Match.awayTeam.facingRight);
        assertEquals(1, Match.kickoffSide);
        // After the first half the clock must read exactly 2700 game seconds.
        assertEquals("the clock shows 45:00", 45 * 60, Engine.minutesShown * 60 + Engine.secondsShown);
        assertEquals(1, Engine.goalCounts[0][Engine.rankIndex]);
    }

    @Test
    public void rule_clockRunsInOpenPlayOnlyAndStopsTheHalfAt90() {
        waitFor("the second half", 10000, () -> Engine.halfStage == 2);
        // Until open play (state 0) starts, every frame must keep elapsedMs at 0.
        while (Match.state != 0) {
            assertEquals("no time counts before the kick-off", 0, Engine.elapsedMs);
            frames(1);
        }
        long start = System.currentTimeMillis();
        sleep(1500);
        long ran = Engine.elapsedMs, real = System.currentTimeMillis() - start;
        // The range allows for frame timing: for a real 1500 ms, ran must lie between 751 and
        // 1700.
        assertTrue("the clock runs in open play: " + ran + " ms in " + real, ran > real / 2 && ran <= real + 200);
        frames(1);
        // 5400 game seconds over 300000 ms is 18 game seconds a real second. So 1500 ms shows 2700
        // + 27 = 45:27, within 3 seconds.
        assertEquals("5400 game seconds over the 5-minute match",
                45 * 60 + 5400 * Engine.elapsedMs / 300000, Engine.minutesShown * 60 + Engine.secondsShown, 3);

        press(RSK);
        assertOnPage(217);
        long paused = Engine.elapsedMs;
        sleep(1500);
        press(RSK);
        waitFor("the match", 2000, () -> Engine.screen == 4);
        frames(3);
        // Of the 1500 ms paused, under 600 may count, which covers the frames around the two key
        // presses.
        assertTrue("the pause is not counted", Engine.elapsedMs - paused < 600);

        playOn();
        // 2000 ms short of the half is 36 game seconds at 18 a second, which gives 89:24.
        Engine.elapsedMs = HALF_MS - 2000; // 89:24
        waitFor("the end of the half", 20000, () -> {
            // The check runs on every poll, so the clock may never pass 5400 seconds before state
            // 9 ends the half.
            assertTrue("the clock stops at 90:00", Engine.minutesShown * 60 + Engine.secondsShown <= 90 * 60);
            return Match.state == 9;
        });
        frames(1);
        assertEquals(90, Engine.minutesShown);
        assertEquals(0, Engine.secondsShown);
    }

    @Test
    public void rule_throwInWithNoMateAheadGoesToTheNearestOutfielder() {
        press(FIRE); // full time
        waitPage(210);
        press(FIRE);
        waitPage(201);
        startMatch(FIRE);
        playOn();
        Match.setState(3, 0, -30 << 8, -336 << 8); // the home side's throw-in on the top touchline
        waitFor("the taker", 10000, () -> Match.state == 3 && Match.phase == 3);
        Player2 taker = Match.selectedPlayer;
        Player2[] mates = Match.homeTeam.players;
        // The mates line up along the touchline beside the taker: none stands where the throw goes.
        for (int i = 1, side = 1; i < 11; i++, side = -side) {
            if (mates[i] == taker) continue;
            // Mates go alternately right and left of the taker, further out with each index: i = 1
            // gets +9216 in x and i = 2 gets -10240. Every mate is 2048 lower in y.
            mates[i].posX = taker.posX + side * (8192 + i * 1024);
            mates[i].posY = taker.posY + 2048;
        }
        // FIRE stays held until phase 4, so the receiver is read from pressTarget before the
        // throw.
        canvas().keyPressed(FIRE);
        waitFor("the receiver", 2000, () -> Match.phase == 4);
        Player2 receiver = Match.pressTarget;
        canvas().keyReleased(FIRE);
        frames(2); // a frame sees the key up, so the next 5 is a new press
        assertNotSame("the nearest outfielder takes it, not the keeper", mates[0], receiver);
        press(FIRE); // throws
        playOn();
    }
}
