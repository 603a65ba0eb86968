/*
 * Holds one seat's name, score, status and card lists as the table updates them, and builds the
 * label the screen draws.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** A seat at the table; the client's own PlayerSeat for it (info) keeps the wins and losses. */
public final class PlayerSeat {

    public short seatIndex;
    public String name;
    public PlayerSeat info;
    public Image portrait;
    public int score;
    public int status;
    public int cardCount;
    public int mode;
    public int[] shownCards = new int[4];
    public int shownCount;
    public int[] wonCards = new int[16];
    public int wonCount;
    public int trusteeCount;
    public int total;
    public int wins;
    public int losses;
    /** Name and score, as the screen draws them. */
    public String label = "";

    public final void reset() {
        // -1 marks an empty card slot; the counts are left unchanged.
        for (int i = 0; i < shownCards.length; i++) {
            shownCards[i] = -1;
        }
        for (int i = 0; i < wonCards.length; i++) {
            wonCards[i] = -1;
        }
    }

    public final void refresh() {
        // Example: name 北 and score 0 give "北 0"; a missing name gives just " 0".
        label = (name == null ? "" : name) + " " + score;
    }
}
