/*
 * Gives the web page microphone recording, playback, speech-pack download and on-device
 * transcription as Capacitor plugin calls, handing audio work to one recorder object and pack
 * storage to a model object created in load. All recording and playback calls share that recorder,
 * so stop, cancel and stopPlayback act on whatever an earlier start or play began. Transcription
 * runs on a thread of its own and publishes a native control handle in the control field under the
 * plugin's monitor, which cancelTranscription reads under that same monitor. Exceptions from the
 * delegates become rejections carrying the exception message.
 */
package com.getcapacitor.community.speechrecognition;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The page's entry to recording, playback, the speech pack and transcription; each method resolves
 * its call or rejects it with the message of what failed.
 */
@CapacitorPlugin(
    name = "SpeechRecognition",
    permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class SpeechRecognition extends Plugin {
    // One recorder for the plugin's whole life, so a recording or playback begun by one call is
    // the one later stop, cancel and query calls see.
    private final WelnoVioVoiceRecording recording = new WelnoVioVoiceRecording();
    // Assigned in load from the plugin context; available, downloadModel and transcribe
    // dereference it and so rely on load having run first.
    private WelnoVioWhisperModel model;
    // Native handle of the transcription in progress, 0 when none; it is only read or written
    // inside synchronized (this), so cancel never sees a handle that has already been freed.
    private long control;

    @Override
    public void load() { model = new WelnoVioWhisperModel(getContext()); }

    @PluginMethod
    public void startRecording(PluginCall call) {
        try {
            recording.start(getContext());
            call.resolve();
        } catch (Exception error) { call.reject(error.getMessage()); }
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        try {
            // Failures from stop, such as no recording in progress, reach the page as the
            // exception's message.
            call.resolve(new JSObject().put("audio", recording.stop()));
        } catch (Exception error) { call.reject(error.getMessage()); }
    }

    @PluginMethod
    public void cancelRecording(PluginCall call) {
        // Resolves unconditionally; nothing here can reject.
        recording.cancel();
        call.resolve();
    }

    @PluginMethod
    public void isRecording(PluginCall call) { call.resolve(new JSObject().put("recording", recording.active())); }

    /**
     * Stays pending until playback finishes, is stopped or is replaced by a new play.
     */
    @PluginMethod
    public void play(PluginCall call) {
        try {
            // Missing audio becomes an empty string and a missing rate 1. Normal completion
            // resolves with no data, a playback error rejects with a fixed message, and exceptions
            // thrown before playback starts reject with their own message.
            recording.play(getContext(), call.getString("audio", ""), call.getFloat("rate", 1f), call::resolve, () -> call.reject("Playback failed"));
        } catch (Exception error) { call.reject(error.getMessage()); }
    }

    @PluginMethod
    public void stopPlayback(PluginCall call) {
        recording.stopPlayback();
        call.resolve();
    }

    @PluginMethod
    public void available(PluginCall call) {
        // Three independent flags: whether the native library loaded, whether the pack is
        // installed, and whether a download is running.
        call.resolve(
            new JSObject()
                .put("available", WelnoVioWhisperBridge.AVAILABLE)
                .put("installed", model.installed())
                .put("downloading", model.pending())
        );
    }

    /**
     * Progress goes to the page as downloadProgress events from 0 to 1.
     */
    @PluginMethod
    public void downloadModel(PluginCall call) {
        // Each progress value becomes an event to listeners; on failure the rejection uses the
        // message of the error's cause, not of the error itself.
        model.download(progress -> notifyListeners("downloadProgress", new JSObject().put("progress", progress)))
            .whenComplete((installed, error) -> {
                if (error == null) call.resolve(new JSObject().put("installed", installed));
                else call.reject(error.getCause().getMessage());
            });
    }

    /**
     * Samples are 16 kHz mono floats. Runs off the plugin thread so that cancelTranscription can
     * reach it.
     */
    @PluginMethod
    public void transcribe(PluginCall call) {
        // A new thread per call, so the plugin thread stays free to run cancelTranscription.
        new Thread(() -> {
            try {
                String language = call.getString("language");
                String code = language == null ? null : WelnoVioSpeechLanguage.code(language);
                // Any of the four failures gives the same message, so the page cannot tell which
                // one applied; a null language fails here through a null code.
                if (!WelnoVioWhisperBridge.AVAILABLE || !model.installed() || code == null || !WelnoVioWhisperBridge.supportsLanguage(code)) {
                    throw new Exception("Speech transcription is not available.");
                }
                // Missing samples become an empty array, so the native call then gets a length of
                // 0.
                JSArray values = call.getArray("samples", new JSArray());
                float[] samples = new float[values.length()];
                for (int i = 0; i < samples.length; i++) samples[i] = (float) values.getDouble(i);
                // At most four encoder threads: eight cores give 4, two cores give 2.
                int encoderThreads = Math.min(4, Runtime.getRuntime().availableProcessors());
                long handle = WelnoVioWhisperBridge.createControl();
                // Published under the lock so a concurrent cancelTranscription can reach this run.
                synchronized (this) { control = handle; }
                try {
                    String text = WelnoVioWhisperBridge.transcribe(handle, model.path.getPath(), code, samples, samples.length, encoderThreads);
                    call.resolve(new JSObject().put("text", text));
                } finally {
                    // Clearing and freeing under the same lock that cancel takes means cancel sees
                    // either the live handle or 0, never a freed one.
                    synchronized (this) {
                        control = 0L;
                        WelnoVioWhisperBridge.freeControl(handle);
                    }
                }
            } catch (Exception error) { call.reject(error.getMessage()); }
        }).start();
    }

    @PluginMethod
    public void cancelTranscription(PluginCall call) {
        // Resolves whether or not a transcription was running; a cancelled transcribe call settles
        // on its own thread.
        synchronized (this) { if (control != 0L) WelnoVioWhisperBridge.cancel(control); }
        call.resolve();
    }
}
