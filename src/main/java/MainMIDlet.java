/*
 * MIDlet entry point: the first startApp builds a single GameEngine on this MIDlet's Display, and
 * every startApp, resumes included, starts its thread again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    private GameEngine controller = null;

    public void startApp() {
        if (controller == null) {
            controller = new GameEngine(this, Display.getDisplay(this));
        }
        controller.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
