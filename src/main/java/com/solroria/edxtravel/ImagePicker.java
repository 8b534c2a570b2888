/*
 * A singleton launches either the gallery picker or the camera app through the activity set by
 * init. When the result comes back, it copies the chosen image into the app's private files
 * directory under a random UUID name, then tells native code that name or reports a cancel. init
 * must run before openPhoto or openCamera. openCamera must come before a camera result, because it
 * sets the external path that onActivityResult reads back. Any failure while resolving or copying
 * becomes a cancel instead of an exception.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.UUID;

/**
 * Asks the gallery or the camera app for a photo on behalf of the activity given to init. The
 * image is copied into the app's files directory as <uuid>.jpg and native code receives that bare
 * file name. MainActivity hands its activity results here first.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";
    /**
     * Request codes matched in onActivityResult; results of other requests are left alone.
     */
    private static final int PICK_PHOTO = 201;
    private static final int TAKE_PHOTO = 202;

    /**
     * Created on the first getInstance call and shared afterwards, so the activity and the pending
     * camera path live here between calls.
     */
    private static ImagePicker instance;

    private Activity activity;
    /**
     * The external file the camera app writes to; onActivityResult moves it into the files dir.
     */
    private String sdcard_photoFilename;

    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void openPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, PICK_PHOTO);
    }

    public void openCamera() {
        // The path is <storage directory>/<random uuid>.jpg; its bare name is reused as the final
        // name in the files directory.
        sdcard_photoFilename = MainActivity.getStorageDirectory() + "/" + UUID.randomUUID().toString() + ".jpg";
        Log.v(TAG, "sd photo path=" + sdcard_photoFilename);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes straight to the external path, which is why the file is copied
        // afterwards.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdcard_photoFilename)));
        activity.startActivityForResult(intent, TAKE_PHOTO);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_PHOTO && requestCode != TAKE_PHOTO) {
            return;
        }
        // Any result other than OK for the two requests, RESULT_CANCELED included, becomes a
        // native cancel.
        if (resultCode != Activity.RESULT_OK) {
            onImagePickerCancel();
            return;
        }
        try {
            String filename;
            if (requestCode == PICK_PHOTO) {
                // A gallery pick gets a fresh UUID name; the source file's own name is not reused.
                filename = UUID.randomUUID().toString() + ".jpg";
                copy(getPath(data.getData()), activity.getFilesDir() + "/" + filename);
            } else {
                File photo = new File(sdcard_photoFilename);
                // The camera photo keeps its UUID name, and the external file is deleted once it
                // has been copied.
                filename = photo.getName();
                copy(sdcard_photoFilename, activity.getFilesDir() + "/" + filename);
                photo.delete();
            }
            // Native code receives only the bare file name, which lives in getFilesDir().
            onImagePickerFinish(filename);
        } catch (Exception e) {
            // An exception is logged and turned into a cancel, for example null result data, a
            // missing source file or a failed query, so native code still gets an answer.
            e.printStackTrace();
            onImagePickerCancel();
        }
    }

    /**
     * Reads the MediaStore "_data" column of the picked image, as GalleryVideoPickerActivity does
     * for videos.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        // Only the DATA column is requested, and the first row's value is taken as the file path.
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    private void copy(String src, String dst) throws IOException {
        FileInputStream inStream = new FileInputStream(new File(src));
        FileOutputStream outStream = new FileOutputStream(new File(dst));
        FileChannel inChannel = inStream.getChannel();
        // Copies the whole source, from offset 0 through its current size; FileOutputStream has
        // already created or truncated the destination.
        inChannel.transferTo(0, inChannel.size(), outStream.getChannel());
        inStream.close();
        outStream.close();
    }

    /**
     * Receives a name relative to getFilesDir(), never a full path.
     */
    public static native void onImagePickerFinish(String filename);
    public static native void onImagePickerCancel();
}
