/*
 * Stand-in for the native half of the game: MainActivity's native methods (see NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric routes each of MainActivity's static native calls here, and every method just passes
 * its name and string argument to NativeCalls.record.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected static void logInit(String sdcard_path) {
        NativeCalls.record("logInit", sdcard_path);
    }

    @Implementation
    protected static void bcReturn(String val) {
        NativeCalls.record("bcReturn", val);
    }

    @Implementation
    protected static void downloadFileReturn(String success) {
        NativeCalls.record("downloadFileReturn", success);
    }

    @Implementation
    protected static void uploadFileReturn(String success) {
        NativeCalls.record("uploadFileReturn", success);
    }

    @Implementation
    protected static void storageDirectory(String success) {
        NativeCalls.record("storageDirectory", success);
    }

    @Implementation
    protected static void getAppVersionString(String version) {
        NativeCalls.record("getAppVersionString", version);
    }

    @Implementation
    protected static void getAppDpiVal(String dpi) {
        NativeCalls.record("getAppDpiVal", dpi);
    }

    @Implementation
    protected static void SetPackageName(String pname) {
        NativeCalls.record("SetPackageName", pname);
    }
}
