import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9, the shoot-out's winner and its takers: a draw after 90 minutes, extra time, then
 * penalties.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraTimeTest extends GameTest {

    static int goals(int side) {
        return Engine.goalCounts[side][Engine.rankIndex];
    }

    @Test
    public void job9_drawGoesToExtraTimeThenToPenalties() {
        toMainMenu(false);
        startMatch(FIRE);
        Engine.halfStage = 2; // the second half's end, at 0-0
        endPeriod(HALF_MS);
        assertEquals("a draw after 90 minutes goes to extra time", 3, Engine.halfStage);
        assertEquals(4, Engine.screen);
        endPeriod(EXTRA_MS);
        assertEquals(4, Engine.halfStage);
        endPeriod(EXTRA_MS);
        assertEquals("still level: penalties", 99, Engine.halfStage);
        assertEquals(8, Match.state);
        long clock = Engine.elapsedMs;
        frames(5);
        assertEquals("the clock stands still", clock, Engine.elapsedMs);
    }

    @Test
    public void rule_theSideThatScoresMoreKicksWinsTheShootOut() {
        waitFor("the shoot-out", 1000, () -> Engine.halfStage == 99);
        // The shoot-out starts at its last regular pair of kicks, as if the first eight had all
        // been missed (as the clock is set for the periods); the game plays and decides the kicks.
        Match.possessionCount = 8;
        int[] scored = new int[2];
        int round = 8, kicker = Match.kickoffSide;
        // Level kicks go on to sudden death, pair after pair (about 25 s each), as long as they
        // stay level.
        long end = System.currentTimeMillis() + 600000;
        while (Match.state != 9) {
            if (Match.possessionCount != round) { // the kick was judged and the next one is set
                if (Match.roundWon) scored[kicker]++;
                round = Match.possessionCount;
                kicker = Match.kickoffSide;
            }
            if (Match.state == 8 && Match.teams[kicker].tactic == 0) press(FIRE); // the human's kick
            if (System.currentTimeMillis() > end) fail("the shoot-out never ends (" + where() + ")");
            sleep(10);
        }
        if (Match.roundWon) scored[kicker]++;
        press(FIRE);
        waitPage(210);
        assertNotEquals("one side scored more kicks", scored[0], scored[1]);
        assertEquals("kicks scored " + scored[0] + "-" + scored[1] + ", result " + goals(0) + "-" + goals(1),
                Integer.signum(scored[0] - scored[1]), Integer.signum(goals(0) - goals(1)));
    }

    @Test
    public void rule_thereIsATakerInEveryRoundOfALongSuddenDeath() {
        press(FIRE); // the result
        waitPage(201);
        startMatch(FIRE);
        Engine.halfStage = 2;
        endPeriod(HALF_MS);
        endPeriod(EXTRA_MS);
        endPeriod(EXTRA_MS);
        // The 23rd pair of kicks, deep in sudden death: the takers have gone round the side
        // twice, and player 10 steps up again, as in the first pair.
        Match.possessionCount = 44;
        waitFor("the taker", 10000, () -> Match.state == 8 && Match.phase == 3);
        assertSame(Match.teams[Match.kickoffSide].players[10], Match.selectedPlayer);
    }
}
