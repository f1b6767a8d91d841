/*
 * Starts the app as a plain Capacitor bridge activity with no overrides.
 */
package app.welnovio.phrasebook;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
