package com.arthenica.mobileffmpeg;

/** Stand-in for mobile-ffmpeg's ExecuteCallback (com.arthenica:mobile-ffmpeg, not served by the registry). */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
