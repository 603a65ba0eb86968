/*
 * Keeps the client-side state of a four-seat card game table and drives the screen from server
 * packets. dispatch routes each incoming command code to an on* handler. The handler decodes
 * fixed-offset integers from the PacketBuffer, maps absolute seat numbers to local positions
 * through toRelativeSeat, updates seats, hand and table cards, and then sets GameScreen buttons,
 * notices and the turn timer. The local player always sits at relative index 1, so every send*
 * method reads seats[1] and writes a packet whose second int is its body length. applyState
 * supplies the seat indices toRelativeSeat relies on; a hand then runs through onDeal, onShowDone
 * or startNextPhase, repeated onPlayCard, and onGameEnd.
 */
package unnamed;

public final class PokerTable implements NetworkListener {

    /**
     * Indexed by position relative to the local player, who always occupies index 1; applyState
     * fills it from the client's seat list.
     */
    public PlayerSeat[] seats;
    /**
     * The local hand as up to 13 card slots, kept sorted in descending value order; emptied slots
     * hold -1 and are hidden. Its elements must be assigned before a deal arrives, because this
     * class only reads and updates them.
     */
    public Card[] handCards;
    /**
     * Copy of the previous trick, taken from tableCards just before the next trick's first card is
     * placed.
     */
    public Card[] trickCards;
    /**
     * Card played in the current trick per relative seat, -1 when that seat has not played yet.
     */
    public Card[] tableCards;
    public int[] rankScores;
    public int[] roundScores;
    public int[] points;
    /**
     * One flag per suit (card value / 13), set when a trick completes; while a suit's flag is
     * false, isValidPlay applies the shown-card restriction to it.
     */
    public boolean[] suitDone;
    /**
     * Number of hands already played, read from state and game-end packets; zero means the club-2
     * opening rule applies.
     */
    public int handsPlayed;
    /**
     * Zeroed at a fresh deal, overwritten by onTallyUpdate and incremented by each
     * sendExitRequest.
     */
    public int tally;
    /**
     * Relative seat that leads the current trick; set from the deal packet, then to the seat given
     * the turn whenever a trick completes.
     */
    public int leader;
    public boolean dealt = false;
    /**
     * Set when the last played card completed a trick, so the next onPlayCard first moves the
     * finished trick into trickCards and clears the table.
     */
    private boolean trickComplete;
    /**
     * Second token of the table settings; the value 11 makes onDeal go straight to startNextPhase.
     */
    private int dealMode;
    /**
     * 0 while the local player must make the opening club-2 lead, 1 after startNextPhase
     * otherwise, 2 once any card has been played; sendPlay checks it.
     */
    private byte phase = 2;
    public boolean observer;
    /**
     * Id from the last reply to our exit request, echoed by sendRequestStatus.
     */
    private int requestId;
    /**
     * Id of another player's exit request, echoed by sendExitReply.
     */
    private int askedRequestId;
    private GameScreen screen;
    public boolean hasStarted;
    public boolean gameEnded;
    /**
     * Time of the last state packet or keep-alive; onTick uses it to space keep-alives.
     */
    private long lastTick;

    /**
     * Allocates the four seats and the per-seat score arrays; the card arrays are not allocated
     * here.
     */
    public PokerTable(GameScreen screen) {
        this.screen = screen;
        points = new int[4];
        roundScores = new int[4];
        rankScores = new int[4];

        seats = new PlayerSeat[4];
        suitDone = new boolean[4];

        for (int i = 0; i < seats.length; i++)
            seats[i] = new PlayerSeat();

        handsPlayed = 0;
    }

    /**
     * Rebuilds table state from the buffer the client has just received, returning 4 on success or
     * 0 when a length field falls outside the buffer. Layout: total length at 4, settings length
     * at 20 with settings text from 24, then a play-block length word followed by the block. Seat
     * names, indices and portraits come from the client's seat list, not from the packet.
     */
    public final synchronized int applyState(Packet packet) {
        // Refreshing lastTick here postpones the next keep-alive in onTick.
        lastTick = System.currentTimeMillis();
        PacketBuffer reader = screen.client.buffer;
        // Seat numbers above 3 belong to spectators, who receive state but do not play.
        if (packet.seatNo > 3) {
            observer = true;
        } else {
            observer = false;
        }
        int totalLength = reader.getInt(4);

        boolean[] initFlag = new boolean[4];
        for (int i = 0; i < 4; i++)
            initFlag[i] = false;

        for (int i = 0; i < 4; i++) {
            seats[i].seatIndex = screen.client.seats[i].seatIndex;
            seats[i].name = screen.client.seats[i].name;
            seats[i].info = screen.client.seats[i];
            seats[i].score = 0;
            seats[i].refresh();
            initFlag[i] = true;
            seats[i].portrait = screen.client.seats[i].portrait;
        }
        for (int i = 0; i < 4; i++) {
            if (!initFlag[i])
                return 0;
        }

        // space separated settings of the table
        int extLen = reader.getInt(20);
        // Rejects a negative or oversized settings length before copying, so getBytes never reads
        // past the buffer.
        if (extLen < 0 || extLen > reader.data.length - 24) {
            return 0;
        }
        if (0 != extLen) {
            byte[] tmp = new byte[extLen];
            reader.getBytes(24, tmp, extLen);

            // Only the second token is kept; a -1 result (token absent) leaves the previous
            // dealMode in place.
            parseTokenInt(tmp, extLen, 1);
            int mode = parseTokenInt(tmp, extLen, 2);
            if (-1 != mode) {
                dealMode = mode;
            }
            parseTokenInt(tmp, extLen, 3);
            parseTokenInt(tmp, extLen, 4);
            parseTokenInt(tmp, extLen, 5);
            parseTokenInt(tmp, extLen, 6);
            parseTokenInt(tmp, extLen, 7);
            parseTokenInt(tmp, extLen, 8);
        }
        if (packet.gameState > 0) {
            hasStarted = true;
        }

        int playLen;
        // The play block is present only when the total length extends past the settings text and
        // its length word is non-zero.
        if ((totalLength > 24 + extLen)
                && ((playLen = reader.getInt(24 + extLen)) != 0)) {
            // Same bound as for the settings: the block must fit after its 4-byte length word.
            if (playLen < 0 || playLen > reader.data.length - (24 + extLen + 4)) {
                return 0;
            }
            byte[] tmp = new byte[playLen];
            reader.getBytes(24 + extLen + 4, tmp, playLen);
            PacketBuffer pb = new PacketBuffer(playLen);
            pb.putBytes(0, tmp, playLen);

            if (observer || hasStarted) {
                // 44 bytes covers the last score read: for seat index 3 the score sits at 28 + 3 *
                // 4 = 40 and ends at byte 44.
                if (playLen < 44) {
                    return 0;
                }

                handsPlayed = pb.getInt(4);
                for (int i = 0; i < 4; i++) {
                    // Scores in the block are ordered by absolute seat index, so each local seat
                    // reads the slot of its own seatIndex.
                    short si = seats[i].seatIndex;

                    rankScores[i] = pb.getInt(12 + si * 4);
                    seats[i].score = pb.getInt(28 + si * 4);
                    seats[i].refresh();
                }
                return 4;
            }
        }
        return 4;
    }

    public final void resetSeatStatus(boolean includingSelf) {
        for (int i = 0; i < seats.length; i++) {
            seats[i].status = 0;
        }
    }

    /**
     * Returns the integer value of the token-th (1-based) field of data, with fields split by
     * space or NUL bytes. A field counts only once a separator follows it; with fewer counted
     * fields the result is -1, and Integer.parseInt throws if the field is not numeric. Example:
     * for "5 11 0" and token 2, the space at 1 gives count 1, the space at 4 sets start 2, end 4,
     * count 2, and "11" is parsed.
     */
    private final int parseTokenInt(byte[] data, int size, int token) {
        int start = 0;
        int end = 0;
        int count = 0;
        int i;
        for (i = 0; i < size; i++) {
            if (data[i] == 32 || data[i] == 0) {
                // Each field after the first starts one byte past the previous separator; the
                // first starts at 0.
                start = end;
                if (0 != count) {
                    start++;
                }
                end = i;
                count++;
            }
            if (count == token) {
                break;
            }
        }
        // When the loop ran to the end without reaching token, the end is clamped to size.
        if (i >= size) {
            end = size;
        }
        if (token > count) {
            return -1;
        }
        return Integer.parseInt(new String(data, start, end - start));
    }

    /**
     * Sends the local player's name with the given type. Every outgoing packet here puts the
     * command at offset 0 and the body length (buffer size minus 8) at offset 4, here 32 - 8 = 24.
     * The encoded name is copied from offset 12, so it must fit in 20 bytes.
     */
    public final boolean sendEnter(int type) {
        PacketBuffer buffer = new PacketBuffer(32);
        buffer.putInt(0, 539);
        buffer.putInt(4, 24);
        buffer.putInt(8, type);
        byte[] tmp = GameUtils.encodeName(seats[1].name);
        buffer.putBytes(12, tmp, tmp.length);

        return screen.client.connection.send(buffer, -1);
    }

    /**
     * Maps an absolute seat number to a position relative to seats[0]; adding 4 before the final
     * modulo keeps the result in 0..3 when seatNo is lower. Example: with seats[0].seatIndex 2,
     * seat 1 gives ((1 - 2) % 4 + 4) % 4 = 3.
     */
    public final int toRelativeSeat(int seatNo) {
        return (((seatNo - seats[0].seatIndex) % 4) + 4) % 4;
    }

    /**
     * Returns the relative index whose client seat record carries this name, or -1 when none
     * matches; name must not be null.
     */
    public final int indexOfName(String name) {
        int ret = -1;
        for (int i = 0; i < 4; i++) {
            if (name.equals(seats[i].info.name)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Routes a server command to its handler and returns the handler's result; unknown commands
     * are ignored and report true.
     */
    public final boolean dispatch(int cmd, PacketBuffer packet) {
        boolean ret = true;
        switch (cmd) {
            case -2147483126:
                ret = onSeatAction(packet);
                break;
            case -2147483118:
                ret = onPlayError(packet);
                break;
            case -2147483110:
                ret = onTrusteeExit(packet);
                break;
            case -2147483109:
                ret = onTrusteeToggle(packet);
                break;
            case -2147483093:
                ret = onIgnoreUnused(packet);
                break;
            case -2147471356:
                ret = onAbort(packet);
                break;
            case -2147471345:
                ret = onIgnore(packet);
                break;
            case -2147471344:
                ret = onTallyUpdate(packet);
                break;
            case 523:
                // Any played card ends the opening-lead phase, so later sendPlay calls no longer
                // demand the club 2.
                phase = 2;
                ret = onPlayCard(packet);
                break;
            case 524:
                ret = onDeal(packet);
                break;
            case 526:
                ret = onExitRequest(packet);
                break;
            case 527:
                ret = onExitReply(packet);
                break;
            case 553:
                ret = onSeatStatus(packet, false);
                break;
            case 554:
                ret = onSeatStatus(packet, true);
                break;
            case 12289:
                ret = onCardShown(packet);
                break;
            case 12290:
                ret = onShowDone(packet);
                break;
            case 12293:
                ret = onObserverHand(packet);
                break;
            case 12300:
                ret = onGameEnd(packet);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Reads the acting absolute seat at offset 12, gives it status 2 and shows a notice chosen by
     * relative seat; for the local seat it also blocks input.
     */
    private final synchronized boolean onSeatAction(PacketBuffer packet) {
        int seatNo = toRelativeSeat(packet.getInt(12));

        seats[seatNo].status = 2;

        switch (seatNo) {
            case 0:
                screen.showNotice(11);
                break;
            case 1:
                screen.setInputEnabled(false);
                screen.showNotice(13);
                break;
            case 2:
                screen.showNotice(10);
                break;
            case 3:
                screen.showNotice(12);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts a hand: reads each seat's mode and score, the leader and the 13 local cards, then
     * sorts and lays out the hand. It then either begins play at once (dealMode 11) or opens the
     * card-showing step with the timer running. Seat fields follow absolute order: mode at 8 + 4i,
     * score at 24 + 4i.
     */
    private final synchronized boolean onDeal(PacketBuffer packet) {
        dealt = true;

        screen.touchEnabled = false;	// disable table click
        int offset = 8;
        for (int i = 0; i < 4; i++) {
            int pos = toRelativeSeat(i);
            seats[pos].cardCount = 13;
            tableCards[pos].setValue(-1);

            seats[pos].shownCount = 0;
            seats[pos].mode = packet.getInt(offset);
            seats[pos].score = packet.getInt(offset + 16);
            seats[pos].reset();
            seats[pos].wonCount = 0;
            seats[pos].status = 3;
            offset += 4;
        }
        // After the per-seat loop the offset is 24; skipping 16 and 4 bytes puts the leader's
        // absolute seat at 44, and two more 4-byte skips put the cards at byte 52.
        offset += 16;
        offset += 4;
        leader = toRelativeSeat(packet.getInt(offset));	// init leader
        offset += 4;
        offset += 4;

        for (int i = 0; i < 13; i++) {
            // Each card is one byte reduced modulo 52, giving values 0..51 whose suit is value /
            // 13.
            int index = packet.getByte(offset) % 52;
            handCards[i].setValue(index);
            ((SelectableCard) handCards[i]).visible = true;
            offset++;
        }
        // Descending order groups the hand by suit, which focusSuitCard relies on.
        sortCards(handCards, 13);

        screen.layoutHand(13);
        if ((!observer && !hasStarted) || gameEnded) {
            screen.showNotice(2);
        }

        screen.handRow.count = 13;
        // In mode 11 there is no showing step, so trick play starts with the leader's turn.
        if (dealMode == 11) {
            startNextPhase();
        } else {
            // Otherwise the timer runs on the local seat (turnSeat 1) and, for a player, the hand
            // and action button 2 become active.
            screen.timerActive = true;
            screen.resetTimer();
            screen.turnSeat = 1;
            if (!observer) {
                screen.showHand(true);
                screen.actionButtons[2].enabled = true;
                screen.handRow.refresh();
            }
        }

        // A player at a fresh game starts with a zero tally; spectators and resumed games keep
        // theirs.
        if (!hasStarted && !observer) {
            tally = 0;
        }
        deselectAll();

        // No suit has completed a trick yet in the new hand.
        for (int j = 0; j < suitDone.length; j++) {
            suitDone[j] = false;
        }
        screen.refreshScores();

        screen.buttons[7].enabled = true;
        screen.buttons[9].enabled = true;
        // Button 9 stays disabled for spectators.
        if (observer) {
            screen.buttons[9].enabled = false;
        }
        return true;
    }

    /**
     * Handles a trustee change for the player named in the packet: type at 8, on/off flag at 12,
     * trustee count byte at 14 and a 20-byte name at 16. Turning trustee on sets status 16 and
     * turning it off sets status 1. For the local player it also swaps buttons 9 and 10 and shows
     * a dialog with the count.
     */
    private final boolean onTrusteeToggle(PacketBuffer packet) {
        int type = packet.getInt(8);
        short trustee = packet.getShort(12);
        byte times = packet.getByte(14);
        byte[] tmp = new byte[20];
        packet.getBytes(16, tmp, 20);
        String name = GameUtils.decodeName(tmp);
        int index = indexOfName(name);

        // A seat that has left under trustee (status 17) keeps that status.
        if (seats[index].status == 17) {
            return true;
        }

        if (1 == type) {
            seats[index].trusteeCount = times;
            if (trustee != 0) {
                seats[index].status = 16;

                // Once all four seats are trusteed the game cannot go on, so a dialog is shown and
                // the repaint below is skipped.
                int count = countTrusted();
                if (count == 4) {
                    MessageDialog dlg = new MessageDialog();
                    dlg.show("提示", "所有的玩家都已经托管，游戏结束。",
                            screen.client);
                    return true;
                }
                if (index == 1 && !observer) {
                    MessageDialog dlg = new MessageDialog();
                    dlg.show("提示", "游戏托管中……你已经托管" + seats[index].trusteeCount
                            + "次，托管超过3次将不能解除托管!",
                            screen);
                    screen.buttons[9].enabled = false;
                    screen.buttons[9].visible = false;
                    screen.buttons[10].visible = true;
                    screen.buttons[10].enabled = true;
                }
            } else {
                seats[index].status = 1;
                if (index == 1 && !observer) {
                    MessageDialog dlg = new MessageDialog();
                    dlg.show("提示", "已经成功解除托管，你已经托管" + seats[index].trusteeCount
                            + "次，托管超过3次将不能解除托管!",
                            screen);
                    screen.buttons[10].enabled = false;
                    screen.buttons[10].visible = false;
                    screen.buttons[9].enabled = true;
                    screen.buttons[9].visible = true;
                }
            }
        }

        screen.repaint();
        GameUtils.setMode(3);

        return true;
    }

    /**
     * Handles a trustee-exit report: type at 8 and a 20-byte name at 12. Type 1 for the local
     * player only hides the trust panel; for another player it sets status 17. Any other type
     * shows the local player a refusal dialog.
     */
    private final boolean onTrusteeExit(PacketBuffer packet) {
        int type = packet.getInt(8);
        byte[] tmp = new byte[20];
        packet.getBytes(12, tmp, 20);
        String name = GameUtils.decodeName(tmp, 0);
        int index = indexOfName(name);

        if (1 == type) {
            if (index == 1
                    && !observer) {
                GameUtils.trustPanel.visible = false;
                GameUtils.trustPanel.update();
                return true;
            }
            seats[index].status = 17;
            int count = countTrusted();
            if (count == 4) {
                MessageDialog dlg = new MessageDialog();
                dlg.show("提示", "所有的玩家都已经托管，游戏结束。",
                        screen.client);
                return true;
            }
        } else {
            MessageDialog dlg = new MessageDialog();
            dlg.show("提示", "托管退出失败, 您不能托管退出!", screen);
        }

        screen.repaint();
        GameUtils.setMode(3);

        return true;
    }

    /**
     * Counts seats in status 16 or 17; both count as trusteed for the all-four check and for
     * onGameEnd.
     */
    public final int countTrusted() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if ((seats[i].status == 17)
                    || (seats[i].status == 16)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records a card shown by a seat (short at 8, card at 12), ignoring it once shownCards is
     * full.
     */
    private final boolean onCardShown(PacketBuffer packet) {
        int playerId = toRelativeSeat(packet.getShort(8));
        int cardId = packet.getInt(12);
        if (seats[playerId].shownCount >= 0
                && seats[playerId].shownCount < seats[playerId].shownCards.length) {
            seats[playerId].shownCards[seats[playerId].shownCount++] = cardId;
        }
        screen.showNotice(34);
        return true;
    }

    /**
     * Marks a seat as done showing (status 4) and hides the local show button for the local seat;
     * a seat of -1 updates no seat. A flag byte at 10 equal to 1 starts trick play.
     */
    private final boolean onShowDone(PacketBuffer packet) {
        short seatNo = packet.getShort(8);
        int playerId = -1;
        if (seatNo != -1) {
            playerId = toRelativeSeat(seatNo);
        }
        if (playerId == 1) {
            screen.actionButtons[2].visible = false;
        }
        if (playerId != -1) {
            seats[playerId].status = 4;
        }

        boolean clear = (packet.getByte(10) == 1);
        if (clear) {
            startNextPhase();// start next phase
        }
        if ((!observer && !hasStarted) || gameEnded) {
            screen.showNotice(0);
        }
        return true;
    }

    /**
     * Applies one played card. Layout: player at 8, card at 12, trick-complete byte at 20, next
     * turn's seat at 24, then at 28 a count of won cards followed by those cards. It updates the
     * table, credits won cards to the seat given the turn, removes the card from the local hand
     * when it was ours, and prepares the local turn.
     */
    private final boolean onPlayCard(PacketBuffer packet) {
        // The finished trick stays on the table until the next card arrives, then moves into
        // trickCards.
        if (trickComplete) {
            for (int i = 0; i < 4; i++) {
                trickCards[i].setValue(tableCards[i].value);
            }
            clearTable();
            trickComplete = false;
        }
        int offset = 8;

        int playerId = toRelativeSeat(packet.getInt(offset));
        offset += 4;
        // Reduced modulo 52 like dealt cards and placed on the table for players and spectators
        // alike.
        int cardId = packet.getInt(offset) % 52;
        tableCards[playerId].setValue(cardId);
        seats[playerId].cardCount--;
        offset += 4;

        offset += 4;
        trickComplete = (packet.getByte(offset) == 1);
        if (trickComplete) {
            // The suit of the card held by the seat after the one that completed the trick is
            // marked done; for example value 27 marks suit 27 / 13 = 2.
            int nextPlayer = (playerId + 1) % 4;
            int finishedCard = tableCards[nextPlayer].value;
            if (!suitDone[finishedCard / 13]) {
                suitDone[finishedCard / 13] = true;
            }
        }
        offset += 4;
        int turnId = toRelativeSeat(packet.getInt(offset));
        screen.turnSeat = turnId;
        if (trickComplete) {
            // The seat given the turn after a complete trick leads the next one.
            leader = turnId;
        }
        offset += 4;

        int extLen = packet.getInt(offset);
        offset += 4;

        // Won cards are copied only for a complete trick and stop at the seat's wonCards capacity
        // or at the end of the packet data.
        for (int j = 0; trickComplete && j < extLen
                && seats[turnId].wonCount < seats[turnId].wonCards.length
                && offset + 4 <= packet.data.length; j++) {
            seats[turnId].wonCards[seats[turnId].wonCount] = packet.getInt(offset);
            seats[turnId].wonCount++;
            offset += 4;
        }

        // Kept in descending order, the same order quickSort gives the hand.
        if (trickComplete && seats[turnId].wonCount > 1 && extLen > 0) {
            quickSort(seats[turnId].wonCards, 0, seats[turnId].wonCount - 1);
            screen.refreshScores();
        }

        // handle self cards
        if (playerId == 1) {
            // Our own card leaves the hand: its slot is refilled from the last card, the count
            // drops by one and the hand is resorted and laid out again.
            playCardValue(cardId);
            screen.handRow.count--;
            sortCards(handCards, screen.handRow.count);
            screen.layoutHand(screen.handRow.count);
            if (!observer) {
                screen.handRow.refresh();
                // If focus was on the slot that just became empty (index equal to the new count),
                // it moves to the new last card.
                if (handCards[screen.handRow.count].isFocused()
                        && screen.handRow.count > 0) {
                    handCards[screen.handRow.count - 1].focus();
                }
            }
            screen.actionButtons[1].visible = false;
            deselectAll();
        }

        if (turnId == 1 && !observer) {
            // With one card left there is no choice, so it is selected and sent at once.
            if (screen.handRow.count == 1) {
                handCards[0].setSelected(true);
                sendPlay();
                screen.actionButtons[1].visible = false;
            } else {
                screen.actionButtons[1].visible = true;
                screen.actionButtons[1].enabled = false;
                deselectAll();

                // When the focused card does not match the suit led, focus jumps to a card of that
                // suit.
                int selected = screen.handRow.focusIndex;
                if (selected >= 0) {
                    int current = handCards[selected].value;
                    if ((!trickComplete)
                            && (tableCards[leader].value
                            / 13 != current / 13)) {
                        focusSuitCard(tableCards[leader].value);
                    }
                }
            }
        }

        // Notices and timer refresh happen only for a player whose game has not started, or after
        // an abort set gameEnded; onDeal and onShowDone use the same guard.
        if ((!observer && !hasStarted) || gameEnded) {
            screen.showNotice(0);
            screen.resetTimer();
            screen.refresh();
        }

        return true;
    }

    /**
     * Ends a hand. If any seat is trusteed the screen finishes and the method returns before
     * reading scores, leaving dealt set. Otherwise it reads hands played at 12, updates scores and
     * win and loss counts, shows a score summary and resets the hand for the next deal.
     */
    public final boolean onGameEnd(PacketBuffer packet) {
        int trusteeCount = countTrusted();
        if (trusteeCount > 0) {
            screen.finish(true);
            GameUtils.showMessage("提示", "本局游戏结束时，有玩家处于托管状态，游戏结束。",
                    screen.client);
            return true;
        }
        dealt = false;

        handsPlayed = packet.getInt(12);

        // Round scores at 32 + 4i and totals at 48 + 4i are ordered by absolute seat; only a
        // positive round score counts as a win, zero or below as a loss.
        for (int i = 0; i < 4; i++) {
            points[toRelativeSeat(i)] = packet.getInt(32 + i * 4); // round score
            seats[toRelativeSeat(i)].total = packet.getInt(48 + i * 4);
            roundScores[toRelativeSeat(i)] = seats[toRelativeSeat(i)].total;
            // local statistics
            if (points[toRelativeSeat(i)] > 0) {
                seats[toRelativeSeat(i)].info.wins++; // win
            } else {
                seats[toRelativeSeat(i)].info.losses++; // lose
            }
        }

        String info = "";
        String names = null, score = null, total = null;
        // Summary lines follow relative positions: index 0 right, 1 bottom (local player), 2 left,
        // 3 top.
        for (int i = 0; i < 4; i++) {
            String pos = null;
            switch (i) {
                default:
                case 0:
                    pos = "右：";
                    break;
                case 1:
                    pos = "下：";
                    break;
                case 2:
                    pos = "左：";
                    break;
                case 3:
                    pos = "上：";
                    break;
            }
            score = Integer.toString(points[i]);
            total = Integer.toString(seats[i].total);
            names = seats[i].name;

            info += pos + names + "\n";
            info += "得分：" + score;
            info += "  合计：" + total;
            if (i != 3) {
                info += "\n \n";
            }
        }

        // Blocks the calling thread for three seconds before showing scores; an interrupt only
        // cuts the pause short.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        MessageDialog dialog = new MessageDialog();
        dialog.info("游戏得分", info);
        screen.turnSeat = 1;
        screen.timerActive = true;
        screen.resetTimer();
        // Spectators keep their table view; players get an empty hand and table and the ready
        // button with focus.
        if (!observer) {
            screen.resetHand();
            clearTable();
            screen.resetTable();
            screen.actionButtons[0].visible = true;
            screen.actionButtons[0].focus();
            seats[1].status = 0;
        }
        deselectAll();
        screen.showNotice(1);
        // Cleared so that later packets take the not-yet-started paths again.
        hasStarted = false;
        return true;
    }

    /**
     * Stores the request id at 12 so sendExitReply answers this exact request, then asks the local
     * player whether the seat at 8 may leave.
     */
    public final boolean onExitRequest(PacketBuffer packet) {
        int seatNo = toRelativeSeat(packet.getInt(8));

        String caller = seats[seatNo].info.name;
        askedRequestId = packet.getInt(12);
        MessageDialog dlg = new MessageDialog();
        dlg.show("询问", caller + "请求退出.\n您同意吗?",
                screen, 3);
        return true;
    }

    /**
     * Handles the answer to our exit request: seat at 8, request id at 12 kept for
     * sendRequestStatus, agree flag at 16. Agreement asks for confirmation to leave; refusal
     * offers leaving under trustee.
     */
    public final boolean onExitReply(PacketBuffer packet) {
        int seatId = packet.getInt(8);

        String name = seats[toRelativeSeat(seatId)].info.name;
        requestId = packet.getInt(12);
        boolean agree = packet.getInt(16) != 0;

        if (agree) {
            MessageDialog dlg = new MessageDialog();
            dlg.show("提示", "您的请求得到了同意,但是如果您现在退出,其他游戏者将无法继续进行游戏.您一定要退出本游戏吗?",
                    screen, 5);
        } else {
            MessageDialog dlg = new MessageDialog();
            dlg.show("提示", name + "拒绝了您的退出请求.\n您是否要托管退出本游戏?",
                    screen, 4);
        }

        return true;
    }

    /**
     * Marks the game as ended, which enables notices in later handlers, and gives a player's own
     * seat trustee status 16.
     */
    public final synchronized boolean onAbort(PacketBuffer packet) {
        gameEnded = true;
        if (!observer) {
            seats[1].status = 16;
        }

        screen.showNotice(0);
        return true;
    }

    /**
     * Shows an error dialog for a rejected play by the local seat (player at 12, code at 16) and
     * cancels its selection; codes other than 200 and 203 to 206 produce no dialog.
     */
    public final boolean onPlayError(PacketBuffer packet) {
        int playerId = toRelativeSeat(packet.getInt(12));
        int playerMsg = packet.getInt(16);

        // error only for self
        if (playerId != 1) {
            return true;
        }
        String msg = null;
        switch (playerMsg) {
            case 200:
                msg = "请检查您的出牌！！！";
                break;
            case 203:
                msg = "正确的出牌应该是：\n1.任意一个单张\n2.任意一对\n3.第一轮必须出梅花2或一对梅花2";
                break;
            case 204:
                msg = "第一局的首张出牌必须出梅花2";
                break;
            case 205:
                msg = "亮牌不能在出第一轮该花色牌时出";
                break;
            case 206:
                msg = "您有与首家出牌花色相同的牌，必须先出该种花色的牌";
                break;
            default:
                break;
        }

        if (msg != null) {
            MessageDialog dlg = new MessageDialog();
            dlg.error("出牌错误", msg);
            screen.cancelSelection();
        }

        return true;
    }

    /**
     * Picks the tally of the local player's absolute seat from four ints starting at 12. Example:
     * with seats[0].seatIndex 2, absolute seat 3 maps to relative 1, so the int at 12 + 4 * 3 = 24
     * is read.
     */
    public final boolean onTallyUpdate(PacketBuffer packet) {
        for (int j = 0; j < 4; j++) {
            if (toRelativeSeat(j) == 1) {
                tally = packet.getInt(12 + 4 * j);
                break;
            }
        }

        return true;
    }

    public final boolean onIgnore(PacketBuffer packet) {
        return true;
    }

    /**
     * Lets a spectator see a player's hand: seat at 8, mode at 12, card count at 16, then one byte
     * per card; count must not exceed the 13 values sortCards can hold.
     */
    public final boolean onObserverHand(PacketBuffer packet) {
        if (!observer) {
            return true;
        }
        int offset = 8;
        int seatNo = toRelativeSeat(packet.getInt(offset));
        offset += 4;
        seats[seatNo].mode = packet.getInt(offset);
        offset += 4;
        int count = packet.getInt(offset);
        offset += 4;
        for (int i = 0; i < count; i++) {
            handCards[i].setValue(packet.getByte(offset));
            offset++;
        }
        sortCards(handCards, count);
        screen.layoutHand(count);
        screen.showNotice(2);
        return true;
    }

    public final boolean onIgnoreUnused(PacketBuffer packet) {
        return true;
    }

    /**
     * Reads a 20-byte name at 8 and sets every seat with that name to status 16 when trustee is
     * true, otherwise 5.
     */
    public final boolean onSeatStatus(PacketBuffer packet, boolean trustee) {
        String name = packet.getString(8, 20);
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].name != null
                    && name.compareTo(seats[i].name) == 0) {
                seats[i].status = trustee ? 16 : 5;
                screen.showNotice(0);
            }
        }
        return true;
    }

    /**
     * Sends 1, the local absolute seat and its mode under the same command code that onSeatAction
     * handles.
     */
    public final boolean sendReady() {
        short target = seats[1].seatIndex;
        int mode = seats[1].mode;

        PacketBuffer buffer = new PacketBuffer(20);
        buffer.putInt(0, -2147483126);
        buffer.putInt(4, 12);
        buffer.putInt(8, 1);
        buffer.putInt(12, target);
        buffer.putInt(16, mode);

        return screen.client.connection.send(buffer, -1);
    }

    public final boolean sendShowCard(int card) {
        short target = seats[1].seatIndex;

        PacketBuffer buffer = new PacketBuffer(16);
        buffer.putInt(0, 12289);
        buffer.putInt(4, 8);
        buffer.putInt(8, target);
        buffer.putInt(12, card);

        return screen.client.connection.send(buffer, -1);
    }

    /**
     * Confirms the end of the showing step for the local seat; autoPlay sends it while the seat
     * has status 3.
     */
    public final boolean sendConfirm() {
        short target = seats[1].seatIndex;
        PacketBuffer buffer = new PacketBuffer(16);
        buffer.putInt(0, 12290);
        buffer.putInt(4, 8);
        buffer.putInt(8, target);
        buffer.putInt(12, 1);

        return screen.client.connection.send(buffer, -1);
    }

    /**
     * Sends the selected card or shows a dialog and returns false. In the first hand, while phase
     * is 0, only value 13 (the club 2) passes; once handsPlayed is non-zero or phase has left 0,
     * any selected card is sent. With no selection the dialog is shown as well.
     */
    public final boolean sendPlay() {
        short target = seats[1].seatIndex;
        int card = findSelectedValue();
        // the very first lead of the first game must be the club 2
        if (card != -1 && (handsPlayed != 0 || phase != 0 || card == 13)) {
            PacketBuffer buffer = new PacketBuffer(32);
            buffer.putInt(0, 523);
            buffer.putInt(4, 24);
            buffer.putInt(8, target);
            buffer.putInt(12, card);
            buffer.putInt(16, -1);
            buffer.putInt(20, 0);
            buffer.putInt(24, -1);
            buffer.putInt(28, 0);

            return screen.client.connection.send(buffer, -1);
        }
        MessageDialog dlg = new MessageDialog();
        dlg.show("提示", "第一局的首张 必须出梅花2。", screen);
        return false;
    }

    /**
     * Answers another player's exit request with the id stored by onExitRequest.
     */
    public final boolean sendExitReply(boolean agree) {
        PacketBuffer buf = new PacketBuffer(20);
        buf.putInt(0, 527);
        buf.putInt(4, 12);
        buf.putInt(8, seats[1].seatIndex);
        buf.putInt(12, askedRequestId);
        buf.putInt(16, agree ? 1 : 0);

        return screen.client.connection.send(buf, -1);
    }

    /**
     * Reports the local decision after our exit reply; agreeing sends request id 0, declining
     * echoes the id from onExitReply.
     */
    public final boolean sendRequestStatus(boolean agree) {
        PacketBuffer buf = new PacketBuffer(20);
        short player = seats[1].seatIndex;
        buf.putInt(0, 529);
        buf.putInt(4, 12);
        buf.putInt(8, player);
        if (agree) {
            requestId = 0;
        }
        buf.putInt(12, requestId);
        buf.putInt(16, agree ? 1 : 0);

        return screen.client.connection.send(buf, -1);
    }

    /**
     * Asks to leave; each request also increments tally.
     */
    public final boolean sendExitRequest() {
        PacketBuffer buf = new PacketBuffer(16);
        buf.putInt(0, 526);
        buf.putInt(4, 8);
        buf.putInt(8, seats[1].seatIndex);
        tally++;
        buf.putInt(12, 0);

        return screen.client.connection.send(buf, -1);
    }

    /**
     * Writes the 28-byte query straight to the connection rather than through send, so no result
     * is returned.
     */
    public final void sendQuery() {
        PacketBuffer buf = new PacketBuffer(28);
        buf.putInt(0, 538);
        buf.putInt(4, 20);
        byte[] buffer = GameUtils.encodeName(seats[1].name);
        buf.putBytes(8, buffer, buffer.length);
        screen.client.connection.write(buf.data, 0, 28);
    }

    public final boolean sendSetTrustee(boolean agree) {
        PacketBuffer buf = new PacketBuffer(20);
        buf.putInt(0, 12293);
        buf.putInt(4, 12);
        buf.putInt(8, seats[1].seatIndex);
        buf.putInt(12, agree ? 1 : 0);
        buf.putInt(16, 0);

        return screen.client.connection.send(buf, -1);
    }

    /**
     * Returns the value of the first selected card among the local seat's cardCount slots, or -1
     * when none is selected.
     */
    public final int findSelectedValue() {
        int selected = -1;
        int i = 0;
        while (i < seats[1].cardCount) {
            if (handCards[i].selected) {
                selected = handCards[i].value;
                return selected;
            }
            i++;
        }
        return selected;
    }

    /**
     * Starts trick play on the leader's turn with the timer running. When the local player leads
     * and holds the club 2 (value 13), phase 0 forces that opening and focus goes to it; otherwise
     * phase is 1 and focus goes to the first card. Every seat becomes status 1, which autoPlay
     * treats as playing.
     */
    public final void startNextPhase() {
        screen.resetTimer();
        screen.turnSeat = leader;
        screen.timerActive = true;
        if (!observer) {
            if (1 == leader) {
                screen.cancelSelection();
                screen.actionButtons[1].enabled = false;
                screen.keyConnection.bind(screen.handRow);
                int selectedIndex = findClubTwoIndex();
                if (-1 != selectedIndex) {
                    phase = 0;	// focus the club 2 for the opening lead
                    screen.handRow.setFocus(selectedIndex);
                } else {
                    phase = 1;
                    screen.handRow.setFocus(0);
                }
            } else {
                phase = 1;
                screen.keyConnection.bind(screen.handRow);
                screen.handRow.setFocus(0);
            }
        }
        seats[0].status = 1;
        seats[1].status = 1;
        seats[2].status = 1;
        seats[3].status = 1;
    }

    public final void clearTable() {
        tableCards[0].setValue(-1);
        tableCards[1].setValue(-1);
        tableCards[2].setValue(-1);
        tableCards[3].setValue(-1);
    }

    /**
     * Clears selection in all 13 slots, including emptied ones.
     */
    public final void deselectAll() {
        for (int i = 0; i < 13; i++) {
            if (handCards[i].selected) {
                handCards[i].setSelected(false);
            }
        }
    }

    public final void resetTrickCounts() {
        for (int i = 0; i < 4; i++) {
            seats[i].wonCount = 0;
        }
    }

    public final void resetShownCounts() {
        for (int i = 0; i < 4; i++) {
            seats[i].shownCount = 0;
        }
    }

    /**
     * Removes a card from the local hand by moving the last card into its slot and emptying the
     * last slot; the caller lowers handRow.count afterwards. A spectator watching a seat with mode
     * 0 sees no faces, so only the last slot is hidden.
     */
    public final void playCardValue(int value) {
        int count = screen.handRow.count;
        if (observer && seats[1].mode == 0 && count > 0) {
            ((SelectableCard) handCards[count - 1]).visible = false;
            return;
        }
        // find the card
        for (int i = 0; i < count; i++) {
            if (value == handCards[i].value) {
                int last = handCards[count - 1].value;
                // move the last card into the freed slot
                handCards[i].setValue(last);
                handCards[count - 1].setValue(-1);
                ((SelectableCard) handCards[count - 1]).visible = false;
            }
        }
    }

    /**
     * Sorts the first count cards by value, descending; count may be at most 13, the size of the
     * scratch array.
     */
    public final void sortCards(Card[] cards, int count) {
        if (count < 2) {
            return;
        }
        int[] values = new int[13];
        for (int i = 0; i < count; i++) {
            values[i] = cards[i].value;
        }
        quickSort(values, 0, count - 1);
        for (int i = 0; i < count; i++) {
            cards[i].setValue(values[i]);
        }
    }

    // sorts in descending order
    public final void quickSort(int[] a, int l, int r) {
        // Partitions around the middle element, then recurses on both sides. Example: [3, 9, 5]
        // with pivot 9 swaps to [9, 3, 5]; the right part [3, 5] then swaps to give [9, 5, 3].
        int i, j, x, y;

        i = l;
        j = r;
        x = a[(l + r) / 2];

        do {
            // The bound checks keep i and j inside the array while scanning.
            while ((a[i] > x) && (i < a.length - 1)) {
                i++;
            }
            while ((a[j] < x) && (j > 0)) {
                j--;
            }

            if (i <= j) {
                y = a[i];
                a[i] = a[j];
                a[j] = y;
                i++;
                j--;
            }
        } while (i <= j);

        if (l < j) {
            quickSort(a, l, j);
        }

        if (i < r) {
            quickSort(a, i, r);
        }
    }

    /**
     * Any server message closes the screen with the given text and clears the started flag.
     */
    public final void onMessage(int msgId, String param) {
        screen.quit(param);
        hasStarted = false;
    }

    /**
     * Only spectators are sent out with a message when the connection drops.
     */
    public final void onConnectionLost() {
        if (observer) {
            onMessage(0,
                    "与游戏服务器连接中断,游戏结束!");
        }
    }

    /**
     * Sends a keep-alive once 59 seconds have passed since the last state packet or keep-alive,
     * then advances the turn timer when it is active.
     */
    public final void onTick(long now) {
        if (now - lastTick > 59000L) {
            if (null != screen.client.connection) {
                screen.client.connection.keepAlive();
            }
            lastTick = now;
        }
        if (screen.timerActive) {
            screen.tick(now);
        }
    }

    public final void onIgnoreTick(int type, long delta) {
    }

    /**
     * Returns the single selected card if it may be shown, else -1. Several selected cards, a card
     * already shown, or a value outside the four showable ones is rejected; with nothing selected
     * the value stays -1 and falls through to the error dialog. The selection is cleared in every
     * case except multiple selection.
     */
    public final int validateShownCard() {
        int card = -1;
        for (int i = 0; i < seats[1].cardCount; i++) {
            if (handCards[i].selected) {
                if (card != -1) {
                    return -1;
                } else {
                    card = handCards[i].value;
                }
            }
        }

        deselectAll();

        for (int i = 0; i < seats[1].shownCount; i++) {
            if (card == seats[1].shownCards[i]) {
                return -1;
            }
        }

        switch (card) {
            case 38: // 红桃A
            case 9: // 方块J
            case 21: // 梅花10
            case 49: // 黑桃Q
                return card;
            default:
                break;
        }

        if (!observer) {
            MessageDialog dlg = new MessageDialog();
            dlg.error("提示", "只有红桃A、方块J、梅花10和黑桃Q可以成为亮牌。");
        }

        return -1;
    }

    /**
     * Checks whether the single selected card may be played by the local seat, counting the hand's
     * cards per suit along the way. On the local player's own lead with a full 13-card hand, the
     * first-turn rules decide. Otherwise the suit to follow comes from the leader's table card.
     */
    public final boolean isValidPlay() {
        int handSize = seats[1].cardCount;
        int ledValue = -1;
        int selected = -1;
        int[] suits = new int[4];

        for (int i = 0; i < handSize; i++) {
            if (handCards[i].selected) {
                if (selected != -1) {
                    return false;
                } else {
                    selected = handCards[i].value;
                }
            }
            suits[handCards[i].value / 13]++;
        }// count the cards of each suit in hand

        if ((seats[1].cardCount == 13)
                && (leader == 1)) {
            return validateFirstTurn();
        }
        // When we lead, ledValue is our own card, so the suit check below always passes; with no
        // selection the led card is used, but the next test fails anyway.
        if (leader != 1
                || findSelectedValue() == -1) {
            ledValue = tableCards[leader].value;
        } else {
            ledValue = selected;
        }

        if (selected == -1) {
            return false;
        }

        int suit = ledValue / 13;
        int suitValue = selected / 13;

        if (!suitDone[suit]) {
            boolean wasShown = false;
            for (int i = 0; i < seats[1].shownCount; i++) {
                if (seats[1].shownCards[i] == selected) {
                    wasShown = true;
                    break;
                }
            }
            // a shown card may not be played in the first round of its suit
            // unless it is the only card of that suit in hand
            if (wasShown && suits[suit] > 1) {
                if (!observer) {
                    MessageDialog dlg = new MessageDialog();
                    dlg.error("提示", "亮过的牌不能在该花色首轮出牌时出（如果该花色只有一张牌除外）");
                }
                return false;
            } else if (suitValue == suit) {
                return true;
            } else {
                if (0 == suits[suit]) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (suitValue == suit) {
            return true;
        } else {
            if (0 == suits[suit]) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rules for leading from a full hand: in later hands any card not already shown may lead; in
     * the very first hand only value 13 (the club 2) may.
     */
    public final boolean validateFirstTurn() {
        if (handsPlayed > 0) {
            int card = findSelectedValue();
            if (card == -1) {
                return false;
            }

            boolean wasShown = false;
            for (int i = 0; i < seats[1].shownCount; i++) {
                if (seats[1].shownCards[i] == card) {
                    wasShown = true;
                    break;
                }
            }

            if (wasShown) {
                if (!observer) {
                    MessageDialog dlg = new MessageDialog();
                    dlg.error("提示", "亮过的牌不能在该花色首轮出牌时出（如果该花色只有一张牌除外）");
                }
                return false;
            } else {
                return true;
            }
        } else if (findSelectedValue() == 13) {
            return true;
        } else {
            if (!observer) {
                MessageDialog dlg = new MessageDialog();
                dlg.error("提示", "第一局首轮出牌必须出梅花2。");
            }
            return false;
        }
    }

    public final boolean isConnected() {
        return screen.client.connection.connected;
    }

    /**
     * Takes the one pending action for the local seat. On our turn while playing it sends enter
     * type 1; during the showing step (status 3) it confirms; when the ready button is shown it
     * sends ready. Otherwise it does nothing and returns true.
     */
    public final boolean autoPlay() {
        if ((seats[1].status == 1)
                && (screen.turnSeat == 1)) {
            return sendEnter(1);
        }
        if (seats[1].status == 3) {
            return sendConfirm();
        }
        if (screen.actionButtons[0].visible) {
            return sendReady();
        }
        return true;
    }

    /**
     * Names the four showable card values for display; any other value gives null.
     */
    public final String cardName(int cardId) {
        String ret = null;
        switch (cardId) {
            case 9:
                ret = "方块J";
                break;
            case 21:
                ret = "梅花10";
                break;
            case 38:
                ret = "红桃A";
                break;
            case 49:
                ret = "黑桃Q";
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Scans from the last slot down, so with the hand sorted descending it focuses the
     * lowest-valued card of the given card's suit.
     */
    public final void focusSuitCard(int value) {
        for (int i = seats[1].cardCount - 1; i >= 0; i--) {
            if ((handCards[i].value
                    / 13) == (value / 13)) {
                handCards[i].focus();
                break;

            }
        }
    }

    /**
     * Searches the 13 hand slots for value 13, the club 2, returning its slot or -1.
     */
    private final int findClubTwoIndex() {
        int returnId = -1;  // not found
        for (int i = 0; i < 13; i++) {
            if (13 == handCards[i].value) {
                returnId = i;
                break;
            }
        }
        return returnId;
    }
}
