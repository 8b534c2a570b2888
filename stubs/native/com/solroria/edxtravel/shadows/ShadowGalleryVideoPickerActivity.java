/*
 * Stand-in for the native half of the game: GalleryVideoPickerActivity's native method (see
 * NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.GalleryVideoPickerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GalleryVideoPickerActivity.class)
public class ShadowGalleryVideoPickerActivity extends ShadowActivity {
    @Implementation
    protected static void onVideoPickerCancel() {
        NativeCalls.record("onVideoPickerCancel");
    }
}
