// Build step run by Maven (exec-maven-plugin, generate-sources): makes the Android libraries (AARs) usable in a plain
// Maven build. It unpacks each AAR copied to target/aar-files, puts its classes on the class path (target/classes;
// test-scope AARs from target/aar-test into target/test-classes), mends the few aapt2-only constructs Debian's aapt v1
// cannot read, runs `aapt package` over the app's and the libraries' res/, and writes the R classes and Robolectric's
// test_config.properties.
// Usage: java build-tools/AarPrep.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    // R classes kept by hand in src/main/java
    static final Set<String> SKIP_R = new HashSet<>(Arrays.asList("androidx.cardview", "androidx.lifecycle.runtime"));
    static final String APP_PACKAGE = "jp.co.velsafen.htbapp";
    /**
     * These packages get an R subclass although no AAR declares them; they are appended after the
     * sorted library packages when the R files are written.
     */
    static final String[] APP_EXTRA_PACKAGES = {"jp.co.velsafen.htbapp.main"};

    /**
     * The steps must run in this order. AARs are unpacked and mended before aapt reads them. The
     * id file is written and its directory added to resDirs before the command is built. gen is
     * emptied before aapt writes into it. aapt's R.java is rewritten only after aapt exits with 0.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        Set<String> ids = new TreeSet<>();
        for (Path aar : list(target.resolve("aar-files"), ".aar")) {
            // The unpack directory is the AAR file name minus ".aar"; for example,
            // target/aar-files/core-1.0.aar unpacks to target/aar/core-1.0.
            Path out = aarDir.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            // If the directory already exists, the AAR counts as unpacked, so unzipping, class
            // extraction and mending are skipped. Its res directory, ids and package are still
            // collected on every run, because the aapt command and the R subclasses are rebuilt
            // each time.
            if (!Files.exists(out)) {
                unzip(aar, out);
                extractClasses(out, classes);
                mendValues(out.resolve("res"));
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res);
                collectIds(res, ids);
            }
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            Path rtxt = out.resolve("R.txt");
            // A library gets an R subclass only when all of these hold: its manifest names a
            // package, it has a non-empty R.txt, and the package is not in SKIP_R. The TreeSet
            // drops duplicate packages and keeps them sorted.
            if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0 && !SKIP_R.contains(pkg)) libPackages.add(pkg);
        }
        for (Path aar : list(target.resolve("aar-test"), ".aar")) {
            // The "test-" prefix keeps a test AAR's directory apart from a main AAR with the same
            // file name. Only its classes are extracted: its resources are neither mended nor
            // passed to aapt.
            Path out = aarDir.resolve("test-" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (!Files.exists(out)) {
                unzip(aar, out);
                extractClasses(out, testClasses);
            }
        }
        // forward references to ids declared later in a library's file: declare every id once
        Path idsRes = aarDir.resolve("_ids/res/values");
        // The generated id file lives in its own res tree under target/aar, which aapt then reads
        // as one more resource directory.
        Files.createDirectories(idsRes);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each id is declared once and in sorted order, because the TreeSet gathered every @id/
        // and @+id/ name from all the main AARs' res trees.
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.write(idsRes.resolve("aar_ids.xml"), sb.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        // This directory is added after every library res directory, so it is the last -S
        // argument.
        resDirs.add(aarDir.resolve("_ids/res"));

        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m makes aapt create package directories under the -J output. --auto-add-overlay lets a
        // later -S directory add resources that earlier ones lack. The app's src/main/res comes
        // first, so it is scanned before the libraries.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-J", gen.toString(), "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(Arrays.asList("-I", frameworkRes, "-F", apk.toString()));
        // gen is cleared first so that R.java files for packages dropped since the last run do not
        // linger in generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        long t0 = System.currentTimeMillis();
        // inheritIO sends aapt's output and errors straight to the build console.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        System.out.println("aapt exit " + rc + " in " + (System.currentTimeMillis() - t0) / 1000 + " s");
        // Exiting with aapt's own code makes the Maven step fail and skips the R post-processing
        // when resources did not compile.
        if (rc != 0) System.exit(rc);

        // The app's R (inner classes made non-final) is the one table; every other package's R extends it.
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        String r = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8);
        // Dropping final lets other classes extend the inner classes; for example, "public static
        // final class id" becomes "public static class id".
        r = r.replace("public static final class ", "public static class ");
        Files.write(appR, r.getBytes(StandardCharsets.UTF_8));
        List<String> inner = new ArrayList<>();
        // Inner class names are taken from the rewritten text, so the list holds exactly the
        // classes aapt produced, such as attr, id and string.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) inner.add(m.group(1));
        List<String> others = new ArrayList<>(libPackages);
        others.addAll(Arrays.asList(APP_EXTRA_PACKAGES));
        for (String pkg : others) {
            StringBuilder s = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            // Each generated nested class extends the app's one, for example
            // androidx.appcompat.R.string extends <app>.R.string. A source reference such as
            // pkg.R.string.x then resolves to the static field inherited from the app's single
            // table.
            for (String c : inner) s.append("    public static final class ").append(c).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(c).append(" {}\n");
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.write(f, s.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        // The file is written under test-classes, so it sits on the test class path at
        // com/android/tools/test_config.properties, where Robolectric reads it.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_custom_package", APP_PACKAGE);
        try (OutputStream o = Files.newOutputStream(cfg)) { props.store(o, null); }
    }

    /**
     * Returns an empty list for a missing directory, so a build without aar-test or libs/ still
     * runs. Sorting gives a stable order for unpacking and for the -S arguments.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Each entry path is normalized and must stay inside out, so an entry name containing ".."
     * that climbs out is skipped. Directory entries are skipped too, since parents are created for
     * each file.
     */
    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out) || e.isDirectory()) continue;
                // Material3 dynamic colours (API 31 only) name framework resources Debian's API-29 framework lacks
                if (e.getName().matches("res/[^/]*-v31/.*")) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path aar, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        jars.addAll(list(aar.resolve("libs"), ".jar"));
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    Path f = classes.resolve(e.getName()).normalize();
                    if (!f.startsWith(classes) || Files.exists(f)) continue;
                    Files.createDirectories(f.getParent());
                    Files.copy(in, f);
                }
            }
        }
    }

    // aapt2-only forms that aapt v1 refuses
    static void mendValues(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files whose parent directory name starts with "values" are rewritten, such
            // as values/ or values-v21/; layouts and drawables are left alone.
            for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml"))
                    .collect(Collectors.toList())) {
                String x = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                // There are four rewrites. <id name="x"/> becomes <item type="id" name="x"/>. The
                // format attribute is removed from android: attrs, whichever attribute comes
                // first. A percentage dimen such as <dimen name="w">50%</dimen> becomes an item of
                // type dimen with format fraction.
                String y = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                        .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"")
                        .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // A file is rewritten only when a replacement actually changed it.
                if (!x.equals(y)) Files.write(f, y.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void collectIds(Path res, Set<String> ids) throws IOException {
        Pattern p = Pattern.compile("@\\+?id/(\\w+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    /**
     * Takes the first package="..." found anywhere in the manifest text. It returns null when the
     * file or the attribute is missing, and that AAR then gets no R subclass.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Files.walk lists a directory before its contents, so reverse order deletes children before
     * their parents.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
