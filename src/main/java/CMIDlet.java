/*
 * Entry point that creates the Engine and IntroCanvas once, then keeps a name form for the
 * ranking. The IntroCanvas constructor makes itself current and starts its own thread, so startApp
 * only has to build the form and register this object as its command listener. showRankForm puts
 * the form on screen. On OK, commandAction stores the typed name in the static playerName, resets
 * the engine and hands the display back to it, or shows an error alert when the name is empty.
 * Back returns to the engine without touching the name.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet implements CommandListener {
	public static CMIDlet instance = null;
	public static Engine engine;
	public static IntroCanvas introCanvas;

	public CMIDlet() {
		instance = this;
	}
	private TextField nameField;
	public Form rankForm;
	public Command okCommand;
	public Command backCommand;
	public static String playerName;

	public void	startApp(){
		// startApp runs again after every pause; the canvas, its thread and the form carry on.
		if (engine != null) return;
		engine = new Engine();
		introCanvas = new IntroCanvas(this, engine);

		// The field accepts at most four characters, so playerName is never longer than that.
		nameField = new TextField("名字", "", 4, TextField.ANY);

		okCommand = new Command("确定", Command.OK, 4);
		backCommand = new Command("返回", Command.BACK, 5);
		rankForm = new Form("排行榜");
		rankForm.addCommand(okCommand);
		rankForm.addCommand(backCommand);
		rankForm.append(nameField);

		rankForm.setCommandListener(this);
	}

	public void	pauseApp (){
		engine.pauseIfInMatch();
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		instance = null;
	}

	public void showRankForm() {
		Display.getDisplay(this).setCurrent(rankForm);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable == rankForm && command == okCommand) {
			playerName = nameField.getString();
			// An empty name keeps the player on the form: the alert is set with no next screen, so
			// MIDP returns to the form once it is dismissed.
			if (playerName.length() > 0) {
				engine.reset();
				Display.getDisplay(this).setCurrent(engine);
				// In the menus (screen 2) the canvas goes back to the page it was showing; from any
				// other screen it opens page 101 in the menus, the same route Back takes.
				if (Engine.screen == 2) {
					Engine.stateTicks = 0;
					Engine.switchScreen(2);
				} else {
					Engine.switchScreen(2);
					Engine.goToScreen(101);
				}
			} else {
				Alert alert = new Alert("系统提示", "您还未填写昵称!", null, AlertType.ERROR);
				Display.getDisplay(this).setCurrent(alert);
			}
		} else if (command == backCommand) {
			Display.getDisplay(this).setCurrent(engine);
			if (Engine.screen == 2) {
				Engine.stateTicks = 0;
				Engine.switchScreen(2);
			} else {
				Engine.switchScreen(2);
				Engine.goToScreen(101);
			}
		}
	}
}
