/*
 * Drives the MIDlet through its lobby and table screen with keys and commands while the test plays
 * the server. It checks the frames the client writes and the state left behind by the frames sent
 * to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Each job of the table, from the lobby and the screen's keys, against a server played by the test. */
public class JobsTest extends TableHarness {

    /** Sorted high to low: ♣3 ♣2 ♦Q ♦J ♦10 ... ♦2. */
    private static final int[] HAND = {0, 13, 1, 2, 3, 4, 14, 5, 6, 7, 8, 9, 10};

    @Test
    public void joinShowsTheTableWithTheFourNames() throws Exception {
        join("东", 0, 10);
        // Seats are relative: absolute seat 0 shows at relative 1 and absolute 3 at relative 0, as
        // GameClient.receive maps them. The label is the name followed by the score.
        assertEquals("北 0", table.seats[0].label);
        assertEquals("东", table.seats[1].name);
        assertEquals("南", table.seats[2].name);
        assertEquals("西", table.seats[3].name);
        assertEquals(1, table.toRelativeSeat(0));
        assertEquals(0, table.toRelativeSeat(3));
    }

    @Test
    public void anEmptyNameOrAnUnreachableServerIsReported() throws Exception {
        lobby = startProgram();
        ((javax.microedition.lcdui.TextField) lobby.get(0)).setString(" ");
        command("连接");
        assertTrue(alertText().contains("名字"));
        command("确定");
        waitForCurrent(GameClient.class);
        ((javax.microedition.lcdui.TextField) lobby.get(0)).setString("东");
        // Binding and then closing a socket gives a local port with nothing listening, so opening
        // the connection fails.
        server = new java.net.ServerSocket(0);
        ((javax.microedition.lcdui.TextField) lobby.get(1)).setString("localhost:" + server.getLocalPort());
        server.close();
        command("连接");
        assertTrue(alertText().startsWith("无法连接服务器"));
        command("确定");
    }

    @Test
    public void readyNoticesAndADealOfThirteenSortedCards() throws Exception {
        join("东", 0, 10);
        key(GameScreen.KEY_NUM1);
        // Key 1 presses 开始. Offset 4 of the frame it sends is the body length, 12 bytes, and the
        // body starts with 0.
        byte[] ready = expect(-2147483126);
        assertEquals(12, intAt(ready, 4));
        assertEquals(0, intAt(ready, 12));
        send(-2147483126, 1, 1);
        assertEquals(2, table.seats[2].status);
        // After the deal the hand holds 13 cards in strictly descending value, and 亮牌 is offered.
        deal(0, HAND);
        assertEquals(13, screen.handRow.count);
        for (int i = 0; i < 12; i++) {
            assertTrue(table.handCards[i].value > table.handCards[i + 1].value);
        }
        assertTrue(screen.actionButtons[2].visible);
        // With a hand dealt, a table-state frame leaves 开始 hidden.
        send(538, 0, 1, 0, 16, "1 10 0 0 0 0 0 0", 0);
        assertFalse(screen.actionButtons[0].visible);
    }

    @Test
    public void showingACardThenDoneStartsPlayWithClubTwoFocused() throws Exception {
        join("东", 0, 10);
        deal(0, 0, 13, 38, 2, 3, 4, 14, 5, 6, 7, 8, 9, 10);
        // 38 is ♥A (suit 38 / 13 = 2, rank 12); 亮牌 with it selected sends 38 at offset 12.
        select(38);
        key(GameScreen.KEY_NUM3);
        assertEquals(38, intAt(expect(12289), 12));
        send(12289, 0, 38);
        assertEquals("红桃A", table.cardName(table.seats[1].shownCards[0]));
        // Card 5 may not be shown, so an alert refuses it and nothing is sent.
        select(5);
        key(GameScreen.KEY_NUM3);
        assertTrue(alertText().startsWith("只有红桃A"));
        command("确定");
        // With no card selected, 亮牌 sends the end of showing, carrying 1 at offset 12.
        key(GameScreen.KEY_NUM3);
        assertEquals(1, intAt(expect(12290), 12));
        send(12290, new byte[] {0, 0, 0, 0});
        assertFalse(screen.actionButtons[2].visible);
        send(12290, new byte[] {-1, -1, 0, 0});
        send(12290, new byte[] {3, 0, 1, 0});
        // Once play starts, the focus lands on 13, which is ♣2, and 出牌 is shown.
        assertEquals(13, table.handCards[screen.handRow.focusIndex].value);
        assertTrue(screen.actionButtons[1].visible);
    }

    @Test
    public void playsATrickLeadsTheNextAndPlaysTheLastCardByItself() throws Exception {
        join("东", 0, 11);
        deal(0, HAND);
        // Selecting 10 (♦Q) raises a warning naming 梅花2 and keeps 出牌 disabled. FIRE toggles the
        // focused card and warns again.
        select(10);
        assertTrue(alertText().contains("梅花2"));
        command("确定");
        assertFalse(screen.actionButtons[1].enabled);
        key(screen.getKeyCode(GameScreen.FIRE));
        assertTrue(alertText().contains("梅花2"));
        command("确定");
        select(13);
        assertTrue(screen.actionButtons[1].enabled);
        // With 13 (♣2) selected, key 2 plays it, sending 13 at offset 12.
        key(GameScreen.KEY_NUM2);
        assertEquals(13, intAt(expect(523), 12));
        send(523, 0, 13, 0, 0, 1, 0);
        send(523, 1, 15, 0, 0, 2, 0);
        send(523, 2, 20, 0, 0, 3, 0);
        // Four plays close the trick; the last frame credits seat 3 with card 26 and makes it the
        // leader.
        send(523, 3, 26, 0, 1, 2, 1, 26);
        assertEquals(3, table.leader);
        assertEquals(26, table.seats[3].wonCards[0]);
        send(523, 2, 27, 0, 0, 3, 0);
        // The finished trick moves to trickCards while the new trick fills tableCards; key 7 later
        // switches the view between them.
        assertEquals(13, table.trickCards[1].value);
        assertEquals(27, table.tableCards[3].value);
        send(523, 3, 28, 0, 0, 0, 0);
        select(14);
        assertTrue(screen.actionButtons[1].enabled);
        key(GameScreen.KEY_NUM7);
        // Eleven more frames use up cards from the hand, and the final expect shows the client
        // sending the last card with no key pressed.
        for (int i = 0; i < 11; i++) {
            send(523, 0, table.handCards[0].value, 0, 1, 0, 0);
        }
        assertEquals(table.handCards[0].value, intAt(expect(523), 12));
    }

    @Test
    public void theHandOverShowsTheScoresAndTheTimerStartsTheNext() throws Exception {
        join("东", 0, 11);
        // The hand-over frame's scores are shown per relative seat, with this hand's score and the
        // running total.
        send(12300, 0, 1, 0, 0, 0, 0, -10, 100, 0, 0, -10, 200, 0, -30);
        String scores = alertText();
        assertTrue(scores.contains("下：东\n得分：-10  合计：-10"));
        assertTrue(scores.contains("左：南\n得分：100  合计：200"));
        command("确定");
        long now = System.currentTimeMillis();
        // Two ticks 20001 ms apart with the turn unchanged expire the countdown, and the client
        // sends a ready frame; key 1 then sends another.
        screen.tick(now);
        screen.tick(now + 20001);
        expect(-2147483126);
        key(GameScreen.KEY_NUM1);
        expect(-2147483126);
    }

    @Test
    public void anotherAsksToLeaveIsAnsweredAndAnAbortIsShown() throws Exception {
        join("东", 0, 11);
        deal(1, HAND);
        send(526, 2, 7);
        // Another seat's exit request becomes a 是/否 question; 否 replies with 7 at offset 12 and 0
        // at offset 16.
        assertTrue(alertText().startsWith("西请求退出"));
        command("否");
        byte[] reply = expect(527);
        assertEquals(7, intAt(reply, 12));
        assertEquals(0, intAt(reply, 16));
        // Later frames update the exit-request tally shown on this seat and set its status to 16,
        // drawn as 托管.
        send(-2147471344, 0, 2, 0, 1, 0);
        assertEquals(2, table.tally);
        send(-2147471356, 0);
        assertEquals(16, table.seats[1].status);
    }

    @Test
    public void askingToLeaveOffersTrusteeWhenRefusedAndLeavesWhenAgreed() throws Exception {
        join("东", 0, 11);
        deal(1, HAND);
        command("退出");
        // 退出 during a dealt hand sends the exit request instead of leaving.
        expect(526);
        send(527, 1, 5, 0);
        assertTrue(alertText().startsWith("南拒绝了您的退出请求"));
        // After a refusal, 是 takes onAnswer's type-4 path: a status frame carrying 5 and 0 is
        // sent, the trust panel is shown and keys stop. A later frame hides the panel.
        command("是");
        byte[] status = expect(529);
        assertEquals(5, intAt(status, 12));
        assertEquals(0, intAt(status, 16));
        assertTrue(GameUtils.trustPanel.visible);
        send(-2147483110, 1, "东");
        assertFalse(GameUtils.trustPanel.visible);
        send(527, 1, 6, 1);
        assertTrue(alertText().startsWith("您的请求得到了同意"));
        // Once the request is agreed, 是 sends status 1 at offset 16 and returns to the lobby.
        command("是");
        assertEquals(1, intAt(expect(529), 16));
        waitForCurrent(GameClient.class);
    }

    @Test
    public void trusteeOnAndOffAndFourTrusteeSeatsEndTheGame() throws Exception {
        join("东", 0, 11);
        deal(1, HAND);
        // Key 9 turns trustee on (1 at offset 12) and key 0 turns it off (0), while the shown
        // button swaps between 托管 and 取消托管.
        key(GameScreen.KEY_NUM9);
        assertEquals(1, intAt(expect(12293), 12));
        send(-2147483109, 1, new byte[] {1, 0, 1, 0}, "东");
        assertTrue(alertText().contains("你已经托管1次"));
        command("确定");
        assertTrue(screen.buttons[10].visible);
        key(GameScreen.KEY_NUM0);
        assertEquals(0, intAt(expect(12293), 12));
        send(-2147483109, 1, new byte[] {0, 0, 1, 0}, "东");
        assertTrue(alertText().startsWith("已经成功解除托管"));
        command("确定");
        assertTrue(screen.buttons[9].visible);
        // When all four seats report trustee, the game ends with an alert and the lobby returns.
        send(-2147483109, 1, new byte[] {1, 0, 1, 0}, "南");
        send(-2147483109, 1, new byte[] {1, 0, 1, 0}, "西");
        send(-2147483109, 1, new byte[] {1, 0, 1, 0}, "北");
        send(-2147483109, 1, new byte[] {1, 0, 2, 0}, "东");
        assertTrue(alertText().startsWith("所有的玩家都已经托管"));
        command("确定");
        waitForCurrent(GameClient.class);
    }

    @Test
    public void playersLeavingAndARefusedPlayAreShown() throws Exception {
        join("东", 0, 11);
        deal(0, HAND);
        // Departure frames set seats to status 5 (离开) and 16 (托管).
        send(553, "南");
        assertEquals(5, table.seats[2].status);
        send(554, "西");
        assertEquals(16, table.seats[3].status);
        select(13);
        // A refused play shows the reason, clears the selection and disables 出牌.
        send(-2147483118, 0, 0, 206);
        assertTrue(alertText().startsWith("您有与首家出牌花色相同的牌"));
        assertEquals(-1, table.findSelectedValue());
        assertFalse(screen.actionButtons[1].enabled);
    }

    @Test
    public void anObserverSeesTheWatchedHandCannotActAndIsToldOfALostConnection() throws Exception {
        join("看客", 4, 11);
        // Joining as seat 4 makes this client an observer. The watched hand can still be replaced
        // by a frame, here setting index 2 to 11.
        assertTrue(table.observer);
        send(523, 0, 5, 0, 0, 1, 0);
        deal(0, HAND);
        send(12293, 0, 1, 13, new byte[] {0, 13, 1, 2, 3, 4, 14, 5, 6, 7, 8, 9, 11});
        assertEquals(11, table.handCards[2].value);
        // Keys do nothing for an observer, so no frame follows them.
        key(GameScreen.KEY_NUM1);
        key(GameScreen.KEY_NUM9);
        // A tick a minute later sends an 8-byte frame with command 0, which is the size keepAlive
        // sends.
        table.onTick(System.currentTimeMillis() + 60000);
        assertEquals(8, expect(0).length);
        // Closing the test's end of the socket ends the reader's stream, which reports the lost
        // connection.
        peer.close();
        assertTrue(alertText().startsWith("与游戏服务器连接中断"));
        command("确定");
        waitForCurrent(GameClient.class);
    }

    @Test
    public void leavingOutsideAHandReturnsToTheLobbyAndLeavingTheLobbyEndsTheMidlet() throws Exception {
        join("东", 0, 10);
        // Outside a hand, 退出 closes the socket, so the test's end reads end of stream.
        command("退出");
        waitForCurrent(GameClient.class);
        assertEquals(-1, peer.getInputStream().read());
        // 退出 in the lobby ends the MIDlet; clearing display lets startApp build a fresh lobby on
        // restart.
        command("退出");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        GameUtils.display = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForCurrent(GameClient.class);
    }
}
