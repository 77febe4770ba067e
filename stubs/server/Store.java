// Stands in for the backend's database: the stand-in server's JSON data file, held in memory and written back on every change.
package server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sections of the data file: settings, users, views, templates, records (per template id),
 * binaries ("template/key/field" to Base64), files (name to Base64), actions, notifications,
 * notificationTemplates, aggregations, aggregationNodes, devices and delivered.
 */
final class Store {

    static final ObjectMapper JSON = new ObjectMapper();
    static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() { };

    private final Path file;
    final Map<String, Object> data;

    Store(Path file) throws IOException {
        this.file = file;
        data = JSON.readValue(file.toFile(), MAP);
    }

    /** Writes the data back, through a temporary file so a reader never sees half a file. */
    void save() {
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            JSON.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), data);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> owner, String key) {
        return (Map<String, Object>) owner.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
        return (List<Map<String, Object>>) owner.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(str(o)) || "1".equals(str(o));
    }

    static int num(Object o, int fallback) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    Map<String, Object> settings() {
        return map(data, "settings");
    }

    List<Map<String, Object>> list(String key) {
        return list(data, key);
    }

    /** The first entry of a section whose key field equals the value, ignoring case. */
    Map<String, Object> find(String section, String key, String value) {
        for (Map<String, Object> m : list(section))
            if (str(m.get(key)).equalsIgnoreCase(value))
                return m;
        return null;
    }

    Map<String, Object> template(String id) {
        return find("templates", "Id", id);
    }

    Map<String, Object> view(String id) {
        return find("views", "Id", id);
    }

    static List<Map<String, Object>> fields(Map<String, Object> template) {
        return list(template, "FieldList");
    }

    static Map<String, Object> field(Map<String, Object> template, String name) {
        for (Map<String, Object> f : fields(template))
            if (str(f.get("Name")).equalsIgnoreCase(name))
                return f;
        return null;
    }

    static String keyField(Map<String, Object> template) {
        for (Map<String, Object> f : fields(template))
            if (bool(f.get("IsKeyField")))
                return str(f.get("Name"));
        return "";
    }

    List<Map<String, Object>> records(String templateId) {
        return list(map(data, "records"), str(templateId).toLowerCase());
    }

    Map<String, Object> record(String templateId, String key) {
        Map<String, Object> template = template(templateId);
        if (template == null || key == null)
            return null;
        String keyField = keyField(template);
        for (Map<String, Object> r : records(templateId))
            if (str(r.get(keyField)).equalsIgnoreCase(key))
                return r;
        return null;
    }

    byte[] binary(String key) {
        Object b64 = map(data, "binaries").get(key.toLowerCase());
        return b64 == null ? null : Base64.getMimeDecoder().decode(b64.toString());
    }

    void putBinary(String key, byte[] bytes) {
        map(data, "binaries").put(key.toLowerCase(), Base64.getEncoder().encodeToString(bytes));
    }

    byte[] file(String name) {
        for (Map.Entry<String, Object> e : map(data, "files").entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return Base64.getMimeDecoder().decode(e.getValue().toString());
        return null;
    }

    static String hex(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-1 of the user's password (UTF-8); after a password change only the hash is kept. */
    static byte[] passwordDigest(Map<String, Object> user) {
        Object sha1 = user.get("PasswordSha1");
        if (sha1 != null)
            return HexFormat.of().parseHex(sha1.toString());
        return HexFormat.of().parseHex(hex("SHA-1", str(user.get("Password")).getBytes(StandardCharsets.UTF_8)));
    }

    /** Reads a SHA-1 digest sent as hex (either case) or Base64; null if it is neither. */
    static byte[] digest(String sent) {
        String s = str(sent).trim();
        if (s.matches("[0-9a-fA-F]{40}"))
            return HexFormat.of().parseHex(s);
        try {
            byte[] b = Base64.getMimeDecoder().decode(s);
            return b.length == 20 ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
