/*
 * Parses an 8-byte little-endian thumbnail header into start point, width and height, all
 * unsigned.
 */
package com.ixtetia.legee7;

public class RunLengthHeaderThumb {

    public int startX = 0;
    public int startY = 0;
    public int width = 0;
    public int height = 0;


    public static int size() { return 8; }

    public RunLengthHeaderThumb() {

    }

    /**
     * r needs at least 8 bytes; e.g. 0x34,0x12 gives 0x1234, 4660, and each value stays in
     * 0..65535.
     */
    public RunLengthHeaderThumb(byte[] r) {
        startX = r[0] & 0xff;
        startX += (r[1] & 0xff) << 8;

        startY = r[2] & 0xff;
        startY += (r[3] & 0xff) << 8;

        width = r[4] & 0xff;
        width += (r[5] & 0xff) << 8;

        height = r[6] & 0xff;
        height += (r[7] & 0xff) << 8;
    }

    public void reset() {
        startX = 0;
        startY = 0;
        width = 0;
        height = 0;
    }

}
