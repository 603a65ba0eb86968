/*
 * Shows a form for the player name and server address. On connect it opens the connection on a
 * separate thread, with a fresh GameScreen whose table receives the frames, then names this
 * player's seat and sends the first query. The reader thread hands seat lists (539) and table
 * states (538) back to receive. receive fills the relative seats and, on the first accepted table
 * state, switches to the table screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** The lobby: name and server, 连接 joins the table. */
public final class GameClient extends Form implements CommandListener, Runnable {

    /** The frame the connection read last. */
    public PacketBuffer buffer;
    /** The four seats, relative: 1 is this player. */
    public PlayerSeat[] seats = new PlayerSeat[4];
    public Connection connection;
    private MIDlet midlet;
    private TextField name;
    private TextField server;
    private Command connect = new Command("连接", Command.OK, 1);
    private Command exit = new Command("退出", Command.EXIT, 2);
    private GameScreen screen;
    private boolean entered;

    public GameClient(MIDlet midlet) {
        super("大厅");
        this.midlet = midlet;
        String address = midlet.getAppProperty("Server");
        name = new TextField("名字", "", 20, TextField.ANY);
        // The Server application property, when set, replaces the default address.
        server = new TextField("服务器", address == null ? "localhost:9527" : address, 64, TextField.ANY);
        append(name);
        append(server);
        for (int i = 0; i < 4; i++) {
            seats[i] = new PlayerSeat();
        }
        addCommand(connect);
        addCommand(exit);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exit) {
            midlet.notifyDestroyed();
        } else if (name.getString().trim().length() == 0) {
            GameUtils.showMessage("提示", "请输入您的名字。", this);
        } else {
            // Connecting runs on its own thread, so the command callback returns without waiting
            // on the network.
            new Thread(this).start();
        }
    }

    /** Connects and joins the table. */
    public final void run() {
        // Each connect builds a new screen and table and clears entered, so the switch to the
        // table screen happens again for the new connection.
        screen = new GameScreen(this);
        entered = false;
        try {
            connection = new Connection("socket://" + server.getString().trim(), this, screen.table);
        } catch (IOException e) {
            GameUtils.showMessage("连接失败", "无法连接服务器" + server.getString() + "：" + e.getMessage(), this);
            return;
        }
        screen.table.seats[1].name = name.getString().trim();
        screen.table.sendQuery();
    }

    /** The seat list (539) or the table state (538) in buffer. */
    public final void receive(int cmd) {
        int seatNo = buffer.getInt(8);
        if (cmd == 539) {
            for (int i = 0; i < 4; i++) {
                // Relative seat i maps to absolute seat (seatNo + i + 3) mod 4, so relative 1 is
                // always this player's seat. For example, seatNo 0 gives absolute seats 3, 0, 1, 2
                // for relative 0..3. Names sit in 20-byte slots starting at offset 12.
                int abs = (seatNo % 4 + i + 3) % 4;
                seats[i].seatIndex = (short) abs;
                seats[i].name = GameUtils.decodeName(buffer.data, 12 + 20 * abs);
            }
            return;
        }
        Packet packet = new Packet();
        packet.seatNo = seatNo;
        packet.gameState = buffer.getInt(12);
        // Any result from applyState other than 4 is reported as a failure to enter the table.
        if (screen.table.applyState(packet) != 4) {
            GameUtils.showMessage("提示", "无法进入游戏桌。", this);
            return;
        }
        // Only the first accepted state switches screens. Mode 3 lets the screen take keys.
        // Observers get no 开始 button and notice 0, which matches no entry in GameScreen's notice
        // table and so draws nothing.
        if (!entered) {
            entered = true;
            GameUtils.setMode(3);
            screen.actionButtons[0].visible = !screen.table.observer;
            screen.showNotice(screen.table.observer ? 0 : 1);
            GameUtils.display.setCurrent(screen);
        }
    }
}
