/*
 * One small replacement for the servers the app talks to and that can't be had here: the crash
 * report server (SERVER_URL), Imgur's anonymous upload API and TwitPic's upload-and-post API.
 * The app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort pointed at this machine), so
 * the hosts the code names stay as written; requests arrive with absolute URLs and are told apart
 * by host and path. What it receives is kept in its public lists and printed.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ReplacementServer {
    public static final String CRASH_HOST = "staging.example";
    public static final String IMGUR_HOST = "api.imgur.com";
    public static final String TWITPIC_HOST = "twitpic.com";

    /** Crash reports: the form fields of each POST (package_name, package_version, stacktrace). */
    public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    /** TwitPic posts: the fields of each accepted post (username, message, mediaurl). */
    public final List<Map<String, String>> twitPicPosts = new CopyOnWriteArrayList<>();
    /** Every uploaded image, by the URL where it is served back. */
    public final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> mAccounts;
    private final AtomicInteger mCounter = new AtomicInteger();
    private final HttpServer mServer;

    /** accounts: TwitPic user name to password. Port 0 takes a free port. */
    public ReplacementServer(int port, Map<String, String> accounts) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            String url = "http://" + host + uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean post = ex.getRequestMethod().equals("POST");
            System.out.println("replacement server: " + ex.getRequestMethod() + " " + url);
            if (post && host.equals(CRASH_HOST)) {
                Map<String, String> report = parseForm(body);
                crashReports.add(report);
                System.out.println(report.get("stacktrace"));
                reply(ex, 200, "text/plain", "OK");
            } else if (post && host.equals(IMGUR_HOST) && uri.getPath().equals("/2/upload.json")) {
                imgurUpload(ex, parseForm(body));
            } else if (post && host.equals(TWITPIC_HOST) && uri.getPath().equals("/api/uploadAndPost")) {
                twitPicUpload(ex, parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type")));
            } else if (!post && images.containsKey(url)) {
                // Uploaded images are served back only from memory while this server runs, and
                // always as image/jpeg whatever bytes were sent.
                reply(ex, 200, "image/jpeg", images.get(url));
            } else {
                reply(ex, 404, "text/plain", "Not found: " + url);
            }
        } finally {
            ex.close();
        }
    }

    void imgurUpload(HttpExchange ex, Map<String, String> form) throws IOException {
        String image = form.get("image");
        // Any non-empty key is accepted, unlike Imgur, which checks the key against its registered
        // applications.
        if (form.get("key") == null || form.get("key").isEmpty()) {
            reply(ex, 401, "application/json", "{\"error\":{\"message\":\"Invalid API Key\"}}");
            return;
        }
        byte[] bytes;
        try {
            bytes = image == null ? new byte[0] : Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            reply(ex, 400, "application/json",
                    "{\"error\":{\"message\":\"No image data was sent to the upload api\"}}");
            return;
        }
        // Hashes come from one counter shared with TwitPic uploads, so they run img1, img2 and so
        // on, unlike the random hashes Imgur gives.
        String hash = "img" + mCounter.incrementAndGet();
        String original = "http://i.imgur.com/" + hash + ".jpg";
        images.put(original, bytes);
        reply(ex, 200, "application/json", "{\"upload\":{\"image\":{\"hash\":\"" + hash
                + "\"},\"links\":{\"original\":\"" + original + "\"}}}");
    }

    void twitPicUpload(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
        String user = text(parts.get("username"));
        String password = text(parts.get("password"));
        // Passwords are checked against the accounts handed to the constructor, not against
        // Twitter as TwitPic does; an unknown user has no password in the map, so it fails.
        if (user == null || password == null || !password.equals(mAccounts.get(user))) {
            replyXml(ex, "<rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\" /></rsp>");
            return;
        }
        byte[] media = parts.get("media");
        if (media == null || media.length == 0) {
            replyXml(ex, "<rsp stat=\"fail\"><err code=\"1002\" msg=\"Image not found\" /></rsp>");
            return;
        }
        int n = mCounter.incrementAndGet();
        String mediaId = "tp" + n;
        String mediaUrl = "http://twitpic.com/" + mediaId;
        images.put(mediaUrl, media);
        Map<String, String> postFields = new HashMap<>();
        postFields.put("username", user);
        // The message is only kept in twitPicPosts; nothing is posted to Twitter as the real
        // uploadAndPost does.
        postFields.put("message", text(parts.get("message")));
        postFields.put("mediaurl", mediaUrl);
        twitPicPosts.add(postFields);
        replyXml(ex, "<rsp status=\"ok\"><statusid>" + n + "</statusid><userid>" + escape(user)
                + "</userid><mediaid>" + mediaId + "</mediaid><mediaurl>" + mediaUrl
                + "</mediaurl></rsp>");
    }

    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body, by their field name. */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)
                .replace("\"", "")).getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0 || start > body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    byte[] value = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                    System.arraycopy(body, headerEnd + 4, value, 0, value.length);
                    parts.put(name, value);
                }
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void replyXml(HttpExchange ex, String xml) throws IOException {
        reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Usage: ReplacementServer PORT [USER:PASSWORD ...] (TwitPic accounts). */
    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account.length > 1 ? account[1] : "");
        }
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099, accounts);
        server.start();
        System.out.println("replacement server on 127.0.0.1:" + server.getPort()
                + "; start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }
}
