/*
 * run walks through three phases in order, and paint chooses what to draw only from the static
 * flags showingCover, showingSoundPrompt and animating, which run and keyPressed change. The cover
 * holds for two seconds, the prompt is repainted every 200 ms until a soft key answers it, and
 * each animation frame then sleeps the delay in its animationFrames row while frameIndex advances.
 * The constructor loads images and music before starting the thread. toggleMusic applies the music
 * answer on frame 0, and the resources are released after the screen switch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the cover, then the sound prompt, then the reel animation, all driven by one thread. When
 * it ends, the display moves to nextDisplayable and the Engine thread starts.
 */
public class IntroScreen extends Canvas implements Runnable {
    /* ---------- 屏幕尺寸 ---------- */
	
    public int screenWidth;
    public int screenHeight;
    public MIDlet midlet;
    public Displayable nextDisplayable;   // 动画放完要跳到的屏
    /**
     * Set by keyPressed during the prompt and read once by toggleMusic on frame 0.
     */
    public static boolean musicEnabled = false;
    
    /**
     * Static like the other phase flags, so their values outlive this instance; paint draws frames
     * only while this is true.
     */
    public static boolean animating = true;
    public static boolean showingCover = true;
    /**
     * Cleared by keyPressed, which ends run's 200 ms polling loop; loadImages also sets it.
     */
    public static boolean showingSoundPrompt = true;
    
    /* ---------- 按键 ---------- */
    public int keyLeft  = -6;
    /**
     * keyPressed accepts keyLeft or ±21 as left, and this or ±22 as right.
     */
    public int keyRight = -7;
    public int lastKey;

    /* ---------- 动画线程 ---------- */
    private volatile Thread animThread;
    /**
     * Time of the previous frame advance, 0 until the first; run keeps advances at least
     * frameDelay ms apart.
     */
    public long lastFrameTime = 0;
    /**
     * Copied into the frame table when an instance is built, so later changes affect only run's
     * pacing check.
     */
    public static int frameDelay = 40;

    /* ---------- 资源 ---------- */
    public Image coverImage;
    public Image background = null;
    /**
     * Loaded from /logo0.png to /logo5.png; frame codes 0 to 5 index it, and paint draws entry 2
     * under the cover.
     */
    public Image[] logoImages;
    public Image logoImageOne = null;
    public Image logoImageTwo = null;
    public Player player;

    /* ---------- 滚轮布局 ---------- */
    public static int frameIndex = 0;
        
    /**
     * Column centres in background coordinates, since drawBackground has already moved the origin
     * to the background's corner.
     */
    public int[] reelX = {35, 88, 140};          // 三列X 
    /**
     * Added to 100 to give a logo's centre y; these arrays precede animationFrames because its
     * initializer reads them in textual order.
     */
    public int[] yOffsetsA = {16, 14, 5, 1, -3, -2, 2};
    public int[] yOffsetsB = {16, 12, 2, -8, -12};
    /**
     * For code 5 these values also select the image: drawBackground matches entries 0 to 2, and 0
     * matches none, leaving that column empty.
     */
    public int[] yOffsetsC = {18, 15, -2, 0};
    public int baselineY = 72;               // Y基线

    /* ---------- 帧表 ----------*/
    public int[][] animationFrames = {
	// Frame0
	{ 2, yOffsetsA[6], 0, yOffsetsA[6], 1, yOffsetsA[6], 500 },
				
	// Frame1
	{ 2, yOffsetsA[2], 0,  yOffsetsA[2], 1, yOffsetsA[2], frameDelay },
	// Frame2
	{ 2, yOffsetsA[1], 0,  yOffsetsA[1], 1, yOffsetsA[1], frameDelay},

	{ 2, yOffsetsA[0], 0, yOffsetsA[0], 1, yOffsetsA[0], frameDelay, 2 },

	{ -1, yOffsetsC[0], -1,yOffsetsC[0], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[0], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[1], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[2], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[3], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[0], -1, yOffsetsC[0], frameDelay },
	{ -1, yOffsetsC[0], 5,yOffsetsC[1], 5, yOffsetsC[0], frameDelay, 1},
	{ -1, yOffsetsC[0], 5,yOffsetsC[2], 5, yOffsetsC[1], frameDelay},
	{ 5, yOffsetsC[0], 5,yOffsetsC[3], 5, yOffsetsC[2], frameDelay},
	{ 5, yOffsetsC[1], 5,yOffsetsC[0], 5, yOffsetsC[3], frameDelay },
	{ 5, yOffsetsC[2], 5,yOffsetsC[1], 5, yOffsetsC[0], frameDelay },
	{ 5, yOffsetsC[3], 5,yOffsetsC[2], 5, yOffsetsC[1], frameDelay },
	{ 5, yOffsetsC[0], 5,yOffsetsC[3], 5, yOffsetsC[2], frameDelay },
	{ 5, yOffsetsC[1], 5,yOffsetsC[0], 5, yOffsetsC[3], frameDelay },

	{ 5, yOffsetsC[2], 2, yOffsetsA[0],5, yOffsetsC[0], frameDelay },
	{ 5, yOffsetsC[3], 2, yOffsetsA[1],5, yOffsetsC[1], frameDelay },

	{ 5, yOffsetsC[0], 2, yOffsetsA[2],5, yOffsetsC[2], frameDelay },
	{ 5, yOffsetsC[1], 2, yOffsetsA[3],5, yOffsetsC[3], frameDelay },
	{ 5, yOffsetsC[2], 2, yOffsetsA[4],5, yOffsetsC[0], frameDelay },
	{ 5, yOffsetsC[3], 2, yOffsetsA[5],5, yOffsetsC[1], frameDelay },

	{ 3, yOffsetsA[0], 2, yOffsetsA[6],5, yOffsetsC[2], frameDelay },
	{ 3, yOffsetsA[1], 2, yOffsetsA[6],5, yOffsetsC[3], frameDelay },
	{ 3, yOffsetsA[2], 2, yOffsetsA[6],5, yOffsetsC[0], frameDelay },
	{ 3, yOffsetsA[3], 2, yOffsetsA[6],5, yOffsetsC[1], frameDelay },
	{ 3, yOffsetsA[4], 2, yOffsetsA[6],5, yOffsetsC[2], frameDelay },
	{ 3, yOffsetsA[5], 2, yOffsetsA[6],5, yOffsetsC[3], frameDelay },

	{ 4, yOffsetsA[0], 2, yOffsetsA[6],3, yOffsetsA[6], frameDelay },
	{ 4, yOffsetsA[1], 2, yOffsetsA[6],3, yOffsetsA[6], frameDelay },
	{ 4, yOffsetsA[2], 2, yOffsetsA[6],3, yOffsetsA[6], frameDelay },
	{ 4, yOffsetsA[6], 2, yOffsetsA[6],3, yOffsetsA[6], 1000 }
    };
    
                // ── Font helpers ----------------------------
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one CJK character, used to right-align the one-character label at the bottom right.
     */
    public static int glyphWidth = smallFont.stringWidth("她");
    public static int lineHeight =  smallFont.getHeight() - 1;

    /* ------------------ 构造 ------------------*/
    public IntroScreen(MIDlet midlet, Displayable nextScreen) {
      setFullScreenMode(true);
      this.midlet           = midlet;
      this.nextDisplayable  = nextScreen;

      screenWidth  = Engine.screenW;
      screenHeight = Engine.screenH;
      if ( screenHeight == 269 ){
          screenHeight = 320;
      }

      // Both loads finish before the thread starts, so run and paint see the images and the prompt
      // flag that loadImages sets.
      loadImages();   // 读取封面 / logo
      loadMusic();    // 加载MIDI
      Display.getDisplay(this.midlet).setCurrent(this);
      animThread = new Thread(this);
      animThread.start();
  }
    /** 玩家按下按键（左软键开启音乐，右软键关闭音乐） */
    public void keyPressed(int keyCode) {
            lastKey = keyCode;
            // Only the prompt phase reacts; either choice also sets animating.
            if (showingSoundPrompt) {
                if (keyCode == keyLeft||keyCode==-21||keyCode==21) { // Left
                         musicEnabled = true;
                         animating    = true;
                         showingSoundPrompt = false;
                }else if (keyCode == keyRight||keyCode==-22||keyCode==22) { // Right
                         musicEnabled = false;
                         animating    = true;
                         showingSoundPrompt = false; // hide the sound prompt
                    }
            }   
       }
       
     public void keyReleased(int keyCode) {
     }
     
    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight+20);
            /**If it's showing the first screen*/
            if(showingCover){
                /** Draw the Cover in the center*/
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(coverImage, screenWidth / 2, screenHeight / 2 - 15, Graphics.HCENTER | Graphics.VCENTER);
                // Same y as in the prompt phase, so the logo stays put: for screenHeight 320,
                // lineHeight 15 and a 40 px logo, 320-30-10-30-40+30 = 240.
                g.drawImage(logoImages[2], screenWidth/2-logoImages[2].getWidth()/2, screenHeight-lineHeight*2-10-lineHeight*2-logoImages[2].getHeight()+30,Graphics.LEFT|Graphics.TOP);
            }   
            /**If it's showing the sound prompt*/
            else if(showingSoundPrompt){
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                    /** Redraw the cover*/
                    g.drawImage(coverImage, screenWidth / 2, screenHeight / 2 - 15, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(0xffffff);
                    // The question asks whether to turn music on; it is centred using smallFont's
                    // width of the string.
                    int textX = screenWidth/2-smallFont.stringWidth("是否开启音乐")/2;
                    int textY = screenHeight-lineHeight*2-10;
                    this.drawOutlinedText(g, "是否开启音乐", textX , textY, 0x000000,0xffffff, Graphics.LEFT|Graphics.TOP);
                    g.drawImage(logoImages[2], screenWidth/2-logoImages[2].getWidth()/2, textY-lineHeight*2-logoImages[2].getHeight()+30,Graphics.LEFT|Graphics.TOP);
                    g.setColor( 0x427688 );
                    g.drawLine( 0, textY+lineHeight+4, screenWidth, textY+lineHeight+4);
                    g.drawLine( 0, textY+lineHeight+5, screenWidth, textY+lineHeight+5);
                    // Yes sits over the left soft key, which keyPressed maps to music on, and no
                    // sits over the right.
                    drawOutlinedText(g, "是", 1,screenHeight-lineHeight, 0x000000, 0xffffff, Graphics.LEFT|Graphics.TOP);
                    drawOutlinedText(g, "否", screenWidth-glyphWidth, screenHeight-lineHeight, 0x000000,0xffffff, Graphics.LEFT|Graphics.TOP);
                }else if (animating && frameIndex < animationFrames.length) {
                        /**Then procedes to the Roll Animations*/
                        drawBackground(g); // 背景 + 动画
                        // Undoes drawBackground's translate so the origin is back at the screen
                        // corner; the frameIndex check keeps paint from indexing past the table
                        // before run clears animating.
                        g.translate( -(screenWidth-background.getWidth())/2, -(screenHeight-background.getHeight())/2);
                    }
    }
     
    /* 停止线程 */
       public synchronized void stopThread() {
           // Called from run's finally; it only clears the reference, and the thread ends as run
           // returns.
           if (animThread != null) animThread = null;
       }
     
    public void run() {
        try {
            if (showingCover) {
                /**Draw the cover*/
                repaint();
                // serviceRepaints waits for paint, so the cover is visible for the full two
                // seconds.
                serviceRepaints();
                Thread.sleep(2000);
                showingCover = false;
            }
            /**Then draw the sound prompt if no input of prompt, keep draw*/
            while (showingSoundPrompt) {
                repaint();
                serviceRepaints();
                Thread.sleep(200);
            }
            /**Success enter the roll animations*/
            while (animating) {
                // 1. 第一帧时处理音乐
                if (frameIndex == 0 ){
                    // frameIndex is 0 only on the first pass, so the music choice is applied
                    // exactly once.
                    toggleMusic(); // 开始第一帧时开启音乐
                }
                // 2. 绘制动画
                repaint();
                // Column 6 is the hold time: 500 ms for the first row, 1000 ms for the last and
                // frameDelay for the rest.
                Thread.sleep(animationFrames[frameIndex][6]);

                // 3. 下一帧
                frameIndex++;
                // The first advance only records the time; later ones top up to frameDelay since
                // the previous advance, so after 30 ms it sleeps 10 more.
                if (lastFrameTime == 0) {
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastFrameTime < frameDelay) {
                        Thread.sleep(frameDelay - (now - lastFrameTime));
                    }
                    lastFrameTime = System.currentTimeMillis();
                }

                // 4. 动画结束
                if (frameIndex >= animationFrames.length) {
                    animating = false;
                }
            } // while (animating)

        } catch (Exception e) {
            // 被打断就直接退出
        } finally {
            // 统一收尾动作
            stopThread();

            // Reached after a normal end or an exception, so the game still starts if a phase
            // failed.
            if (nextDisplayable != null) {
                // 切屏
               Display.getDisplay(midlet).setCurrent(nextDisplayable);
               // On screens that show the intro, the Engine thread starts here; releaseImages then
               // closes the player, which ends any music.
               new Thread(RealFootball.gameScreen).start();
               releaseImages();
            }
        }
    }

    // -------------------- 资源加载 -------------------
    public void loadImages() {
        try {
        	// Clears the prompt flag before any load can fail; it is set again once all images are in.
        	showingSoundPrompt = false;
            /**Load the cover picture*/
            coverImage = Image.createImage("/cover.png");
            coverImage = ImageScaler.scaleImage(coverImage, 140, 110);
            /**Load other pics*/
            background = Image.createImage("/bg.png");
            logoImages = new Image[6];
            // A missing file stops the loads here and leaves the later images null.
            for(int i = 0;i< 6;i++){
                logoImages[i] = Image.createImage("/logo"+i+".png");
            }
            logoImageOne = Image.createImage("/logo51.png");
            logoImageTwo = Image.createImage("/logo52.png");
            showingSoundPrompt = true;
        } catch (Exception e) {
            // With the flag still false after a failure, run skips the prompt.
            System.out.println("there is a error when init");
        }
    }

    public void loadMusic() {
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/xjoy.mid"), "audio/midi");
            player.realize();
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100; without the control the default volume
            // stays.
            if (vc != null) vc.setLevel(60);
        } catch (Exception e) {
            // 若 MIDI 播放不支持，应用仍正常
        }
    }

/** 根据选择开启或关闭音乐  */
    public void toggleMusic() {
        try {
            // Choosing no closes and drops the player at once, so releaseImages finds nothing to
            // close.
            if (musicEnabled) {
                if (player != null) player.start();
            } else {
                player.close();
                player = null;
            }
        } catch (Exception e) {
           // Nothing to do with the player and let's continue.
        }
    }
     
    /**
     * Called once the next screen is current; dropping the references lets the images be
     * collected.
     */
    public void releaseImages() {
        coverImage = null;
        background = null;
        logoImages = null;
        logoImageOne = null;
        logoImageTwo = null;
        if (player != null) player.close();
        player = null;
    }
    
     
     /* ============================  绘制背景与动画  ============================ */
                    
    public void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The background is centred: a 176 px screen with a 160 px background shifts the origin by
        // 8.
        g.translate((screenWidth - background.getWidth()) / 2, (screenHeight - background.getHeight()) / 2);

        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Each table row holds one code/offset pair per column at col*2 and col*2+1, then the hold
        // time at 6. Code -1 leaves a column empty, and other codes index logoImages, drawn
        // centred at offset+100.
        for (int col = 0; col < 3; col++) {
            if (animationFrames[frameIndex][col*2] != -1) {
                int x = reelX[col];
			
                // Codes 3 and 4 are moved to the left and right column: the last rows put 4 in
                // column 0, drawn at x 140, and 3 in column 2, drawn at x 35.
                if (animationFrames[frameIndex][col*2] == 3)
                    x = reelX[0];
                else if (animationFrames[frameIndex][col*2] == 4)
                    x = reelX[2];

                // Code 5 chooses by offset: 18 draws logoImageOne top-aligned at y 73, 15 draws
                // logoImages[5] centred at y 100, -2 draws logoImageTwo at y 72, and 0 draws
                // nothing.
                if (animationFrames[frameIndex][col*2] == 5)
                {
                    // Shifts logoImageOne and logoImageTwo 1 px left in the middle and right
                    // columns.
                    int[] nudgeX = {0, -1,-1};
                    if ( animationFrames[frameIndex][col*2+1] == yOffsetsC[0] )
                    	g.drawImage(logoImageOne, x+nudgeX[col], 73, Graphics.HCENTER | Graphics.TOP);
                    else if ( animationFrames[frameIndex][col*2+1] == yOffsetsC[1] )
                    	g.drawImage(logoImages[animationFrames[frameIndex][col*2]], x, 100 , Graphics.HCENTER | Graphics.VCENTER);
                    else if ( animationFrames[frameIndex][col*2+1] == yOffsetsC[2] )
                    	g.drawImage(logoImageTwo, x+nudgeX[col], 72, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    // Frame 0: code 2 with offset 2 in each column draws logoImages[2] centred at
                    // (35,102), (88,102) and (140,102).
                    g.drawImage(logoImages[animationFrames[frameIndex][col*2]], x, animationFrames[frameIndex][col*2+1]+100, Graphics.HCENTER | Graphics.VCENTER);
                }
                            
            }
        }
    }
        
    /****提供带描边的文字渲染 */           
      public static void drawOutlinedText(Graphics g, String str, int x, int y, int strokeColor, int fillColor, int anchor) {	
            g.setFont( Font.getFont(Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL) );
            // An outline in the fill colour would not show, so one draw is enough.
            if ( strokeColor == fillColor ){
            	g.setColor (strokeColor);
                g.drawString(str, x, y, anchor);
                return;
            }
            
            // Eight copies offset one pixel in every direction form a 1 px border; the fill, drawn
            // last on top, leaves that border visible only around the glyphs.
            g.setColor (strokeColor);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y + 1, anchor);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x + 1, y + 1, anchor);
            g.drawString(str, x - 1, y - 1, anchor);
            g.drawString(str, x + 1, y - 1, anchor);
            g.drawString(str, x - 1, y + 1, anchor);

            g.setColor (fillColor);
            g.drawString(str, x, y, anchor);
      }   
}
