import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes AAR dependencies usable in a plain Maven build. Run by exec-maven-plugin as a
 * single-file Java program (java AarTool.java --key value ...), after maven-dependency-plugin
 * copied the AARs into a folder.
 *
 * 1. unpacks each AAR into work/NAME/
 * 2. puts the classes of classes.jar and libs/*.jar into the class output folder
 *    (target/classes, or target/test-classes for test-scoped AARs), where kotlinc, javac and
 *    surefire all see them
 * 3. rewrites the AAR values files that Debian's aapt (Android 10) cannot read, in ways that
 *    keep their meaning: id tags become item tags, android: attributes in a declare-styleable
 *    lose their format, percent dimens become fraction items, and every "@+id/x" of the AARs
 *    is declared up front (aapt 1 does not allow forward references inside a layout)
 * 4. runs aapt package: R.java for the app package (and --extra-app-packages, with the same
 *    content), R.txt, and a resource apk (with the app's and the AARs' assets, and the files that
 *    --asset-files name=path,... packs under their asset names, a folder with all it holds) for
 *    Robolectric
 * 5. writes an R class for each AAR package, holding the symbols of that AAR's R.txt with the
 *    ids aapt gave them (what the Android Gradle plugin does; --r-mode aapt instead lets aapt
 *    write full R classes for every AAR package: the same ids, ~30x more source to compile)
 */
public final class AarTool {
    private static final Pattern PACKAGE = Pattern.compile("\\spackage\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern PLUS_ID = Pattern.compile("\"@\\+id/([A-Za-z0-9_.]+)\"");
    private static final java.util.Set<Path> SERVICES = new java.util.HashSet<>(); // service files written this run

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (o.containsKey("sources-out")) {
            copySources(Paths.get(o.get("sources")), Paths.get(o.get("excluded")), Paths.get(o.get("sources-out")));
        }
        Path work = Paths.get(o.get("work"));
        deleteTree(work);
        Files.createDirectories(work);

        List<Path> main = unpackAll(Paths.get(o.get("aars")), work.resolve("main"));
        copyClasses(main, Paths.get(o.get("classes")));
        if (o.containsKey("test-aars")) {
            List<Path> test = unpackAll(Paths.get(o.get("test-aars")), work.resolve("test"));
            copyClasses(test, Paths.get(o.get("test-classes")));
        }
        if (Boolean.parseBoolean(o.getOrDefault("drop-above-v29", "false"))) {
            dropNewerQualifiers(main);
        }
        int fixed = 0;
        TreeSet<String> ids = new TreeSet<>();
        TreeSet<String> packages = new TreeSet<>();
        List<String> resArgs = new ArrayList<>();
        Path assets = work.resolve("assets");
        Files.createDirectories(assets);
        Path appAssets = Paths.get(o.get("assets"));
        if (Files.isDirectory(appAssets)) {
            copyTree(appAssets, assets);
        }
        for (String file : o.getOrDefault("asset-files", "").split(",")) {
            if (!file.isBlank()) {
                String[] nameAndPath = file.split("=", 2);
                Path from = Paths.get(nameAndPath[1]);
                if (Files.isDirectory(from)) {
                    copyTree(from, assets.resolve(nameAndPath[0]));
                    continue;
                }
                Files.createDirectories(assets.resolve(nameAndPath[0]).toAbsolutePath().getParent());
                Files.copy(from, assets.resolve(nameAndPath[0]), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (Path aar : main) {
            Path res = aar.resolve("res");
            if (Files.isDirectory(res)) {
                fixed += fixValues(res);
                collectIds(res, ids);
                resArgs.add("-S");
                resArgs.add(res.toString());
            }
            Path manifest = aar.resolve("AndroidManifest.xml");
            if (Files.isRegularFile(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
            Path aarAssets = aar.resolve("assets");
            if (Files.isDirectory(aarAssets)) {
                copyTree(aarAssets, assets);
            }
        }
        Path idRes = work.resolve("ids/res");
        Files.createDirectories(idRes.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) {
            sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        Files.writeString(idRes.resolve("values/aar_ids.xml"), sb.append("</resources>\n").toString());
        resArgs.add("-S");
        resArgs.add(idRes.toString());

        Path gen = Paths.get(o.get("gen"));
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = Paths.get(o.get("apk"));
        Files.createDirectories(apk.toAbsolutePath().getParent());
        boolean aaptR = "aapt".equals(o.getOrDefault("r-mode", "txt"));
        Path symbols = work.resolve("symbols");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-J", gen.toString(), "-M", o.get("manifest")));
        if (Files.isDirectory(Paths.get(o.get("res")))) {
            cmd.add("-S"); // the app's own res first: it wins over the AARs'
            cmd.add(o.get("res"));
        }
        cmd.addAll(resArgs);
        TreeSet<String> extra = new TreeSet<>();
        if (o.containsKey("extra-app-packages") && !o.get("extra-app-packages").isBlank()) {
            extra.addAll(List.of(o.get("extra-app-packages").split("[:,]")));
        }
        if (aaptR) {
            extra.addAll(packages);
        }
        if (!extra.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        cmd.add("--output-text-symbols");
        cmd.add(symbols.toString());
        cmd.addAll(List.of("-A", assets.toString(), "-I", o.get("framework"), "-F", apk.toString()));
        System.out.printf("[aar] %d AARs, %d values files rewritten, %d ids declared, %d extra packages%n",
                main.size(), fixed, ids.size(), packages.size());
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("[aar] aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
            System.exit(rc);
        }
        if (!aaptR) {
            writeLibraryRClasses(main, symbols.resolve("R.txt"), gen, extra);
        }
    }

    /**
     * Copies the source tree into out, less the files the exclude list names: one path a line,
     * relative to the source tree, then optional whitespace and a reason; # starts a comment line.
     */
    private static void copySources(Path src, Path excludedList, Path out) throws IOException {
        TreeSet<String> excluded = new TreeSet<>();
        if (Files.isRegularFile(excludedList)) {
            for (String line : Files.readAllLines(excludedList)) {
                String t = line.strip();
                if (!t.isEmpty() && !t.startsWith("#")) {
                    excluded.add(t.split("\\s+", 2)[0]);
                }
            }
        }
        deleteTree(out);
        int copied = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                String rel = src.relativize(p).toString().replace('\\', '/');
                if (excluded.remove(rel)) {
                    continue;
                }
                Path t = out.resolve(rel);
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }
        if (!excluded.isEmpty()) {
            throw new IOException("excluded files that don't exist: " + excluded);
        }
        System.out.printf("[aar] %d source files copied, the rest excluded%n", copied);
    }

    /** R.java per AAR package from the AAR's R.txt names and the ids in the app's R.txt. */
    private static void writeLibraryRClasses(List<Path> aars, Path appRtxt, Path gen, TreeSet<String> skip)
            throws IOException {
        Map<String, String> values = new LinkedHashMap<>(); // "type name" -> "javaType value"
        for (String line : Files.readAllLines(appRtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
            }
        }
        Map<String, TreeSet<String>> perPackage = new LinkedHashMap<>(); // package -> "type name"
        for (Path aar : aars) {
            Path manifest = aar.resolve("AndroidManifest.xml");
            Path rtxt = aar.resolve("R.txt");
            if (!Files.isRegularFile(manifest) || !Files.isRegularFile(rtxt)) {
                continue;
            }
            Matcher m = PACKAGE.matcher(Files.readString(manifest));
            if (!m.find() || skip.contains(m.group(1))) {
                continue;
            }
            TreeSet<String> names = perPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length == 4) {
                    names.add(f[1] + " " + f[2]);
                }
            }
        }
        int missing = 0;
        for (Map.Entry<String, TreeSet<String>> e : perPackage.entrySet()) {
            Map<String, StringBuilder> byType = new java.util.TreeMap<>();
            for (String key : e.getValue()) {
                String v = values.get(key);
                if (v == null) {
                    missing++;
                    continue;
                }
                String[] tn = key.split(" ");
                String[] jv = v.split(" ", 2);
                byType.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static ").append(jv[0]).append(' ').append(tn[1]).append(" = ")
                        .append(jv[1]).append(";\n");
            }
            StringBuilder java = new StringBuilder("/* generated by AarTool from R.txt */\npackage ")
                    .append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n  private ")
                        .append(t.getKey()).append("() {}\n").append(t.getValue()).append("  }\n");
            }
            java.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java.toString());
        }
        System.out.printf("[aar] R classes for %d AAR packages (%d R.txt names without a resource)%n",
                perPackage.size(), missing);
    }

    /** Unpacks every *.aar of dir (sorted) into out/NAME; returns the unpacked folders. */
    private static List<Path> unpackAll(Path dir, Path out) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return result;
        }
        List<Path> aars;
        try (Stream<Path> s = Files.list(dir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path target = out.resolve(name);
            unzip(aar, target, null);
            result.add(target);
        }
        return result;
    }

    private static void copyClasses(List<Path> aars, Path classes) throws IOException {
        Files.createDirectories(classes);
        for (Path aar : aars) {
            List<Path> jars = new ArrayList<>();
            if (Files.isRegularFile(aar.resolve("classes.jar"))) {
                jars.add(aar.resolve("classes.jar"));
            }
            if (Files.isDirectory(aar.resolve("libs"))) {
                try (Stream<Path> s = Files.list(aar.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // keep META-INF/*.kotlin_module (kotlinc finds top-level functions through them) and
                // META-INF/services; drop manifests, signatures, versions/, module-info
                unzip(jar, classes, n -> !n.endsWith("module-info.class") && (!n.startsWith("META-INF/")
                        || n.endsWith(".kotlin_module") || n.startsWith("META-INF/services/")));
            }
        }
    }

    private static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || (keep != null && !keep.test(n))) {
                    continue;
                }
                Path t = out.resolve(n).normalize();
                if (!t.startsWith(out)) {
                    throw new IOException("bad entry " + n + " in " + zip);
                }
                Files.createDirectories(t.getParent());
                if (n.startsWith("META-INF/services/") && !SERVICES.add(t)) {
                    Files.write(t, new byte[] {'\n'}, StandardOpenOption.APPEND);
                    Files.write(t, in.readAllBytes(), StandardOpenOption.APPEND);
                    continue;
                }
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites what aapt 1 can't parse in the values*.xml files; returns how many files changed. */
    private static int fixValues(Path res) throws IOException {
        int n = 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String t = Files.readString(f, StandardCharsets.UTF_8);
            String u = t
                    .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                    .replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"")
                    .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            if (!u.equals(t)) {
                Files.writeString(f, u, StandardCharsets.UTF_8);
                n++;
            }
        }
        return n;
    }

    private static void collectIds(Path res, TreeSet<String> ids) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                Matcher m = PLUS_ID.matcher(Files.readString(f, StandardCharsets.ISO_8859_1));
                while (m.find()) {
                    ids.add(m.group(1));
                }
            }
        }
    }

    /** Lossy, off by default: deletes res folders qualified -v30 and higher. */
    private static void dropNewerQualifiers(List<Path> aars) throws IOException {
        Pattern v = Pattern.compile("-v(\\d+)$");
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (!Files.isDirectory(res)) {
                continue;
            }
            try (Stream<Path> s = Files.list(res)) {
                for (Path q : s.toList()) {
                    Matcher m = v.matcher(q.getFileName().toString());
                    if (m.find() && Integer.parseInt(m.group(1)) > 29) {
                        deleteTree(q);
                    }
                }
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                Path t = to.resolve(from.relativize(p).toString());
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(x);
            }
        }
    }

    private AarTool() {}
}
