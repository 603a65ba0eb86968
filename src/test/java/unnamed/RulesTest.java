/*
 * Checks the client's play rules, its choice of a card to show, the first-hand lead rule and the
 * frame byte layout. Each game test joins a table and deals a hand through TableHarness frames,
 * then asks PokerTable directly. canPlay is the shared step: it leaves exactly one card selected
 * and asks isValidPlay.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, on a joined table. */
public class RulesTest extends TableHarness {

    /**
     * The hand is assumed to hold 13 cards, and every one is set, so selections from an earlier
     * check cannot leak into this one; if no card has that value, nothing is selected.
     */
    private boolean canPlay(int card) {
        table.deselectAll();
        for (int i = 0; i < 13; i++) {
            table.handCards[i].setSelected(table.handCards[i].value == card);
        }
        return table.isValidPlay();
    }

    @Test
    public void aPlayFollowsTheLedSuitAndAShownCardWaitsForItsSuitsFirstRound() throws Exception {
        join("东", 0, 11);
        deal(3, 38, 30, 20, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        // Marks card 38 as already shown, which the later checks on 38 depend on.
        send(12289, 0, 38);
        // Seat 3's card 27 gives the trick a card on the table, and the following checks are
        // measured against it.
        send(523, 3, 27, 0, 0, 0, 0);
        assertFalse(canPlay(20));
        assertTrue(canPlay(30));
        assertFalse(canPlay(38));
        assertTrue(alertText().startsWith("亮过的牌不能在该花色首轮出牌时出"));
        // Dismisses the dialog so the game screen is current again for the next checks.
        command("确定");
        // These setValue calls change the client's state directly, with no frame, so no sync
        // happens.
        table.handCards[1].setValue(14);
        assertTrue(canPlay(38));
        table.tableCards[0].setValue(39);
        assertTrue(canPlay(20));
    }

    @Test
    public void onlyTheFourCardsMayBeShownAndEachOnce() throws Exception {
        join("东", 0, 10);
        deal(3, 38, 49, 21, 9, 13, 0, 1, 2, 3, 4, 5, 6, 7);
        canPlay(49);
        // validateShownCard returns the single selected card's value when it may be shown, and -1
        // otherwise.
        assertEquals(49, table.validateShownCard());
        send(12289, 0, 49);
        canPlay(49);
        assertEquals(-1, table.validateShownCard());
        canPlay(9);
        table.handCards[3].setSelected(true);
        assertEquals(-1, table.validateShownCard());
    }

    @Test
    public void clubTwoLeadsOnlyTheFirstHand() throws Exception {
        join("东", 0, 11);
        deal(0, 14, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        canPlay(14);
        assertFalse(table.sendPlay());
        assertTrue(alertText().contains("必须出梅花2"));
        command("确定");
        // A state frame after which the same deal no longer forces the lead; the score check
        // proves the client applied it before the next deal.
        send(538, 0, 1, 0, 16, "1 11 0 0 0 0 0 0", 44, 0, 1, 0, 0, 0, 0, 0, -10, 20, 30, 40);
        assertEquals(40, table.seats[0].score);
        deal(0, 14, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertTrue(canPlay(14));
        assertTrue(table.sendPlay());
        // The int at offset 12 of the client's play frame is the card sent.
        assertEquals(14, intAt(expect(523), 12));
    }

    @Test
    public void framesAreLittleEndianWithTwentyByteNames() {
        PacketBuffer p = new PacketBuffer(28);
        p.putInt(0, -2147483126);
        // -2147483126 is 0x8000020A, so the low byte comes first: 0x0A, 0x02, 0x00, 0x80.
        assertArrayEquals(new byte[] {10, 2, 0, -128}, new byte[] {p.data[0], p.data[1], p.data[2], p.data[3]});
        assertEquals(-2147483126, p.getInt(0));
        // Bytes 2 and 3 are 0x00 and 0x80, read as the signed short 0x8000, which is -32768.
        assertEquals(-32768, p.getShort(2));
        byte[] name = GameUtils.encodeName("一二三四五六七");
        assertEquals(20, name.length);
        p.putBytes(8, name, 20);
        // The seventh character does not fit in the 20-byte name, and getString returns the six
        // whole characters with no partial one.
        assertEquals("一二三四五六", p.getString(8, 20));
    }
}
