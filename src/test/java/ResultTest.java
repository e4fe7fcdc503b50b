/*
 * Checks the result page after full time and, in job12, that the game plays no sound. Name order
 * runs job10 first, and job12 starts on the main menu that job10 reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10, the result page after full time, and job 12 after 否: a match without a sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest extends GameTest {

    @Test
    public void job10_resultPageShowsBothFlagsAndTheScoreAnd5GoesToMenu() {
        toMainMenu(false);
        startMatch(FIRE);
        playOn();
        // Setting halfStage to 2 makes the end of this period full time, with the away side ahead
        // 0-2.
        Engine.goalCounts[1][Engine.rankIndex] = 2; // the away side leads 0-2
        Engine.halfStage = 2;
        endPeriod(HALF_MS);
        waitPage(210);
        frames(2);
        assertNotNull("the home flag", Engine.homeFlagImg);
        assertNotNull("the away flag", Engine.awayFlagImg);
        assertEquals(0, Engine.goalCounts[0][Engine.rankIndex]);
        assertEquals(2, Engine.goalCounts[1][Engine.rankIndex]);

        // Right soft, up and down all leave the result page shown. Only FIRE goes on to the main
        // menu.
        press(RSK, UP, DOWN);
        assertOnPage(210);
        press(FIRE);
        assertOnPage(201);
        assertEquals(2, Engine.screen);
    }

    @Test
    public void job12_afterNoTheMatchAndItsCuesStaySilent() {
        waitPage(201);
        frames(2);
        // The tones counter reads 0 when no tone has played during the match or on the menus.
        assertEquals("no sound effect", 0, tones.get());
        assertNull("no cue, no menu theme", Engine.music);
    }
}
