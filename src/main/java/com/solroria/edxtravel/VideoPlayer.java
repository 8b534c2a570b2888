/*
 * Builds a VideoView as the whole content, connects both completion and error to finish, then
 * starts playing the path from the "filestr" extra.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the file of extra "filestr" full screen and finishes when it ends or fails.
 */
public class VideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the activity simply closes.
                return true;
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("filestr"));
        videoView.start();
    }
}
