/*
 * Tests the pack download against an in-memory https server installed through a URL handler
 * factory. SOURCE answers 302 with the redirect field as every header, any other URL answers 200
 * with 4 MB of zeros, and each response is counted. An http redirect is refused after one request;
 * an https redirect is followed, the zeros fail verification after three requests in all, and the
 * pack folder is left empty. A file written by hand with the pack's name and size still does not
 * count as installed.
 */
package com.getcapacitor.community.speechrecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.welnovio.phrasebook.AppTest;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

public class WelnoVioWhisperModelTest extends AppTest {
    /**
     * Static so Host instances made by the factory can count every response the test triggers.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the download reads it on another thread.
     */
    private static volatile String redirect;

    /** Serves https from memory: SOURCE redirects to the redirect setting, any other URL gives 4 MB. */
    private static class Host extends HttpsURLConnection {
        Host(URL url) { super(url); }
        @Override public int getResponseCode() {
            requests.incrementAndGet();
            return url.toString().equals(WelnoVioWhisperModel.SOURCE) ? 302 : 200;
        }
        @Override public String getHeaderField(String name) { return redirect; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[4 << 20]); }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }

    @Test
    public void downloadFollowsSecureRedirectsVerifiesAndRetries() throws Exception {
        // The factory can be set only once per JVM; returning null for other protocols keeps their
        // default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) { return new Host(url); }
        });
        redirect = "http://mirror.test/pack.bin";
        assertEquals("downloadModel rejected {\"message\":\"Speech pack download refused an insecure redirect.\"}", call("downloadModel", new JSObject()));
        // One request: the insecure target is refused without being opened.
        assertEquals(1, requests.get());

        redirect = "https://mirror.test/pack.bin";
        // The listener makes progress events arrive as addListener replies, gathered until the
        // first reply of another method.
        invoke("addListener", new JSObject().put("eventName", "downloadProgress"));
        invoke("downloadModel", new JSObject());
        List<String> events = new ArrayList<>();
        String reply;
        while ((reply = reply()).startsWith("addListener")) events.add(reply);
        assertEquals("downloadModel rejected {\"message\":\"Speech pack verification failed. Please download again.\"}", reply);
        assertEquals(3, requests.get());
        assertArrayEquals(new String[] {
            "addListener resolved {\"progress\":0}", "addListener resolved {\"progress\":0.01}", "addListener resolved {\"progress\":0.02}"
        }, events.toArray());
        File folder = new File(activity.getNoBackupFilesDir(), "WelnoVioSpeech");
        // The failed download leaves nothing behind in the pack folder.
        assertEquals(0, folder.list().length);
        assertEquals("available resolved {\"available\":false,\"installed\":false,\"downloading\":false}", call("available", new JSObject()));

        // The right name and size alone do not make the pack count as installed.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "small-q5_1.bin"))) { out.write(new byte[4 << 20]); }
        assertTrue(call("available", new JSObject()).contains("\"installed\":false"));
    }
}
