// Stand-in for the app's backend (HTTP API and chat broker); not the real server.
package standin;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the stand-in: the HTTP API (under /api/) and the MQTT chat broker, sharing one in-memory store seeded
 * from standin-data.json. It never sends SMS: each verification code is printed and kept for {@link #sentCode}.
 */
public final class StandInServer {
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final ChatBroker chat;

    private StandInServer(int httpPort, int mqttPort) throws IOException {
        byte[] data = dataFile("standin-data.json");
        if (data == null) {
            throw new IOException("standin-data.json not found (classpath or stubs/server/data)");
        }
        store = new Store(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.setExecutor(pool);
        http.createContext("/", new Api(store, this));
        http.start();
        try {
            chat = new ChatBroker(store, mqttPort, "http://127.0.0.1:" + httpPort());
        } catch (IOException e) {
            http.stop(0);
            pool.shutdownNow();
            throw e;
        }
    }

    /** Starts both servers; a port of 0 takes a free one. */
    public static StandInServer start(int httpPort, int mqttPort) {
        try {
            return new StandInServer(httpPort, mqttPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int mqttPort() {
        return chat.port();
    }

    public void stop() {
        chat.stop();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last verification code "sent" to a mobile for a type ("register" or "resetpassword"), or null. */
    public String sentCode(String mobile, String type) {
        synchronized (store) {
            return store.sentCode(mobile, type);
        }
    }

    /** A file of the data folder: the classpath resource /name, else stubs/server/data/name; null if neither. */
    static byte[] dataFile(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
            Path p = Path.of("stubs/server/data", name);
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("API  http://127.0.0.1:" + s.httpPort() + "/api/");
        System.out.println("CHAT 127.0.0.1:" + s.mqttPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
