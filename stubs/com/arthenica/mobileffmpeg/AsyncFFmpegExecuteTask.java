/*
 * Unlike mobile-ffmpeg, which runs any ffmpeg command on any input format it supports, this task
 * reads only -i, -ar, -ac and the last argument (the output path) and ignores every other option.
 * It accepts only PCM WAV input and -ac 1, mixes the channels to mono, resamples linearly and
 * writes a 16-bit WAV. Compressed input, or any other -ac value that ffmpeg would accept, gives
 * return code 1 here.
 */
package com.arthenica.mobileffmpeg;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mobile-ffmpeg's AsyncFFmpegExecuteTask (com.arthenica:mobile-ffmpeg, not served by
 * the registry). It runs the one conversion the app asks for, "-i IN ... -sample_fmt s16 -ac 1
 * -ar RATE OUT", for PCM WAV input (8/16/24/32-bit, any channels and rate): the channels are
 * mixed to mono and resampled (linear) to RATE, written as a 16-bit WAV. Input it cannot read
 * (not a PCM WAV) gives return code 1, as ffmpeg's failure would; success gives 0.
 */
public class AsyncFFmpegExecuteTask extends AsyncTask<Void, Integer, Integer> {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_FAILURE = 1;
    private static long nextId = 3000;
    private final String command;
    private final ExecuteCallback callback;
    private final long executionId;

    public AsyncFFmpegExecuteTask(String command, ExecuteCallback callback) {
        this.command = command;
        this.callback = callback;
        synchronized (AsyncFFmpegExecuteTask.class) {
            executionId = nextId++;
        }
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        List<String> args = split(command);
        String in = null;
        int rate = 16000, channels = 1;
        for (int i = 0; i < args.size() - 1; i++) {
            if (args.get(i).equals("-i")) in = args.get(i + 1);
            if (args.get(i).equals("-ar")) rate = Integer.parseInt(args.get(i + 1));
            if (args.get(i).equals("-ac")) channels = Integer.parseInt(args.get(i + 1));
        }
        if (in == null || args.isEmpty() || channels != 1) return RETURN_CODE_FAILURE;
        try {
            short[] mono = readWavMono(Files.readAllBytes(new File(in).toPath()), rate);
            if (mono == null) return RETURN_CODE_FAILURE;
            writeWav(new File(args.get(args.size() - 1)), mono, rate);
            return RETURN_CODE_SUCCESS;
        } catch (IOException | RuntimeException e) {
            return RETURN_CODE_FAILURE;
        }
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        if (callback != null) callback.apply(executionId, returnCode);
    }

    private static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (arg == null) arg = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (arg != null) args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null) arg = new StringBuilder();
                arg.append(c);
            }
        }
        if (arg != null) args.add(arg.toString());
        return args;
    }

    /** The samples of a PCM WAV mixed to mono at rate, or null when it is not one. */
    private static short[] readWavMono(byte[] wav, int rate) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return null; // RIFF, WAVE
        int format = 0, channels = 0, srcRate = 0, bits = 0, dataAt = -1, dataLength = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (size < 0) return null;
            if (id == 0x20746d66 && size >= 16) { // "fmt "
                format = b.getShort(at + 8) & 0xffff;
                channels = b.getShort(at + 10);
                srcRate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id == 0x61746164) { // "data"
                dataAt = at + 8;
                dataLength = Math.min(size, wav.length - dataAt);
                break;
            }
            at += 8 + size + (size & 1);
        }
        if (format != 1 || channels < 1 || srcRate <= 0 || dataAt < 0 || bits % 8 != 0 || bits < 8 || bits > 32) return null;
        int width = bits / 8, frames = dataLength / (width * channels);
        double[] src = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = dataAt + (f * channels + c) * width;
                int v;
                if (width == 1) v = ((wav[at] & 0xff) - 128) << 8;
                else v = sample(wav, at, width);
                sum += v;
            }
            src[f] = sum / channels;
        }
        int outFrames = (int) ((long) frames * rate / srcRate);
        short[] out = new short[outFrames];
        for (int i = 0; i < outFrames; i++) {
            double pos = (double) i * srcRate / rate;
            int i0 = (int) pos;
            double t = pos - i0, s0 = src[Math.min(i0, frames - 1)], s1 = src[Math.min(i0 + 1, frames - 1)];
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s0 + (s1 - s0) * t)));
        }
        return out;
    }

    /** A little-endian signed sample of width bytes, scaled to 16 bits. */
    private static int sample(byte[] wav, int at, int width) {
        int v = wav[at + width - 1]; // sign from the top byte
        for (int k = width - 2; k >= 0; k--) v = (v << 8) | (wav[at + k] & 0xff);
        return width == 2 ? v : v >> (8 * (width - 2));
    }

    private static void writeWav(File file, short[] samples, int rate) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(samples.length * 2);
        for (short s : samples) out.putShort(s);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(out.array());
        }
    }
}
