/*
 * Loads the welnovio_whisper native library once, at class initialization, and declares its entry
 * points. AVAILABLE is false when loading fails, and calling any native method then throws
 * UnsatisfiedLinkError.
 */
package com.getcapacitor.community.speechrecognition;

public final class WelnoVioWhisperBridge {
    public static final boolean AVAILABLE = load();

    private static boolean load() {
        try {
            System.loadLibrary("welnovio_whisper");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException ignored) {
            return false;
        }
    }

    public static native long createControl();
    public static native void freeControl(long context);
    public static native void cancel(long context);
    public static native boolean supportsLanguage(String language);
    public static native String transcribe(
        long context, String modelPath, String language, float[] samples, int length, int encoderThreads
    );
}
