import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: the exit confirmation, back to the menu, then "more games" and exit. */
public class ExitTest extends GameTest {

    @Test
    public void job5_confirmBackThenMoreGamesAndExit() {
        toMainMenu(false);
        press(UP); // wraps to 退出游戏
        assertEquals(4, Engine.menuSel);
        press(FIRE);
        assertOnPage(101);
        press(RSK);
        assertOnPage(201);

        press(UP, UP, LSK); // 更多游戏 opens the same confirmation
        assertOnPage(101);
        press(FIRE);
        assertOnPage(102);
        CMIDlet midlet = CMIDlet.instance;
        canvas().keyPressed(RSK); // 退出
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
