/*
 * Records a video with the device's camera app, then turns the result into a video and a JPEG
 * thumbnail in the app's files directory and reports the video's file name to native code.
 * onCreate resolves storageDirectory before startRecording builds UUID-named paths on external
 * storage and launches the capture intent. onActivityResult reads those same static paths back. On
 * success it writes the thumbnail, copies both files into the files directory, deletes the
 * external copies and calls onVCFinish; a missing camera, a cancel, a failure result or an
 * exception calls onVCCancel instead.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;

public class CameraAppActivity extends Activity {
    private static final String TAG = "CameraAppActivity";
    /**
     * Request code that onActivityResult checks; results for other codes are ignored and do not
     * finish the activity.
     */
    private static final int VIDEO_CAPTURE = 101;
    private Uri fileUri;

    /**
     * Shared UUID base name for the video and its thumbnail; these static fields carry the paths
     * set in startRecording over to onActivityResult.
     */
    public static String videoBaseFilename;
    public static String videoFilename;
    public static String sdcard_videoFilename;
    public static String snapshotFilename;
    public static String sdcard_snapshotFilename;
    public static String storageDirectory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get camera and videos directories path in the sdcard
        getStorageDirectory();
        // The storage directory must be resolved before startRecording builds the sdcard paths.
        // A recreated activity keeps waiting for the capture it already started.
        if (savedInstanceState == null)
            startRecording();
    }

    /**
     * Uses the same rule as AudioRecordingService but writes this class's own storageDirectory:
     * <external root>/ALS when the state is not one of the six excluded ones, the bare root if
     * mkdir fails, and unchanged otherwise.
     */
    public static void getStorageDirectory(){
        if(!Environment.MEDIA_BAD_REMOVAL.equals(Environment.getExternalStorageState())
                &&!Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())
                &&!Environment.MEDIA_NOFS.equals(Environment.getExternalStorageState())
                &&!Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())
                &&!Environment.MEDIA_UNMOUNTABLE.equals(Environment.getExternalStorageState())
                &&!Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())){
            // Use an ALS folder at the root of the external storage.
            storageDirectory= Environment.getExternalStorageDirectory().toString();
            File dir =new File(storageDirectory+"/"+"ALS");
            if(!dir.exists()){
                boolean isSuccess= dir.mkdir();
                if(isSuccess){
                    storageDirectory+="/"+"ALS";
                    Log.v(TAG, "Folder "+storageDirectory+" does not exist, folder created.");
                }
                else{
                    Log.v(TAG, "Folder "+storageDirectory+" does not exist, cannot create folder.");
                }
            }
            else{
                storageDirectory+="/"+"ALS";
            }
        }
    }

    // Check if the device has Camera
    private boolean hasCamera() {
        // FEATURE_CAMERA_ANY is true for any front, back or external camera.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds four paths from one UUID and starts the capture; with no camera it reports a cancel
     * and finishes without starting anything.
     */
    public void startRecording() {

        if (!hasCamera()) {
            Toast.makeText(this, "No camera!", Toast.LENGTH_SHORT).show();
            // No capture intent is started; native code gets a cancel.
            onVCCancel();
            finish();
            return;
        }

        videoBaseFilename= UUID.randomUUID().toString();
        String filename= videoBaseFilename+".mp4";
        videoFilename=getFilesDir()+"/"+filename;
        // Example: a UUID u gives getFilesDir()/u.mp4 and storageDirectory/u.mp4, and the
        // thumbnail paths below use u.jpg in the same two places.
        sdcard_videoFilename=storageDirectory+"/"+filename;
        Log.v(TAG, "video path=" + videoFilename);
        Log.v(TAG, "sd video path=" + sdcard_videoFilename);

        String snapshotName= videoBaseFilename+".jpg";
        snapshotFilename=getFilesDir()+"/"+snapshotName;
        sdcard_snapshotFilename=storageDirectory+"/"+snapshotName;
        Log.v(TAG, "snapshot path=" + snapshotFilename);
        Log.v(TAG, "sd snapshot path=" + sdcard_snapshotFilename);

        // create new Intent
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // In MediaStore, 0 requests low quality and 1 requests high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);  // set the video quality

        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);     // 60 seconds maximum
        // 8388608 is 8 × 1024 × 1024 bytes.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8388608);   // 8 MB

        // The camera app writes the video to this external file, which is why onActivityResult
        // reads sdcard_videoFilename and not the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdcard_videoFilename))); // set the video file name

        // The result arrives in onActivityResult with request code VIDEO_CAPTURE.
        startActivityForResult(intent, VIDEO_CAPTURE);
        return;

    }

    /**
     * Returns the DATA column of the first row the content resolver gives for the Uri.
     */
    private String getFilePathFromContentUri(Uri selectedVideoUri,
                                             ContentResolver contentResolver) {
        String filePath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
        return filePath;
    }

    /**
     * kind is a MediaStore.Video.Thumbnails kind, such as MINI_KIND. extractThumbnail center-crops
     * it to width × height, and OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
     */
    public Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap b = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        return ThumbnailUtils.extractThumbnail(b, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public void copy(String src, String dst) throws IOException {
        FileInputStream inStream = new FileInputStream(new File(src));
        FileOutputStream outStream = new FileOutputStream(new File(dst));
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three outcomes follow: success builds and moves the files, while a cancel or any other
        // result code reports onVCCancel.
        if (requestCode == VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {

                try {
                    // create thumb nail image and callback to native code
                    String vfile=videoBaseFilename+".mp4";
                    OutputStream stream;

                    File thumbfile= new File(sdcard_snapshotFilename);

                    if(thumbfile==null)
                        Log.v(TAG, "thumbfile is null");
                    else
                        Log.v(TAG, "thumbfile != null");

                    // The thumbnail is center-cropped to 480 wide by 640 tall.
                    Bitmap ThumbImage= getVideoThumbnail(sdcard_videoFilename, 480, 640, MediaStore.Video.Thumbnails.MINI_KIND);
                    if(ThumbImage==null)
                        Log.v(TAG, "ThumbImage is null");
                    else
                        Log.v(TAG, "ThumbImage != null");

                    // Creates or truncates the external JPEG file.
                    stream = new BufferedOutputStream(new FileOutputStream(thumbfile));
                    if(stream==null)
                        Log.v(TAG, "thumbos is null");
                    else
                        Log.v(TAG, "thumbos != null");

                    try {
                        // JPEG quality is 80 of 100. A null thumbnail makes this throw, the
                        // finally block still closes the stream, and the outer catch reports
                        // onVCCancel.
                        ThumbImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    } finally {
                        stream.close();
                    }
                    Log.v(TAG, "thumbfile getAbsolutePath=" +thumbfile.getAbsolutePath());

                    // Copy the camera video and thumb nail image from /sdcard/ALS/ to the app's files directory
                    copy(sdcard_videoFilename, videoFilename);
                    copy(sdcard_snapshotFilename, snapshotFilename);

                    // Delete the original video recording and thumb nail image in /sdcard/ALS/
                    new File(sdcard_videoFilename).delete();
                    new File(sdcard_snapshotFilename).delete();

                    Log.v(TAG, "onVCFinish path=" +videoFilename +"   vfile="+vfile);
                    onVCFinish(vfile);

                } catch(Exception e) {
                    e.printStackTrace();
                    onVCCancel();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.v(TAG, "onCancel");
                onVCCancel();
            } else {
                Log.v(TAG, "Failed to record video");
                onVCCancel();
            }
            // Every VIDEO_CAPTURE outcome finishes the activity after its native callback.
            finish();
        }
    }

    public static native void onVCFinish(String filename);
    public static native void onVCCancel();
}
