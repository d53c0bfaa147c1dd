/*
 * Parses one received frame, given as a hex string, into its length, command type and payload,
 * then pulls command-specific numbers out of the payload. The constructor decodes the hex to
 * bytes, parserCommandData reads the header and slices the string, and prepareByCommandTypeInt
 * switches on the command type to fill nWorkMode, nAskPacketNum or nUploadAudioSize. All parsing
 * happens once in the constructor; the getters only return or re-decode what it stored.
 */
package tw.com.eltador.windowframework;

public class EltadorCommand {
    /**
     * Payload length in bytes: the frame's length field minus 4, capped to what the string
     * actually holds and floored at 0.
     */
    public int nDataLength = 0;
    public String sCommandTypeHex = null;
    public String sReceivedString = null;
    public String sDataString = null;
    public byte[] commandData = null;
    public int nAskPacketNum = 0;
    public int nWorkMode = 0;
    public long nCommandType = 0;
    public int nUploadAudioSize = 0;

    public EltadorCommand(){
        nDataLength = 0;
        sCommandTypeHex = null;
        sReceivedString = null;
        sDataString = null;
        commandData = null;
        nAskPacketNum = 0;
        nWorkMode = 0;
        nCommandType = 0;
        nUploadAudioSize = 0;
    }

    public EltadorCommand(String a_receivedString){
        this();//call EltadorCommand()
        sReceivedString = a_receivedString;
        commandData = EltadorUtils.hexStr2Bytes(sReceivedString);
        parserCommandData();
    }
    private void parserCommandData(){

        System.out.println("parserCommandData="+sReceivedString);
        // Frames under 8 bytes leave every field at its default, so sDataString stays null and
        // getData returns null.
        if (commandData == null || commandData.length < 8) return;
        // Bytes 2–3 hold a big-endian length; for example 00 0C gives 12, and subtracting 4 leaves
        // 8 payload bytes.
        nDataLength = (int)((commandData[2] & 0xff) << 8);
        nDataLength = nDataLength | (int)(commandData[3] & 0xff);
        nDataLength = nDataLength - 4;//扣除指令
        // The header takes 16 hex characters (8 bytes), so a 30-character string has room for
        // (30-16)/2 = 7 payload bytes, and a larger length field is cut down to that.
        int nAvailable = (sReceivedString.length() - 16) / 2;
        if (nDataLength > nAvailable) nDataLength = nAvailable;
        if (nDataLength < 0) nDataLength = 0;
        // Characters 8–15 are bytes 4–7, the command type; the payload starts at character 16, two
        // characters per byte.
        sCommandTypeHex = sReceivedString.substring(8,8+8);
        sDataString = sReceivedString.substring(16, 16 +(nDataLength*2) );//2位Hex產生1個byte
        // The type must be parsed before prepareByCommandTypeInt, which switches on it.
        nCommandType = getCommandTypeInt();
        prepareByCommandTypeInt();
    }
    //取出需要的變數
    private void prepareByCommandTypeInt() {
        // Decoding sDataString here means the index checks below are against the payload only, not
        // the header.
        byte[] a_command_data = EltadorUtils.hexStr2Bytes(sDataString);

        // The switch cases are int constants, so the long is narrowed first. 0x80100000 becomes a
        // negative int and still matches INT_Request_VF_Log_To_Mobile.
        switch ((int) nCommandType) {

            case WindowEltador.INT_Request_VF_Log_To_Mobile:
                if (a_command_data.length > 4) {
                    // Big-endian 32-bit size from payload bytes 1–4, with byte 0 skipped: 00 00 01
                    // 00 00 gives 65536. A first size byte of 0x80 or more yields a negative int.
                    nUploadAudioSize = (int) (a_command_data[4] & 0xff);
                    nUploadAudioSize += ((int) (a_command_data[3] & 0xff)) << 8;
                    nUploadAudioSize += ((int) (a_command_data[2] & 0xff)) << 16;
                    nUploadAudioSize += ((int) (a_command_data[1] & 0xff)) << 24;
                }
                break;
            case WindowEltador.INT_Eltador_Ask_Start_Download_FW:
                if (a_command_data.length > 0) {
                    // Read without a 0xff mask, so payload byte values 0x80–0xFF give negative
                    // work modes here, unlike the audio cases that mask.
                    nWorkMode = (int) a_command_data[0];
                }
                break;
            case WindowEltador.INT_Eltador_Ask_Send_FW_Packet:
                if (a_command_data.length > 1) {
                    // Big-endian 16-bit packet number from payload bytes 0–1: 01 02 gives 258.
                    nAskPacketNum = (int) (a_command_data[1] & 0xff);
                    nAskPacketNum += ((int) (a_command_data[0] & 0xff)) << 8;
                }
                break;
            case WindowEltador.INT_Eltador_Ask_Start_Download_Audio:
                if (a_command_data.length > 0) {
                    nWorkMode = (int) (a_command_data[0] & 0xff);
                }
                break;
            case WindowEltador.INT_Eltador_Ask_Send_Audio_Packet:
                if (a_command_data.length > 1) {
                    nAskPacketNum = (int) (a_command_data[1] & 0xff);
                    nAskPacketNum += ((int) (a_command_data[0] & 0xff)) << 8;
                }
                break;
            case WindowEltador.INT_Eltador_Enter_Create_Voice_Page:
                if (a_command_data.length > 0) {
                    nWorkMode = (int) a_command_data[0];
                }
                break;
            case 0xE100FE00:
            case WindowEltador.INT_Eltador_Ask_Send_Create_Voice_Packet:
                if (a_command_data.length > 1) {
                    nAskPacketNum = (int) (a_command_data[1] & 0xff);
                    nAskPacketNum += ((int) (a_command_data[0] & 0xff)) << 8;
                }
                break;
            case 0xE10FFE00:
            case WindowEltador.INT_Eltador_Ask_Start_Upload_Create_Voice:
                if (a_command_data.length > 0) {
                    nWorkMode = (int) (a_command_data[0] & 0xff);
                }
                // 接著也讀取音訊大小
            case WindowEltador.INT_Request_Servo_Log:
                // Servo-log frames enter here directly and set only the size, leaving nWorkMode at
                // 0.
                if (a_command_data.length > 4) {
                    nUploadAudioSize = (int) (a_command_data[4] & 0xff);
                    nUploadAudioSize += ((int) (a_command_data[3] & 0xff)) << 8;
                    nUploadAudioSize += ((int) (a_command_data[2] & 0xff)) << 16;
                    nUploadAudioSize += ((int) (a_command_data[1] & 0xff)) << 24;
                }
                break;
            default:
                break;
        }
    }
    public int getDataLength(){
        return nDataLength;
    }
    public String getDataString(){
        return sDataString;
    }
    public byte[] getData(){
        // Decodes sDataString again on each call, returning a new array; null if the frame was too
        // short to parse.
        return EltadorUtils.hexStr2Bytes(sDataString);
    }
    public String getCommandString(){
        return sCommandTypeHex;
    }

    public long getCommandTypeInt(){
        // Eight hex digits always fit in a long, so values up to 0xFFFFFFFF stay positive here.
        return Long.parseLong(sCommandTypeHex, 16);
    }
    public int getAskPacketNum(){
        return nAskPacketNum;
    }
}
