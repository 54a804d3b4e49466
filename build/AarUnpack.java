/*
 * Each AAR is unpacked in one streaming pass: every file entry is read into memory once, written
 * under target/aar/NAME, and, if it is a jar, opened again from those same bytes so that its class
 * files land in the classes folder. The main folder is handled before the test folder, and each
 * writes to its own classes folder. Reruns overwrite earlier output. When two jars hold the same
 * class name, the one handled last wins.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper: unpacks each AAR that Maven copied to target/aar-main and target/aar-test into
 * target/aar/NAME (its res/ is for aapt) and puts the classes of its jars on the class path,
 * target/classes for main AARs and target/test-classes for test AARs.
 * Usage: java build/AarUnpack.java TARGET_DIR
 */
public class AarUnpack {
    public static void main(String[] args) throws IOException {
        // The target folder is the only argument, and it is required: without it, args[0] throws
        // ArrayIndexOutOfBoundsException.
        Path target = Path.of(args[0]);
        unpackAll(target.resolve("aar-main"), target, target.resolve("classes"));
        unpackAll(target.resolve("aar-test"), target, target.resolve("test-classes"));
    }

    static void unpackAll(Path aarFolder, Path target, Path classes) throws IOException {
        // A missing folder means there are no AARs of that kind, so nothing is done.
        if (!Files.isDirectory(aarFolder)) {
            return;
        }
        // The cast to Iterable lets the loop body throw IOException, which a forEach lambda could
        // not. The try closes the directory stream.
        try (var aars = Files.list(aarFolder)) {
            for (Path aar : (Iterable<Path>) aars::iterator) {
                // The regex is anchored, so only a trailing suffix goes: "lib-1.0.aar" becomes
                // "lib-1.0", and a name without ".aar" is kept whole.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path out = target.resolve("aar").resolve(name);
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) {
                            continue;
                        }
                        // This reads only up to the end of the current entry. The bytes are kept
                        // because they are used twice: once written out, and once parsed as a jar.
                        byte[] data = zip.readAllBytes();
                        // Names with folders, such as "res/values/values.xml", resolve below out,
                        // and copy creates the missing parents.
                        copy(new ByteArrayInputStream(data), out.resolve(entry.getName()));
                        if (entry.getName().endsWith(".jar")) {
                            unpackClasses(data, classes);
                        }
                    }
                }
            }
        }
    }

    static void unpackClasses(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    // Reading from zip gives only this entry's bytes, and Files.copy leaves the
                    // stream open, so the loop can go on to the next entry.
                    copy(zip, classes.resolve(entry.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path file) throws IOException {
        // Files.copy does not create parent folders, so they are made first.
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
