/*
 * Prepares the Android inputs for compiling. An aapt command line is built from the app's
 * manifest, res and assets plus each AAR's extracted resources, and the AARs' jars are unpacked
 * into the class output in that same pass. aapt then runs once, and after it succeeds the
 * generated R.java files are patched.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks the AARs' classes into the class output,
 * gathers their resources, and links them with the app's own through aapt, which writes R.java for
 * the app and every library package and the resource apk that Robolectric loads.
 * Args: basedir, android work dir (holding aars/), R source dir, class output dir.
 */
public class PrepareAndroid {
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), work = Paths.get(args[1]), rDir = Paths.get(args[2]), classes = Paths.get(args[3]);
        // -f overwrites earlier outputs, -m makes package folders under the -J dir, and
        // --auto-add-overlay lets later -S dirs add resources rather than only override them. -I
        // supplies the framework resources that android: references resolve against.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", work.resolve("resources.ap_").toString(),
                "--custom-package", "us.zoom.videomeetings"));
        // The app's -S is added before any library's, and aapt lets the first -S dir holding a
        // resource win, so app resources override library ones.
        for (String dir : new String[] {"src/main/res", "src/main/assets"}) {
            if (Files.isDirectory(base.resolve(dir))) {
                cmd.addAll(List.of(dir.endsWith("res") ? "-S" : "-A", base.resolve(dir).toString()));
            }
        }
        Set<String> packages = new TreeSet<>();
        File[] aars = work.resolve("aars").toFile().listFiles();
        // Sorting by name fixes the order of the library -S dirs and of class overwrites, which
        // the file system would otherwise decide.
        Arrays.sort(aars);
        for (File aar : aars) {
            Path res = work.resolve("res").resolve(aar.getName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        // Cuts the four-character prefix, so res/values/values.xml lands at <res
                        // dir>/values/values.xml.
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Every values folder (values, values-v21, ...) is rewritten: <id
                        // name="a"/> becomes <item type="id" name="a"/>, and an empty
                        // android:lStar declaration is dropped.
                        if (name.startsWith("res/values")) {
                            data = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        // A library is listed only when it has an R.txt of known size above zero,
                        // so libraries without resources get no R class.
                        if (m.find() && zip.getEntry("R.txt") != null && zip.getEntry("R.txt").getSize() > 0) {
                            packages.add(m.group(1));
                        }
                    }
                }
            }
            if (Files.isDirectory(res)) {
                cmd.addAll(List.of("-S", res.toString()));
            }
        }
        // aapt writes an additional R.java for each package in this colon-separated list.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(rDir);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // aapt drops android:lStar (API 31); keep its R index as an alias of the library's own lStar.
        try (var files = Files.walk(rDir)) {
            for (Path r : files.filter(f -> f.endsWith("R.java")).toList()) {
                String s = Files.readString(r);
                // The second check keeps a rerun from adding the alias twice. The (final )? group
                // matches the declaration whether or not it is final, and the alias goes on the
                // line after it.
                if (s.contains("ColorStateListItem_lStar=") && !s.contains("ColorStateListItem_android_lStar")) {
                    Files.writeString(r, s.replaceFirst("(public static (final )?int ColorStateListItem_lStar=[^;]+;)",
                            "$1\n        public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;"));
                }
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copies just the current entry, since ZipInputStream reads stop at each entry's end.
            // A same-named file from a later-sorted AAR replaces the earlier one.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
