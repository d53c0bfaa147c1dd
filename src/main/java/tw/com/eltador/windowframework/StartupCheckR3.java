/*
 * Decodes a 35-byte startup-check report into public fields and formats them back as text.
 * parserData walks the array with one running offset, reading unsigned bytes, signed 16-bit
 * little-endian values and one 32-bit value in a fixed order. getDisplayString prints all twenty
 * values in that same order, starting with u8gbStartupMode. The two methods share only the fields,
 * so display after parsing to see packet data.
 */
package tw.com.eltador.windowframework;

public class StartupCheckR3 {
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
    /********  bit ************
     * bit0: vacuum_servo_calibrated
     * bit1: tear_master_servo_calibrated
     * bit2: tear_servo_calibrated
     */
    public int u8st_servo_calibrated;
    /* 真空馬達轉速*/
    public int i16giVaccumRealRPM;
    /* 吸進壓力與接續分析時的時序*/
    public  int[] i16giPressure = new int[3];		/* 0:溢散時,、1:吸氣時、... */
    /* 下刀加速度的sensor值*/
    public int u8gbRocknRoll;    //0~63 越大晃動越大剪線希望是0

    /*  齒寬所需接續算出來的 */
    public  int[] u8gwVacuumMaveI = new int[2];
    /*  每一個中段校正扭力*/
    public  int[] i16giLMTorque = new int[3];
    /*  每一個上層校正扭力*/
    public  int[] i16giUMTorque = new int[3];
    /*  上下層平均扭力*/
    public int i16giTorqueAve;
    /* 上下層的target*/
    public int i16giTargetRPM;
    /* 真空馬達 PWM duty 變化量*/
    public int u8gbVACUUM_PWM_DUTY_Delta;
    /**
     * Filled from four bytes, low byte first, and held in a signed Java int.
     */
    public int u32gdMotorLCMeter;
    /* bit 0:有溢散 */
    public int u8gbStartupMode ;

    /************************************
     * getDisplayString
     ***********************************/
    public String getDisplayString() {
        // The order here matches the parse order, with u8gbStartupMode first even though it is
        // declared last; each value is followed by a space.
        StringBuilder strbuf = new StringBuilder();

        strbuf.append(String.format("%d ", u8gbStartupMode));
        strbuf.append(String.format("%d ", u8gbStartupErr));
        strbuf.append(String.format("%d ", u8st_servo_calibrated));
        strbuf.append(String.format("%d ", i16giVaccumRealRPM));
        for(int i=0; i<3; i++)
            strbuf.append(String.format("%d ", i16giPressure[i]));
        strbuf.append(String.format("%d ", u8gbRocknRoll));
        for(int i=0; i<2; i++)
            strbuf.append(String.format("%d ", u8gwVacuumMaveI[i]));
        for(int i=0; i<3; i++)
            strbuf.append(String.format("%d ", i16giLMTorque[i]));
        for(int i=0; i<3; i++)
            strbuf.append(String.format("%d ", i16giUMTorque[i]));
        strbuf.append(String.format("%d ", i16giTorqueAve));
        strbuf.append(String.format("%d ", i16giTargetRPM));
        strbuf.append(String.format("%d ", u8gbVACUUM_PWM_DUTY_Delta));
        strbuf.append(String.format("%d ", u32gdMotorLCMeter));
        return strbuf.toString();
    }

    /************************************
     * parserData
     ***********************************/
    public void parserData(byte[] updata) {
        int i, offset;

        // Any other length returns without touching a field, so the previous report's values stay
        // in place. The 35 comes from 3 single bytes, 2 for the RPM, 6 for three pressures, 1 for
        // u8gbRocknRoll, 2 for u8gwVacuumMaveI, 12 for the two torque arrays, 2 + 2 for the
        // average and target, 1 for the PWM delta and 4 for u32gdMotorLCMeter.
        if(updata.length != 35) return;

        offset = 0;
        u8gbStartupMode = updata[offset++] & 0xff;
        u8gbStartupErr = updata[offset++] & 0xff;
        u8st_servo_calibrated = updata[offset++] & 0xff;

        i16giVaccumRealRPM = updata[offset++] & 0xff;
        i16giVaccumRealRPM += (updata[offset++] & 0xff) << 8;
        // Read low byte first; values above 32767 are folded to negatives, so the bytes 0x00, 0x80
        // read as 32768 and become -32768.
        if(i16giVaccumRealRPM > 32767)	i16giVaccumRealRPM -= 0x10000;

        for(i=0; i<3; i++) {
            i16giPressure[i] = updata[offset++] & 0xff;
            i16giPressure[i] += (updata[offset++] & 0xff) << 8;
            if (i16giPressure[i] > 32767) i16giPressure[i] -= 0x10000;
        }

        u8gbRocknRoll	  = updata[offset++] & 0xff;

        for(i=0; i<2; i++) {
            // One unsigned byte each, 0 to 255, with no sign folding.
            u8gwVacuumMaveI[i] = updata[offset++] & 0xff;
        }

        for(i=0; i<3; i++) {
            i16giLMTorque[i] = updata[offset++] & 0xff;
            i16giLMTorque[i] += (updata[offset++] & 0xff) << 8;
            if (i16giLMTorque[i] > 32767) i16giLMTorque[i] -= 0x10000;
        }

        for(i=0; i<3; i++) {
            i16giUMTorque[i] = updata[offset++] & 0xff;
            i16giUMTorque[i] += (updata[offset++] & 0xff) << 8;
            if (i16giUMTorque[i] > 32767) i16giUMTorque[i] -= 0x10000;
        }

        i16giTorqueAve = updata[offset++] & 0xff;
        i16giTorqueAve += (updata[offset++] & 0xff) << 8;
        if(i16giTorqueAve > 32767)	i16giTorqueAve -= 0x10000;

        i16giTargetRPM  = updata[offset++] & 0xff;
        i16giTargetRPM += (updata[offset++] & 0xff) << 8;
        if(i16giTargetRPM > 32767)	i16giTargetRPM -= 0x10000;

        u8gbVACUUM_PWM_DUTY_Delta = updata[offset++] & 0xff;
        // Assembled low byte first. A top byte of 0x80 or more shifts into the int's sign bit, so
        // the stored value is negative: the bytes 0x00, 0x00, 0x00, 0x80 give -2147483648.
        u32gdMotorLCMeter = updata[offset++] & 0xff;
        u32gdMotorLCMeter += (updata[offset++] & 0xff) << 8;
        u32gdMotorLCMeter += (updata[offset++] & 0xff) << 16;
        u32gdMotorLCMeter += (updata[offset++] & 0xff) << 24;
    }
}
