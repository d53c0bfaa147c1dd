/*
 * Decodes a hardware-check packet into single-byte unsigned fields and four signed 16-bit
 * little-endian fields, and formats them as a text line.
 */
package tw.com.eltador.windowframework;

public class HWCheckDataR3 {
    int u8gbHWerror;//[1]
    int u8AD_BAT;//[1]
    int u8AD_VREF;//[1]
    int u8SprayIsExist;//[1]
    int u8BLEIsExist;//[1]
    int u8BTNIsExist;//[1]
    int u8bCheckPS;//[1]
    int i16bGetPS;
    int u8bCheckGS;//[1]
    int i16LMCZeroLevel;//2
    int i16UMCZeroLevel;//2
    int i16VacuumMaveI;//2

    /**
     * value must hold at least 16 bytes, since indexes 0 through 15 are read. Each byte is masked
     * with 0xFF to read it as 0–255 instead of Java's signed byte.
     */
    public void parserData(byte[] value) {
        u8gbHWerror   = (int)(value[0] & 0x00FF);
        u8AD_BAT      = (int)(value[1] & 0x00FF);
        u8AD_VREF     = (int)(value[2] & 0x00FF);
        u8SprayIsExist= (int)(value[3] & 0x00FF);
        u8BLEIsExist  = (int)(value[4] & 0x00FF);
        u8BTNIsExist  = (int)(value[5] & 0x00FF);
        u8bCheckPS    = (int)(value[6] & 0x00FF);
        // Low byte first, then high byte shifted by 8. Sums above 32767 are shifted down by 65536
        // to give the signed value; for example, bytes 0xFE, 0xFF give 254 + 65280 = 65534, which
        // becomes −2.
        i16bGetPS     = (int)(value[7] & 0x00FF)+
                        (int)((value[8] & 0x00FF) << 8);
        if (i16bGetPS > 32767) {
            i16bGetPS = i16bGetPS -  65536;
        }
        u8bCheckGS    = (int)(value[9] & 0x00FF) ;
        i16LMCZeroLevel   = (int)(value[10] & 0x00FF)+
                            (int)((value[11] & 0x00FF) << 8);
        if (i16LMCZeroLevel > 32767) {
            i16LMCZeroLevel = i16LMCZeroLevel -  65536;
        }
        i16UMCZeroLevel   = (int)(value[12] & 0x00FF)+
                            (int)((value[13] & 0x00FF) << 8);
        if (i16UMCZeroLevel > 32767) {
            i16UMCZeroLevel = i16UMCZeroLevel -  65536;
        }
        i16VacuumMaveI    = (int)(value[14] & 0x00FF)+
                            (int)((value[15] & 0x00FF) << 8);
        if (i16VacuumMaveI > 32767) {
            i16VacuumMaveI = i16VacuumMaveI -  65536;
        }
    }

    /**
     * Values come out in field order, each followed by a space, so the string ends with a trailing
     * space. u8SprayIsExist is printed in hex and all the others in decimal.
     */
    public String getDisplayString() {
        String strResult = String.format("%d ", u8gbHWerror);
        strResult += String.format("%d ", u8AD_BAT);
        strResult += String.format("%d ", u8AD_VREF);
        strResult += String.format("%X ", u8SprayIsExist);
        strResult += String.format("%d ", u8BLEIsExist);
        strResult += String.format("%d ", u8BTNIsExist);
        strResult += String.format("%d ", u8bCheckPS);
        strResult += String.format("%d ", i16bGetPS);
        strResult += String.format("%d ", u8bCheckGS);
        strResult += String.format("%d ", i16LMCZeroLevel);
        strResult += String.format("%d ", i16UMCZeroLevel);
        strResult += String.format("%d ", i16VacuumMaveI);
        return strResult;
    }
}
