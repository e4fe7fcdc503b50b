/*
 * Full-screen intro driven by its own thread in up to three phases: a cover held for two seconds,
 * a music prompt polled every 200 ms until a left or right soft key (pressed or touched) answers
 * it, then a logo animation read row by row from animScript. The static flags showingCover,
 * showingOptions, animating and animStep are shared by that thread, paint and the input callbacks,
 * and decide what paint draws. The answer sets musicOn and Engine.soundOn. When the thread ends,
 * even through an exception, and returnDisplay is set, it shows returnDisplay, starts a thread
 * running CMIDlet.engine and drops its images and player.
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

public class IntroCanvas extends Canvas implements Runnable {
	public int screenWidth, screenHeight;
	public MIDlet midlet;
	/**
	 * Shown again when run finishes; CMIDlet passes its Engine here. If null, run's finally
	 * neither starts the engine thread nor releases resources.
	 */
	public Displayable returnDisplay;
	public static boolean musicOn = false;
	public static boolean animating = true;
	public static boolean showingCover = true;
	public static boolean showingOptions = true;

	public Image coverImage;
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	public int lastKey;

	private volatile Thread animThread;
	/**
	 * Zero means no frame has been timed yet, so the first animation frame only records the clock.
	 */
	public long lastFrameTime = 0;
	/**
	 * Minimum gap between animation frames in ms, and the hold time of most rows in animScript.
	 */
	public static int frameInterval = 40;

	public Image logoFirst = null;
	public Image logoSecond = null;
	public Player bgmPlayer;
	public Image bgImage = null;
	public Image[] logoImages;
	/**
	 * Index of the animScript row being shown; run advances it after each frame's hold.
	 */
	public static int animStep = 0;
	/**
	 * Horizontal centre of each of the three slots, measured from bgImage's top-left after
	 * drawAnimation's translate.
	 */
	public int[] slotX = {35, 88, 140};

	public int[] offsetsX = {16, 14, 5, 1, -3, -2, 2};
	public int[] offsetsB = {16, 12, 2, -8, -12};
	/**
	 * Besides supplying y offsets, these values act as selectors for category 5 in drawAnimation:
	 * 18 draws logoFirst, 15 draws logoImages[5], -2 draws logoSecond and 0 leaves the slot empty.
	 */
	public int[] frameOffsetsY = {18, 15, -2, 0};
	/**
	 * Top y for logoFirst and logoSecond; logoImages[5] is centred at baseY + 28.
	 */
	public int baseY = 72;

	// 每帧：三个槽位各一对（图片类别, y 偏移），第 7 项为该帧停留毫秒数
	public int[][] animScript =
	{
		{2, offsetsX[6], 0, offsetsX[6], 1, offsetsX[6], 500},

		{2, offsetsX[2], 0, offsetsX[2], 1, offsetsX[2], frameInterval},
		{2, offsetsX[1], 0, offsetsX[1], 1, offsetsX[1], frameInterval},
		{2, offsetsX[0], 0, offsetsX[0], 1, offsetsX[0], frameInterval, 2},

		{-1, frameOffsetsY[0], -1, frameOffsetsY[0], -1, frameOffsetsY[0], frameInterval},
		{-1, frameOffsetsY[0], 5, frameOffsetsY[0], -1, frameOffsetsY[0], frameInterval},

		{-1, frameOffsetsY[0], 5, frameOffsetsY[1], -1, frameOffsetsY[0], frameInterval},
		{-1, frameOffsetsY[0], 5, frameOffsetsY[2], -1, frameOffsetsY[0], frameInterval},
		{-1, frameOffsetsY[0], 5, frameOffsetsY[3], -1, frameOffsetsY[0], frameInterval},

		{-1, frameOffsetsY[0], 5, frameOffsetsY[0], -1, frameOffsetsY[0], frameInterval},
		{-1, frameOffsetsY[0], 5, frameOffsetsY[1], 5, frameOffsetsY[0], frameInterval, 1},
		{-1, frameOffsetsY[0], 5, frameOffsetsY[2], 5, frameOffsetsY[1], frameInterval},
		{5, frameOffsetsY[0], 5, frameOffsetsY[3], 5, frameOffsetsY[2], frameInterval},

		{5, frameOffsetsY[1], 5, frameOffsetsY[0], 5, frameOffsetsY[3], frameInterval},
		{5, frameOffsetsY[2], 5, frameOffsetsY[1], 5, frameOffsetsY[0], frameInterval},
		{5, frameOffsetsY[3], 5, frameOffsetsY[2], 5, frameOffsetsY[1], frameInterval},
		{5, frameOffsetsY[0], 5, frameOffsetsY[3], 5, frameOffsetsY[2], frameInterval},
		{5, frameOffsetsY[1], 5, frameOffsetsY[0], 5, frameOffsetsY[3], frameInterval},
		{5, frameOffsetsY[2], 2, offsetsX[0], 5, frameOffsetsY[0], frameInterval},
		{5, frameOffsetsY[3], 2, offsetsX[1], 5, frameOffsetsY[1], frameInterval},
		{5, frameOffsetsY[0], 2, offsetsX[2], 5, frameOffsetsY[2], frameInterval},
		{5, frameOffsetsY[1], 2, offsetsX[3], 5, frameOffsetsY[3], frameInterval},
		{5, frameOffsetsY[2], 2, offsetsX[4], 5, frameOffsetsY[0], frameInterval},
		{5, frameOffsetsY[3], 2, offsetsX[5], 5, frameOffsetsY[1], frameInterval},

		{3, offsetsX[0], 2, offsetsX[6], 5, frameOffsetsY[2], frameInterval},
		{3, offsetsX[1], 2, offsetsX[6], 5, frameOffsetsY[3], frameInterval},
		{3, offsetsX[2], 2, offsetsX[6], 5, frameOffsetsY[0], frameInterval},
		{3, offsetsX[3], 2, offsetsX[6], 5, frameOffsetsY[1], frameInterval},
		{3, offsetsX[4], 2, offsetsX[6], 5, frameOffsetsY[2], frameInterval},
		{3, offsetsX[5], 2, offsetsX[6], 5, frameOffsetsY[3], frameInterval},

		{4, offsetsX[0], 2, offsetsX[6], 3, offsetsX[6], frameInterval},
		{4, offsetsX[1], 2, offsetsX[6], 3, offsetsX[6], frameInterval},
		{4, offsetsX[2], 2, offsetsX[6], 3, offsetsX[6], frameInterval},
		{4, offsetsX[6], 2, offsetsX[6], 3, offsetsX[6], 1000}
	};

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int charWidth = font.stringWidth("她");
	public static int lineHeight = font.getHeight() - 1;

	/**
	 * Images and the player are loaded before the canvas is made current and the thread started,
	 * because the thread's first repaint draws coverImage.
	 */
	public IntroCanvas(MIDlet owner, Displayable returnTo) {
		setFullScreenMode(true);
		midlet = owner;
		returnDisplay = returnTo;
		screenWidth = Engine.screenW;
		screenHeight = Engine.screenH;

		loadImages();
		initMusic();
		
		Display.getDisplay(midlet).setCurrent(this);

		animThread = new Thread(this);
		animThread.start();
	}
	
	/**
	 * Only the options prompt reacts to keys; any other key is just recorded in lastKey. Clearing
	 * showingOptions ends run's polling loop, and animating is set true so the animation loop that
	 * follows runs.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (showingOptions) {
			// 左软键：-6、-21、21；右软键：-7、-22、22
			if (keyCode == leftSoftKey || keyCode == -21 || keyCode == 21) {
				musicOn = true;
				animating = true;
				showingOptions = false;
				Engine.soundOn = true;
			} else if (keyCode == rightSoftKey || keyCode == -22 || keyCode == 22) {
				musicOn = false;
				animating = true;
				showingOptions = false;
				Engine.soundOn = false;
			}
		}
	}
	public void keyReleased(int keyCode){

	}

	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight + 20);

		// Screens under 320 px tall get the smaller cover from loadImages, placed 40 px above the
		// centre; taller screens place it 15 px above.
		if (showingCover) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight < 320) {
				g.drawImage(coverImage, screenWidth / 2, (screenHeight / 2) - 40, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(coverImage, screenWidth / 2, (screenHeight / 2) - 15, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (showingOptions) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenHeight < 320) {
				g.drawImage(coverImage, screenWidth / 2, (screenHeight / 2) - 40, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.drawImage(coverImage, screenWidth / 2, (screenHeight / 2) - 15, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.setColor(0xffffff);
			int offsetX, offsetY;
			String msg = "是否开启音乐";
			offsetX = (screenWidth / 2) - font.stringWidth(msg) / 2;
			// The prompt sits two line heights plus 10 px above the bottom; logoImages[2] is drawn
			// above it with anchor 0, which MIDP treats as TOP|LEFT.
			offsetY = screenHeight - lineHeight * 2 - 10;
			drawOutlinedText(g, msg, offsetX, offsetY, 0x000000, 0xffffff, 0);
			g.drawImage(logoImages[2], screenWidth / 2 - logoImages[2].getWidth() / 2, offsetY - lineHeight * 2 - logoImages[2].getHeight() + 30, 0x00);

			// options 选项
			g.setColor(0x427688);
			// 选项框
			g.drawLine(0, offsetY + lineHeight + 4, screenWidth, offsetY + lineHeight + 4);
			g.drawLine(0, offsetY + lineHeight + 5, screenWidth, offsetY + lineHeight + 5);
			// 选项
			String yesOption = "是", noOption = "否";
			// The yes option is drawn at the left edge and the no option one character width from
			// the right edge, both on the bottom line.
			drawOutlinedText(g, yesOption, 1, screenHeight - lineHeight, 0x000000, 0xffffff, 0);
			drawOutlinedText(g, noOption, screenWidth - charWidth, screenHeight - lineHeight, 0x000000, 0xffffff, 0);			
		} else if (animating && animStep < animScript.length) {
			// This branch runs only while animStep is a valid row, because run advances it right
			// after repaint and may pass the end before paint is serviced; once the animation is
			// over nothing is drawn.
			drawAnimation(g);
			// Undoes drawAnimation's translate.
			g.translate(-(screenWidth - bgImage.getWidth()) / 2, -(screenHeight - bgImage.getHeight()) / 2);
			return;
		}
	}

	public synchronized void stopAnimation() {
		if (animThread != null) {
			animThread = null;
		}
	}
    public void run() {
		try {
			if (showingCover) {
				repaint();
				serviceRepaints();
				Thread.sleep(2000);
				showingCover = false;
			}
			while (showingOptions) {
				repaint();
				serviceRepaints();
				Thread.sleep(200);
			}
			while (animating) {
				// Music is started or closed once, on the first frame, which comes only after the
				// prompt has been answered.
				if (animStep == 0) updateMusic();
				repaint();
				// Each row is held for its seventh value in ms, and the next frame is requested
				// only after that hold.
				Thread.sleep(animScript[animStep][6]);
				animStep++;
				// After the first frame this enforces at least frameInterval between frames; since
				// every hold is at least 40 ms, the extra sleep normally does not happen.
				if (lastFrameTime == 0) {
					lastFrameTime = System.currentTimeMillis();
				} else {
					long duration = System.currentTimeMillis() - lastFrameTime;
					if (duration < frameInterval) {
						Thread.sleep(frameInterval - duration);
					}
					lastFrameTime = System.currentTimeMillis();
				}
				if (animStep >= animScript.length) {
					animating = false;
				}
			}
		} catch (Exception e) {
			// Returning here still runs finally, so an interrupted or failed intro still hands
			// over to returnDisplay.
			return;
		} finally {
			stopAnimation();
			if (returnDisplay != null) {
				Display.getDisplay(midlet).setCurrent(returnDisplay);
				// The engine's thread is started here, after the intro ends; releaseResources then
				// closes the player, which stops any intro music.
				new Thread(CMIDlet.engine).start();
				
				releaseResources();
			}
		}
    }

	public void loadImages() {
		try {
			// Turns the prompt phase on. A failed load prints a message and leaves this and any
			// later images null.
			showingOptions = true;
			coverImage = Image.createImage("/cover.png");
			if (screenHeight < 320) {
				// Scaled to 115x95 on screens under 320 px tall, otherwise 140x110, matching the
				// cover offsets used in paint.
				coverImage = ImageScaler.scaleImage(coverImage, 115, 95);
			} else {
				coverImage = ImageScaler.scaleImage(coverImage, 140, 110);
			}

			bgImage = Image.createImage("/bg.png");

			logoImages = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoImages[i] = Image.createImage("/logo" + i + ".png");
			}
			logoFirst = Image.createImage("/logo51.png");
			logoSecond = Image.createImage("/logo52.png");

		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	public void initMusic() {
		try {
			bgmPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/xjoy.mid"), "audio/midi");
			// Realizing first makes the VolumeControl available; level 60 is on the 0 to 100
			// scale. Any failure is ignored, and bgmPlayer stays null if creation failed.
			bgmPlayer.realize();
			VolumeControl vol = (VolumeControl) bgmPlayer.getControl("VolumeControl");
			if (vol != null) {
				vol.setLevel(60);
			}

		} catch (Exception e) {
		}
	}

	public void updateMusic() {
		try {
			// Called on the first animation frame: music on starts the realized player, while
			// music off closes it and drops the reference.
			if (musicOn) {
				if (bgmPlayer != null){
					bgmPlayer.start();
				}
			} else {
				bgmPlayer.close();
				bgmPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	public void releaseResources() {
		coverImage = null;
		bgImage = null;
		logoImages = null;
		logoFirst = null;
		logoSecond = null;
		if (bgmPlayer != null) bgmPlayer.close();
		bgmPlayer = null;
	}

    public void drawAnimation( Graphics g ){
		// draw black background
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// draw background image
		g.translate((screenWidth - bgImage.getWidth()) / 2, (screenHeight - bgImage.getHeight()) / 2);
		g.drawImage(bgImage, 0, 0, 0x00);

		// three slots per frame, -1 leaves the slot empty
		for (int i = 0; i < 3; i++) {
			// Each row holds three (category, value) pairs at indexes 0 to 5; slot i reads columns
			// i*2 and i*2+1.
			if (animScript[animStep][ i * 2 ] == -1 ) continue;

			/**
			 *  3: drawn in the left slot
			 *  4: drawn in the right slot
			 */
			int offsetX = slotX[i];
			// Categories 3 and 4 ignore the slot index. Example: {3, 16, ...} in slot 0 draws
			// logoImages[3] centred at (35, 116), while a 4 in slot 0 would be drawn at x 140.
			if (animScript[animStep][ i * 2 ] == 3) {
				offsetX = slotX[0];
			} else if (animScript[animStep][ i * 2 ] == 4) {
				offsetX = slotX[2];
			}

			/**
			 * 5: the y value picks which image is drawn
			 */
			if (animScript[animStep][i * 2] == 5) {
				// Shifts logoFirst and logoSecond one pixel left in the middle and right slots.
				int[] offset = {0, -1, -1};
				if (animScript[animStep][i * 2 + 1] == frameOffsetsY[0]) {
					g.drawImage(logoFirst, offsetX + offset[i], baseY + 1, Graphics.TOP | Graphics.HCENTER);
				} else if (animScript[animStep][i * 2 + 1] == frameOffsetsY[1]) {
					g.drawImage(logoImages[animScript[animStep][i * 2]], offsetX, baseY + 1 + 27, Graphics.HCENTER | Graphics.VCENTER);
				} else if (animScript[animStep][i * 2 + 1] == frameOffsetsY[2]) {
					g.drawImage(logoSecond, offsetX + offset[i], baseY, Graphics.TOP | Graphics.HCENTER);
				}
			/**
			 * the other logo image animation
			 */
			} else {
				// Any other category indexes logoImages directly and uses the value as a y offset,
				// centred at value + 100.
				g.drawImage(logoImages[animScript[animStep][i * 2]], offsetX, animScript[animStep][i * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

    /**
     * Draws an eight-neighbour outline: the text in outlineCol shifted one pixel in each
     * direction, including diagonals, then the text in textCol on top. Equal colours skip the
     * outline. The font is set to small proportional on every call.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineCol, int textCol, int anchor) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (outlineCol == textCol) {
			g.setColor(outlineCol);
			g.drawString(text, x, y, anchor);
			return ;
		}
        g.setColor(outlineCol);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(textCol);
        g.drawString(text, x, y, anchor);
    }

	/**
	 * Clearing lastKey means a later touch outside every mapped area reads as no key.
	 */
	public void pointerReleased(int x, int y){
		this.lastKey = 0;
	}

	public void pointerPressed(int x, int y){
		// Touches are turned into key codes first, then handled like keyPressed during the prompt.
		mapPointerToKey(x,y);
		// 左软键：-6、-21、21；右软键：-7、-22、22
		if (showingOptions) {
			if (lastKey == leftSoftKey || lastKey == -21 || lastKey == 21) {
				musicOn = true;
				animating = true;
				showingOptions = false;
				Engine.soundOn = true;
			} else if (lastKey == rightSoftKey || lastKey == -22 || lastKey == 22) {
				musicOn = false;
				animating = true;
				showingOptions = false;
				Engine.soundOn = false;
			}
		}
	}

	/**
	 * Hit areas are fixed 38x21 rectangles at absolute coordinates, not scaled to the screen; the
	 * first match wins and a miss leaves lastKey unchanged.
	 */
	public void mapPointerToKey(int x, int y ){
		// 左软键
		if(containsPoint(x,y ,12,270,38,21))
		{
			System.out.println("################");
			this.lastKey= -6;
		}// 右软键
		else if(containsPoint(x,y ,189,271,38,21))
		{
			this.lastKey = -7;

		}// 上
		else if(containsPoint(x,y ,99,271,38,21))
		{
			this.lastKey = -1;

		}// 下
		else if(containsPoint(x,y ,99,296,38,21)){
			this.lastKey = -2;
		}// 左
		else if(containsPoint(x,y ,56,269,38,21)){
			this.lastKey = -3;
		}// 右
		else if(containsPoint(x,y ,143,270,38,21))
		{
			this.lastKey = -4;
		}// *
		else if(containsPoint(x,y ,12,296,38,21)){
			this.lastKey = KEY_STAR;
		}// #
		else if(containsPoint(x,y ,57,296,38,21))
		{
			this.lastKey = KEY_POUND;
		}// 数字 5
		else if(containsPoint(x,y ,143,295,38,21)){
			this.lastKey = KEY_NUM5;
		}// 数字 0
		else  if(containsPoint(x,y ,189,295,38,21)){
			this.lastKey = KEY_NUM0;
		}

	}

	public boolean containsPoint(int touchX, int touchY, int x,int y, int width,int height){
		boolean res = false;
		// Both edges are inclusive, so a 38-wide area at x 12 accepts x 12 to 50.
		if(( touchX >= x) && ( touchY >= y) && ( touchX <= x+width ) && (touchY <= y+height)){

			res = true;
		}

		return res;
	}

	public void sizeChanged( int w, int h )	{
		// A square screen counts as landscape.
		if (w < h) {
			Engine.portrait = true;
		}else {
			Engine.portrait =false;
		}
		
		repaint();
	}
}
