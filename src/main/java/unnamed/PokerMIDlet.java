/*
 * Starts the application by showing the lobby.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the lobby. */
public final class PokerMIDlet extends MIDlet {

    protected final void startApp() {
        // startApp can run again after a pause, so the null check builds the lobby only once
        // unless display is cleared.
        if (GameUtils.display == null) {
            GameUtils.display = Display.getDisplay(this);
            GameUtils.display.setCurrent(new GameClient(this));
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
