/*
 * Keeps one large model file in no-backup storage and downloads it on demand. A file counts as
 * installed only when its size and SHA-256 digest match the constants, and that check is cached by
 * modification time. Concurrent callers share one download future and its progress reports. The
 * data is verified in a temporary file before it is renamed into place.
 */
package com.getcapacitor.community.speechrecognition;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public final class WelnoVioWhisperModel {
    public static final String SOURCE = "https://huggingface.co/ggerganov/whisper.cpp/resolve/f281eb45af861ab5e5297d23694b7d46e090c02c/ggml-small-q5_1.bin";
    public static final String SHA256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb";
    public static final long BYTES = 190085487L;

    public interface Progress { void update(double value); }

    public final File path;
    /**
     * Static, so every instance queues its downloads on the same single thread.
     */
    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets the worker iterate while download adds observers from another thread.
     */
    private final CopyOnWriteArrayList<Progress> observers = new CopyOnWriteArrayList<>();
    /**
     * Modification time of path at its last successful validation, or -1 when it is unverified.
     */
    private long verifiedTime = -1L;
    private CompletableFuture<Boolean> downloading;

    public WelnoVioWhisperModel(Context context) {
        path = new File(context.getNoBackupFilesDir(), "WelnoVioSpeech/small-q5_1.bin");
    }

    public static boolean validate(File file) throws Exception {
        if (!file.isFile() || file.length() != BYTES) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            int length;
            while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
        }
        StringBuilder result = new StringBuilder();
        // Masking turns byte -85 into 171, which prints as "ab", so the hex matches the lowercase
        // constant.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString().equals(SHA256);
    }

    public synchronized boolean installed() {
        // Skips rehashing when size and modification time are unchanged since the last successful
        // check.
        if (path.isFile() && path.length() == BYTES && verifiedTime == path.lastModified()) return true;
        verifiedTime = -1L;
        try {
            boolean valid = validate(path);
            if (valid) verifiedTime = path.lastModified();
            return valid;
        } catch (Exception ignored) { return false; }
    }

    public synchronized boolean pending() { return downloading != null; }

    private void report(double value) {
        for (Progress observer : observers) observer.update(value);
    }

    public synchronized CompletableFuture<Boolean> download(Progress progress) {
        if (installed()) return CompletableFuture.completedFuture(true);
        observers.add(progress);
        // A download already in flight is shared, so its progress reaches every caller that
        // joined.
        CompletableFuture<Boolean> future = downloading;
        if (future == null) {
            future = CompletableFuture.supplyAsync(() -> {
                try { return fetch(); } catch (Exception failure) { throw new CompletionException(failure); }
                // Clearing under the same lock, before callers see the result, lets the next call
                // start a fresh download after failure.
                finally {
                    synchronized (this) {
                        downloading = null;
                        observers.clear();
                    }
                }
            }, DOWNLOADS);
            // The task's finally block needs this lock, so it cannot clear the field before this
            // assignment, even if the task finishes at once.
            downloading = future;
        }
        return future;
    }

    private boolean fetch() throws Exception {
        File folder = path.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("Could not create the speech pack folder.");
        // Leftovers from an interrupted run match the temp-file prefix and suffix used below.
        File[] partials = folder.listFiles((directory, name) -> name.startsWith("speech-") && name.endsWith(".download"));
        if (partials != null) for (File partial : partials) {
            if (!partial.delete()) throw new Exception("Could not clear an interrupted speech download. Restart and retry.");
        }
        // Pack size plus 32 MB of headroom.
        if (folder.getUsableSpace() < BYTES + (32L << 20)) {
            // Needed: 190085487 + 33554432 = 223639919 usable bytes.
            throw new Exception("Not enough storage for the 190 MB speech pack. Free space and retry.");
        }
        File temp = File.createTempFile("speech-", ".download", folder);
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(SOURCE);
            // Redirects are followed by hand so that only https targets are accepted.
            for (int redirects = 0; redirects <= 8; redirects++) {
                // The https cast holds because SOURCE is https and each redirect target is checked
                // before the next connection.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) break;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                // At most 8 redirects are followed, nine requests in all; a non-3xx status, a
                // missing Location or a ninth non-OK response ends the attempt.
                if (code < 300 || code >= 400 || location == null || redirects == 8) {
                    throw new Exception("Speech pack download failed. Check internet and retry.");
                }
                url = new URL(url, location);
                if (!url.getProtocol().equals("https")) throw new Exception("Speech pack download refused an insecure redirect.");
            }
            if (connection == null) throw new Exception("Speech pack download failed.");
            long started = System.nanoTime();
            long copied = 0L;
            int lastPercent = -1;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[1 << 17];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    // The 10-minute limit covers only the body and is checked after each read; a
                    // stalled read is cut off sooner by the 30-second read timeout.
                    if (System.nanoTime() - started > 10L * 60L * 1_000_000_000L || Thread.currentThread().isInterrupted()) {
                        throw new Exception("Speech download timed out. Check internet and retry.");
                    }
                    copied += length;
                    // Failing before the write keeps an oversized response off storage.
                    if (copied > BYTES) throw new Exception("Speech pack size verification failed. Retry the download.");
                    output.write(buffer, 0, length);
                    // Progress stays at or below 0.99 until the file is verified and moved. The
                    // long product avoids int overflow. Half the pack, 95042743 bytes, gives 49.
                    int percent = (int)(copied * 99L / BYTES);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(percent / 100.0);
                    }
                }
                // Forces the bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
            // This also rejects a short download, since the size must equal BYTES exactly.
            if (!validate(temp)) throw new Exception("Speech pack verification failed. Please download again.");
            // Holding the lock keeps installed() on other threads from seeing the old file removed
            // before the new one is in place.
            synchronized (this) {
                if (path.exists() && !path.delete()) throw new Exception("Could not replace the speech pack. Retry.");
                if (!temp.renameTo(path)) throw new Exception("Could not save the speech pack. Retry.");
                verifiedTime = path.lastModified();
            }
            report(1.0);
            return true;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename temp no longer exists; any other exit deletes the partial
            // file.
            if (temp.exists()) temp.delete();
        }
    }
}
