package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's HTTP server on 127.0.0.1, state in memory, seeded from seed.txt.
 * Routes on the file name: the last path segment with "_v11" before ".php" dropped.
 */
public class ReplacementServer {
    /** Parameters the client sends unencoded: kept as sent. */
    private static final Set<String> RAW = Set.of("SesId", "topicId", "devId", "grupa", "push", "observe", "u");
    private static final Set<String> NOISE = Set.of("dumb", "unused", "language", "os");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public final State state;
    /** Days every seed date moved forward at load (State.moveDates). */
    public final long shift;
    private final Map<String, Handler> routes = new HashMap<>();
    private final HttpServer http;

    private ReplacementServer() throws IOException {
        Map<String, List<String[]>> seed = State.readSeed(Path.of("stubs/server/seed.txt"));
        shift = State.moveDates(seed);
        state = new State(seed);
        Accounts.register(routes);
        Portfolios.register(routes);
        Markets.register(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Binds a free port and loads the seed (read from stubs/server/seed.txt under the working directory). */
    public static ReplacementServer start() {
        try {
            return new ReplacementServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace("_v11.php", ".php");
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        parse(x.getRequestURI().getRawQuery(), params);
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1"), params, files);
        } else {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        params.keySet().removeAll(NOISE);
        Req r = new Req(state, params, files);
        Handler h = routes.get(name);
        String text = "";
        try {
            if (h == null) {
                r.status = 404;
            } else {
                text = h.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            text = String.valueOf(e);
        }
        byte[] out = r.bytes != null ? r.bytes : Objects.toString(text, "").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", r.contentType);
        x.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** name=value pairs joined by "&"; values decoded, except those the client sends unencoded. */
    private static void parse(String s, Map<String, String> params) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(k, RAW.contains(k) ? v : URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                params.put(k, v);
            }
        }
    }

    /** Each part: its text into params and its bytes into files, under its name. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(body, sep, 0), next; i >= 0; i = next) {
            int start = i + sep.length + 2;
            next = indexOf(body, sep, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                return;
            }
            Matcher m = NAME.matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
            if (m.find()) {
                byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
                files.put(m.group(1), data);
                params.put(m.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
