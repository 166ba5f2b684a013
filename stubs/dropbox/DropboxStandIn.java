// Stand-in for the Dropbox API servers, which can't be reached here: a small HTTP server on
// 127.0.0.1 that keeps the files it is sent in a folder and answers the calls that
// auxiliary/DBHelper makes, in the JSON that the Dropbox Java SDK parses: files/upload,
// files/download, files/delete_v2, files/search, files/list_folder (paged by cursor),
// files/list_folder/continue and users/get_current_account. Sign-in is a plain stand-in: the
// server issues one token, printed at start and returned by POST /oauth2/token, and answers only
// requests that carry it. Point the app at it with the preference "DropboxServer".
// Start: java stubs/dropbox/DropboxStandIn.java PORT FOLDER
package dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxStandIn {
    static final int PAGE = 3;

    public final String token = UUID.randomUUID().toString().replace("-", "");
    private final File folder;
    private final HttpServer server;
    private final java.util.Map<String, List<String>> listings = new java.util.concurrent.ConcurrentHashMap<>();

    public DropboxStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public DropboxStandIn start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DropboxStandIn s = new DropboxStandIn(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Dropbox stand-in on http://127.0.0.1:" + s.port() + " token " + s.token);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        try {
            // Any request here gets the one fixed token, whatever code or client credentials it
            // carries, where Dropbox checks them before it issues a token.
            if (path.equals("/oauth2/token")) {
                json(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
                return;
            }
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String text = new String(body, StandardCharsets.UTF_8);
            switch (path) {
                case "/2/users/get_current_account":
                    // The same fixed account comes back for every token, where Dropbox answers
                    // with the signed-in user's account.
                    json(ex, 200, "{\"account_id\":\"dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\","
                            + "\"name\":{\"given_name\":\"Test\",\"surname\":\"User\",\"familiar_name\":\"Test\","
                            + "\"display_name\":\"Test User\",\"abbreviated_name\":\"TU\"},"
                            + "\"email\":\"test@example.com\",\"email_verified\":true,\"disabled\":false,"
                            + "\"locale\":\"en\",\"referral_link\":\"https://example.com/referral\",\"is_paired\":false,"
                            + "\"account_type\":{\".tag\":\"basic\"},"
                            + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}");
                    return;
                case "/2/files/upload": {
                    // Only path is read from the argument, so mode and autorename are ignored and
                    // an existing file is always overwritten, unlike Dropbox's default add mode.
                    File f = file(field(arg, "path"));
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), body);
                    json(ex, 200, metadata(f));
                    return;
                }
                case "/2/files/download": {
                    File f = file(field(arg, "path"));
                    // A folder path also gives not_found here, where Dropbox reports not_file.
                    if (!f.isFile()) {
                        json(ex, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
                        return;
                    }
                    byte[] content = Files.readAllBytes(f.toPath());
                    ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f));
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, content.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(content);
                    }
                    return;
                }
                case "/2/files/delete_v2": {
                    File f = file(field(text, "path"));
                    if (!f.exists()) {
                        json(ex, 409, "{\"error_summary\":\"path_lookup/not_found/\",\"error\":{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}}");
                        return;
                    }
                    String meta = metadata(f);
                    delete(f);
                    json(ex, 200, "{\"metadata\":" + meta + "}");
                    return;
                }
                case "/2/files/search": {
                    // The path, start and max_results fields are ignored: every file under the
                    // whole folder whose name contains the query matches, and all matches come in
                    // one reply; unlike Dropbox, folders never match.
                    String query = field(text, "query").toLowerCase(Locale.ROOT);
                    List<String> matches = new ArrayList<>();
                    for (File f : walk(folder))
                        if (f.getName().toLowerCase(Locale.ROOT).contains(query))
                            matches.add("{\"match_type\":{\".tag\":\"filename\"},\"metadata\":" + metadata(f) + "}");
                    json(ex, 200, "{\"matches\":[" + String.join(",", matches) + "],\"more\":false,\"start\":" + matches.size() + "}");
                    return;
                }
                case "/2/files/list_folder": {
                    String id = String.valueOf(listings.size());
                    // A missing path gives an empty listing instead of Dropbox's not_found error,
                    // and recursive and limit are ignored, with pages of PAGE entries.
                    listings.put(id, listing(field(text, "path")));
                    json(ex, 200, page(id, 0));
                    return;
                }
                case "/2/files/list_folder/continue": {
                    // The cursor only replays the snapshot taken at the first call, while
                    // Dropbox's cursor goes on to report later changes.
                    String[] cursor = field(text, "cursor").split("\\|", 2);
                    json(ex, 200, page(cursor[1], Integer.parseInt(cursor[0])));
                    return;
                }
                default:
                    json(ex, 404, "{\"error_summary\":\"unknown endpoint\"}");
            }
        } catch (RuntimeException e) {
            json(ex, 400, "{\"error_summary\":\"" + e.getMessage() + "\"}");
        }
    }

    /** One page of a listing; the cursor names the listing taken at the first call and the offset. */
    private String page(String id, int offset) {
        List<String> listing = listings.get(id);
        List<String> entries = listing.subList(offset, Math.min(offset + PAGE, listing.size()));
        int next = offset + entries.size();
        return "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":\"" + next + "|" + id
                + "\",\"has_more\":" + (next < listing.size()) + "}";
    }

    private List<String> listing(String path) {
        File[] all = file(path).listFiles();
        if (all == null) all = new File[0];
        Arrays.sort(all);
        List<String> entries = new ArrayList<>();
        for (File f : all) entries.add(metadata(f));
        return entries;
    }

    private File file(String path) {
        File f = new File(folder, path);
        if (!f.getAbsolutePath().startsWith(folder.getAbsolutePath())) throw new IllegalArgumentException("path outside");
        return f;
    }

    private String metadata(File f) {
        String rel = "/" + folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        String common = "\"name\":\"" + f.getName() + "\",\"id\":\"id:" + Integer.toHexString(rel.hashCode())
                + "\",\"path_lower\":\"" + rel.toLowerCase(Locale.ROOT) + "\",\"path_display\":\"" + rel + "\"";
        if (f.isDirectory()) return "{\".tag\":\"folder\"," + common + "}";
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = utc.format(new Date(f.lastModified()));
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time
                + "\",\"rev\":\"" + String.format("%012x", f.lastModified()) + "\",\"size\":" + f.length() + "}";
    }

    private static List<File> walk(File dir) {
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) out.addAll(walk(f));
                else out.add(f);
            }
        return out;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) delete(c);
        f.delete();
    }

    /** The string value of a top-level field of a small JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
        if (!m.find()) throw new IllegalArgumentException("missing " + name);
        return m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
