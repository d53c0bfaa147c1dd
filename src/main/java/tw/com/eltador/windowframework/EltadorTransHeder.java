/*
 * Reassembles device frames from byte chunks and checks them. Two paths share the buffer
 * total_binary_data and its counters. On the first path, parserData starts a frame from its first
 * chunk and addData appends later chunks until nTotalSize bytes are in; isValidData then verifies
 * the XOR checksum. On the second path, addParserData treats input as a stream: it skips junk
 * before a header, cuts off one complete new- or old-format frame as a hex string, and keeps the
 * rest for the next call. parserData begins with resetData, so it discards anything addParserData
 * had buffered.
 */
package tw.com.eltador.windowframework;

import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

public class EltadorTransHeder {
    public int nDataType = 0;
    public int nTotalSize = 0;
    /**
     * Holds the frame being assembled; it is null, empty, or partly filled depending on which
     * method last ran.
     */
    public byte[] total_binary_data = null;
    public static final String LOGCAT = "EltadorTransHeder";
    boolean bNewCommand =false;
    /**
     * True while a frame started by parserData still lacks bytes.
     */
    boolean bWaitingData = false;
    /**
     * Count of bytes already copied into total_binary_data by parserData and addData.
     */
    int nReceiveData = 0;
    Object processLock = new Object();
    public EltadorTransHeder(){
    }
    //return true if is 55AA or 55BB (parser ok)
    //return false otherwise (e.g. 0x53 old format)
    public boolean parserData(byte[] a_data){
        int pos = 0;
        resetData();
        if (a_data == null || a_data.length < 4) {
            total_binary_data = null;
            return bNewCommand;
        }
        // Bytes 0–1 are the big-endian frame type and bytes 2–3 a big-endian length; the whole
        // frame is that length plus 5, so 00 03 gives 8 bytes.
        nDataType = (int)( (a_data[pos++] & 0xff) << 8);
        nDataType += (int)(a_data[pos++] & 0xff);
        nTotalSize = (int)( (a_data[pos++] & 0xff) << 8);
        nTotalSize += (int)(a_data[pos++] & 0xff);
        nTotalSize += 5;
        if (nDataType == WindowEltador.INT_APP_TO_DEVICE_COMMAND || nDataType == WindowEltador.INT_DEVICE_TO_APP_COMMAND) {
            bNewCommand = true;
            total_binary_data = new byte[nTotalSize];
            // nReceiveData is 0 after resetData, so this copies at most one frame's worth from the
            // start of the chunk; bytes past nTotalSize are dropped.
            int nCopy = Math.min(a_data.length, nTotalSize - nReceiveData);
            System.arraycopy(a_data, 0, total_binary_data, nReceiveData , nCopy);
            nReceiveData += nCopy;
            if (nReceiveData < nTotalSize){
                bWaitingData = true;
            }else{
                bWaitingData = false;
            }
        }else{
            // Unknown types leave nothing buffered, so a following addData copies nothing.
            total_binary_data = null;
            bNewCommand = false;
        }
        return bNewCommand;
    }
    public  boolean addData(byte [] a_data){
        // With no buffer the space is 0 and nothing is copied; Math.max keeps a negative remainder
        // from reaching arraycopy.
        int nSpace = (total_binary_data == null) ? 0 : total_binary_data.length - nReceiveData;
        int nCopy = Math.min(a_data.length, Math.max(nSpace, 0));
        if (nCopy > 0) {
            System.arraycopy(a_data, 0, total_binary_data, nReceiveData , nCopy);
        }
        // Returns true once nTotalSize bytes are in; bytes in the chunk beyond the frame end are
        // discarded.
        nReceiveData += nCopy;
        if (nReceiveData < nTotalSize){
            bWaitingData = true;
        }else{
            bWaitingData = false;
        }
        return !bWaitingData;
    }
    public boolean isValidData(){
        byte [] data =total_binary_data;
        return checkSum(data);
    }
    public void resetData(){
        nReceiveData = 0;
        nDataType = 0;
        nTotalSize = 0;
        bNewCommand =false;
        bWaitingData = false;
        total_binary_data = new byte[0];
    }
    public boolean checkSum(byte[] data) {
        // XOR of every byte except the last, compared to the last byte: for 01 02 03, 01 XOR 02 is
        // 03, so it passes. The array needs at least one byte.
        int check_sum = (data[0] & 0xff);
        //計算binary
        for( int i=1;i< data.length - 1;i++){
            check_sum ^=(data[i] & 0xff);
        }
        check_sum &= 0xff;
        //系統傳回來的checksum
        byte system_checksum_byte = data[data.length-1];
        int system_checksum = (int)(system_checksum_byte & 0xff);
        return (check_sum == system_checksum) ? true: false;
    }
    public byte[] mergeByteArrays(byte[] currentData , byte[] baseData) {
        // A null first array returns a copy of the second; otherwise the result is currentData
        // followed by baseData.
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
    public byte[] subdataWithRange(byte [] currentData ,int nLoc, int nlen){
        byte[] returnByteArray = new byte[nlen];
        // Copies nlen bytes starting at nLoc; the range must lie inside currentData or arraycopy
        // throws.
        System.arraycopy(currentData, nLoc ,returnByteArray, 0, nlen);
        return returnByteArray;

    }
    //獲得指令開始的位置，可能有舊格式的夾雜，會回傳nLoc
    public int getHeaderIndex(byte [] currentData){
        // Side effect: nDataType is left as the last value tested, and addParserData reads it to
        // tell which format was found, 0x53 for an old-format byte or else the two-byte type. At
        // each position the one-byte 0x53 test comes first, and the last byte is never tested
        // alone, so a match always has at least one byte after it.
        int len = currentData.length;
        for(int i=0;i<len-1;i++){
            nDataType = (int)(currentData [i] & 0xff) ;
            SDKLog.c(LOGCAT + "位置 nDataType0x53=" + nDataType);
            if(nDataType ==0x53){//代表舊格式
                return i;
            }
            nDataType = (int)(currentData [i] & 0xff) << 8 ;
            nDataType += (int)(currentData [i+1] & 0xff);
            SDKLog.c(LOGCAT + "位置 nDataType="+nDataType+"x="+i);
            if(nDataType == WindowEltador.INT_APP_TO_DEVICE_COMMAND || nDataType == WindowEltador.INT_DEVICE_TO_APP_COMMAND){
                return i;
            }
        }
        return -1;
    }
    public String addParserData(byte[] new_binary_data){
        // Passing null adds nothing but still tries to cut a frame from bytes left over earlier,
        // since each call returns at most one frame.
        Log.d(LOGCAT, "addParserData >>");
        String returnBinaryStr = null;
        byte[] new_total_binary_data=null;
        int nStartIndex ;
        //合併新舊資料
        if(new_binary_data !=null) total_binary_data = mergeByteArrays(total_binary_data, new_binary_data);
        //至少要有七個資料才開始判斷，因為舊型指令長度為7，避免處理多餘資料
        if (total_binary_data == null || total_binary_data.length < 7){
            return null;
        }
        //因為port反應過來的資料，可能會有前面有多餘資料，只有取到本次正確指令就好，多餘要先刪除
        nStartIndex = getHeaderIndex(total_binary_data);
        Log.d(LOGCAT, "找到頭位置 nStartIndex="+nStartIndex);
        if( nStartIndex == -1 ){
            //沒找到命令
            if ((total_binary_data[total_binary_data.length - 1] & 0xff) == 0x55) {
                // Only a trailing 0x55 byte is kept, so it can pair with the first byte of the
                // next chunk when the search repeats; all other bytes are dropped.
                total_binary_data = subdataWithRange(total_binary_data, total_binary_data.length - 1, 1);
            } else {
                total_binary_data = null;
            }
            Log.d(LOGCAT, "addParserData nStartIndex == -1 <<3");
            return null;
        }
        //找到可能是指令的頭位置，但是開始，因為可能前面有不相干的資料，要先刪除，把後面剩餘的資料再轉回來
        new_total_binary_data = subdataWithRange(total_binary_data,nStartIndex ,total_binary_data.length - nStartIndex);
        // Leading junk is removed even when the frame below turns out incomplete, so the next call
        // starts at the header.
        total_binary_data = new_total_binary_data;
        nTotalSize = 0;
        if (nDataType == WindowEltador.INT_APP_TO_DEVICE_COMMAND || nDataType == WindowEltador.INT_DEVICE_TO_APP_COMMAND) {
            //新型命令
            bNewCommand = true;
            nDataType = (int)(new_total_binary_data[0] & 0xff) << 8 ;
            nDataType += (int)(new_total_binary_data[1] & 0xff);
            nTotalSize = (int)(new_total_binary_data[2] & 0xff) << 8 ;
            nTotalSize += (int)(new_total_binary_data[3] & 0xff);
            nTotalSize += 5;
            Log.d(LOGCAT, "是新型命令");
        }else{
            if(nDataType ==0x53){
                Log.d(LOGCAT, "舊型命令");
                nTotalSize = 7;
            }else{
                Log.d(LOGCAT, "addParserData 不應該出現");
            }
        }
        Log.d(LOGCAT, "addParserData 新命令total_binary_data.size()="+ total_binary_data.length);
        returnBinaryStr = null;
        if (total_binary_data==null) Log.d(LOGCAT, "total_binary_data==null");
        // With fewer than nTotalSize bytes buffered, nothing is returned and the trimmed bytes
        // wait for more data.
        if (total_binary_data.length >= nTotalSize ){
            byte [] new_command_data=new byte[nTotalSize];
            System.arraycopy(total_binary_data,0,new_command_data,0,nTotalSize);
            returnBinaryStr = EltadorUtils.toHexString(new_command_data);
            // Bytes after the frame stay buffered for the next call; an exact fit sets the buffer
            // to null.
            if(total_binary_data.length > nTotalSize){
                total_binary_data = subdataWithRange(total_binary_data,nTotalSize,total_binary_data.length - nTotalSize);
            }else{
                total_binary_data = null;
            }
            Log.d(LOGCAT, "找到命令="+ returnBinaryStr);
            Log.d(LOGCAT, "addParserData <<1");
            return returnBinaryStr;
        }
        Log.d(LOGCAT, "addParserData <<2");
        Log.d(LOGCAT, "沒找到命令");
        return null;
    }
}
