// Build helper, run by exec-maven-plugin in Java's source-file mode (JDK only).
// Puts the classes of each AAR on the class path, rewrites AAR resources for aapt v1,
// runs Debian's aapt to make the app's R, the resource apk and the library R classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Works in two stages from main: classes are pulled out of every listed AAR each run, and the
 * resource stage follows only when an aapt option is given.
 */
public class AarLink {
    /**
     * Option values keyed by the argument name minus its first two characters, so "--aar-list x"
     * is stored as aar-list → x; a repeated option keeps its last value.
     */
    static Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Arguments are taken in pairs, and a trailing unpaired argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].substring(2), args[i + 1]);
        Path list = Paths.get(opts.get("aar-list"));
        List<Path> aars = new ArrayList<>();
        if (Files.exists(list)) {
            // The list file holds AAR paths joined by the platform path separator (':' on Unix,
            // ';' on Windows); a missing file means no AARs, and blank pieces are skipped.
            for (String p : Files.readString(list).trim().split(File.pathSeparator)) if (!p.isBlank()) aars.add(Paths.get(p));
        }
        Path classes = Paths.get(opts.get("classes"));
        Files.createDirectories(classes);
        // Every AAR writes into the same directory in list order, so a later AAR's class file
        // replaces an earlier one at the same path.
        for (Path aar : aars) extractClasses(aar, classes);
        // Without aapt only the class path is prepared; the stage below also reads the work,
        // local-repo, assets, res, manifest, framework-res, gen and apk options.
        if (!opts.containsKey("aapt")) return;

        Path work = Paths.get(opts.get("work"));
        Path repo = Paths.get(opts.get("local-repo"));
        List<Path> resDirs = new ArrayList<>();
        List<Path> libs = new ArrayList<>();
        Path merged = work.resolve("merged-assets");
        // Merged assets are rebuilt from empty on each run, so files from an AAR no longer listed
        // do not stay behind.
        deleteTree(merged);
        Files.createDirectories(merged);
        Path appAssets = Paths.get(opts.get("assets"));
        // App assets go in first and copyTree never overwrites here, so on a name clash the app's
        // file wins, and among AARs the earliest in the list wins.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, merged, false);
        for (Path aar : aars) {
            // Each AAR unpacks under work at its path relative to the local repository, e.g.
            // repo/g/a/1.0/a-1.0.aar goes to work/g/a/1.0.
            Path rel = repo.relativize(aar.getParent());
            Path dir = work.resolve(rel);
            deleteTree(dir);
            Files.createDirectories(dir);
            unpackAar(aar, dir);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) copyTree(dir.resolve("assets"), merged, false);
            // Only libraries with a non-empty R.txt get an R class later; an empty or absent R.txt
            // gives no symbols to map.
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) libs.add(dir);
        }
        Path gen = Paths.get(opts.get("gen"));
        // Cleared so R classes of libraries dropped from the list do not remain.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m makes aapt create package directories under -J, -f overwrites existing output, and
        // --auto-add-overlay lets later -S directories add resources absent from earlier ones.
        List<String> cmd = new ArrayList<>(List.of(opts.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", opts.get("manifest"), "-I", opts.get("framework-res")));
        Path appRes = Paths.get(opts.get("res"));
        // The app's res is the first -S, so its resources take precedence in aapt v1's
        // left-to-right search; AAR res directories follow in list order.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // --output-text-symbols makes aapt write the linked R.txt into work, which is read back
        // below.
        cmd.addAll(List.of("-A", merged.toString(), "-J", gen.toString(), "-F", opts.get("apk"),
                "--output-text-symbols", work.toString()));
        // The exact command line is saved in work as a record of what was run.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // inheritIO sends aapt's output to the build console; a non-zero exit stops the build with
        // the command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Map<String, String> values = new HashMap<>();
        Map<String, String> styleables = new HashMap<>();
        // values maps type/name to the linked id and styleables maps it to the int[] initializer,
        // so each library R carries the numbers of the linked apk rather than those in its own
        // R.txt.
        readRtxt(work.resolve("R.txt"), values, styleables);
        String appPackage = manifestPackage(Paths.get(opts.get("manifest")));
        // The app package starts as done, so no library R.java is written over the one aapt made;
        // a package shared by several libraries is written once, by its first library.
        Set<String> done = new HashSet<>(Set.of(appPackage));
        for (Path lib : libs) {
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            if (pkg == null || !done.add(pkg)) continue;
            writeLibraryR(pkg, lib.resolve("R.txt"), values, styleables, gen);
        }
    }

    static void extractClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = in.getNextEntry()) != null) {
                            String cn = c.getName();
                            if (c.isDirectory()) continue;
                            if (cn.startsWith("META-INF/") && !cn.endsWith(".kotlin_module")) continue;
                            Path target = out.resolve(cn);
                            Files.createDirectories(target.getParent());
                            // Files.copy reads only the current inner entry; REPLACE_EXISTING lets
                            // reruns and clashing jars overwrite.
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the manifest, R.txt, res/ and assets/ entries; XML under res/ passes through
     * rewrite before it is written, other files are written as they are.
     */
    static void unpackAar(Path aar, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (!(n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/") || n.startsWith("assets/"))) continue;
                Path target = dir.resolve(n);
                Files.createDirectories(target.getParent());
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (n.startsWith("res/") && n.endsWith(".xml")) data = rewrite(n, data);
                Files.write(target, data);
            }
        }
    }

    /**
     * Captures one declare-styleable element as open tag, body and close tag; DOTALL lets the lazy
     * body span lines and stop at the first closing tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Matches an attr tag named in the android namespace, e.g. <attr name="android:textColor"
     * format="color"/>.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");

    /** The three rewrites aapt v1 needs for resources written for aapt2. */
    static byte[] rewrite(String name, byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // The prefix also matches qualified folders such as res/values-v21.
        if (name.startsWith("res/values")) {
            // Keeps everything from name= on, so <id name="a"/> becomes <item type="id"
            // name="a"/>.
            s = s.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
            Matcher m = STYLEABLE.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Only android: attrs inside this styleable body change: <attr
                // name="android:gravity" format="integer"/> becomes <attr
                // name="android:gravity"/>, while the library's own attrs keep their format.
                Matcher a = ANDROID_ATTR.matcher(m.group(2));
                StringBuilder body = new StringBuilder();
                while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                a.appendTail(body);
                // quoteReplacement keeps any $ or backslash in the XML literal instead of reading
                // it as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
            }
            // appendTail copies the text after the last styleable; without it that text would be
            // lost.
            m.appendTail(sb);
            s = sb.toString();
        } else {
            // In layouts and other non-values XML each "@id/ reference becomes "@+id/, so the id
            // is created if no values file declares it.
            s = s.replace("\"@id/", "\"@+id/");
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each line is "kind type name value", e.g. "int string app_name 0x7f0c0001" gives key
     * string/app_name; limit 4 keeps an int[] initializer such as "{ 0x7f04001a, 0x7f04001b }"
     * whole, shorter lines are skipped and a repeated key keeps its last value.
     */
    static void readRtxt(Path rtxt, Map<String, String> values, Map<String, String> styleables) throws IOException {
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String key = f[1] + "/" + f[2];
            if (f[0].equals("int[]")) styleables.put(key, f[3]); else values.put(key, f[3]);
        }
    }

    /**
     * Takes the symbol list from the library's R.txt and each value from the linked maps; inner
     * classes are sorted by type through the TreeMap while fields keep R.txt order.
     */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> values, Map<String, String> styleables, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        List<String> skipped = new ArrayList<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String key = f[1] + "/" + f[2];
            // A styleable array and its index fields share the type but not the name, e.g.
            // styleable/Button (int[]) and styleable/Button_android_text (int).
            String value = f[0].equals("int[]") ? styleables.get(key) : values.get(key);
            if (value == null) { skipped.add(key); continue; }
            // Each symbol becomes a field such as "public static final int app_name = 0x7f0c0001;"
            // in the class for its type.
            types.computeIfAbsent(f[1], t -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        // Package a.b.c is written to gen/a/b/c/R.java, the same layout aapt's -m uses for the app
        // R.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.toString());
        // Missing symbols are only reported as a count; the build goes on.
        if (!skipped.isEmpty()) System.out.println("AarLink: " + pkg + " R skips " + skipped.size() + " symbols the linked set lacks");
    }

    /**
     * Finds the first package="..." attribute by regex, without XML parsing; null when the file is
     * absent or has no such attribute.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Files.walk visits a directory before its contents, so target directories exist before files
     * are copied into them; with overwrite false an existing target file is left as it is.
     */
    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (overwrite || !Files.exists(t)) Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * A missing directory is a no-op; the reversed walk deletes children before their parent,
     * since Files.delete fails on a non-empty directory.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            List<Path> all = new ArrayList<>();
            walk.forEach(all::add);
            Collections.reverse(all);
            for (Path p : all) Files.delete(p);
        }
    }
}
