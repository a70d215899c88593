/*
 * Starts the application on a new MainCanvas and shows the saved screen again when resumed. The
 * static instance lets quit end the MIDlet from any class; destroyApp notifies the platform and
 * then clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;

	public MainMidlet() {
		instance = this;
	}

	Displayable pausedScreen;

	public void startApp() {
		if (pausedScreen != null) {
			Display.getDisplay(this).setCurrent(pausedScreen);
			return;
		}
		instance = this;
		MainCanvas canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		// Read back by startApp, which then skips creating a new canvas.
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
	}

	public static void quit() {
		instance.destroyApp(true);
		// destroyApp already clears the instance
		if (instance != null) {
			instance.notifyDestroyed();
			instance = null;
		}
	}
}
