/*
 * Carries the fields of a 538 frame that GameClient passes to PokerTable.applyState.
 */
package unnamed;

/** The head of a table state (538): seat number and game state. */
public final class Packet {

    public int seatNo;
    public int gameState;
}
