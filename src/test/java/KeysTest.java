/*
 * Checks the input mapping that the other test classes rely on, with every test running in name
 * order over one shared game. Test a answers the music question by touch with 否, so the later
 * tests run with sound off. Tests b and c press keys and tap boxes on the main menu, then read how
 * far the selection moved or which page opened. Test d starts a match and times a double tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The key mapping the jobs rest on: the intro's touch boxes (and 否 keeping the game silent, job
 * 12), every raw code of the menu keys, the canvas's touch boxes, and the double tap that sprints.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest extends GameTest {
    // Touch boxes (x, y) inside each 38 x 21 box of the 240 x 320 screen.
    static final int[] LSK_BOX = {30, 280}, RSK_BOX = {200, 280}, UP_BOX = {118, 280}, DOWN_BOX = {118, 305},
            LEFT_BOX = {75, 278}, RIGHT_BOX = {160, 280}, FIVE_BOX = {160, 305}, ZERO_BOX = {200, 305};

    /**
     * Uses touch(), which holds the point over two frames and then releases it.
     */
    static void tap(int[] box) {
        touch(box[0], box[1]);
    }

    @Test
    public void a_musicQuestionByTouchIgnoresOtherBoxesAndNoStaysSilent() {
        IntroCanvas intro = CMIDlet.introCanvas;
        waitFor("the music question", 10000, () -> !IntroCanvas.showingCover);
        // Three boxes that are not soft keys, plus a point outside every box, each sent to the
        // intro canvas directly.
        for (int[] p : new int[][] {UP_BOX, FIVE_BOX, ZERO_BOX, {120, 100}}) {
            intro.pointerPressed(p[0], p[1]);
            intro.pointerReleased(p[0], p[1]);
        }
        sleep(500);
        assertTrue("still asking", IntroCanvas.showingOptions);

        intro.pointerPressed(RSK_BOX[0], RSK_BOX[1]); // 否
        assertFalse(IntroCanvas.showingOptions);
        assertFalse(Engine.soundOn);
        waitPage(201);
        frames(3);
        assertNull("no menu music after 否", Engine.music);
    }

    /** Presses code on the main menu and returns how far the selection moved. */
    static int moved(int code) {
        int before = Engine.menuSel;
        press(code);
        // Adding 5 keeps the result in 0..4 across the wrap of the five items. Going up from 0 to
        // 4 gives (4-0+5)%5 = 4, and going down from 4 to 0 gives (0-4+5)%5 = 1. So 1 means one
        // step down and 4 means one step up.
        return (Engine.menuSel - before + 5) % 5;
    }

    @Test
    public void b_everyRawCodeOfTheMenuKeysActs() {
        waitPage(201);
        for (int code : new int[] {-2, 56, 4117, -4, 54, 4116}) assertEquals("down/right " + code, 1, moved(code));
        for (int code : new int[] {-1, 50, 4115, -3, 52, 4114}) assertEquals("up/left " + code, 4, moved(code));
        for (int code : new int[] {35, 42, 48, 49, 51, 55, 57}) assertEquals("not a menu key " + code, 0, moved(code));

        while (Engine.menuSel != 0) press(DOWN);
        int[] open = {-5, -20, 20, 53, 4100, -6, -21, 4147};
        int[] back = {-7, -22, 4173};
        for (int i = 0; i < open.length; i++) {
            press(open[i]);
            assertTrue("fire/left soft " + open[i] + " opens 开始比赛", onPage(202));
            // The eight open codes cycle through the three back codes: i % 3 runs 0,1,2,0,1,2,0,1,
            // so each back code is used at least twice.
            press(back[i % back.length]);
            assertTrue("right soft " + back[i % back.length] + " goes back", onPage(201));
        }
    }

    @Test
    public void c_touchBoxesActAsTheirKeys() {
        waitPage(201);
        int sel = Engine.menuSel;
        tap(DOWN_BOX);
        assertEquals((sel + 1) % 5, Engine.menuSel);
        tap(RIGHT_BOX);
        assertEquals((sel + 2) % 5, Engine.menuSel);
        tap(UP_BOX);
        // Up and then left take back the two steps, ending on sel again.
        tap(LEFT_BOX);
        assertEquals(sel, Engine.menuSel);
        touch(120, 100); // outside every box
        assertEquals("a touch elsewhere presses no key", sel, Engine.menuSel);

        while (Engine.menuSel != 0) tap(DOWN_BOX);
        tap(FIVE_BOX);
        assertOnPage(202);
        tap(RSK_BOX);
        assertOnPage(201);
        tap(LSK_BOX);
        assertOnPage(202);
        tap(RSK_BOX);
        assertOnPage(201);
    }

    @Test
    public void d_doubleTapSprintsUntilReleased() {
        waitPage(201);
        startMatch(FIRE);
        playOn();
        waitFor("a player under the keys", 10000, () -> Player2.controlledPlayer != null);
        Player2 me = Player2.controlledPlayer;

        canvas().keyPressed(RIGHT);
        // Holds a single press for eight frames; with no earlier tap, this must walk.
        frames(8);
        assertFalse("a single press walks", me.sprinting);
        canvas().keyReleased(RIGHT);
        // Six idle frames before the double tap below, so that it starts apart from this press.
        frames(6);

        canvas().keyPressed(RIGHT);
        frames(1);
        canvas().keyReleased(RIGHT);
        // Press, release and press again, each one frame apart, inside the four frames the next
        // assertion names.
        frames(1);
        canvas().keyPressed(RIGHT);
        frames(3);
        assertTrue("a second press within 4 frames sprints", me.sprinting);
        canvas().keyReleased(RIGHT);
        frames(2);
        assertFalse("releasing the key stops the sprint", me.sprinting);
    }
}
