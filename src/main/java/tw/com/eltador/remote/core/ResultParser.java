/*
 * Decodes hex-string replies into Result objects and computes the XOR checksum those replies
 * carry. A caller supplies the reply text through the constructor or setResult, then calls
 * parse(), which returns an EltadorResult for text starting with "53" and an EltadorNewResult
 * otherwise. EltadorResult cuts the reply into seven two-character fields and compares the last
 * field with convertToChecksum over the first six. protocolIsValid reports the result of that
 * comparison.
 */
package tw.com.eltador.remote.core;

import tw.com.eltador.remote.Logger;

public class ResultParser {

    /**
     * Defaults to empty, so calling parse() without setting a result falls through to
     * EltadorNewResult.
     */
    private String result = "";

    public ResultParser() {

    }

    public ResultParser(String result) {
        this.result = result;
    }

    /**
     * Reads two characters per byte, high nibble first, so "5340" gives {0x53, 0x40}. An
     * odd-length string throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // XOR of all bytes, as a two-digit upper-case hex string
    public static String convertToChecksum(byte[] command) {
        // Only assigned inside the loop, so an empty or one-byte array yields "00". Example:
        // {0x53, 0x40} gives 0x53 ^ 0x40 = 0x13, returned as "13".
        int checksum = 0;
        for (int i = 1; i < command.length; i++) {
            if (i == 1) {
                checksum = command[i - 1] ^ command[i];
            } else {
                checksum = checksum ^ command[i];
            }
        }
        // Keeps the low eight bits, because XOR of sign-extended negative bytes can leave the int
        // negative.
        int new_checksum = checksum & 0xff;
        String resultStr = Integer.toHexString(new_checksum);
        // Pads single-digit values to two characters, e.g. 0x0A becomes "0A".
        if (1 == resultStr.length()) {
            resultStr = "0" + resultStr;
        }
        return resultStr.toUpperCase();
    }

    /**
     * Hex-text form of the checksum, e.g. "5340" gives "13". Odd-length input fails as in
     * hexStringToByteArray.
     */
    public static String convertToChecksum(String command) {
        byte[] commandByte = hexStringToByteArray(command);
        return convertToChecksum(commandByte);
    }

    public String getResult() {
        return result;
    }

    public Result parse() {
        // A "53" prefix selects the fixed 7-byte frame, and anything else goes to EltadorNewResult.
        if (result.startsWith("53")) {
            return new EltadorResult(result);
        } else {
            return new EltadorNewResult(result);
        }
    }

    /**
     * Returns this so calls can chain, as in setResult(s).parse().
     */
    public ResultParser setResult(String result) {
        this.result = result;
        return this;
    }

    public interface Result {
        public abstract String fetchCheckSum();

        public abstract String fetchCmd();

        public abstract Integer fetchDataLength();

        public abstract String fetchDataPayload();

        public abstract String fetchPrefix();

        public abstract String fetchRawData();

        public abstract Boolean protocolIsValid();
    }

    /**
     * This is an inner class, so it needs an enclosing ResultParser, which parse() supplies. It
     * expects a 14-character frame made of prefix, A1 to A4, endfix and a two-digit checksum.
     */
    public class EltadorResult implements Result {
        private String rawData = "";
        /**
         * These defaults last only until the constructor overwrites them. If slicing fails
         * partway, the fields not yet reached keep them.
         */
        private String prefix = "53";
        private String A1 = "40";
        private String A2 = "";
        private String A3 = "";
        private String A4 = "";
        private String endfix = "45";
        private String checkSum = "";

        private boolean isRightProtocol = false;
        private boolean newCommand = false;
        private int dataLength = 0;

        public EltadorResult(String data) {
            this.rawData = data;
            // Null input or input shorter than 14 characters throws here. The exception is logged
            // and swallowed, so the object still exists with isRightProtocol false.
            try {
                prefix = data.substring(0, 2);
                A1 = data.substring(2, 4);
                A2 = data.substring(4, 6);
                A3 = data.substring(6, 8);
                A4 = data.substring(8, 10);
                endfix = data.substring(10, 12);
                checkSum = data.substring(12, 14);

                if (prefix.startsWith("53")) {
                    newCommand = false;
                } else {
                    // Never reached from parse(), which builds EltadorResult only for input starting
                    // with "53". A2 and A3 together form a 16-bit length, e.g. "00" + "0A" gives
                    // 10.
                    dataLength = Integer.parseInt(A2 + A3, 16);
                    newCommand = true;
                }
                // The comparison is case-sensitive against an upper-case value, so a lower-case
                // checksum fails. Example: "53400102034556" is valid, because 53^40^01^02^03^45 =
                // 56.
                isRightProtocol = (checkSum
                        .equals(ResultParser.convertToChecksum(prefix + A1 + A2
                                + A3 + A4 + endfix)));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public String fetchCheckSum() {
            return this.checkSum;
        }

        @Override
        public String fetchCmd() {
            return this.A2;
        }

        @Override
        public Integer fetchDataLength() {
            // Counts payload bytes instead of reading dataLength. Six hex characters give 3.
            return fetchDataPayload().length() / 2;
        }

        @Override
        public String fetchDataPayload() {
            String data = "";
            data = data + getA2() + getA3() + getA4();
            return data;
        }

        @Override
        public String fetchPrefix() {
            return this.prefix;
        }

        @Override
        public String fetchRawData() {
            return rawData;
        }

        public String getA1() {
            return A1;
        }

        public String getA2() {
            return A2;
        }

        public String getA3() {
            return A3;
        }

        public String getA4() {
            return A4;
        }

        public String getEndfix() {
            return endfix;
        }

        public boolean isRightProtocol() {
            return isRightProtocol;
        }

        @Override
        public Boolean protocolIsValid() {
            return isRightProtocol;
        }

        /**
         * Setters change only stored fields, so fetchCmd and fetchDataPayload see the new values.
         * isRightProtocol and rawData still reflect the constructor's input.
         */
        public void setA1(String a1) {
            A1 = a1;
        }

        public void setA2(String a2) {
            A2 = a2;
        }

        public void setA3(String a3) {
            A3 = a3;
        }

        public void setA4(String a4) {
            A4 = a4;
        }

        @Override
        public String toString() {
            return "EltadorResult{" + "data='" + rawData + '\''
                    + ", prefix='" + prefix + '\'' + ", A1='" + A1 + '\''
                    + ", A2='" + A2 + '\'' + ", A3='" + A3 + '\'' + ", A4='"
                    + A4 + '\'' + ", endfix='" + endfix + '\'' + ", checkSum='"
                    + checkSum + '\'' + '}';
        }

    }

}
