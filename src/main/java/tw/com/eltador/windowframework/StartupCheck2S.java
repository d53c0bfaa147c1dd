/*
 * Holds one startup-check status report decoded from a raw byte packet. parserData fills the
 * public fields in a fixed order from a byte array, and getDisplayString prints the same values
 * back in that order as a space-separated line. The two methods share only the fields, so call
 * parserData first; before that, every value prints as 0.
 */
package tw.com.eltador.windowframework;

public class StartupCheck2S {
    /******** u8gbStartupErr bit ************
     * vacuum_welding           0 進入聲控熔接模式
     * vacuum_servo_cal            1  vacuum_servo 校正功能
     * tear_master_servo_cal   2  tear_master_servo 校正功能
     * tear_servo_cal          3  tear_servo 校正功能
     * read_write_servo_open   4  當一邊校正時，另一邊磁芯門自動打開
     * read_write_servo_close  5  當一邊校正時，另一邊磁芯門自動關閉
     * tear_servo_calibrated     6   撕線刀在上校正功能
     */
    public int u8gbStartupErr;
    /******** u8st_servo_calibrated bit ************
     * bit0: vacuum_servo_calibrated
     * bit1: tear_master_servo_calibrated
     * bit2: tear_servo_calibrated
     */
    public int u8st_servo_calibrated;
    /* 真空馬達轉速*/
    public int i16giVacuum_RPM;
    /* 吸進壓力與接續分析時的時序*/
    public int[] i16giPressure = new int[5];		/* 0:溢散時,、1:吸氣時、... */
    /* 下刀加速度的sensor值*/
    public int u8gbRocknRoll;	//0~63 越大晃動越大剪線希望是0
    /* 陀螺儀的補償值*/
    public int i8cGyroOffset;
    /* 如果馬達運轉會錯動暫時計算通氣壓力的0值補*/
    public  int[] i16iPressure0Ave= new int[2];

    /************************************
     * getDisplayString
     ***********************************/
    public String getDisplayString() {
        // Twelve numbers, each followed by a space, so the string ends with a trailing space.
        StringBuilder strbuf = new StringBuilder();

        strbuf.append(String.format("%d ", u8gbStartupErr));
        strbuf.append(String.format("%d ", u8st_servo_calibrated));
        strbuf.append(String.format("%d ", i16giVacuum_RPM));
        for(int i=0; i<5; i++)
            strbuf.append(String.format("%d ", i16giPressure[i]));
        strbuf.append(String.format("%d ", u8gbRocknRoll));
        strbuf.append(String.format("%d ", i8cGyroOffset));
        for(int i=0; i<2; i++)
            strbuf.append(String.format("%d ", i16iPressure0Ave[i]));
        return strbuf.toString();
    }

    /************************************
     * parserData
     ***********************************/
    public void parserData(byte[] updata) {
        int i, offset;

        offset = 0;

        // Reads exactly 20 bytes in this order: two unsigned bytes, one 16-bit value, five 16-bit
        // values, two single bytes, then two 16-bit values. No length check is made, so an array
        // shorter than 20 throws ArrayIndexOutOfBoundsException after the fields read so far have
        // already been updated.
        u8gbStartupErr = updata[offset++] & 0xff;
        u8st_servo_calibrated = updata[offset++] & 0xff;

        i16giVacuum_RPM = updata[offset++] & 0xff;
        i16giVacuum_RPM += (updata[offset++] & 0xff) <<8 ;
        // Each 16-bit field is read low byte first, then sign-folded: the bytes 0xFE, 0xFF give
        // 0xFFFE = 65534, which is above 32767 and becomes -2.
        if(i16giVacuum_RPM >32767)	i16giVacuum_RPM -=0x10000;

        for(i=0; i<5; i++)
        {
            i16giPressure[i] = updata[offset++] & 0xff;
            i16giPressure[i] += (updata[offset++] & 0xff) <<8 ;
            if(i16giPressure[i] >32767)	i16giPressure[i] -=0x10000;
        }

        u8gbRocknRoll	  = updata[offset++] & 0xff;
        // Not masked with 0xff, so the byte keeps its sign: 0xFF gives -1, unlike the unsigned
        // fields above.
        i8cGyroOffset	  = updata[offset++];

        for(i=0; i<2; i++) {
            i16iPressure0Ave[i] = updata[offset++] & 0xff;
            i16iPressure0Ave[i] += (updata[offset++] & 0xff) << 8;
            if (i16iPressure0Ave[i] > 32767) i16iPressure0Ave[i] -= 0x10000;
        }
    }
}
