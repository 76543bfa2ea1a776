/*
 * Stand-in for the Kaixin server, which can't be had here. It serves the calls that KaiXinInterface
 * makes, on 127.0.0.1 and the port given on its command line, computing each answer from the data
 * file beside it (kaixin-data.json) and the query. Pictures are PNGs of each person's colour.
 */
package kaixin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KaixinServer {
    /** The lists of messages, by mtype 1, 2 and 3. */
    private static final String[] MESSAGE_PATHS = { "/msg/inbox2.php", "/comment/uindex.php",
            "/comment/index.php" };

    private final JSONObject data;
    private final JSONObject user;
    private final HttpServer server;
    private final String base;

    public KaixinServer(int port) throws IOException {
        try (InputStream in = KaixinServer.class.getResourceAsStream("kaixin-data.json")) {
            data = new JSONObject(new JSONTokener(in));
        }
        user = data.getJSONObject("user");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        KaixinServer server = new KaixinServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Kaixin stand-in server on " + server.base);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/logo/") && path.endsWith(".png")) {
                body = picture(person(path.substring(6, path.length() - 4)));
                type = "image/png";
            } else {
                body = ascii(answer(path, query).toString());
            }
        } catch (IllegalArgumentException e) {
            status = e instanceof NumberFormatException ? 400 : 404;
            body = ascii("{}");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The JSON answer to a call; a wrong uid or verify gets ret 0. */
    private JSONObject answer(String path, Map<String, String> query) {
        JSONObject reply = new JSONObject().put("ret", 0);
        boolean signedIn = user.getString("uid").equals(query.get("uid"))
                && user.getString("verify").equals(query.get("verify"));
        if (path.equals("/msg/index.php")) {
            JSONArray notices = new JSONArray();
            for (int mtype = 1; mtype <= MESSAGE_PATHS.length; mtype++) {
                int n = messages(mtype).length();
                if (n > 0 && (!query.containsKey("mtype") || query.get("mtype").equals("" + mtype))) {
                    notices.put(new JSONObject().put("mtype", mtype).put("n", n));
                }
            }
            return signedIn ? reply.put("ret", 1).put("uid", query.get("uid")).put("notices", notices) : reply;
        }
        for (int mtype = 1; mtype <= MESSAGE_PATHS.length; mtype++) {
            if (path.equals(MESSAGE_PATHS[mtype - 1])) {
                JSONArray msgs = new JSONArray();
                for (Object o : first(messages(mtype), query)) {
                    JSONObject m = (JSONObject) o;
                    JSONObject from = person(m.getString("from"));
                    msgs.put(new JSONObject().put("ctime", m.getString("ctime"))
                            .put("flogo", logo(m.getString("from")))
                            .put("fnames", new JSONArray().put(from.getString("name")).toString())
                            .put("abscont", m.getString("text")).put("mtype", mtype));
                }
                return signedIn ? reply.put("ret", 1).put("n", msgs.length()).put("msgs", msgs) : reply;
            }
        }
        String list;
        if (path.equals("/home/get_news.php")) {
            list = "news";
        } else if (path.equals("/msg/birthday.php")) {
            list = "sysmsgs";
        } else {
            throw new IllegalArgumentException(path);
        }
        JSONArray entries = new JSONArray();
        for (Object o : first(data.getJSONArray(list), query)) {
            JSONObject entry = new JSONObject(((JSONObject) o).toMap());
            String fuid = entry.getString("fuid");
            entries.put(entry.put("fname", person(fuid).getString("name")).put("flogo", logo(fuid)));
        }
        return signedIn ? reply.put("ret", 1).put("uid", query.get("uid"))
                .put("n", entries.length()).put(list, entries) : reply;
    }

    private JSONArray messages(int mtype) {
        return data.getJSONObject("messages").getJSONArray("" + mtype);
    }

    /** The first n entries of a list, n from the query. */
    private static JSONArray first(JSONArray list, Map<String, String> query) {
        int n = Integer.parseInt(query.get("n"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(n, list.length()); i++) {
            result.put(list.get(i));
        }
        return result;
    }

    private JSONObject person(String uid) {
        JSONObject person = uid.equals(user.getString("uid")) ? user
                : data.getJSONObject("friends").optJSONObject(uid);
        if (person == null) {
            throw new IllegalArgumentException(uid);
        }
        return person;
    }

    private String logo(String uid) {
        return base + "/logo/" + uid + ".png";
    }

    /** A 50x50 PNG of the person's colour. */
    private static byte[] picture(JSONObject person) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(person.getString("color"), 16);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** JSON text with every character past ASCII written as a \\u escape. */
    private static byte[] ascii(String json) {
        StringBuilder s = new StringBuilder();
        for (char c : json.toCharArray()) {
            s.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return s.toString().getBytes();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
