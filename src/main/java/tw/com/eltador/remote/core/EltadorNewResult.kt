/*
 * Splits one hex-encoded reply into prefix, four command bytes, payload and checksum, all in the
 * constructor, and exposes them through ResultParser.Result.
 */
package tw.com.eltador.remote.core

import tw.com.eltador.remote.Logger

class EltadorNewResult(val rawData: String):ResultParser.Result {
    val prefix: String
    val cmds:MutableList<String>
    val dataLength:Int
    val dataPayload:String
    val dataPayloadRaw:String
    val checksum:String

    override fun fetchRawData(): String = rawData

    override fun fetchPrefix(): String = prefix

    override fun fetchCmd():String = cmds.joinToString("")

    override fun protocolIsValid(): Boolean? =  protocolIsValidValue()

    override fun fetchDataLength(): Int? =  fetchDataLengthValue()

    override fun fetchDataPayload(): String? {
        return  dataPayloadRaw
    }

    override fun fetchCheckSum(): String? {
        return checksum
    }


    /**
     * Bytes are two characters each: 2-3 hold a big-endian length that counts the four command
     * bytes plus the payload. In "55AA0005E110000003" the length 5 gives dataLength 2 and payload
     * "03". Fewer than eight bytes, or a length under 4, makes this throw.
     */
    init {
        val data = rawData.chunked(2)
        prefix = data.first()
        cmds = mutableListOf(data[4],data[5],data[6],data[7])
        Logger.info("dataLength = ${data[2]}${data[3]}, ${(data[2]+data[3]).toInt(16)*2}")
        dataLength = ((data[2]+data[3]).toInt(16) - 4)*2
        dataPayloadRaw = rawData.substring(16,16+dataLength)
        // Decodes the payload hex as text in the default charset, while fetchDataPayload returns
        // the hex.
        dataPayload = String(dataPayloadRaw.chunked(2).map { it.toUpperCase().toInt(16).toByte() }.toByteArray())
        checksum = data.last()
    }

    fun fetchDataLengthValue() = dataLength


    fun protocolIsValidValue() = true




    /**
     * XORs all bytes and prints hex without padding, so 0x0A gives "A". One or zero bytes give
     * "0".
     */
    fun convertToChecksum(bytes: ByteArray): String {
        var checksum = 0
        for (i in 1 until bytes.size) {

            if (i == 1) {
                checksum = bytes[i-1].toInt()
                checksum = checksum xor bytes[i].toInt()
            } else {
                checksum = checksum xor bytes[i].toInt()
            }

        }
        return Integer.toHexString(checksum and 0xFF).toUpperCase()
    }
}
