/*
 * Records microphone audio to a cache file and returns it as Base64, and plays Base64 audio from a
 * cache file at a chosen speed. At most one recorder and one player exist at a time. Both play and
 * start stop playback first. stopPlayback and cancel release the native object and delete its
 * file.
 */
package com.getcapacitor.community.speechrecognition;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class WelnoVioVoiceRecording {
    private MediaRecorder recorder;
    private File file;
    private MediaPlayer player;
    private File playingFile;
    private Runnable completed;

    /**
     * Input from 100 bytes to 2 MiB is accepted. end is assigned only after the first
     * stopPlayback, so an interrupted earlier playback runs its own end callback, not this one.
     */
    void play(Context context, String base64, float rate, Runnable end, Runnable error) throws Exception {
        stopPlayback();
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        if (bytes.length < 100 || bytes.length > 2097152) throw new IllegalArgumentException("Invalid audio");
        playingFile = File.createTempFile("welnovio-play-", ".m4a", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(playingFile)) { out.write(bytes); }
        player = new MediaPlayer();
        completed = end;
        try {
            player.setDataSource(playingFile.getAbsolutePath());
            player.setOnCompletionListener(media -> stopPlayback());
            // Clearing completed first keeps end from running on error; returning true marks the
            // error handled, so MediaPlayer does not also call the completion listener.
            player.setOnErrorListener((media, what, extra) -> {
                completed = null;
                stopPlayback();
                error.run();
                return true;
            });
            player.prepare();
            player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            player.start();
        } catch (Exception failure) {
            // A setup failure runs neither callback; the caller gets the exception instead.
            completed = null;
            stopPlayback();
            throw failure;
        }
    }

    void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingFile != null) {
            playingFile.delete();
            playingFile = null;
        }
        // Clearing the callback before running it makes it fire at most once, even if it calls
        // back into this class.
        Runnable callback = completed;
        completed = null;
        if (callback != null) callback.run();
    }

    boolean active() { return recorder != null; }

    void start(Context context) throws Exception {
        stopPlayback();
        cancel();
        file = File.createTempFile("welnovio-voice-", ".m4a", context.getCacheDir());
        // The Context constructor exists from Android 12 (API 31); older versions use the
        // no-argument one.
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder settings, output file,
            // prepare, start; here it is AAC at 64 kbps and 32 kHz.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(32000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception error) {
            cancel();
            throw error;
        }
    }

    String stop() throws Exception {
        if (recorder == null || file == null) throw new IllegalStateException("No recording");
        try {
            recorder.stop();
            // Files under 100 bytes or over 1 MiB are rejected; MediaRecorder.stop itself throws
            // if no valid audio was captured.
            if (file.length() < 100 || file.length() > 1048576) {
                throw new IllegalStateException("Recording is empty or too large");
            }
            try (
                FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
                return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
        } finally {
            // Whatever happens, the recorder is released and the file deleted, so active() is
            // false afterwards.
            cancel();
        }
    }

    void cancel() {
        if (recorder != null) {
            // reset can throw from an invalid state; ignoring that lets release still run.
            try { recorder.reset(); } catch (RuntimeException ignored) {}
            recorder.release();
            recorder = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
