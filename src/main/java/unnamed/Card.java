/*
 * Holds a card value and a selection flag. One static focus is shared by every card and button, so
 * focusing one takes the focus from all the others.
 */
package unnamed;

/** A card value 0..51 (-1 none): suit = value / 13 (♦♣♥♠), rank = value % 13 (2..A). */
public class Card {

    /** The one card or button that has the key focus. */
    private static Card focused;
    public int value = -1;
    public boolean selected;

    public final void setValue(int v) {
        value = v;
    }

    public final void setSelected(boolean s) {
        selected = s;
    }

    public final void focus() {
        focused = this;
    }

    public final boolean isFocused() {
        return focused == this;
    }

    public static String name(int v) {
        int r = v % 13;
        // Example: 38 gives suit 38 / 13 = 2, which is ♥, and rank index 12, which is A. Rank
        // index 8 is a blank in the string, so it is replaced by "10".
        return v < 0 ? "" : "♦♣♥♠".charAt(v / 13) + (r == 8 ? "10" : "23456789 JQKA".substring(r, r + 1));
    }
}
