/*
 * Keeps a visibility flag that GameScreen.drawText reads. update repaints the current screen when
 * it is a Canvas, so the change shows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/** "托管退出中…": drawn by the screen while visible. */
public final class TrustPanel {

    public boolean visible;

    public final void update() {
        Displayable current = GameUtils.display.getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }
}
