// Build step run by exec-maven-plugin (see pom.xml), in place of the Android Gradle plugin:
// 1. merges each AAR's classes.jar and libs/*.jar into one class folder per scope (Maven puts no AAR on a class path);
// 2. packages the app's manifest, res/ and assets/ with the main AARs' res/ using Debian's aapt into target/resources.ap_;
// 3. writes each AAR's R class from its R.txt with the ids aapt gave (AARs ship no R classes).
// Arguments: project dir, output dir, framework-res.apk, main AAR path list, test AAR path list.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Unpacking runs only when the stamp is missing or differs from the current AAR lists, while
     * aapt and the R classes are redone on every run. The stamp is written last, so a run that
     * fails after clearing the output leaves no stamp and the next run unpacks again.
     */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]), out = Path.of(args[1]);
        String frameworkRes = args[2];
        List<Path> mainAars = paths(args[3]), testAars = paths(args[4]);
        Path stamp = out.resolve("stamp");
        // The key is the two raw list arguments joined by a newline, so any change in either list,
        // even only in the order of paths, counts as a change.
        String key = String.join("\n", args[3], args[4]);
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(key);
        if (fresh) {
            // Clearing the whole output first keeps classes and resources of an AAR dropped from
            // the lists out of the class folders and libs/.
            deleteTree(out);
            for (Path aar : mainAars) unpack(aar, out.resolve("main-classes"), out.resolve("libs").resolve(name(aar)), true);
            // Test AARs share the libs/ folder with main ones. An AAR that is in both lists
            // already had its res/, R.txt and manifest copied by the main loop, so only its
            // classes are copied again.
            for (Path aar : testAars) unpack(aar, out.resolve("test-classes"), out.resolve("libs").resolve(name(aar)), !mainAars.contains(aar));
        }
        aapt(project, out, frameworkRes, mainAars);
        writeLibraryR(out, testAars);
        Files.writeString(stamp, key);
    }

    /**
     * Splits on the platform's path separator and drops blank pieces, so an empty argument gives
     * an empty list.
     */
    static List<Path> paths(String list) {
        List<Path> result = new ArrayList<>();
        for (String p : list.split(File.pathSeparator)) if (!p.isBlank()) result.add(Path.of(p));
        return result;
    }

    /**
     * Only a trailing .aar is cut, so a/b/foo-1.0.aar gives foo-1.0, the folder name under libs/.
     */
    static String name(Path aar) {
        return aar.getFileName().toString().replaceAll("\\.aar$", "");
    }

    /**
     * Nested jars are read as streams straight from the outer zip, with no temporary files. A
     * class present in more than one jar or AAR ends up as the copy written last, because
     * REPLACE_EXISTING overwrites it.
     */
    static void unpack(Path aar, Path classes, Path lib, boolean withRes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || !(c.getName().endsWith(".class") || c.getName().endsWith(".kotlin_module"))) continue;
                            Path target = classes.resolve(c.getName());
                            Files.createDirectories(target.getParent());
                            // ZipInputStream ends each read at the end of the current entry, so
                            // the copy takes exactly one class file and the next getNextEntry
                            // starts cleanly.
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (withRes && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                    Path target = lib.resolve(n);
                    Files.createDirectories(target.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML files under res/values* folders are rewritten; every other resource
                    // is copied byte for byte.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(new String(data, StandardCharsets.UTF_8));
                    Files.write(target, data);
                }
            }
        }
    }

    // Debian's aapt is Android 10's aapt1: it wants <item type="id"> and knows no attribute newer than API 29.
    static byte[] fixValues(String xml) {
        // Only a self-closing <id name="x"/> matches and becomes <item type="id" name="x"/>; an
        // <id> element with a body is left unchanged.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Only the empty declaration of android:lStar is removed; any use of it elsewhere in the
        // file stays.
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a single aapt package call from the patched manifest, the framework APK as include,
     * the app's assets and res, then each main AAR's res as a further -S folder. The packaged
     * resources go to resources.ap_, and the R.java and R.txt symbols go to aapt-symbols, where
     * writeLibraryR reads them.
     */
    static void aapt(Path project, Path out, String frameworkRes, List<Path> mainAars) throws Exception {
        Path symbols = out.resolve("aapt-symbols");
        Files.createDirectories(symbols);
        // aapt1 knows no android:dataExtractionRules (API 31): it packages a copy without it, Robolectric reads the original.
        Path manifest = out.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(project.resolve("src/main/AndroidManifest.xml"))
                .replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", frameworkRes,
                "-A", project.resolve("src/main/assets").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path aar : mainAars) {
            Path res = out.resolve("libs").resolve(name(aar)).resolve("res");
            // An AAR without a res/ folder adds no -S argument.
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        // resources.ap_ lands in the parent of the output folder, outside the tree that deleteTree
        // clears.
        cmd.addAll(List.of("-F", out.getParent().resolve("resources.ap_").toString(),
                "-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        // aapt's messages go to this build's console. A non-zero exit throws before any R class or
        // the stamp is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Maps each "type name" pair in aapt's R.txt to the value aapt gave it, then walks each AAR's
     * own R.txt and emits one R class per manifest package. Lines are split into at most four
     * fields (kind, type, name, value), so an int[] value such as "{ 0x1, 0x2 }" stays whole in
     * the fourth field.
     */
    static void writeLibraryR(Path out, List<Path> aars) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("aapt-symbols/R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        // Entries that aapt did not assign get ids counting up from this start. Each id is used
        // once, across all packages.
        int next = 0x7ffe0000;
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path aar : aars) {
            Path lib = out.resolve("libs").resolve(name(aar));
            Path rtxt = lib.resolve("R.txt");
            // An AAR with a missing or empty R.txt, or whose manifest has no package attribute,
            // gets no R class.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = pkg.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            // AARs that declare the same package merge into one R class, and a name present in
            // both keeps the declaration read last.
            TreeMap<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String value = ids.get(f[1] + " " + f[2]);
                // The value is aapt's when aapt assigned one. Otherwise an int[] array, or an int
                // in the styleable type (an index), keeps the AAR's own text, and any other int
                // takes the next made-up id. For example, two unassigned ints in a row get
                // 0x7ffe0000 and then 0x7ffe0001.
                if (value == null) value = f[0].equals("int[]") ? f[3] : (f[1].equals("styleable") ? f[3] : String.format("0x%08x", next++));
                String decl = f[0].equals("int[]") ? "int[] " + f[2] + " = " + value : "int " + f[2] + " = " + value;
                // The sorted maps order types and names, so the same input always yields the same
                // source text.
                types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], decl);
            }
        }
        Path dir = out.resolve("r-java");
        for (var entry : byPackage.entrySet()) {
            StringBuilder src = new StringBuilder("package " + entry.getKey() + ";\n\npublic final class R {\n");
            for (var type : entry.getValue().entrySet()) {
                src.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String decl : type.getValue().values()) src.append("    public static ").append(decl).append(";\n");
                src.append("  }\n");
            }
            src.append("}\n");
            // Dots in the package become folders under r-java, so com.example.lib gives
            // r-java/com/example/lib/R.java.
            Path file = dir.resolve(entry.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.toString());
        }
    }

    /**
     * Reverse path order puts every child before its parent, so each folder is already empty when
     * it is deleted. A missing folder is left alone.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
