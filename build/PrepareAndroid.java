import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes
 * into target/classes, their res/ for aapt), rewrites what Debian's aapt v1 cannot read, runs aapt
 * once for the app and every package that needs an R class, and writes Robolectric's config.
 * Arguments: the project folder and the build folder.
 */
public class PrepareAndroid {
    /**
     * The platform resource package that aapt is given with -I, so that android: attributes and
     * resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.app.rtt.viewer";
    /**
     * These packages start in the set that goes to aapt's --extra-packages; packages of AARs whose
     * classes refer to their R class are added at run time.
     */
    static final String MODULE_PACKAGES = "com.lib.logger:com.lib.customtools:com.lorvito.updater:com.app.lgtregistration";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        // The file holds the AAR paths joined by the platform path separator; trimming drops
        // surrounding whitespace, which would otherwise break the stamp comparison below.
        String list = Files.readString(target.resolve("aar-classpath.txt")).trim();
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path stamp = aarRes.resolve("stamp.txt");
        Files.createDirectories(classes);
        // LinkedHashSet keeps the order of insertion and drops duplicates, so a package that is
        // already listed is not passed to aapt twice.
        Set<String> extraPackages = new LinkedHashSet<>(List.of(MODULE_PACKAGES.split(":")));
        List<Path> resDirs = new ArrayList<>();

        // Unpacking is skipped only when the stamp starts with exactly the current list plus a
        // newline and target/classes still holds androidx, so an emptied classes folder forces a
        // full unpack even when the stamp matches.
        boolean unpacked = Files.exists(stamp) && Files.readString(stamp).startsWith(list + "\n")
                && Files.exists(classes.resolve("androidx"));
        // Rewritten resource XML from all AARs, keyed by output path; it stays in memory until
        // mergeStyleables has seen every AAR.
        Map<Path, String> files = new LinkedHashMap<>();
        for (String aar : list.split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            // For example, /m2/foo.aar gives foo, the folder under aar-res that receives this
            // AAR's resources.
            String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = aarRes.resolve(name);
            // The folder is recorded before the skip check, since aapt needs it as a -S input on
            // every run.
            resDirs.add(resOut);
            if (unpacked) continue;
            String pkg = null;
            boolean usesR = false;
            Map<String, byte[]> res = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of(aar)))) {
                // Jars are buffered instead of unpacked on sight, because the manifest that gives
                // the package to scan for may come later in the archive.
                List<byte[]> jars = new ArrayList<>();
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    // On a ZipInputStream, readAllBytes reads only the current entry.
                    byte[] data = zip.readAllBytes();
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        // The package comes from a regex over the text manifest; if the manifest
                        // has no package attribute, pkg stays null and the AAR adds no extra
                        // package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        jars.add(data);
                    } else if (n.startsWith("res/") && !n.matches("res/[^/]*-v3\\d[^/]*/.*")) {
                        // Folders with a -v3x qualifier, such as values-v31, are excluded by the
                        // regex above; the key drops the leading res/ so it is relative to the
                        // AAR's output folder.
                        res.put(n.substring(4), data);
                    }
                }
                // For example, package a.b gives a/b/R$, the prefix of nested R class names such
                // as a/b/R$id as they appear inside class files.
                String rRef = pkg == null ? null : pkg.replace('.', '/') + "/R$";
                // Every jar is unpacked; the |= keeps usesR true once any jar refers to R.
                for (byte[] jar : jars) usesR |= unzipClasses(jar, classes, rRef);
            }
            // An AAR gets its own R class only when its package is known and its code actually
            // refers to that class.
            if (pkg != null && usesR) extraPackages.add(pkg);
            rewriteAar(res, resOut, files);
        }
        if (!unpacked) {
            // Merging waits until every AAR has been rewritten, so a duplicate in a later AAR can
            // be folded into the file of the first AAR that declared it.
            mergeStyleables(files);
            for (Map.Entry<Path, String> f : files.entrySet()) {
                Files.createDirectories(f.getKey().getParent());
                Files.writeString(f.getKey(), f.getValue());
            }
            Files.createDirectories(aarRes);
            // The second stamp line records the package set, so a skipped run can restore the
            // packages it found by scanning classes.
            Files.writeString(stamp, list + "\n" + String.join(":", extraPackages));
        } else {
            String[] lines = Files.readString(stamp).split("\n");
            // The set already holds the module packages, so the ones repeated in the stamp are
            // dropped as duplicates.
            extraPackages.addAll(List.of(lines[1].split(":")));
        }

        // Every @id/x that a layout names is declared once more, so aapt finds it whatever the order.
        Path idsDir = target.resolve("aapt-ids");
        // TreeSet sorts the names and removes repeats, so the same inputs give the same ids.xml.
        Set<String> ids = new TreeSet<>();
        List<Path> all = new ArrayList<>(resDirs);
        all.add(base.resolve("src/main/res"));
        // Matches both @id/x and @+id/x.
        Pattern idRef = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");
        for (Path dir : all) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                // The stream is adapted to an Iterable so that the IOException from
                // Files.readString can propagate out of the loop.
                for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                    Matcher m = idRef.matcher(Files.readString(p));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(idsDir.resolve("values"));
        // aapt reads values only from a folder named values inside a -S root, hence
        // aapt-ids/values/ids.xml.
        Files.writeString(idsDir.resolve("values/ids.xml"), idXml.append("</resources>\n").toString());

        Path rOut = target.resolve("generated-sources/aapt");
        // Old output is removed first, so a package that is no longer generated leaves no stale
        // R.java behind.
        deleteTree(rOut);
        Files.createDirectories(rOut);
        Files.createDirectories(target.resolve("aapt"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", rOut.toString(), "-F", target.resolve("aapt/resources.ap_").toString(),
                "--custom-package", APP_PACKAGE, "--extra-packages", String.join(":", extraPackages),
                "-S", base.resolve("src/main/res").toString()));
        // Only AAR folders that exist are passed; an AAR that had no resource files never got a
        // folder.
        for (Path d : resDirs) {
            if (Files.isDirectory(d)) {
                cmd.add("-S");
                cmd.add(d.toString());
            }
        }
        cmd.add("-S");
        cmd.add(idsDir.toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log, and a non-zero exit stops the build
        // step.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Drop the Javadoc (halves javac time) and give core's lStar index its android: name too.
        try (Stream<Path> s = Files.walk(rOut)) {
            for (Path r : (Iterable<Path>) s.filter(x -> x.toString().endsWith("R.java"))::iterator) {
                String src = Files.readString(r).replaceAll("(?s)/\\*\\*.*?\\*/", "");
                // rewriteAar strips android:lStar, so aapt emits no index with that name; the
                // alias reuses lStar's index. For example, ColorStateListItem_lStar = 3; gains
                // ColorStateListItem_android_lStar=3; after it, and a file that already has the
                // alias is left alone.
                if (!src.contains("ColorStateListItem_android_lStar")) {
                    src = src.replaceFirst("(public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);)",
                            "$1 public static final int ColorStateListItem_android_lStar=$2;");
                }
                Files.writeString(r, src);
            }
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test classpath to
        // find the manifest, the resource package and the R package.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("aapt/resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Unzips a jar's classes into the class folder; tells whether any class names rRef. */
    static boolean unzipClasses(byte[] jar, Path classes, String rRef) throws IOException {
        // Once a reference is found, later classes are no longer searched, but they are still
        // written.
        boolean found = false;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                // Jar metadata and module descriptors are skipped; every jar writes into the same
                // folder, where a later file with the same name overwrites an earlier one.
                if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
                byte[] data = zip.readAllBytes();
                if (rRef != null && !found && n.endsWith(".class")
                        && new String(data, StandardCharsets.ISO_8859_1).contains(rRef)) found = true;
                // Entry names become relative paths; for example, a/b/C.class lands at
                // classes/a/b/C.class.
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
        return found;
    }

    /** Rewrites one AAR's resources into the forms that aapt v1 accepts. */
    static void rewriteAar(Map<String, byte[]> res, Path out, Map<Path, String> files) throws IOException {
        // Macros are gathered from every values file before any file is rewritten, because a
        // reference can sit in a different file from its definition.
        Map<String, String> macros = new LinkedHashMap<>();
        // The trailing whitespace is part of the match, so removing a definition leaves no blank
        // line behind.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            if (!e.getKey().startsWith("values")) continue;
            Matcher m = macro.matcher(new String(e.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Map.Entry<String, byte[]> e : res.entrySet()) {
            Path file = out.resolve(e.getKey());
            // Non-XML files such as images are written at once; XML goes into the shared map and
            // is written after merging.
            if (!e.getKey().endsWith(".xml")) {
                Files.createDirectories(file.getParent());
                Files.write(file, e.getValue());
                continue;
            }
            String x = new String(e.getValue(), StandardCharsets.UTF_8);
            // The macro definitions themselves are removed from the output.
            x = macro.matcher(x).replaceAll("");
            for (Map.Entry<String, String> m : macros.entrySet()) {
                // Only a reference followed by a quote or a tag start is replaced, so a macro a
                // does not match inside @macro/ab.
                x = x.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"")
                        .replace("@macro/" + m.getKey() + "<", m.getValue() + "<");
            }
            // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
            // format="fraction" name="x">50%</item>; <id> elements become id items, format is
            // dropped from android: attrs, and android:lStar uses and declarations are removed.
            x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                    .replaceAll("\\s*<attr (format=\"[^\"]*\" )?name=\"android:lStar\"\\s*/>", "");
            // Repeated attrs inside one styleable are collapsed before the text is stored.
            files.put(file, dedupeStyleableAttrs(x));
        }
    }

    /**
     * Group 1 is the styleable name and group 2 its body; the lazy body stops at its own closing
     * tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable name=\"([^\"]+)\"\\s*>(.*?)</declare-styleable>");
    /**
     * Matches either a self-closing attr or one with a body up to </attr>, such as enum or flag
     * lists; group 1 is the first name= inside the tag.
     */
    static final Pattern ATTR = Pattern.compile("(?s)<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");

    /**
     * Rebuilds each declare-styleable from only the first attr of each name, in their original
     * order and re-indented; any other text inside the body, such as comments, is dropped.
     */
    static String dedupeStyleableAttrs(String x) {
        Matcher m = STYLEABLE.matcher(x);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new LinkedHashSet<>();
            StringBuilder body = new StringBuilder();
            Matcher a = ATTR.matcher(m.group(2));
            while (a.find()) {
                if (seen.add(a.group(1))) body.append("\n        ").append(a.group());
            }
            // quoteReplacement stops $ and \ in the attr text from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    "<declare-styleable name=\"" + m.group(1) + "\">" + body + "\n    </declare-styleable>"));
        }
        // Copies the text after the last styleable; a file without styleables comes back
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /** A styleable declared in two AARs is kept once, in the first, with the attrs of both. */
    static void mergeStyleables(Map<Path, String> files) {
        // Maps each styleable name to the file that keeps it, in the map's insertion order, so the
        // earliest AAR wins.
        Map<String, Path> first = new LinkedHashMap<>();
        // Loops over a copy of the keys while entries of files are replaced below.
        for (Path p : new ArrayList<>(files.keySet())) {
            // Only resource folders whose name starts with values are searched for styleables.
            if (!p.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = STYLEABLE.matcher(files.get(p));
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                Path owner = first.putIfAbsent(m.group(1), p);
                // A second declaration in the file that already owns the name is kept as it is and
                // not merged.
                if (owner == null || owner.equals(p)) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                    continue;
                }
                String ownerText = files.get(owner);
                // Searches the owner's current text, which earlier merges may already have
                // changed; o.end(1) is the end of the body, so added attrs land just before the
                // closing tag.
                Matcher o = Pattern.compile("(?s)<declare-styleable name=\"" + Pattern.quote(m.group(1)) + "\"\\s*>(.*?)</declare-styleable>").matcher(ownerText);
                if (o.find()) {
                    Set<String> have = new LinkedHashSet<>();
                    Matcher a = ATTR.matcher(o.group(1));
                    while (a.find()) have.add(a.group(1));
                    StringBuilder add = new StringBuilder();
                    a = ATTR.matcher(m.group(2));
                    while (a.find()) if (have.add(a.group(1))) add.append("\n        ").append(a.group());
                    files.put(owner, ownerText.substring(0, o.end(1)) + add + ownerText.substring(o.end(1)));
                }
                // This file's copy is removed, whether or not the owner's copy was found.
                m.appendReplacement(sb, "");
            }
            m.appendTail(sb);
            files.put(p, sb.toString());
        }
    }

    /**
     * Missing paths are ignored.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path x : (Iterable<Path>) s.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }
}
