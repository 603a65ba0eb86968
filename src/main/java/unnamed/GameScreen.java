/*
 * Draws the table and turns keys into table actions. Number keys press buttons, LEFT and RIGHT
 * move the focus through the hand, and FIRE presses a focused button or toggles the focused card.
 * The PokerTable built here sends frames and, on incoming ones, calls back the reset, layout,
 * notice and refresh methods that change what paint draws. A 20-second countdown per turn runs
 * from tick; when it expires on this player's turn, the table plays automatically. finish and quit
 * close the connection and return to the lobby.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The table screen: four seats, the table cards, my hand and the buttons. */
public final class GameScreen extends Canvas implements CommandListener {

    /**
     * Card size in pixels, used both to lay out the table and hand and to draw each card.
     */
    private static final int CARD_W = 18;
    private static final int CARD_H = 26;
    /**
     * Indexed by number key, like keyed; null where a key has no button.
     */
    private static final String[] KEY_LABELS = {"取消托管", "开始", "出牌", "亮牌", null, null, null, "上轮", null, "托管"};
    private static final String[] NOTICES = {"请按开始", "已发牌", "左家已准备", "右家已准备", "上家已准备", "已准备，请等待", "有人亮牌"};
    /**
     * Parallel to NOTICES: drawText shows NOTICES[i] when notice equals NOTICE_IDS[i], so an id
     * that is not listed shows no text.
     */
    private static final int[] NOTICE_IDS = {1, 2, 10, 11, 12, 13, 34};

    public GameClient client;
    public PokerTable table;
    public CardRow handRow;
    public KeyConnection keyConnection = new KeyConnection();
    /** 0 开始, 1 出牌, 2 亮牌. */
    public SelectableCard[] actionButtons = cards(3);
    /** 7 上轮, 9 托管, 10 取消托管. */
    public SelectableCard[] buttons = cards(11);
    /**
     * While true, a touch anywhere presses 开始; resetTable turns it back on.
     */
    public boolean touchEnabled = true;
    public boolean timerActive;
    /**
     * The relative seat whose turn it is, with 1 being this player. tick restarts the countdown
     * whenever it changes.
     */
    public int turnSeat;
    /** The button of each number key. */
    private SelectableCard[] keyed = {buttons[10], actionButtons[0], actionButtons[1], actionButtons[2], null, null, null, buttons[7], null, buttons[9]};
    private Command exit = new Command("退出", Command.EXIT, 1);
    private int notice;
    private boolean inputEnabled = true;
    private boolean showLast;
    private int lastTurn = -1;
    private long deadline;
    /**
     * Horizontal distance between hand cards, set by layoutHand.
     */
    private int handStep;

    public GameScreen(GameClient client) {
        this.client = client;
        // The card arrays are given to the table before handRow is built, so the row and the table
        // share the same hand array.
        table = new PokerTable(this);
        table.handCards = cards(13);
        table.tableCards = cards(4);
        table.trickCards = cards(4);
        handRow = new CardRow(table.handCards);
        keyConnection.bind(handRow);
        // At the start only 开始, 上轮 and 托管 are shown; 出牌, 亮牌 and 取消托管 stay hidden until the table
        // shows them.
        actionButtons[0].visible = true;
        actionButtons[0].enabled = true;
        buttons[7].visible = true;
        buttons[9].visible = true;
        addCommand(exit);
        setCommandListener(this);
    }

    /**
     * Creates SelectableCard objects, which the cast in resetHand relies on.
     */
    private static SelectableCard[] cards(int n) {
        SelectableCard[] ret = new SelectableCard[n];
        for (int i = 0; i < n; i++) {
            ret[i] = new SelectableCard();
        }
        return ret;
    }

    public final void commandAction(Command c, Displayable d) {
        // The only command is 退出. During a dealt hand a player asks the server to leave; otherwise
        // the connection closes and the lobby returns.
        if (table.dealt && table.isConnected() && !table.observer) {
            table.sendExitRequest();
        } else {
            finish(true);
        }
    }

    protected final void keyPressed(int key) {
        // Keys are ignored outside mode 3 and while input is locked, and always for observers.
        if (GameUtils.mode != 3 || !inputEnabled || table.observer) {
            return;
        }
        int action = getGameAction(key);
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            press(keyed[key - KEY_NUM0]);
        } else if (!keyConnection.move(action) && action == FIRE) {
            fire();
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        if (touchEnabled) {
            press(actionButtons[0]);
        }
    }

    private void fire() {
        // A focused button takes precedence over the hand. Only when no button is focused does
        // FIRE toggle the focused hand card.
        for (int k = 0; k < keyed.length; k++) {
            if (keyed[k] != null && keyed[k].isFocused()) {
                press(keyed[k]);
                return;
            }
        }
        // refresh recomputes focusIndex from the shared focus, so a stale index is never used.
        handRow.refresh();
        if (handRow.focusIndex < 0) {
            return;
        }
        Card card = table.handCards[handRow.focusIndex];
        card.setSelected(!card.selected);
        // The play button is rechecked after each toggle, but only on this player's turn with seat
        // status 1.
        if (turnSeat == 1 && table.seats[1].status == 1) {
            actionButtons[1].enabled = table.isValidPlay();
        }
    }

    private void press(SelectableCard b) {
        // Hidden or disabled buttons, and keys without a button, do nothing.
        if (b == null || !b.visible || !b.enabled) {
            return;
        }
        if (b == actionButtons[0]) {
            table.sendReady();
        } else if (b == actionButtons[1]) {
            table.sendPlay();
        } else if (b == actionButtons[2]) {
            showCard();
        } else if (b == buttons[7]) {
            showLast = !showLast;
        } else {
            // Any other button is 托管 or 取消托管: buttons[9] turns trustee on and buttons[10] turns it
            // off.
            table.sendSetTrustee(b == buttons[9]);
        }
        repaint();
    }

    /** 亮牌: the selected card when it may be shown, with none selected the end of showing. */
    private void showCard() {
        if (table.findSelectedValue() < 0) {
            table.sendConfirm();
            return;
        }
        // A negative result means the selected card may not be shown, and then nothing is sent.
        int card = table.validateShownCard();
        if (card >= 0) {
            table.sendShowCard(card);
        }
    }

    public final void onAnswer(int type, boolean yes) {
        // Handles answers from MessageDialog questions. Type 3 replies to another player's exit
        // request. Type 4 with yes shows the trustee panel, sets mode 0 so keys stop, and sends
        // status false. Type 5 sends the answer and, on yes, leaves.
        if (type == 3) {
            table.sendExitReply(yes);
        } else if (type == 4 && yes) {
            GameUtils.trustPanel.visible = true;
            GameUtils.setMode(0);
            table.sendRequestStatus(false);
        } else if (type == 5) {
            table.sendRequestStatus(yes);
            if (yes) {
                finish(true);
            }
        }
    }

    public final void showNotice(int id) {
        notice = id;
        repaint();
    }

    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /** Spreads n cards over the width; the deal unlocks the keys and hides 开始. */
    public final void layoutHand(int n) {
        // Example: width 176 and 13 cards give (176 - 18 - 4) / 12 = 12 px per card. Four cards
        // give 51, capped at CARD_W + 2 = 20. A single card needs no step.
        handStep = n > 1 ? Math.min(CARD_W + 2, (getWidth() - CARD_W - 4) / (n - 1)) : 0;
        inputEnabled = true;
        actionButtons[0].visible = false;
        repaint();
    }

    public final void showHand(boolean show) {
        actionButtons[2].visible = show;
        repaint();
    }

    public final void refreshScores() {
        for (int i = 0; i < 4; i++) {
            table.seats[i].refresh();
        }
        repaint();
    }

    public final void refresh() {
        repaint();
    }

    public final void cancelSelection() {
        table.deselectAll();
        if (turnSeat == 1) {
            actionButtons[1].visible = true;
            actionButtons[1].enabled = false;
        }
        repaint();
    }

    public final void resetHand() {
        // All 13 slots are cleared and hidden, and count 0 makes paint draw no hand.
        for (int i = 0; i < 13; i++) {
            table.handCards[i].setValue(-1);
            table.handCards[i].setSelected(false);
            ((SelectableCard) table.handCards[i]).visible = false;
        }
        handRow.count = 0;
        repaint();
    }

    public final void resetTable() {
        // Clears the last trick, leaves the last-trick view and reopens touch for 开始.
        for (int i = 0; i < 4; i++) {
            table.trickCards[i].setValue(-1);
        }
        showLast = false;
        table.resetSeatStatus(true);
        touchEnabled = true;
        repaint();
    }

    public final void finish(boolean close) {
        // Stops the countdown text. The lobby is shown whether or not the connection is closed.
        timerActive = false;
        if (close) {
            client.connection.close();
        }
        GameUtils.display.setCurrent(client);
    }

    public final void quit(String message) {
        finish(true);
        GameUtils.showMessage("提示", message, client);
    }

    public final void resetTimer() {
        // Restarts the 20-second countdown from now.
        deadline = System.currentTimeMillis() + 20000L;
    }

    /** Counts down the turn; at zero on my turn the table plays for me. */
    public final void tick(long now) {
        // A turn change only restarts the countdown. Example: with the turn unchanged, a tick at t
        // sets the deadline to t + 20000. A tick at t + 20001 passes it, restarts it, and lets the
        // table play if the turn is this player's.
        if (turnSeat != lastTurn) {
            lastTurn = turnSeat;
            deadline = now + 20000L;
        } else if (now >= deadline) {
            deadline = now + 20000L;
            if (turnSeat == 1 && !table.observer) {
                table.autoPlay();
            }
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fh = font.getHeight();
        g.setFont(font);
        g.setColor(0x006633);
        g.fillRect(0, 0, w, h);
        // The hand sits on the bottom edge. Seats are placed right (0), bottom left above the
        // buttons (1), left (2) and top centre (3).
        int handY = h - CARD_H - 2;
        int[] x = {w - 2, 2, 2, w / 2};
        int[] y = {h / 4, handY - fh - 8, h / 4, 2};
        int[] anchor = {Graphics.RIGHT, Graphics.LEFT, Graphics.LEFT, Graphics.HCENTER};
        for (int i = 0; i < 4; i++) {
            drawSeat(g, i, x[i], y[i], anchor[i] | Graphics.TOP, fh);
        }
        // 上轮 toggles between the current table cards and the previous trick.
        Card[] shown = showLast ? table.trickCards : table.tableCards;
        // Each seat's card lies toward that seat: 0 right of centre, 1 below, 2 left, 3 above.
        int[] cx = {w / 2 + CARD_W, w / 2 - CARD_W / 2, w / 2 - 2 * CARD_W, w / 2 - CARD_W / 2};
        int[] cy = {h / 2 - CARD_H, h / 2 - CARD_H / 2, h / 2 - CARD_H, h / 2 - 3 * CARD_H / 2 - 2};
        for (int i = 0; i < 4; i++) {
            drawCard(g, shown[i].value, cx[i], cy[i], false);
        }
        for (int i = 0; i < handRow.count; i++) {
            Card c = table.handCards[i];
            // Selected cards are raised 6 px. Cards are drawn left to right, so each overlaps the
            // previous one when handStep is below CARD_W.
            drawCard(g, c.value, 2 + i * handStep, c.selected ? handY - 6 : handY, c.isFocused());
        }
        // The buttons share seat 1's y, and drawSeat moves seat 1's text up by its line count to
        // make room.
        drawButtons(g, 2, handY - fh - 8, font);
        drawText(g);
    }

    private void drawSeat(Graphics g, int i, int x, int y, int anchor, int fh) {
        PlayerSeat seat = table.seats[i];
        String line = seat.label + " " + statusWord(seat.status);
        if (timerActive && turnSeat == i) {
            // Shows whole seconds left, never below zero; for example, 12500 ms left shows 12秒.
            line += " " + Math.max(0, (deadline - System.currentTimeMillis()) / 1000) + "秒";
        }
        String shown = "";
        for (int k = 0; k < seat.shownCount; k++) {
            shown += table.cardName(seat.shownCards[k]);
        }
        String won = "";
        for (int k = 0; k < seat.wonCount; k++) {
            won += Card.name(seat.wonCards[k]);
        }
        // The exit-request tally is shown only on this player's seat.
        String[] lines = {line, "剩" + seat.cardCount + "张 " + shown, won,
                i == 1 && table.tally > 0 ? "退出请求" + table.tally + "次" : ""};
        int n = 0;
        // Non-empty lines are packed to the front and n counts them, so empty lines leave no gap.
        for (int k = 0; k < lines.length; k++) {
            if (lines[k].length() > 0) {
                lines[n++] = lines[k];
            }
        }
        if (i == 1) {
            y -= n * fh; // my lines stand above the buttons
        }
        g.setColor(0xFFFFFF);
        for (int k = 0; k < n; k++) {
            g.drawString(lines[k], x, y + k * fh, anchor);
        }
    }

    private static String statusWord(int status) {
        switch (status) {
            case 2:
                return "准备";
            case 3:
                return "亮牌";
            case 5:
                return "离开";
            case 16:
                return "托管";
            case 17:
                return "托管退出";
            // Other status codes show no word.
            default:
                return "";
        }
    }

    private void drawCard(Graphics g, int value, int x, int y, boolean focused) {
        // A negative value means no card, so the slot is left empty.
        if (value < 0) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, CARD_W, CARD_H);
        g.setColor(focused ? 0xFF9900 : 0x000000);
        g.drawRect(x, y, CARD_W, CARD_H);
        if (focused) {
            g.drawRect(x + 1, y + 1, CARD_W - 2, CARD_H - 2);
        }
        String name = Card.name(value);
        // Suits 0 and 2 (♦, ♥) are red; 1 and 3 are black.
        g.setColor(value / 13 % 2 == 0 ? 0xCC0000 : 0x000000);
        // The first character is the suit and the rest is the rank, which takes two characters for
        // 10.
        g.drawString(name.substring(0, 1), x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(name.substring(1), x + 3, y + CARD_H / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawButtons(Graphics g, int x, int y, Font font) {
        // Keys in left-to-right order; each indexes a non-null button in keyed.
        int[] order = {1, 2, 3, 7, 9, 0};
        for (int k = 0; k < order.length; k++) {
            SelectableCard b = keyed[order[k]];
            if (b.visible) {
                // The label starts with its key digit, for example "1开始". Disabled buttons are
                // grey, and a focused one has red text.
                String text = order[k] + KEY_LABELS[order[k]];
                g.setColor(b.enabled ? 0xFFFF99 : 0x999999);
                g.fillRect(x, y, font.stringWidth(text) + 4, font.getHeight() + 2);
                g.setColor(b.isFocused() ? 0xFF0000 : 0x000000);
                g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                // Advances by the text width plus 4 px of padding and a 2 px gap.
                x += font.stringWidth(text) + 6;
            }
        }
    }

    private void drawText(Graphics g) {
        g.setColor(0xFFFF00);
        for (int i = 0; i < NOTICE_IDS.length; i++) {
            if (NOTICE_IDS[i] == notice) {
                g.drawString(NOTICES[i], getWidth() / 2, getHeight() / 2 + CARD_H, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Shown while onAnswer's type-4 path has made the trust panel visible.
        if (GameUtils.trustPanel.visible) {
            g.drawString("托管退出中…", getWidth() / 2, getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
