/*
 * Opens a stream connection and starts a reader thread. The thread reads each frame as an 8-byte
 * head, with the command at offset 0 and the body length at offset 4, followed by the body.
 * Commands 538 and 539 go to GameClient.receive and all others go to the listener. A timer calls
 * the listener's onTick once a second on its own thread. Writes are synchronized because the
 * reader, timer and UI threads may all send.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The socket to the game server: a reader thread for the frames and a tick each second. */
public final class Connection implements Runnable {

    public boolean connected;
    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    private GameClient client;
    private NetworkListener listener;
    private Timer timer = new Timer();

    public Connection(String url, GameClient client, NetworkListener listener) throws IOException {
        this.client = client;
        this.listener = listener;
        socket = (StreamConnection) Connector.open(url);
        in = socket.openInputStream();
        out = socket.openOutputStream();
        connected = true;
        // The reader thread starts before the constructor returns, so frames may arrive before the
        // caller has finished its setup.
        new Thread(this).start();
        timer.schedule(new TimerTask() {
            public void run() {
                Connection.this.listener.onTick(System.currentTimeMillis());
            }
        }, 1000L, 1000L);
    }

    public final void run() {
        try {
            while (true) {
                PacketBuffer head = new PacketBuffer(8);
                read(head.data, 0, 8);
                // The frame keeps its head, so listeners read fields at the same offsets as on the
                // wire. A negative length throws and ends the reader just like a read failure.
                PacketBuffer frame = new PacketBuffer(8 + head.getInt(4));
                frame.putBytes(0, head.data, 8);
                read(frame.data, 8, frame.data.length - 8);
                // client.buffer is set before either route is taken, so GameClient.receive reads
                // this frame from it.
                client.buffer = frame;
                int cmd = head.getInt(0);
                if (cmd == 538 || cmd == 539) {
                    client.receive(cmd);
                } else {
                    listener.dispatch(cmd, frame);
                }
            }
        } catch (Exception e) {
        }
        // close clears connected first, so a read that fails because the socket was closed on
        // purpose does not report a lost connection.
        if (connected) {
            connected = false;
            listener.onConnectionLost();
        }
    }

    private void read(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            // A negative count means the peer closed the stream. Otherwise the loop keeps reading
            // until all len bytes are in, since one read may return fewer.
            if (n < 0) {
                throw new IOException("end of stream");
            }
            off += n;
            len -= n;
        }
    }

    public final synchronized boolean write(byte[] b, int off, int len) {
        try {
            out.write(b, off, len);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean send(PacketBuffer buffer, int length) {
        // A negative length sends the whole buffer. After close, nothing is written and false is
        // returned.
        return connected && write(buffer.data, 0, length < 0 ? buffer.data.length : length);
    }

    public final void keepAlive() {
        // Sends eight zero bytes: a head with command 0 and an empty body.
        send(new PacketBuffer(8), -1);
    }

    public final void close() {
        connected = false;
        timer.cancel();
        try {
            in.close();
            out.close();
            socket.close();
        } catch (IOException e) {
        }
    }
}
