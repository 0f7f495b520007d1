/*
 * Connects a second user to the IM server over a socket, registering the number or logging it in,
 * and collects every incoming packet for the tests to wait on. A daemon reader thread turns each
 * packet into UTF-8 strings, appends it to events and wakes the waiters. next takes events from
 * the front under the same lock and drops the ones it is not waiting for. Writes are serialized on
 * the output stream, so packets sent from different threads never interleave.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import imserver.ImServer;

/**
 * A second user B: a plain client of the stand-in's protocol that keeps the events it gets.
 */
class Peer {
    final String number;
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Received packets in arrival order, field 0 being the event name; guarded by its own monitor,
     * which the reader thread and next share.
     */
    private final List<String[]> events = new ArrayList<>();

    /** Registers the number, or logs it in when it is known. */
    Peer(int port, String number, String password) throws IOException, InterruptedException {
        this.number = number;
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        // The reader runs until the stream ends, or until closing the socket raises IOException,
        // which ends it quietly.
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // readPacket returns null at end of stream; each field arrives as bytes.
                for (Object[] p; (p = ImServer.readPacket(in)) != null;) {
                    String[] event = new String[p.length];
                    for (int i = 0; i < p.length; i++) {
                        event[i] = new String((byte[]) p[i], StandardCharsets.UTF_8);
                    }
                    synchronized (events) {
                        events.add(event);
                        events.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so a peer left open does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        send("checknumber", number);
        // The server answers checknumber with numbernew or numberknown; a new number is
        // registered, and a known one is logged in with the given password.
        if (next("numbernew", "numberknown")[0].equals("numbernew")) {
            send("register", number, password, "", "", "", "", "", "test");
        } else {
            send("login", "test", number, password, "test");
        }
        // Both paths end in loggedin before the presence is set to available.
        next("loggedin");
        send("presence", "AVAILABLE", "");
    }

    String jid() {
        return number + "@chatapp.example";
    }

    void send(Object... fields) throws IOException {
        synchronized (out) {
            ImServer.writePacket(out, fields);
            out.flush();
        }
    }

    /** Waits for the next event with one of these names, dropping the others before it. */
    String[] next(String... names) throws InterruptedException {
        // About 10 seconds in all, spent in 100 ms waits that the reader's notifyAll cuts short.
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (System.currentTimeMillis() < end) {
                while (!events.isEmpty()) {
                    // Events that match none of the names are removed and lost, so a later call
                    // cannot see them.
                    String[] event = events.remove(0);
                    for (String name : names) {
                        if (event[0].equals(name)) {
                            return event;
                        }
                    }
                }
                events.wait(100);
            }
        }
        // fail throws, so the null below is never returned.
        fail(number + " waited for " + String.join("/", names));
        return null;
    }

    /** Waits for the next event of that name whose field has the value. */
    String[] next(String name, int field, String value) throws InterruptedException {
        // Skips events of this name whose field differs; the loop ends only on a match or when
        // next fails after its 10 seconds.
        for (String[] event = next(name);; event = next(name)) {
            if (event[field].equals(value)) {
                return event;
            }
        }
    }

    void close() throws IOException {
        socket.close();
    }
}
