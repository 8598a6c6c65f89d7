/*
 * Turns each main AAR into classes and its own resource folder. One aapt package call then builds
 * R for the app and for each library with resources, plus the resource apk. Test AARs only give
 * classes. main builds the aapt argument list step by step: each library res folder is rewritten
 * by fixResources before it is added as another -S overlay, and each package that unpack reports
 * joins --extra-packages. The properties file is written only after aapt exits with 0, because a
 * failed run throws first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven before compiling: unpacks the AARs copied to target/aars, puts their
 * classes on the class path, rewrites the few library resources Debian's aapt (v1) cannot read,
 * runs aapt to make R and the resource apk, and writes Robolectric's test_config.properties.
 * Usage: java build/Aapt.java TARGET_DIR SRC_MAIN_DIR FRAMEWORK_RES_APK
 */
public class Aapt {
    /**
     * Matches a whole folder name that has a -vNN qualifier, with or without more qualifiers after
     * it, and captures NN. For example, values-v31 and values-v31-night both give 31, while
     * values-night gives no match.
     */
    private static final Pattern NEW_SDK_FOLDER = Pattern.compile(".*-v(\\d+)(-.*)?");
    /**
     * Captures the macro's name and its text body. It also takes the whitespace after the element,
     * so removing a definition leaves no blank gap. A body that contains '<' does not match.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    /**
     * Only the first package attribute found in the library manifest is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]), main = Path.of(args[1]);
        Path libRes = target.resolve("aar-res");
        // -m makes aapt create package folders under the -J output. --auto-add-overlay lets the
        // later library -S folders add resources that the app's own res lacks. The app res is the
        // first -S folder.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", args[2],
                "-S", main.resolve("res").toString()));
        List<String> packages = new ArrayList<>();
        // The list is sorted, so the -S order and the --extra-packages order stay the same from
        // run to run.
        for (Path aar : list(target.resolve("aars/main"))) {
            // Each AAR gets its own folder named after its file, so same-named resource files from
            // two libraries do not overwrite each other on disk.
            Path res = libRes.resolve(aar.getFileName().toString());
            String pkg = unpack(aar, target.resolve("classes"), res);
            // A null result means the library has no resources or no readable package, so no R
            // class is made for it.
            if (pkg != null) packages.add(pkg);
            // The res folder exists only if at least one res/ entry got past the tooNew filter.
            if (Files.isDirectory(res.resolve("res"))) {
                fixResources(res.resolve("res"));
                command.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Passing null for the resource folder means test AAR resources are never written;
            // only their jars go to test-classes.
            unpack(aar, target.resolve("test-classes"), null);
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // With no library packages, the joined value is an empty string.
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log. waitFor blocks until aapt exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);

        // The file sits under test-classes, so it is on the test class path at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + main.resolve("AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=ir.torlavia.smssender\n");
    }

    /**
     * A missing folder gives an empty list, so a build with no AARs of that kind still runs. Only
     * names ending in .aar are kept, sorted by path.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Returns the library's package when its R.txt names any resource, else null. */
    private static String unpack(Path aar, Path classes, Path resOut) throws IOException {
        String manifest = null;
        boolean hasResources = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Jar bytes are read into memory first because extractJar closes its own
                // ZipInputStream. Passing the outer stream would close it and end the loop over
                // the AAR.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    extractJar(new ByteArrayInputStream(zip.readAllBytes()), classes);
                } else if (resOut != null && name.startsWith("res/") && !tooNew(name.split("/")[1])) {
                    Path out = resOut.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.write(out, zip.readAllBytes());
                } else if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (name.equals("R.txt")) {
                    // An empty R.txt counts as having no resources.
                    hasResources = zip.readAllBytes().length > 0;
                }
            }
        }
        // A package is reported only when both an AndroidManifest.xml and a non-empty R.txt were
        // found.
        if (!hasResources || manifest == null) return null;
        Matcher m = PACKAGE.matcher(manifest);
        return m.find() ? m.group(1) : null;
    }

    private static void extractJar(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // A module descriptor would turn the class folder into a named module.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                // Entries keep their path inside the jar, so all jars merge into one class tree. A
                // later jar's file with the same path replaces the earlier one.
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }

    /** aapt v1 knows resource qualifiers up to API 29 only. */
    private static boolean tooNew(String folder) {
        Matcher m = NEW_SDK_FOLDER.matcher(folder);
        // Traced through: values-v31 gives 31 > 29, so true; values-v29 gives false; values-night
        // does not match, so false.
        return m.matches() && Integer.parseInt(m.group(1)) > 29;
    }

    /**
     * Works in two passes over every XML file under the folder. The first pass gathers all macros,
     * so a macro defined in one file can be used in another. The second pass rewrites each file.
     */
    private static void fixResources(Path res) throws IOException {
        List<Path> xml;
        try (Stream<Path> files = Files.walk(res)) {
            xml = files.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        Map<String, String> macros = new LinkedHashMap<>();
        for (Path f : xml) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put("@macro/" + m.group(1), m.group(2));
        }
        for (Path f : xml) {
            // Every macro definition is removed from each file before references are replaced.
            String text = Files.readString(f), fixed = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                // A reference is replaced only when it is followed by '<' or '"', meaning it is
                // the whole element text or the whole attribute value. This keeps @macro/m from
                // also rewriting @macro/mm. For example, with m defined as @string/x,
                // <item>@macro/m</item> becomes <item>@string/x</item>.
                fixed = fixed.replace(macro.getKey() + "<", macro.getValue() + "<")
                        .replace(macro.getKey() + "\"", macro.getValue() + "\"");
            }
            // Rewrites newer forms into ones aapt v1 reads. <id/> becomes an id item, a percent
            // dimen such as 50% becomes a fraction item, format is dropped from
            // android:translationX/Y/Z attr declarations, and the android:lStar declaration
            // becomes a local float attr named android_lStar.
            fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([\\d.]+%)</dimen>",
                            "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>")
                    .replaceAll("<attr format=\"dimension\" name=\"(android:translation[XYZ])\"\\s*/>", "<attr name=\"$1\"/>")
                    .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                // In layout folders, each @id/ reference becomes @+id/, so the reference compiles
                // even when no resource declares that id.
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Files that need no change are left untouched.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }
}
