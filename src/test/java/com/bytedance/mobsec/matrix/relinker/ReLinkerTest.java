/*
 * Tests ReLinker and the ELF parser against the libcpsdk.so found at target/native. The first test
 * packs that library under a new name into a zip, sets the zip as the app's sourceDir so the
 * library is found only there, and then checks that the library is extracted and that bad names
 * are rejected. The second test reads the library's needed names, then builds minimal 32-bit and
 * 64-bit ELF headers by hand and checks the fields that parseHeader returns.
 */
package com.bytedance.mobsec.matrix.relinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.bytedance.mobsec.matrix.relinker.elf.Elf;
import com.bytedance.mobsec.matrix.relinker.elf.ElfParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReLinkerTest {
    /**
     * The path is relative, so the tests must run from the project root, where the built library
     * is expected.
     */
    private static final File NATIVE = new File("target/native/libcpsdk.so");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadsFromApkWhenNotOnLibraryPath() throws IOException {
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry follows the APK layout lib/<abi>/, using the first ABI the device
            // supports, and the renamed library keeps it off the regular library path.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libcpsdk_apk.so"));
            zip.write(Files.readAllBytes(NATIVE.toPath()));
        }
        // Pointing sourceDir at the zip makes it the app's APK for the lookup.
        app.getApplicationInfo().sourceDir = apk.getPath();
        ReLinker.loadLibrary(app, "cpsdk_apk");
        // The extracted copy lands in the private directory returned by getDir("lib").
        assertTrue(new File(app.getDir("lib", Context.MODE_PRIVATE), "libcpsdk_apk.so").isFile());
        // A name with no matching entry ends in UnsatisfiedLinkError, while an empty name is
        // refused with IllegalArgumentException.
        assertThrows(UnsatisfiedLinkError.class, () -> ReLinker.loadLibrary(app, "absent"));
        assertThrows(IllegalArgumentException.class, () -> ReLinker.loadLibrary(app, ""));
    }

    @Test
    public void parserReadsHeadersAndNeededNames() throws IOException {
        try (ElfParser parser = new ElfParser(NATIVE)) {
            // The dynamic section's needed entries name libc.so.6, so that name must appear in the
            // parsed set.
            assertTrue(parser.parseNeededDependencies().contains("libc.so.6"));
        }
        Elf.Header header32 = parse(header(1, ByteOrder.LITTLE_ENDIAN));
        assertFalse(header32.bigEndian);
        // For a 32-bit ELF file the program headers start right after the 52-byte file header, and
        // each entry is 32 bytes.
        assertEquals(52, header32.phoff);
        assertEquals(32, header32.phentsize);
        assertEquals(3, header32.phnum);
        Elf.Header header64 = parse(header(2, ByteOrder.BIG_ENDIAN));
        assertTrue(header64.bigEndian);
        // For a 64-bit ELF file the header is 64 bytes and each program header entry is 56 bytes.
        assertEquals(64, header64.phoff);
        assertEquals(56, header64.phentsize);
        assertEquals(3, header64.phnum);
        // A buffer of zeros, without the ELF magic, must make parseHeader throw IOException.
        assertThrows(IOException.class, () -> parse(new byte[64]));
    }

    /** An ELF header of the given class with three program headers right behind it. */
    private static byte[] header(int elfClass, ByteOrder order) {
        // 64 bytes holds a full 64-bit header, and a 32-bit header uses only the first 52.
        ByteBuffer b = ByteBuffer.allocate(64).order(order);
        // e_ident holds the magic, the class (1 for 32-bit, 2 for 64-bit), the byte order (1 for
        // little-endian, 2 for big-endian) and version 1.
        b.put(new byte[] {0x7f, 'E', 'L', 'F', (byte) elfClass, (byte) (order == ByteOrder.BIG_ENDIAN ? 2 : 1), 1});
        if (elfClass == 1) {
            // ELF32 offsets: e_type 3 (shared object) at 16, e_phoff at 28, e_phentsize at 42,
            // e_phnum at 44.
            b.putShort(16, (short) 3).putInt(28, 52).putShort(42, (short) 32).putShort(44, (short) 3);
        } else {
            // ELF64 offsets: e_type at 16, an 8-byte e_phoff at 32, e_phentsize at 54, e_phnum at
            // 56.
            b.putShort(16, (short) 3).putLong(32, 64).putShort(54, (short) 56).putShort(56, (short) 3);
        }
        return b.array();
    }

    private Elf.Header parse(byte[] bytes) throws IOException {
        // Each call writes to a new temp file, and try-with-resources closes the parser after the
        // header is read.
        File file = File.createTempFile("elf", ".so", app.getCacheDir());
        Files.write(file.toPath(), bytes);
        try (ElfParser parser = new ElfParser(file)) {
            return parser.parseHeader();
        }
    }
}
