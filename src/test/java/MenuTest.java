/*
 * Checks the main menu's cursor, the paged help and about texts, and the difficulty screen. The
 * @Before step brings each test to page 201 first, so the tests do not rely on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4 and 6: the main menu, help and about, the difficulty. Each starts and ends on 201. */
public class MenuTest extends GameTest {

    @Before
    public void atMainMenu() {
        // A test that stopped on the options leaves showingOptions set. The game is then taken
        // back to the main menu first.
        if (IntroCanvas.showingOptions) toMainMenu(false);
        waitPage(201);
    }

    @Test
    public void job3_mainMenuCyclesFiveItemsAndOpensOne() {
        int first = Engine.menuSel;
        for (int i = 1; i <= 5; i++) {
            press(DOWN);
            // The cursor wraps modulo 5. Starting on 3, five downs give 4, 0, 1, 2, 3, and up then
            // gives 2, which is (3 + 4) % 5.
            assertEquals((first + i) % 5, Engine.menuSel);
        }
        press(UP);
        assertEquals((first + 4) % 5, Engine.menuSel);
        press(RIGHT, LEFT);
        assertEquals((first + 4) % 5, Engine.menuSel);

        while (Engine.menuSel != 1) press(DOWN);
        press(LSK);
        assertOnPage(203); // 帮助信息
        press(RSK);
        assertOnPage(201);
        assertEquals("the menu comes back on the item it opened", 1, Engine.menuSel);
        press(DOWN, DOWN, FIRE);
        assertOnPage(301); // 关于信息
        press(RSK);
        assertOnPage(201);
    }

    /** Opens the text page of item, pages it with up and down and leaves with right soft. */
    static void readTextPage(int item, int page, String text) {
        while (Engine.menuSel != item) press(DOWN);
        press(FIRE);
        assertOnPage(page);
        assertTrue(Engine.listCount > 1);
        // The first wrapped line must be a prefix of the whole text.
        assertTrue("the page shows the text wrapped", text.startsWith(Engine.listLines[0]));
        // Example: screenH 320 and fontHeight 14 give 300 / 24 = 12 lines a page. With 30 lines,
        // last = 29 / 12 = 2.
        int perPage = (Engine.screenH - 20) / (10 + Engine.fontHeight);
        int last = (Engine.listCount - 1) / perPage;
        press(DOWN);
        // Down moves to page 1 only when there is more than one page. Otherwise it stays on 0.
        assertEquals(last > 0 ? 1 : 0, Engine.listPage);
        press(UP);
        assertEquals(0, Engine.listPage);
        press(UP);
        assertEquals("up from the first page wraps to the last", last, Engine.listPage);
        press(RSK);
        assertOnPage(201);
    }

    @Test
    public void job4_helpAndAboutArePagedAndRightSoftGoesBack() {
        readTextPage(1, 203, Engine.rulesText);
        readTextPage(3, 301, Engine.aboutText);
    }

    @Test
    public void job6_difficultyCyclesThreeLevelsAnd5GoesToTeams() {
        while (Engine.menuSel != 0) press(DOWN);
        press(FIRE);
        assertOnPage(202);
        assertEquals(0, Engine.difficulty);
        for (int level : new int[] {1, 2, 0}) {
            press(RIGHT);
            assertEquals(level, Engine.difficulty);
        }
        press(LEFT);
        assertEquals(2, Engine.difficulty);
        press(RSK);
        assertOnPage(201);
        assertEquals("the main menu forgets the level", 0, Engine.difficulty);

        // The cursor is still on item 0, so FIRE reopens the difficulty screen. Left wraps from 0
        // to 2, and FIRE goes on to team selection.
        press(FIRE, LEFT, FIRE);
        assertOnPage(206);
        assertEquals("the level stays for the match", 2, Engine.difficulty);
        assertEquals("team selection starts on the first flag", 0, Engine.pickFlag);
        assertEquals(0, Engine.pickStep);
        press(RSK);
        assertOnPage(202);
        press(RSK);
        assertOnPage(201);
    }
}
