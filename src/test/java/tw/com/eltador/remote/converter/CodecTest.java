/*
 * Runs a synthetic 200 Hz sine, written at 16 kHz as little-endian 16-bit PCM, through
 * AudioConverter and then FileConverter. It checks the encoded file's size and one header field,
 * then compares the decoded samples with the input by correlation rather than by equality.
 */
package tw.com.eltador.remote.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The .nuo framing as the app writes and reads it: AudioConverter, then FileConverter. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void aToneEncodesIn40BytesAFrameAndDecodesTo640() throws Exception {
    // That gives 8100 samples; the partial 100-sample tail is still rounded up to a whole frame.
    int samples = 25 * 320 + 100; // 26 frames, the last one started
    ByteBuffer tone = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < samples; i++) tone.putShort((short) (10000 * Math.sin(2 * Math.PI * 200 * i / 16000)));
    File pcm = dir.newFile("voice.pcm"), nuo = new File(dir.getRoot(), "voice.nuo"), back = new File(dir.getRoot(), "back.pcm");
    Files.write(pcm.toPath(), tone.array());

    new AudioConverter().convert(16000, pcm, nuo);
    byte[] encoded = Files.readAllBytes(nuo.toPath());
    // A 12-byte header plus 40 bytes for each frame: 12 + 40 × 26 = 1052.
    assertEquals(12 + 40 * 26, encoded.length);
    // Bytes 8 and 9 hold the frame length in samples, low byte first: 0x40 + 1 × 256 = 320.
    assertEquals(320, (encoded[9] & 0xff) * 256 + (encoded[8] & 0xff));

    new FileConverter().convert(nuo, back);
    ByteBuffer decoded = ByteBuffer.wrap(Files.readAllBytes(back.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // Each frame decodes to 320 two-byte samples, so the padded last frame comes back whole and
    // the output is longer than the input.
    assertEquals(640 * 26, decoded.capacity());
    // lossy, but still the tone
    double dot = 0, in = 0, out = 0;
    for (int i = 0; i < samples; i++) {
      double a = tone.getShort(2 * i), b = decoded.getShort(2 * i);
      dot += a * b; in += a * a; out += b * b;
    }
    // Normalized correlation over the input samples only; a value above 0.9 means the waveform's
    // shape survived the lossy codec.
    assertTrue(dot / Math.sqrt(in * out) > 0.9);
  }
}
