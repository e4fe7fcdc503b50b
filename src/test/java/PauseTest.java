/*
 * Checks the pause page 217 in three ways: a right soft press, hideNotify and a pauseApp/startApp
 * pair. Each way must stop the match clock, and the page's continue, help and quit items are
 * tried. Name order runs job11 first, and it ends on 201, where job11b starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 11: the pause menu, reached by right soft, hideNotify and pauseApp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTest {

    static void resumed() {
        waitFor("the match", 2000, () -> Engine.screen == 4);
    }

    @Test
    public void job11_pauseResumesShowsHelpAndQuitsFromNo() throws Exception {
        toMainMenu(false);
        startMatch(FIRE);
        playOn();
        press(RSK);
        assertOnPage(217);
        assertEquals(0, Engine.menuSel);
        // Five frames on the pause page must leave elapsedMs unchanged.
        long clock = Engine.elapsedMs;
        frames(5);
        assertEquals("the match stands still", clock, Engine.elapsedMs);
        press(FIRE); // 继续
        resumed();

        canvas().hideNotify();
        frames(3);
        assertOnPage(217);
        press(RSK);
        resumed();

        Engine game = canvas();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp(); // the phone resumes the MIDlet
        // The MIDlet resumes with the same Engine instance, and it shows the pause page again
        // rather than the match.
        assertSame("the same game goes on", game, canvas());
        frames(3);
        assertOnPage(217);
        press(DOWN, FIRE);
        assertOnPage(203); // 帮助信息
        press(RSK);
        assertOnPage(217);

        press(DOWN, DOWN, FIRE);
        assertOnPage(216);
        assertEquals("the quit question starts on No", 1, Engine.menuSel);
        press(FIRE);
        assertOnPage(217);
        // The quit question opens on No. Up moves to Yes, and FIRE leaves for the main menu with
        // fromMatch cleared.
        press(DOWN, DOWN, FIRE, UP, FIRE);
        assertOnPage(201);
        assertFalse(Engine.fromMatch);
    }

    @Test
    public void job11b_pauseHoldsWhenLeftSoftWasTheLastKey() {
        waitPage(201);
        startMatch(LSK); // the away flag picked with left soft
        canvas().hideNotify(); // a call comes in before the kick-off
        frames(5);
        assertOnPage(217);
    }
}
