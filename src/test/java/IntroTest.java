/*
 * Walks the game from a cold start to the main menu and through one match's music, checking the
 * intro, loading and sound state on the way. The three tests share the game's static state and run
 * in name order. job01 leaves the game canvas on the display with music on, job02 finds the loaded
 * menu, and job12 plays a won match from that menu and comes back to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2 and 12 after 是: the intro, the loading screen and the music cues. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest extends GameTest {

    @Test
    public void job01_coverThenMusicQuestionThenReelThenCanvas() {
        IntroCanvas intro = CMIDlet.introCanvas;
        waitFor("the intro on the display", 1000, () -> shown() == intro);
        assertTrue("the cover shows first", IntroCanvas.showingCover);
        // Checked at 1.2 s, so the cover must still be up partway through its 2 s.
        sleep(1200);
        assertTrue("the cover stays for 2 s", IntroCanvas.showingCover);
        waitFor("the music question", 3000, () -> !IntroCanvas.showingCover);

        // Only the soft keys answer: every other key is ignored.
        for (int code : new int[] {UP, DOWN, LEFT, RIGHT, -5, -20, 20, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57}) {
            // Sent straight to the intro canvas, because press() drives only the game canvas.
            intro.keyPressed(code);
            intro.keyReleased(code);
        }
        // Gives the intro time to act on any ignored key before the question is checked.
        sleep(500);
        assertTrue("still asking", IntroCanvas.showingOptions);
        assertFalse(IntroCanvas.musicOn);

        // A press with no release: the answer must be taken inside the callback, since the checks
        // follow at once.
        intro.keyPressed(LSK); // 是
        assertFalse(IntroCanvas.showingOptions);
        assertTrue(IntroCanvas.musicOn);
        assertTrue(Engine.soundOn);
        waitFor("the logo reel", 2000, () -> IntroCanvas.animStep > 3);
        assertSame("the reel plays on the intro canvas", intro, shown());

        waitFor("the end of the reel", 10000, () -> !IntroCanvas.animating);
        waitFor("the canvas to take the display", 2000, () -> shown() == canvas());
        frames(3); // its thread runs the frames
        assertNull("the intro lets its pictures go", intro.coverImage);
    }

    @Test
    public void job02_loadingThenMainMenuWithItsMusic() {
        waitFor("the canvas", 20000, () -> shown() == canvas());
        assertEquals("the loading screen", 8, Engine.screen);
        waitPage(201);
        assertNotNull("db.bin", Engine.dbData);
        assertNotNull("o.bin", Engine.strings);
        assertNotNull("the sprite sheets", SpriteSheet.sprites);
        assertNotNull(SpriteSheet.frameImages[0]);
        assertTrue("the actors", Actor.actorCount > 0);
        assertEquals("the menu starts on its first item", 0, Engine.menuSel);
        frames(2);
        assertTrue("the menu theme plays after 是", playing(Engine.music));
    }

    @Test
    public void job12_musicCuesFollowTheMatch() {
        waitPage(201);
        Player theme = Engine.music;
        startMatch(FIRE);
        assertNull("the theme stops for the match", Engine.music);
        assertEquals(Player.CLOSED, theme.getState());

        playOn();
        // A 1-0 lead with halfStage 2 makes this the end of the second half with no draw, so the
        // match ends on result page 210 rather than going to extra time.
        Engine.goalCounts[0][Engine.rankIndex] = 1;
        Engine.halfStage = 2;
        endPeriod(HALF_MS);
        waitPage(210);
        // Counted by the tone generator that countTones put in place.
        assertTrue("the match's sound effects play", tones.get() > 0);
        frames(2);
        Player win = Engine.music;
        assertTrue("the result page plays its cue", playing(win));

        press(FIRE);
        waitPage(201);
        assertTrue("the menu theme again", playing(Engine.music));
        assertNotSame(win, Engine.music);
    }
}
