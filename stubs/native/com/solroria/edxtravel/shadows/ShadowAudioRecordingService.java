/*
 * Stand-in for the native half of the game: AudioRecordingService's native method (see NativeCalls).
 */
package com.solroria.edxtravel.shadows;

import com.solroria.edxtravel.AudioRecordingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(AudioRecordingService.class)
public class ShadowAudioRecordingService extends ShadowService {
    @Implementation
    protected static void onAudioFinish(String filename) {
        NativeCalls.record("onAudioFinish", filename);
    }
}
