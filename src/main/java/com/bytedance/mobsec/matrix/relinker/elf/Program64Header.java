/*
 * Reads a 64-bit program header: p_type at 0, p_offset at 8, p_vaddr at 16, p_memsz at 40.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Program64Header extends Elf.ProgramHeader {
    public Program64Header(ElfParser parser, Elf.Header header, long index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // With phoff 64, phentsize 56 and index 1, the header starts at 120. p_type is four bytes,
        // read into half the 8-byte buffer; the other three fields take all eight.
        long base = header.phoff + index * header.phentsize;
        type = parser.readWord(buffer, base);
        offset = parser.readLong(buffer, base + 8);
        vaddr = parser.readLong(buffer, base + 16);
        memsz = parser.readLong(buffer, base + 40);
    }
}
