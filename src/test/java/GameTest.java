import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.BeforeClass;

/**
 * Boots CMIDlet in MicroEmulator's headless runner inside the test JVM, then drives the running
 * canvases through their own key and pointer callbacks and reads the state they change. MIDlet
 * state is static, so surefire gives every test class a fresh JVM (pom.xml), and the tests of a
 * class run in name order, each going on from where the one before left the game.
 */
public abstract class GameTest {
    // Raw key codes as the phone sends them (the canvas maps several codes to each key).
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, LSK = -6, RSK = -7;

    /**
     * Real milliseconds of 45 and 15 game minutes in the 5-minute match that level 1 plays (the
     * clock shows 5400 game seconds over the match's length).
     */
    static final long HALF_MS = 150000, EXTRA_MS = 50000;

    /** Tones played through MMAPI (Manager.playTone): the match's sound effects. */
    static final AtomicInteger tones = new AtomicInteger();

    @BeforeClass
    public static void boot() throws Exception {
        countTones();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "football.jad", "CMIDlet"});
        waitFor("CMIDlet to start", 10000, () -> CMIDlet.introCanvas != null);
    }

    /**
     * Puts a tone generator that counts in place of the phone's (Manager's static final pcTone),
     * once Manager's static initializer has run.
     */
    static void countTones() throws Exception {
        Object counter = new org.microemu.midp.media.audio.PCTone() {
            public void play(double note, double duration, double volume) {
                tones.incrementAndGet();
            }
        };
        Class.forName(Manager.class.getName());
        Field tone = Manager.class.getDeclaredField("pcTone");
        Class<?> u = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = u.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        u.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe,
                u.getMethod("staticFieldBase", Field.class).invoke(unsafe, tone),
                u.getMethod("staticFieldOffset", Field.class).invoke(unsafe, tone), counter);
    }

    interface Cond {
        boolean holds();
    }

    /** Polls every 10 ms; fails after ms with where the game stands. */
    static void waitFor(String what, long ms, Cond cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (" + where() + ")");
            sleep(10);
        }
    }

    static String where() {
        return "screen " + Engine.screen + ", page " + Engine.subScreen + ", match state " + Match.state + "/"
                + Match.phase + ", stage " + Engine.halfStage + ", clock " + Engine.minutesShown + ":"
                + Engine.secondsShown + ", score " + Engine.goalCounts[0][0] + "-" + Engine.goalCounts[1][0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the canvas has run n more frames (stateTicks moves on every frame). */
    static void frames(int n) {
        int last = Engine.stateTicks;
        long end = System.currentTimeMillis() + 500L * n + 2000;
        for (int seen = 0; seen < n; sleep(5)) {
            if (System.currentTimeMillis() > end) fail("the canvas stopped running (" + where() + ")");
            if (Engine.stateTicks != last) {
                last = Engine.stateTicks;
                seen++;
            }
        }
    }

    static Engine canvas() {
        return CMIDlet.engine;
    }

    /** Taps each key: held over two frames, so one frame sees the press, then released. */
    static void press(int... codes) {
        for (int code : codes) {
            canvas().keyPressed(code);
            frames(2);
            canvas().keyReleased(code);
            frames(1);
        }
    }

    /** Taps a point of the 240 x 320 touch screen. */
    static void touch(int x, int y) {
        canvas().pointerPressed(x, y);
        frames(2);
        canvas().pointerReleased(x, y);
        frames(1);
    }

    static boolean onPage(int page) {
        return Engine.screen == 2 && Engine.subScreen == page;
    }

    /** Waits for the page, then for the end of the frame that opened it. */
    static void waitPage(int page) {
        waitFor("page " + page, 10000, () -> onPage(page));
        frames(1);
    }

    static Object shown() {
        return Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    static boolean playing(Player p) {
        return p != null && p.getState() == Player.STARTED;
    }

    /** Answers the music question with its soft key (left 是, right 否) and waits for page 201. */
    static void toMainMenu(boolean music) {
        waitFor("the music question", 10000, () -> !IntroCanvas.showingCover);
        CMIDlet.introCanvas.keyPressed(music ? LSK : RSK);
        waitPage(201);
        frames(2);
    }

    /** From the main menu: 开始比赛, the first level, the first two flags; waits for the kick-off. */
    static void startMatch(int lastKey) {
        while (Engine.menuSel != 0) press(DOWN);
        press(FIRE);
        waitPage(202);
        press(FIRE);
        waitPage(206);
        press(FIRE, lastKey);
        waitFor("the kick-off", 10000, () -> Engine.screen == 4 && Match.state == 2);
    }

    /** Waits for open play; a kick-off or restart of the human side is taken with 5. */
    static void playOn() {
        waitFor("open play", 30000, () -> {
            if (Match.state != 0 && Match.phase == 3 && Match.teams[Match.kickoffSide].tactic == 0) press(FIRE);
            return Match.state == 0;
        });
    }

    /**
     * Sets the clock to the end of the period (ms of real time), waits for the period's end
     * (state 9) and lets 5 carry on.
     */
    static void endPeriod(long ms) {
        playOn();
        Engine.elapsedMs = ms;
        waitFor("the end of the period", 20000, () -> Match.state == 9);
        press(FIRE);
        waitFor("the next period or the result", 10000, () -> Match.state != 9 || Engine.screen != 4);
        frames(1);
    }

    /** Puts the ball in the goal at +x, the goal of the side that plays from the left. */
    static void ballIntoRightGoal() {
        Actor.player.posX = 540 << 8;
        Actor.player.posY = 0;
        Actor.player.posZ = 0;
    }

    static void assertOnPage(int page) {
        assertTrue("expected page " + page + " (" + where() + ")", onPage(page));
    }
}
