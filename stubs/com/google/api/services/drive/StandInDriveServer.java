// Stand-in for the Google Drive server (Drive API v3, which can't be had here): a small HTTP server on
// 127.0.0.1 that keeps the files each account uploads in memory and answers the calls the app makes
// through the served google-api-services-drive client: files.list (q with name, mimeType,
// "'id' in parents" and trashed), files.create and files.update (metadata, or multipart upload),
// files.get (metadata, or alt=media with ranges) and files.delete (a folder with what it holds).
// The account is the one the stand-in sign-in's token names (StandInAccountCredential). The app
// talks to it when the system property "drive.url" is set to getRootUrl().
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.StandInAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves Drive v3 file calls from memory. handle takes the method, honouring
 * X-HTTP-Method-Override, reads the account from the bearer token and strips the /upload prefix.
 * Under one lock it then hands the call to list, write, get or delete on that account's
 * id-to-entry map, whose insertion order sets the list order. Bad input becomes a 400 and other
 * runtime failures a 500, each sent as a JSON error.
 */
public class StandInDriveServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String FILES = "/drive/v3/files";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern FIELD = Pattern.compile("(name|mimeType)\\s*(=|!=)\\s*" + QUOTED);
    private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + "\\s+in\\s+parents");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

    private static class Entry {
        File meta;
        byte[] content = new byte[0];
    }

    private final HttpServer server;
    /** account name -> file id -> file */
    private final Map<String, Map<String, Entry>> accounts = new HashMap<>();
    private int nextId = 1;

    private StandInDriveServer(HttpServer server) {
        this.server = server;
    }

    public static StandInDriveServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInDriveServer drive = new StandInDriveServer(server);
        server.createContext("/", drive::handle);
        server.start();
        return drive;
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String prefix = "Bearer " + StandInAccountCredential.TOKEN_PREFIX;
            // Any token with the prefix passes, and the rest of it names the account, which is
            // created empty on first use; Drive itself checks the OAuth token.
            if (auth == null || !auth.startsWith(prefix)) {
                sendError(exchange, 401, "Request had invalid authentication credentials.");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            boolean upload = path.startsWith("/upload/");
            if (upload) {
                path = path.substring("/upload".length());
            }
            if (!path.equals(FILES) && !path.startsWith(FILES + "/")) {
                sendError(exchange, 404, "Not found.");
                return;
            }
            String id = path.length() > FILES.length() + 1 ? path.substring(FILES.length() + 1) : null;
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);

            synchronized (this) {
                Map<String, Entry> files = accounts.computeIfAbsent(auth.substring(prefix.length()), k -> new LinkedHashMap<>());
                if (id == null && method.equals("GET")) {
                    list(exchange, files, query.get("q"));
                } else if (id == null && method.equals("POST")) {
                    Entry entry = new Entry();
                    entry.meta = new File();
                    write(exchange, files, entry, upload, body, true);
                } else if (id != null && !files.containsKey(id)) {
                    sendError(exchange, 404, "File not found: " + id + ".");
                } else if (method.equals("GET")) {
                    get(exchange, files.get(id), "media".equals(query.get("alt")));
                } else if (method.equals("PATCH")) {
                    write(exchange, files, files.get(id), upload, body, false);
                } else if (method.equals("DELETE")) {
                    delete(files, id);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    sendError(exchange, 405, "Method not allowed.");
                }
            }
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, "Invalid Value: " + e.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, Entry> files, String q) throws IOException {
        List<String[]> clauses = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            // Only clauses joined by and are read; or, not, contains and other fields end in a 400
            // from parseClause, though Drive accepts them.
            for (String clause : splitAnd(q)) {
                clauses.add(parseClause(clause.trim()));
            }
        }
        List<File> found = new ArrayList<>();
        for (Entry entry : files.values()) {
            if (matches(entry.meta, clauses)) {
                found.add(entry.meta);
            }
        }
        // fields, pageSize and pageToken are ignored, so every match comes back with full metadata
        // and no nextPageToken, unlike Drive, which pages results and trims them to fields.
        sendJson(exchange, 200, JSON.toString(new FileList().setKind("drive#fileList").setFiles(found)));
    }

    /** {field, operator, value}: name/mimeType with = or !=, parents with "in", trashed with =. */
    private static String[] parseClause(String clause) {
        Matcher m = FIELD.matcher(clause);
        if (m.matches()) {
            return new String[]{m.group(1), m.group(2), unescape(m.group(3))};
        }
        m = IN_PARENTS.matcher(clause);
        if (m.matches()) {
            return new String[]{"parents", "in", unescape(m.group(1))};
        }
        m = TRASHED.matcher(clause);
        if (m.matches()) {
            return new String[]{"trashed", "=", m.group(1)};
        }
        throw new IllegalArgumentException(clause);
    }

    private static boolean matches(File file, List<String[]> clauses) {
        for (String[] c : clauses) {
            boolean ok;
            switch (c[0]) {
                case "name":
                    ok = c[2].equals(file.getName()) == c[1].equals("=");
                    break;
                case "mimeType":
                    ok = c[2].equals(file.getMimeType()) == c[1].equals("=");
                    break;
                case "parents":
                    ok = file.getParents() != null && file.getParents().contains(c[2]);
                    break;
                default:
                    // nothing here is ever trashed
                    ok = c[2].equals("false");
                    break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Splits on " and " outside quoted values. */
    private static List<String> splitAnd(String q) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char ch = q.charAt(i);
            if (ch == '\\' && quoted && i + 1 < q.length()) {
                part.append(ch).append(q.charAt(++i));
                continue;
            }
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(part.toString());
                part.setLength(0);
                i += 4;
                continue;
            }
            part.append(ch);
        }
        parts.add(part.toString());
        return parts;
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    /** Create (POST) or update (PATCH): metadata from the JSON body or the first multipart part. */
    private void write(HttpExchange exchange, Map<String, Entry> files, Entry entry, boolean upload,
                       byte[] body, boolean create) throws IOException {
        byte[] json = body;
        String mediaType = null;
        // uploadType is not read: a multipart body must hold exactly metadata and media, any other
        // upload body becomes the raw content, and Drive's resumable sessions are not recognised.
        if (upload) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null) {
                throw new IllegalArgumentException("upload without a content type");
            }
            if (contentType.startsWith("multipart/")) {
                List<byte[][]> parts = parseMultipart(body, boundary(contentType));
                if (parts.size() != 2) {
                    throw new IllegalArgumentException("multipart upload needs metadata and media");
                }
                json = parts.get(0)[1];
                entry.content = parts.get(1)[1];
                mediaType = header(parts.get(1)[0], "content-type");
            } else {
                json = new byte[0];
                entry.content = body;
                mediaType = contentType;
            }
        }
        File changes = json.length == 0 ? new File() : JSON.fromString(new String(json, StandardCharsets.UTF_8), File.class);
        for (Map.Entry<String, Object> field : changes.entrySet()) {
            if (!Arrays.asList("id", "kind", "size", "createdTime", "modifiedTime").contains(field.getKey())) {
                entry.meta.set(field.getKey(), field.getValue());
            }
        }
        DateTime now = new DateTime(System.currentTimeMillis());
        if (create) {
            // Ids are f1, f2 and so on, from one counter shared by all accounts, not Drive's
            // opaque ids.
            entry.meta.setId("f" + (nextId++)).setKind("drive#file").setCreatedTime(now);
            if (entry.meta.getParents() == null) {
                // A file without parents gets the literal alias root, where Drive reports the real
                // id of the root folder.
                entry.meta.setParents(Collections.singletonList("root"));
            }
            files.put(entry.meta.getId(), entry);
        }
        if (entry.meta.getMimeType() == null) {
            entry.meta.setMimeType(mediaType == null ? "application/octet-stream" : mediaType);
        }
        entry.meta.setModifiedTime(now).setSize((long) entry.content.length);
        sendJson(exchange, 200, JSON.toString(entry.meta));
    }

    private void get(HttpExchange exchange, Entry entry, boolean media) throws IOException {
        if (!media) {
            sendJson(exchange, 200, JSON.toString(entry.meta));
            return;
        }
        byte[] content = entry.content;
        int start = 0, end = content.length - 1, code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && content.length > 0) {
            // Only bytes=start- or bytes=start-end is read; a suffix range such as bytes=-500, or
            // several ranges, fall back to the whole file with 200.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (m.matches()) {
                start = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
                if (!m.group(2).isEmpty()) {
                    end = (int) Math.min(Long.parseLong(m.group(2)), content.length - 1);
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", entry.meta.getMimeType());
        int length = end - start + 1;
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, start, length);
            }
        }
    }

    /** Deletes the file and, for a folder, everything in it. */
    private static void delete(Map<String, Entry> files, String id) {
        files.remove(id);
        for (String child : new ArrayList<>(files.keySet())) {
            Entry entry = files.get(child);
            if (entry != null && entry.meta.getParents() != null && entry.meta.getParents().contains(id)) {
                delete(files, child);
            }
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("no boundary");
        }
        return m.group(1);
    }

    /** The parts of a multipart body as {header bytes, content bytes}. */
    private static List<byte[][]> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        List<byte[][]> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int split = indexOf(body, blankLine, start - 2);
            if (split < 0 || split > end) {
                throw new IllegalArgumentException("multipart part without a blank line");
            }
            parts.add(new byte[][]{Arrays.copyOfRange(body, start, Math.max(start, split)),
                    Arrays.copyOfRange(body, split + 4, Math.max(split + 4, end))});
            pos = next;
        }
        return parts;
    }

    private static String header(byte[] headers, String name) {
        for (String line : new String(headers, StandardCharsets.UTF_8).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        sendJson(exchange, code, "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message) + "}}");
    }
}
