/*
 * Stores and converts files in the app's external files directory: zone maps with a run-length
 * header, raw PCM, WAV and encoded voice files, and copies of the SDK log. Most writers first
 * check that external storage is mounted, resolve the name with context.getExternalFilesDir(null),
 * and log errors instead of throwing them. Voice conversion reads a WAV, finds its data chunk,
 * trims it, reshapes its volume through a table built once at class load, and passes it to the
 * external encoder. WAV output is a 44-byte header built from the shared audio constants, followed
 * by the PCM bytes.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static members; the audio constants are public and not final, and every WAV, encode
 * and trim method below reads them.
 */
public class FileUtil {
	/**
	 * Audio recording parameters.
	 */
	static public int AUDIO_SAMPLE_RATE = 16000;
	static public int AUDIO_FRAMES_PER_PACKET = 1;
	static public short AUDIO_CHANNELS_PER_FRAME = 1;
	static public short AUDIO_BITS_PER_CHANNEL = 16;
	/**
	 * With the defaults this is 1 * (16 / 8) = 2 bytes per frame, and also 2 per packet. Both are
	 * computed once at class load, so changing the channel or bit fields later does not update
	 * them.
	 */
	static public int AUDIO_BYTES_PER_FRAME = AUDIO_CHANNELS_PER_FRAME * (AUDIO_BITS_PER_CHANNEL / 8);
	static public int AUDIO_BYTES_PER_PACKET = AUDIO_BYTES_PER_FRAME * AUDIO_FRAMES_PER_PACKET;

	private static int MAX_NEGATIVE_AMPLITUDE = 32768; // Minimum negative value of an 16-bit integer.
	// Precompute 16-bit volume normalization lookup table in order for the normalization operation to be fast.
	private static int N_SHORTS = (MAX_NEGATIVE_AMPLITUDE << 1) - 1;
	/**
	 * (32768 << 1) - 1 gives 65535 entries, indices 0 to 65534; entry s is the output for input
	 * sample s - 32768.
	 */
	private static final short VOLUME_NORM_LUT[] = new short[N_SHORTS];

	static {
		// Runs at class load, so the table is full before normalizeVolume can first use it.
		precomputeVolumeNormLUT();
	}
	
	/**
	 * Rewrites 16-bit samples in place through the table. length should cover whole 2-byte
	 * samples, since each step also reads pcm[i + 1].
	 */
	private static void normalizeVolume(byte[] pcm, int offset, int length) {
		for (int i = offset; i < offset + length; i+=2) {
			// Low byte first: bytes 232 and 3 give 3 * 256 + 232 = 1000. Adding 32768 maps
			// -32768..32767 to 0..65535, and Math.min holds the top value at index 65534, the
			// table's last entry.
			short pcmShort = (short)(((short)pcm[i + 1] & 0xff) << 8 | (short)((short)pcm[i] & 0xff));
			// Looking up the resulting normalized PCM 16-bit value from the LUT cache.
			// This operation should be fast.
			short pcmShortNorm = VOLUME_NORM_LUT[Math.min(pcmShort + MAX_NEGATIVE_AMPLITUDE, N_SHORTS - 1)];
			// Store the results back to the sample buffer.
			pcm[i] = (byte)pcmShortNorm;
			pcm[i + 1] = (byte)(pcmShortNorm >> 8);
		}
	}

	/**
	 * Zero maps to zero because signum is 0. Away from zero the curve rises quickly and then
	 * flattens toward about 33095, so quiet samples get louder while loud ones change little. For
	 * example, 1000 becomes about 4347 and -1000 about -4347, and the int cast truncates toward
	 * zero.
	 */
	private static void precomputeVolumeNormLUT() {
		for (int s = 0; s < N_SHORTS; s++) {
			double value = s - MAX_NEGATIVE_AMPLITUDE;
			// Multiplying the exponent by sign makes it negative on both sides, so negative
			// samples follow the mirrored curve.
			double sign = Math.signum(value);
			// Saturating exponential curve, applied symmetrically around zero.
			VOLUME_NORM_LUT[s] = (short)(int)(sign
					* (1.240769e-22 - (1.0 - Math.exp(value * -0.0001408133 * sign)) * -33095.02724529572));
		}
	}

	/**
	 * Writes the first RunLengthHeader.size() bytes of rlh.data, then the first zonelen bytes of
	 * zonemap, and replaces any existing file. It returns silently when storage is not mounted,
	 * and I/O errors are only logged, so callers cannot tell whether the write happened.
	 */
	public static void writeZoneMapData(Context context, String filename, RunLengthHeader rlh, byte[] zonemap, int zonelen) {
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return;  
		}

		File file = new File(context.getExternalFilesDir(null), filename);
		try {  
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rlh.data, 0, RunLengthHeader.size());
			fos.write(zonemap, 0, zonelen);
			fos.flush();
			fos.close();
		}catch (FileNotFoundException e) {  
	            Log.d("SAVE", "File not found: " + e.getMessage());  
		} catch (IOException e) {  
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());  
		}
	}
	
	/**
	 * Same as writeZoneMapData but writes only the header, so the file is exactly
	 * RunLengthHeader.size() bytes long.
	 */
	public static void writeZoneMapHeader(Context context, String filename, RunLengthHeader rlh) {
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return;  
		}
		
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rlh.data, 0, RunLengthHeader.size());
			fos.flush();
			fos.close();
		}catch (FileNotFoundException e) {  
	            Log.d("SAVE", "File not found: " + e.getMessage());  
		} catch (IOException e) {  
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());  
		}
	}

	/**
	 * The result of delete is ignored, so a missing file or a failed delete goes unreported.
	 */
	public static void deleteExternalStoragePrivateFile(Context context, String filename) {
		File file = new File(context.getExternalFilesDir(null), filename);
		file.delete();
	}

	public static boolean hasExternalStoragePrivateFile(Context context, String filename) {
		File file = new File(context.getExternalFilesDir(null), filename);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public static void deleteCurrentMapFile(Context context, String filename) {
		File file = new File(context.getExternalFilesDir(null), filename);
		if (file.exists()) {
			if (file.delete()) {
				System.out.println("file Deleted :" + file.getPath());
			} else {
				System.out.println("file not Deleted :" + file.getPath());
			}
		}
	}

	/**
	 * Renames within the same directory. A missing source does nothing, and a failed rename is
	 * only printed.
	 */
	public static void renameZoneToCurrentMapFile(Context context, String oldfilename, String newfilename) {
		File oldfile = new File(context.getExternalFilesDir(null), oldfilename);
		File newfile = new File(context.getExternalFilesDir(null), newfilename);
		if (oldfile.exists()) {
			if (oldfile.renameTo(newfile)) {
				System.out.println("renameTo :" + oldfile.getPath());
			} else {
				System.out.println("file not renameTo :" + oldfile.getPath());
			}
		}
	}

	/**
	 * Copies instead of moving, so the source remains; any exception from copy is printed and then
	 * dropped.
	 */
	public static void copyZoneToCurrentMapFile(Context context, String oldfilename, String newfilename) {
		File oldfile = new File(context.getExternalFilesDir(null), oldfilename);
		File newfile = new File(context.getExternalFilesDir(null), newfilename);
		if (oldfile.exists()) {
			try 
			{
			    copy(oldfile, newfile);
			} 
			catch(Exception e) 
			{ 
			    e.printStackTrace(); 
			}
		}
	}

	/**
	 * Streams src into dst in 1024-byte chunks and creates or truncates dst. The nested finally
	 * blocks close the output and then the input, even when a read or write throws; the exception
	 * still reaches the caller.
	 */
	static public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the whole file as bytes, or null when storage is not mounted or the open or read
	 * fails. File.length is 0 for a missing file, and the open then throws FileNotFoundException,
	 * which gives null.
	 */
	public static byte[] readZoneMapData(Context context, String filename) {
		byte[] results = null;
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;
		}
		File file = new File(context.getExternalFilesDir(null), filename);
		int size = (int)file.length();
		results = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(results, 0, size);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return results;
	}
	
	/**
	 * Reads raw PCM from pcmfile and wraps it as a WAV in wavfile. Returns false if storage is not
	 * mounted or the read gives null.
	 */
	public static boolean createWavFromPcmFile(Context context, String wavfile, String pcmfile) {
		boolean results = false;
		
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;  
		}

		byte[] pcmData = NicesoftReadVoiceData(context, pcmfile);
		if (pcmData == null) {
			return results;
		}

		return createWavFromPcmData(context, wavfile, pcmData);
	}

	/**
	 * Example: 32000 data bytes (one second of 16 kHz 16-bit mono) give fileLength 32036,
	 * BlockAlign 2 and AvgBytesPerSec 32000. Returns true only after the write and close succeed.
	 */
	public static boolean createWavFromPcmData(Context context, String filename, byte[] pcmData) {
		boolean results = false;

		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;  
		}

		int size = pcmData.length;

		WaveHeader header = new WaveHeader();
		// length of 16-bit mono PCM file, in binary: (WAV_SIZE + 44 - 8) bytes.
		header.fileLength = size + 36; // 44- 8  
		// length of the FMT chunk, typically 16.
		header.FmtHdrLeth = 16;
		// 8-bit mono vs 16-bit stereo.
		header.BitsPerSample = AUDIO_BITS_PER_CHANNEL;
		header.Channels = AUDIO_CHANNELS_PER_FRAME;
		// 1 means PCM, others are various compression schemes.
		// > 1 modes are not widely supported.
		header.FormatTag = 1;
		// sample rate: 8000, 16000, 22050, 32000, 44100, etc.
		header.SamplesPerSec = AUDIO_SAMPLE_RATE;
		header.BlockAlign = (short)(header.Channels * header.BitsPerSample / 8);
		header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;

		// The byte count of the data chunk alone, without the header.
		header.DataHdrLeth = size;

		byte[] h = null;
		try {
			h = header.getHeader();
		}
		catch (IOException e) {
			Log.e("WavEncoder", e.getMessage());
			return false;
		}
		// Any other length means getHeader gave a layout this writer does not expect, so nothing
		// is written.
		if (h.length != 44) { 
			return false;
		}

		/*
		 * Write the output audio in byte
		 */ 
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(h, 0, h.length); // write wave file header
			fos.write(pcmData, 0, pcmData.length);
			fos.flush();
			fos.close();

			results = true;
		}catch (FileNotFoundException e) { 
	            Log.d("SAVE", "File not found: " + e.getMessage());  

		} catch (IOException e) {
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());  
		}

		return results;
	}

	/**
	 * Reads the frame size in bits from bytes 8 and 9 (low byte first) after a 12-byte header, and
	 * allows 320 16-bit mono samples of output per frame. Example: 320 bits is 40 bytes per frame,
	 * so a 132-byte input holds (132 - 12) / 40 = 3 frames and gets 3 * 320 * 2 = 1920 output
	 * bytes. Returns null on any exception, such as an input shorter than 10 bytes, or a frame
	 * size under 8 bits, where the division by zero throws.
	 */
	static public byte[] VoiceDecode(byte[] encodedData) {
		byte[] decodedData = null;
		int encodedLength;
		int channelCount = 1;
		int sampleCount = 320;
		int frameCount;
		int bitsPerFrame;
		
		try {
			encodedLength = encodedData.length;
			bitsPerFrame = (((encodedData[9] & 0xff) * 256) + (encodedData[8] & 0xff));
			frameCount = (encodedLength - 12) / (bitsPerFrame / 8);
			decodedData = new byte[frameCount * sampleCount * channelCount * 2];

			// DecodeFile, called on a new MainActivity instance, fills the decodedData buffer
			// sized above.
			com.dalrino.nuoneex.MainActivity mainActivity = new com.dalrino.nuoneex.MainActivity();
			mainActivity.DecodeFile(encodedData, encodedLength, decodedData);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return decodedData;
	}

	/**
	 * Sizes the output buffer, then passes 320 samples per frame and the class sample rate to
	 * EncodeFile. Returns null if anything throws.
	 */
	static public byte[] VoiceEncode(byte[] rawdata) {
		byte[] encodedData;
		int samplesPerFrame = 320;
		int lengthOfRaw;
		int encodedLength;
		
		try {
			lengthOfRaw = rawdata.length;
			// 40 bytes per started frame of 320 16-bit samples, one spare frame, plus a 12-byte header.
			encodedLength = (lengthOfRaw + (samplesPerFrame * 2) - 1) / (samplesPerFrame * 2);
			encodedLength = encodedLength + 1;
			// Example: 1000 input bytes give (1000 + 639) / 640 = 2 frames, plus 1 is 3, so 40 * 3
			// + 12 = 132 bytes.
			encodedLength = 40 * encodedLength + 12;
			encodedData = new byte[encodedLength];

			com.dalrino.nuoneex.MainActivity mainActivity = new com.dalrino.nuoneex.MainActivity();
			mainActivity.EncodeFile(rawdata, lengthOfRaw, (short)320, encodedData, AUDIO_SAMPLE_RATE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return encodedData;
	}

	/**
	 * Same read as readZoneMapData: the whole file, or null when storage is not mounted or the
	 * file cannot be opened or read.
	 */
	public static byte[] NicesoftReadVoiceData(Context context, String filename) {
		byte[] results = null;
		
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState(); 
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;  
		}

		File file = new File(context.getExternalFilesDir(null), filename);
		int size = (int)file.length();
		results = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(results, 0, size);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return results;
	}
	
	/**
	 * Writes rawdata as the whole file. Returns true only when the write and close succeed;
	 * returns false when storage is not mounted or on a logged I/O error.
	 */
	public static boolean NicesoftWriteVoiceData(Context context, String filename, byte[] rawdata) {
		boolean results = false;
		
		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState(); 
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
	        return results;
		}

		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rawdata, 0, rawdata.length);// write wave file data
			fos.flush();
			fos.close();

			results = true;
		}catch (FileNotFoundException e) {
	            Log.d("SAVE", "File not found: " + e.getMessage());
		} catch (IOException e) {
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());
		}
		return results;
	}

	/**
	 * Reads the WAV, locates its data chunk, keeps at most maxDuration seconds, normalizes the
	 * volume in place, encodes, and writes the result to nuoFile. Returns false if the read,
	 * storage check or encoding fails, or if the write throws.
	 */
	public static boolean createNuoFromWavFile(Context context, String wavfile, String nuoFile) {
		boolean results = false;
		byte[] rawdata;
		byte[] buffer = null;
		int channelCount;
		int samplesPerSec;
		int bitCount;
		int bytesPerSec;
		int i, j, k;

		int maxDuration = 20;

		rawdata = FileUtil.NicesoftReadVoiceData(context, wavfile);
		if (rawdata == null) {
			return results;
		}

		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;  
		}

		channelCount = FileUtil.AUDIO_CHANNELS_PER_FRAME;
		samplesPerSec = FileUtil.AUDIO_SAMPLE_RATE;
		bitCount = FileUtil.AUDIO_BITS_PER_CHANNEL;
		// 16000 * 1 * 16 / 8 = 32000 bytes per second, so the 20-second cap is 640000 bytes.
		bytesPerSec = (samplesPerSec * channelCount * bitCount )/8;

		i = 0;
		j = 0;
		k = 0;
		// Locate the "data" chunk; its samples start 8 bytes after the tag.
		for (i = 0; i < rawdata.length - 4; i++) {
			if ((rawdata[i] == 0x64) && (rawdata[i+1] == 0x61)
					&& (rawdata[i+2] == 0x74) && (rawdata[i+3] == 0x61)) {
				j = i;
				k = 8;
				break;
			}
		};
		
		// If no tag was found, j and k stay 0 and the copy starts at byte 0. Example: a tag at 36
		// puts the samples at 44, so a 100044-byte file leaves 100000 bytes; this is under the
		// cap, so all of them are kept.
		i = rawdata.length - (j + k);
		i = (i < bytesPerSec * maxDuration) ? i : (bytesPerSec * maxDuration);
		buffer = new byte[i];
		System.arraycopy(rawdata, j + k, buffer, 0, i);
		// Normalizes the copy, not rawdata; rawdata is then reused to hold the encoded result.
		normalizeVolume(buffer, 0, buffer.length);
		rawdata = VoiceEncode(buffer);
		if (rawdata == null) {
			return results;
		}

		File file = new File(context.getExternalFilesDir(null), nuoFile);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(rawdata, 0, rawdata.length);// write wave file data
			fos.flush();
			fos.close();

			results = true;
		}catch (FileNotFoundException e) {
	            Log.d("SAVE", "File not found: " + e.getMessage());
		} catch (IOException e) {
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());
		}
		return results;
	}

	/**
	 * Builds the path without checking the storage state or whether the file exists.
	 */
	public static String getFileAbsolutePath(Context context, String filename) {
		String absPath = "";

		File dataDirectory = context.getExternalFilesDir(null);
		absPath = new File(dataDirectory, filename).getAbsolutePath();
	
		return absPath;
	}
	
	/**
	 * Rotates the SDK client log found under SDKLog.getFileCachePath(). When the log is large
	 * enough, it replaces the older copy in the external files directory with it and then deletes
	 * the source.
	 */
	public static void processLogFileFile(Context context) {
		String path = SDKLog.getFileCachePath();
		File file = new File(context.getExternalFilesDir(null), "nicesoft-old.txt");
		String filename = path + "/GizSDKLog/Client/GizSDKClientLogFile.sys";
		File oldfile = new File(filename);
		Log.d("Test", "file Size=" + oldfile.length());
		if (oldfile.exists()) {
			// Integer division: a 1.5 MiB log gives 1 and is left alone; the log must reach
			// 2097152 bytes (2 MiB) to be rotated.
			if (oldfile.length()/1024/1024 > 1) {
				if (file.exists()) {
					if (file.delete()) {
						System.out.println("file Deleted :" + file.getPath());
					} else {
						System.out.println("file not Deleted :" + file.getPath());
					}
				}
					
				try 
				{
				    copy(oldfile, file);
				} 
				catch(Exception e) 
				{ 
				    e.printStackTrace(); 
				}
				// Runs whether or not the copy threw, since that exception is only printed.
				if (oldfile.delete()) {
					System.out.println("file Deleted :" + oldfile.getPath());
				} else {
					System.out.println("file not Deleted :" + oldfile.getPath());
				}
			}
		}	
	}
	
	/**
	 * Copies the SDK client log into the external files directory after removing the previous
	 * copy, and keeps the source. If the source is missing, nothing happens.
	 */
	public static void copyLogFile(Context context) {
		
		String path = SDKLog.getFileCachePath();
	
		File file = new File(context.getExternalFilesDir(null), "nicesoft.txt");
		String filename = path + "/GizSDKLog/Client/GizSDKClientLogFile.sys";
		File oldfile = new File(filename);
		Log.d("Test", "file Size=" + oldfile.length());
		if (oldfile.exists()) {
			if (file.exists()) {
				if (file.delete()) {
					System.out.println("file Deleted :" + file.getPath());
				} else {
					System.out.println("file not Deleted :" + file.getPath());
				}
			}
			try 
			{
			    copy(oldfile, file);
			} 
			catch(Exception e) 
			{ 
			    e.printStackTrace(); 
			}
		}
	}
	
	/**
	 * Same as writeZoneMapData without the run-length header: the file holds only the first
	 * zonelen bytes of zonemap.
	 */
	public static void writeZoneMapDataRaw(Context context, String filename, byte[] zonemap, int zonelen) {
		/* Checks if external storage is available for read and write */
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
	        return;
		}

		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(zonemap, 0, zonelen);
			fos.flush();
			fos.close();
		}catch (FileNotFoundException e) {
	            Log.d("SAVE", "File not found: " + e.getMessage());
		} catch (IOException e) {
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());
		}
	}
	
	/**
	 * The header fields come only from the class audio constants and the length of pcmData;
	 * otherwise the bytes written match createWavFromPcmData.
	 */
	public static boolean createWavFromFilePcmData(Context context, String filename, byte[] pcmData, final MediaFormat format) {
		boolean results = false;
		
		/* Checks if external storage is available for read and write */
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
	        return results;
		}

		int size = pcmData.length;

		WaveHeader header = new WaveHeader();
		// length of 16-bit mono PCM file, in binary: (WAV_SIZE + 44 - 8) bytes.
		header.fileLength = size + 36; // 44- 8
		// length of the FMT chunk, typically 16.
		header.FmtHdrLeth = 16;
		// 8-bit mono vs 16-bit stereo.
		header.BitsPerSample = AUDIO_BITS_PER_CHANNEL;
		header.Channels = AUDIO_CHANNELS_PER_FRAME;
		// 1 means PCM, others are various compression schemes.
		// > 1 modes are not widely supported.
		header.FormatTag = 1;
		// sample rate: 8000, 16000, 22050, 32000, 44100, etc.
		header.SamplesPerSec = AUDIO_SAMPLE_RATE;

		header.BlockAlign = (short)(header.Channels * header.BitsPerSample / 8);
		header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;

		header.DataHdrLeth = size;

		byte[] h = null;
		try {
			h = header.getHeader();
		}
		catch (IOException e) {
			Log.e("WavEncoder", e.getMessage());
			return false;
		}
		if (h.length != 44) {
			return false;
		}
		
		/* Write the output audio in byte */
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(h, 0, h.length); // write wave file header
			fos.write(pcmData, 0, pcmData.length);
			fos.flush();
			fos.close();

			results = true;
		}catch (FileNotFoundException e) {
	            Log.d("SAVE", "File not found: " + e.getMessage());
		} catch (IOException e) {
	            Log.d("SAVE", "Error accessing file: " + e.getMessage());
		}

		return results;

	}
	
	/**
	 * Cuts durationSec seconds, starting startSec seconds into the data chunk of filename, and
	 * writes them as a new WAV named targetname. It uses the same chunk search as
	 * createNuoFromWavFile.
	 */
	public static boolean createWavFromWavFile(Context context, final String filename, final String targetname, int startSec, int durationSec) {
		boolean results = false;
		byte[] rawdata;
		byte[] buffer = null;
		int channelCount;
		int samplesPerSec;
		int bitCount;
		int bytesPerSec;
		int i, j, k;

		rawdata = FileUtil.NicesoftReadVoiceData(context, filename);
		if (rawdata == null) {
			return results;
		}

		/* Checks if external storage is available for read and write */  
		String state = Environment.getExternalStorageState();  
		if (!Environment.MEDIA_MOUNTED.equals(state)) {  
	        Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");  
	        return results;  
		}

		channelCount = FileUtil.AUDIO_CHANNELS_PER_FRAME;
		samplesPerSec = FileUtil.AUDIO_SAMPLE_RATE;
		bitCount = FileUtil.AUDIO_BITS_PER_CHANNEL;
		bytesPerSec = (samplesPerSec * channelCount * bitCount )/8;
		
		j = 0;
		k = 0;
		// Locate the "data" chunk; its samples start 8 bytes after the tag.
		for (i = 0; i < rawdata.length - 4; i++) {
			if ((rawdata[i] == 0x64) && (rawdata[i+1] == 0x61)
					&& (rawdata[i+2] == 0x74) && (rawdata[i+3] == 0x61)) {
				j = i;
				k = 8;
				break;
			}
		}
		// Example: tag at 36, startSec 2, durationSec 3 gives j = 36 + 64000, so samples are
		// copied from 64044 and at most 96000 bytes are kept. startSec must leave data after that
		// point, because a negative remaining length makes the array allocation throw.
		j = j + startSec * bytesPerSec;
		i = rawdata.length - (j + k);
		i = (i < bytesPerSec * durationSec) ? i : (bytesPerSec * durationSec);
		buffer = new byte[i];
		System.arraycopy(rawdata, j + k, buffer, 0, i);

		return FileUtil.createWavFromFilePcmData(context, targetname, buffer, null);
	}
}
