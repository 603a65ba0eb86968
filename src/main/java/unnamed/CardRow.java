/*
 * Tracks how many hand cards are in use and which of them holds the shared Card focus.
 */
package unnamed;

/** The hand row: count cards in hand, focusIndex follows the focused card within count. */
public final class CardRow {

    public Card[] cards;
    public int count;
    public int focusIndex = -1;

    public CardRow(Card[] cards) {
        this.cards = cards;
    }

    public final void setFocus(int i) {
        cards[i].focus();
        focusIndex = i;
    }

    public final void refresh() {
        focusIndex = -1;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i].isFocused()) {
                // A focused card past count is clamped to the last used one: focus on index 9 with
                // count 5 gives 4. With count 0 the index stays -1.
                focusIndex = Math.min(i, count - 1);
            }
        }
    }
}
