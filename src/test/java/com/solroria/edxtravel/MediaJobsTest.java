/*
 * Robolectric tests of the app's media features, each driven through a static MainActivity call
 * followed by idle(). The started intent or service is then read from the shadows and answered
 * with a result, or a shadowed camera, retriever or extractor is fed data. Each test ends by
 * checking what the app reported to its native side, through NativeCalls and lastArg, and which
 * files remain. Every fake media file holds BYTES, so assertInFilesDir can recognise a moved or
 * copied file by its content.
 */
package com.solroria.edxtravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solroria.edxtravel.shadows.NativeCalls;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Photos, videos, audio, the camera preview and the QR scan. */
public class MediaJobsTest extends AppTestBase {
    /**
     * The content of every fake photo, video, sample track and recording, so a result file is
     * recognised by comparing bytes.
     */
    private static final byte[] BYTES = {1, 2, 3, 4, 5};

    /**
     * Creates or overwrites the file with BYTES; the parent directory must already exist, or
     * Files.write throws.
     */
    private static File write(String path) throws Exception {
        File file = new File(path);
        Files.write(file.toPath(), BYTES);
        return file;
    }

    /**
     * Takes the file name last passed to the native method named native_, and requires 36 hex
     * digits or dashes plus the extension. A random UUID's text form is 36 characters of that
     * kind. It then requires the file of that name in getFilesDir() to hold exactly BYTES. The
     * name is the assertion message, so a failure shows it.
     */
    private void assertInFilesDir(String native_, String ext) throws Exception {
        String name = (String) lastArg(native_);
        assertTrue(name, name.matches("[0-9a-f-]{36}\\." + ext));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    @Test
    public void galleryPhotoIsCopiedAndBackingOutCancels() throws Exception {
        // A real row with written content in the shadow media store, so the Uri returned as the
        // pick result can be opened and copied.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(BYTES);
        }

        MainActivity.callPhotoGallery();
        idle();
        Intent pick = shadowApp().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Answering with the picked Uri makes the app copy its bytes into the files dir under a
        // fresh name and report it.
        shadowApp().receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertInFilesDir("onImagePickerFinish", "jpg");

        MainActivity.callPhotoGallery();
        idle();
        // A cancelled pick with no data must reach onImagePickerCancel; the count of 1 also shows
        // that the first, successful round reported no cancel.
        shadowApp().receiveResult(shadowApp().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, NativeCalls.argsOf("onImagePickerCancel").size());
    }

    /** The media scanner that a camera intent's file:// output goes through, keeping the file. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returning true marks the provider as loaded; every other operation below returns null or
         * 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoMovesIntoFilesDir() throws Exception {
        // Registered before the camera call so MediaStore's authority resolves to MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainActivity.callCamera();
        idle();
        Intent capture = shadowApp().getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses the output file itself, in its storage directory.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(MainActivity.getStorageDirectory(), shot.getParent());
        write(shot.getPath());
        // The result carries no data, so the app must find the photo at the EXTRA_OUTPUT path it
        // chose.
        shadowApp().receiveResult(capture, Activity.RESULT_OK, null);
        assertInFilesDir("onImagePickerFinish", "jpg");
        // The reported name equals the shot's own name, so the camera file already had its final
        // UUID name and was moved, not renamed.
        assertEquals(shot.getName(), lastArg("onImagePickerFinish"));
        assertFalse(shot.exists());
    }

    @Test
    public void recordedVideoMovesWithThumbnailCancelReportsAndNoCameraAsksNothing() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Without this feature flag, CameraAppActivity starts nothing and only toasts, as the end
        // of this test checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity.callVideoRecord();
        idle();
        Intent start = shadowApp().getNextStartedActivity();
        ActivityController<CameraAppActivity> recording =
                Robolectric.buildActivity(CameraAppActivity.class, start).setup();
        String recorded = CameraAppActivity.videoBaseFilename;
        // recreate() destroys and rebuilds the activity as on a configuration change; the base
        // file name must survive it rather than be chosen anew.
        CameraAppActivity camera = recording.recreate().get();
        assertEquals(recorded, CameraAppActivity.videoBaseFilename);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File video = write(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // 320 × 240 pixels and 2000 ms of metadata. The frame below is registered at 1,000,000 µs,
        // which is 1 s, half the duration, so a frame request at that time finds a bitmap for the
        // thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertInFilesDir("onVCFinish", "mp4");
        String base = ((String) lastArg("onVCFinish")).replace(".mp4", "");
        // The thumbnail shares the video's base name with .jpg and must be non-empty.
        assertTrue(new File(app.getFilesDir(), base + ".jpg").length() > 0);
        // Neither the recording nor a thumbnail beside it may remain in the recording directory.
        assertFalse(video.exists() || new File(video.getParent(), base + ".jpg").exists());
        assertTrue(camera.isFinishing());

        // Each round builds a fresh activity, and nothing is written at its output path, so both a
        // cancel and an OK with no video must report onVCCancel, giving 2 in all.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            camera = Robolectric.buildActivity(CameraAppActivity.class, start).setup().get();
            shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, result, null);
        }
        assertEquals(2, NativeCalls.argsOf("onVCCancel").size());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        shadowApp().clearNextStartedActivities();
        // The fresh activity runs with the camera feature off and the started-activity queue
        // cleared, so any intent found afterwards would come from this build alone.
        camera = Robolectric.buildActivity(CameraAppActivity.class, start).setup().get();
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertEquals("No camera!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimCopiesSamplesWithThumbnailAndUnreadableVideoCancels() throws Exception {
        // No file is written here: the extractor and retriever shadows serve this path as a data
        // source.
        String source = app.getCacheDir() + "/long.mp4";
        // One 320 × 240 AVC track whose samples are BYTES, so assertInFilesDir expects the trimmed
        // file to hold exactly these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createVideoFormat("video/avc", 320, 240), BYTES);
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Intent trim = new Intent(app, TrimVideoActivity.class).putExtra("selectstr", source);
        // create() alone must end with the activity finishing: the trim and its report happen
        // during onCreate.
        assertTrue(Robolectric.buildActivity(TrimVideoActivity.class, trim).create().get().isFinishing());
        assertInFilesDir("onVCFinish", "mp4");
        String base = ((String) lastArg("onVCFinish")).replace(".mp4", "");
        assertTrue(new File(app.getFilesDir(), base + ".jpg").length() > 0);

        // Nothing is registered for this path, so the video cannot be read and the activity must
        // report one cancel.
        trim.putExtra("selectstr", app.getCacheDir() + "/missing.mp4");
        Robolectric.buildActivity(TrimVideoActivity.class, trim).create();
        assertEquals(1, NativeCalls.argsOf("onVCCancel").size());
    }

    @Test
    public void videoPlaysFullScreenAndClosesAtItsEnd() {
        // The path need not exist: the VideoView shadow only records it.
        MainActivity.callPlayVideoFullscreen("/sdcard/clip.mp4");
        idle();
        Intent play = shadowApp().getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        // The VideoView must be the first child of the content frame, which is the view the
        // activity set as its content.
        VideoView view = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("/sdcard/clip.mp4", shadowOf(view).getVideoPath());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // A completion with a null player must be enough to finish the player activity.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void audioRecordingMovesIntoFilesDirOnStopAndAtSizeCap() throws Exception {
        for (boolean byCap : new boolean[] {false, true}) {
            // Cleared each round, so the second round's checks see only its own records.
            NativeCalls.clear();
            MainActivity.callStartAudioRecord();
            idle();
            ServiceController<AudioRecordingService> service =
                    Robolectric.buildService(AudioRecordingService.class, shadowApp().getNextStartedService()).create().startCommand(0, 1);
            // Stands in for the recorder's output at the path the service chose.
            File recorded = write(AudioRecordingService.sdcard_audioFilename);
            // A second start command must not start a new file; the next line checks the name is
            // unchanged.
            service.startCommand(0, 2);
            assertEquals(recorded.getPath(), AudioRecordingService.sdcard_audioFilename);
            assertTrue(recorded.getParent().endsWith("/ALS"));
            if (byCap) {
                // The size-cap info alone, with no stop request, must finish the recording.
                service.get().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
            } else {
                // Robolectric records the stop request but does not destroy a service built by
                // hand, so destroy() is driven explicitly after the check.
                MainActivity.callStopAudioRecord();
                idle();
                assertEquals(AudioRecordingService.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
                service.destroy();
            }
            assertInFilesDir("onAudioFinish", "m4a");
            // The file keeps its name on the move into the files dir.
            assertEquals(recorded.getName(), lastArg("onAudioFinish"));
            assertFalse(recorded.exists());
        }
    }

    /**
     * Robolectric's fake surface holder fires no callbacks by itself. surfaceCreated is called on
     * each registered callback so the preview opens its camera. The camera is then read from the
     * private field mCamera, so this helper depends on that field's name.
     */
    private static Camera startPreview(CameraPreview preview) {
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(preview, "mCamera");
    }

    @Test
    public void cameraPreviewShowsBackCameraAndBadJsonDoesNothing() {
        // Text that is not JSON must leave m_CamPreview unset.
        MainActivity.callAugmentedReality("not json");
        idle();
        assertNull(MainActivity.m_CamPreview);

        // Width, height and frame rate arrive as JSON strings: "640", "480" and "30" must become
        // the preview size 640 × 480 and 30 fps.
        MainActivity.callAugmentedReality("{\"w\":\"640\",\"h\":\"480\",\"f\":\"30\"}");
        idle();
        CameraPreview preview = MainActivity.m_CamPreview;
        // The preview sits in a container that is itself added to the content frame.
        assertEquals(app.findViewById(android.R.id.content), preview.getParent().getParent());
        Camera camera = startPreview(preview);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertEquals(30, camera.getParameters().getPreviewFrameRate());
        assertTrue(shadowOf(camera).isPreviewing());

        // Pausing the activity must release the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        MainActivity.callAugmentedRealityClose();
        idle();
        // Closing detaches the preview from its container.
        assertNull(preview.getParent());
    }

    @Test
    public void qrScannerReportsTheFirstQrCodeOnlyAndClosesOnRequest() throws Exception {
        MainActivity.callQRScanner();
        idle();
        ShadowActivity.IntentForResult scan = shadowApp().getNextStartedActivityForResult();
        ActivityController<QRScanActivity> scanner =
                Robolectric.buildActivity(QRScanActivity.class, scan.intent).setup();
        // In the scanner the preview is added directly as the first child of the content frame.
        CameraPreview preview = (CameraPreview) ((android.view.ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = startPreview(preview);

        // 640 × 480 × 3 / 2 = 460,800 bytes, a YUV 4:2:0 preview frame (NV21 is the camera's
        // default): 307,200 luma bytes, then 153,600 chroma bytes. All 255 is a blank white image,
        // which must decode to nothing.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scanner.get().isFinishing());

        // The code is rendered at the frame's full size and copied into the luma plane only, one
        // byte per pixel at y × 640 + x, with black modules as 0 and white as 255. The chroma
        // bytes stay 255, since decoding reads luminance alone.
        BitMatrix code = new QRCodeWriter().encode("edxtravel:42", BarcodeFormat.QR_CODE, 640, 480);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                frame[y * 640 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("edxtravel:42", lastArg("onQRCodeResult"));
        assertTrue(scanner.get().isFinishing());
        // The camera is released on pause even though the activity is already finishing.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The system's side of finishActivity: the request code of the sub-activity to finish.
        int[] finished = {0};
        // The proxy handles every method alike, storing its third argument as an int, so only
        // callQRScannerClose and idle() run while it is installed.
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> finished[0] = (int) args[2]));
        MainActivity.callQRScannerClose();
        idle();
        // Reset before the assertion, so the proxy does not outlive the call it watches even if
        // the check fails.
        ActivityClient.setActivityClientController(null);
        // The request code is the one the scanner was started with, so the close call finishes
        // that exact sub-activity.
        assertEquals(scan.requestCode, finished[0]);
    }
}
