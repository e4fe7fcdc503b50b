/*
 * MIDlet lifecycle: startApp makes one Engine. On 128-pixel-wide screens it shows the Engine and
 * starts its thread directly; otherwise it builds an IntroScreen, which shows itself and starts
 * the Engine thread when the intro ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RealFootball extends MIDlet {
    public static RealFootball app;
    /**
     * Static so IntroScreen.run can start its thread through RealFootball.gameScreen.
     */
    public static Engine gameScreen;
    public static IntroScreen introScreen;
    public static long launchCount = 1161981756646125696L;
    
   
    public RealFootball(){
        app = this;
        launchCount++;
    }
    /**
     * Called again after every pause. The existing Engine is reused, and while
     * Engine.fromMatch is set nothing is shown or started here.
     */
    public final void startApp() {
        if (gameScreen == null) {
        	gameScreen = new Engine();
        }
        
        if(!Engine.fromMatch){
        	if(Engine.screenW == 128){
        		Display.getDisplay(this).setCurrent(gameScreen);
        		new Thread(gameScreen).start();
        	}else{
        		introScreen = new IntroScreen(this, gameScreen);
        	}
        	
        }
    }

    public final void pauseApp() {
    	// Gives Engine the chance to pause before notifyPaused.
    	gameScreen.pauseIfInMatch();
        notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
        try {
            // Any exception is ignored so notifyDestroyed is still reached.
            Display.getDisplay(this).setCurrent(null);
        } catch (SecurityException se) {
            // ignore
        } catch (Exception e) {
            // ignore
        }
        notifyDestroyed();
        gameScreen = null;
    }
}
