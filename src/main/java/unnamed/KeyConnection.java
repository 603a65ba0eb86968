/*
 * Moves the shared card focus through the bound hand row, wrapping at either end.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/** Moves the key focus in the bound row with LEFT and RIGHT. */
public final class KeyConnection {

    private CardRow row;

    public final void bind(CardRow row) {
        this.row = row;
    }

    public final boolean move(int action) {
        if (row == null || row.count == 0 || (action != Canvas.LEFT && action != Canvas.RIGHT)) {
            return false;
        }
        row.refresh();
        // LEFT steps by count - 1, which modulo count is one step back: with 13 cards, focus 0
        // moves to 12. When no card in the row is focused, the first card gets the focus.
        int step = action == Canvas.LEFT ? row.count - 1 : 1;
        row.setFocus(row.focusIndex < 0 ? 0 : (row.focusIndex + step) % row.count);
        return true;
    }
}
