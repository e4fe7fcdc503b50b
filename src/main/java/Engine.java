/*
 * Runs the whole game on one full-screen MIDP canvas. run repaints every 90 ms, and each paint
 * reads this frame's key edges, then dispatches on screen: 100 the intro, 8 staged loading of
 * rs.bin and db.bin, 10 one-time setup from o.bin, 2 the menu pages chosen by subScreen, 3 match
 * set-up and 4 the match itself. Most state is static and shared with Match, Player2, Actor and
 * SpriteSheet; a match frame runs updateTimer, updateMatch and updateCamera before drawing the
 * pitch, actors and HUD. Key and touch events only set bit masks, which updateKeys turns into
 * per-frame presses at the start of paint and clearKeys settles at its end. Tournament groups and
 * knockout ties live in cards and bracket and are saved to a record store, team and squad data
 * come from db.bin, and the tail holds fixed-point geometry helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable {
    /**
     * Output registers of worldToScreen and screenToWorld. Callers read them right after the call,
     * before another conversion overwrites them.
     */
    public static int isoX;
    public static int isoY;
    /**
     * Cleared only by the quit choice on page 216. run then leaves its loop and destroys the app.
     */
    private static boolean running = true;
    /**
     * Advanced once per match frame (screen 4) and nowhere else. Key timestamps in keyDownTimes
     * and the double-tap test therefore count match frames, not paints.
     */
    public static long frameCounter = 0L;
    /**
     * Top-level mode that paint dispatches on: 100 intro, 8 loading, 10 setup, 2 menu pages, 3
     * match set-up, 4 match. It starts at 8, so the intro runs only when the constructor picks
     * 100.
     */
    public static int screen = 8;
    /**
     * Paints since the last switchScreen. paint adds one at the end of every frame except on
     * screen 100, so each loading step keyed to ticks 2, 4, 6 and 40 runs once.
     */
    public static int stateTicks;
    /**
     * Height captured when switchScreen enters screen 9.
     */
    private static int savedHeight;
    /**
     * The Graphics of the paint in progress. It is stored first thing in paint so the static
     * drawing helpers can use it, and it is only meaningful during paint.
     */
    private static Graphics graphics;
    public static DataInputStream dataStream;
    /**
     * String table read once from o.bin by loadResources. The menus index it directly, for example
     * titles, labels and the credits from 76 and 85.
     */
    public static String[] strings;
    /**
     * Offset table of rs.bin, rebuilt every loading frame and cleared at tick 4. Block i spans
     * offsets[i] to offsets[i+1].
     */
    public static int[] offsets;
    /**
     * Frames since the last goToScreen. goToScreen zeroes it and drawSubScreen adds one after
     * every page frame, so a page sees tick 1 on its first own frame; pages 207 and 210 use that
     * to start music once.
     */
    private static int tick;
    /**
     * Main menu row remembered when a choice is confirmed, and restored by goToScreen(201).
     */
    private static int lastMenuSel = 0;
    /**
     * Highlighted row of the current page, wrapped by navigateFourWay and navigateVertical. On
     * page 214 it is the first visible result row.
     */
    public static int menuSel = 0;
    /**
     * True while the menus were opened from a running match. Back and quit then lead to the
     * in-match menu 217, and nextHalf leaves the clock alone.
     */
    public static boolean fromMatch = false;
    /**
     * Page code 201, the main menu, used as the first subScreen.
     */
    public static int baseY;
    /**
     * Page that drawSubScreen draws while screen is 2; set only through goToScreen.
     */
    public static int subScreen;
    /**
     * 0 for a single match, which the main menu chooses; 1 selects the tournament paths (groups,
     * bracket, saves).
     */
    public static int tournamentMode;
    public static boolean isNewGame;
    private static boolean shootoutOnly;
    private static boolean noSave;
    /**
     * Match length setting. minutes = 3 + 2*level below 3, and 5*level - 5 from 3 up, so level 1
     * gives 5 minutes and level 4 gives 15.
     */
    public static int level = 1;
    /**
     * Team-pick stage on page 206: 0 while choosing the player's team, 1 while choosing the
     * computer's, 2 once both are fixed and the match starts.
     */
    public static int pickStep;
    /**
     * Team index 0..31 under the pick cursor. It also names the flag image "flage<index>.png".
     */
    public static int pickFlag;
    /**
     * Team indices of the player's side (0) and the computer's side (1), used for flags, loadTeam
     * and the bracket.
     */
    public static int homeFlag;
    public static int awayFlag = 1;
    /**
     * Kit choice on page 208. selIdx 0..3 splits into selRow = selIdx/2 for the home kit and
     * selCol = selIdx%2 for the away kit.
     */
    public static int selRow;
    public static int selCol;
    public static int selIdx;
    /**
     * Tournament round: 0..2 are group rounds, 3 and up knockout rounds. Page 206 turns -1 into 0
     * and saves.
     */
    public static int round;
    /**
     * Number of entries the results page 214 lists and the knockout step walks over.
     */
    public static int rowCount;
    /**
     * Tournament table indexed [row][game][home team, away team, home goals, away goals]. In the
     * group stage the row is the group and games 0..5 are its fixtures, two per round. In the
     * knockout stage, row round-3 holds that round's ties.
     */
    public static byte[][][] bracket = new byte[8][8][4];
    /**
     * Group shown on the standings page 211, cycled by left and right. groupIndex below is the
     * group of homeFlag.
     */
    public static int groupIdx;
    /**
     * Set when the player's team is out of the tournament. Page 207 then offers only the way back
     * to the main menu.
     */
    public static boolean eliminated;
    /**
     * Player2 built by switchScreen(2) to preview the kits on page 208, and dropped when the match
     * starts.
     */
    private static Player2 kitPreview;
    /**
     * Y of the first credits row, moved up one pixel per frame by drawScrollingCredits.
     */
    private static int creditsY;
    private static final String version;
    public static int headerH = 24;
    public static int footerH = 12;
    /**
     * Group of homeFlag, found by goToScreen from its slot in cards (slot / 4).
     */
    private static int groupIndex;
    /**
     * Tournament draw. Slot n holds a team index, in group n/4 at position n%4. Page 202 fills it
     * with 0..31 in order, so team t sits in group t/4.
     */
    private static byte[] cards = new byte[32];
    /**
     * Match stage: 1 and 2 the halves, 3 and 4 the extra-time halves, 99 the penalty shoot-out.
     * nextHalf moves it on by one.
     */
    public static int halfStage;
    /**
     * Real milliseconds of open play in the current stage, summed by updateTimer.
     */
    public static long elapsedMs;
    private static long lastTick;
    /**
     * Match clock shown in the HUD, computed by updateTimer. limitMinutes is the stage length on
     * that clock (45 or 15).
     */
    public static int minutesShown;
    public static int secondsShown;
    public static int limitMinutes;
    /**
     * Holds the clock at the stage limit until the ball is somewhere the stage may end.
     */
    private static boolean timerPaused;
    /**
     * Largest camX and camY, set by loadResources. With the 1392x504 pitch they are (1392<<3) -
     * 240 - 1 = 10895 and (504<<3) - 320 - 1 = 3711.
     */
    private static int maxX;
    private static int maxY;
    /**
     * Top-left of the view in projected pixels; every drawn item subtracts it.
     */
    public static int camX;
    public static int camY;
    /**
     * Last per-frame step of the smooth follow, used to halt one frame before the camera reverses.
     */
    private static int velX;
    private static int velY;
    /**
     * 0 follows the ball or its owner by itself, 1 follows cameraTarget, 2 glides to a point given
     * to moveCamera.
     */
    private static int cameraMode;
    private static boolean cameraForce;
    private static Actor cameraTarget;
    private static boolean cameraFollow;
    /**
     * Glide state of mode 2: target top-left, 8.8 fixed-point step per frame, frames done, and
     * start point. Modes 0 and 1 reuse the target and step fields for the follow target and its
     * cap.
     */
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int stepCount;
    private static int startX;
    private static int startY;
    /**
     * True once a mode-2 glide has rested on its target for a frame.
     */
    public static boolean cameraArrived;
    /**
     * Overwritten by loadResources before any match.
     */
    private static int pitchW = 100;
    private static int pitchH = 50;
    /**
     * Pitch drawing data from o.bin. It holds 17 line segments of four values (0..67), seven arcs
     * of six drawArc values (68..109) and three filled rectangles of four values (110..121): 68 +
     * 42 + 12 = 122.
     */
    private static final int[] pitchLines = new int[122];
    /**
     * Frames since the ball's animation last advanced.
     */
    private static int ballFrameTicks;
    private static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Set by switchScreen(4) and cleared on the next match frame.
     */
    public static boolean halfTime;
    public static boolean fullTime;
    /**
     * Cursor x on the radar track 83..124 and its sweep direction. showRadar is recomputed every
     * frame by drawPowerBar.
     */
    public static int radarX = 0;
    public static boolean radarDir = true;
    public static boolean showRadar = false;
    /**
     * For each key bit index 0..13 (log2 of the mask), the frameCounter value of the latest press
     * and of the one before, for keyDoubleTapped.
     */
    private static long[] keyDownTimes = new long[14];
    private static long[] keyDownPrev = new long[14];
    /**
     * Key state as bit masks from keyToCode. keysHeld is changed by key and touch events.
     * keysPressed holds the keys that became held since the previous frame, keysPrevHeld the held
     * set at the previous frame start, and keysReleased the releases deferred to the end of the
     * frame.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysPrevHeld = 0;
    private static int keysReleased = 0;
    /**
     * Keys held at the previous frame start and not at this one, for isKeyReleased.
     */
    private static int keysLifted = 0;
    private static boolean checkingAll;
    /**
     * Limits which teams tick and think in updateMatch. Value 2 also stops the clock.
     */
    public static int matchMode;
    private static Random random = new Random();
    public static int speedScale = 268;
    /**
     * The first 5044 bytes of db.bin. Team records of 16 bytes start at offset 32, five-byte
     * player records at 544, and name bytes at 2304.
     */
    public static byte[] dbData;
    /**
     * Three-character team codes per side, drawn above the kit previews on page 208.
     */
    private static String[] smallLabels = new String[32];
    public static String[] teamNames = new String[2];
    public static String[][] playerNames = new String[2][11];
    public static String[] roleFrame = new String[11];
    /**
     * Per side, two ratings of 0..3 from the top two bit pairs of the team record, shown as bars
     * on page 206.
     */
    public static byte[][] teamRatings = new byte[2][2];
    /**
     * Per side, 11 players of 6 bytes each: four inverted skill values, a random 0..4, and the
     * palette index that loadTeam writes into byte 5. Side s, player p starts at s*66 + p*6.
     */
    public static byte[] squadData = new byte[132];
    /**
     * Sound switch toggled on page 204. playMusic and playSound do nothing while it is false.
     */
    public static boolean soundOn;
    // The music or jingle that plays, null when none (playMusic, stopMusic).
    public static Player music;
    /**
     * Ranges 0..2; cycled on page 202 and reset to 0 by the main menu.
     */
    public static int difficulty;
    private static final byte[] durations = {3, 5, 7, 10, 20};
    /**
     * Real time mapped onto the 90 clock minutes; 300000 ms is 5 minutes.
     */
    private static int matchDurationMs = 300000;
    /**
     * When playExtraTime is false, a level score ends the match after the second half; when
     * playShootout is false, a level score ends it after extra time.
     */
    private static boolean playExtraTime = true;
    private static boolean playShootout = true;
    public static final byte[] spriteData = new byte[693];
    private static boolean pausedThread;
    public static int screenW;
    public static int screenH;
    /**
     * Frames drawn by drawIntro, which shows each image for 15 of them.
     */
    public int introTicks;
    public Image coverImage;
    public Image splash1;
    public Image splash2;
    public Image splash3;
    public Image logoImage;
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Width of one CJK glyph, used to centre the dash between scores and to place text on page
     * 206.
     */
    public static int cjkWidth = font.stringWidth("她");
    public static int fontHeight = font.getHeight();
    /**
     * True during match frames and false on the main menu. drawListPage uses it to return to the
     * in-match menu or to the main menu.
     */
    public static boolean fromGameMatch;
    /**
     * Size of the rating bars on page 206, set per screen width each frame.
     */
    public static int bubbleW = 30;
    public static int bubbleH = 4;
    public static int[][] pitchRects = {{-224, 304, 617, 25}, {-224, 304, 304, 480}, {-106, 343, 41, 296},
            {-35, 367, 16, 352}, {109, 415, 157, 400}, {181, 439, 328, 392}, {38, 295, 328, 392}, {13, 351, 157, 400},
            {301, 479, 1143, 201}, {615, 24, 1143, 201}, {196, 164, 723, 340}, {592, 112, 737, 66},
            {592, 112, 882, 209}, {879, 208, 1024, 162}, {763, 104, 809, 90}, {763, 104, 907, 153},
            {904, 152, 952, 138}};
    /**
     * Raw code of the last key or touch event. keyCodeMask maps this value, so it must be set
     * before the mask is read.
     */
    public static int lastKey;
    /**
     * Wrapped rows of the help or about text. wrapText fills listCount of them, and drawListPage
     * shows page listPage.
     */
    public static String[] listLines;
    public static int listCount;
    public static int listPage;
    /**
     * Text for the help and about pages. '^' (character 94) marks a row break for wrapText.
     */
    public static String rulesText;
    public static String aboutText;
    /**
     * Height of the stripes on the standings page.
     */
    public static int lineGap;
    public static Image coverBg;
    public static Image buttonImage;
    public static Image buttonAltImage;
    /**
     * Button layout: the width used to centre buttons, and the vertical gap between menu rows.
     */
    public static int buttonWidth;
    public static int itemGap;
    public static Image homeFlagImg;
    public static Image awayFlagImg;
    public static Image menuBg;
    public static Image lastImage;
    /**
     * Display names indexed by team index 0..31; loadTeam uses them as team names.
     */
    public static String[] countryNames;
    /**
     * Per side, the match counts: column rankIndex holds the goals (Actor adds one on a goal, and
     * Match adds the shoot-out tallies), the stat columns what addStat counts.
     */
    public static int[][] goalCounts = new int[2][9];
    public static final int rankIndex = 0;
    public static final int statPasses = 1;
    public static final int statPassesCompleted = 2;
    public static final int statShots = 3;
    public static final int statShotsOnTarget = 4;
    public static final int statTackles = 5;
    public static final int statTackleAttempts = 6;
    public static final int statFouls = 7;
    public static final int statOffsides = 8;
    /**
     * Fourteen 67-byte formation records, one per slot, that Match.loadTeam reads; leftSetting and
     * rightSetting are the slots of side 0 and side 1, and dialogNames their display names.
     */
    public static byte[] formData = new byte[14 * 67];
    public static int leftSetting;
    public static int rightSetting;
    public static String[] dialogNames = new String[2];
    /**
     * Added to every actor's y. The canvas draws actors at their projected position, as it draws
     * the pitch lines, so it stays 0.
     */
    public static int offsetY;
    /**
     * Left end of the radar track that radarX sweeps (83..124, see drawPowerBar).
     */
    public static final int sweepStart = 83;
    /**
     * Values that Match, Player2, Actor and IntroCanvas set or read; the canvas itself shows
     * nothing from them.
     */
    public static boolean quickTurn;
    public static boolean refreshSprites;
    public static int noBackPass;
    public static int foulCount;
    public static int commentaryCue;
    public static boolean hintVisible;
    public static int lastPlayer;
    public static int nextScreen;
    public static int celebrationX;
    public static int celebrationY;
    public static int kickSetting;
    public static int headerSetting;
    public static int trailSetting;
    public static boolean flashing;
    public static long flashUntil;
    public static boolean portrait;

    static {
        // The first menu page shown after loading is the main menu.
        baseY = 201;
        subScreen = baseY;
        // Requires CMIDlet.instance to be set before this class initialises.
        version = CMIDlet.instance.getAppProperty("MIDlet-Version");
        // Capacity of listLines, so a text must wrap to at most 600 rows.
        listLines = new String[600];
        listCount = 0;
        listPage = 0;
        rulesText = "比赛规则^比赛分上下半场，全场结束比分超出的一方获胜，如果平分进入加时赛。加时赛后仍平分则进入点球大战。^^操作说明^2,8方向键:上下选择^4,6方向键:左右选择^5键:确定/跑^#键：长传^0键：射门/铲球^";
        aboutText = "星辰软件为劲爆足球的软件著作权人。星辰软件授权蓝海互娱在中国大陆从事游戏的商业运营。蓝海互娱同时负责处理游戏运营的相关客服及技术支持。^运营商：^蓝海互娱集团^简称：^蓝海互娱^客服邮箱：^service@bluesea.example^客服电话：^000-00000000^";
        lineGap = 24;
        buttonWidth = 128;
        itemGap = 25;
        countryNames = new String[]{"中国", "巴勒斯坦", "卡塔尔", "印度", "日本", "韩国", "朝鲜", "马来西亚", "东帝汶", "哈萨克斯坦",
                "孟加拉国", "土库曼斯坦", "吉尔吉斯斯坦", "土耳其", "塔吉克斯坦", "巴基斯坦", "巴林", "文莱", "斯里兰卡", "新加坡",
                "柬埔寨", "格鲁吉亚", "沙特阿拉伯", "泰国", "科威特", "缅甸", "老挝", "菲律宾", "蒙古", "越南",
                "阿富汗", "阿曼"};
    }

    /**
     * The logical size is fixed at 240x320 whatever the device reports. Every layout number and
     * touch box assumes it.
     */
    public Engine() {
        screenW = 240;
        screenH = 320;
        if (screenW == 128) {
            screen = 100;
        }
        setFullScreenMode(true);
    }

    // 场地坐标换算为等距屏幕坐标，结果存入 isoX / isoY
    public static void worldToScreen(int worldX, int worldY, int height) {
        // Maps a world point to projected pixels with origin (693, 252). World x 65536 moves the
        // point 203 px right and 67 px up, world y 65536 moves it 200 px right and 67 px down, and
        // height 256 raises it one pixel. Example: (65536, 0, 0) gives isoX 896, isoY 185.
        isoX = 693 + ((worldY * 200 >> 8) + (worldX * 203 >> 8) >> 8);
        isoY = 252 + ((worldY * 67 >> 8) + (worldX * -67 >> 8) - height >> 8);
    }

    // 等距屏幕坐标换算回场地坐标
    public static void screenToWorld(int screenX, int screenY) {
        // Inverts the linear part of worldToScreen. The matrix {203, 200; -67, 67} has
        // determinant 203*67 + 200*67 = 27001, hence the divisor. Height is taken as zero, and the
        // result is scaled only by << 8.
        isoX = ((screenY - 252) * 200 - (screenX - 693) * 67 << 8) / -27001;
        // Example: screen (896, 185), the image of world (65536, 0), gives isoX 256 and isoY 0.
        isoY = ((screenX - 693) * -67 - (screenY - 252) * 203 << 8) / -27001;
    }

    /**
     * Fixed 90 ms frame loop. repaint plus serviceRepaints runs paint synchronously, then the
     * thread yields until the slot ends; a frame longer than 90 ms starts the next one at once. An
     * exception costs only that frame. Once running is cleared the app is destroyed and
     * CMIDlet.instance set to null.
     */
    public final void run() {
        while (running) {
            try {
                // While pausedThread is set the loop only yields and paints nothing.
                if (pausedThread) {
                    // 线程暂停时，不执行任何逻辑，只让出 CPU
                    Thread.yield();
                    continue;
                }
                // The slot end is taken before painting, so paint time counts inside the 90 ms.
                long frameEnd = System.currentTimeMillis() + 90L;
                repaint();
                serviceRepaints();
                // 固定帧间隔 90ms
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() < frameEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only after running is cleared.
        CMIDlet.instance.destroyApp(true);
        CMIDlet.instance = null;
    }

    public static void switchScreen(int newScreen) {
        // Sets the top-level screen and restarts stateTicks, which the loading steps and
        // updateTimer count from. Screen 2 makes a new Player2 for the kit previews; screen 4 drops
        // the menu image and that unit.
        try {
            screen = newScreen;
            stateTicks = 0;
            if (newScreen == 2) {
                kitPreview = new Player2();
                kitPreview.sprite = SpriteSheet.sprites[0];
                return;
            }
            if (newScreen == 4) {
                menuBg = null;
                kitPreview = null;
                halfTime = true;
                fullTime = true;
                return;
            }
            if (newScreen == 9) {
                savedHeight = screenH;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows four images for 15 frames each, about 1.35 s at 90 ms per frame: the cover with a logo
     * on black, then three splash images, the first on black and the next two on white. Each image
     * loads on the first frame of its slot, and the previous one is dropped. At frame 60 the intro
     * hands over to loading (screen 8).
     */
    public void drawIntro(Graphics g) {
        this.introTicks++;
        if (this.introTicks < 15) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            if (this.coverImage == null) {
                this.coverImage = loadImage("cover.png");
                // The cover is passed to ImageScaler.scaleImage with 80 and 60.
                this.coverImage = ImageScaler.scaleImage(this.coverImage, 80, 60);
                this.logoImage = loadImage("logo2.png");
            }

            g.drawImage(this.coverImage, screenW / 2 - this.coverImage.getWidth() / 2, 5, 0);
            g.drawImage(this.logoImage, screenW / 2 - this.logoImage.getWidth() / 2, screenH - this.logoImage.getHeight() - 5, 0);
        } else if (this.introTicks >= 15 && this.introTicks < 30) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            if (this.splash1 == null) {
                this.coverImage = null;
                this.splash1 = loadImage("128_0.png");
            }

            g.drawImage(this.splash1, screenW / 2 - this.splash1.getWidth() / 2, screenH / 2 - this.splash1.getHeight() / 2, 0);
        } else if (this.introTicks >= 30 && this.introTicks < 45) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenW, screenH);
            if (this.splash2 == null) {
                this.splash1 = null;
                this.splash2 = loadImage("128_1.png");
            }

            g.drawImage(this.splash2, screenW / 2 - this.splash2.getWidth() / 2, screenH / 2 - this.splash2.getHeight() / 2, 0);
        } else if (this.introTicks >= 45 && this.introTicks < 60) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenW, screenH);
            if (this.splash3 == null) {
                this.splash2 = null;
                this.splash3 = loadImage("128_2.png");
            }

            g.drawImage(this.splash3, screenW / 2 - this.splash3.getWidth() / 2, screenH / 2 - this.splash3.getHeight() / 2, 0);
        } else if (this.introTicks == 60) {
            this.splash3 = null;
            screen = 8;
        }

    }

    public final void paint(Graphics g) {
        // graphics is stored before anything else because every static helper draws through it.
        graphics = g;
        // Key edges are derived once, before dispatch, so every isKeyPressed in this frame sees
        // the same presses.
        updateKeys();
        switch (screen) {
            case 2:
                drawSubScreen();
                break;
            case 3:
                // A single set-up frame: the match is reset and music stopped, and the next frame
                // already runs the match.
                resetMatch();
                stopMusic();
                switchScreen(4);
                break;
            case 4:
                fromGameMatch = true;
                // Order matters. The clock and the match update first, then the camera follows the
                // new positions, and drawing uses that camera.
                updateTimer();
                updateMatch();
                updateCamera(false);
                drawPitchLines();
                // drawPitchLines clipped away the top 14 rows, so the full screen is restored
                // before markers and actors.
                g.setClip(0, 0, screenW, screenH);
                drawSubstitution();
                drawActors();
                // The selection overlay and ball marker are drawn in states 0..2, whenever phase
                // is not 3, or once Match.phaseTicks reaches 10010.
                if (Match.state == 0 || Match.state == 1 || Match.state == 2 || Match.phase != 3 || Match.phaseTicks >= 10010) {
                    Actor.ballA.steer(g, camX, camY, Player2.controlledPlayer);
                    if (Player2.ballOwner != null && Player2.ballOwner.team.tactic == 1) {
                        Actor.ballB.steer(g, camX, camY, Player2.ballOwner);
                    }
                }
                resetClip();
                drawHud();
                if (halfTime) {
                    halfTime = false;
                }

                if (fullTime) {
                    fullTime = false;
                }
                drawPowerBar();
                drawMenuButton(graphics);
                // 8192 is the right soft key (see keyToCode); it pauses into the in-match menu
                // 217.
                if (isKeyPressed(8192)) {
                    switchScreen(2);
                    goToScreen(217);
                    fromMatch = true;
                }

                // Only match frames advance frameCounter.
                ++frameCounter;
                break;
            case 8:
                try {
                    // Loading is spread over frames by stateTicks. Every frame reopens rs.bin, reads
                    // its offset table and first block, and closes it; the extra blocks load at
                    // tick 2, squads at 4, db.bin at 6, and tick 40 moves to screen 10. The stream
                    // only reads forward, so the tick-2 blocks must follow the first block in the
                    // file.
                    dataStream = new DataInputStream("/rs.bin".getClass().getResourceAsStream("/rs.bin"));
                    // The header is a little-endian int count followed by that many little-endian
                    // offsets.
                    byte[] header = new byte[4];
                    dataStream.readFully(header);
                    int count = readInt(header, 0);
                    offsets = new int[count];
                    for (int i = 0; i < count; i++) {
                        dataStream.readFully(header);
                        offsets[i] = readInt(header, 0);
                    }

                    // Block 0 is read into data only to move the stream past it.
                    byte[] data = new byte[offsets[1] - offsets[0]];
                    dataStream.readFully(data);

                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);
                    g.setColor(16777215);
                    g.drawString("资源加载中..", screenW / 2, screenH / 2, 17);
                    // Tick 2 turns blocks 1 and 2 into the two frame images and reads past blocks
                    // 3 and 4. spriteBuffer holds 1000 bytes, so each of these blocks must fit in
                    // it.
                    if (stateTicks == 2) {
                        byte[] spriteBuffer = new byte[1000];
                        int each = offsets[2] - offsets[1];
                        dataStream.readFully(spriteBuffer, 0, each);
                        SpriteSheet.frameImages[0] = Image.createImage(spriteBuffer, 0, each);
                        each = offsets[3] - offsets[2];
                        dataStream.readFully(spriteBuffer, 0, each);
                        SpriteSheet.frameImages[1] = Image.createImage(spriteBuffer, 0, each);
                        each = offsets[4] - offsets[3];
                        dataStream.readFully(spriteBuffer, 0, each);
                        each = offsets[5] - offsets[4];
                        dataStream.readFully(spriteBuffer, 0, each);
                        System.gc();
                    }
                    // Tick 4 reads the formations on this frame's stream, which stands right after
                    // block 0, then releases the offset table.
                    if (stateTicks == 4) {
                        loadFormations();
                        offsets = null;
                        dataStream.close();
                        dataStream = null;
                        System.gc();
                    }
                    if (dataStream != null) dataStream.close();
                    // Tick 6 reads exactly 5044 bytes of db.bin; a shorter file throws.
                    if (stateTicks == 6) {
                        dataStream = new DataInputStream("/db.bin".getClass().getResourceAsStream("/db.bin"));
                        dbData = new byte[5044];
                        dataStream.readFully(dbData);
                        dataStream.close();
                    }

                    // Ticks 7 to 39 only redraw the loading message.
                    if (stateTicks >= 40) {
                        switchScreen(10);
                        System.gc();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 10:
                if (strings == null) {
                    loadResources();
                    // Appends the app version to string 77, the second row of the credits on page
                    // 205.
                    strings[77] = strings[77] + " " + version;
                }

                // soundOn holds the intro's music choice. subScreen already holds 201 from
                // the static block, so screen 2 opens the main menu.
                navigateVertical(2);
                switchScreen(2);
                menuSel = 0;
                if (soundOn) {
                    playMusic(8);
                }
                break;
            case 100:
                drawIntro(g);
                break;
            default:
                break;
        }

        if (screen != 100) {
            ++stateTicks;
            clearKeys();
        }
    }

    private static void drawSubstitution() {
        // In state 8, phase 3, with side 1 active, draws the marker 7680 units from home player 0
        // in Match.cornerSide's direction. Match.cornerSide 0 draws nothing.
        try {
            if (Match.state == 8 && Match.phase == 3 && Match.kickoffSide == 1) {
                Player2 kicker = Match.homeTeam.players[0];
                int kickY = kicker.posY;
                if (Match.cornerSide == -1) {
                    kickY -= 7680;
                } else if (Match.cornerSide == 1) {
                    kickY += 7680;
                }

                if (kickY != kicker.posY) {
                    worldToScreen(kicker.posX, kickY, 0);
                    // Animation 6 when the marker point lies on the positive y side, 5 otherwise.
                    Actor.ballB.setAnimation(kickY > 0 ? 6 : 5, true);
                    Actor.ballB.screenX = isoX;
                    Actor.ballB.screenY = isoY;
                    // For a kicker at positive x, the marker is lifted 2 px with animation 5 or
                    // lowered 1 px with animation 6.
                    if (kicker.posX > 0) {
                        if (Actor.ballB.animation == 5) {
                            --Actor.ballB.screenY;
                            --Actor.ballB.screenY;
                        } else {
                            ++Actor.ballB.screenY;
                        }
                    }

                    // visible is set only for this draw and reset right after it.
                    Actor.ballB.visible = true;
                    Actor.ballB.draw(graphics, camX, camY);
                    Actor.ballB.visible = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads o.bin in file order, which must match: a skipped table of 4-byte entries (its count as
     * an unsigned short), the string count and UTF strings, 12 skipped bytes, another skipped
     * table, the actor data, the sprite sheets and finally 122 shorts for pitchLines. Any
     * exception is printed, and the sections after it stay unread.
     */
    private static void loadResources() {
        try {
            DataInputStream stream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));
            stream.skipBytes(stream.readUnsignedShort() * 4);
            strings = new String[stream.readUnsignedShort()];

            for (int n = 0; n < strings.length; ++n) {
                strings[n] = stream.readUTF();
                System.out.println("~~~~str[" + n + "]" + strings[n]);
            }

            stream.skip(12L);
            pitchW = 1392;
            pitchH = 504;
            // Each limit is the pitch size times 8 minus the screen size, so a clamped camera
            // keeps the view inside the pitch image.
            Engine.maxX = (pitchW << 3) - screenW - 1;
            Engine.maxY = (pitchH << 3) - screenH - 1;
            stream.skipBytes(stream.readUnsignedShort() * 4);
            // Actor.load must come before loadSpriteSheets, which binds sheets to the loaded
            // actors.
            Actor.load(stream);
            loadSpriteSheets(stream);

            for (int i = 0; i < pitchLines.length; i++) {
                pitchLines[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void loadSpriteSheets(DataInputStream stream) throws Exception {
        // Each sprite sheet follows a skipped 2-byte prefix. Each actor is then bound to sheet
        // number actor.type, so the sheet count must exceed every type value in use, and this must
        // run after Actor.load.
        int n = stream.readUnsignedShort();
        SpriteSheet.sprites = new SpriteSheet[n];

        for (int i = 0; i < n; ++i) {
            stream.skipBytes(2);
            SpriteSheet.sprites[i] = new SpriteSheet();
            SpriteSheet.sprites[i].readSprite(stream);
        }

        for (int i = 0; i < Actor.actorCount; i++) {
            Actor.actors[i].sprite = SpriteSheet.sprites[Actor.actors[i].type];
            Actor.actors[i].setAnimation(Actor.actors[i].animation, true);
        }

    }

    /**
     * Opens menu page target. It sets subScreen, zeroes tick and puts the highlight on row 0 (row
     * 1 on the quit page 216), refreshes groupIndex in tournaments, then does the page's own
     * set-up. It is called mid-frame by the page being left, and the new page draws from the next
     * frame.
     */
    public static void goToScreen(int target) {
        System.out.println("sssss" + target);

        try {
            if (target == 203) {
                // The help and about pages wrap their text to 220 px (screenW - 20), with '^' as
                // the break.
                wrapText(rulesText, screenW - 20, 94);
            }
            if (target == 301) {
                wrapText(aboutText, screenW - 20, 94);
            }
            subScreen = target;
            tick = 0;

            menuSel = target == 216 ? 1 : 0;

            if (tournamentMode == 1) {
                // groupIndex keeps its old value if homeFlag is not in cards.
                for (int n = 0; n < cards.length; ++n) {
                    if (homeFlag == cards[n]) {
                        groupIndex = n / 4;
                        break;
                    }
                }

                groupIdx = groupIndex;
            }
            if (target == 217) {
                fromMatch = true;
                return;
            }
            if (target == 201) {
                // The main menu gets back its last row, and the single-match options go back to
                // their defaults.
                menuSel = lastMenuSel;
                isNewGame = false;
                shootoutOnly = false;
                level = 1;
                difficulty = 0;
                playExtraTime = true;
                playShootout = true;
                noSave = false;
                return;
            }
            if (target == 206) {
                pickStep = 0;
                return;
            }
            if (target == 208) {
                selCol = 0;
                selRow = 0;
                selIdx = 0;
                // Both teams load with kit 0, matching selRow = selCol = 0.
                loadTeam(0, homeFlag, selRow);
                loadTeam(1, awayFlag, selCol);
                return;
            }
            if (target == 205 || target == 215) {
                // The credits start low on the screen at 228 (screenW - footerH) and scroll up.
                creditsY = screenW - footerH;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps one step past either end: wrapIndex(-1, 5) is 4 and wrapIndex(5, 5) is 0. Values below
     * -size stay negative.
     */
    private static int wrapIndex(int value, int size) {
        return (value + size) % size;
    }

    /**
     * Left (64) or up (1) moves back, and right (4) or down (16) moves forward, wrapping over
     * count rows. Back wins when both are pressed.
     */
    private static void navigateFourWay(int count) {
        if (!isKeyPressed(64) && !isKeyPressed(1)) {
            if (isKeyPressed(4) || isKeyPressed(16)) {
                menuSel = wrapIndex(++menuSel, count);
            }

        } else {
            menuSel = wrapIndex(--menuSel, count);
        }
    }

    /**
     * Only down (16) and up (1) move, so left and right stay free for the page's own use, as on
     * page 204.
     */
    private static void navigateVertical(int count) {
        if (isKeyPressed(16)) {
            menuSel = wrapIndex(++menuSel, count);
        } else if (isKeyPressed(1)) {
            menuSel = wrapIndex(--menuSel, count);
        }

    }

    public static int pickByDifficulty(int first, int second, int third) {
        // difficulty 0 picks first, 2 picks third, and any other value picks second.
        return difficulty == 0 ? first : (difficulty == 2 ? third : second);
    }

    public static void fillBox(Graphics g, int x, int y, int width, int height) {
        // Fills white; callers set their own colour afterwards.
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws one frame of page subScreen and acts on this frame's presses, switching page through
     * goToScreen or leaving the menus through switchScreen. Key masks: 256 fire, 4096 left soft,
     * 8192 right soft, and 4352 = 256 | 4096 for either confirm key. After the page, the clip is
     * reset and tick advanced.
     */
    private static void drawSubScreen() {
        switch (subScreen) {
            case 101:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenW, screenH);
                if (lastImage == null) {
                    lastImage = loadImage("last.png");
                }
                graphics.drawImage(lastImage, screenW / 2 - lastImage.getWidth() / 2, screenH / 2 - lastImage.getHeight() / 2, 0);
                graphics.setColor(16777215);
                graphics.drawString("确定退出？", screenW / 2, screenH / 2, 17);
                drawOkButton(graphics);
                drawBackButton(graphics);
                // Confirm goes on to page 102; the right soft key goes back to the main menu.
                if (isKeyPressed(4352)) {
                    goToScreen(102);
                } else if (isKeyPressed(8192)) {
                    goToScreen(201);
                }
                break;
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenW, screenH);
                if (lastImage == null) {
                    lastImage = loadImage("last.png");
                }
                graphics.drawImage(lastImage, screenW / 2 - lastImage.getWidth() / 2, screenH / 2 - lastImage.getHeight() / 2, 0);
                graphics.setColor(16777215);
                graphics.drawString("更多精彩游戏", screenW / 2, screenH / 2 - fontHeight, 17);
                graphics.drawString("尽在游戏频道", screenW / 2, screenH / 2, 17);
                graphics.drawString("wap.gameportal.example\n", screenW / 2, screenH / 2 + fontHeight, 17);
                drawOkButton(graphics);
                drawExitButton(graphics);

                // Confirm goes to page 104, which asks the platform to open the portal page. The
                // right soft key goes to 103 and quits.
                if (isKeyPressed(4352)) {
                    goToScreen(104);
                } else if (isKeyPressed(8192)) {
                    goToScreen(103);
                }

                break;
            case 103:
                System.out.println("VSSSSS");
                CMIDlet.instance.destroyApp(true);
                CMIDlet.instance = null;
                break;
            case 104:
                try {
                    // The portal is requested before the app is destroyed. If the request throws,
                    // the app is destroyed as well.
                    CMIDlet.instance.platformRequest("http://wap.gameportal.example/?from=game");
                    CMIDlet.instance.destroyApp(true);
                } catch (SecurityException se) {
                    CMIDlet.instance.destroyApp(true);
                    CMIDlet.instance = null;
                } catch (Exception ex) {
                    CMIDlet.instance.destroyApp(true);
                    CMIDlet.instance = null;
                }
                break;
            case 201: {
                Engine.fromGameMatch = false;
                menuBg = null;
                awayFlagImg = null;
                homeFlagImg = null;
                // The cover is loaded once and kept until a menu choice is confirmed.
                if (coverBg == null) {
                    try {
                        coverBg = Image.createImage("/cover.png");
                    } catch (Exception e) {
                    }
                }

                if (coverBg != null) {
                    graphics.drawImage(coverBg, 0, 0, 0);
                }

                // Only the selected item is drawn, centred in a white strip 50 px above the
                // bottom. Item 2 is drawn again in red.
                String[] menuItems = new String[]{"开始比赛", "帮助信息", "更多游戏", "关于信息", "退出游戏"};
                int menuY = screenH - 50;
                int menuH = 20;
                fillBox(graphics, 0, menuY, screenW, menuH);
                int textX = screenW / 2 - font.stringWidth(menuItems[menuSel]) / 2;
                int textY = menuY + menuH / 2 - fontHeight / 2;
                drawOutlinedText(graphics, menuItems[menuSel], textX, textY, 0, 0, 0);
                if (menuSel == 2) {
                    graphics.setColor(16711680);
                    graphics.drawString(menuItems[menuSel], textX, textY, 0);
                }
                navigateFourWay(5);
                if (isKeyPressed(256) || isKeyPressed(4096)) {
                    lastMenuSel = menuSel;
                    coverBg = null;
                    // Items 2 and 4 both open the exit confirmation 101.
                    switch (menuSel) {
                        case 0:
                            tournamentMode = 0;
                            goToScreen(202);
                            break;
                        case 1:
                            goToScreen(203);
                            break;
                        case 2:
                            goToScreen(101);
                            break;
                        case 3:
                            goToScreen(301);
                            break;
                        case 4:
                            goToScreen(101);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 202: {
                drawHeader(strings[48], true, true, false);
                // Level 1 gives 5 minutes; the value is stored as matchDurationMs on confirm.
                int minutes = level >= 3 ? -5 + level * 5 : 3 + level * 2;
                drawButton(strings[33 + difficulty], menuSel == 1 ? 2 : 0, screenW / 2 - buttonWidth / 2, 62, true);
                // Left or right changes the difficulty, further below. Without them, confirm
                // starts the set-up and the right soft key returns.
                if (!isKeyPressed(64) && !isKeyPressed(4)) {
                    if (!isKeyPressed(256) && !isKeyPressed(4096)) {
                        if (isKeyPressed(8192)) {
                            goToScreen(201);
                        }
                        break;
                    }
                    matchDurationMs = minutes * 60000;
                    if (tournamentMode != 0 && !noSave) {
                        for (int n = 0; n < cards.length; ++n) {
                            cards[n] = (byte) n;
                        }

                        // 小组内每轮的对阵组合
                        byte[][] pairings = new byte[][]{{0, 1}, {2, 3}, {0, 2}, {1, 3}, {0, 3}, {1, 2}};

                        // Round r uses games 2r and 2r+1, so over three rounds every pair of the
                        // four meets once. For example, group 1, game 2 pairs cards[4] and
                        // cards[6].
                        for (int group = 0; group < 8; ++group) {
                            for (int game = 0; game < 6; ++game) {
                                bracket[group][game][0] = cards[group * 4 + pairings[game][0]];
                                bracket[group][game][1] = cards[group * 4 + pairings[game][1]];
                            }
                        }
                    }

                    // The pick starts on team 0 for the player's side.
                    pickFlag = 0;
                    goToScreen(206);
                    loadTeam(0, pickFlag, 0);
                    break;
                }
                // Cycles over 0..2, with left stepping back.
                difficulty = wrapIndex(difficulty + (isKeyPressed(64) ? -1 : 1), 3);
                break;
            }
            case 203:
                drawListPage(graphics, 10, 10, 0, false);
                break;
            case 204:
                drawHeader(strings[13], true, menuSel == 1, false);
                drawButton(strings[28], menuSel == 0 ? 2 : 0, screenW / 2 - buttonWidth / 2, 47, true);
                // strings[42] is shown while sound is on, strings[43] while it is off.
                graphics.drawString(strings[42 + (soundOn ? 0 : 1)], 100, 49, 17);
                drawButton(strings[29], menuSel == 1 ? 1 : 0, screenW / 2 - buttonWidth / 2, 60, true);
                navigateVertical(2);
                // Left or right on row 0 toggles sound and stops any music when it turns off.
                // Confirm on row 1 opens the credits 215.
                if (!isKeyPressed(64) && !isKeyPressed(4)) {
                    if (!isKeyPressed(256) && !isKeyPressed(4096)) {
                        if (isKeyPressed(8192)) {

                            if (fromMatch) {
                                goToScreen(217);
                            } else {
                                goToScreen(201);
                            }
                        }
                    } else if (menuSel == 1) {
                        goToScreen(215);
                    }
                } else if (menuSel == 0) {
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopMusic();
                    }
                }
                break;
            case 205:
                drawScrollingCredits(9);
                if (isKeyPressed(8192) || isKeyPressed(256)) {
                    goToScreen(201);
                }
                break;
            case 206: {
                int labelOffset;
                int labelColor;
                // Bar size and label offsets for the 128-px layout and for larger screens.
                if (screenW == 128) {
                    bubbleW = 30;
                    bubbleH = 4;
                    labelOffset = 0;
                    labelColor = 0;
                } else {
                    labelColor = 16777215;
                    bubbleW = 50;
                    bubbleH = 7;
                    labelOffset = 10;
                }

                graphics.setColor(8423064);
                graphics.fillRect(0, 32, screenW, screenH);

                drawHeader(strings[52], true, true, false);
                int flagIdx = pickFlag / 4 * 4;
                // Flags are not drawn on a 149-px-high screen.
                if (screenH != 149) {
                    // Each flag image is loaded once and dropped when the cursor moves, so it
                    // reloads for the new team.
                    if (homeFlagImg == null) {
                        homeFlagImg = loadImage("flage" + pickFlag + ".png");
                    }
                    if (awayFlagImg == null && pickStep >= 1) {
                        awayFlagImg = loadImage("flage" + pickFlag + ".png");
                    }

                    if (pickStep > 0) {
                        if (awayFlagImg != null) {
                            graphics.drawImage(awayFlagImg, screenW / 2, screenH - awayFlagImg.getHeight() - fontHeight - 20 + fontHeight, 17);
                        }
                    } else if (homeFlagImg != null) {
                        graphics.drawImage(homeFlagImg, screenW / 2, screenH - homeFlagImg.getHeight() - fontHeight - 20 + fontHeight, 17);
                    }
                }

                graphics.setColor(labelColor);
                graphics.drawString(strings[44], 10, screenH / 2 - fontHeight - labelOffset + fontHeight, 20);
                graphics.drawString(strings[45], 10, screenH / 2 + labelOffset + fontHeight, 20);
                graphics.setColor(labelColor);

                // From step 1 on, the computer's side (team 1) is shown, before that the player's.
                // Each bar gets 6 + rating, so ratings 0..3 fill 6 to 9 tenths.
                if (pickStep > 0) {

                    int pos = 0;

                    if (screenW / 2 + cjkWidth + (screenW / 2 - cjkWidth) / 2 - bubbleW / 2 + font.stringWidth(teamNames[1]) > screenW) {

                        pos = screenW - font.stringWidth(teamNames[1]);
                    } else {

                        pos = screenW / 2 + cjkWidth + (screenW / 2 - cjkWidth) / 2 - bubbleW / 2;
                    }

                    graphics.drawString("电脑：", screenW / 2, screenH / 2 - fontHeight - labelOffset + 2 - fontHeight - 5, 17);
                    graphics.drawString(teamNames[1], screenW / 2, screenH / 2 - fontHeight - labelOffset + 2 - fontHeight - 5 + fontHeight, 17);

                    drawProgressBar(10 + font.stringWidth(strings[44]) + 5, screenH / 2 - fontHeight - labelOffset + 2 + fontHeight, 6 + teamRatings[1][0]);

                    drawProgressBar(10 + font.stringWidth(strings[44]) + 5, screenH / 2 + labelOffset + 2 + fontHeight, 6 + teamRatings[1][1]);

                } else {
                    graphics.drawString("玩家：", screenW / 2, screenH / 2 - fontHeight - labelOffset + 2 - fontHeight - 5, 17);
                    graphics.drawString(teamNames[0], screenW / 2, screenH / 2 - fontHeight - labelOffset + 2 - fontHeight - 5 + fontHeight, 17);

                    drawProgressBar(10 + font.stringWidth(strings[44]) + 5, screenH / 2 - fontHeight - labelOffset + 2 + fontHeight, 6 + teamRatings[0][0]);

                    drawProgressBar(10 + font.stringWidth(strings[44]) + 5, screenH / 2 + labelOffset + 2 + fontHeight, 6 + teamRatings[0][1]);
                }
                // No direction key: confirm and back are handled here. A direction moves the
                // cursor further below.
                if (!isKeyPressed(64) && !isKeyPressed(4) && !isKeyPressed(1) && !isKeyPressed(16)) {
                    if (!isKeyPressed(256) && !isKeyPressed(4096)) {
                        if (!isKeyPressed(8192)) {
                            break;
                        }
                        // Back from step 1 returns to the player's pick with the chosen team
                        // restored. Back from step 0 leaves the pick.
                        if (pickStep == 1) {
                            pickStep = 0;
                            pickFlag = homeFlag;
                            loadTeam(0, pickFlag, 0);
                            awayFlagImg = null;
                            break;
                        }
                        homeFlagImg = null;
                        awayFlagImg = null;
                        goToScreen(shootoutOnly ? 201 : 202);
                        break;
                    }
                    // In a tournament only the player's team is picked. Round -1 becomes round 0
                    // and is saved before the status page.
                    if (pickStep == 0 && tournamentMode == 1) {
                        homeFlag = pickFlag;
                        if (round == -1) {
                            round = 0;
                            loadOrSave(true);
                        }
                        goToScreen(207);
                        break;
                    }

                    // The computer's pick starts on team 1, or on team 0 when the player took team
                    // 1, so the two differ.
                    if (pickStep == 0) {
                        homeFlag = pickFlag;
                        ++pickStep;
                        if (pickFlag == 0) {
                            pickFlag = 1;
                        } else {
                            pickFlag = 0;
                        }
                        loadTeam(1, pickFlag, 0);
                        break;
                    }
                    // Fixing the computer's team starts the match at once. In a tournament, group
                    // games (round < 3) have no extra time or shoot-out.
                    if (pickStep == 1) {
                        awayFlag = pickFlag;
                        ++pickStep;
                        if (tournamentMode == 1) {
                            if (round < 3) {
                                playExtraTime = false;
                                playShootout = false;
                            } else {
                                playExtraTime = true;
                                playShootout = true;
                            }
                        }

                        int minutes = level >= 3 ? -5 + level * 5 : 3 + level * 2;
                        matchDurationMs = minutes * 60 * 1000;
                        switchScreen(3);
                    }
                    break;
                }
                if (pickStep == 0) {
                    homeFlagImg = null;
                } else {
                    awayFlagImg = null;
                }

                // The cursor wraps over 32 teams and, during step 1, jumps past homeFlag so both
                // sides differ.
                if (!isKeyPressed(64) && !isKeyPressed(1)) {
                    if (isKeyPressed(4) || isKeyPressed(16)) {
                        pickFlag = wrapIndex(++pickFlag, 32);
                        if (pickStep == 1 && pickFlag == homeFlag) {
                            pickFlag = wrapIndex(++pickFlag, 32);
                        }
                    }
                } else {
                    pickFlag = wrapIndex(--pickFlag, 32);
                    if (pickStep == 1 && pickFlag == homeFlag) {
                        pickFlag = wrapIndex(--pickFlag, 32);
                    }
                }

                // The team under the cursor is reloaded into the side being picked, with kit 0.
                loadTeam(pickStep, pickFlag, 0);
                break;
            }
            case 207:
                drawHelpBar(false);
                graphics.setColor(0);
                // Round 0 shows strings[4] and [5], eliminated shows strings[55], and round 7
                // shows strings[56..58] with the menu music on its first frame. Other rounds show
                // strings[4], [5] and [56].
                if (round == 0) {
                    graphics.drawString(strings[4], 64, 44, 17);
                    graphics.drawString(strings[5], 64, 66, 17);
                } else if (eliminated) {
                    graphics.drawString(strings[55], 64, 57, 17);
                } else if (round == 7) {
                    if (tick == 1) {
                        playMusic(8);
                    }

                    graphics.drawString(strings[56], 64, 34, 17);
                    graphics.drawString(strings[57], 64, 56, 17);
                    graphics.drawString(strings[58], 64, 78, 17);
                } else {
                    graphics.drawString(strings[4], 64, 34, 17);
                    graphics.drawString(strings[5], 64, 56, 17);
                    graphics.drawString(strings[56], 64, 78, 17);
                }
                // Confirm: out of the tournament it goes to the main menu, at round 3 or 7 to page
                // 212, and at round 0 to the standings 211. Other rounds stay here.
                if (isKeyPressed(256) || isKeyPressed(4096)) {
                    if (eliminated) {
                        goToScreen(201);
                    } else if (round != 3 && round != 7) {
                        if (round == 0) {
                            goToScreen(211);
                        }
                    } else {
                        goToScreen(212);
                    }
                }
                break;
            case 208: {
                if (tournamentMode == 1) {
                    drawHeader(strings[51], false, true, false);
                    graphics.drawString(strings[27], 127, 127, 40);
                } else {
                    drawHeader(strings[51], true, true, false);
                }

                graphics.setColor(8423064);
                graphics.fillRect(0, 32, screenW, 79);
                graphics.setColor(16777215);
                int labelX = 37;

                graphics.drawString(smallLabels[0], labelX, 43, 24);
                labelX = 91;

                graphics.drawString(smallLabels[1], labelX, 43, 20);
                // The home kit's label is in the button; the away kit's label is to its right.
                drawButton(strings[36 + selRow], 2, screenW / 2 - buttonWidth / 2, 97, true);
                graphics.drawString(strings[36 + selCol], 105, 99, 24);
                kitPreview.setAnimation(26, false);
                kitPreview.animate();
                // Each preview uses the palette of player 9 of its side: squadData byte 59 is 0*66
                // + 9*6 + 5, and byte 125 is 66 + 59.
                kitPreview.sprite.drawFrame(graphics, 37, 80, kitPreview.flipX, kitPreview.flipY, kitPreview.frameCode, squadData[59]);
                kitPreview.sprite.drawFrame(graphics, 91, 80, kitPreview.flipX, kitPreview.flipY, kitPreview.frameCode, squadData[125]);
                // Left or right steps selIdx and reloads both teams with the new kits. Confirm
                // starts the match, and back returns.
                if (!isKeyPressed(64) && !isKeyPressed(4)) {
                    if (!isKeyPressed(256) && !isKeyPressed(4096)) {
                        if (isKeyPressed(8192)) {
                            if (tournamentMode == 1) {
                                goToScreen(201);
                            } else {
                                // goToScreen(206) resets pickStep to 0, so pickStep = 1 must come
                                // after it to reopen on the computer's pick.
                                goToScreen(isNewGame ? 201 : 206);
                                pickStep = 1;
                            }
                        }
                    } else {
                        if (tournamentMode == 1) {
                            if (round < 3) {
                                playExtraTime = false;
                                playShootout = false;
                            } else {
                                playExtraTime = true;
                                playShootout = true;
                            }
                        }

                        int minutes = level >= 3 ? -5 + level * 5 : 3 + level * 2;
                        matchDurationMs = minutes * 60 * 1000;
                        switchScreen(3);
                    }
                } else {
                    if (isKeyPressed(64)) {
                        selIdx = wrapIndex(--selIdx, 4);
                    } else if (isKeyPressed(4)) {
                        selIdx = wrapIndex(++selIdx, 4);
                    }

                    selRow = selIdx / 2;
                    selCol = selIdx % 2;
                    loadTeam(0, homeFlag, selRow);
                    loadTeam(1, awayFlag, selCol);
                }
                break;
            }
            case 210: {
                int flagW;
                int flagOffsetY;
                if (screenW == 128) {
                    flagW = 9;
                    flagOffsetY = 7;
                } else {
                    flagW = 35;
                    flagOffsetY = 20;
                }

                // On the first frame, tune 10 plays when the player's side scored fewer, else tune
                // 4, so a draw plays the win tune.
                if (tick == 1) {
                    playMusic(goalCounts[0][rankIndex] < goalCounts[1][rankIndex] ? 10 : 4);
                }

                drawHeader(strings[49], false, true, false);

                // Flags sit at a quarter and three quarters of the width, with the goals under
                // them.
                graphics.drawImage(homeFlagImg, screenW / 4 - flagW / 2, screenH / 2 - flagOffsetY, 0);
                graphics.drawImage(awayFlagImg, screenW * 3 / 4 - flagW / 2, screenH / 2 - flagOffsetY, 0);
                graphics.setColor(16777215);
                graphics.drawString(Integer.toString(goalCounts[0][rankIndex]), screenW / 4 - font.stringWidth(Integer.toString(goalCounts[0][rankIndex])) / 2, screenH / 2 + 5, 0);
                graphics.drawString(Integer.toString(goalCounts[1][rankIndex]), screenW * 3 / 4 - font.stringWidth(Integer.toString(goalCounts[1][rankIndex])) / 2, screenH / 2 + 5, 0);
                graphics.drawString("-", screenW / 2 - cjkWidth / 2, screenH / 2 + 5, 17);
                if (isKeyPressed(4352)) {
                    // tournamentMode 0 is a single match: back to the main menu with the bracket
                    // untouched.
                    if (tournamentMode == 0) {
                        goToScreen(201);
                        playMusic(8);
                    } else if (round < 3) {
                        // Group rounds: each group's two games of this round get scores. For slot
                        // col 0..3, the game is round*2 + col/2 and the score column is 2 + col%2.
                        // The player's match takes the real score, and every other team a random
                        // 0..4. Example: in round 1, col 3 is the away score of game 3.
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 4; ++col) {
                                if (bracket[row][round * 2 + col / 2][col % 2] == homeFlag) {
                                    bracket[row][round * 2 + col / 2][2 + col % 2] = (byte) goalCounts[0][rankIndex];
                                } else if (bracket[row][round * 2 + col / 2][col % 2] == awayFlag) {
                                    bracket[row][round * 2 + col / 2][2 + col % 2] = (byte) goalCounts[1][rankIndex];
                                } else {
                                    bracket[row][round * 2 + col / 2][2 + col % 2] = (byte) randomInRange(0, 4);
                                }
                            }
                        }

                        goToScreen(214);
                    } else {
                        // Knockout rounds: the player's tie gets the real score in the player's
                        // column. Other ties get random scores, and a draw gets one extra goal on
                        // a random side, so every tie has a winner.
                        for (int row = 0; row < rowCount; ++row) {
                            if (bracket[round - 3][row][0] == homeFlag) {
                                bracket[round - 3][row][2] = (byte) goalCounts[0][rankIndex];
                                bracket[round - 3][row][3] = (byte) goalCounts[1][rankIndex];
                            } else if (bracket[round - 3][row][1] == homeFlag) {
                                bracket[round - 3][row][3] = (byte) goalCounts[0][rankIndex];
                                bracket[round - 3][row][2] = (byte) goalCounts[1][rankIndex];
                            } else {
                                bracket[round - 3][row][2] = (byte) randomInRange(0, 4);
                                bracket[round - 3][row][3] = (byte) randomInRange(0, 4);
                                if (bracket[round - 3][row][2] == bracket[round - 3][row][3]) {
                                    ++bracket[round - 3][row][randomInRange(2, 3)];
                                }
                            }
                        }

                        goToScreen(214);
                    }
                }
                break;
            }
            case 211: {
                drawHeader(strings[53], false, true, false);
                graphics.setColor(8355711);
                graphics.fillRect(0, headerH, screenW, screenH - footerH - headerH);
                graphics.setColor(8423064);
                graphics.fillRect(0, 44, screenW, lineGap);
                graphics.fillRect(0, 72, screenW, lineGap);
                graphics.fillRect(0, 100, screenW, lineGap);
                graphics.setColor(16777215);
                graphics.drawString(strings[27], 127, 127, 40);
                // groupIdx + 65 is the group letter, A for 0 through H for 7.
                drawButton(strings[54] + " " + (char) (groupIdx + 65), 2, screenW / 2 - buttonWidth / 2, headerH + 3, false);

                // Per team of the group: points, wins, draws, losses, goals for, goals against and
                // a ranked mark. rank lists the slots best first.
                short[][] team = new short[4][7];
                int[] rank = new int[4];
                computeRanking(groupIdx, team, rank);

                byte card = 0;
                for (int col = 0; col < 4; ++col) {
                    card = cards[4 * groupIdx + rank[col]];
                }

                graphics.setColor(16776192);
                for (int col = 0; col < 6; ++col) {
                    // Column headers strings[20..25], one per stat column 0..5, 16 px apart.
                    graphics.drawString(strings[20 + col], 38 + col * 16, 47, 17);
                }

                graphics.setColor(16777215);
                for (int col = 0; col < 6; ++col) {
                    for (int row = 0; row < 4; ++row) {
                        // Rows follow rank order, so the leader is on top.
                        graphics.drawString(Integer.toString(team[rank[row]][col]), 38 + col * 16, 61 + row * 14, 17);
                    }
                }

                if (isKeyPressed(64)) {
                    groupIdx = wrapIndex(--groupIdx, 8);
                } else if (isKeyPressed(4)) {
                    groupIdx = wrapIndex(++groupIdx, 8);
                } else if (isKeyPressed(256) || isKeyPressed(4096)) {
                    // In a group round, the player's opponent is the other team in whichever of
                    // this round's two group games holds homeFlag.
                    if (round < 3) {
                        if (bracket[groupIndex][round * 2][0] == homeFlag) {
                            awayFlag = bracket[groupIndex][round * 2][1];
                        } else if (bracket[groupIndex][round * 2][1] == homeFlag) {
                            awayFlag = bracket[groupIndex][round * 2][0];
                        } else if (bracket[groupIndex][round * 2 + 1][0] == homeFlag) {
                            awayFlag = bracket[groupIndex][round * 2 + 1][1];
                        } else if (bracket[groupIndex][round * 2 + 1][1] == homeFlag) {
                            awayFlag = bracket[groupIndex][round * 2 + 1][0];
                        }

                        loadTeam(1, awayFlag, 0);
                        goToScreen(213);
                        // Set after goToScreen, which does not touch rowCount.
                        rowCount = 16;
                    } else {
                        computeRanking(groupIndex, team, rank);
                        // eliminated is set when the home flag finished third or fourth. Screen 207
                        // then shows strings[55] and a confirm returns to the main menu.
                        eliminated = cards[groupIndex * 4 + rank[2]] == homeFlag
                                || cards[groupIndex * 4 + rank[3]] == homeFlag;
                        // Seeds the first knockout round. The winner of group g takes column 0 of
                        // tie g, and the runner-up takes column 1 of tie 7-g; for example, the
                        // winner of A meets the runner-up of H in tie 0.
                        for (int row = 0; row < 8; ++row) {
                            computeRanking(row, team, rank);
                            bracket[0][row][0] = cards[row * 4 + rank[0]];
                            bracket[0][7 - row][1] = cards[row * 4 + rank[1]];
                        }

                        goToScreen(207);
                    }
                } else if (isKeyPressed(8192)) {
                    goToScreen(201);
                }
                break;
            }
            case 214: {
                drawHeader(strings[50], false, true, false);
                graphics.setColor(0);
                graphics.drawRect(0, 36, screenW, 66);
                graphics.setColor(16777215);
                graphics.drawRect(0, 37, screenW, 64);
                graphics.setColor(8423064);
                graphics.fillRect(0, 38, screenW, 63);
                graphics.setColor(16777215);
                for (int line = 0; line < 4; ++line) {
                    if (line < rowCount) {
                        int group;
                        int game;
                        // Group rounds list two games per group: view row l is game (menuSel+l) %
                        // 2 of group (menuSel+l)/2. Knockout rounds list that round's ties.
                        if (round < 3) {
                            group = (menuSel + line) / 2;
                            game = round * 2 + (menuSel + line) % 2;
                        } else {
                            group = round - 3;
                            game = menuSel + line;
                        }

                        graphics.drawString(bracket[group][game][2] + "-" + bracket[group][game][3], 64, 47 + line * 12, 17);
                    }
                }

                // Up and down scroll the four-row view over rowCount entries, clamped at both
                // ends.
                if (isKeyPressed(1)) {
                    --menuSel;
                    if (menuSel < 0) {
                        menuSel = 0;
                    }
                } else if (isKeyPressed(16) && rowCount > 4) {
                    ++menuSel;
                    if (menuSel > rowCount - 4) {
                        menuSel = rowCount - 4;
                    }
                }

                // When the list is longer than the view, arrows mark the directions still
                // scrollable. Their y switches between two values as frameCounter & 3 passes 1.
                if (rowCount > 4) {
                    if (menuSel == 0) {
                        drawArrowMarker(graphics, 64, (frameCounter & 3L) <= 1L ? 108 : 106, 2, 16752128);
                    } else if (menuSel == rowCount - 4) {
                        drawArrowMarker(graphics, 64, (frameCounter & 3L) <= 1L ? 30 : 32, 0, 16752128);
                    } else {
                        drawArrowMarker(graphics, 64, (frameCounter & 3L) <= 1L ? 108 : 106, 2, 16752128);
                        drawArrowMarker(graphics, 64, (frameCounter & 3L) <= 1L ? 30 : 32, 0, 16752128);
                    }
                }

                // Confirm advances round. During the group stage it returns to the standings; past
                // round 3 it builds the next knockout round.
                if (isKeyPressed(4352)) {
                    ++round;
                    if (round > 3) {
                        eliminated = true;

                        // The winner of tie k moves to tie k/2, column k%2, of the next round, and
                        // a level score sends column 0 through. eliminated stays true only if the
                        // home flag is not among the winners.
                        for (int game = 0; game < rowCount; ++game) {
                            if (bracket[round - 4][game][2] >= bracket[round - 4][game][3]) {
                                bracket[round - 3][game / 2][game % 2] = bracket[round - 4][game][0];
                            } else {
                                bracket[round - 3][game / 2][game % 2] = bracket[round - 4][game][1];
                            }

                            if (bracket[round - 3][game / 2][game % 2] == homeFlag) {
                                eliminated = false;
                            }
                        }

                        if (!eliminated && round != 7) {
                            goToScreen(212);
                        } else {
                            goToScreen(207);
                        }
                    } else {
                        goToScreen(211);
                    }

                    // After the third group round, the player is out when finishing third or
                    // fourth in the group.
                    if (round == 3) {
                        short[][] stats = new short[4][7];
                        int[] order = new int[4];
                        computeRanking(groupIndex, stats, order);
                        eliminated = cards[groupIndex * 4 + order[2]] == homeFlag
                                || cards[groupIndex * 4 + order[3]] == homeFlag;
                    }

                    // The tournament is saved after each group round, and after knockout rounds up
                    // to 6 while eliminated is false.
                    if (round < 3) {
                        loadOrSave(true);
                    } else if (round <= 6 && !eliminated) {
                        loadOrSave(true);
                    }
                }
                break;
            }
            case 215:
                drawScrollingCredits(10);
                if (isKeyPressed(8192) || isKeyPressed(256)) {
                    goToScreen(204);
                }
                break;
            case 216: {
                // Rows start 45 px down on larger screens and 30 px on 128-px wide ones.
                int buttonY = screenW == 128 ? 30 : 45;
                drawHeader(fromMatch ? strings[32] : strings[15], true, true, false);

                drawButton(strings[40], menuSel == 0 ? 1 : 0, screenW / 2 - buttonWidth / 2, buttonY, false);
                drawButton(strings[41], menuSel == 1 ? 1 : 0, screenW / 2 - buttonWidth / 2, buttonY + itemGap, false);

                if (menuSel == 0) {
                    drawHighlightButton(strings[40], menuSel == 0 ? 1 : 0, screenW / 2 - buttonWidth / 2, buttonY, false);
                } else {
                    drawHighlightButton(strings[41], menuSel == 1 ? 1 : 0, screenW / 2 - buttonWidth / 2, buttonY + itemGap, false);
                }

                graphics.setColor(16711680); // 红色
                graphics.setFont(font);
                String exitTip = "退出游戏不保存";
                int exitTipW = font.stringWidth(exitTip);
                graphics.drawString(exitTip, screenW / 2 - exitTipW / 2, screenH - fontHeight * 3, 0);

                navigateVertical(2);
                if (isKeyPressed(256) || isKeyPressed(4096)) {
                    // Row 1 returns. Row 0 from a match abandons it for the main menu with the
                    // menu music. Row 0 from the menus stops the music and clears running, which
                    // ends the frame loop and the app.
                    if (menuSel == 1) {
                        if (fromMatch) {
                            goToScreen(217);
                        } else {
                            goToScreen(201);
                        }
                    } else {
                        if (fromMatch) {
                            pickFlag = 0;
                            // goToScreen(201) resets the options before switchScreen(2) leaves the
                            // match.
                            goToScreen(201);
                            switchScreen(2);
                            playMusic(8);
                            fromMatch = false;
                        } else {
                            stopMusic();
                            Engine.running = false;
                        }
                    }
                } else if (isKeyPressed(8192)) {
                    if (fromMatch) {
                        goToScreen(217);
                    } else {
                        goToScreen(201);
                    }
                }
                break;
            }
            case 217: {
                int menuYPos;
                if (screenW == 128) {
                    menuYPos = 30;
                } else {
                    menuYPos = 45;
                }
                drawHeader(strings[46], true, true, false);
                // Rows: resume, help, quit.
                drawButton(strings[30], 0 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos, true);
                drawButton("帮助信息", 1 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos + itemGap, true);
                drawButton(strings[32], 2 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos + itemGap * 2, true);

                if (menuSel == 0) {
                    drawHighlightButton(strings[30], 0 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos, true);
                } else if (menuSel == 1) {
                    drawHighlightButton("帮助信息", 1 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos + itemGap, true);
                } else if (menuSel == 2) {
                    drawHighlightButton(strings[32], 2 == menuSel ? 1 : 0, screenW / 2 - buttonWidth / 2, menuYPos + itemGap * 2, true);
                }

                navigateVertical(3);
                if (isKeyPressed(8192)) {
                    // Resuming through switchScreen restarts stateTicks, so updateTimer treats the
                    // next frame as a first tick and the pause is not counted on the clock.
                    switchScreen(4);
                    fromMatch = false;
                } else if (isKeyPressed(4352)) {
                    if (menuSel == 0) {
                        switchScreen(4);
                        fromMatch = false;
                    } else if (menuSel == 1) {
                        goToScreen(203);
                    } else if (menuSel == 2) {
                        goToScreen(216);
                    }
                }
                break;
            }
            case 301:
                drawListPage(graphics, 10, 10, 0, false);
                break;
            default:
                break;
        }

        resetClip();
        ++tick;
    }

    public static void resetClip() {
        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Draws a small triangle at (x, y): direction 0 points up, 1 right, 2 down and 3 left; other
     * values draw nothing. The clip is reset first.
     */
    private static void drawArrowMarker(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(color);
        switch (direction) {
            case 0:
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y + 1, x + 3, y + 1);
                break;
            case 1:
                g.drawLine(x - 1, y - 3, x - 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y, x + 2, y);
                break;
            case 2:
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y - 1, x + 3, y - 1);
                break;
            case 3:
                g.drawLine(x + 1, y - 3, x + 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y, x - 2, y);
                break;
            default:
                break;
        }

    }

    /**
     * Draws a white frame bubbleW + 2 wide, a dark body, and a filled part of bubbleW * pct / 10
     * pixels. Example: pct 8 on the 50-px bar fills 40 px.
     */
    private static void drawProgressBar(int x, int y, int pct) {
        graphics.setColor(16777215);
        graphics.drawRect(x, y, bubbleW + 1, bubbleH + 1);
        graphics.setColor(131342);
        graphics.fillRect(x + 1, y + 1, bubbleW, bubbleH);
        graphics.setColor(16765718);
        graphics.fillRect(x + 1, y + 1, bubbleW * pct / 10, bubbleH);
        graphics.setColor(16751120);
        graphics.drawLine(x + 1, y + 4, x + bubbleW * pct / 10, y + bubbleH);
    }

    /**
     * Names are relative to the jar root. Any failure returns null, and callers that draw the
     * image directly must not receive that.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the 0.png button image at (x, y) with the label centred on it, loading the image on
     * first use. drawHighlightButton does the same with 1.png and is drawn over the selected row.
     */
    private static void drawButton(String label, int style, int x, int y, boolean centered) {
        if (buttonImage == null) {
            buttonImage = loadImage("0.png");
        }
        graphics.drawImage(buttonImage, x, y, 0);
        graphics.setColor(style != 0 ? 0 : 0);
        if (centered) {
            graphics.drawString(label, x + buttonImage.getWidth() / 2 - font.stringWidth(label) / 2, y + buttonImage.getHeight() / 2 - fontHeight / 2, 0);
            return;
        }
        graphics.drawString(label, x + buttonImage.getWidth() / 2 - font.stringWidth(label) / 2, y + buttonImage.getHeight() / 2 - fontHeight / 2, 0);
    }

    // 选中状态的按钮
    private static void drawHighlightButton(String label, int style, int x, int y, boolean centered) {
        if (buttonAltImage == null) {
            buttonAltImage = loadImage("1.png");
        }
        graphics.drawImage(buttonAltImage, x, y, 0);
        graphics.setColor(style != 0 ? 0 : 0);
        if (centered) {
            graphics.drawString(label, x + buttonAltImage.getWidth() / 2 - font.stringWidth(label) / 2, y + buttonAltImage.getHeight() / 2 - fontHeight / 2, 0);
            return;
        }
        graphics.drawString(label, x + buttonAltImage.getWidth() / 2 - font.stringWidth(label) / 2, y + buttonAltImage.getHeight() / 2 - fontHeight / 2, 0);
    }

    /**
     * Draws count rows 17 px apart from creditsY, only those with y strictly inside the screen,
     * then moves the block up one pixel. Once the whole block is more than 17*count px above the
     * top (153 for 9 rows), it restarts at 228. Page 205 centres strings from 76; page 215
     * left-aligns strings from 85.
     */
    private static void drawScrollingCredits(int count) {
        graphics.setColor(14803425);
        graphics.fillRect(0, headerH, screenW, screenH - footerH - headerH);
        int pos = creditsY;
        graphics.setColor(0);
        graphics.setFont(Font.getFont(0, 0, 8));

        for (int i = 0; i < count; i++) {
            if (pos > 0 && pos < screenH) {
                if (subScreen == 205) {
                    graphics.drawString(strings[76 + i], 64, pos, 17);
                } else {
                    graphics.drawString(strings[85 + i], 5, pos, 20);
                }
            }
            pos += 17;
        }

        creditsY--;
        if (creditsY < -(17 * count)) {
            creditsY = screenW - footerH;
        }

        // The header is drawn last with keepBody, so its bars cover rows scrolling under them.
        drawHeader(strings[subScreen != 205 ? 29 : 14], true, false, true);
    }

    private static void drawHeader(String title, boolean showRightLabel, boolean showLeftLabel, boolean keepBody) {
        // Unless keepBody, fills the page body; then the top and bottom bars. With keepBody
        // (the scrolling credits) the page body stays as drawn. showLeftLabel draws strings[38]
        // bottom-left and showRightLabel strings[39] bottom-right. Font.getFont(64, 0, 0) is
        // proportional, plain, medium; size 8 is small.
        if (screenW > 128 && menuBg == null) {
            menuBg = loadImage("menu_bg.png");
        }

        if (!keepBody) {
            graphics.setColor(14803425);
            graphics.fillRect(0, headerH, screenW, screenH - footerH - headerH);
        }

        graphics.setColor(1717547);
        graphics.fillRect(0, 0, screenW, headerH);
        graphics.fillRect(0, screenH - footerH, screenW, footerH);
        graphics.setColor(16777215);
        if (screenW > 128 && menuBg != null && !keepBody) {
            graphics.drawImage(menuBg, 0, 0, 0);
        }
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.drawString(title, screenW / 2, 3, 17);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(64, 0, 8));
        if (showLeftLabel) {
            graphics.drawString(strings[38], 1, screenH - fontHeight - 2, 0);
        }

        if (showRightLabel) {
            graphics.drawString(strings[39], screenW - font.stringWidth(strings[39]) - 1, screenH - fontHeight - 2, 0);
        }

    }

    /**
     * Full background of page 207: a light body, a 10-px top bar and a dark area from y 118 down.
     * strings[8] or strings[38] is anchored bottom-left (36) at y 127. It ends with the medium
     * font set for the page text.
     */
    private static void drawHelpBar(boolean alternate) {
        graphics.setColor(14803425);
        graphics.fillRect(0, 0, screenW, screenH);
        graphics.setColor(1717547);
        graphics.fillRect(0, 0, screenW, 10);
        graphics.fillRect(0, 118, screenW, screenH);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.drawString(strings[alternate ? 8 : 38], 1, 127, 36);
        graphics.setFont(Font.getFont(64, 0, 0));
    }

    // 统计列：0 积分, 1 胜, 2 平, 3 负, 4 进球, 5 失球, 6 已排名标记
    private static void updateStats(short[][] stats, byte first, byte second, byte firstGoals, byte secondGoals) {
        // A win gives 3 points and a draw 1 each. Example 2-1: first gets 3 points and a win,
        // second a loss, and the goals go 2:1 and 1:2.
        if (firstGoals > secondGoals) {
            stats[first][0] += 3;
            ++stats[first][1];
            ++stats[second][3];
        } else if (firstGoals == secondGoals) {
            ++stats[first][0];
            ++stats[second][0];
            ++stats[first][2];
            ++stats[second][2];
        } else {
            stats[second][0] += 3;
            ++stats[first][3];
            ++stats[second][1];
        }

        stats[first][4] += firstGoals;
        stats[first][5] += secondGoals;
        stats[second][4] += secondGoals;
        stats[second][5] += firstGoals;
    }

    /**
     * Position 0..3 of flag among the group's four cards; a flag not in the group gives 0.
     */
    private static int findSlot(int group, int flag) {
        int n = 0;

        for (int i = group * 4; i < group * 4 + 4; ++i) {
            if (cards[i] == flag) {
                n = i;
                break;
            }
        }

        return n % 4;
    }

    /**
     * Ranks a group from scratch. Stats are zeroed, the games already played are replayed through
     * updateStats, and four passes each pick the best unranked team by points, then goal
     * difference, then goals scored. order[0] is the leader. On a full tie the later slot wins,
     * because the last comparison uses >=.
     */
    private static void computeRanking(int group, short[][] stats, int[] order) {
        int p;
        int num;
        for (p = 0; p < 4; ++p) {
            for (num = 0; num < 7; ++num) {
                stats[p][num] = 0;
            }
        }

        // Replays games 0 to round*2 - 1: round 0 replays nothing, round 3 all six group games.
        for (p = 0; p < round * 2; ++p) {
            updateStats(stats, (byte) findSlot(group, bracket[group][p][0]), (byte) findSlot(group, bracket[group][p][1]), bracket[group][p][2], bracket[group][p][3]);
        }

        for (p = 0; p < 4; ++p) {
            order[p] = -1;

            for (num = 0; num < 4; ++num) {
                if (stats[num][6] == 0) {
                    if (order[p] == -1) {
                        order[p] = num;
                    } else if (stats[num][0] > stats[order[p]][0]) {
                        order[p] = num;
                    } else if (stats[num][0] >= stats[order[p]][0]) {
                        if (stats[num][4] - stats[num][5] > stats[order[p]][4] - stats[order[p]][5]) {
                            order[p] = num;
                        } else if (stats[num][4] - stats[num][5] >= stats[order[p]][4] - stats[order[p]][5] && stats[num][4] >= stats[order[p]][4]) {
                            order[p] = num;
                        }
                    }
                }
            }

            stats[order[p]][6] = 1;
        }

    }

    private static void loadOrSave(boolean save) {
        // Record 1 of store "rfsav", 293 bytes: 0 level, 1 difficulty, 2 homeFlag, 3 round, 4
        // eliminated, 5..36 cards, 37..292 the 8x8x4 bracket (37 + 256 = 293). Values are cast to
        // byte, so anything above 127 wraps. RMS errors are swallowed, the store is closed either
        // way, and a load with no record leaves the state unchanged.
        byte[] buffer = new byte[293];
        RecordStore store = null;

        try {
            // The store is created on first use.
            store = RecordStore.openRecordStore("rfsav", true);
            if (save) {
                buffer[0] = (byte) level;
                buffer[1] = (byte) difficulty;
                buffer[2] = (byte) homeFlag;
                buffer[3] = (byte) round;
                buffer[4] = (byte) (eliminated ? 1 : 0);
                System.arraycopy(cards, 0, buffer, 5, 32);

                for (int group = 0; group < 8; ++group) {
                    for (int game = 0; game < 8; ++game) {
                        System.arraycopy(bracket[group][game], 0, buffer, 37 + group * 8 * 4 + game * 4, 4);
                    }
                }

                // The first save adds the record, which becomes record 1; later saves overwrite
                // record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buffer, 0, buffer.length);
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, buffer, 0);
                level = buffer[0];
                difficulty = buffer[1];
                homeFlag = buffer[2];
                round = buffer[3];
                eliminated = buffer[4] == 1;
                System.arraycopy(buffer, 5, cards, 0, 32);

                for (int group = 0; group < 8; ++group) {
                    for (int game = 0; game < 8; ++game) {
                        System.arraycopy(buffer, 37 + group * 8 * 4 + game * 4, bracket[group][game], 0, 4);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

    }

    private static void resetMatch() {
        // Home kicks off attacking, both scores are zeroed and all 22 players reset. nextHalf then
        // moves halfStage from 0 to 1. With shootoutOnly the match goes straight to stage 99.
        Match.homeTeam.side = 0;
        Match.awayTeam.side = 1;
        // The home side takes the keys (tactic 0); the computer plays the away side.
        Match.awayTeam.tactic = 1;
        Match.leftTeam = 0;
        Match.homeTeam.facingRight = true;
        Match.awayTeam.facingRight = false;
        goalCounts[0][rankIndex] = 0;
        goalCounts[1][rankIndex] = 0;

        for (int side = 0; side < 2; ++side) {
            for (int player = 0; player < 11; ++player) {
                Match.teams[side].players[player].resetToIdle();
                Match.teams[side].players[player].applyTuning();
            }
        }

        Match.setState(2, Match.leftTeam, 0, 0);
        setCameraFree(true);
        halfStage = 0;
        nextHalf();
        if (shootoutOnly) {
            halfStage = 99;
            Match.possessionCount = 0;
            Match.leftTeam = 0;
            Match.homeTeam.facingRight = true;
            Match.awayTeam.facingRight = false;
            // In shoot-out-only mode the ball is placed and the camera snapped onto it before the
            // shoot-out state starts.
            Actor.placeBall(107008, 256);
            updateCamera(true);
            Match.setState(8, Match.leftTeam, 107008, 0);
            Match.phase = 2;
        }

    }

    /**
     * Leaves the match for the result page 210.
     */
    private static void showResult() {
        switchScreen(2);
        goToScreen(210);
    }

    public static boolean isMatchOver() {
        // After stage 2 the match ends if the score differs or playExtraTime is false. After stage 4
        // it ends if the score differs or playShootout is false. Stage 99 always ends it. Tournament
        // group games clear both flags, so they can end level after 90 minutes.
        boolean over = false;

        if (halfStage == 2) {
            over = !playExtraTime || goalCounts[0][rankIndex] != goalCounts[1][rankIndex];
        } else if (halfStage == 4) {
            over = !playShootout || goalCounts[0][rankIndex] != goalCounts[1][rankIndex];
        } else if (halfStage == 99) {
            over = true;
        }

        return over;
    }

    /**
     * Ends the current stage. A decided match shows the result, a level match after extra time
     * goes to the shoot-out (stage 99), and otherwise the teams switch ends and nextHalf starts
     * the next stage. Example: level after stage 2 with extra time on, the match goes on to stage
     * 3. Music stops in every case.
     */
    public static void endStage() {
        if (isMatchOver()) {
            showResult();
        } else if (halfStage == 4) {
            halfStage = 99;
            Match.possessionCount = 0;
            Match.leftTeam = 0;
            Match.homeTeam.facingRight = true;
            Match.awayTeam.facingRight = false;
            Match.setState(8, Match.leftTeam, 107008, 256);
        } else {
            Match.leftTeam = 1 - Match.leftTeam;
            Match.homeTeam.facingRight = !Match.homeTeam.facingRight;
            Match.awayTeam.facingRight = !Match.awayTeam.facingRight;
            Match.setState(2, Match.leftTeam, 0, 0);
            nextHalf();
        }

        stopMusic();
    }

    /**
     * Starts the next stage unless the menus were opened from a match. The clock restarts at 45
     * for stage 2, 15 for stage 4 and 0 otherwise. Each stage may run 45 clock minutes (stages 1
     * and 2) or 15 (extra time).
     */
    private static void nextHalf() {
        if (!fromMatch) {
            ++halfStage;
            elapsedMs = 0L;
            minutesShown = halfStage == 2 ? 45 : (halfStage == 4 ? 15 : 0);
            secondsShown = 0;
            timerPaused = false;
            limitMinutes = halfStage > 2 ? 15 : 45;
        }
    }

    private static void updateTimer() {
        // The clock runs only in open play (state 0). On the first match tick and during any
        // stoppage lastTick is just moved to now, so that time is never counted. matchMode 2 and
        // stage 99 never run the clock.
        try {
            if (stateTicks == 1 || Match.state != 0) {
                lastTick = System.currentTimeMillis();
                return;
            }

            if (matchMode == 2) {
                return;
            }

            if (halfStage == 99) {
                return;
            }

            if (!timerPaused) {
                long now = System.currentTimeMillis();
                elapsedMs += now - lastTick;
                lastTick = now;
                // 实际时长映射为 90 分钟的比赛时钟
                secondsShown = (int) (5400L * elapsedMs / matchDurationMs);
                minutesShown = secondsShown / 60;
                secondsShown %= 60;
            }

            // At the stage limit the stage ends only when the ball's x is within ±67584, or beyond
            // it with the state and facing conditions below. Otherwise the clock freezes at the
            // limit (timerPaused) until that holds.
            if (minutesShown >= limitMinutes) {
                int canEnd = 0;
                if (Actor.player.posX <= 67584 && Actor.player.posX >= -67584) {
                    canEnd = 1;
                } else if (Actor.player.posX > 67584) {
                    if (Match.state != 0 && Match.state == 3 && !Match.teams[Match.kickoffSide].facingRight) {
                        canEnd = 1;
                    }
                } else if (Actor.player.posX < -67584 && Match.state != 0 && Match.state == 3 && Match.teams[Match.kickoffSide].facingRight) {
                    canEnd = 1;
                }

                if (canEnd != 0) {
                    Match.setState(9, Match.leftTeam, Actor.player.posX, Actor.player.posY);
                    timerPaused = false;
                } else {
                    timerPaused = true;
                }

                minutesShown = limitMinutes;
                secondsShown = 0;
            }

            // The stage offset is added after the limit test, which compares stage-relative
            // minutes. Stage 2 shows 45..90, and stage 4 shows 15..30.
            if (halfStage == 2) {
                minutesShown += 45;
                return;
            }
            if (halfStage == 4) {
                minutesShown += 15;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateMatch() {
        // Actors update from last to first. While Match.updateSetPiece holds only the ball's frame
        // is completed. matchMode 1 and 4 skip the home team's tick; 4 ticks only the away keeper;
        // 1 and 2 tick the home players plus only the away keeper.
        try {
            int i;
            for (i = Actor.actorCount - 1; i >= 0; --i) {
                Actor actor = Actor.actors[i];
                // Mobility-0 actors advance before the set-piece test, so they move even while a
                // set piece holds.
                if (actor.mobility == 0) {
                    actor.advance();
                }
            }

            if (Match.updateSetPiece()) {
                Actor.player.tick();
                return;
            }
            Match.updateState();
            if (matchMode != 1 && matchMode != 4) {
                Match.homeTeam.tick();
            }

            Match.awayTeam.tick();
            if (matchMode == 4) {
                Match.awayTeam.players[0].think();
            } else {
                for (i = 10; i >= 0; --i) {
                    Match.homeTeam.players[i].think();
                    if (matchMode != 2 && matchMode != 1) {
                        Match.awayTeam.players[i].think();
                    } else if (i == 0) {
                        Match.awayTeam.players[0].think();
                    }
                }
            }

            Actor.player.tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCameraFree(boolean force) {
        // Free mode. force makes the next updateCamera jump instead of scroll.
        cameraMode = 0;
        cameraForce = force;
    }

    public static void followPlayer(boolean force, Actor target, boolean follow) {
        // Follows target. follow adds the eight-way look-ahead of its facing, which needs a
        // Player2 target.
        cameraMode = 1;
        cameraForce = force;
        cameraTarget = target;
        cameraFollow = follow;
    }

    public static void moveCamera(boolean force, int posX, int posY, int speed, int dirIdx) {
        // dirIdx 0..7 shifts the point by 21 px horizontally and/or 20 px vertically, the same
        // look-ahead updateCamera uses for a followed unit. Any other value adds no offset.
        switch (dirIdx) {
            case 0:
                posX -= 21;
                posY -= 20;
                break;
            case 1:
                posY -= 20;
                break;
            case 2:
                posX += 21;
                posY -= 20;
                break;
            case 3:
                posX += 21;
                break;
            case 4:
                posX += 21;
                posY += 20;
                break;
            case 5:
                posY += 20;
                break;
            case 6:
                posX -= 21;
                posY += 20;
                break;
            case 7:
                posX -= 21;
                break;
            default:
                break;
        }

        cameraMode = 2;
        cameraForce = force;
        // Steps are recomputed only when the target changes, so repeated calls with the same point
        // do not restart the glide.
        if (targetX != posX - screenW / 2 || targetY != posY - screenH / 2) {
            targetX = posX - screenW / 2;
            targetY = posY - screenH / 2;
            targetX = clamp(targetX, 0, Engine.maxX);
            targetY = clamp(targetY, 0, Engine.maxY);
            // Steps are 8.8 fixed point. The longer axis moves speed pixels per frame (capped at
            // its distance), and the shorter one is scaled so the path stays straight. Example:
            // distances 100 and 50 at speed 4 give stepX 1024 and stepY 512, i.e. 4 and 2 px per
            // frame.
            int deltaX = Math.abs(targetX - camX);
            int deltaY = Math.abs(targetY - camY);
            if (deltaX == 0 || deltaY == 0) {
                stepX = clamp(speed, 0, deltaX) << 8;
                stepY = clamp(speed, 0, deltaY) << 8;
            } else if (deltaX > deltaY) {
                stepX = clamp(speed, 0, deltaX) << 8;
                stepY = stepX * deltaY / deltaX;
            } else {
                stepY = clamp(speed, 0, deltaY) << 8;
                stepX = stepY * deltaX / deltaY;
            }

            if (targetX < camX) {
                stepX = -stepX;
            }

            if (targetY < camY) {
                stepY = -stepY;
            }

            // Positions come from start + step*count, so 8.8 rounding does not accumulate.
            stepCount = 1;
            startX = camX;
            startY = camY;
        }
    }

    public static void updateCamera(boolean scrollNow) {
        // Runs once per match frame, after updateMatch. scrollNow, or a pending cameraForce, jumps
        // straight to the target and zeroes the velocity; cameraForce is cleared so it acts only
        // once. Mode 0 picks its own target, mode 1 uses the set actor, and mode 2 glides to the
        // point from moveCamera.
        try {
            if (cameraForce) {
                scrollNow = true;
                cameraForce = false;
            }

            if (cameraMode == 0) {
                // In free mode the camera follows Player2.ballOwner once it has held the ball
                // for more than 2 ticks or play is stopped; otherwise it follows the ball.
                if (Player2.ballOwner != null && (Player2.tickCount > 2 || Match.state != 0)) {
                    if (Player2.ballOwner != null) {
                        cameraTarget = Player2.ballOwner;
                    }

                    cameraFollow = true;
                } else {
                    cameraTarget = Actor.player;
                    cameraFollow = false;
                }
            }

            if (cameraMode == 0 || cameraMode == 1) {
                worldToScreen(cameraTarget.posX, cameraTarget.posY, 0);
                // In these modes stepX and stepY become the gap between the target's ground
                // projection and its drawn screen position, and limitStep uses them as the
                // per-frame cap.
                stepX = isoX - cameraTarget.screenX;
                stepY = isoY - cameraTarget.screenY;
                targetX = isoX - screenW / 2;
                targetY = isoY - screenH / 2;
                if (cameraFollow) {
                    // cameraFollow requires a Player2 target. Any other Actor throws on this cast,
                    // and the catch then skips the rest of this frame's camera update.
                    switch (((Player2) cameraTarget).facing) {
                        case 0:
                            targetX -= 21;
                            targetY -= 20;
                            break;
                        case 1:
                            targetY -= 20;
                            break;
                        case 2:
                            targetX += 21;
                            targetY -= 20;
                            break;
                        case 3:
                            targetX += 21;
                            break;
                        case 4:
                            targetX += 21;
                            targetY += 20;
                            break;
                        case 5:
                            targetY += 20;
                            break;
                        case 6:
                            targetX -= 21;
                            targetY += 20;
                            break;
                        case 7:
                            targetX -= 21;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (scrollNow) {
                camX = targetX;
                camY = targetY;
                velX = 0;
                velY = 0;
            } else if (cameraMode == 2) {
                cameraArrived = false;
                int nextX = startX + (stepX * stepCount >> 8);
                int nextY = startY + (stepY * stepCount >> 8);
                // crossesLine is true when the current and next positions lie on opposite sides
                // of the line through the target perpendicular to the move, i.e. this step would
                // pass the target. The camera then snaps onto it, and cameraArrived turns true on
                // the following frame.
                if (crossesLine(targetX, targetY, camX, camY, nextX, nextY)) {
                    camX = targetX;
                    camY = targetY;
                } else if (camX == targetX && camY == targetY) {
                    cameraArrived = true;
                } else {
                    camX = nextX;
                    camY = nextY;
                    ++stepCount;
                }
            } else {
                int dx = targetX - camX;
                int dy = targetY - camY;
                int stepCapX = limitStep(dx, stepX);
                int stepCapY = limitStep(dy, stepY);
                // A step against the previous frame's motion is dropped, so the camera halts for
                // one frame before it reverses.
                if (velX > 0 && stepCapX < 0 || velX < 0 && stepCapX > 0) {
                    stepCapX = 0;
                }

                if (velY > 0 && stepCapY < 0 || velY < 0 && stepCapY > 0) {
                    stepCapY = 0;
                }

                camX += stepCapX;
                camY += stepCapY;
                velX = stepCapX;
                velY = stepCapY;
            }

            camX = clamp(camX, 0, Engine.maxX);
            camY = clamp(camY, 0, Engine.maxY);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns delta when it is within |limit|; otherwise returns |limit| + 1, or + 2 when |delta|
     * >= 16, with delta's sign. Examples: (50, 6) gives 8, (-10, 3) gives -4, and (5, 6) gives 5.
     */
    private static int limitStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit)) {
            delta = (delta >= 0 ? 1 : -1) * ((Math.abs(delta) >= 16 ? 2 : 1) + Math.abs(limit));
        }

        return delta;
    }

    /**
     * Fills the green pitch below y 14, then draws the outline segments, the arcs other than
     * numbers 1 and 2, and the three filled rectangles. Positions are shifted by the camera; sizes
     * and angles are not.
     */
    private static void drawPitchLines() {
        try {
            graphics.setClip(0, 14, screenW, screenH);
            graphics.setColor(243459);
            graphics.fillRect(0, 14, screenW, screenH);
            graphics.setColor(16777215);
            drawPitchOutline();

            for (int i = 0; i < 7; ++i) {
                if (i != 1 && i != 2) {
                    graphics.drawArc(pitchLines[i * 6 + 68] - camX, pitchLines[i * 6 + 69] - camY, pitchLines[i * 6 + 70], pitchLines[i * 6 + 71], pitchLines[i * 6 + 72], pitchLines[i * 6 + 73]);
                }
            }

            for (int i = 0; i < 3; ++i) {
                graphics.fillRect(pitchLines[i * 4 + 110] - camX, pitchLines[i * 4 + 111] - camY, pitchLines[i * 4 + 112], pitchLines[i * 4 + 113]);
            }

            resetClip();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void drawPitchOutline() {
        for (int n = 0; n < 17; ++n) {
            graphics.drawLine(pitchLines[n * 4] - camX, pitchLines[n * 4 + 1] - camY, pitchLines[n * 4 + 2] - camX, pitchLines[n * 4 + 3] - camY);
        }

    }

    private static void drawActors() {
        try {
            // The draw list pendingArray is rebuilt from empty each frame.
            Actor.slotCount = 0;
            int ballX = 0;
            int ballY = 0;

            // Hidden actors (mobility 3) are skipped, and mobility 2 is drawn at once, beneath
            // everything sorted. The rest are insertion-sorted by screenY, with a new actor placed
            // before any of equal screenY.
            for (int n = 0; n < Actor.actorCount; ++n) {
                Actor actor = Actor.actors[n];
                if (actor.mobility != 3) {
                    actor.updateScreen(camX, camY);
                    if (actor.visible || actor.type == 2) {
                        if (actor.mobility == 2) {
                            actor.draw(graphics, camX, camY);
                        } else {
                            // The ball is sorted by Actor.shadowX/shadowY, its ground point, rather
                            // than its own position. Its real screen position is restored after
                            // the loop.
                            if (actor.type == 2) {
                                ballX = actor.screenX;
                                ballY = actor.screenY;
                                actor.screenX = Actor.shadowX;
                                actor.screenY = Actor.shadowY;
                            }

                            // 按 isoY 插入排序，保证前后遮挡正确
                            int insertAt;
                            for (insertAt = 0; insertAt < Actor.slotCount && Actor.pendingArray[insertAt].screenY < actor.screenY; ++insertAt) {
                            }

                            for (int j = Actor.slotCount; j > insertAt; --j) {
                                Actor.pendingArray[j] = Actor.pendingArray[j - 1];
                            }

                            Actor.pendingArray[insertAt] = actor;
                            ++Actor.slotCount;
                        }
                    }
                }
            }

            Actor.player.screenX = ballX;
            Actor.player.screenY = ballY;
            // Near either goal the ball and the net (type 3) are reordered by Actor.playerAhead.
            // The ball moves just before the net when it is not on top, or just after it when it
            // is.
            if (Actor.player.posX > 135168 || Actor.player.posX < -135168) {
                int netIdx = -1;
                int ballIdx = -1;

                for (int i = 0; i < Actor.slotCount; ++i) {
                    Actor drawn = Actor.pendingArray[i];
                    if (drawn.type == 3) {
                        netIdx = i;
                    } else if (drawn.type == 2) {
                        ballIdx = i;
                    }
                }

                if (netIdx != -1 && ballIdx != -1) {
                    if (netIdx < ballIdx) {
                        if (!Actor.playerAhead()) {
                            for (int i = ballIdx; i > netIdx; --i) {
                                Actor.pendingArray[i] = Actor.pendingArray[i - 1];
                            }

                            Actor.pendingArray[netIdx] = Actor.player;
                        }
                    } else if (Actor.playerAhead()) {
                        for (int i = ballIdx; i < netIdx; ++i) {
                            Actor.pendingArray[i] = Actor.pendingArray[i + 1];
                        }

                        Actor.pendingArray[netIdx] = Actor.player;
                    }
                }
            }

            // Drawn in list order, lower screenY first, so nearer actors cover farther ones.
            for (int i = 0; i < Actor.slotCount; ++i) {
                Actor.pendingArray[i].draw(graphics, camX, camY);
            }

            // Animations step after drawing, so their change shows on the next frame.
            for (int i = 0; i < Actor.actorCount; ++i) {
                Actor actor = Actor.actors[i];
                if (actor.type == 2) {
                    // speed is capped at 1024 and the threshold is 10 - speed/64; the ball animates
                    // only while that is below 8, i.e. speed >= 192. Example: speed = 512 gives
                    // threshold 2, so the frame advances every third call. A slower ball does not
                    // animate.
                    int speed = Math.abs(actor.velX) + Math.abs(actor.velY) + Math.abs(actor.velZ);

                    if (speed > 1024) {
                        speed = 1024;
                    }

                    // 球速越快，动画切换越频繁
                    int adaptiveThreshold = 10 - (speed >> 6);

                    if (ballFrameTicks++ >= adaptiveThreshold && adaptiveThreshold < 8) {
                        ballFrameTicks = 0;
                        actor.animate();
                    }
                } else if (actor.mobility != 3) {
                    actor.animate();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a centred 116x24 box with the text centred inside.
     */
    private static void drawBanner(String text) {
        graphics.setColor(999718);
        graphics.fillRect(screenW / 2 - 58, screenH / 2 - 12, 116, 24);
        graphics.setColor(16752128);
        int height = graphics.getFont().getHeight();
        graphics.drawString(text, screenW / 2, screenH / 2 - height / 2, 17);
    }

    private static void drawHud() {
        try {
            // The power bar spans x 83..123 at y 100 and is 40 * pressCounter / 12 px wide;
            // pressCounter 6 gives 20 px. Its slices go from pale red (255, 200, 200) toward full
            // red by 5 per pixel, and nine dividers split it into 4-px steps.
            if (Player2.passCounter == 2 || Player2.passCounter == 3 || frameCounter < Player2.lastBallTime) {
                int barW = 40 * Player2.pressCounter / (Player2.passCounter != 2 ? 12 : 12);
                for (int i = 0; i < barW - 1; ++i) {
                    int shade;
                    if ((shade = 200 - 5 * i) < 0) {
                        shade = 0;
                    }

                    graphics.setColor(255, shade, shade);
                    graphics.drawLine(84 + i, 100, 84 + i, 104);
                }

                graphics.setColor(16777215);
                graphics.drawRect(83, 100, 40, 5);

                for (int i = 0; i < 9; ++i) {
                    graphics.drawLine(83 + (i + 1) * 4, 100, 83 + (i + 1) * 4, 104);
                }

                // The kick mark sits at 40 * kickCounter / 12; past 41 it is pinned to the end in
                // another colour.
                if (Player2.kickCounter != 0) {
                    int markX = 40 * Player2.kickCounter / (Player2.passCounter != 2 ? 12 : 12);
                    if (41 < markX) {
                        markX = 40;
                        graphics.setColor(16643076);
                    } else {
                        graphics.setColor(255);
                    }

                    graphics.fillRect(83 + markX, 101, 2, 4);
                }
            }

            // In states 1 and 2 during phase 3, below 10025 phase ticks, a banner shows:
            // strings[6] in stage 3 with state 2, strings[59] otherwise.
            if ((Match.state == 2 || Match.state == 1) && Match.phase == 3 && Match.phaseTicks < 10025) {
                if (halfStage == 3 && Match.state == 2) {
                    drawBanner(strings[6]);
                } else {
                    drawBanner(strings[59]);
                }
            }

            // Between phase ticks 6 and 19 a banner per state shows. State 1 shows both flags and
            // the score instead.
            if (Match.phaseTicks > 5 && Match.phaseTicks < 20) {
                switch (Match.state) {
                    case 1:
                        if (screenH == 149) {
                            if (homeFlagImg == null) {
                                homeFlagImg = Image.createImage("/n1.png");
                            }
                            if (awayFlagImg == null) {
                                awayFlagImg = Image.createImage("/n2.png");
                            }
                        } else {
                            if (homeFlagImg == null) {
                                homeFlagImg = Image.createImage("/flage" + homeFlag + ".png");
                            }
                            if (awayFlagImg == null) {
                                awayFlagImg = Image.createImage("/flage" + awayFlag + ".png");
                            }
                        }

                        graphics.setColor(16711680);

                        graphics.drawImage(homeFlagImg, 5, 93, 0);
                        graphics.drawString(" - ", screenW / 2, 90, 17);

                        // The score of the side other than Match.kickoffSide blinks, drawn on 2 of
                        // every 4 timer ticks.
                        if (Match.kickoffSide == 1) {
                            if ((Match.phaseTicks & 3) > 1) {
                                graphics.drawString(Integer.toString(goalCounts[0][rankIndex]), screenW / 2 - font.stringWidth(Integer.toString(goalCounts[0][rankIndex])) - 20, 90, 17);
                            }

                            graphics.drawString(Integer.toString(goalCounts[1][rankIndex]), screenW / 2 + 20, 90, 17);
                        } else {
                            if ((Match.phaseTicks & 3) > 1) {
                                graphics.drawString(Integer.toString(goalCounts[1][rankIndex]), screenW / 2 + 20, 90, 17);
                            }

                            graphics.drawString(Integer.toString(goalCounts[0][rankIndex]), screenW / 2 - font.stringWidth(Integer.toString(goalCounts[0][rankIndex])) - 20, 90, 17);
                        }

                        graphics.drawImage(awayFlagImg, screenW - 5 - homeFlagImg.getWidth(), 93, 0);
                        break;
                    case 3:
                        drawBanner(strings[61]);
                        break;
                    case 4:
                        drawBanner(strings[63]);
                        break;
                    case 5:
                        drawBanner(strings[64]);
                        break;
                    case 7:
                        drawBanner(strings[65]);
                        break;
                    case 8:
                    case 9:
                        if (halfStage == 1 || halfStage == 3) {
                            drawBanner(strings[67]);
                        } else if (halfStage == 2 || halfStage == 4) {
                            drawBanner(strings[66]);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Top bar of the match: 14 px high on 128-px wide screens, else 24. The clock is
            // right-aligned (anchor 24) at x 155, and the score sits between the two flags at the
            // left. The shoot-out shows 30:00, and shoot-out-only matches hide the clock.
            if (screen == 4) {
                graphics.setFont(smallFont);
                StringBuffer sb = new StringBuffer();
                graphics.setClip(0, 0, screenW, screenH);
                int clockX = 0;
                int barH = 0;
                graphics.setColor(1717547);
                if (screenW == 128) {
                    barH = 14;
                    graphics.fillRect(0, 0, screenW, barH);
                    clockX = 118;
                } else {
                    barH = 24;
                    graphics.fillRect(0, 0, screenW, barH);
                    clockX = 155;
                }

                graphics.setColor(16777215);
                if (halfStage == 99) {
                    sb.append("30:00");
                } else {
                    if (minutesShown < 10) {
                        sb.append('0');
                    }

                    sb.append(minutesShown).append(":");
                    if (secondsShown < 10) {
                        sb.append('0');
                    }

                    sb.append(secondsShown);
                }

                if (!shootoutOnly) {
                    graphics.drawString(sb.toString(), clockX, barH / 2 - fontHeight / 2, 24);
                }

                graphics.setClip(0, 0, screenW, screenH);
                if (screenH == 149) {
                    if (homeFlagImg == null) {
                        homeFlagImg = Image.createImage("/n1.png");
                    }
                    if (awayFlagImg == null) {
                        awayFlagImg = Image.createImage("/n2.png");
                    }
                } else {
                    if (homeFlagImg == null) {
                        homeFlagImg = Image.createImage("/flage" + homeFlag + ".png");
                    }
                    if (awayFlagImg == null) {
                        awayFlagImg = Image.createImage("/flage" + awayFlag + ".png");
                    }
                }

                if (screenW == 128) {
                    graphics.setColor(16777215);
                    sb.setLength(0);
                    // Score as "home-away".
                    sb.append(goalCounts[0][rankIndex]).append('-').append(goalCounts[1][rankIndex]);
                    smallFont.stringWidth(sb.toString());
                    graphics.drawImage(homeFlagImg, 2, 3, 0);
                    graphics.drawString(sb.toString(), 2 + homeFlagImg.getWidth() + 2, barH / 2 - fontHeight / 2, 20);
                    graphics.drawImage(awayFlagImg, 2 + homeFlagImg.getWidth() + 4 + font.stringWidth(sb.toString()), 3, 0);
                } else {
                    graphics.setColor(16777215);
                    sb.setLength(0);
                    sb.append(goalCounts[0][rankIndex]).append('-').append(goalCounts[1][rankIndex]);
                    smallFont.stringWidth(sb.toString());
                    graphics.drawImage(homeFlagImg, 5, 1, 0);
                    graphics.drawString(sb.toString(), 5 + homeFlagImg.getWidth() + 2, barH / 2 - fontHeight / 2, 20);
                    graphics.drawImage(awayFlagImg, 5 + homeFlagImg.getWidth() + 4 + font.stringWidth(sb.toString()), 1, 0);
                }
            }
            graphics.setClip(0, 0, screenW, screenH);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void drawPowerBar() {
        try {
            // Shown only in open play (or with Match.replayReady) while the selected home unit is
            // in view and its arc range is non-empty. The range test also keeps the divisions
            // below away from zero.
            showRadar = (Match.state == 0 && halfStage != 99 || Match.replayReady)
                    && (Player2.ballOwner == null || Player2.ballOwner.team.side == 0) && Player2.controlledPlayer != null
                    && Player2.controlledPlayer.computeSideBounds() && Player2.zoneMinY != Player2.zoneMaxY && Actor.mode != 2;
            if (!showRadar) {
                return;
            }

            // The 41-pixel track 83..124 spans zoneMinY..zoneMaxY. The highlighted part covers
            // -9472..9472 of that range (776704 = 41 * 18944), clipped to the track.
            int barLen = 776704 / (Player2.zoneMaxY - Player2.zoneMinY);
            int barX;
            // Example: zoneMinY -18944 and zoneMaxY 18944 give barLen 20 and barX 83 +
            // 9472*41/37888 = 93, so all 20 px fit inside the track.
            int drawLen = (barX = sweepStart + (-9472 - Player2.zoneMinY) * 41 / (Player2.zoneMaxY - Player2.zoneMinY)) + barLen > 124 ? 124 - barX : barLen;
            if (barX < sweepStart) {
                drawLen = barX + drawLen - sweepStart;
                barX = sweepStart;
            }

            graphics.setColor(15632435);
            graphics.fillRect(barX + 1, 107, drawLen, 5);
            graphics.setColor(16777215);
            graphics.drawRoundRect(82, 107, 42, 5, 2, 2);
            if (Player2.passCounter != 3 && (Player2.controlledPlayer == null || Player2.controlledPlayer.pendingAction != 4) || Match.state != 0 && Match.phase != 8) {
                // The cursor sweeps back and forth over 83..124 by maxStamina pixels per frame,
                // reversing at each end.
                radarX += radarDir ? Player2.controlledPlayer.maxStamina : -Player2.controlledPlayer.maxStamina;
                if (radarX >= 124) {
                    radarX = 124;
                    radarDir = false;
                } else if (radarX <= sweepStart) {
                    radarX = sweepStart;
                    radarDir = true;
                }
            }

            graphics.setColor(16777215);
            graphics.drawLine(radarX - 2, 109, radarX + 2, 109);
            graphics.drawLine(radarX, 107, radarX, 112);
            graphics.setClip(0, 14, screenW, screenH);
            // The marker is drawn on the goal line the home team attacks, with animation 5 at the
            // right goal and 6 at the left.
            int goalX = Match.homeTeam.facingRight ? 135168 : -135168;
            // The cursor position maps linearly into zoneMinY..zoneMaxY, and the marker sits at
            // that value on the x = ±135168 line of the goal being attacked. radarX 83 gives
            // zoneMinY, 124 gives zoneMaxY.
            worldToScreen(goalX, Player2.zoneMinY + (Player2.zoneMaxY - Player2.zoneMinY) * (radarX - sweepStart) / 41, 0);
            Actor.ballB.setAnimation(goalX <= 0 ? 6 : 5, true);
            Actor.ballB.screenX = isoX;
            Actor.ballB.screenY = isoY;
            Actor.ballB.draw(graphics, camX, camY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateKeys() {
        // Runs once at the start of each paint. keysPressed gets the keys held now but not at the
        // last frame start, keysLifted gets those released since, and the snapshot moves on.
        keysPressed = ~keysPrevHeld & keysHeld;
        keysLifted = keysPrevHeld & ~keysHeld;
        keysPrevHeld = keysHeld;
    }

    private static void clearKeys() {
        // Runs at the end of each paint outside the intro. It applies releases that keyReleased
        // deferred, so a key pressed and released within one frame still counts as pressed once.
        keysHeld &= ~keysReleased;
        keysReleased = 0;
    }

    public final void keyPressed(int code) {
        // lastKey is set first because keyCodeMask reads it. The press is recorded under bit index
        // log2(mask); for example, 256 gives 8 and 8192 gives 13.
        lastKey = code;
        keysHeld |= keyCodeMask(code);
        int idx = log2(keyCodeMask(code));
        keyDownPrev[idx] = keyDownTimes[idx];
        keyDownTimes[idx] = frameCounter;
    }

    public final void keyReleased(int code) {
        lastKey = code;
        // A key already seen held by a frame is released at once. A key pressed since the last
        // frame start is released only by clearKeys, after the frame has seen the press.
        if ((keysPrevHeld & keyCodeMask(code)) != 0) {
            keysHeld &= ~keyCodeMask(code);
            return;
        }
        keysReleased |= keyCodeMask(code);
    }

    public static boolean keyHeld(int code) {
        // True while any bit of code is held.
        return (keysHeld & code) != 0;
    }

    public static boolean isKeyPressed(int code) {
        // True only in the frame where a bit of code became held.
        return (keysPressed & code) != 0;
    }

    public static boolean isKeyReleased(int code) {
        return (keysLifted & code) != 0;
    }

    public static boolean sprintHeld() {
        // A sprint is a double-tapped direction (keyDoubleTapped), so it lasts while any direction
        // key (bits 1..128) is still held.
        return keyHeld(255);
    }

    public static boolean keyDoubleTapped(int code) {
        // True on the press frame and the next one when the press before came under 4 frames
        // earlier. Presses at frames 10 and 12 count; presses at 10 and 14 do not.
        int idx = log2(code);
        if (frameCounter - keyDownTimes[idx] > 1L) {
            return false;
        }
        return keyDownTimes[idx] - keyDownPrev[idx] < 4L;
    }

    public static boolean anyKeyPressed() {
        checkingAll = true;
        // 4095 covers bits 1 to 2048, every key except the two soft keys.
        boolean result = isKeyPressed(4095);
        checkingAll = false;
        return result;
    }

    public static int keyToCode(int keyCode) {
        // Maps key codes to one bit each: up 1, down 16, left 64 and right 4 (arrow codes -1..-4
        // and keypad '2', '8', '4', '6'), fire 256 (-5 and '5'), left soft 4096, right soft 8192,
        // '#' 512, '*' 2048, '0' 1024, and '1', '3', '7', '9' to 128, 2, 32 and 8. Any other code
        // gives 0.
        switch (keyCode) {
            case -1:
            case 50:
            case 4115:
                return 1;
            case -2:
            case 56:
            case 4117:
                return 16;
            case -3:
            case 52:
            case 4114:
                return 64;
            case -4:
            case 54:
            case 4116:
                return 4;
            case -20:
            case -5:
            case 20:
            case 53:
            case 4100:
                return 256;
            case -21:
            case -6:
            case 4147:
                return 4096;
            case -22:
            case -7:
            case 4173:
                return 8192;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    // 使用 lastKey 获取映射后的键码
    private static int keyCodeMask(int keyCode) {
        return keyToCode(lastKey);
    }

    private static short readShort(byte[] bytes, int index) {
        // Big-endian signed 16 bits: bytes 0x01 0x02 give 258.
        return (short) ((bytes[index] & 255) << 8 | bytes[index + 1] & 255);
    }

    private static int readInt(byte[] bytes, int index) {
        // Little-endian, unlike readShort: bytes 0x10 0 0 0 give 16.
        return (bytes[index + 3] & 255) << 24 | (bytes[index + 2] & 255) << 16 | (bytes[index + 1] & 255) << 8 | bytes[index] & 255;
    }

    /**
     * Floor of log2 by a binary search over bit positions; 0 and 1 both give 0. Example 4096: 8
     * after the first test, 12 after the second, no more after that, so 12.
     */
    private static int log2(int n) {
        byte bits;
        int x;
        if (n >= 65536) {
            bits = 16;
            x = 16777216;
        } else {
            bits = 0;
            x = 256;
        }

        if (n >= x) {
            bits += 8;
            x <<= 4;
        } else {
            x >>= 4;
        }

        if (n >= x) {
            bits += 4;
            x <<= 2;
        } else {
            x >>= 2;
        }

        if (n >= x) {
            bits += 2;
            x <<= 1;
        } else {
            x >>= 1;
        }

        if (n >= x) {
            ++bits;
        }

        return bits;
    }

    public static int clamp(int value, int lo, int hi) {
        // hi is tested first, so with lo > hi the result is hi.
        if (value > hi) {
            return hi;
        }
        if (value < lo) {
            return lo;
        }
        return value;
    }

    public static int randomInRange(int min, int max) {
        // Both ends are inclusive and reversed bounds are swapped: randomInRange(0, 4) gives 0..4.
        if (max == min) return min;
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // 近似计算 sqrt(x^2 + y^2)
    public static int dist(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // The result is max + 3/8 of min. For example, (100, 100) gives 137 against the exact 141.
        int min = x <= y ? x : y;
        return x + y - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int length(int dxWorld, int dyWorld) {
        // Rotates the world delta with fixed ratios and doubles the second component before
        // dist, so offsets along that axis weigh twice as much.
        int dx = dyWorld * 527 / 672 + dxWorld * 839 / 1056;
        int dy = dyWorld * 176 / 672 + dxWorld * -280 / 1056;
        return dist(dx, dy << 1);
    }

    public static boolean crossesLine(int targetX, int targetY, int ptAx, int ptAy, int ptBx, int ptBy) {
        // Each side of the test equals (A - B)·(P - T) for P = A and P = B. A point exactly on the
        // line counts as the non-positive side.
        int dx = ptAx - ptBx;
        int dy = ptAy - ptBy;
        int offset = ptBx * targetX - ptAx * targetX + ptBy * targetY - ptAy * targetY;
        return dx * ptAx + dy * ptAy + offset > 0 ^ dx * ptBx + dy * ptBy + offset > 0;
    }

    public static boolean nearSegment(int ax, int ay, int bx, int by, int vx, int vy, int radius) {
        // True when A equals B or V, or when A projects strictly between B and V and lies within
        // radius of line BV. Radius is multiplied by the dist segment length instead of
        // dividing the cross product, so there is no division. Points beyond either end give false
        // however close they are.
        if (ax == bx && ay == by || ax == vx && ay == vy) {
            return true;
        }
        int dx = bx - vx;
        int dy = by - vy;
        int cross = vx * ax - bx * ax + vy * ay - by * ay;
        if (((dx * bx + dy * by + cross > 0 ? 1 : 0) ^ (dx * vx + dy * vy + cross > 0 ? 1 : 0)) != 0) {
            return Math.abs(-dy * ax + dx * ay + vx * by - bx * vy) <= radius * dist(dx, dy);
        }
        return false;
    }

    // 牛顿迭代开方，定点数（8 位小数）
    public static int sqrtFixed(int value) {
        if (value == 0) {
            return 0;
        }
        // Stops once two successive guesses differ by less than 256, one unit, and returns the
        // older guess. value/guess is an integer division.
        int guess = value;
        while (true) {
            int next = guess + value / guess * 256 >> 1;
            if ((guess < next ? next - guess : guess - next) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    /**
     * Loads team flag into side. The 16-byte record at 32 + 16*flag holds a name offset (2 bytes),
     * the name length, a 3-char code, two kits of three colour bytes, one skipped byte, the first
     * squad number (2 bytes) and a ratings byte. The squad comes in through loadPlayers. Then each
     * player's colour byte is replaced by a palette index, with one palette built per new colour
     * pair using the chosen kit (kit 0 the first, any other the second).
     */
    private static void loadTeam(int side, int flag, int kit) {
        // Team 31's record ends at byte 543, right before the player records at 544.
        int offset = 32 + 16 * flag;
        short nameOffset = readShort(dbData, offset);
        offset += 2;
        byte nameLength = dbData[offset++];
        teamNames[side] = readString(nameOffset, nameLength);
        if (side == 0 || side == 1) {
            teamNames[side] = countryNames[flag];
        }
        smallLabels[side] = new String(dbData, 32 + 16 * flag + 3, 3);
        offset += 3;
        byte firstKit1 = dbData[offset++];
        byte firstKit2 = dbData[offset++];
        byte firstKit3 = dbData[offset++];
        byte secondKit1 = dbData[offset++];
        byte secondKit2 = dbData[offset++];
        byte secondKit3 = dbData[offset];
        offset += 2;
        short squadStart = readShort(dbData, offset);
        offset += 2;
        loadPlayers(side, squadStart);
        byte ratings = dbData[offset];
        teamRatings[side][0] = (byte) (ratings >> 6 & 3);
        teamRatings[side][1] = (byte) (ratings >> 4 & 3);
        byte paletteCount = 0;
        byte[][] palettes = new byte[11][2];
        for (int player = 0; player < 11; player++) {
            int index = side * 66 + player * 6 + 5;
            // The colour byte's bits 7-6 give the primary tone 12..15 and bits 5-3 the secondary
            // 15..22. Code 4 (tone 19) takes the primary tone instead.
            byte primaryTone = (byte) ((squadData[index] >> 6 & 3) + 12);
            byte secondaryTone;
            if ((secondaryTone = (byte) ((squadData[index] >> 3 & 7) + 15)) - 15 == 4) {
                secondaryTone = primaryTone;
            }
            // 相同配色的球员共用同一个调色板
            int found = 0;
            for (int k = 1; k < paletteCount; k++) {
                if (palettes[k][0] == secondaryTone && palettes[k][1] == primaryTone) {
                    found = 1;
                    squadData[index] = (byte) (4 + 11 * side + k);
                    break;
                }
            }
            if (found == 0) {
                palettes[paletteCount][0] = secondaryTone;
                palettes[paletteCount][1] = primaryTone;
                if (kit == 0) {
                    SpriteSheet.buildPalette(4 + 11 * side + paletteCount, 11, firstKit1, firstKit2, firstKit3, primaryTone, secondaryTone);
                } else {
                    SpriteSheet.buildPalette(4 + 11 * side + paletteCount, 11, secondKit1, secondKit2, secondKit3, primaryTone, secondaryTone);
                }
                // Palette numbers run from 4 + 11*side, so side 1's third new palette is 17.
                squadData[index] = (byte) (4 + 11 * side + paletteCount);
                paletteCount++;
            }
        }
    }

    private static void loadPlayers(int side, int squadStart) {
        for (int player = 0; player < 11; player++) {
            int base = side * 66 + player * 6;
            // squadStart counts from 1: with squadStart 1, player 0 is the record at 544.
            int record = 544 + 5 * (squadStart + player - 1);
            short nameOffset = readShort(dbData, record);
            record += 2;
            byte nameLength = dbData[record];
            record++;
            playerNames[side][player] = readString(nameOffset, nameLength);
            short stats = dbData[record++];
            // The skill byte holds four 2-bit fields, low bits first, each stored as 3 - value.
            // Example: 27 (00 01 10 11) gives 0, 1, 2, 3.
            squadData[base + 0] = (byte) (3 - (stats & 3));
            squadData[base + 1] = (byte) (3 - (stats >> 2 & 3));
            squadData[base + 2] = (byte) (3 - (stats >> 4 & 3));
            squadData[base + 3] = (byte) (3 - (stats >> 6 & 3));
            squadData[base + 4] = (byte) randomInRange(0, 4);
            squadData[base + 5] = dbData[record];
        }
    }

    private static String readString(int offset, int length) {
        // One char per byte, 0..255, read from offset + 2304.
        char[] chars = new char[length];

        for (int i = 0; i < length; ++i) {
            chars[i] = (char) (dbData[offset + 2304 + i] & 255);
        }

        return new String(chars);
    }

    // Reads the formation records (rs.bin block 5) into formData; the stream stands at block 1.
    private static void loadFormations() throws IOException {
        // Skips blocks 1 to 4 and reads block 5 into formData, which takes at most 938 bytes
        // (14*67).
        dataStream.readFully(new byte[offsets[5] - offsets[1]]);
        dataStream.readFully(formData, 0, offsets[6] - offsets[5]);
    }

    /**
     * Plays a music cue when sound is on (soundOn): 8 the menu theme, looped, 4 a win, 10 a
     * loss. The music that played before stops.
     */
    public static void playMusic(int id) {
        stopMusic();
        if (soundOn) {
            try {
                music = Manager.createPlayer("".getClass().getResourceAsStream("/m" + id + ".mid"), "audio/midi");
                // Loop count -1 repeats the menu theme without end; other tunes play once.
                music.setLoopCount(id == 8 ? -1 : 1);
                music.start();
            } catch (Exception e) {
            }
        }
    }

    // Stops and closes the music that plays.
    private static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    // 切到后台时暂停比赛
    public final void hideNotify() {
        if (screen == 4) {
            switchScreen(2);
            goToScreen(217);
            fromMatch = true;
        }
    }

    /**
     * The same pause steps as hideNotify.
     */
    public void pauseIfInMatch() {
        if (screen == 4) {
            switchScreen(2);
            goToScreen(217);
            fromMatch = true;
        }
    }

    public final void showNotify() {
    }

    /**
     * Forgets the keys that were down when another Displayable (CMIDlet's form) took the display:
     * their releases went there, so the canvas would otherwise keep them held.
     */
    public void reset() {
        keysHeld = 0;
        keysPrevHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysLifted = 0;
    }

    /**
     * Counts one event for side in goalCounts column stat: a goal (rankIndex) or a stat column.
     */
    public static void addStat(int side, int stat) {
        goalCounts[side][stat]++;
    }

    /**
     * Sound effects of the match: 1 pass, 2 shot, 3 tackle, 4 and 6 at restarts, 7 lost, 9
     * won, 11 and 12 the end of a period.
     */
    public static void playSound(int id) {
        if (soundOn) {
            try {
                // MIDI note 60 + 2*id, middle C plus a whole tone per id, for 120 ms at volume 80.
                Manager.playTone(60 + id * 2, 120, 80);
            } catch (Exception e) {
            }
        }
    }

    // Debug messages from Match and Player2.
    public static void log(String text) {
        System.out.println(text);
    }

    /**
     * Match's hand-over to a dialog page (51) after a goal. The canvas has no such page and shows
     * the goal in its HUD, so the dialog counts as done at once and the kick-off goes on.
     */
    public static void changeState(int state) {
    }

    public static void showDialog(int page) {
        Match.handledKick = true;
    }

    /**
     * Cues the canvas has nothing for: it always draws the HUD and score in a match, and it has no
     * player portrait, no restart cut-scene, no ball state after a rebound off the goal frame, no
     * goal bookkeeping beyond addStat and no second sprite layer (Actor.draw draws the frame).
     */
    public static void setHudVisible(boolean visible) {
    }

    public static void setScoreVisible(boolean visible) {
    }

    public static void showPortrait(String name) {
    }

    public static void setCameraTarget(int side, int setting) {
    }

    public static void setBallState(int state) {
    }

    public static void resetTeam(int side) {
    }

    public static void drawSpritePart(int sheet, int x, int y, boolean flipX, boolean flipY, int frame, int palette, int side, int role, int variant) {
    }

    public static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int textColor, int anchor) {
        // Draws the text at the eight neighbouring offsets in outlineColor, then once in
        // textColor on top. Equal colours draw it only once. The small proportional font is
        // always set.
        g.setFont(Font.getFont(64, 0, 8));

        if (outlineColor == textColor) {
            g.setColor(outlineColor);
            g.drawString(str, x, y, anchor);
            return;
        }
        g.setColor(outlineColor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    public static void drawListPage(Graphics g, int startX, int startY, int lineStep, boolean drawMenu) {
        int top = startY;
        int spacing = 10;
        // Each row takes fontHeight + 10 between equal top and bottom margins. With a 14-px font
        // that is 300 / 24 = 12 rows per page.
        int linesPerPage = (screenH - top * 2) / (spacing + fontHeight);
        int left = startX;
        if (screenW == 128) {
            g.setColor(15000804);
            g.fillRect(0, 0, screenW, screenH);
        } else {
            if (menuBg == null) {
                menuBg = loadImage("menu_bg.png");
                if (screenW == 208) {
                    menuBg = ImageScaler.scaleImage(menuBg, screenW, screenH);
                }
            }
            g.drawImage(menuBg, 0, 0, 0);
        }

        int lastPage;
        int pageLines;
        // Paging example: 25 rows at 12 per page give lastPage 2 with one row on it; 24 rows give
        // lastPage 1 with a full last page.
        if (listCount <= linesPerPage) {
            lastPage = 0;
            pageLines = listCount;
        } else {
            if (listCount % linesPerPage == 0) {
                lastPage = listCount / linesPerPage - 1;
            } else {
                lastPage = listCount / linesPerPage;
            }
            if (listPage < lastPage) {
                pageLines = linesPerPage;
            } else if (listCount % linesPerPage == 0) {
                pageLines = linesPerPage;
            } else {
                pageLines = listCount % linesPerPage;
            }
        }
        g.setFont(font);
        g.setColor(16777215);
        if (screenW == 128) {
            g.setColor(0);
        }

        for (int n = listPage * linesPerPage; n < listPage * linesPerPage + pageLines; n++) {
            g.drawString(listLines[n], left, top + (n - listPage * linesPerPage) * (fontHeight + spacing), 0);
        }
        drawBackButton(g);

        // 使用上下键翻页，返回键退出
        if (isKeyPressed(1)) {
            if (listPage > 0) {
                --listPage;
            } else {
                listPage = lastPage;
            }
        } else if (isKeyPressed(16)) {
            if (listPage < lastPage) {
                ++listPage;
            } else {
                listPage = 0;
            }
        } else if (isKeyPressed(8192)) {
            listPage = 0;

            for (int i = 0; i < listCount; ++i) {
                listLines[i] = null;
            }

            listCount = 0;
            if (fromGameMatch) {
                goToScreen(217);
            } else {
                goToScreen(201);
            }
        }

    }

    public static void drawBackButton(Graphics g) {
        // White text with a black outline at the bottom right; drawOkButton puts its text at the
        // bottom left.
        g.setFont(font);
        drawOutlinedText(g, "返回", screenW - font.stringWidth("返回") - 2, screenH - fontHeight - 1, 0, 16777215, 0);
    }

    public static void drawExitButton(Graphics g) {
        g.setFont(font);
        drawOutlinedText(g, "退出", screenW - font.stringWidth("返回") - 2, screenH - fontHeight - 1, 0, 16777215, 0);
    }

    public static void drawOkButton(Graphics g) {
        g.setFont(font);
        drawOutlinedText(g, "确定", 1, screenH - fontHeight - 1, 0, 16777215, 0);

    }

    public static void drawMenuButton(Graphics g) {
        // Drawn plain black without an outline during the match.
        g.setFont(font);
        g.setColor(0);
        g.drawString("菜单", screenW - font.stringWidth("菜单") - 2, screenH - fontHeight - 1, 0);
    }

    public static void wrapText(String text, int maxWidth, int breakChar) {
        int start = 0;
        int end = 0;
        StringBuffer sb = new StringBuffer();
        listPage = 0;

        for (int i = 0; i < listCount; ++i) {
            listLines[i] = null;
        }

        // Earlier text is cleared before wrapping.
        listCount = 0;

        // Builds rows greedily. Characters are added while the row still fits maxWidth. A break
        // character ends the row and is consumed, while a character that does not fit ends the row
        // and starts the next one.
        while (start + end < text.length()) {
            if (font.substringWidth(text, start, end + 1) <= maxWidth && text.charAt(start + end) != breakChar) {
                sb.append(text.charAt(start + end));
                ++end;
            } else if (text.charAt(start + end) == breakChar && end == 1) {
                sb.delete(sb.length() - 1, sb.length());
                sb.append(text.charAt(start + end));
                sb.delete(0, sb.length());
                ++end;
            } else if (text.charAt(start + end) == breakChar) {
                listLines[listCount++] = sb.toString();
                sb.delete(0, sb.length());
                start += ++end;
                end = 0;
            } else {
                listLines[listCount++] = sb.toString();
                sb.delete(0, sb.length());
                start += end;
                end = 0;
            }
        }
    }

    public void pointerReleased(int x, int y) {
        // Releases the last touched key the same way keyReleased does.
        if ((keysPrevHeld & keyCodeMask(lastKey)) != 0) {
            keysHeld &= ~keyCodeMask(lastKey);
            return;
        }
        keysReleased |= keyCodeMask(lastKey);
    }

    // 触屏虚拟按键区域映射为对应键码
    public void pointerPressed(int x, int y) {
        // Touch boxes are fixed pixel areas laid out for the 240x320 size set in the constructor.
        // A hit sets lastKey to a key code and then takes the same mask and timing path as
        // keyPressed; a touch outside every box sets 0, which holds no key. inRect includes both
        // edges, so each box is 39x22 pixels.
        if (inRect(x, y, 12, 270, 38, 21)) {
            System.out.println("################");
            lastKey = -6;
        } else if (inRect(x, y, 189, 271, 38, 21)) {
            lastKey = -7;
        } else if (inRect(x, y, 99, 271, 38, 21)) {
            lastKey = -1;
        } else if (inRect(x, y, 99, 296, 38, 21)) {
            lastKey = -2;
        } else if (inRect(x, y, 56, 269, 38, 21)) {
            lastKey = -3;
        } else if (inRect(x, y, 143, 270, 38, 21)) {
            lastKey = -4;
        } else if (inRect(x, y, 12, 296, 38, 21)) {
            // The lower row of boxes gives '*' (42), '#' (35), '5' (53) and '0' (48), the key bits
            // 2048, 512, 256 and 1024.
            lastKey = 42;
        } else if (inRect(x, y, 57, 296, 38, 21)) {
            lastKey = 35;
        } else if (inRect(x, y, 143, 295, 38, 21)) {
            lastKey = 53;
        } else if (inRect(x, y, 189, 295, 38, 21)) {
            lastKey = 48;
        } else {
            lastKey = 0;
        }
        keysHeld |= keyCodeMask(lastKey);
        int idx = log2(keyCodeMask(lastKey));
        keyDownPrev[idx] = keyDownTimes[idx];
        keyDownTimes[idx] = frameCounter;
    }

    public boolean inRect(int px, int py, int rx, int ry, int width, int height) {
        // Both edges are included.
        boolean ret = false;
        if (px >= rx && py >= ry && px <= rx + width && py <= ry + height) {
            ret = true;
        }

        return ret;
    }
}
