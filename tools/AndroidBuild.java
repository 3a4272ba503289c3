// GarmeTia's Android build helper for Maven + Robolectric (no Android SDK, no Gradle). JDK single-file program:
//   java tools/AndroidBuild.java prepare --key=value ...   (run by pom.xml in generate-resources)
//     unpacks the AARs Maven resolved, copies their classes into target/classes (test-only ones into
//     target/test-classes), builds target/android/resources.ap_ with aapt v1 (src/main/res first, ids pinned by
//     res/values/public.xml), compiles the libraries' R classes and writes Robolectric's test_config.properties.
//     The app's own R class is src/main/java/com/garmetia/app/R.java: aapt's R.java (target/android/symbols, -J is
//     needed for R.txt) is never compiled.
//   java tools/AndroidBuild.java public-xml --r-java=src/main/java/com/garmetia/app/R.java > src/main/res/values/public.xml
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import org.w3c.dom.Element;

public class AndroidBuild {
    static final Map<String, String> opts = new HashMap<>();

    /**
     * Each argument after the command must look like --key=value; the key is the text between "--"
     * and the first '=', so a value may itself contain '='. A repeated key keeps its last value.
     */
    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (!args[i].startsWith("--") || eq < 0) throw new IllegalArgumentException("bad option " + args[i]);
            opts.put(args[i].substring(2, eq), args[i].substring(eq + 1));
        }
        // With no arguments the empty string falls to the default branch, so the usage error is
        // thrown.
        switch (args.length == 0 ? "" : args[0]) {
            case "prepare" -> prepare();
            case "public-xml" -> System.out.print(publicXml(Files.readString(Path.of(opt("r-java")))));
            default -> throw new IllegalArgumentException("usage: prepare|public-xml --key=value ...");
        }
    }

    /**
     * Reads from the map that main fills; a missing option is an error rather than a default. For
     * example, --work-dir=target/android gives opt("work-dir") = "target/android".
     */
    static String opt(String k) {
        String v = opts.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k + "=");
        return v;
    }

    static void log(String s) { System.out.println("[android] " + s); }

    /**
     * file is the resolved .aar, dir is its unpack directory under work/aar named after the file
     * without ".aar", and test is true when the file is absent from the main list.
     */
    record Aar(Path file, Path dir, boolean test) {}

    static void prepare() throws Exception {
        Path work = Path.of(opt("work-dir")), classes = Path.of(opt("classes-dir")), testClasses = Path.of(opt("test-classes-dir"));
        for (Path d : List.of(work, classes, testClasses)) Files.createDirectories(d);

        // 1. AARs: main = compile+runtime scope, test = the rest of the test class path
        Set<Path> mainAars = readPathList(Path.of(opt("main-aars")));
        List<Aar> aars = new ArrayList<>();
        for (Path p : readPathList(Path.of(opt("all-aars")))) {
            aars.add(new Aar(p, work.resolve("aar").resolve(p.getFileName().toString().replaceFirst("\\.aar$", "")), !mainAars.contains(p)));
        }
        int copied = 0;
        for (Aar aar : aars) {
            Path stamp = aar.dir().resolve(".unpacked");
            // An AAR is unpacked again only when the stamp is missing or older than the .aar. The
            // stamp is written last, so an interrupted unpack leaves no stamp and is redone on the
            // next run.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar.file())) < 0) {
                deleteTree(aar.dir());
                unzip(aar.file(), aar.dir(), e -> true);
                // The id rewrite runs only on a fresh unpack; an up-to-date directory already
                // holds the rewritten files.
                downgradeForAapt1(aar.dir().resolve("res"));
                Files.writeString(stamp, aar.file().toString());
            }
            List<Path> jars = new ArrayList<>(List.of(aar.dir().resolve("classes.jar")));
            Path libs = aar.dir().resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) {
                // Each jar's manifest and module descriptors are skipped; everything else is
                // copied. The count adds up files only, not directories.
                if (Files.exists(jar)) copied += unzip(jar, aar.test() ? testClasses : classes,
                        e -> !e.equals("META-INF/MANIFEST.MF") && !e.endsWith("module-info.class"));
            }
        }
        log(aars.size() + " AARs (" + aars.stream().filter(Aar::test).count() + " test-only), " + copied + " class-path entries copied");

        // 2. Resource APK. Robolectric reads the components from the binary manifest in the APK and the Application
        //    class from the text manifest: both are the merged one (the app's + the AARs' activities).
        Path manifest = Path.of(opt("manifest"));
        String appPackage = manifestPackage(Files.readString(manifest));
        if (appPackage == null) throw new IllegalStateException(manifest + " has no package=\"...\"");
        Path apk = work.resolve("resources.ap_"), symbols = work.resolve("symbols"), merged = work.resolve("AndroidManifest.xml");
        // The symbols directory is emptied first so an R.txt from an earlier run cannot survive
        // into step 3.
        deleteTree(symbols);
        Files.createDirectories(symbols);
        Files.writeString(merged, mergeActivities(manifest, aars));
        // -f overwrites an existing APK, and --auto-add-overlay lets the later -S directories add
        // resources, not only override them. The app's res-dir is placed before every AAR
        // directory.
        List<String> cmd = new ArrayList<>(List.of(opt("aapt"), "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", frameworkApk(Path.of(opt("framework-dir")), work).toString(),
                "-F", apk.toString(), "-J", symbols.toString(), "--output-text-symbols", symbols.toString(), "-S", opt("res-dir")));
        for (Aar aar : aars) {
            Path res = aar.dir().resolve("res");
            if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        }
        run(cmd);
        log("resource APK " + apk);

        // 3. The libraries' R classes with the ids of the merged table (what AGP does for non-namespaced AARs)
        Map<String, String> finalIds = new HashMap<>();
        // Each R.txt line is "<java type> <res type> <name> <value>", split into at most four
        // parts. A styleable array such as "int[] styleable Foo { 0x1, 0x2 }" keeps its whole
        // brace list in f[3]. The key is "<res type> <name>", e.g. "id foo".
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) finalIds.put(f[1] + " " + f[2], f[3]);
        }
        Map<String, Map<String, TreeMap<String, String>>> mainR = new TreeMap<>(), testR = new TreeMap<>();
        for (Aar aar : aars) {
            Path rTxt = aar.dir().resolve("R.txt"), libManifest = aar.dir().resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(libManifest)) continue;
            String pkg = manifestPackage(Files.readString(libManifest));
            // A library that shares the app's package is skipped, so no generated R class clashes
            // with the app's own R.java.
            if (pkg == null || pkg.equals(appPackage)) continue;
            // AARs with the same package merge into one entry, and TreeMaps keep types and fields
            // in sorted order.
            var types = (aar.test() ? testR : mainR).computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                // A library entry missing from the merged table is dropped. A found entry is
                // stored as "<java type> <final value>", e.g. "int 0x7f0a0001".
                String v = f.length == 4 ? finalIds.get(f[1] + " " + f[2]) : null;
                if (v != null) types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0] + " " + v);
            }
        }
        Path rSrc = work.resolve("r-src");
        deleteTree(rSrc);
        compileR(mainR, rSrc.resolve("main"), classes, null);
        // Packages already compiled for main are removed from the test set, so the test class
        // directory never gets a second R for them.
        testR.keySet().removeAll(mainR.keySet());
        // The main class directory goes on the class path for this compile.
        compileR(testR, rSrc.resolve("test"), testClasses, classes);
        log("R classes for " + mainR.size() + " main and " + testR.size() + " test library packages");

        // 4. Robolectric reads com/android/tools/test_config.properties from the test class path
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
        p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        p.setProperty("android_custom_package", appPackage);
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Properties.store escapes the stored values and writes the given text as a header
        // comment.
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "written by tools/AndroidBuild.java"); }
    }

    // aapt v1 links against an APK: API 34's AndroidManifest.xml + resources.arsc from android-all (it misreads 35's).
    static Path frameworkApk(Path dir, Path work) throws IOException {
        Path apk = work.resolve("framework-res.apk"), arsc = dir.resolve("resources.arsc");
        // The cached APK is reused while it is not older than resources.arsc.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(arsc)) >= 0) return apk;
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
                byte[] b = Files.readAllBytes(dir.resolve(n));
                ZipEntry e = new ZipEntry(n);
                // STORED entries are written uncompressed. ZipOutputStream needs their size and
                // CRC before putNextEntry, which is why both are computed from the bytes first.
                e.setMethod(ZipEntry.STORED);
                e.setSize(b.length);
                CRC32 crc = new CRC32();
                crc.update(b);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(b);
                z.closeEntry();
            }
        }
        return apk;
    }

    /**
     * rs maps a package to a resource type, then to a field name, then to "<java type> <value>".
     * An empty map writes and compiles nothing. cp may be null.
     */
    static void compileR(Map<String, Map<String, TreeMap<String, String>>> rs, Path srcDir, Path out, Path cp) throws IOException {
        if (rs.isEmpty()) return;
        List<String> args = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "--release", "8", "-d", out.toString()));
        if (cp != null) args.addAll(List.of("-cp", cp.toString()));
        for (var e : rs.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (var s : t.getValue().entrySet()) {
                    String[] kv = s.getValue().split(" ", 2);
                    // The stored value is split at its first space into type and initializer. "int
                    // 0x7f0a0001" becomes "public static int foo = 0x7f0a0001;", and "int[] { 0x1,
                    // 0x2 }" becomes an array initializer.
                    sb.append("    public static ").append(kv[0]).append(' ').append(s.getKey()).append(" = ").append(kv[1]).append(";\n");
                }
                sb.append("  }\n");
            }
            Path f = srcDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n"));
            // Every source is written before a single javac run compiles them all with --release
            // 8.
            args.add(f.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) throw new IllegalStateException("a JDK (not a JRE) is needed to compile R classes");
        // The null streams send javac's messages to the console; a nonzero status means at least
        // one file failed.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed on generated R classes");
    }

    /**
     * The lazy match takes the first package attribute inside the opening manifest tag.
     * manifestPackage returns null when there is none.
     */
    static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
    static String manifestPackage(String xml) {
        Matcher m = PACKAGE.matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // The app's manifest plus the AARs' <activity> entries (e.g. ui-test-manifest's ComponentActivity, which
    // createComposeRule() starts; Robolectric only starts declared activities).
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * A namespace-aware parser is needed so getAttributeNS can read android:name. Only the first
     * application element of the app manifest receives the library activities.
     */
    static String mergeActivities(Path appManifest, List<Aar> aars) throws Exception {
        var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.Document app = dbf.newDocumentBuilder().parse(appManifest.toFile());
        String appPkg = app.getDocumentElement().getAttribute("package");
        Element application = (Element) app.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        var own = application.getElementsByTagName("activity");
        // The app's own activities are recorded by fully qualified name, so a library entry with
        // the same name is never added.
        for (int i = 0; i < own.getLength(); i++) seen.add(qualify(appPkg, ((Element) own.item(i)).getAttributeNS(ANDROID_NS, "name")));
        for (Aar aar : aars) {
            Path mf = aar.dir().resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            org.w3c.dom.Document lib = dbf.newDocumentBuilder().parse(mf.toFile());
            String pkg = lib.getDocumentElement().getAttribute("package");
            var acts = lib.getElementsByTagName("activity");
            for (int i = 0; i < acts.getLength(); i++) {
                Element a = (Element) app.importNode(acts.item(i), true);
                // Names are qualified with the library's package before they are written back,
                // because a relative name would otherwise resolve against the app's package once
                // moved. Among the AARs, the first one to declare a given name wins.
                String name = qualify(pkg, a.getAttributeNS(ANDROID_NS, "name"));
                a.setAttributeNS(ANDROID_NS, "android:name", name);
                if (seen.add(name)) application.appendChild(a);
            }
        }
        var out = new StringWriter();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(app), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    /**
     * For package "com.x", ".Main" and "Main" both become "com.x.Main", while "a.b.Main" stays
     * unchanged.
     */
    static String qualify(String pkg, String name) {
        return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
    }

    // AARs are built with aapt2, whose <id name="..."/> aapt v1 lacks: rewrite the unpacked copy.
    static final Pattern ID_TAG = Pattern.compile("<id(\\s+name=\"[^\"]+\")\\s*/>");
    /**
     * Only .xml files directly inside values* directories are scanned. For example, <id
     * name="foo"/> becomes <item type="id" name="foo"/>.
     */
    static void downgradeForAapt1(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String x = Files.readString(f), y = ID_TAG.matcher(x).replaceAll("<item type=\"id\"$1/>");
            // Files without a match are not rewritten.
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    // One <public> per int field of each nested class of R.java (aapt v1 honours type and entry ids, gaps included).
    static String publicXml(String src) {
        // Each nested class body is taken as the text from its opening brace to the next class
        // header, or to the end of the source for the last one.
        Matcher cls = Pattern.compile("static\\s+final\\s+class\\s+(\\w+)\\s*\\{").matcher(src);
        List<Integer> starts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        while (cls.find()) { starts.add(cls.end()); types.add(cls.group(1)); }
        // The pattern requires whitespace after "int", so int[] styleable fields never match and
        // produce no public entry.
        Pattern field = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- ids of R.java: java tools/AndroidBuild.java public-xml -->\n<resources>\n");
        for (int i = 0; i < starts.size(); i++) {
            Matcher f = field.matcher(src.substring(starts.get(i), i + 1 < starts.size() ? starts.get(i + 1) : src.length()));
            while (f.find()) sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", types.get(i), f.group(1), Long.decode(f.group(2))));
        }
        return sb.append("</resources>\n").toString();
    }

    /**
     * A missing or blank file gives an empty set. Entries are split on the platform path
     * separator, and the LinkedHashSet keeps the first-seen order while dropping duplicates.
     */
    static Set<Path> readPathList(Path f) throws IOException {
        Set<Path> out = new LinkedHashSet<>();
        String s = Files.exists(f) ? Files.readString(f).trim() : "";
        if (!s.isEmpty()) for (String p : s.split(Pattern.quote(File.pathSeparator))) out.add(Path.of(p.trim()));
        return out;
    }

    interface EntryFilter { boolean test(String name); }

    static int unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
        int n = 0;
        // Entry paths are resolved against the normalized destination. A name such as "../x" that
        // lands outside it aborts the whole unzip.
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!filter.test(e.getName())) continue;
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process pr;
        try {
            // Standard error is merged into standard output, so a single stream holds all of the
            // tool's messages.
            pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + cmd.get(0) + " (Debian: apt-get install aapt)", e);
        }
        // All output is read before waitFor; a process blocked on a full pipe would otherwise
        // never exit.
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) throw new IllegalStateException(cmd.get(0) + " failed:\n" + out);
        if (!out.isBlank()) System.out.println(out.strip());
    }
}
