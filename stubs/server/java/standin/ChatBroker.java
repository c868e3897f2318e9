// Stand-in for the app's backend (HTTP API and chat broker); not the real server.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small MQTT 3.1 / 3.1.1 broker for the chatrooms: exact topic names, QoS 0 and 1 in, QoS 0 out, no retained
 * messages, no sessions. A member's publish to chatroom_&lt;id&gt; becomes a stored Message, sent to all subscribers.
 */
final class ChatBroker {
    private static final int CONNECT = 1, PUBLISH = 3, PUBACK = 4, PUBREC = 5, PUBREL = 6, PUBCOMP = 7,
            SUBSCRIBE = 8, SUBACK = 9, UNSUBSCRIBE = 10, UNSUBACK = 11, PINGREQ = 12, PINGRESP = 13, DISCONNECT = 14;

    private final Store store;
    private final String base;
    private final ServerSocket server;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<Conn>> subscribers = new HashMap<>(); // guarded by itself
    private final Map<String, Conn> clients = new HashMap<>(); // client id -> connection, guarded by subscribers

    ChatBroker(Store store, int port, String base) throws IOException {
        this.store = store;
        this.base = base;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread(this::accept, "standin-mqtt-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        new ArrayList<>(conns).forEach(Conn::close);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                Thread t = new Thread(c, "standin-mqtt-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void deliver(String topic, String json) {
        List<Conn> to;
        synchronized (subscribers) {
            to = new ArrayList<>(subscribers.getOrDefault(topic, Set.of()));
        }
        byte[] frame = frame(PUBLISH << 4, str(topic), json.getBytes(StandardCharsets.UTF_8));
        to.forEach(c -> c.send(frame));
    }

    /** A packet: fixed header byte, remaining length, then the parts. */
    private static byte[] frame(int header, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.writeBytes(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int len = body.size();
        do {
            int digit = len % 128;
            len /= 128;
            out.write(len > 0 ? digit | 0x80 : digit);
        } while (len > 0);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + b.length).putShort((short) b.length).put(b).array();
    }

    private static byte[] id(int messageId) {
        return new byte[] {(byte) (messageId >> 8), (byte) messageId};
    }

    private static String readStr(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xffff];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private final class Conn implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private final Set<String> topics = new LinkedHashSet<>();
        private String clientId;
        private Integer account; // null: anonymous, read-only

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                boolean connected = false;
                while (true) {
                    int header = in.read();
                    if (header < 0) {
                        break;
                    }
                    byte[] body = new byte[remainingLength(in)];
                    in.readFully(body);
                    int type = header >> 4;
                    if (connected == (type == CONNECT)) {
                        break; // CONNECT must come first, and only once
                    }
                    if (type == CONNECT) {
                        if (!connect(ByteBuffer.wrap(body))) {
                            break;
                        }
                        connected = true;
                    } else if (type == DISCONNECT || !packet(type, header & 15, ByteBuffer.wrap(body))) {
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a broken or malformed connection just ends
            } finally {
                close();
            }
        }

        private int remainingLength(InputStream in) throws IOException {
            int value = 0;
            for (int i = 0, shift = 0; i < 4; i++, shift += 7) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("eof");
                }
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("bad remaining length");
        }

        private boolean connect(ByteBuffer b) throws IOException {
            String protocol = readStr(b);
            int level = b.get() & 0xff, flags = b.get() & 0xff, keepAlive = b.getShort() & 0xffff;
            if (!(protocol.equals("MQIsdp") && level == 3 || protocol.equals("MQTT") && level == 4)) {
                send(frame(0x20, new byte[] {0, 1}));
                return false;
            }
            clientId = readStr(b);
            // The will is read and dropped. Unlike an MQTT broker, this one never publishes it
            // when a connection ends without DISCONNECT.
            if ((flags & 0x04) != 0) { // will topic and message
                readStr(b);
                readStr(b);
            }
            String user = (flags & 0x80) != 0 ? readStr(b) : null;
            // A password sent without a user name is read and then ignored, leaving the connection
            // anonymous. MQTT 3.1.1 treats a password flag without a user name flag as a protocol
            // violation.
            String password = (flags & 0x40) != 0 ? readStr(b) : null;
            if (user != null) {
                synchronized (store) {
                    account = store.authenticate(user, password);
                }
                if (account == null) {
                    send(frame(0x20, new byte[] {0, 4}));
                    return false;
                }
            }
            if (keepAlive > 0) {
                socket.setSoTimeout(keepAlive * 1500);
            }
            Conn old = null;
            // An empty client id is accepted whatever the clean-session flag is. MQTT 3.1.1
            // refuses it with return code 2 unless clean session is set, and MQTT 3.1 requires 1
            // to 23 characters.
            if (!clientId.isEmpty()) {
                synchronized (subscribers) {
                    old = clients.put(clientId, this);
                }
            }
            if (old != null) {
                old.close(); // a client id is connected once: the newer connection wins
            }
            send(frame(0x20, new byte[] {0, 0}));
            return true;
        }

        /** Handles one packet after CONNECT; false ends the connection. */
        private boolean packet(int type, int flags, ByteBuffer b) {
            switch (type) {
                case PUBLISH: {
                    int qos = (flags >> 1) & 3;
                    String topic = readStr(b);
                    int messageId = qos > 0 ? b.getShort() & 0xffff : 0;
                    byte[] payload = new byte[b.remaining()];
                    b.get(payload);
                    if (account != null) {
                        String json;
                        synchronized (store) {
                            json = store.post(account, topic, new String(payload, StandardCharsets.UTF_8), base);
                        }
                        if (json != null) {
                            deliver(topic, json);
                        }
                    }
                    if (qos > 0) {
                        send(frame((qos == 1 ? PUBACK : PUBREC) << 4, id(messageId)));
                    }
                    return true;
                }
                case PUBREL:
                    send(frame(PUBCOMP << 4, id(b.getShort() & 0xffff)));
                    return true;
                case SUBSCRIBE: {
                    int messageId = b.getShort() & 0xffff;
                    ByteArrayOutputStream granted = new ByteArrayOutputStream();
                    while (b.hasRemaining()) {
                        String topic = readStr(b);
                        // Up to QoS 1 is granted, yet deliver always sends QoS 0 frames. That is
                        // below what MQTT calls for when a QoS 1 publish meets a QoS 1 grant.
                        granted.write(Math.min(b.get() & 3, 1));
                        synchronized (subscribers) {
                            subscribers.computeIfAbsent(topic, k -> ConcurrentHashMap.newKeySet()).add(this);
                            topics.add(topic);
                        }
                    }
                    send(frame(SUBACK << 4, id(messageId), granted.toByteArray()));
                    return true;
                }
                case UNSUBSCRIBE: {
                    int messageId = b.getShort() & 0xffff;
                    while (b.hasRemaining()) {
                        String topic = readStr(b);
                        synchronized (subscribers) {
                            subscribers.getOrDefault(topic, new LinkedHashSet<>()).remove(this);
                            topics.remove(topic);
                        }
                    }
                    send(frame(UNSUBACK << 4, id(messageId)));
                    return true;
                }
                case PINGREQ:
                    send(frame(PINGRESP << 4));
                    return true;
                case PUBACK:
                case PUBREC:
                case PUBCOMP:
                    return true; // we only send QoS 0, so nothing waits for these
                default:
                    return false;
            }
        }

        void send(byte[] frame) {
            synchronized (this) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            synchronized (subscribers) {
                topics.forEach(t -> subscribers.getOrDefault(t, new LinkedHashSet<>()).remove(this));
                topics.clear();
                if (clientId != null && clients.get(clientId) == this) {
                    clients.remove(clientId);
                }
            }
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
