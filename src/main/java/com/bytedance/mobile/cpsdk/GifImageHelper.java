/*
 * Decodes every frame of a GIF (87a or 89a) into a full-size ARGB_8888 bitmap: global and local
 * colour tables, the graphic control extension's transparent index and disposal method, interlaced
 * rows and LZW-coded pixels. Each frame is drawn over what the previous one left.
 */
package com.bytedance.mobile.cpsdk;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Call read first, then getFrameCount and getFrame. A new read clears the frames of the one
 * before. Each frame is a bitmap of the whole logical screen, not just of its own rectangle.
 */
public class GifImageHelper {
    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;
    /**
     * Interlaced rows are stored in four passes, each given as a start row and a step. For h = 5
     * the stored rows map to image rows 0, 4, 2, 1, 3.
     */
    private static final int[][] INTERLACE_PASSES = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};

    /**
     * Frames from the last read, in stream order; an exception part-way leaves the frames decoded
     * before it.
     */
    private final List<Bitmap> mFrames = new ArrayList<>();

    /**
     * Throws IOException for a null stream, one that is not a GIF, or one cut short.
     */
    public void read(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("no GIF stream");
        }
        mFrames.clear();
        DataInputStream in = new DataInputStream(new BufferedInputStream(is));
        byte[] signature = new byte[6];
        in.readFully(signature);
        // A stream shorter than six bytes fails earlier, in readFully, with an EOFException.
        if (!new String(signature, "US-ASCII").matches("GIF8[79]a")) {
            throw new IOException("not a GIF");
        }
        int width = readShort(in);
        int height = readShort(in);
        int packed = in.readUnsignedByte();
        int background = in.readUnsignedByte();
        in.readUnsignedByte(); // pixel aspect ratio
        // Bit 7 of the packed byte flags a global table, and its low three bits give the size.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(in, packed) : null;
        // The canvas persists across frames, so pixels a frame does not paint keep what earlier
        // frames and disposals left there.
        int[] canvas = new int[width * height];
        // These come from a graphic control extension and apply only to the next image; they are
        // reset after it.
        int disposal = 0;
        int transparent = -1;
        while (true) {
            int block = in.readUnsignedByte();
            if (block == 0x3b) { // trailer
                return;
            } else if (block == 0x21) { // extension
                int label = in.readUnsignedByte();
                byte[] data = readSubBlocks(in);
                // Bits 2 to 4 of data[0] hold the disposal method, bit 0 flags a transparent
                // index, and data[3] is that index. Other extensions are read and dropped.
                if (label == 0xf9 && data.length >= 4) { // graphic control
                    disposal = (data[0] >> 2) & 7;
                    transparent = (data[0] & 1) != 0 ? data[3] & 0xff : -1;
                }
            } else if (block == 0x2c) { // image descriptor
                int left = readShort(in);
                int top = readShort(in);
                int w = readShort(in);
                int h = readShort(in);
                int imagePacked = in.readUnsignedByte();
                // A local table applies to this frame only; the global one stays for later frames.
                int[] table = (imagePacked & 0x80) != 0 ? readColorTable(in, imagePacked) : globalTable;
                if (table == null) {
                    throw new IOException("GIF frame without a colour table");
                }
                int[] indices = decodeLzw(in, w * h);
                // With disposal 3, the canvas is snapshotted before drawing, so after this frame's
                // bitmap is made it goes back to its state before the frame.
                int[] previous = disposal == DISPOSE_PREVIOUS ? canvas.clone() : null;
                int[] rows = new int[h];
                for (int r = 0; r < h; r++) {
                    rows[r] = r;
                }
                // Bit 6 marks interlace; without it, stored row r is image row r.
                if ((imagePacked & 0x40) != 0) {
                    int r = 0;
                    for (int[] pass : INTERLACE_PASSES) {
                        for (int y = pass[0]; y < h; y += pass[1]) {
                            rows[r++] = y;
                        }
                    }
                }
                for (int r = 0; r < h; r++) {
                    int y = top + rows[r];
                    for (int x = 0; x < w; x++) {
                        int index = indices[r * w + x];
                        // The canvas pixel is left as it was for the transparent index, for an
                        // index past the table, and for a position off the right or bottom edge.
                        // Left and top are unsigned, so there is no negative edge.
                        if (index != transparent && index < table.length && left + x < width && y < height) {
                            canvas[y * width + left + x] = table[index];
                        }
                    }
                }
                // Disposal runs only after this bitmap is made, so the frame shows its own pixels
                // before they are cleared or restored.
                mFrames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                if (disposal == DISPOSE_BACKGROUND) {
                    // The fill is the background colour only when the frame has no transparent
                    // index and the background index is in the global table; otherwise it is 0,
                    // transparent black. Only the frame's rectangle, clipped to the canvas, is
                    // filled.
                    int fill = transparent < 0 && globalTable != null && background < globalTable.length
                            ? globalTable[background] : 0;
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        for (int x = left; x < Math.min(left + w, width); x++) {
                            canvas[y * width + x] = fill;
                        }
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
                disposal = 0;
                transparent = -1;
            } else {
                // Any other block byte ends the read with an exception.
                throw new IOException("unknown GIF block 0x" + Integer.toHexString(block));
            }
        }
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    public Bitmap getFrame(int index) {
        return mFrames.get(index);
    }

    private static int readShort(DataInputStream in) throws IOException {
        // Little-endian, low byte first: bytes 0x25, 0x01 give 0x125 = 293.
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private static int[] readColorTable(DataInputStream in, int packed) throws IOException {
        // 2 << n entries: low bits 0 give 2 and 7 give 256. Each entry is three bytes R, G, B, and
        // alpha is forced opaque.
        int[] table = new int[2 << (packed & 7)];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xff000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }
        return table;
    }

    private static byte[] readSubBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sub-blocks are a length byte then that many bytes, up to a zero length byte. A bare zero
        // gives an empty array.
        for (int size = in.readUnsignedByte(); size > 0; size = in.readUnsignedByte()) {
            byte[] block = new byte[size];
            in.readFully(block);
            out.write(block);
        }
        return out.toByteArray();
    }

    /**
     * Variable-length LZW with codes packed from the low bit, as GIF stores them.
     */
    private static int[] decodeLzw(DataInputStream in, int count) throws IOException {
        int minCodeSize = in.readUnsignedByte();
        byte[] data = readSubBlocks(in);
        // The data is already consumed when the size is checked. Codes start at minCodeSize + 1
        // bits and may grow to 12.
        if (minCodeSize < 1 || minCodeSize > 11) {
            throw new IOException("bad LZW code size " + minCodeSize);
        }
        // The end code is clear + 1 and the first free code is clear + 2. For example, minCodeSize
        // 2 gives clear 4, end 5 and next 6.
        int clear = 1 << minCodeSize;
        // Each dictionary code above the literals is its prefix code plus one final index. The
        // stack holds one string reversed, at most 4096 indices plus the extra first index of the
        // code == next case.
        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        int[] stack = new int[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = i;
        }
        int[] out = new int[count];
        int n = 0;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int bitCount = 0;
        int pos = 0;
        // Decoding stops once count indices exist, so the end code and trailing bits are never
        // read.
        while (n < count) {
            while (bitCount < codeSize) {
                if (pos >= data.length) {
                    throw new IOException("GIF image data cut short");
                }
                // New bytes go above the bits already held, because codes are packed from the low
                // bit.
                bits |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            // With codeSize 3 and bits 0b101100, the code is 0b100 = 4 and 0b101 stays for the
            // next code.
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                throw new IOException("GIF image data cut short");
            }
            // The first code after a clear, or at the start, must be a literal. It is written
            // directly and adds no dictionary entry.
            if (old == -1) {
                if (code > clear) {
                    throw new IOException("bad LZW code " + code);
                }
                out[n++] = code;
                old = first = code;
                continue;
            }
            int sp = 0;
            int current = code;
            // A code equal to next is the one not yet defined: old's string plus its own first
            // index. That first index is pushed first, so it comes out last.
            if (code >= next) {
                if (code > next) {
                    throw new IOException("bad LZW code " + code);
                }
                stack[sp++] = first;
                current = old;
            }
            // Following the prefixes pushes the string's indices last to first, down to a literal.
            while (current >= clear) {
                stack[sp++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current];
            stack[sp++] = first;
            // Once 4096 codes exist, no entries are added and the size stays 12 until a clear.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = first;
                next++;
                // The size grows when next reaches 1 << codeSize. With minCodeSize 2, 3-bit codes
                // become 4-bit when next reaches 8.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = code;
            // Indices past count are dropped, so a long final string cannot overrun out.
            while (sp > 0 && n < count) {
                out[n++] = stack[--sp];
            }
        }
        return out;
    }
}
