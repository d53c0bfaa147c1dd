/*
 * Decodes a 25-byte hardware check record into integer fields and formats them as one
 * space-separated line. getDisplayString prints the 16 values in the order parserData reads them,
 * each followed by a space; before parserData runs, every value prints as 0.
 */
package tw.com.eltador.windowframework;

public class HWCheckLis2S {
    int u8gbHWerror;

    int u8AD_BAT;
    int u8AD_VREF;

    /**
     * Five unsigned byte values and five signed 16-bit values, filled in index order.
     */
    int []u8bCheckPS = new int[5];
    int []i16bGetPS = new int[5];

    int u8bCheckGS;
    int i16LMCZeroLevel;
    int i16UMCZeroLevel;
    int i16VacuumMaveI;

    public void  parserData(byte [] a_data){
        int i=0, pos = 0;
        // Null or shorter input returns without touching the fields. The layout is 1 + 2 + 5
        // single bytes, five 2-byte values, 1 byte, then three 2-byte values, which totals 25.
        if (a_data == null || a_data.length < 25) return;

        u8gbHWerror = (a_data[pos++] & 0xff);

        u8AD_BAT = (a_data[pos++] & 0xff);
        u8AD_VREF = (a_data[pos++] & 0xff);

        for(i=0;i<5;i++) {
            u8bCheckPS[i] = (a_data[pos++] & 0xff);
        }

        for(i=0;i<5;i++) {
            // Two-byte values are little-endian and signed: FE FF gives 0xFFFE = 65534, which is
            // above 32767, so 65536 is subtracted to give -2.
            i16bGetPS[i] = (a_data[pos++] & 0xff);
            i16bGetPS[i] += (a_data[pos++] & 0xff) << 8;
            if (i16bGetPS[i] > 32767) i16bGetPS[i] -=65536;
        }

        u8bCheckGS = (a_data[pos++] & 0xff);

        // The three trailing 16-bit values use the same little-endian, sign-corrected decoding as
        // the loop above.
        i16LMCZeroLevel = (a_data[pos++] & 0xff);
        i16LMCZeroLevel += (a_data[pos++] & 0xff) << 8;
        if (i16LMCZeroLevel > 32767) i16LMCZeroLevel -=65536;

        i16UMCZeroLevel = (a_data[pos++] & 0xff);
        i16UMCZeroLevel += (a_data[pos++] & 0xff) << 8;
        if (i16UMCZeroLevel > 32767) i16UMCZeroLevel -=65536;

        i16VacuumMaveI = (a_data[pos++] & 0xff);
        i16VacuumMaveI += (a_data[pos++] & 0xff) << 8;
        if (i16VacuumMaveI > 32767) i16VacuumMaveI -=65536;
    }


    public String getDisplayString(){
        StringBuilder sb = new StringBuilder();
        int i;

        sb.append(String.format("%d ", u8gbHWerror));

        sb.append(String.format("%d ", u8AD_BAT));
        sb.append(String.format("%d ", u8AD_VREF));

        for(i=0;i<5;i++) {
            sb.append(String.format("%d ", u8bCheckPS[i]));
        }

        for(i=0;i<5;i++) {
            sb.append(String.format("%d ", i16bGetPS[i]));
        }

        sb.append(String.format("%d ",u8bCheckGS));
        sb.append(String.format("%d ",i16LMCZeroLevel));
        sb.append(String.format("%d ",i16UMCZeroLevel));
        sb.append(String.format("%d ",i16VacuumMaveI));

        return sb.toString();
    }
}
