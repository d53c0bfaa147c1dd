/*
 * Decodes a four-byte audio control header: parserData copies the first four bytes, each read as
 * unsigned 0–255, into the four public fields in declaration order.
 */
package tw.com.eltador.windowframework;

public class EltadorAudioControlHeader {
    public int nVolumeLevel = 0;
    public int nMute = 0;
    public int nSelectLanguage = 0;
    public int nAudioCount = 0;

    public boolean parserData( byte[] a_data){
        int pos = 0;
        // Shorter input returns false and leaves the earlier field values untouched; bytes past
        // the fourth are ignored.
        if (a_data.length < 4) return false;

        nVolumeLevel = (int)(a_data[pos++] & 0xff);
        nMute = (int )(a_data[pos++] & 0xff);
        nSelectLanguage = (int) (a_data[pos++] & 0xff);
        nAudioCount = (int) (a_data[pos++] & 0xff);
        return true;
    }
}
