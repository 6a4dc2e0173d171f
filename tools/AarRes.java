import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Links the app's resources with the resources of its AARs using Debian's aapt (v1), and writes
 * R classes: the app's (by aapt) and one per AAR package holding only the symbols of its R.txt
 * (as the Android Gradle plugin does), with the ids of the merged table.
 *
 * Run with the JDK's single-file launcher (java AarRes.java ...), from exec-maven-plugin.
 * Arguments (all required but --assets):
 *   --aapt aapt                   the aapt binary
 *   --framework DIR               holds AndroidManifest.xml and resources.arsc of an android-all jar
 *   --manifest FILE --res DIR [--assets DIR]
 *   [--extra-packages P1:P2]      further packages that get an R of the app's resources
 *   --aars DIR                    the *.aar files (their AndroidManifest.xml, R.txt and res/ are
 *                                 expanded into WORK/aar/NAME/)
 *   --gen DIR                     R.java output (a source root)
 *   --out FILE                    the resources .ap_ to write
 *   --work DIR                    scratch folder (R.txt, framework apk)
 */
public class AarRes {
    static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i], a[i + 1]);
        Path work = Paths.get(o.get("--work"));
        Path gen = Paths.get(o.get("--gen"));
        Path out = Paths.get(o.get("--out"));
        Files.createDirectories(work);
        Files.createDirectories(gen);
        Files.createDirectories(out.getParent());

        // 1. a framework "apk" aapt can read: the manifest and resource table of android-all
        Path fw = work.resolve("android-framework.apk");
        Path fwDir = Paths.get(o.get("--framework"));
        if (!Files.exists(fw)) {
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(fw))) {
                for (String n : new String[] {"AndroidManifest.xml", "resources.arsc"}) {
                    z.putNextEntry(new ZipEntry(n));
                    Files.copy(fwDir.resolve(n), z);
                    z.closeEntry();
                }
            }
        }

        // 2. the AARs: package name, res dir, R.txt
        List<Path> aarFiles;
        try (Stream<Path> s = Files.list(Paths.get(o.get("--aars")))) {
            aarFiles = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> aars = new ArrayList<>();
        deleteTree(work.resolve("aar"));
        for (Path f : aarFiles) aars.add(expand(f, work.resolve("aar")));
        sanitize(aars);
        List<String> cmd = new ArrayList<>(List.of(o.get("--aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", o.get("--manifest"), "-I", fw.toString(),
                "-J", gen.toString(), "-F", out.toString(), "--output-text-symbols", work.toString(),
                "-S", o.get("--res")));
        if (o.containsKey("--extra-packages")) cmd.addAll(List.of("--extra-packages", o.get("--extra-packages")));
        if (o.containsKey("--assets") && Files.isDirectory(Paths.get(o.get("--assets"))))
            cmd.addAll(List.of("-A", o.get("--assets")));
        Map<String, List<Path>> rtxtByPkg = new TreeMap<>();
        for (Path aar : aars) {
            Path mf = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Matcher m = PKG.matcher(Files.readString(mf));
            if (!m.find()) continue;
            Path res = aar.resolve("res");
            boolean hasRes = Files.isDirectory(res) && listNonEmpty(res);
            if (hasRes) cmd.addAll(List.of("-S", res.toString()));
            Path rtxt = aar.resolve("R.txt");
            if (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0))
                rtxtByPkg.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rtxt);
        }

        // 3. aapt
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (!log.isBlank()) System.out.print(log);
        if (rc != 0) {
            System.err.println("aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt"));
            System.exit(rc);
        }

        // 4. the merged symbol table
        Map<String, String> merged = new HashMap<>(); // "type name" -> "int[] styleable X { ... }" line
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], line);
        }
        String appPkg = null;
        Matcher am = PKG.matcher(Files.readString(Paths.get(o.get("--manifest"))));
        if (am.find()) appPkg = am.group(1);

        // 5. one R per library package, with that library's symbols and the merged ids
        int missing = 0;
        for (Map.Entry<String, List<Path>> e : rtxtByPkg.entrySet()) {
            String pkg = e.getKey();
            if (pkg.equals(appPkg)) continue;
            TreeMap<String, TreeMap<String, String>> types = new TreeMap<>();
            for (Path rtxt : e.getValue()) {
                List<String> lines = Files.exists(rtxt) ? Files.readAllLines(rtxt) : List.copyOf(merged.values());
                for (String line : lines) {
                    String[] f = line.split(" ", 4);
                    if (f.length < 4) continue;
                    String m = merged.get(f[1] + " " + f[2]);
                    if (m == null) { missing++; continue; }
                    types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], m);
                }
            }
            StringBuilder sb = new StringBuilder("/* generated by AarRes from the R.txt of the AAR(s) of this package */\n");
            sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, TreeMap<String, String>> t : types.entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
                for (String line : t.getValue().values()) {
                    String[] f = line.split(" ", 4);
                    String value = f[3].trim();
                    if (f[0].equals("int[]")) value = value.replace("{ ", "{").replace(" }", "}");
                    sb.append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        }
        System.out.println("AarRes: linked " + aars.size() + " AARs, wrote R for " + rtxtByPkg.size() + " library packages"
                + (missing > 0 ? " (" + missing + " library symbols not in the merged table, skipped)" : ""));
    }

    static Path expand(Path aar, Path base) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = base.resolve(name);
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || !(n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/"))) continue;
                Path t = dir.resolve(n).normalize();
                if (!t.startsWith(dir)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createDirectories(dir);
        return dir;
    }

    /**
     * AAR resources are written for aapt2; make them acceptable to aapt (v1):
     * <id name=".."/> becomes <item type="id" name=".."/>; <macro>s are inlined where they are
     * referenced (@macro/NAME) and removed; attributes listed twice in one declare-styleable
     * are listed once, android: ones there without a format; @id/ in layouts etc. becomes @+id/;
     * a dimen given as a fraction (30%) becomes an item with format="fraction", one given as a plain
     * number an item with format="float".
     */
    static void sanitize(List<Path> aars) throws IOException {
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
        Pattern styleable = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
        Pattern attr = Pattern.compile("\\s*<attr\\b[^>]*?\\sname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls = new ArrayList<>();
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> s = Files.walk(res)) {
                s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add);
            }
        }
        for (Path f : xmls) {
            if (!f.getParent().getFileName().toString().startsWith("values")) {
                // aapt2 accepts @id/X before X is declared with @+id/X; aapt (v1) does not
                String t = Files.readString(f);
                String u = t.replaceAll("=\"@id/", "=\"@+id/");
                if (!u.equals(t)) Files.writeString(f, u);
                continue;
            }
            String t = Files.readString(f), o = t;
            t = t.replaceAll("<id(\\s+name=\"[^\"]*\"\\s*)/>", "<item type=\"id\"$1/>")
                 .replaceAll("<id(\\s+name=\"[^\"]*\"\\s*)>\\s*</id>", "<item type=\"id\"$1/>")
                 // aapt v1 takes a fraction in a dimen only as an <item> with format="fraction"
                 .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
                         "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
                 // and a plain number only as an <item> with format="float"
                 .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+)\\s*</dimen>",
                         "<item name=\"$1\" type=\"dimen\" format=\"float\">$2</item>");
            Matcher m = macro.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            t = macro.matcher(t).replaceAll("");
            StringBuilder sb = new StringBuilder();
            Matcher sm = styleable.matcher(t);
            while (sm.find()) {
                Set<String> seen = new HashSet<>();
                StringBuilder body = new StringBuilder();
                Matcher am = attr.matcher(sm.group(2));
                int last = 0;
                while (am.find()) {
                    body.append(sm.group(2), last, am.start());
                    // a framework attribute is only referenced here: aapt v1 rejects a format on it
                    if (seen.add(am.group(1))) body.append(am.group(1).startsWith("android:")
                            ? am.group().replaceFirst("\\s+format=\"[^\"]*\"", "") : am.group());
                    last = am.end();
                }
                body.append(sm.group(2).substring(last));
                sm.appendReplacement(sb, Matcher.quoteReplacement(sm.group(1) + body + sm.group(3)));
            }
            sm.appendTail(sb);
            t = sb.toString();
            if (!t.equals(o)) Files.writeString(f, t);
        }
        if (macros.isEmpty()) return;
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmls) {
            String t = Files.readString(f), o = t;
            for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
                Matcher m = ref.matcher(t);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                }
                m.appendTail(sb);
                t = sb.toString();
            }
            if (!t.equals(o)) Files.writeString(f, t);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static boolean listNonEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }
}
