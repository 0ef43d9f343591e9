/*
 * The ELF structures that the loader reads, with the constants of the ELF specification that it
 * needs. Each reader fills the public fields of its structure in its constructor.
 */
package com.bytedance.mobsec.matrix.relinker.elf;

import java.io.IOException;

public interface Elf {
    int PT_LOAD = 1;
    int PT_DYNAMIC = 2;
    int DT_NULL = 0;
    int DT_NEEDED = 1;
    int DT_STRTAB = 5;
    /** A phnum of PN_XNUM means the real count is in sh_info of section 0. */
    int PN_XNUM = 0xffff;

    abstract class Header {
        public boolean bigEndian;
        public int type;
        public long phoff;
        public long shoff;
        public int phentsize;
        public int phnum;
        public int shentsize;
        public int shnum;
        public int shstrndx;

        public abstract SectionHeader getSectionHeader(int entry) throws IOException;
        public abstract ProgramHeader getProgramHeader(long entry) throws IOException;
        public abstract DynamicStructure getDynamicStructure(long offset, int index) throws IOException;
    }

    abstract class SectionHeader {
        public long info;
    }

    abstract class ProgramHeader {
        public long type;
        public long offset;
        public long vaddr;
        public long memsz;
    }

    abstract class DynamicStructure {
        public long tag;
        public long val;
    }
}
