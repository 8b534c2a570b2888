/*
 * Stand-in for the native half of the game: CameraAppActivity's native methods (see NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.CameraAppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CameraAppActivity.class)
public class ShadowCameraAppActivity extends ShadowActivity {
    @Implementation
    protected static void onVCFinish(String filename) {
        NativeCalls.record("onVCFinish", filename);
    }

    @Implementation
    protected static void onVCCancel() {
        NativeCalls.record("onVCCancel");
    }
}
