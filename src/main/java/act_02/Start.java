/*
 * Entry MIDlet: the first startApp builds the single GameCanvas and shows it; later resumes reuse
 * it, and destroyApp clears the screen first.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {

	static Start midlet = null;
	GameCanvas canvas = null;
	Display display = null;

	public void startApp() {
		// 首次调用put to foreground
		if (canvas == null) {
			midlet = this;
			canvas = new GameCanvas();
			display = Display.getDisplay(midlet);
			display.setCurrent(canvas);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
}
