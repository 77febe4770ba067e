// Stands in for the backend's service logic: every answer of the protocol is computed from the stored data and the request.
package server;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import xmlwise.Plist;

import static server.Store.bool;
import static server.Store.fields;
import static server.Store.keyField;
import static server.Store.num;
import static server.Store.str;

final class Api {

    /** Ends a request with a bare HTTP status (only the Retrofit handshake uses it). */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    /** The stand-in never grants a licence: logon and check-sync answers always say LicenseInvalid. */
    private static final int LICENSE_INVALID = 3;
    private static final Set<Integer> SELECT_VIEWS = Set.of(5, 9, 10, 11, 12, 13);
    /** METASEARCH and METASEARCHCALENDAR: the view types that search across their children's types. */
    private static final Set<Integer> META_SEARCHES = Set.of(15, 16);
    private static final Set<Integer> DATE_FIELDS = Set.of(1, 10, 11, 16, 18, 19, 20, 21);
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter MDY_HMS = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    private static final class Pending {
        final List<String> send = new ArrayList<>();
        final Map<String, String> state = new HashMap<>();
        int created, changed, unchanged, packets;
    }

    private static final class Upload {
        String type, key, dataField, pathField;
        long size;
        byte[] bytes = new byte[0];

        String binaryKey() {
            return (type + "/" + key + "/" + dataField).toLowerCase();
        }
    }

    private final Store store;
    /** Per "device|template": key to CRC of what the device held after its last committed sync. */
    private final Map<String, Map<String, String>> committed = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, String> downloads = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int searches;
    /** Made at start: services whose handshake names AD or ADFS get its public half and decrypt the logon's password with it. */
    private final KeyPair rsa;

    Api(Store store) {
        this.store = store;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsa = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @param path the request's path, lower case, which names the service (see authMethod) */
    synchronized Object call(String name, String before, Map<String, Object> req, String host, String path) {
        switch (name) {
            case "ping": return wrap("PingResult", true);
            case "handshake": return before.equals("iphone") ? handshake(req, path) : configurationHandshake(req, host);
            case "logon": return logon(req, host, path);
            case "password": return changePassword(req, path);
            case "root": return views();
            case "template": return templates();
            case "files": return files(req, host);
            case "search": return search(req);
            case "save": return save(req);
            case "batchsave": return batchSave(req);
            case "delete": return delete(req);
            case "binaryrequest": return binaryInfo(req, false);
            case "requestdownloadstream": return binaryInfo(req, true);
            case "binary": return loadBinary(req);
            case "binarysave": return saveBinary(req);
            case "requestuploadstream": return requestUpload(req);
            case "checksync": return checkSync(req, false);
            case "checksync2": return checkSync(req, true);
            case "requestsync": return requestSync(req, false);
            case "requestsync2": return requestSync(req, true);
            case "aggregates": return aggregates(req);
            case "datanode": return dataNode(req);
            case "registerdevice": return registerDevice(req);
            case "getnotification": return notification(req);
            case "gettemplatenotification": return templateNotification(req);
            case "getundeliverednotifications": return undelivered(req);
            case "loginhandshake": return loginHandshake(before, host);
            case "handshakewithtoken": return handshakeWithToken(req, host);
            default: return null;
        }
    }

    // region Login

    private Object handshake(Map<String, Object> req, String path) {
        String client = str(req.get("clientName"));
        boolean known = client.isEmpty() || store.find("users", "Client", client) != null;
        Map<String, Object> r = result(known, known ? "" : "Unknown client " + client);
        r.put("Version", str(store.settings().get("HandshakeVersion")));
        r.put("AuthMethod", authMethod(path));
        r.put("PublicKey", encrypted(path) ? Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()) : "");
        r.put("LogDBPassword", str(store.settings().get("LogDBPassword")));
        return wrap("HandshakeResult", r);
    }

    private Object logon(Map<String, Object> req, String host, String path) {
        Map<String, Object> user = store.find("users", "Name", str(req.get("username")));
        String client = str(req.get("client"));
        boolean valid = user != null && (client.isEmpty() || client.equalsIgnoreCase(str(user.get("Client"))))
                && (encrypted(path) ? hashMatches(decryptedHash(str(req.get("authentication"))), user)
                : hashMatches(str(req.get("pwHash")), user) || (!str(user.get("AccessToken")).isEmpty() && str(user.get("AccessToken")).equals(req.get("pwHash"))));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Valid", valid);
        if (valid) {
            for (String k : List.of("Id", "GroupId", "ClientId", "UserReferenceId", "GroupReferenceId", "ClientReferenceId"))
                if (user.containsKey(k))
                    r.put(k, str(user.get(k)));
            r.putAll(Store.map(store.settings(), "Logon"));
            if (user.get("Logon") instanceof Map) // a user of another installation, e.g. an older one (sync v1)
                r.putAll(Store.map(user, "Logon"));
            String logo = str(store.settings().get("LogoFile"));
            if (store.file(logo) != null)
                r.put("LogoUrl", fileUrl(host, logo));
            r.put("LoginExpired", bool(user.get("LoginExpired")));
        }
        r.put("LicenseStatus", LICENSE_INVALID);
        return wrap("LogonResult", r);
    }

    private static boolean hashMatches(String sent, Map<String, Object> user) {
        byte[] digest = Store.digest(sent);
        return digest != null && MessageDigest.isEqual(digest, Store.passwordDigest(user));
    }

    /** The method the data names for the service the path lies under (AuthMethods: path to ordinal), else 0, CLASSIC: the logon carries the password hash. */
    private int authMethod(String path) {
        for (Map.Entry<String, Object> e : Store.map(store.settings(), "AuthMethods").entrySet())
            if (path.startsWith(e.getKey().toLowerCase(Locale.ROOT)))
                return num(e.getValue(), 0);
        return 0;
    }

    /** AD (1) and ADFS (2): the logon carries the password RSA-encrypted with the handshake's public key. */
    private boolean encrypted(String path) {
        int method = authMethod(path);
        return method == 1 || method == 2;
    }

    /** SHA-1 (hex) of a password an AD/ADFS logon or password change sends (Base64, PKCS#1); "" if it does not decrypt. */
    private String decryptedHash(String authentication) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            return Store.hex("SHA-1", cipher.doFinal(Base64.getMimeDecoder().decode(authentication)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /** On AD and ADFS services the fields carry the passwords RSA-encrypted, as the logon's authentication. */
    private Object changePassword(Map<String, Object> req, String path) {
        Map<String, Object> user = store.find("users", "Name", str(req.get("username")));
        String oldHash = str(req.get("oldHash")), sentNew = str(req.get("newHash"));
        if (encrypted(path)) {
            oldHash = decryptedHash(oldHash);
            sentNew = decryptedHash(sentNew);
        }
        byte[] newHash = Store.digest(sentNew);
        String error = user == null ? "Unknown user"
                : !hashMatches(oldHash, user) ? "The old password is wrong"
                : newHash == null ? "The new password is missing"
                : MessageDigest.isEqual(newHash, Store.passwordDigest(user)) ? "The new password must differ from the old one" : null;
        if (error == null) {
            user.remove("Password");
            user.put("PasswordSha1", HexFormat.of().formatHex(newHash));
            user.put("LoginExpired", false);
            store.save();
        }
        return wrap("ChangePasswordResult", result(error == null, error == null ? "" : error));
    }

    private Object configurationHandshake(Map<String, Object> req, String host) {
        Map<String, Object> user = store.find("users", "Name", str(req.get("username")));
        Map<String, Object> r = result(user != null, user != null ? "" : "Unknown user");
        List<Object> entries = new ArrayList<>();
        if (user != null)
            entries.add(pairs("ServiceUrl", serviceUrl(host), "Client", str(user.get("Client"))));
        r.put("Entries", entries);
        return wrap("HandshakeResult", r);
    }

    private Object loginHandshake(String variant, String host) {
        // The app's own login form, except on the handshake variant the data names (e.g. "dev"): its
        // tenant signs in at an OpenID provider, a host this machine lacks (nothing answers there).
        if (!variant.equals(str(store.settings().get("OpenIdHandshake"))))
            return pairs("PerformableLoginProcedure", 0, "WellKnownResult", "", "ClientId", "", "ReturnUrl", "");
        String provider = "https://" + host + "/oidc/";
        String wellKnown = "{\"issuer\":\"" + provider + "\",\"authorization_endpoint\":\"" + provider + "authorize\",\"token_endpoint\":\""
                + provider + "token\",\"device_authorization_endpoint\":\"" + provider + "device\"}";
        return pairs("PerformableLoginProcedure", 1, "WellKnownResult", wellKnown, "ClientId", "dashface", "ReturnUrl", "");
    }

    private Object handshakeWithToken(Map<String, Object> req, String host) {
        String token = str(req.get("accesstoken"));
        Map<String, Object> user = token.isEmpty() ? null : store.find("users", "AccessToken", token);
        if (user == null)
            throw new Refused(403);
        return pairs("Name", user.get("Name"), "UserId", user.get("Id"), "Accesstoken", token, "dashfaceClient", user.get("Client"),
                "dashfaceServiceUrl", serviceUrl(host),
                "dashfaceDisplayName", str(user.getOrDefault("DisplayName", user.get("Name"))), "dashfaceManagementServiceUrl", "");
    }

    // endregion
    // region Configuration

    private Object views() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : store.list("views")) {
            Map<String, Object> c = visible(v);
            Object definition = v.get("Definition");
            int type = num(v.get("ViewType"), 0);
            // Stored as objects; charts and flexible views take JSON, the others an XML plist.
            if (definition instanceof Map)
                c.put("Definition", type == 17 || type == 18 ? json(definition) : Plist.toXml(Store.map(v, "Definition")));
            if (v.get("Script") instanceof Map)
                c.put("Script", json(v.get("Script")));
            out.add(c);
        }
        return wrap("LoadViewsResult", out);
    }

    private Object templates() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : store.list("templates")) {
            Map<String, Object> c = visible(t);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> f : fields(t)) {
                Map<String, Object> fc = visible(f);
                fc.putIfAbsent("MetaFieldOptions", new ArrayList<>());
                list.add(fc);
            }
            c.put("FieldList", list);
            out.add(c);
        }
        return wrap("LoadTemplatesResult", out);
    }

    private Object files(Map<String, Object> req, String host) {
        Map<String, String> held = kv(req.get("fileData"));
        List<Object> out = new ArrayList<>();
        for (String name : Store.map(store.data, "files").keySet()) {
            String crc = Store.hex("SHA-512", store.file(name));
            if (!crc.equalsIgnoreCase(held.get(name)))
                out.add(pairs("Name", name, "CRC", crc, "URL", fileUrl(host, name)));
        }
        return wrap("LoadFilesResult", out);
    }

    synchronized byte[] file(String name) {
        return store.file(name);
    }

    private static String fileUrl(String host, String name) {
        return "http://" + host + "/files/" + name;
    }

    private String serviceUrl(String host) {
        return "http://" + host + str(store.settings().getOrDefault("ServicePath", "/Service.svc/"));
    }

    // endregion
    // region Search

    private Object search(Map<String, Object> req) {
        String type = str(req.get("metaObjectId")), viewId = str(req.get("metaViewId"));
        Map<String, String> criteria = kv(req.get("searchCriteria"));
        Map<String, Object> view = store.view(viewId);
        List<String> types = new ArrayList<>();
        if (!type.isEmpty())
            types.add(type);
        else if (view != null && META_SEARCHES.contains(num(view.get("ViewType"), -1)))
            // only the meta searches send no type and take their children's records
            for (Map<String, Object> v : store.list("views"))
                if (v.get("ParentIds") instanceof List && ((List<?>) v.get("ParentIds")).contains(viewId)
                        && !str(v.get("MetaObjectId")).isEmpty() && !types.contains(str(v.get("MetaObjectId"))))
                    types.add(str(v.get("MetaObjectId")));
        List<Object[]> hits = new ArrayList<>();
        int pageSize = 0;
        for (String t : types) {
            Map<String, Object> template = store.template(t);
            if (template == null)
                continue;
            // a meta search pages with the sum of its types' page sizes, as the app counts them
            pageSize += num(template.get("NumResults"), 25);
            for (Map<String, Object> r : filter(template, view, criteria))
                hits.add(new Object[]{sortKey(template, r, criteria), entry(template, r, false)});
        }
        hits.sort(Comparator.comparing(h -> (String) h[0]));
        pageSize = pageSize > 0 ? pageSize : 25;
        int total = hits.size(), page = Math.max(1, num(req.get("page"), 1));
        List<Object> result = new ArrayList<>();
        for (Object[] h : hits.subList(Math.min((page - 1) * pageSize, total), Math.min(page * pageSize, total)))
            result.add(h[1]);
        String searchId = str(req.get("searchId"));
        return wrap("SearchResult", pairs("Page", page, "Total", Math.max(1, (total + pageSize - 1) / pageSize), "TotalElems", total,
                "SearchId", searchId.isEmpty() ? "s-" + (++searches) : searchId, "Result", result));
    }

    private List<Map<String, Object>> filter(Map<String, Object> template, Map<String, Object> view, Map<String, String> criteria) {
        String keyField = keyField(template);
        List<String> parents = new ArrayList<>();
        for (Map<String, Object> f : fields(template))
            if (bool(f.get("IsForeignKey")))
                parents.add(str(f.get("Name")));
        int viewType = view == null ? -1 : num(view.get("ViewType"), -1);
        Object definition = view == null ? null : view.get("Definition");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> definitions = definition instanceof Map && ((Map<?, ?>) definition).get("searchCriteria") instanceof List
                ? (List<Map<String, Object>>) ((Map<?, ?>) definition).get("searchCriteria") : List.of();
        List<Map<String, Object>> records = new ArrayList<>(store.records(str(template.get("Id"))));
        for (Map.Entry<String, String> c : criteria.entrySet()) {
            String k = c.getKey(), v = str(c.getValue()).trim();
            Predicate<Map<String, Object>> ofParent = r -> parents.stream().anyMatch(p -> str(r.get(p)).equalsIgnoreCase(v));
            if (v.isEmpty() || k.equalsIgnoreCase("Latitude") || k.equalsIgnoreCase("Longitude"))
                continue;
            // a select view gets the opening record's key under "" as well as "filter": ignored like "filter"
            if (k.isEmpty() && SELECT_VIEWS.contains(viewType) && v.equalsIgnoreCase(str(criteria.get("filter")).trim()))
                continue;
            if (k.isEmpty()) {
                // The record itself, else the children of that record, else a text search.
                List<Map<String, Object>> byKey = select(records, r -> str(r.get(keyField)).equalsIgnoreCase(v));
                List<Map<String, Object>> byParent = select(records, ofParent);
                records = !byKey.isEmpty() ? byKey : !byParent.isEmpty() ? byParent : select(records, r -> textMatch(template, r, v));
            } else if (k.equals("filter")) {
                // A list opened from a record shows that record's children; select lists ignore it.
                if (!SELECT_VIEWS.contains(viewType) && !parents.isEmpty())
                    records = select(records, ofParent);
            } else if (k.equals("interval")) {
                records = select(records, r -> inInterval(template, r, v));
            } else {
                Map<String, Object> field = Store.field(template, k);
                if (field == null)
                    continue;
                String name = str(field.get("Name"));
                Map<String, Object> criterion = definitions.stream().filter(d -> str(d.get("SearchKey")).equalsIgnoreCase(k)).findFirst().orElse(null);
                records = select(records, r -> criterion != null ? criterionMatch(criterion, str(r.get(name)), v)
                        : Arrays.asList(str(r.get(name)).toLowerCase().split(";")).contains(v.toLowerCase()));
            }
        }
        return records;
    }

    private static List<Map<String, Object>> select(List<Map<String, Object>> records, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records)
            if (test.test(r))
                out.add(r);
        return out;
    }

    /** Every word is found in one of the search fields (all text fields when none is flagged). */
    private static boolean textMatch(Map<String, Object> template, Map<String, Object> record, String text) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> f : fields(template))
            if (bool(f.get("IsSearchField")))
                names.add(str(f.get("Name")));
        if (names.isEmpty())
            for (Map<String, Object> f : fields(template))
                if (Set.of(0, 4, 5, 8).contains(num(f.get("FieldType"), 0)))
                    names.add(str(f.get("Name")));
        for (String word : text.toLowerCase().split("\\s+"))
            if (names.stream().noneMatch(n -> str(record.get(n)).toLowerCase().contains(word)))
                return false;
        return true;
    }

    private static String fieldOfType(Map<String, Object> template, Integer... types) {
        for (Integer t : types)
            for (Map<String, Object> f : fields(template))
                if (num(f.get("FieldType"), -1) == t)
                    return str(f.get("Name"));
        return null;
    }

    /** "from:to" in epoch seconds, 0 an open bound: the record's span overlaps it. */
    private static boolean inInterval(Map<String, Object> template, Map<String, Object> record, String interval) {
        String start = fieldOfType(template, 10, 20, 16, 19, 1, 18), end = fieldOfType(template, 11, 21);
        Long s = start == null ? null : epoch(str(record.get(start)));
        Long e = end == null ? null : epoch(str(record.get(end)));
        return s != null && within(s, e == null ? s : e, interval);
    }

    private static boolean within(long start, long end, String interval) {
        String[] p = interval.split(":");
        long from = Long.parseLong(p[0].trim()), to = p.length > 1 ? Long.parseLong(p[1].trim()) : 0;
        return (from == 0 || end >= from) && (to == 0 || start <= to);
    }

    /** One criterion of an extended search, evaluated by its FieldType and SearchType. */
    private static boolean criterionMatch(Map<String, Object> definition, String value, String wanted) {
        int fieldType = num(definition.get("FieldType"), 0), searchType = num(definition.get("SearchType"), 1);
        switch (fieldType) {
            case 1: {
                Double a = number(value), b = number(wanted);
                return a != null && b != null && compare(Double.compare(a, b), searchType);
            }
            case 2:
            case 5: {
                List<String> keys = Arrays.asList(wanted.split(":"));
                boolean any = Arrays.stream(value.split(";")).anyMatch(keys::contains);
                return searchType == 11 ? !any : any;
            }
            case 3:
            case 7: {
                Long t = epoch(value);
                if (t == null)
                    return false;
                if (wanted.contains(":"))
                    return within(t, t, wanted);
                long x = Long.parseLong(wanted.trim());
                return searchType >= 3 && searchType <= 6 ? compare(Long.compare(t, x), searchType) : t >= x && t < x + 86400;
            }
            case 4:
                // As a single-selection toggle ("only ..."), an unticked box does not restrict.
                return (searchType == 9 && !wanted.equalsIgnoreCase("TRUE")) || wanted.equalsIgnoreCase("TRUE") == bool(value);
            default:
                return searchType == 0 ? value.equalsIgnoreCase(wanted) : value.toLowerCase().contains(wanted.toLowerCase());
        }
    }

    private static boolean compare(int c, int searchType) {
        switch (searchType) {
            case 3: return c > 0;
            case 4: return c < 0;
            case 5: return c >= 0;
            case 6: return c <= 0;
            default: return c == 0;
        }
    }

    private static Double number(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Dates as the app writes them: MM/dd/yyyy[ HH:mm:ss] read as UTC, or ISO-8601 with offset. */
    static Long epoch(String v) {
        v = v.trim();
        try {
            if (v.contains("T"))
                return OffsetDateTime.parse(v).toEpochSecond();
            if (v.length() >= 19)
                return LocalDateTime.parse(v.substring(0, 19), MDY_HMS).toEpochSecond(ZoneOffset.UTC);
            return LocalDate.parse(v.substring(0, Math.min(10, v.length())), MDY).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Nearest first for a location search, else by start for appointments, else by display text. */
    private static String sortKey(Map<String, Object> template, Map<String, Object> record, Map<String, String> criteria) {
        Double lat = number(str(criteria.get("Latitude"))), lon = number(str(criteria.get("Longitude")));
        Double rLat = number(str(record.get("Latitude"))), rLon = number(str(record.get("Longitude")));
        if (lat != null && lon != null && Store.field(template, "Latitude") != null) {
            if (rLat == null || rLon == null)
                return "~";
            double dLat = Math.toRadians(rLat - lat), dLon = Math.toRadians(rLon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(rLat)) * Math.pow(Math.sin(dLon / 2), 2);
            return String.format(Locale.ROOT, "%015.3f", 12742 * Math.asin(Math.sqrt(a)));
        }
        String start = fieldOfType(template, 10, 20);
        if (start != null) {
            Long s = epoch(str(record.get(start)));
            return s == null ? "~" : String.format("%015d", s + 100_000_000_000L);
        }
        String display = fieldOfType(template, 0);
        for (Map<String, Object> f : fields(template))
            if (bool(f.get("IsDisplayField"))) {
                display = str(f.get("Name"));
                break;
            }
        return display == null ? "" : str(record.get(display)).toLowerCase();
    }

    private static Map<String, Object> entry(Map<String, Object> template, Map<String, Object> record, boolean withCrc) {
        Map<String, Object> e = new LinkedHashMap<>();
        List<Object> dataFields = new ArrayList<>();
        for (Map<String, Object> f : fields(template))
            dataFields.add(pairs("Name", str(f.get("Name")), "Value", str(record.get(str(f.get("Name"))))));
        e.put("MetaObjectId", template.get("Id"));
        e.put("CanModify", bool(template.get("CanModify")));
        e.put("CanDelete", bool(template.get("CanDelete")));
        e.put("DataFields", dataFields);
        if (withCrc)
            e.put("CRC", crc(template, record));
        return e;
    }

    private static String crc(Map<String, Object> template, Map<String, Object> record) {
        CRC32 crc = new CRC32();
        for (Map<String, Object> f : fields(template))
            crc.update((str(f.get("Name")) + "=" + str(record.get(str(f.get("Name")))) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    // endregion
    // region Save, delete, list actions

    private Object save(Map<String, Object> req) {
        String type = str(req.get("metaObjectId"));
        Map<String, Object> template = store.template(type);
        if (template == null)
            return wrap("SaveResult", result(false, "Unknown object type " + type));
        boolean isNew = bool(req.get("isNew"));
        Map<String, String> data = kv(req.get("data"));
        String keyField = keyField(template), key = str(data.get(keyField)).trim();
        Map<String, Object> existing = key.isEmpty() ? null : store.record(type, key);
        String error = !bool(template.get(isNew ? "CanCreate" : "CanModify")) ? (isNew ? "Creating " : "Changing ") + str(template.get("Name")) + " is not allowed"
                : !isNew && existing == null ? "The record no longer exists" : null;
        Map<String, Object> record = new LinkedHashMap<>();
        for (Map<String, Object> f : fields(template))
            record.put(str(f.get("Name")), "");
        if (existing != null)
            record.putAll(existing);
        key = key.isEmpty() ? UUID.randomUUID().toString() : key;
        record.put(keyField, key);
        for (Map.Entry<String, String> d : data.entrySet()) {
            Map<String, Object> f = Store.field(template, d.getKey());
            String value = str(d.getValue());
            if (f == null || (!isNew && bool(f.get("IsReadonly"))) || (d.getKey().equals("Latitude") && value.equals("91")) || (d.getKey().equals("Longitude") && value.equals("181")))
                continue;
            String name = str(f.get("Name"));
            int max = num(f.get("MaxLen"), 0);
            if (max > 0 && value.length() > max)
                error = name + " is longer than " + max + " characters";
            if (!value.isEmpty() && DATE_FIELDS.contains(num(f.get("FieldType"), 0)) && epoch(value) == null)
                error = name + ": " + value + " is no valid date";
            record.put(name, value);
        }
        for (Map<String, Object> f : fields(template))
            if (bool(f.get("IsRequired")) && str(record.get(str(f.get("Name")))).isEmpty())
                error = str(f.get("Name")) + " is required";
        if (error != null)
            return wrap("SaveResult", result(false, error));
        boolean stamped = stamp(template, record);
        if (existing != null) {
            existing.clear();
            existing.putAll(record);
        } else
            store.records(type).add(record);
        store.save();
        Map<String, Object> r = result(true, "");
        r.put("EntityId", key);
        r.put("NeedsReload", stamped); // the server set a field the app did not send
        return wrap("SaveResult", r);
    }

    /** Sets the template's change-stamp field (its "_StampField"), if it has one. */
    private static boolean stamp(Map<String, Object> template, Map<String, Object> record) {
        String field = str(template.get("_StampField"));
        if (!field.isEmpty())
            record.put(field, LocalDateTime.now(ZoneOffset.UTC).format(MDY_HMS));
        return !field.isEmpty();
    }

    private Object delete(Map<String, Object> req) {
        String type = str(req.get("metaObjectId"));
        Map<String, Object> template = store.template(type);
        if (template == null || !bool(template.get("CanDelete")))
            return wrap("DeleteResult", result(false, template == null ? "Unknown object type " + type : "Deleting " + str(template.get("Name")) + " is not allowed"));
        String key = str(kv(req.get("data")).get(keyField(template)));
        Map<String, Object> record = store.record(type, key);
        if (record != null) {
            store.records(type).remove(record);
            Store.map(store.data, "binaries").keySet().removeIf(k -> k.startsWith((type + "/" + key + "/").toLowerCase()));
            store.save();
        }
        return wrap("DeleteResult", result(true, record != null ? "" : "The record was already deleted"));
    }

    private Object batchSave(Map<String, Object> req) {
        String type = str(req.get("metaObjectId")), actionId = str(req.get("aktionId"));
        @SuppressWarnings("unchecked")
        Map<String, Object> action = (Map<String, Object>) Store.map(store.data, "actions").get(actionId);
        Map<String, Object> template = store.template(type);
        if (action == null || template == null || !str(action.get("MetaObjectId")).equalsIgnoreCase(type))
            return wrap("BatchSaveResult", result(false, "Unknown action " + actionId));
        int changed = 0;
        for (Object key : req.get("primaryKeys") instanceof List ? (List<?>) req.get("primaryKeys") : List.of()) {
            Map<String, Object> record = store.record(type, str(key));
            if (record == null)
                continue;
            Store.map(action, "Set").forEach((k, v) -> record.put(k, str(v)));
            stamp(template, record);
            changed++;
        }
        if (changed > 0)
            store.save();
        return wrap("BatchSaveResult", result(true, str(action.get("Text")) + ": " + changed + " record(s) changed"));
    }

    // endregion
    // region Binaries

    private static String binaryKey(Map<String, Object> req) {
        return (str(req.get("metaObjectId")) + "/" + str(req.get("metaObjectLoadId")) + "/" + str(req.get("fieldNameData"))).toLowerCase();
    }

    private Object binaryInfo(Map<String, Object> req, boolean streaming) {
        String key = binaryKey(req), id = streaming ? str(req.get("downloadId")).toLowerCase() : key;
        byte[] bytes = store.binary(key);
        Map<String, Object> r = result(bytes != null, bytes != null ? "" : "No file is stored in " + str(req.get("fieldNameData")));
        if (id.isEmpty())
            id = UUID.randomUUID().toString();
        if (streaming && bytes != null)
            downloads.put(id, key);
        r.put("Checksum", bytes == null ? "" : Store.hex("MD5", bytes));
        r.put("Fieldname", str(req.get("fieldNameData")));
        r.put("Filesize", bytes == null ? 0 : bytes.length);
        r.put("ServiceId", id);
        return wrap(streaming ? "RequestDownloadStreamResult" : "RequestBinaryResult", r);
    }

    private Object loadBinary(Map<String, Object> req) {
        byte[] bytes = store.binary(binaryKey(req));
        Map<String, Object> r = result(bytes != null, bytes != null ? "" : "No file is stored in " + str(req.get("fieldNameData")));
        r.put("Data", bytes == null ? "" : Base64.getEncoder().encodeToString(bytes));
        return wrap("LoadBinaryResult", r);
    }

    private Object saveBinary(Map<String, Object> req) {
        Upload u = upload(req);
        if (u == null)
            return wrap("BinarySaveResult", result(false, "The record does not exist"));
        attach(u, Base64.getMimeDecoder().decode(str(req.get("data"))));
        return wrap("BinarySaveResult", result(true, ""));
    }

    private Upload upload(Map<String, Object> req) {
        if (store.record(str(req.get("metaObjectId")), str(req.get("metaObjectLoadId"))) == null)
            return null;
        Upload u = new Upload();
        u.type = str(req.get("metaObjectId"));
        u.key = str(req.get("metaObjectLoadId"));
        u.dataField = str(req.get("fieldNameData"));
        u.pathField = str(req.get("fieldNamePath"));
        u.size = req.get("size") instanceof Number ? ((Number) req.get("size")).longValue() : 0;
        return u;
    }

    /** Stores the file and notes its size and a (non-URL) path token in the record. */
    private void attach(Upload u, byte[] bytes) {
        Map<String, Object> record = store.record(u.type, u.key);
        if (record == null)
            return;
        String binaryKey = u.binaryKey();
        store.putBinary(binaryKey, bytes);
        Map<String, Object> template = store.template(u.type);
        if (Store.field(template, u.dataField) != null)
            record.put(str(Store.field(template, u.dataField).get("Name")), String.valueOf(bytes.length));
        if (Store.field(template, u.pathField) != null)
            record.put(str(Store.field(template, u.pathField).get("Name")), binaryKey);
        store.save();
    }

    private Object requestUpload(Map<String, Object> req) {
        Upload fresh = upload(req);
        String id = str(req.get("uploadId")).toLowerCase();
        Upload u = uploads.get(id);
        if (fresh != null && (u == null || !binaryKey(req).equals(u.binaryKey()) || u.size != fresh.size)) {
            id = UUID.randomUUID().toString();
            uploads.put(id, u = fresh);
        }
        Map<String, Object> r = result(fresh != null, fresh != null ? "" : "The record does not exist");
        r.put("ServiceId", fresh != null ? id : "");
        r.put("Filesize", fresh != null ? u.bytes.length : 0);
        r.put("Checksum", "");
        r.put("Fieldname", str(req.get("fieldNameData")));
        return wrap("RequestUploadStreamResult", r);
    }

    /** Takes the bytes from offset on; the file is attached once all announced bytes are in. */
    synchronized int uploadStream(String loadId, long offset, byte[] body) {
        Upload u = uploads.get(str(loadId).toLowerCase());
        if (u == null)
            return 404;
        if (offset > u.bytes.length)
            return 409;
        byte[] bytes = Arrays.copyOf(u.bytes, (int) offset + body.length);
        System.arraycopy(body, 0, bytes, (int) offset, body.length);
        u.bytes = bytes;
        if (bytes.length >= u.size) {
            uploads.remove(str(loadId).toLowerCase());
            attach(u, Arrays.copyOf(bytes, (int) u.size));
        }
        return 200;
    }

    synchronized byte[] downloadStream(String id, long offset) {
        String key = downloads.get(id.toLowerCase());
        byte[] bytes = key == null ? null : store.binary(key);
        return bytes == null ? null : Arrays.copyOfRange(bytes, (int) Math.min(Math.max(offset, 0), bytes.length), bytes.length);
    }

    // endregion
    // region Offline sync

    private int packetSize() {
        return Math.max(1, num(store.settings().get("SyncPacketSize"), 50));
    }

    /** Compares what the device holds (key to CRC) with the stored records. */
    private Pending diff(Map<String, Object> template, Map<String, String> held) {
        Pending p = new Pending();
        Map<String, String> base = new HashMap<>();
        held.forEach((k, v) -> base.put(k.toLowerCase(), v));
        if (template != null)
            for (Map<String, Object> r : store.records(str(template.get("Id")))) {
                String key = str(r.get(keyField(template))).toLowerCase(), crc = crc(template, r), old = base.get(key);
                p.state.put(key, crc);
                if (old == null || !old.equals(crc))
                    p.send.add(key);
                if (old == null)
                    p.created++;
                else if (!old.equals(crc))
                    p.changed++;
                else
                    p.unchanged++;
            }
        p.packets = (p.send.size() + packetSize() - 1) / packetSize();
        return p;
    }

    private Object checkSync(Map<String, Object> req, boolean v2) {
        String type = str(req.get("metaObjectId")), slot = str(req.get("deviceId")) + "|" + type.toLowerCase();
        Map<String, Object> template = store.template(type);
        Map<String, String> held = !v2 ? kv(req.get("deviceData")) : bool(req.get("resetClient")) ? Map.of() : committed.getOrDefault(slot, Map.of());
        Pending p = diff(template, held);
        pending.put(slot, p);
        if (v2 && p.packets == 0)
            committed.put(slot, p.state);
        Map<String, Object> r = new LinkedHashMap<>();
        if (v2) {
            r.put("Succeed", template != null);
            r.put("Message", template != null ? "" : "Unknown object type " + type);
        }
        r.put("NumPackets", p.packets);
        r.put("New", p.created);
        r.put("Changed", p.changed);
        r.put("Unchanged", p.unchanged);
        List<Object> deleted = new ArrayList<>();
        for (String k : held.keySet())
            if (!p.state.containsKey(k.toLowerCase()))
                deleted.add(pairs("PrimaryKey", k));
        r.put("DeletedEntries", deleted);
        r.put("LicenseStatus", LICENSE_INVALID);
        return wrap(v2 ? "CheckSync2Result" : "CheckSyncResult", r);
    }

    private Object requestSync(Map<String, Object> req, boolean v2) {
        String type = str(req.get("metaObjectId")), slot = str(req.get("deviceId")) + "|" + type.toLowerCase();
        Map<String, Object> template = store.template(type);
        int packet = num(req.get("packet"), 0), size = packetSize();
        Pending p = pending.computeIfAbsent(slot, s -> diff(template, v2 ? committed.getOrDefault(slot, Map.of()) : Map.of()));
        List<Object> result = new ArrayList<>();
        if (v2 && packet >= p.packets) {
            // The packet after the last one commits: the device now holds this state.
            committed.put(slot, p.state);
            pending.remove(slot);
        } else if (template != null)
            for (String key : p.send.subList(Math.min(packet * size, p.send.size()), Math.min((packet + 1) * size, p.send.size()))) {
                Map<String, Object> record = store.record(type, key);
                if (record != null)
                    result.add(entry(template, record, true));
            }
        return wrap(v2 ? "RequestSync2Result" : "RequestSyncResult", pairs("Result", result));
    }

    // endregion
    // region Aggregations

    private Object aggregates(Map<String, Object> req) {
        String reference = str(req.get("referenceId"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : store.list("aggregations"))
            if (str(a.get("_ReferenceId")).equalsIgnoreCase(reference)) {
                Map<String, Object> c = visible(a);
                c.put("InnerTreeNodeCount", innerNodes(str(a.get("Id"))));
                out.add(c);
            }
        return wrap("LoadAggregatesResult", out);
    }

    private List<Map<String, Object>> children(String id) {
        List<Map<String, Object>> out = select(store.list("aggregationNodes"), n -> str(n.get("ParentId")).equalsIgnoreCase(id));
        out.sort(Comparator.comparingInt(n -> num(n.get("Sequence"), 0)));
        return out;
    }

    private int innerNodes(String id) {
        List<Map<String, Object>> children = children(id);
        int count = children.isEmpty() ? 0 : 1;
        for (Map<String, Object> c : children)
            count += innerNodes(str(c.get("Id")));
        return count;
    }

    private Object dataNode(Map<String, Object> req) {
        Map<String, Object> node = store.find("aggregationNodes", "Id", str(req.get("rootId")));
        long start = Long.parseLong(str(req.get("startDate")).trim()), ref = Long.parseLong(str(req.get("refDate")).trim());
        List<Object> categories = new ArrayList<>();
        if (node != null) {
            categories.add(category(node, start, ref));
            for (Map<String, Object> child : children(str(node.get("Id"))))
                categories.add(category(child, start, ref));
        }
        return wrap("UpdateDataNodeResult", pairs("Categories", categories));
    }

    /** One node with its monthly values for the twelve months from the start and from the reference date. */
    private Map<String, Object> category(Map<String, Object> node, long start, long ref) {
        List<Object> elements = new ArrayList<>();
        ZonedDateTime a = Instant.ofEpochSecond(start).atZone(ZoneOffset.UTC), b = Instant.ofEpochSecond(ref).atZone(ZoneOffset.UTC);
        for (ZonedDateTime from : a.getYear() == b.getYear() && a.getMonth() == b.getMonth() ? List.of(a) : List.of(a, b)) {
            ZonedDateTime month = from.withDayOfMonth(1).withHour(12).withMinute(0).withSecond(0).withNano(0);
            for (int m = 0; m < 12; m++, month = month.plusMonths(1)) {
                Double value = value(node, month.getYear(), month.getMonthValue());
                if (value != null)
                    elements.add(pairs("Date", (int) month.toEpochSecond(), "DataSetId", from == a ? "current" : "reference",
                            "DataValue", String.format(Locale.ROOT, "%.2f", value)));
            }
        }
        return pairs("Id", node.get("Id"), "ParentId", node.get("ParentId"), "Name", node.get("Name"), "Sequence", num(node.get("Sequence"), 0),
                "IsLeaf", children(str(node.get("Id"))).isEmpty(), "ElementArray", elements);
    }

    /** A leaf's stored value ("Values": year to twelve numbers); an inner node sums its children. */
    private Double value(Map<String, Object> node, int year, int month) {
        Object months = node.get("Values") instanceof Map ? ((Map<?, ?>) node.get("Values")).get(String.valueOf(year)) : null;
        if (months instanceof List && ((List<?>) months).size() >= month && ((List<?>) months).get(month - 1) instanceof Number)
            return ((Number) ((List<?>) months).get(month - 1)).doubleValue();
        Double sum = null;
        for (Map<String, Object> c : children(str(node.get("Id")))) {
            Double v = value(c, year, month);
            if (v != null)
                sum = (sum == null ? 0 : sum) + v;
        }
        return sum;
    }

    // endregion
    // region Notifications

    private Map<String, Object> user(Map<String, Object> req) {
        return store.find("users", "Id", str(req.get("userId")));
    }

    private static boolean shown(Map<String, Object> n, Map<String, Object> user) {
        Object users = n.get("_Users");
        return user != null && (!(users instanceof List) || ((List<?>) users).stream().anyMatch(u -> str(u).equalsIgnoreCase(str(user.get("Name")))));
    }

    private static boolean expired(Map<String, Object> n) {
        try {
            return OffsetDateTime.parse(str(n.get("ExpirationDate"))).isBefore(OffsetDateTime.now());
        } catch (RuntimeException e) {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean deliver(Map<String, Object> req, Map<String, Object> n) {
        List<Object> delivered = (List<Object>) store.data.computeIfAbsent("delivered", k -> new ArrayList<>());
        String tag = str(req.get("userId")) + "|" + str(req.get("deviceId")) + "|" + str(n.get("Id"));
        return !delivered.contains(tag) && delivered.add(tag);
    }

    private Object undelivered(Map<String, Object> req) {
        Map<String, Object> user = user(req);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : store.list("notifications")) {
            // Object notifications only while their record exists: the app stops at one it cannot find.
            if (!shown(n, user) || expired(n) || (num(n.get("Type"), 0) == 1 && store.record(str(n.get("MetaObjectId")), str(n.get("PrimaryKey"))) == null))
                continue;
            if (deliver(req, n))
                out.add(visible(n));
        }
        if (!out.isEmpty())
            store.save();
        return out;
    }

    private Object notification(Map<String, Object> req) {
        Map<String, Object> n = store.find("notifications", "Id", str(req.get("notificationId")));
        if (n == null || !shown(n, user(req)))
            return new LinkedHashMap<>();
        if (deliver(req, n))
            store.save();
        return visible(n);
    }

    private Object templateNotification(Map<String, Object> req) {
        Map<String, Object> templates = Store.map(store.data, "notificationTemplates");
        for (Map.Entry<String, Object> e : templates.entrySet())
            if (e.getKey().equalsIgnoreCase(str(req.get("templateName"))) && user(req) != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> t = (Map<String, Object>) e.getValue();
                Map<String, Object> n = visible(t);
                n.put("Id", "t-" + UUID.randomUUID());
                n.put("ExpirationDate", OffsetDateTime.now(ZoneOffset.UTC).plusDays(num(t.get("_ValidDays"), 1)).withNano(0)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")));
                return n;
            }
        return new LinkedHashMap<>();
    }

    private Object registerDevice(Map<String, Object> req) {
        if (user(req) == null)
            return false;
        Store.map(store.data, "devices").put(str(req.get("userId")) + "|" + str(req.get("deviceId")), str(req.get("pnsHandle")));
        store.save();
        return true;
    }

    // endregion
    // region Helpers

    @SuppressWarnings("unchecked")
    static Map<String, String> kv(Object list) {
        Map<String, String> m = new LinkedHashMap<>();
        if (list instanceof List)
            for (Object o : (List<?>) list)
                if (o instanceof Map)
                    m.put(str(((Map<String, Object>) o).get("Key")), str(((Map<String, Object>) o).get("Value")));
        return m;
    }

    private static Map<String, Object> pairs(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> wrap(String key, Object value) {
        return pairs(key, value);
    }

    private static Map<String, Object> result(boolean succeed, String message) {
        return pairs("Succeed", succeed, "Message", message);
    }

    /** A copy without the server-side entries (keys starting with "_"). */
    private static Map<String, Object> visible(Map<String, Object> m) {
        Map<String, Object> c = new LinkedHashMap<>(m);
        c.keySet().removeIf(k -> k.startsWith("_"));
        return c;
    }

    private static String json(Object o) {
        try {
            return Store.JSON.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
