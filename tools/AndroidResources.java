// Build step run by the pom (generate-sources) as a single-file Java program (JDK only).
// Environment: BASEDIR (project root), TARGET (build directory); ANDROID_RESOURCES_VERBOSE=true prints the aapt call.
// 1. Copies the sources that the build compiles (src/main/java, stubs/src/main/{java,kotlin}) to
//    target/generated-sources/app, leaving out the files listed in build-excludes.txt.
// 2. Unpacks the AARs listed by dependency:build-classpath (target/aar/main-aars.txt, test-aars.txt): manifest,
//    res/, assets/, R.txt to target/aar/main/NNN-name/, classes.jar and libs/*.jar into target/classes
//    (test AARs: target/test-classes); rewrites the aapt2-only syntax aapt v1 rejects.
// 3. Links src/main/res with the AARs' res/ in one aapt run (R for the app and com.talbenex.paymentmodule,
//    target/aapt/resources.ap_), then writes R.java for each AAR package from its R.txt with the final ids.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
    /**
     * Absolute path of the framework resource table that aapt receives with -I, so that android:
     * references resolve; main stops before any work if this file or /usr/bin/aapt is absent.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Namespace URI of inline aapt:attr elements; inline finds them by this exact URI, not by
     * their prefix.
     */
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    /**
     * Android namespace, declared on the root of each split-out file so that its android:
     * attributes keep their meaning there.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Absolute project root and build directory, set once at the start of main from BASEDIR and
     * TARGET and read by every step after.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(System.getenv("BASEDIR")).toAbsolutePath();
        target = Paths.get(System.getenv("TARGET")).toAbsolutePath();
        if (!Files.exists(Paths.get("/usr/bin/aapt")) || !Files.exists(Paths.get(FRAMEWORK))) {
            System.err.println("ERROR: 'aapt' or " + FRAMEWORK + " is missing. Install them once (as root): "
                    + "apt-get update && apt-get install -y aapt android-framework-res");
            System.exit(1);
        }
        // Main AARs are unpacked before link because link reads their res/, R.txt and manifests
        // from the directories that unpack returns; test AARs only add classes and are never
        // linked.
        copySources();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<Path> mainAars = unpack(readList(target.resolve("aar/main-aars.txt")), target.resolve("aar/main"), classes);
        unpack(readList(target.resolve("aar/test-aars.txt")), target.resolve("aar/test"), testClasses);
        link(mainAars);
    }

    static void copySources() throws IOException {
        Path out = target.resolve("generated-sources/app");
        // The output tree is wiped first, so a source deleted or newly excluded since the last
        // build does not linger there.
        deleteTree(out);
        Set<String> excluded = new HashSet<>();
        Path list = base.resolve("build-excludes.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                // Everything from # onward is dropped; an entry must equal the path relative to
                // the project root as base.relativize prints it, e.g. src/main/java/a/B.java.
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) excluded.add(line);
            }
        }
        for (String root : new String[]{"src/main/java", "stubs/src/main/java", "stubs/src/main/kotlin"}) {
            Path dir = base.resolve(root);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String rel = base.relativize(f).toString();
                    if (excluded.contains(rel)) continue;
                    // Only the path below its root is kept, so the three roots merge into one
                    // tree; a file at the same relative path in a later root overwrites the
                    // earlier copy.
                    Path dest = out.resolve(dir.relativize(f).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.exists(file)) return result;
        // The file holds one classpath-style line; splitting on the platform path separator gives
        // one AAR per entry, and a missing file gives an empty list.
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) result.add(Paths.get(p.trim()));
        }
        return result;
    }

    static List<Path> unpack(List<Path> aars, Path into, Path classesDir) throws Exception {
        // Unpacked AARs from earlier runs are removed, so only the AARs in the current list are
        // linked.
        deleteTree(into);
        List<Path> dirs = new ArrayList<>();
        int n = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // The counter prefix keeps the directories in classpath order and apart when two AARs
            // share a file name, e.g. the second AAR, foo.aar, goes to 002-foo.
            Path dir = into.resolve(String.format("%03d-%s", ++n, name));
            dirs.add(dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String en = e.getName();
                    if (e.isDirectory()) continue;
                    if (en.equals("AndroidManifest.xml") || en.equals("R.txt") || en.startsWith("res/") || en.startsWith("assets/")) {
                        Path dest = dir.resolve(en);
                        Files.createDirectories(dest.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                    } else if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { extractJar(in, classesDir); }
                    }
                }
            }
            Path res = dir.resolve("res");
            // Resources are rewritten only after the whole archive has been extracted.
            if (Files.isDirectory(res)) fixResources(res);
        }
        return dirs;
    }

    static void extractJar(InputStream jar, Path into) throws IOException {
        // The caller's try block closes the entry stream that this one wraps.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF is skipped so that jar manifests and signatures from many jars do not pile
            // up in the class directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = into.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt v1 rejects some aapt2-era syntax that newer AARs carry.
    static void fixResources(Path res) throws Exception {
        // The list is collected before any file is rewritten, because splitInline writes new files
        // into these same folders; files it creates are not revisited.
        List<Path> xmls;
        try (Stream<Path> files = Files.walk(res)) {
            xmls = files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : xmls) {
            String text = Files.readString(f, StandardCharsets.UTF_8), fixed = text;
            // In values folders, <id name="x"/> becomes <item type="id" name="x"/>, and format is
            // dropped from attr entries that reuse an android: attribute, in either attribute
            // order.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                fixed = fixed.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                fixed = fixed.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            } else {
                // Elsewhere, @id/ references become @+id/, which declares the id wherever it is
                // first used.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            // The check runs on the rewritten text, and splitInline reparses the file from disk,
            // so the write above must come first.
            if (fixed.contains("aapt:attr")) splitInline(f);
        }
    }

    // Moves each inline <aapt:attr> resource to a file of its own beside the file, referenced as @drawable/.
    static void splitInline(Path file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(file.toFile());
        String baseName = file.getFileName().toString().replaceAll("\\.xml$", "");
        // The one-element array lets recursive inline calls share and advance a single counter, so
        // every file split from icon.xml gets its own suffix: icon__inline0, icon__inline1 and so
        // on.
        int[] counter = {0};
        inline(doc, file.getParent(), baseName, counter, dbf);
        Element root = doc.getDocumentElement();
        // The aapt namespace declaration is removed only after every aapt:attr element is gone.
        root.removeAttribute("xmlns:aapt");
        write(doc, file);
    }

    static void inline(Document doc, Path folder, String baseName, int[] counter, DocumentBuilderFactory dbf) throws Exception {
        NodeList attrs = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        // The NodeList is live, so removing attr at the end of each pass shrinks it; item(0) is
        // then the next unprocessed element, and the loop ends when none remain.
        while (attrs.getLength() > 0) {
            Element attr = (Element) attrs.item(0);
            Element parent = (Element) attr.getParentNode();
            Element content = null;
            // The first child element is the resource itself; text and comments around it are
            // skipped.
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) { content = (Element) c; break; }
            }
            String name = baseName + "__inline" + counter[0]++;
            Document own = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) own.importNode(content, true);
            own.appendChild(copy);
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
            // Nested aapt:attr elements inside the copy are split out the same way before it is
            // written, continuing the shared numbering.
            inline(own, folder, baseName, counter, dbf);
            write(own, folder.resolve(name + ".xml"));
            String attrName = attr.getAttribute("name");
            if (attrName.startsWith("android:")) {
                // An android: name is set in the Android namespace so that it is written with that
                // prefix; any other name is set as a plain attribute.
                parent.setAttributeNS(ANDROID_NS, attrName, "@drawable/" + name);
            } else {
                parent.setAttribute(attrName, "@drawable/" + name);
            }
            parent.removeChild(attr);
        }
    }

    static void write(Document doc, Path file) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    }

    static void link(List<Path> aars) throws Exception {
        Path aaptOut = target.resolve("aapt"), rOut = target.resolve("generated-sources/r");
        deleteTree(aaptOut);
        deleteTree(rOut);
        Files.createDirectories(aaptOut);
        Files.createDirectories(rOut);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m places R under the manifest package in the -J directory, --extra-packages writes the
        // same R for one more package, and --auto-add-overlay lets later -S directories add
        // resources that the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--extra-packages", "com.talbenex.paymentmodule",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            boolean nonEmpty = false;
            // An AAR res directory that is missing or empty is left out of the command.
            if (Files.isDirectory(res)) {
                try (Stream<Path> entries = Files.list(res)) { nonEmpty = entries.findAny().isPresent(); }
            }
            if (nonEmpty) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rOut.toString(), "--output-text-symbols", aaptOut.toString(),
                "-F", aaptOut.resolve("resources.ap_").toString()));
        // The arguments are joined with backslash-newline, so the printed command can be pasted
        // into a shell as it stands.
        if ("true".equals(System.getenv("ANDROID_RESOURCES_VERBOSE"))) System.out.println(String.join(" \\\n    ", cmd));
        // inheritIO sends aapt's own messages to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            System.err.println("ERROR: aapt failed");
            System.exit(1);
        }
        Files.copy(manifest, aaptOut.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Library R classes are built from the symbol file that aapt has just written with
        // --output-text-symbols, so their ids match the packaged table.
        writeLibraryRs(aars, aaptOut.resolve("R.txt"), rOut);
    }

    // R of each AAR package: the AAR's own symbols (R.txt), with the final values from the app's table.
    static void writeLibraryRs(List<Path> aars, Path finalR, Path rOut) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(finalR)) {
            // An R.txt line reads javaType resType name value, e.g. int drawable icon 0x7f020001;
            // the limit of 4 keeps a spaced int[] initialiser whole as the value.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], parts[3]);
        }
        Pattern pkgPattern = Pattern.compile("package=\"([^\"]+)\"");
        // Packages that aapt has already given an R are entered in advance; add then also skips
        // any later AAR whose package already has an R.
        Set<String> done = new HashSet<>(Set.of("nz.co.norrivio.paymypark", "com.talbenex.paymentmodule"));
        for (Path aar : aars) {
            Path rTxt = aar.resolve("R.txt"), man = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(man)) continue;
            Matcher m = pkgPattern.matcher(Files.readString(man));
            if (!m.find() || !done.add(m.group(1))) continue;
            String pkg = m.group(1);
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                String value = values.get(parts[1] + " " + parts[2]);
                // A symbol missing from the final table is dropped instead of keeping the AAR's
                // own id.
                if (value == null) continue;
                // The TreeMap orders the nested classes by resource type; each field keeps the
                // AAR's java type, e.g. int drawable icon becomes public static int icon =
                // 0x7f020001; inside class drawable.
                types.computeIfAbsent(parts[1], k -> new StringBuilder())
                        .append("    public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ")
                        .append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
            types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n")
                    .append("    private ").append(type).append("() {}\n").append(body).append("  }\n"));
            src.append("}\n");
            Path out = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every child before its parent directory, so each directory is
            // already empty when it is deleted.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
