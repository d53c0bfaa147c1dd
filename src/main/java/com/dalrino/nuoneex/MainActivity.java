/*
 * Declares native encode and decode entry points backed by the NuOneExLib library, loaded when the
 * class initializes.
 */
package com.dalrino.nuoneex;

public class MainActivity {
	
    public native int EncodeFile(byte[] source_buf, int length, short bitsPerFrame, byte[] dest_buf, int sampleRate);
    public native int DecodeFile(byte[] source_buf, int length, byte[] dest_buf);
    
	
	static {
		System.loadLibrary("NuOneExLib");
	}

}
