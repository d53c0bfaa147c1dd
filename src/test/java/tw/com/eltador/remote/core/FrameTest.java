/*
 * Checks the byte frames exchanged with the device: commands the app sends, replies parsed by
 * EltadorDataProcessor, and firmware packets built by OtaHandler. Frames are hex strings whose
 * last byte makes the XOR of all their bytes zero, which xorAll tests. processorFeeding builds a
 * processor for a fixed Bluetooth address, registers a Recorder and feeds it chunks in order. Each
 * test then compares the recorded events, in the order the callbacks fired, with one expected
 * list.
 */
package tw.com.eltador.remote.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.eltador.remote.data.dto.Voice;
import tw.com.eltador.remote.widget.ByteExtsKt;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

  /** XOR of every byte of a frame whose last byte is its checksum. */
  private static int xorAll(byte[] frame) {
    int x = 0;
    for (byte b : frame) x ^= b;
    // A valid frame yields 0, because its checksum byte equals the XOR of the bytes before it; the
    // mask keeps the result in 0..255, since Java bytes are signed.
    return x & 0xff;
  }

  @Test
  public void commandsEndWithTheXorOfTheirBytes() {
    EltadorCommand.Model.NewDevice m = EltadorCommand.Model.NewDevice.INSTANCE;
    for (String frame : Arrays.asList(m.getOk(), m.getStop(), m.getSpray(), m.getRequestModelNumber(),
        m.getRequestVoiceList(), m.getReset(), m.getRequestMotorEnable())) {
      // The fixed commands are checked by their checksum rather than by literal, so each stays
      // valid only while its last byte matches.
      assertEquals(frame, 0, xorAll(ResultParser.hexStringToByteArray(frame)));
    }
    assertEquals("55AA0006200300000301D8", m.setVoiceEnable(3, 1));
    assertEquals("55AA0006E1110000000a03", m.requestVoiceFileData(10));
    // The model is looked up from the lower-case name written with a dash.
    assertEquals(EltadorCommand.Model.NewDevice.INSTANCE, EltadorCommand.INSTANCE.currentModel("eltador-2s"));
  }

  /**
   * Turns each callback into a short string, so a whole sequence of replies is compared with one
   * list.
   */
  private static class Recorder extends EltadorDataProcessor.SimpleOnEventCallback {
    final List<String> events = new ArrayList<>();

    @Override public void onJobDoneReceived(ResultParser.Result data) { events.add("done"); }
    @Override public void onCommandError(String data, ResultParser.Result result, EltadorDataProcessor.CommandError reason) {
      // Any error other than a bad checksum is recorded as prefix.
      events.add(reason instanceof EltadorDataProcessor.CommandError.CheckSumInvalid ? "checksum" : "prefix");
    }
    @Override public void onDeviceNameReceived(String name, ResultParser.Result data) { events.add(name); }
    @Override public void onFwVersionReceived(String version, ResultParser.Result data) { events.add(version); }
    @Override public void onUpdateModeReceived(boolean isUpdateMode, boolean supportCommand, ResultParser.Result data) {
      events.add("update=" + isUpdateMode);
    }
    @Override public void onVoiceListResult(List<Voice> voices, ResultParser.Result data) {
      for (Voice v : voices) {
        events.add(v.getExist() + " " + v.getVoiceId() + " " + v.getEnable() + " "
            + v.getYear() + "-" + v.getMonth() + "-" + v.getDate() + " " + v.getHour() + ":" + v.getMinutes());
      }
    }
  }

  private static Recorder processorFeeding(String... chunks) {
    EltadorDevice device = EltadorDevice.create(RuntimeEnvironment.getApplication(),
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
    EltadorDataProcessor processor = new EltadorDataProcessor(device);
    Recorder recorder = new Recorder();
    processor.registerCallback(recorder);
    // Each chunk goes in its own call, the way a reply arriving in pieces would be delivered.
    for (String chunk : chunks) processor.onDataReceive(chunk);
    return recorder;
  }

  @Test
  public void oldFramesAreCheckedByTheirChecksum() {
    // The two frames differ only in their last byte: the first is accepted as a job done, the
    // second is reported as a checksum error.
    assertEquals(Arrays.asList("done", "checksum"), processorFeeding("53400100004557", "53400100004500").events);
  }

  @Test
  public void aSysInfoReplySplitInTwoIsReassembled() {
    StringBuilder payload = new StringBuilder();
    for (byte b : "ELTADOR-2S\nV1.2\nB1.0\n1".getBytes(StandardCharsets.UTF_8)) payload.append(String.format("%02X", b));
    // The length field counts the payload bytes plus 4; the 22 payload bytes here give 26, written
    // as 001A.
    String frame = "55BB" + String.format("%04X", payload.length() / 2 + 4) + "10000000" + payload;
    frame += ResultParser.convertToChecksum(frame);
    // Splitting after 40 hex characters (20 bytes) cuts the payload in two; the events still come
    // out once the second half arrives, and the second assertion shows an old frame in the same
    // chunk is parsed after it.
    assertEquals(Arrays.asList("ELTADOR-2S", "V1.2", "update=true"),
        processorFeeding(frame.substring(0, 40), frame.substring(40)).events);
    assertEquals(Arrays.asList("ELTADOR-2S", "V1.2", "update=true", "done"),
        processorFeeding(frame.substring(0, 40), frame.substring(40) + "53400100004557").events);
  }

  @Test
  public void firmwareIsSentAsAHeaderAndNumberedChunksOf1044Bytes() {
    byte[] image = new byte[3000];
    for (int i = 0; i < image.length; i++) image[i] = (byte) i;
    OtaHandler ota = OtaHandler.INSTANCE;
    ota.prepareSendFWPackage(image);

    // Packet 0 is the header frame announcing the image.
    assertArrayEquals(ResultParser.hexStringToByteArray("55AA0008D000000000000BB894"), ota.get(0));
    // A 3000-byte image in chunks of 1044 bytes gives 1044 + 1044 + 912.
    int[] sizes = {1044, 1044, 912};
    for (int i = 0; i < 3; i++) {
      byte[] packet = ota.get(i + 1);
      // Each packet is its chunk plus 11 bytes: the 10-byte header checked below and the checksum.
      assertEquals(sizes[i] + 11, packet.length);
      assertEquals(0, xorAll(packet));
      // The length field is the chunk size plus 6, followed by the chunk index.
      assertEquals(String.format("55BB%04XD0010000%04X", sizes[i] + 6, i),
          ByteExtsKt.toHexUpper(Arrays.copyOf(packet, 10)));
      // The payload starts at byte 10 with the chunk's first image byte, at image offset i × 1044.
      assertEquals(image[i * 1044], packet[10]);
    }
    // OtaHandler is a single shared instance, so the prepared packets are cleared to keep them out
    // of other tests.
    ota.clearData();
  }

  @Test
  public void theVoiceListGivesEachSlotItsIdSwitchAndDate() {
    // per slot: exist, id, on, year (low byte first), month, day, hour, minute
    String frame = "55BB0017" + "20010000" + "02" + "010301E9070C1F173B" + "000400000000000000";
    frame += ResultParser.convertToChecksum(frame);
    // One frame carries both slots: the first present and switched on with its date and time, the
    // second absent with every date field zero.
    assertEquals(Arrays.asList("true 3 true 2025-12-31 23:59", "false 4 false 0-0-0 0:0"),
        processorFeeding(frame).events);
  }
}
