/*
 * Drives the plugin through the bridge and compares each reply string. The recording test writes
 * bytes into the cache file the recorder created and expects them back as Base64. Playback uses
 * Robolectric's MediaPlayer shadow with a scripted 1000 ms clip and advances the main looper so
 * completion and error callbacks fire.
 */
package com.getcapacitor.community.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import app.welnovio.phrasebook.AppTest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SpeechRecognitionTest extends AppTest {
    @Test
    public void recordsWhatTheMicrophoneWrote() throws Exception {
        assertEquals("startRecording resolved null", call("startRecording", new JSObject()));
        assertEquals("isRecording resolved {\"recording\":true}", call("isRecording", new JSObject()));
        // Three hundred bytes with one nonzero byte, so the returned audio must match the file
        // contents exactly.
        byte[] sound = new byte[300];
        sound[7] = 42;
        // Locates the recorder's file by its name prefix and overwrites it in place of microphone
        // input.
        File[] files = activity.getCacheDir().listFiles((folder, name) -> name.startsWith("welnovio-voice-"));
        try (FileOutputStream out = new FileOutputStream(files[0])) { out.write(sound); }
        String audio = Base64.encodeToString(sound, Base64.NO_WRAP);
        assertEquals("stopRecording resolved {\"audio\":\"" + audio + "\"}", call("stopRecording", new JSObject()));
        // A second stop with nothing recording is rejected.
        assertEquals("stopRecording rejected {\"message\":\"No recording\"}", call("stopRecording", new JSObject()));
        call("startRecording", new JSObject());
        // A fresh recording that nothing wrote to is rejected as empty.
        assertEquals("stopRecording rejected {\"message\":\"Recording is empty or too large\"}", call("stopRecording", new JSObject()));
    }

    @Test
    public void playsUntilTheEnd() throws Exception {
        // A clip lasting 1000 ms with no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        JSObject sound = new JSObject().put("audio", Base64.encodeToString(new byte[200], Base64.NO_WRAP)).put("rate", 1.5);
        invoke("play", sound);
        // Play stays pending until the looper runs the completion.
        assertTrue(idle());
        // Two seconds of looper time pass the end of the 1000 ms clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("play resolved null", reply());

        invoke("play", sound);
        // stopPlayback settles the pending play first, then replies itself.
        assertEquals("play resolved null", call("stopPlayback", new JSObject()));
        assertEquals("stopPlayback resolved null", reply());

        // Schedules a media error at 500 ms, before the clip would end.
        info.scheduleErrorAtOffset(500, 1, 0);
        invoke("play", sound);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("play rejected {\"message\":\"Playback failed\"}", reply());

        JSObject tooShort = new JSObject().put("audio", Base64.encodeToString(new byte[99], Base64.NO_WRAP));
        // Ninety-nine bytes are refused before playback starts, while the 200-byte clip above
        // plays.
        assertEquals("play rejected {\"message\":\"Invalid audio\"}", call("play", tooShort));
    }

    @Test
    public void transcriptionIsUnavailableOnThisMachine() throws Exception {
        // The native library is not loaded here, so every flag is false.
        assertEquals("available resolved {\"available\":false,\"installed\":false,\"downloading\":false}", call("available", new JSObject()));
        JSObject speech = new JSObject().put("samples", new JSArray(new float[] { 0f, 0.5f })).put("language", "en-US");
        assertTrue(call("transcribe", speech).startsWith("transcribe rejected"));
    }
}
