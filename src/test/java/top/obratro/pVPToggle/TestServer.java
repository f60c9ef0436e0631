package top.obratro.pVPToggle;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;

/** The stand-in server in a new folder, loading the plugin from target/classes as the start loads its jar. */
final class TestServer {
    /** What the local stand-in for Modrinth's API answers: every https request of the tests goes to it. */
    static volatile String modrinthVersions = "[]";
    /**
     * Raised only after the response is closed, so a higher count means the plugin has had its
     * answer.
     */
    static final AtomicInteger MODRINTH_REQUESTS = new AtomicInteger();
    private static final List<Server> RUNNING = new ArrayList<>();

    static {
        // URL.setURLStreamHandlerFactory may be called only once per JVM, so the server and the
        // redirect are set up once, here.
        try {
            // Port 0 takes any free port on the loopback address.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = modrinthVersions.getBytes(UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                MODRINTH_REQUESTS.incrementAndGet();
            });
            http.start();
            // Returning null leaves every other protocol to the JVM's own handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // getFile keeps the path and query, so the request reaches the local server
                    // unchanged.
                    return new URL("http", "127.0.0.1", http.getAddress().getPort(), url.getFile()).openConnection();
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final File folder;
    final Server server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A server whose plugins/PVPToggle/ holds these files (path, text, path, text ...) before the plugin loads. */
    TestServer(String... files) throws IOException {
        this(Files.createTempDirectory("pvptoggle").toFile(), files);
    }

    private TestServer(File folder, String... files) throws IOException {
        this.folder = folder;
        // Paths and texts come in pairs; an odd count throws on the missing text.
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        server = new Server(folder, new PrintStream(out, true, UTF_8));
        RUNNING.add(server);
    }

    /** Stops the servers still running, so that none of their tasks reaches the next test. */
    static void stopAll() throws Exception {
        // A copy, since stop removes from RUNNING while the loop runs.
        for (Server server : List.copyOf(RUNNING)) {
            stop(server);
        }
    }

    private static void stop(Server server) throws Exception {
        // remove fails for a server already stopped, so none is stopped twice.
        if (RUNNING.remove(server)) {
            server.stop();
        }
    }

    void stop() throws Exception {
        stop(server);
    }

    /** Starts a server with these files and loads the plugin. */
    static TestServer start(String... files) throws Exception {
        return new TestServer(files).load();
    }

    TestServer load() throws Exception {
        server.load(new File("target/classes"));
        return this;
    }

    /** Stops this server and starts another in the same folder. */
    TestServer restart() throws Exception {
        stop();
        // No files are written, so the folder keeps what the last run saved; the output starts
        // empty.
        return new TestServer(folder).load();
    }

    /** Runs console lines and returns what was printed meanwhile. */
    String run(String... lines) throws Exception {
        // Only output after this offset is returned, including what other threads print meanwhile.
        int from = out.size();
        for (String line : lines) {
            server.run(line);
        }
        return new String(out.toByteArray(), from, out.size() - from, UTF_8);
    }

    String output() {
        return out.toString(UTF_8);
    }

    /** Whether {@code text} is printed within five seconds. */
    boolean waitFor(String text) throws Exception {
        return eventually(() -> output().contains(text));
    }

    /** Whether {@code condition} holds within five seconds. */
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        // 100 tries 50 ms apart make the five seconds; the last call gives the answer.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        return condition.call();
    }

    void write(String path, String text) throws IOException {
        File file = new File(folder, "plugins/PVPToggle/" + path);
        // Creates lang/ and any other subfolder as needed.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(folder, "plugins/PVPToggle/" + path).toPath());
    }
}
