/*
 * Reads entry index of a 64-bit dynamic section: d_tag and d_val, eight bytes each.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Dynamic64Structure extends Elf.DynamicStructure {
    public Dynamic64Structure(ElfParser parser, Elf.Header header, long offset, int index) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        tag = parser.readLong(buffer, offset + index * 16L);
        val = parser.readLong(buffer, offset + index * 16L + 8);
    }
}
