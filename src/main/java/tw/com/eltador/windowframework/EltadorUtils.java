/*
 * Static helpers for the frame code: they convert between byte arrays and uppercase hex strings,
 * join two arrays, and compute an XOR checksum byte.
 */
package tw.com.eltador.windowframework;

public class EltadorUtils {
    public EltadorUtils(){

    }
    /**
     * Two uppercase digits per byte, so {0x0A, (byte)0xFF} gives "0AFF"; null yields the text
     * "null" and an empty array an empty string.
     */
    static public String toHexString(byte[] buffer) {
        if (buffer == null)
            return "null";

        int iMax = buffer.length - 1;
        if (iMax == -1)
            return "";

        StringBuilder b = new StringBuilder();
        for (int i = 0; ; i++) {
            b.append(String.format("%02X", (int) (buffer[i] & 0xff)));
            if (i == iMax)
                return b.toString();
        }
    }
    /**
     * Inverse of toHexString and case-insensitive: "0aff" gives {0x0A, (byte)0xFF}. An odd
     * trailing character is ignored, and non-hex text makes Integer.parseInt throw
     * NumberFormatException.
     */
    static public byte[] hexStr2Bytes(String src) {
        if (src == null) {
            return null;
        }

        if (src.length() == 0) {
            return (new byte[] {});
        }
        int nNum = src.length() / 2;
        byte[] bs = new byte[nNum];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2),
                    16);
        }
        return bs;
    }
    static public byte[] mergeByteArrays(byte[] currentData , byte[] baseData) {
        if (currentData == null) {
            byte[] returnByteArray = new byte[baseData.length];
            System.arraycopy(baseData, 0, returnByteArray, 0, baseData.length);
            return returnByteArray;
        }
        int byteSum = currentData.length + baseData.length;
        byte[] bt3 = new byte[byteSum];
        System.arraycopy(currentData, 0, bt3, 0, currentData.length);
        System.arraycopy(baseData, 0, bt3, currentData.length, baseData.length);
        return bt3;
    }
    static public int getCheckSumByte(byte[] data){
        // XOR of all bytes, so 12 34 gives 0x26; fewer than two bytes gives 0, not the single byte
        // itself.
        if (data.length < 2){
            return 0;
        }

        int check_sum = (data[0] & 0xff);
        //計算binary
        for( int i=1;i< data.length;i++){
            check_sum ^=(data[i] & 0xff);
        }
        check_sum &= 0xff;
        return check_sum;
    }
    static public int getCheckSumByte(byte[] data , int nLen){

        // Same XOR over only the first nLen bytes, so getCheckSumByte(frame, frame.length - 1)
        // yields the value EltadorTransHeder.checkSum expects in the last byte.
        if (nLen < 2){
            return 0;
        }

        int check_sum = (data[0] & 0xff);
        //計算binary
        for( int i=1;i< nLen;i++){
            check_sum ^=(data[i] & 0xff);
        }
        check_sum &= 0xff;
        return check_sum;
    }

}
