/*
 * A single Robolectric test starts MainActivity with external storage mounted and drains the main
 * looper. It then checks the arguments recorded by NativeCalls, the update-check log and the root
 * view. Last, it verifies that a beacon scan started after launch is removed when the activity is
 * destroyed. Logs go to standard out, so the run shows the app's own output.
 */
package com.solroria.edxtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.solroria.edxtravel.shadows.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The README's start command: launches MainActivity and prints the native calls. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchInitsNativeHalfAndChecksForUpdate() {
        // NativeCalls is static, so it is cleared first to keep calls from earlier tests out of
        // the assertions.
        NativeCalls.clear();
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // logInit receives the external files directory with a trailing slash.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + "/", NativeCalls.argsOf("logInit").get(0)[0]);
        assertEquals("com.solroria.edxtravel", NativeCalls.argsOf("SetPackageName").get(0)[0]);
        // Exactly one UpdateChecker log line must report that no update was found.
        assertEquals(1, ShadowLog.getLogsForTag("UpdateChecker").stream().filter(l -> l.msg.contains("no update found")).count());
        ViewGroup content = app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof android.widget.FrameLayout);

        MainActivity.callOpenBeacons();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        // Destroying the activity must unregister the scan callback that callOpenBeacons added.
        controller.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
