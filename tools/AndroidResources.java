/*
 * Unpacks the AARs, merges their classes into the build's class folders, and compiles the app's
 * resources and theirs into one resource apk plus R sources. main handles each main AAR in sorted
 * order: unzip, copy jars, patch id tags, then queue its res folder and manifest package. Test
 * AARs get the same treatment only when no main AAR has that file name. One aapt run then takes
 * the collected arguments. If it succeeds, a properties file on the test class path records the
 * manifest, the apk and a fixed package.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (java AndroidResources.java BASEDIR FRAMEWORK_RES_APK): Maven puts no AAR
 * on a class path, so this unpacks the AARs that the dependency plugin copied to target/aars,
 * puts their classes into target/classes (test-only ones into target/test-classes), runs aapt once
 * for the app and every AAR's resources, and tells Robolectric where the manifest and the
 * resource apk are.
 */
public class AndroidResources {

    /**
     * PACKAGE captures the first package attribute in a manifest. ID_TAG captures the name of a
     * self-closing id element.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aars/unpacked");

        List<String> resArgs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<String> mainAars = new ArrayList<>();
        // Sorting in list keeps the -S order and the package order the same on every run.
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            Path dir = unpacked.resolve(aar.getFileName().toString());
            unzip(aar, dir);
            extractClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // An absent or empty res folder adds no -S argument.
            if (Files.isDirectory(res) && !list(res).isEmpty()) {
                fixIdTags(res);
                resArgs.add("-S");
                resArgs.add(res.toString());
            }
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // An AAR whose manifest has no package attribute adds nothing. A repeated package is
            // kept once, so two AARs sharing one package give one entry.
            if (m.find() && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Skips test AARs already handled as main AARs, so their classes are not copied a
            // second time into test-classes.
            if (!mainAars.contains(aar.getFileName().toString())) {
                Path dir = unpacked.resolve(aar.getFileName().toString());
                unzip(aar, dir);
                extractClasses(dir, target.resolve("test-classes"));
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The app's own res folder comes first, and the AAR folders are appended after it. -m
        // places R.java in package folders under the -J directory.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        // --extra-packages gets a colon-joined list, such as "a.b:c.d", so an R class is also made
        // for each AAR package.
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
                "--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // On a nonzero exit the build stops here, and no config file is written.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.welbenia.goodfeet\n");
    }

    /**
     * A missing folder yields an empty list, so a build with no aars/test folder simply skips that
     * loop.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (InputStream in = Files.newInputStream(zip)) {
            unzip(in, to);
        }
    }

    private static void unzip(InputStream in, Path to) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Normalizing and then checking the prefix drops any entry that would land outside the
            // target folder, for example "../x".
            Path out = to.resolve(e.getName()).normalize();
            if (!out.startsWith(to)) {
                continue;
            }
            if (e.isDirectory()) {
                Files.createDirectories(out);
            } else {
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry's bytes from the zip stream.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void extractClasses(Path aarDir, Path to) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar plus every file in libs. Any path that is not a regular file is skipped, so
        // an AAR without classes.jar adds nothing.
        jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs")));
        for (Path jar : jars) {
            if (Files.isRegularFile(jar)) {
                unzip(jar, to);
            }
        }
    }

    // aapt 1 rejects <id name="x"/> in values files; it takes <item type="id" name="x"/>.
    private static void fixIdTags(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Matches values and qualified folders such as values-v21.
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                // For example, <id name="foo" /> becomes <item type="id" name="foo"/>.
                String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // A file is rewritten only when something was replaced.
                if (!fixed.equals(xml)) {
                    Files.writeString(f, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
