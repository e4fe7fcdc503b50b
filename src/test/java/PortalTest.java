
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 5, the other way out: "more games" confirmed asks the phone for the portal and exits. */
public class PortalTest extends GameTest {

    @Test
    public void job5_moreGamesConfirmedRequestsThePortalAndExits() {
        List<String> messages = new ArrayList<>();
        // The headless phone reports a platformRequest as an info message with the URL.
        Message.addListener((level, title, text, t) -> messages.add(title + " " + text));
        toMainMenu(false);
        press(DOWN, DOWN, FIRE); // 更多游戏
        assertOnPage(101);
        press(FIRE);
        assertOnPage(102);
        CMIDlet midlet = CMIDlet.instance;
        canvas().keyPressed(FIRE); // 确定
        waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        waitFor("the portal request", 3000, () -> messages.toString().contains("wap.gameportal.example"));
    }
}
