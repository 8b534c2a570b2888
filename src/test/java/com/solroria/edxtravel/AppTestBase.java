/*
 * Each test gets a freshly launched MainActivity, with recorded native calls cleared and external
 * storage mounted, and the activity is destroyed afterwards. Subclasses share controller and app
 * plus helpers that drain the main looper and read recorded native arguments.
 */
package com.solroria.edxtravel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.solroria.edxtravel.shadows.NativeCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Launches MainActivity as the device would, with external storage mounted, before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before
    public void launch() {
        NativeCalls.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        idle();
    }

    @After
    public void close() {
        controller.destroy();
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted UI work has happened before a test
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowActivity shadowApp() {
        return shadowOf(app);
    }

    /** The single string argument of the last call of the named native method. */
    static Object lastArg(String name) {
        java.util.List<Object[]> calls = NativeCalls.argsOf(name);
        // Returns null when the method was never called; otherwise it returns the first argument
        // of the newest call.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1)[0];
    }
}
