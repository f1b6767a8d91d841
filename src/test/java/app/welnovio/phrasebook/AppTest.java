/*
 * Base for Robolectric tests that reach the plugin the way the bridge does. Before each test it
 * reports a WebView package, launches MainActivity and installs a message handler that turns every
 * plugin reply into a string on a queue. Tests start a method with invoke and take replies in
 * arrival order with reply, or do both with call; idle tells whether any reply is still waiting.
 */
package app.welnovio.phrasebook;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity and calls the SpeechRecognition plugin as the bridge does; each reply
 * is queued as "method resolved {...}" or "method rejected {...}".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected Bridge bridge;
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private MessageHandler handler;

    @Before
    public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        // Set before the activity is built so its bridge startup finds an installed WebView
        // package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                // Events sent to a kept listener call also arrive here under that call's method
                // name, for example addListener resolved {"progress":0}.
                replies.add(call.getMethodName() + (error == null ? " resolved " + success : " rejected " + error));
            }
        };
    }

    protected void invoke(String method, JSObject options) throws Exception {
        // The method name also serves as the call's callback id.
        bridge.getPlugin("SpeechRecognition").invoke(method, new PluginCall(handler, "SpeechRecognition", method, method, options));
    }

    /**
     * Returns null after 60 seconds with no reply, so a missing reply fails the comparison instead
     * of hanging the test.
     */
    protected String reply() throws InterruptedException { return replies.poll(60, TimeUnit.SECONDS); }

    protected String call(String method, JSObject options) throws Exception {
        invoke(method, options);
        return reply();
    }

    protected boolean idle() { return replies.isEmpty(); }
}
