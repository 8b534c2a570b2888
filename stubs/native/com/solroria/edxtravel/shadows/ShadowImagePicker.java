/*
 * Stand-in for the native half of the game: ImagePicker's native methods (see NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.ImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImagePicker.class)
public class ShadowImagePicker {
    @Implementation
    protected static void onImagePickerFinish(String filename) {
        NativeCalls.record("onImagePickerFinish", filename);
    }

    @Implementation
    protected static void onImagePickerCancel() {
        NativeCalls.record("onImagePickerCancel");
    }
}
