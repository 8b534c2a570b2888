/*
 * Stand-in for the native half of the game: QRScanActivity's native method (see NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.QRScanActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(QRScanActivity.class)
public class ShadowQRScanActivity extends ShadowActivity {
    @Implementation
    protected static void onQRCodeResult(String text) {
        NativeCalls.record("onQRCodeResult", text);
    }
}
