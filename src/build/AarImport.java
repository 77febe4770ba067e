/*
 * AAR import for a plain Maven build (no Android Gradle plugin), run by maven-antrun-plugin with
 * the JDK's single-file source launcher (<java sourcefile="src/build/AarImport.java" fork="true">).
 * JDK classes only.
 *
 * Maven resolves AARs (<type>aar</type>) but never puts them on a class path, and Debian's aapt v1
 * (linked against API 29) can't read some of what newer AARs contain. This program does what the
 * Android Gradle plugin would do for a plain JVM build:
 *
 *   prepare       AAR list (from dependency:build-classpath) ->
 *                   - classes.jar and libs/*.jar of every AAR unpacked into a class directory
 *                     (target/classes), so kotlinc, javac, Surefire and exec:java all see them;
 *                   - res/ of every AAR copied to <work>/res/<aar>/ with aapt2-only syntax rewritten
 *                     into the aapt v1 equivalent (see Res.rewrite);
 *                   - framework resources newer than API 29 that the AARs reference (android:lStar,
 *                     @android:color/system_*) are declared with their real public ids (read from
 *                     android.R in android-all) in <work>/framework-extra.apk, linked first with -I;
 *                   - <work>/aapt-args.txt (the -S/-I arguments) and <work>/packages.txt (the AARs'
 *                     Java packages);
 *                   - a closure check: every compile/runtime dependency in each AAR's POM must be on
 *                     the build (warnings only).
 *   classes       AAR list -> classes only (used for the androidx.test AARs -> target/test-classes).
 *   rclasses      after aapt: makes the nested classes of the app's R non-final and writes, for every
 *                 AAR package, an R class whose nested classes extend the app's (androidx.appcompat.R.attr
 *                 extends de.bralevel.dashface.R.attr ...). Library bytecode reads its own R fields with
 *                 getstatic, and the JVM resolves a static field in superclasses too, so every library
 *                 sees the merged ids without a 2.8 MB copy of R.java per library.
 *
 * Arguments are key=value pairs; see the pom.
 */

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AarImport {

    static final int STAMP_VERSION = 3; // bump when the output format changes

    public static void main(String[] a) throws Exception {
        if (a.length == 0) throw new IllegalArgumentException("mode missing: prepare | classes | rclasses");
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 1; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("not key=value: " + a[i]);
            o.put(a[i].substring(0, eq), a[i].substring(eq + 1));
        }
        long t0 = System.nanoTime();
        switch (a[0]) {
            case "prepare": prepare(o); break;
            case "classes": classesOnly(o); break;
            case "rclasses": rclasses(o); break;
            default: throw new IllegalArgumentException("unknown mode " + a[0]);
        }
        log("%s done in %.1f s", a[0], (System.nanoTime() - t0) / 1e9);
    }

    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    static void log(String fmt, Object... args) {
        System.out.println("[aar-import] " + String.format(fmt, args));
    }

    /** The build-classpath output file: entries separated by the path separator. */
    static List<Path> readList(String file) throws IOException {
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator)))
                .map(String::trim).filter(x -> !x.isEmpty()).map(Paths::get).collect(Collectors.toList());
    }

    static String baseName(Path aar) {
        String n = aar.getFileName().toString();
        return n.endsWith(".aar") ? n.substring(0, n.length() - 4) : n;
    }

    /** Fingerprint of the inputs, so a second build skips the work. */
    static String fingerprint(List<Path> files, String extra) throws IOException {
        StringBuilder sb = new StringBuilder("v" + STAMP_VERSION + "\n" + extra + "\n");
        for (Path p : files) {
            sb.append(p).append(' ').append(Files.size(p)).append(' ')
              .append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        }
        return sb.toString();
    }

    /** tool=<path of this source file>: editing it invalidates the stamps. */
    static String toolStamp(Map<String, String> o) throws IOException {
        String tool = o.get("tool");
        if (tool == null) return "";
        Path p = Paths.get(tool);
        return " tool=" + Files.size(p) + "/" + Files.getLastModifiedTime(p).toMillis();
    }

    static boolean upToDate(Path stamp, String fp, Path mustExist) throws IOException {
        return Files.isRegularFile(stamp) && Files.readString(stamp).equals(fp)
                && (mustExist == null || Files.exists(mustExist));
    }

    // ------------------------------------------------------------------------------------------
    // classes

    static void classesOnly(Map<String, String> o) throws Exception {
        List<Path> aars = readList(req(o, "aars")).stream()
                .filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList());
        Path out = Paths.get(req(o, "classes"));
        Path stamp = Paths.get(req(o, "stamp"));
        String fp = fingerprint(aars, "classes " + out.toAbsolutePath() + toolStamp(o));
        Path first = out.resolve(".aar-import-" + stamp.getFileName());
        if (upToDate(stamp, fp, first)) { log("classes: %d AARs up to date", aars.size()); return; }
        int n = extractClasses(aars, out, Paths.get(stamp + ".files"));
        Files.createDirectories(stamp.getParent());
        Files.writeString(first, "");
        Files.writeString(stamp, fp);
        log("classes: %d files from %d AARs -> %s", n, aars.size(), out);
    }

    /**
     * Unpacks classes.jar and libs/*.jar of each AAR into out. META-INF/services files are merged.
     * The files written are listed in filesList; the ones of the previous run are deleted first, so
     * a library removed from the pom disappears from the class directory too.
     */
    static int extractClasses(List<Path> aars, Path out, Path filesList) throws IOException {
        if (Files.isRegularFile(filesList)) {
            for (String f : Files.readAllLines(filesList)) {
                if (!f.isEmpty()) Files.deleteIfExists(out.resolve(f));
            }
        }
        Map<String, String> owner = new HashMap<>();
        Map<String, StringBuilder> services = new TreeMap<>();
        int count = 0;
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            if (c.isDirectory() || skipInJar(cn)) continue;
                            byte[] bytes = jar.readAllBytes();
                            if (cn.startsWith("META-INF/services/")) {
                                services.computeIfAbsent(cn, k -> new StringBuilder())
                                        .append(new String(bytes, StandardCharsets.UTF_8)).append('\n');
                                continue;
                            }
                            String prev = owner.put(cn, baseName(aar));
                            if (prev != null && !prev.equals(baseName(aar))) {
                                log("WARNING: %s is in %s and %s (the latter wins)", cn, prev, baseName(aar));
                            }
                            Path target = out.resolve(cn);
                            Files.createDirectories(target.getParent());
                            Files.write(target, bytes);
                            count++;
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path target = out.resolve(s.getKey());
            Files.createDirectories(target.getParent());
            Files.writeString(target, s.getValue());
            owner.put(s.getKey(), "");
            count++;
        }
        Files.createDirectories(filesList.getParent());
        Files.write(filesList, new TreeSet<>(owner.keySet()));
        return count;
    }

    static boolean skipInJar(String n) {
        if (n.equals("module-info.class") || n.endsWith("/module-info.class")) return true;
        if (!n.startsWith("META-INF/")) return false;
        String u = n.toUpperCase(Locale.ROOT);
        return u.equals("META-INF/MANIFEST.MF") || u.endsWith(".SF") || u.endsWith(".RSA")
                || u.endsWith(".DSA") || u.endsWith(".EC");
        // kept: META-INF/*.kotlin_module (kotlinc needs them for top-level functions), *.version, proguard/
    }

    // ------------------------------------------------------------------------------------------
    // prepare

    static void prepare(Map<String, String> o) throws Exception {
        List<Path> all = readList(req(o, "classpath"));
        List<Path> aars = all.stream().filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList());
        Path classes = Paths.get(req(o, "classes"));
        Path work = Paths.get(req(o, "work"));
        String aapt = req(o, "aapt");
        Path frameworkRes = Paths.get(req(o, "framework"));
        Path repo = Paths.get(req(o, "repo"));
        Set<String> ignoreMissing = new HashSet<>(Arrays.asList(o.getOrDefault("ignoreMissing", "").split("[,\\s]+")));

        Path stamp = work.resolve("prepare.stamp");
        Path classesMarker = classes.resolve(".aar-import-prepare");
        String fp = fingerprint(all, classes.toAbsolutePath() + " " + frameworkRes + " "
                + Files.getLastModifiedTime(frameworkRes).toMillis() + toolStamp(o));
        if (upToDate(stamp, fp, classesMarker) && Files.exists(work.resolve("aapt-args.txt"))) {
            log("prepare: %d AARs up to date (%s)", aars.size(), work);
            return;
        }
        deleteTree(work.resolve("res"));
        deleteTree(work.resolve("framework-extra"));
        Files.createDirectories(work);

        closureCheck(all, repo, ignoreMissing);

        int nClasses = extractClasses(aars, classes, work.resolve("prepare.stamp.files"));
        Files.createDirectories(classes);
        Files.writeString(classesMarker, "");
        log("classes: %d files from %d AARs -> %s", nClasses, aars.size(), classes);

        // Java packages of the AARs (from their manifests) -> R classes
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry m = z.getEntry("AndroidManifest.xml");
                if (m == null) continue;
                String text = new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8);
                Matcher pm = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(text);
                if (pm.find()) packages.add(pm.group(1));
            }
        }
        Files.writeString(work.resolve("packages.txt"), String.join("\n", packages) + "\n");

        // Resources
        Res res = new Res();
        List<String> sArgs = new ArrayList<>();
        for (Path aar : aars) res.collectMacros(aar);
        for (Path aar : aars) {
            Path dir = work.resolve("res").resolve(baseName(aar));
            if (res.copy(aar, dir)) sArgs.add(dir.toString());
        }
        log("res: %d of %d AARs have resources; rewritten for aapt v1: %s", sArgs.size(), aars.size(), res.counts);

        // Framework resources newer than what aapt links against
        Path android = all.stream().filter(p -> p.getFileName().toString().startsWith("android-all")).findFirst()
                .orElseThrow(() -> new IllegalStateException("android-all is not on the list (it must be a provided dependency)"));
        Path extraApk = frameworkExtra(res.androidRefs, aapt, frameworkRes, android, work);

        StringBuilder args = new StringBuilder();
        for (String s : sArgs) args.append("-S ").append(s).append(' ');
        if (extraApk != null) args.append("-I ").append(extraApk).append(' ');
        Files.writeString(work.resolve("aapt-args.txt"), args.toString().trim());
        Files.writeString(stamp, fp);
    }

    /** Warns about AAR POM dependencies that are not on the build, or older than the POM asks for. */
    static void closureCheck(List<Path> all, Path repo, Set<String> ignore) {
        Map<String, String> have = new HashMap<>(); // g:a -> version
        Map<Path, String> gaOf = new LinkedHashMap<>();
        for (Path p : all) {
            Path rel;
            try { rel = repo.toAbsolutePath().relativize(p.toAbsolutePath()); } catch (IllegalArgumentException e) { continue; }
            int n = rel.getNameCount();
            if (n < 4 || rel.startsWith("..")) continue;
            String artifact = rel.getName(n - 3).toString(), version = rel.getName(n - 2).toString();
            String group = rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.');
            have.put(group + ":" + artifact, version);
            gaOf.put(p, group + ":" + artifact + ":" + version);
        }
        List<String> problems = new ArrayList<>();
        for (Map.Entry<Path, String> e : gaOf.entrySet()) {
            if (!e.getKey().toString().endsWith(".aar")) continue;
            String[] gav = e.getValue().split(":");
            Path pom = e.getKey().resolveSibling(gav[1] + "-" + gav[2] + ".pom");
            if (!Files.exists(pom)) continue;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                Document d = f.newDocumentBuilder().parse(pom.toFile());
                for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (!(n instanceof Element) || !"dependencies".equals(n.getNodeName())) continue;
                    for (Node dn = n.getFirstChild(); dn != null; dn = dn.getNextSibling()) {
                        if (!(dn instanceof Element)) continue;
                        Element de = (Element) dn;
                        String scope = text(de, "scope", "compile");
                        if (!scope.equals("compile") && !scope.equals("runtime")) continue;
                        if ("true".equals(text(de, "optional", ""))) continue;
                        String ga = text(de, "groupId", "") + ":" + text(de, "artifactId", "");
                        String want = text(de, "version", "").replaceAll("[\\[\\]()]", "").split(",")[0];
                        if (ignore.contains(ga)) continue;
                        String got = have.get(ga);
                        if (got == null) {
                            problems.add("missing " + ga + ":" + want + " (wanted by " + e.getValue() + ")");
                        } else if (!want.isEmpty() && compareVersions(got, want) < 0) {
                            problems.add("older " + ga + ":" + got + " < " + want + " (wanted by " + e.getValue() + ")");
                        }
                    }
                }
            } catch (Exception ex) {
                problems.add("unreadable " + pom + ": " + ex);
            }
        }
        if (problems.isEmpty()) {
            log("closure check: every compile/runtime dependency in the AARs' POMs is on the build");
        } else {
            log("closure check: %d WARNINGS (AAR POM dependencies not on the build, or older):", problems.size());
            problems.stream().sorted().forEach(p -> log("  %s", p));
        }
    }

    static String text(Element e, String child, String dflt) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && child.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return dflt;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
            int c = pn && qn ? Long.compare(Long.parseLong(p), Long.parseLong(q))
                    : pn ? 1 : qn ? -1 : p.compareTo(q); // 1.0 > 1.0-rc01
            if (c != 0) return c;
        }
        return 0;
    }

    /** Resource copy with the aapt2 -> aapt v1 rewrites. */
    static final class Res {
        final Map<String, String> macros = new HashMap<>();
        final Map<String, Integer> counts = new TreeMap<>();
        /** framework references seen in the (rewritten) resources: "attr/lStar", "color/system_accent1_10" ... */
        final Set<String> androidRefs = new TreeSet<>();

        static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>([^<]*)</id>)");
        static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)\\s*</dimen>");
        static final Pattern ANDROID_ATTR_WITH_FORMAT = Pattern.compile("<attr(\\s+[^>]*?)?\\s+name=\"android:[^\"]+\"[^>]*>");
        static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
        static final Pattern FORWARD_ID = Pattern.compile("\"@id/");
        static final Pattern REF_RES = Pattern.compile("@android:([a-z]+)/([A-Za-z0-9_.]+)");
        static final Pattern REF_ATTR = Pattern.compile("\\?android:(?:attr/)?([A-Za-z0-9_]+)");
        static final Pattern XML_ATTR = Pattern.compile("[\\s<]android:([A-Za-z0-9_]+)\\s*=");
        static final Pattern NAME_ATTR = Pattern.compile("name=\"android:([A-Za-z0-9_]+)\"");

        void count(String k, int n) { if (n > 0) counts.merge(k, n, Integer::sum); }

        void collectMacros(Path aar) throws IOException {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (!e.getName().startsWith("res/values") || !e.getName().endsWith(".xml")) continue;
                    String t = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = MACRO.matcher(t);
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }

        /** Copies res/ of the AAR to dir/ (rewriting XML). Returns false if the AAR has no resources. */
        boolean copy(Path aar, Path dir) throws IOException {
            boolean any = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || !n.startsWith("res/")) continue;
                    String rel = n.substring(4);
                    if (rel.indexOf('/') < 0) continue; // res/<type-qualifier>/<file> only
                    Path target = dir.resolve(rel);
                    Files.createDirectories(target.getParent());
                    byte[] bytes = z.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        String folder = rel.substring(0, rel.indexOf('/'));
                        String t = rewrite(new String(bytes, StandardCharsets.UTF_8), folder.startsWith("values"));
                        scanAndroidRefs(t);
                        bytes = t.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(target, bytes);
                    any = true;
                }
            }
            return any;
        }

        /**
         * aapt2-only syntax that Debian's aapt v1 rejects, and the equivalent v1 form:
         *  - <macro name="m">v</macro> + @macro/m      -> v inlined (what aapt2 does at compile time)
         *  - <id name="x"/> in values                   -> <item type="id" name="x"/>
         *  - <dimen name="x">30%</dimen>                -> <item type="dimen" name="x">30%</item>
         *  - <attr name="android:x" format="..."/>      -> <attr name="android:x"/> (v1: "already defined")
         *  - "@id/x" before the "@+id/x" (layouts etc.) -> "@+id/x" (v1 has no forward references)
         */
        String rewrite(String t, boolean values) {
            Matcher m;
            if (values) {
                m = MACRO.matcher(t);
                int macros = 0; while (m.find()) macros++;
                if (macros > 0) { t = m.replaceAll(""); count("macro definitions", macros); }

                m = ID_TAG.matcher(t);
                StringBuilder sb = new StringBuilder(); int ids = 0;
                while (m.find()) {
                    ids++;
                    String body = m.group(3);
                    m.appendReplacement(sb, Matcher.quoteReplacement(body == null || body.isBlank()
                            ? "<item type=\"id\" name=\"" + m.group(1) + "\"/>"
                            : "<item type=\"id\" name=\"" + m.group(1) + "\">" + body + "</item>"));
                }
                m.appendTail(sb); t = sb.toString(); count("<id> tags", ids);

                m = PERCENT_DIMEN.matcher(t);
                sb = new StringBuilder(); int dims = 0;
                while (m.find()) {
                    dims++;
                    m.appendReplacement(sb, Matcher.quoteReplacement(
                            "<item name=\"" + m.group(1) + "\" type=\"dimen\">" + m.group(2) + "</item>"));
                }
                m.appendTail(sb); t = sb.toString(); count("fraction <dimen>s", dims);

                m = ANDROID_ATTR_WITH_FORMAT.matcher(t);
                sb = new StringBuilder(); int fmts = 0;
                while (m.find()) {
                    String tag = m.group();
                    String stripped = FORMAT.matcher(tag).replaceAll("");
                    if (!stripped.equals(tag)) fmts++;
                    m.appendReplacement(sb, Matcher.quoteReplacement(stripped));
                }
                m.appendTail(sb); t = sb.toString(); count("format= on android: attrs", fmts);
            } else {
                m = FORWARD_ID.matcher(t);
                int fw = 0; while (m.find()) fw++;
                if (fw > 0) { t = m.replaceAll("\"@+id/"); count("@id -> @+id", fw); }
            }
            for (int round = 0; round < 10; round++) {
                m = MACRO_REF.matcher(t);
                StringBuilder sb = new StringBuilder(); int refs = 0;
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    if (v == null) throw new IllegalStateException("undefined macro @macro/" + m.group(1));
                    refs++;
                    m.appendReplacement(sb, Matcher.quoteReplacement(v));
                }
                m.appendTail(sb);
                if (refs == 0) break;
                t = sb.toString(); count("@macro references inlined", refs);
            }
            return t;
        }

        void scanAndroidRefs(String t) {
            Matcher m = REF_RES.matcher(t);
            while (m.find()) androidRefs.add(m.group(1) + "/" + m.group(2));
            for (Pattern p : new Pattern[] {REF_ATTR, XML_ATTR, NAME_ATTR}) {
                m = p.matcher(t);
                while (m.find()) androidRefs.add("attr/" + m.group(1));
            }
        }
    }

    /** Formats of framework attributes that may be missing from the API 29 framework (else: any). */
    static final Map<String, String> ATTR_FORMATS = Map.of("lStar", "float");

    /**
     * Declares the referenced framework resources that Debian's framework-res.apk (API 29) lacks in a
     * small "android" package (aapt -x: package id 0x01) with their real public ids, taken from
     * android.R in android-all. aapt must get it with -I BEFORE framework-res.apk: aapt v1 looks up
     * attribute bags only in the first package's type (entry count), and 0x01010647 (lStar) is past
     * the end of API 29's attr type. The values are placeholders: the compiled resources only hold
     * references, which Robolectric resolves against SDK 35's own framework resources.
     */
    static Path frameworkExtra(Set<String> refs, String aapt, Path frameworkRes, Path androidAll, Path work)
            throws Exception {
        Set<String> known = new HashSet<>();
        Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkRes.toString())
                .redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) known.add(m.group(1));
            }
        }
        if (p.waitFor() != 0 || known.isEmpty()) throw new IllegalStateException("aapt dump resources " + frameworkRes + " failed");

        List<String> missing = refs.stream().filter(r -> !known.contains(r)).collect(Collectors.toList());
        if (missing.isEmpty()) { log("framework: every referenced android: resource is in %s", frameworkRes); return null; }

        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> unknown = new ArrayList<>();
        Map<String, Integer> perType = new TreeMap<>();
        try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            for (String ref : missing) {
                String type = ref.substring(0, ref.indexOf('/')), name = ref.substring(ref.indexOf('/') + 1);
                Integer id = null;
                try {
                    id = cl.loadClass("android.R$" + type).getField(name.replace('.', '_')).getInt(null);
                } catch (ReflectiveOperationException e) { /* not public in android-all either */ }
                if (id == null) { unknown.add(ref); continue; }
                perType.merge(type, 1, Integer::sum);
                switch (type) {
                    case "attr":
                        String fmt = ATTR_FORMATS.get(name);
                        values.append("  <attr name=\"").append(name).append('"')
                              .append(fmt == null ? "" : " format=\"" + fmt + "\"").append("/>\n");
                        if (fmt == null) log("framework: WARNING no format known for android:attr/%s, declared without one", name);
                        break;
                    case "color": values.append("  <color name=\"").append(name).append("\">#00000000</color>\n"); break;
                    case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                    case "string": values.append("  <string name=\"").append(name).append("\"></string>\n"); break;
                    case "integer": values.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                    case "bool": values.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                    case "style": values.append("  <style name=\"").append(name).append("\"/>\n"); break;
                    default: values.append("  <item type=\"").append(type).append("\" name=\"").append(name).append("\">@null</item>\n");
                }
                values.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            }
        }
        values.append("</resources>\n");
        if (!unknown.isEmpty()) {
            throw new IllegalStateException("referenced by the AARs, but neither in " + frameworkRes
                    + " nor public in " + androidAll.getFileName() + ": " + unknown);
        }
        Path dir = work.resolve("framework-extra");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), values);
        Path apk = work.resolve("framework-extra.apk");
        Process b = new ProcessBuilder(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()).inheritIO().start();
        if (b.waitFor() != 0) throw new IllegalStateException("aapt failed to build " + apk);
        log("framework: %d referenced android: resources are newer than %s, declared with their SDK ids in %s: %s",
                missing.size(), frameworkRes.getFileName(), apk.getFileName(), perType);
        return apk;
    }

    // ------------------------------------------------------------------------------------------
    // rclasses

    static void rclasses(Map<String, String> o) throws IOException {
        Path gen = Paths.get(req(o, "gen"));
        String appPackage = req(o, "package");
        Path rJava = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String r = Files.readString(rJava);
        Matcher m = Pattern.compile("public static final class (\\w+) \\{").matcher(r);
        List<String> types = new ArrayList<>();
        while (m.find()) types.add(m.group(1));
        if (types.isEmpty()) {
            m = Pattern.compile("public static class (\\w+) \\{").matcher(r); // already patched
            while (m.find()) types.add(m.group(1));
        } else {
            Files.writeString(rJava, r.replace("public static final class ", "public static class "));
        }
        // R classes written for AARs no longer on the build go away
        Path written = gen.resolve(".aar-rclasses.txt");
        if (Files.isRegularFile(written)) {
            for (String f : Files.readAllLines(written)) if (!f.isEmpty()) Files.deleteIfExists(gen.resolve(f));
        }
        List<String> files = new ArrayList<>();
        int n = 0;
        for (String pkg : Files.readAllLines(Paths.get(req(o, "packages")))) {
            pkg = pkg.trim();
            if (pkg.isEmpty() || pkg.equals(appPackage)) continue;
            // a package whose R.java is checked in keeps that one
            if (o.containsKey("sources")
                    && Files.exists(Paths.get(o.get("sources"), pkg.replace('.', '/'), "R.java"))) continue;
            StringBuilder sb = new StringBuilder();
            sb.append("/* Generated by src/build/AarImport.java (rclasses): the ids are the merged ones of ")
              .append(appPackage).append(".R, inherited. */\n");
            sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (String t : types) {
                sb.append("    public static final class ").append(t).append(" extends ")
                  .append(appPackage).append(".R.").append(t).append(" { private ").append(t).append("() {} }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb);
            files.add(gen.relativize(out).toString());
            n++;
        }
        Files.write(written, files);
        log("rclasses: %d library R classes (%d nested types each) extend %s.R", n, types.size(), appPackage);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
