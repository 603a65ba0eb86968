/*
 * Runs the program as a test fixture. startProgram launches the MIDlet once per JVM in
 * MicroEmulator's Headless host and polls until the GameClient lobby is showing. join fills in the
 * lobby form, accepts the client on a loopback ServerSocket and answers as the server would. Once
 * a game screen exists, send follows every frame with sync, so the client has applied it before
 * the test reads any state. expect reads the client's frames back, command and alertText drive
 * LCDUI screens, and close resets after each test so the next join reuses the running program.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.microemu.app.Headless;

/** Starts the program once in MicroEmulator's Headless host and plays the server's part on a loopback socket. */
public class TableHarness {

    protected ServerSocket server;
    protected Socket peer;
    protected GameClient lobby;
    protected GameScreen screen;
    protected PokerTable table;
    /**
     * Kept by join so that sync can resend the seat list for the same seat.
     */
    private int seatNo;

    protected static synchronized GameClient startProgram() throws Exception {
        // Synchronized and keyed on GameUtils.display, so the emulator starts only while no
        // display is set. If the lobby never appears within about 10 seconds, the cast returns
        // null or throws ClassCastException.
        if (GameUtils.display == null) {
            new Thread() {
                public void run() {
                    // The system class loader makes the program's classes the same ones this test
                    // reads, such as GameUtils.display.
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.PokerMIDlet"});
                }
            }.start();
        }
        for (int i = 0; i < 100 && !(current() instanceof GameClient); i++) {
            Thread.sleep(100);
        }
        return (GameClient) current();
    }

    protected static Displayable current() {
        return GameUtils.display == null ? null : GameUtils.display.getCurrent();
    }

    /** Types the name and the server, presses 连接, answers the join with the seat list and the table state. */
    protected void join(String name, int seatNo, int dealMode) throws Exception {
        lobby = startProgram();
        // Port 0 picks a free port; the backlog is 1 and only loopback is accepted.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ((TextField) lobby.get(0)).setString(name);
        ((TextField) lobby.get(1)).setString("localhost:" + server.getLocalPort());
        command("连接");
        this.seatNo = seatNo;
        peer = server.accept();
        // A five-second read timeout makes a frame that never arrives fail expect with a
        // SocketTimeoutException instead of hanging the test.
        peer.setSoTimeout(5000);
        byte[] query = expect(538);
        assertTrue(GameUtils.decodeName(query, 8).equals(name));
        // screen is still null here, so these two sends skip sync; waiting for the GameScreen
        // takes its place. The settings string contains spaces, so it goes raw: dealMode 11 gives
        // "1 11 0 0 0 0 0 0".
        send(539, seatNo, "东", "南", "西", "北");
        send(538, seatNo, 0, 0, 16, "1 " + dealMode + " 0 0 0 0 0 0", 0);
        waitForCurrent(GameScreen.class);
        screen = (GameScreen) current();
        table = screen.table;
    }

    /** A frame: ints 4 bytes little-endian, Strings 20-byte names but settings with spaces as they are. */
    protected void send(int cmd, Object... parts) throws Exception {
        // A frame's body must fit in the 504 bytes after the 8-byte header.
        PacketBuffer out = new PacketBuffer(512);
        // For example, send(12289, 0, 38) writes two ints, so at ends at 16 and the length field
        // at offset 4 holds 8.
        int at = 8;
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.putInt(at, (Integer) part);
                at += 4;
            } else if (part instanceof byte[]) {
                out.putBytes(at, (byte[]) part, ((byte[]) part).length);
                at += ((byte[]) part).length;
            } else {
                String s = (String) part;
                // A String with no space is taken as a name; one with a space goes as its UTF-8
                // bytes with no padding.
                byte[] b = s.indexOf(' ') < 0 ? GameUtils.encodeName(s) : s.getBytes("UTF-8");
                out.putBytes(at, b, b.length);
                at += b.length;
            }
        }
        out.putInt(0, cmd);
        out.putInt(4, at - 8);
        OutputStream os = peer.getOutputStream();
        os.write(out.data, 0, at);
        os.flush();
        // 539 is skipped because sync itself sends 539 and would otherwise recurse without end.
        if (screen != null && cmd != 539) {
            sync();
        }
    }

    /** Waits until the client has handled every frame sent before: it handles them in order. */
    private void sync() throws Exception {
        // Relies on the client replacing lobby.buffer with a new object for each frame it handles.
        // A changed buffer holding 539 therefore proves that every earlier frame is done. After 10
        // seconds the loop gives up without failing.
        PacketBuffer before = lobby.buffer;
        send(539, seatNo, "东", "南", "西", "北");
        for (int i = 0; i < 200 && (lobby.buffer == before || lobby.buffer.getInt(0) != 539); i++) {
            Thread.sleep(50);
        }
    }

    /** Deals me these 13 cards, the holder of ♣2 leading. */
    protected void deal(int leader, int... cards) throws Exception {
        // Exactly 13 values are read, and fewer throws ArrayIndexOutOfBoundsException; each value
        // is cut to a byte.
        byte[] hand = new byte[13];
        for (int i = 0; i < 13; i++) {
            hand[i] = (byte) cards[i];
        }
        // The leader is the tenth int, followed by the 13 raw hand bytes.
        send(524, 1, 1, 1, 1, 0, 0, 0, 0, 0, leader, 0, hand);
    }

    /** Moves the focus to that card of the hand with RIGHT and selects it with FIRE. */
    protected void select(int value) {
        CardRow row = screen.handRow;
        // RIGHT is pressed at most 14 times; focusIndex below zero means no card has focus yet. If
        // the value is never reached, FIRE still selects whichever card has focus.
        for (int i = 0; i < 14 && (row.focusIndex < 0 || table.handCards[row.focusIndex].value != value); i++) {
            key(screen.getKeyCode(GameScreen.RIGHT));
        }
        key(screen.getKeyCode(GameScreen.FIRE));
    }

    /** The next frame the client sends, which must be of that command. */
    protected byte[] expect(int cmd) throws IOException {
        // A fresh DataInputStream each call does not buffer ahead, so no bytes are lost between
        // calls.
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] head = new byte[8];
        in.readFully(head);
        byte[] frame = new byte[8 + intAt(head, 4)];
        System.arraycopy(head, 0, frame, 0, 8);
        in.readFully(frame, 8, frame.length - 8);
        // A frame of any other command fails here, but it has already been consumed.
        assertEquals("command", cmd, intAt(frame, 0));
        return frame;
    }

    protected static int intAt(byte[] frame, int offset) {
        // A zero-size buffer has its data swapped for the frame, so PacketBuffer's byte order is
        // reused.
        PacketBuffer p = new PacketBuffer(0);
        p.data = frame;
        return p.getInt(offset);
    }

    /** Presses the command of that label on the current screen or dialog. */
    protected static void command(String label) throws Exception {
        Displayable d = current();
        // Displayable has no public way to reach its commands or listener in MIDP, so these are
        // found reflectively.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(d);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                for (int k = 0; k < 100 && d instanceof Alert && current() == d; k++) {
                    Thread.sleep(50); // a dismissed dialog is gone before the next step
                }
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The text of the dialog that shows up. */
    protected static String alertText() throws Exception {
        waitForCurrent(Alert.class);
        return ((Alert) current()).getString();
    }

    protected static void waitForCurrent(Class type) throws Exception {
        // Polls every 50 ms for up to 5 seconds, then fails naming what is showing instead.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        assertTrue("showing " + current() + ", not " + type, type.isInstance(current()));
    }

    protected void key(int code) {
        // Calls keyPressed directly on the test thread, outside the emulator's event queue.
        screen.keyPressed(code);
    }

    /** Closes both ends and returns to the lobby. */
    @After
    public void close() throws IOException {
        // The client's connection is closed first; then showing the lobby again lets the next
        // test's startProgram return at once.
        if (lobby != null && lobby.connection != null) {
            lobby.connection.close();
            GameUtils.display.setCurrent(lobby);
        }
        if (peer != null) {
            peer.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
