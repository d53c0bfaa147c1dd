package tw.com.eltador.windowframework;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The click, job-complete and fault sounds of the remote control (plain tones as placeholders).
 */
public class SoundBox {
    private static SoundBox mInstance;
    private ToneGenerator toneGenerator;

    public static synchronized SoundBox getInstance() {
        if (mInstance == null) {
            mInstance = new SoundBox();
        }
        return mInstance;
    }

    private void play(int tone, int durationMs) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            }
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
    }

    public void playClick() {
        play(ToneGenerator.TONE_PROP_BEEP, 50);
    }

    public void playComplete() {
        play(ToneGenerator.TONE_PROP_ACK, 300);
    }

    public void playFault() {
        play(ToneGenerator.TONE_PROP_NACK, 500);
    }
}
