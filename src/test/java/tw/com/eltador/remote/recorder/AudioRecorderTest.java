/*
 * Runs AudioRecorder on Robolectric's shadow AudioRecord, fed by a source that fills each read
 * with a byte ramp. The listener records every finished duration and the latest progress, and
 * stops the recorder once progress reaches the given threshold. record returns only when the
 * recording has ended, so assertions follow it directly. The source is cleared after each test.
 */
package tw.com.eltador.remote.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Recording what Robolectric's AudioRecord gives: 16 kHz mono 16-bit, up to 10 s or until stop. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Durations in milliseconds, one for each finished recording.
   */
  private final List<Long> done = new ArrayList<>();
  private long lastProgress, lastTotal;

  private AudioRecorder recorder(long stopAt) {
    AudioRecorder recorder = new AudioRecorder(RuntimeEnvironment.getApplication());
    recorder.setListener(new AudioRecorder.Listener() {
      @Override public void onRecordDone(File file, long duration) { done.add(duration); }
      @Override public void onRecordProgressChanged(long progress, long total) {
        lastProgress = progress;
        lastTotal = total;
        // Stopping from inside the progress callback is how a test ends a recording early;
        // Long.MAX_VALUE never reaches this.
        if (progress >= stopAt) recorder.stop();
      }
    });
    recorder.prepare();
    return recorder;
  }

  @After
  public void clearSource() {
    ShadowAudioRecord.clearSource();
  }

  @Test
  public void recordsUpTo10sOrUntilStopped() throws Exception {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
        return size;
      }
    });
    File file = dir.newFile("a.pcm");
    AudioRecorder recorder = recorder(Long.MAX_VALUE);
    recorder.record(file);
    // 10 s at 16 kHz with 2 bytes a sample: 10 × 16000 × 2 = 320000 bytes.
    assertEquals(320_000, file.length());
    assertEquals(List.of(10_000L), done);
    assertEquals(10_000, lastProgress);
    assertEquals(10_000, lastTotal);
    assertFalse(recorder.isRecording());
    recorder.record(file); // once more, as the dialog's record button does
    assertEquals(List.of(10_000L, 10_000L), done);

    done.clear();
    recorder = recorder(2_000);
    recorder.record(file);
    // The duration follows from the file size at 32000 bytes a second; for example, 64000 bytes
    // give 2000 ms.
    assertEquals(file.length() * 1000 / 32_000, (long) done.get(0));
    assertEquals(lastProgress, (long) done.get(0));
    // The stop lands at or shortly after 2 s, since it takes effect only at a progress update.
    assertTrue(lastProgress >= 2_000 && lastProgress < 2_500);
  }
}
