/*
 * Parses a 17-byte little-endian header into a start point, width and height, a signed shift, a
 * signed robot position and a one-byte posture index, and keeps the raw bytes in data. The
 * no-argument constructor leaves every field zero and data zero-filled.
 */
package com.ixtetia.legee7;

public class RunLengthHeader {
    public int startX = 0;
    public int startY = 0;
    public int width = 0;
    public int height = 0;
    public int shiftX = 0;
    public int shiftY = 0;
    public int robotX = 0;
    public int robotY = 0;
    public int nRobotPostureIndex = 0;

    public byte[] data;

    public RunLengthHeader() {
        data = new byte[size()];

    }

    public static int size() {
        return 17;
    }

    // Little-endian 16-bit fields; shift and robot coordinates are signed
    public RunLengthHeader(byte[] r) {

        data = new byte[size()];

        startX = r[0] & 0xff;
        startX += (r[1] & 0xff) << 8;

        startY = r[2] & 0xff;
        startY += (r[3] & 0xff) << 8;

        width = r[4] & 0xff;
        width += (r[5] & 0xff) << 8;

        height = r[6] & 0xff;
        height += (r[7] & 0xff) << 8;

        shiftX = r[8] & 0xff;
        shiftX += (r[9] & 0xff) << 8;

        shiftY = r[10] & 0xff;
        shiftY += (r[11] & 0xff) << 8;

        // Values above 32767 are taken as negative, e.g. bytes 0xFE,0xFF give 65534 and then -2.
        if(shiftX > 32767) shiftX -= 65536;
        if(shiftY > 32767) shiftY -= 65536;

        robotX = r[12] & 0xff;
        robotX += (r[13] & 0xff) << 8;

        robotY = r[14] & 0xff;
        robotY += (r[15] & 0xff) << 8;

        if(robotX > 32767) robotX -= 65536;
        if(robotY > 32767) robotY -= 65536;

        nRobotPostureIndex = r[16] & 0xff;

        // r must hold at least 17 bytes; any bytes past the 17th are ignored.
        System.arraycopy(r, 0, data, 0, size());
    }

    /**
     * Clears only the parsed fields; data keeps its old bytes, so the two can disagree afterwards.
     */
    public void reset() {
        startX = 0;
        startY = 0;
        width = 0;
        height = 0;
        shiftX = 0;
        shiftY = 0;
        robotX = 0;
        robotY = 0;
        nRobotPostureIndex = 0;
    }
    /**
     * Zeroes bytes 8 to 11, the two shift fields, in data and in the parsed fields, keeping both
     * in step.
     */
    public void resetShift() {
        for(int i = 0; i < 4; i ++) {
            data[8+i] = 0;
        }
        shiftX = 0;
        shiftY = 0;
    }

}
