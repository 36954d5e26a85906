/*
 * Copies the class files inside every AAR under target/aar/all into target/classes or
 * target/test-classes, and skips the whole run when nothing has changed. main picks a destination
 * for each AAR. unpackAar finds the jars inside it, and unpackJar writes their entries out.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step: Maven resolves AARs but puts none on a class path, and its unpackers can't open them.
 * Copies each AAR's classes.jar (and libs/*.jar) contents: compile-scope AARs (target/aar/main) into
 * target/classes, the rest (test-only, such as androidx.test:monitor) into target/test-classes.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // args[0] is the target directory; running with no argument throws before any work is
        // done.
        Path target = Paths.get(args[0]);
        Path stamp = target.resolve("aar/.unpacked");
        Set<String> main = names(target.resolve("aar/main"));
        Set<String> all = names(target.resolve("aar/all"));
        // Both sets are TreeSets, so the key does not depend on directory listing order; for
        // example "[a.aar]|[a.aar, b.aar]".
        String key = main + "|" + all;
        // Work is skipped only when the stamp matches and target/classes/androidx still exists, so
        // a cleaned classes folder forces a rerun.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)
                && Files.isDirectory(target.resolve("classes/androidx"))) return;
        for (String aar : all) {
            // An AAR listed in main goes to classes; one found only in all goes to test-classes.
            // Only AARs found in all are unpacked.
            Path out = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            unpackAar(target.resolve("aar/all").resolve(aar), out);
        }
        // The stamp is written only after every unpack succeeds, so a failed run is redone in full
        // next time.
        Files.writeString(stamp, key);
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> set = new TreeSet<>();
        if (!Files.isDirectory(dir)) return set;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : ds) set.add(p.getFileName().toString());
        }
        return set;
    }

    static void unpackAar(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only classes.jar and jars under libs/ are copied out; the AAR's other entries
                // are ignored.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unpackJar(in, out); }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Manifests, signature files, module-info and versioned entries are dropped because
            // the jars are merged into one folder, where per-jar metadata would clash.
            if (e.isDirectory() || n.contains("module-info") || n.startsWith("META-INF/versions")
                    || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path dest = out.resolve(n).normalize();
            // An entry whose normalized path escapes out, such as "../x", is skipped.
            if (!dest.startsWith(out)) continue;
            Files.createDirectories(dest.getParent());
            // When two jars hold the same file, the one unpacked later overwrites the earlier one.
            // This copy reads zin only to the end of the current entry.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
