/*
 * Reads the fields of a 64-bit ELF file header at fixed offsets through ElfParser, using an 8-byte
 * buffer set to the file's byte order. The factory methods return 64-bit section header, program
 * header and dynamic entry readers. Each of these shares the same parser and this header.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Header extends Elf.Header {
    private final ElfParser parser;

    public Elf64Header(boolean bigEndian, ElfParser parser) throws IOException {
        this.bigEndian = bigEndian;
        this.parser = parser;

        // Eight bytes fit the 64-bit offsets read with readLong.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // type is at 16 as in ELF32 because the 16 identification bytes come first.
        this.type = parser.readHalf(buffer, 16L);
        // The entry address at 24 is eight bytes wide here, pushing phoff to 32 and shoff to 40.
        this.phoff = parser.readLong(buffer, 32L);
        this.shoff = parser.readLong(buffer, 40L);
        // After flags at 48 and ehsize at 52, the half-word fields run from 54 to 62 in steps of
        // two.
        this.phentsize = parser.readHalf(buffer, 54L);
        this.phnum = parser.readHalf(buffer, 56L);
        this.shentsize = parser.readHalf(buffer, 58L);
        this.shnum = parser.readHalf(buffer, 60L);
        this.shstrndx = parser.readHalf(buffer, 62L);
    }

    public Elf.SectionHeader getSectionHeader(int entry) throws IOException {
        return new Section64Header(parser, this, entry);
    }

    public Elf.ProgramHeader getProgramHeader(long entry) throws IOException {
        return new Program64Header(parser, this, entry);
    }

    public Elf.DynamicStructure getDynamicStructure(long offset, int index) throws IOException {
        return new Dynamic64Structure(parser, this, offset, index);
    }
}
