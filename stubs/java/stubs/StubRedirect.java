// The one redirect that runs and tests install: sends every http(s) call the app makes to a
// non-loopback host to the local stand-in server stubs/backend.py, as
// http://127.0.0.1:PORT/<host>/<path>; also starts that server when it is not running.
//
// How it avoids recursion: LOCAL (http) and LOCAL_TLS (https) are created before the factory is
// set, so they keep the JDK's built-in handlers; new URL(context, spec) with a spec of the same
// protocol (or no protocol) inherits the context's handler, so opening the rewritten URL never
// comes back through the factory.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class StubRedirect {
    private static URL LOCAL;       // http://127.0.0.1:PORT/ with the JDK's own http handler
    private static URL LOCAL_TLS;   // https://127.0.0.1/ with the JDK's own https handler
    private static Process server;
    private static boolean installed;

    private StubRedirect() {}

    public static int port() {
        String p = System.getProperty("chatbox.stub.port");
        if (p == null || p.isBlank()) p = System.getenv("CHATBOX_STUB_PORT");
        return p == null || p.isBlank() ? 8765 : Integer.parseInt(p.trim());
    }

    public static synchronized void install() {
        int port = port();
        try {
            if (LOCAL == null) {
                LOCAL = new URL("http://127.0.0.1:" + port + "/");
                LOCAL_TLS = new URL("https://127.0.0.1/");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ensureServer(port);
        if (installed) return;
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("http") ? new Redirect(80) : protocol.equals("https") ? new Redirect(443) : null);
        } catch (Error alreadySet) {
            // Another install (maybe from another class loader) got there first; its redirect is the same.
            System.err.println("StubRedirect: URL stream handler factory already set; keeping it");
        }
    }

    /** Plain GET of http://127.0.0.1:PORT + localPath (e.g. "/_stub/log"); the body, even on error status. */
    public static String get(String localPath) {
        try {
            URL url = LOCAL != null ? new URL(LOCAL, localPath) : new URL("http://127.0.0.1:" + port() + localPath);
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void ensureServer(int port) {
        String command = null;
        if (!listening(port)) {
            String dir = System.getProperty("chatbox.stubs.dir", "stubs");
            File log = new File("target/stub-backend.log").getAbsoluteFile();
            log.getParentFile().mkdirs();
            ProcessBuilder pb = new ProcessBuilder("python3", new File(dir, "backend.py").getPath(),
                    "--port", String.valueOf(port));
            command = String.join(" ", pb.command());
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            try {
                Process p = pb.start();
                if (server == null) {
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        synchronized (StubRedirect.class) {
                            if (server != null) server.destroy();
                        }
                    }, "stub-backend-stop"));
                }
                server = p;
            } catch (IOException e) {
                throw new IllegalStateException("could not start the stub backend: " + command, e);
            }
        }
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            try {
                if (get("/_stub/ping").replace(" ", "").contains("\"ok\":true")) return;
            } catch (UncheckedIOException notYet) {
                // not up yet
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("stub backend did not answer on http://127.0.0.1:" + port
                        + "/_stub/ping within 15 s" + (command == null
                        ? " (something else is listening on that port)"
                        : " (started: " + command + "; see target/stub-backend.log)"));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for the stub backend", e);
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Handler for http (default port 80) and https (443): loopback stays put, anything else goes to LOCAL. */
    private static final class Redirect extends URLStreamHandler {
        private final int defaultPort;

        Redirect(int defaultPort) {
            this.defaultPort = defaultPort;
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }

        private static URL target(URL u) throws IOException {
            String host = u.getHost();
            if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("::1") || host.equals("[::1]")) {
                return new URL(u.getProtocol().equals("https") ? LOCAL_TLS : LOCAL, u.toString());
            }
            return new URL(LOCAL, "/" + host + (u.getPath().isEmpty() ? "/" : u.getPath())
                    + (u.getQuery() == null ? "" : "?" + u.getQuery()));
        }
    }
}
