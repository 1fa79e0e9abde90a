import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the JAD's settings and starts the game canvas.
 */
public class GloftZOM2 extends MIDlet {

	// The running MIDlet, read by JadConfigLoader.
	public static Object instance;

	protected void startApp() {
		// A resumed MIDlet keeps the canvas it has.
		if (instance != this) {
			instance = this;
			JadConfigLoader.initializeFromJad();
			new MainCanvas(this, Display.getDisplay(this)).startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
