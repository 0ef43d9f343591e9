/*
 * Reads the fields of a 32-bit ELF file header at fixed offsets through ElfParser, using a 4-byte
 * buffer set to the file's byte order. The factory methods build 32-bit section header, program
 * header and dynamic entry readers. Each gets the same parser and this header, so they decode with
 * its offsets, entry sizes and byte order.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Header extends Elf.Header {
    private final ElfParser parser;

    public Elf32Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;

        // Four bytes hold the widest field read here, a 32-bit word. The order is set first
        // because the parser decodes every field through this buffer.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Read the rest of the header.
        this.type = parser.readHalf(buffer, 16L);
        // Offsets follow the ELF32 layout: 16 identification bytes, then type at 16, version at
        // 20, entry at 24, so phoff sits at 28 and shoff at 32.
        this.phoff = parser.readWord(buffer, 28L);
        this.shoff = parser.readWord(buffer, 32L);
        // Flags at 36 and ehsize at 40 are skipped, giving phentsize 42, phnum 44, shentsize 46,
        // shnum 48, shstrndx 50.
        this.phentsize = parser.readHalf(buffer, 42L);
        this.phnum = parser.readHalf(buffer, 44L);
        this.shentsize = parser.readHalf(buffer, 46L);
        this.shnum = parser.readHalf(buffer, 48L);
        this.shstrndx = parser.readHalf(buffer, 50L);
    }

    /**
     * entry is a section index; the returned reader locates it using this header's shoff and
     * shentsize.
     */
    public Elf.SectionHeader getSectionHeader(int entry) throws IOException {
        return new Section32Header(parser, this, entry);
    }

    public Elf.ProgramHeader getProgramHeader(long entry) throws IOException {
        return new Program32Header(parser, this, entry);
    }

    public Elf.DynamicStructure getDynamicStructure(long offset, int index) throws IOException {
        return new Dynamic32Structure(parser, this, offset, index);
    }
}
