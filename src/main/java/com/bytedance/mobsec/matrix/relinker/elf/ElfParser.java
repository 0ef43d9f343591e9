/*
 * Reads an ELF file through a file channel: the header (class and byte order from e_ident) and
 * the names that its dynamic section lists as DT_NEEDED. Values are read unsigned, in the byte
 * order of the buffer that the caller passes.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The file stays open until close. Every read is positional on the channel, so parse calls do not
 * depend on, or move, the channel's position.
 */
public class ElfParser implements Closeable {
    private final FileInputStream mStream;
    private final FileChannel mChannel;

    public ElfParser(File file) throws IOException {
        mStream = new FileInputStream(file);
        mChannel = mStream.getChannel();
    }

    /**
     * Throws IOException for a file that is not ELF or has an unknown class or byte order.
     */
    public Elf.Header parseHeader() throws IOException {
        ByteBuffer ident = ByteBuffer.allocate(6);
        read(ident, 0L, 6);
        // These are the ELF magic bytes, compared through a big-endian int, ByteBuffer's default
        // order, so the bytes match in file order.
        if (ident.getInt(0) != 0x7f454c46) {
            throw new IOException("not an ELF file");
        }
        // e_ident byte 4 is the class (1 for 32-bit, 2 for 64-bit) and byte 5 is the byte order (1
        // for little, 2 for big).
        int elfClass = ident.get(4);
        int data = ident.get(5);
        if (data != 1 && data != 2) {
            throw new IOException("unknown ELF byte order " + data);
        }
        if (elfClass == 1) {
            return new Elf32Header(data == 2, this);
        } else if (elfClass == 2) {
            return new Elf64Header(data == 2, this);
        }
        throw new IOException("unknown ELF class " + elfClass);
    }

    /**
     * Walks the PT_DYNAMIC segment up to DT_NULL; the DT_NEEDED names are read from the string
     * table, whose address DT_STRTAB gives and a PT_LOAD segment maps to a file offset.
     */
    public List<String> parseNeededDependencies() throws IOException {
        Elf.Header header = parseHeader();
        // With PN_XNUM, the program header count is read from section 0.
        long count = header.phnum == Elf.PN_XNUM ? header.getSectionHeader(0).info : header.phnum;
        List<Elf.ProgramHeader> programs = new ArrayList<>();
        Elf.ProgramHeader dynamic = null;
        for (long i = 0; i < count; i++) {
            Elf.ProgramHeader program = header.getProgramHeader(i);
            programs.add(program);
            // If more than one PT_DYNAMIC header exists, the last one is used.
            if (program.type == Elf.PT_DYNAMIC) {
                dynamic = program;
            }
        }
        List<String> needed = new ArrayList<>();
        if (dynamic == null) {
            return needed;
        }
        List<Long> nameOffsets = new ArrayList<>();
        long strtab = -1;
        Elf.DynamicStructure entry;
        // Entries are read by index until DT_NULL; a section without DT_NULL runs to end of file
        // and fails with EOFException.
        for (int i = 0; (entry = header.getDynamicStructure(dynamic.offset, i)).tag != Elf.DT_NULL; i++) {
            if (entry.tag == Elf.DT_NEEDED) {
                nameOffsets.add(entry.val);
            } else if (entry.tag == Elf.DT_STRTAB) {
                strtab = entry.val;
            }
        }
        if (nameOffsets.isEmpty()) {
            return needed;
        }
        long strtabOffset = -1;
        for (Elf.ProgramHeader program : programs) {
            // DT_STRTAB holds a virtual address, mapped through the segment that covers it. With
            // vaddr 0x1000, offset 0 and strtab 0x1200, the file offset is 0x200. Without
            // DT_STRTAB, strtab stays -1 and no segment matches.
            if (program.type == Elf.PT_LOAD && program.vaddr <= strtab && strtab < program.vaddr + program.memsz) {
                strtabOffset = program.offset + (strtab - program.vaddr);
            }
        }
        if (strtabOffset < 0) {
            throw new IOException("DT_STRTAB lies in no PT_LOAD segment");
        }
        for (long nameOffset : nameOffsets) {
            // Each DT_NEEDED value is an offset into the string table.
            needed.add(readString(strtabOffset + nameOffset));
        }
        return needed;
    }

    public int readHalf(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 2);
        // The mask gives the unsigned 16-bit value.
        return buffer.getShort(0) & 0xffff;
    }

    public long readWord(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 4);
        // The mask keeps values of 2^31 and above positive.
        return buffer.getInt(0) & 0xffffffffL;
    }

    public long readLong(ByteBuffer buffer, long offset) throws IOException {
        read(buffer, offset, 8);
        // The eight bytes are returned as they are, with no unsigned mask.
        return buffer.getLong(0);
    }

    /**
     * The string is read one byte at a time up to its zero terminator, each byte becoming one
     * char.
     */
    private String readString(long offset) throws IOException {
        ByteBuffer one = ByteBuffer.allocate(1);
        StringBuilder sb = new StringBuilder();
        for (long at = offset; ; at++) {
            read(one, at, 1);
            if (one.get(0) == 0) {
                return sb.toString();
            }
            sb.append((char) one.get(0));
        }
    }

    /**
     * The buffer is filled from index 0 to length, which is why callers read at index 0, and its
     * capacity must be at least length. The loop repeats because a channel read can return fewer
     * bytes, and -1 means end of file.
     */
    private void read(ByteBuffer buffer, long offset, int length) throws IOException {
        buffer.clear();
        buffer.limit(length);
        while (buffer.hasRemaining()) {
            if (mChannel.read(buffer, offset + buffer.position()) < 0) {
                throw new EOFException("ELF file ends at " + (offset + buffer.position()));
            }
        }
    }

    @Override
    public void close() throws IOException {
        mStream.close();
    }
}
