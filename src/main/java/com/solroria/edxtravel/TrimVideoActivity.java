/*
 * All the work happens in onCreate, on the main thread. The source is trimmed by passing its
 * samples straight from a MediaExtractor to a MediaMuxer MP4. Next, the source's first frame is
 * scaled into a 480×640 JPEG. Finally, CameraAppActivity's native callbacks are called and the
 * activity finishes. The video and the thumbnail share one UUID base name, so native code can
 * derive the thumbnail from the video name. An exception from either step ends in onVCCancel.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Copies the first 60 seconds of the video at extra "selectstr" into the app files directory as
 * <uuid>.mp4, writes a <uuid>.jpg thumbnail beside it and reports the video's bare file name to
 * native code the way CameraAppActivity does. A video it can't read is reported as a cancel.
 */
public class TrimVideoActivity extends Activity {
    private static final String TAG = "TrimVideoActivity";
    /**
     * The same 60-second cap that CameraAppActivity asks of the camera app, in microseconds.
     */
    private static final long MAX_DURATION_US = 60L * 1000 * 1000;
    /**
     * Size of the single buffer that readSampleData fills, so it bounds one compressed sample: 1
     * MiB.
     */
    private static final int MAX_SAMPLE_SIZE = 1024 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String selectedVideoPath = getIntent().getStringExtra("selectstr");
        // One UUID names both outputs, for example <uuid>.mp4 and <uuid>.jpg.
        String baseFilename = UUID.randomUUID().toString();
        String videoFilename = getFilesDir() + "/" + baseFilename + ".mp4";
        try {
            trim(selectedVideoPath, videoFilename);

            // The thumbnail is the first frame, 480 wide by 640 high as CameraAppActivity makes it.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(selectedVideoPath);
            // The full-size frame is recycled once the scaled copy is made; a null frame makes
            // extractThumbnail return null, so the compress call below throws and the result is
            // reported as a cancel.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(retriever.getFrameAtTime(0), 480, 640,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            retriever.release();
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(getFilesDir() + "/" + baseFilename + ".jpg"));
            // JPEG quality is 80.
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();

            Log.v(TAG, "onVCFinish path=" + videoFilename);
            // Native code receives only the bare name, which it resolves against getFilesDir().
            CameraAppActivity.onVCFinish(baseFilename + ".mp4");
        } catch (Exception e) {
            Log.e(TAG, "cannot trim " + selectedVideoPath, e);
            CameraAppActivity.onVCCancel();
        }
        finish();
    }

    /**
     * Copies every track's samples that start before the cap, without re-encoding.
     */
    private void trim(String src, String dst) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            int trackCount = extractor.getTrackCount();
            if (trackCount == 0) {
                // A file with no tracks is rejected before the MediaMuxer constructor creates the
                // output file.
                throw new IllegalArgumentException("no tracks in " + src);
            }
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTracks = new int[trackCount];
            for (int i = 0; i < trackCount; i++) {
                // Every track is selected, so the extractor hands out samples from all of them;
                // muxerTracks maps each source track index to its muxer index.
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
            }
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            // readSampleData returns -1 once no samples are left, which ends the loop for inputs
            // shorter than the cap.
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                long time = extractor.getSampleTime();
                // The first sample at or past 60,000,000 µs ends the copy for every track. For a
                // 90-second video, samples before 60 s are kept and the first one at 60 s or later
                // stops the loop.
                if (time >= MAX_DURATION_US) {
                    break;
                }
                // MediaExtractor.SAMPLE_FLAG_SYNC has the value of MediaCodec.BUFFER_FLAG_KEY_FRAME.
                info.set(0, size, time, extractor.getSampleFlags());
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // stop finishes writing the MP4; the finally block releases both objects even when a
            // read or write throws.
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
