/*
 * Reads entry index of a 32-bit dynamic section: d_tag and d_val, four bytes each.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Dynamic32Structure extends Elf.DynamicStructure {
    public Dynamic32Structure(ElfParser parser, Elf.Header header, long offset, int index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        tag = parser.readWord(buffer, offset + index * 8L);
        val = parser.readWord(buffer, offset + index * 8L + 4);
    }
}
