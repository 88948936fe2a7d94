/*
 * Stand-in for the PLAYNET ad network's server (an ad service, not rebuilt): HTTP on a loopback port,
 * answering what AdController sends. Users are kept in memory. The bundles it hands out are the files
 * <id>.txt in its bundles folder: a first line "slot:lives:priority:seconds to live", then the form's
 * records; "{name}" in a record stands for the size and bytes of the file of that name beside them.
 *
 * Start: java -cp target/game-stubs.jar AdServer [port] [bundles folder]   (8765, stubs/bundles)
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AdServer implements HttpHandler {

    /** name -> {id, upass} */
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final File bundles;
    public HttpServer server;
    /** the bodies of the doProc requests, in order */
    public final List<String> posts = new ArrayList<String>();

    private AdServer(File bundles) {
        this.bundles = bundles;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "stubs/bundles"));
    }

    public static AdServer start(int port, File bundles) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AdServer ad = new AdServer(bundles);
        ad.server = server;
        server.createContext("/", ad);
        server.start();
        System.out.println("ad server stand-in on port " + port);
        return ad;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (path.endsWith("/doLog")) {
            String id = login(q.get("uname"), q.get("upass"), "1".equals(q.get("reg")));
            System.out.println("doLog " + q.get("uname") + ("1".equals(q.get("reg")) ? " (new)" : "") + ": " + id);
            reply.write(("U:" + id + ";").getBytes("UTF-8"));
        } else if (path.endsWith("/doProc")) {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            posts.add(body);
            for (String line : body.split(";")) {
                System.out.println("doProc uid " + q.get("uid") + ": " + line);
            }
            String[] user = null;
            for (String[] u : users.values()) {
                if (u[0].equals(q.get("uid")) && u[1].equals(q.get("upass"))) {
                    user = u;
                }
            }
            if (user == null) {
                reply.write("U:-1;".getBytes("UTF-8"));
            } else {
                File[] files = bundles.listFiles((dir, name) -> name.endsWith(".txt"));
                Arrays.sort(files);
                int n = Math.min(requested(body), files.length);
                reply.write(("U:" + user[0] + ";BC:" + n + ";").getBytes("UTF-8"));
                for (int i = 0; i < n; ++i) {
                    writeBundle(reply, files[i]);
                }
            }
        }
        byte[] out = reply.toByteArray();
        exchange.sendResponseHeaders(path.endsWith("/doLog") || path.endsWith("/doProc") ? 200 : 404, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Registers (reg) or logs in; the user's id, or -1. */
    private String login(String name, String upass, boolean reg) {
        String[] user = users.get(name);
        if (reg) {
            if (user != null) {
                return "-1";
            }
            users.put(name, new String[] {String.valueOf(users.size() + 1), upass});
            return String.valueOf(users.size());
        }
        return user != null && user[1].equals(upass) ? user[0] : "-1";
    }

    /** B:<id>:<slot>:<expiresAt>:<lives>:0:<priority>;<records>;; with the images inline */
    private void writeBundle(ByteArrayOutputStream reply, File file) throws IOException {
        String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
        String[] head = lines[0].split(":");
        long expiresAt = System.currentTimeMillis() + Long.parseLong(head[3]) * 1000;
        String id = file.getName().substring(0, file.getName().length() - 4);
        reply.write(("B:" + id + ":" + head[0] + ":" + expiresAt + ":" + head[1] + ":0:" + head[2] + ";").getBytes("UTF-8"));
        for (int i = 1; i < lines.length; ++i) {
            String[] parts = lines[i].trim().split("[{}]");
            for (int k = 0; k < parts.length; ++k) {
                if (k % 2 == 0) {
                    reply.write(parts[k].getBytes("UTF-8"));
                } else {
                    byte[] image = Files.readAllBytes(new File(bundles, parts[k]).toPath());
                    reply.write((image.length + ":").getBytes("UTF-8"));
                    reply.write(image);
                }
            }
        }
        reply.write(';');
    }

    private static int requested(String body) {
        int at = body.indexOf("REQB:") + 5;
        return at < 5 ? 0 : Integer.parseInt(body.substring(at, body.indexOf(';', at)));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
