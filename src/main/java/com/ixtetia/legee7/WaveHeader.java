/*
 * Serializes the header fields in file order into a byte array. Callers set the lengths and format
 * fields, and nothing here checks that they agree.
 */
package com.ixtetia.legee7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The canonical 44-byte RIFF/WAVE header of a PCM file, little-endian, from the fields FileUtil
 * fills in.
 */
public class WaveHeader {
    public final char fileID[] = {'R', 'I', 'F', 'F'};
    public int fileLength;
    public char wavTag[] = {'W', 'A', 'V', 'E'};
    public char FmtHdrID[] = {'f', 'm', 't', ' '};
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public char DataHdrID[] = {'d', 'a', 't', 'a'};
    public int DataHdrLeth;

    /**
     * The writes add up to 44 bytes: five 4-byte ids or ints, then 2+2+4+4+2+2, then two more
     * 4-byte values.
     */
    public byte[] getHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeChar(bos, fileID);
        writeInt(bos, fileLength);
        writeChar(bos, wavTag);
        writeChar(bos, FmtHdrID);
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        writeChar(bos, DataHdrID);
        writeInt(bos, DataHdrLeth);
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * The low byte is written first; for example, 0x1234 becomes 0x34, 0x12.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) {
        bos.write(s & 0xFF);
        bos.write((s >> 8) & 0xFF);
    }

    /**
     * The low half is written before the high half, so 36 becomes 24 00 00 00.
     */
    private void writeInt(ByteArrayOutputStream bos, int n) {
        writeShort(bos, n);
        writeShort(bos, n >> 16);
    }

    /**
     * Only the low 8 bits of each char are written, which is one byte for each ASCII letter of an
     * id.
     */
    private void writeChar(ByteArrayOutputStream bos, char[] id) {
        for (char c : id) {
            bos.write(c);
        }
    }
}
