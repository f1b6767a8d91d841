/*
 * Checks that the activity reaches RESUMED after setup and that the bridge registered the
 * SpeechRecognition plugin.
 */
package app.welnovio.phrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void launchesWithTheSpeechPlugin() {
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(bridge.getPlugin("SpeechRecognition"));
    }
}
