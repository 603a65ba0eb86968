// A stand-in for the game server, to try the client against; not a product.
// Start: java stubs/TableServer.java [port 9527] [players 1] [deal mode 10] [seed]
// Each stdin line goes to every connection as a frame: command, then ints (4 bytes) or words (20-byte names).
import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TableServer {
    static int players = 1, mode = 10, joined, hands, turn, leader, tricks, inTrick, moves, asker, reqId;
    static boolean on, showing; // a hand is on; it is in its showing phase
    static Random rnd = new Random();
    static List<Conn> conns = new ArrayList<>();
    static Conn[] seat = new Conn[4];
    static String[] names = {"", "", "", ""};
    static boolean[] ready = new boolean[4], auto = new boolean[4], done = new boolean[4], dbl = new boolean[4];
    static int[] total = new int[4], asks = new int[4], trusts = new int[4], pts = new int[4], trick = new int[4];
    static Integer[] owner = new Integer[52]; // the seat holding each card, -1 played
    static Set<Integer> waiting = new HashSet<>(); // seats yet to answer a leave request
    static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 9527;
        if (a.length > 1) players = Integer.parseInt(a[1]);
        if (a.length > 2) mode = Integer.parseInt(a[2]);
        if (a.length > 3) rnd = new Random(Long.parseLong(a[3]));
        for (int s = players; s < 4; s++) { names[s] = "\u7535\u8111" + s; auto[s] = true; } // robots 电脑s
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + ss.getLocalSocketAddress());
        new Thread(TableServer::console).start();
        while (true) {
            Conn c = new Conn(ss.accept());
            synchronized (TableServer.class) { conns.add(c); }
            new Thread(c).start();
        }
    }

    static class Conn implements Runnable {
        DataInputStream in;
        OutputStream out;
        int no = -1; // 0..3 a player's seat, 4 an observer (watching seat 0), -1 not joined yet

        Conn(Socket s) throws IOException { in = new DataInputStream(s.getInputStream()); out = s.getOutputStream(); }

        public void run() {
            try {
                while (true) {
                    byte[] f = new byte[8];
                    in.readFully(f);
                    in.readFully(f = Arrays.copyOf(f, 8 + le(f).getInt(4)), 8, f.length - 8);
                    log("<-", f);
                    handle(this, le(Arrays.copyOf(f, Math.max(f.length, 28))));
                }
            } catch (IOException e) {
            } finally {
                gone(this);
            }
        }
    }

    static ByteBuffer le(byte[] f) { return ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN); }

    static ByteBuffer frame(int cmd, int size, int... body) { // header, then the ints from offset 8
        ByteBuffer b = le(new byte[size]).putInt(0, cmd).putInt(4, size - 8);
        for (int i = 0; i < body.length; i++) b.putInt(8 + 4 * i, body[i]);
        return b;
    }

    static ByteBuffer name(ByteBuffer b, int at, String n) {
        byte[] u = n.getBytes(UTF_8);
        return b.put(at, u, 0, Math.min(20, u.length));
    }

    static String str(ByteBuffer b, int at) {
        String n = new String(b.array(), at, 20, UTF_8);
        return n.indexOf(0) < 0 ? n : n.substring(0, n.indexOf(0));
    }

    static void log(String dir, byte[] f) {
        ByteBuffer b = le(f);
        int[] v = new int[(f.length - 8) / 4];
        for (int i = 0; i < v.length; i++) v[i] = b.getInt(8 + 4 * i);
        System.out.println(dir + " " + b.getInt(0) + " " + Arrays.toString(v));
    }

    static void send(Conn c, ByteBuffer b) {
        try {
            synchronized (c) { c.out.write(b.array()); }
            log("->", b.array());
        } catch (IOException e) { }
    }

    static void all(ByteBuffer b, Conn except) {
        for (Conn c : conns) if (c.no >= 0 && c != except) send(c, b);
    }

    static boolean playing() { return on && !showing; }

    static boolean first() { return hands == 0 && tricks == 0 && inTrick == 0; } // ♣2 must lead

    static synchronized void handle(Conn c, ByteBuffer b) {
        int cmd = b.getInt(0), s = c.no, x = b.getInt(12), y = b.getInt(16);
        if (cmd == 538) { join(c, b); return; }
        if (s < 0 || s > 3) return;
        switch (cmd) {
            case -2147483126 -> ready(s);
            case 12289 -> { // a card shown: ♥A ♦J ♣10 ♠Q
                if (showing && (x == 38 || x == 9 || x == 21 || x == 49) && owner[x] == s) all(frame(12289, 16, s, x), null);
            }
            case 12290 -> { if (showing) confirm(s); }
            case 523 -> tryPlay(c, s, x);
            case 539 -> { if (b.getInt(8) == 1 && playing() && turn == s) play(s, pick(s)); }
            case 526 -> ask(s);
            case 527 -> { if (x == reqId && waiting.remove(s) && (y == 0 || waiting.isEmpty())) reply(s, y); }
            case 529 -> leave(s, y);
            case 12293 -> trustee(s, x == 1);
            default -> { } // 0 keep-alive
        }
    }

    static void join(Conn c, ByteBuffer b) {
        if (c.no >= 0) {
            send(c, state(c.no));
            if (c.no > 3 && on) watched(c);
            return;
        }
        c.no = joined < players ? joined : 4;
        if (c.no < 4) { seat[joined] = c; names[joined++] = str(b, 8); }
        for (Conn o : conns) {
            if (o.no < 0) continue;
            ByteBuffer l = frame(539, 92, o.no);
            for (int s = 0; s < 4; s++) name(l, 12 + 20 * s, names[s]);
            send(o, l);
            send(o, state(o.no));
        }
    }

    static ByteBuffer state(int no) {
        byte[] set = ("1 " + mode + " 0 0 0 0 0 0").getBytes(UTF_8);
        int n = set.length;
        ByteBuffer b = frame(538, 28 + n + 44, no, on ? 1 : 0, 0, n).put(24, set).putInt(24 + n, 44).putInt(32 + n, hands);
        for (int s = 0; s < 4; s++) b.putInt(56 + n + 4 * s, total[s]);
        return b;
    }

    static void ready(int s) {
        if (on || ready[s]) return;
        for (int t = 0; t < 4; t++) {
            if (t != s && !auto[t] || ready[t]) continue;
            ready[t] = true;
            all(frame(-2147483126, 20, 1, t, 1), null);
        }
        for (boolean r : ready) if (!r) return;
        for (int i = 0; i < 52; i++) owner[i] = i / 13;
        Collections.shuffle(Arrays.asList(owner), rnd);
        on = true;
        showing = mode != 11;
        tricks = inTrick = 0;
        Arrays.fill(trick, -1);
        Arrays.fill(done, false);
        Arrays.fill(dbl, false);
        Arrays.fill(pts, 0);
        leader = turn = owner[13];
        for (Conn c : conns) {
            if (c.no < 0) continue;
            ByteBuffer b = frame(524, 65, 1, 1, 1, 1, total[0], total[1], total[2], total[3], 0, leader);
            int k = 52;
            for (int card : handOf(c.no % 4)) b.put(k++, (byte) card);
            send(c, b);
            if (c.no > 3) watched(c);
        }
        if (!showing) next();
        else for (int t = 0; t < 4; t++) if (auto[t]) confirm(t);
    }

    static List<Integer> handOf(int s) {
        List<Integer> h = new ArrayList<>();
        for (int i = 0; i < 52; i++) if (owner[i] == s) h.add(i);
        return h;
    }

    static void watched(Conn c) {
        List<Integer> h = handOf(c.no % 4);
        ByteBuffer b = frame(12293, 20 + h.size(), c.no % 4, 1, h.size());
        for (int i = 0; i < h.size(); i++) b.put(20 + i, (byte) (int) h.get(i));
        send(c, b);
    }

    static void confirm(int s) {
        if (done[s]) return;
        done[s] = true;
        boolean last = done[0] && done[1] && done[2] && done[3];
        all(frame(12290, 16).putShort(8, (short) s).put(10, (byte) (last ? 1 : 0)), null);
        if (last) { showing = false; next(); }
    }

    static void tryPlay(Conn c, int s, int x) {
        int led = trick[leader] / 13;
        int code = !playing() || s != turn || x < 0 || x > 51 || owner[x] != s ? 200
                : inTrick > 0 && x / 13 != led && pick(s) / 13 == led ? 206
                : first() && x != 13 ? 204 : 0;
        if (code == 0) play(s, x);
        else send(c, frame(-2147483118, 20, 0, s, code));
    }

    static int pick(int s) { // the robot way: lowest of the led suit, else lowest
        if (first()) return 13;
        List<Integer> h = handOf(s);
        if (inTrick > 0) for (int card : h) if (card / 13 == trick[leader] / 13) return card;
        return h.get(0);
    }

    static void play(int s, int x) {
        owner[x] = -1;
        trick[s] = x;
        moves++;
        int next = (s + 1) % 4, full = ++inTrick / 4;
        List<Integer> won = new ArrayList<>();
        if (full == 1) {
            next = leader;
            for (int t = 0; t < 4; t++) {
                if (trick[t] / 13 == trick[leader] / 13 && trick[t] > trick[next]) next = t;
                if (trick[t] / 13 == 2 || trick[t] == 49 || trick[t] == 9 || trick[t] == 21) won.add(trick[t]);
            }
            for (int card : won) {
                if (card == 21) dbl[next] = true;
                else pts[next] += card == 49 ? -100 : card == 9 ? 100 : -10;
            }
        }
        ByteBuffer b = frame(523, 32 + 4 * won.size(), s, x, 0, full, next, won.size());
        for (int i = 0; i < won.size(); i++) b.putInt(32 + 4 * i, won.get(i));
        all(b, null);
        turn = next;
        if (full == 1) {
            leader = next;
            inTrick = 0;
            Arrays.fill(trick, -1);
            if (++tricks == 13) { end(); return; }
        }
        next();
    }

    static void next() { // a server-played seat at its turn plays after a short pause
        if (!playing() || !auto[turn]) return;
        int m = moves;
        timer.schedule(() -> {
            synchronized (TableServer.class) { if (playing() && auto[turn] && moves == m) play(turn, pick(turn)); }
        }, 300, TimeUnit.MILLISECONDS);
    }

    static void end() {
        ByteBuffer b = frame(12300, 64, 0, ++hands);
        for (int s = 0; s < 4; s++) {
            if (dbl[s]) pts[s] *= 2;
            total[s] += pts[s];
            b.putInt(32 + 4 * s, pts[s]).putInt(48 + 4 * s, total[s]);
        }
        all(b, null);
        stop();
    }

    static void stop() {
        on = showing = false;
        Arrays.fill(ready, false);
        waiting.clear();
    }

    static void ask(int s) {
        asks[s]++;
        asker = s;
        reqId++;
        waiting.clear();
        all(frame(-2147471344, 28, 0, asks[0], asks[1], asks[2], asks[3]), null);
        for (int i = 0; i < 4; i++) {
            if (i == s || auto[i] || seat[i] == null) continue;
            waiting.add(i);
            send(seat[i], frame(526, 16, s, reqId));
        }
        if (waiting.isEmpty()) reply((s + 3) % 4, 1); // robots agree
    }

    static void reply(int s, int yes) {
        waiting.clear();
        if (seat[asker] != null) send(seat[asker], frame(527, 20, s, reqId, yes == 0 ? 0 : 1));
    }

    static void leave(int s, int now) {
        if (!on) return;
        if (now == 1) {
            all(frame(-2147471356, 12, s), seat[s]);
            stop();
        } else {
            all(name(frame(-2147483110, 32, 1), 12, names[s]), null);
            serve(s);
        }
    }

    static void trustee(int s, boolean t) {
        if (t) trusts[s]++;
        else auto[s] = false;
        ByteBuffer b = frame(-2147483109, 36, 1).putShort(12, (short) (t ? 1 : 0)).put(14, (byte) trusts[s]);
        all(name(b, 16, names[s]), null);
        if (t) serve(s);
    }

    static void serve(int s) { // from now on the server plays seat s
        auto[s] = true;
        if (waiting.remove(s) && waiting.isEmpty()) reply(s, 1);
        if (showing) confirm(s);
        else next();
    }

    static synchronized void gone(Conn c) {
        conns.remove(c);
        if (c.no < 0 || c.no > 3) return;
        seat[c.no] = null;
        all(name(frame(on ? 554 : 553, 28), 8, names[c.no]), null);
        serve(c.no);
    }

    static void console() { // a stdin line: command, then ints or names
        for (Scanner in = new Scanner(System.in, UTF_8); in.hasNextLine(); ) {
            String[] w = in.nextLine().trim().split("\\s+");
            ByteBuffer b = le(new byte[8 + 20 * w.length]);
            int at = 8;
            try {
                for (int i = 1; i < w.length; i++) {
                    if (w[i].matches("-?\\d+")) { b.putInt(at, Integer.parseInt(w[i])); at += 4; }
                    else { name(b, at, w[i]); at += 20; }
                }
                b = le(Arrays.copyOf(b.array(), at)).putInt(0, Integer.parseInt(w[0])).putInt(4, at - 8);
            } catch (RuntimeException e) {
                System.out.println("bad line");
                continue;
            }
            synchronized (TableServer.class) { for (Conn c : conns) send(c, b); }
        }
    }
}
