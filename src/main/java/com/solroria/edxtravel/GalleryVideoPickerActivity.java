/*
 * Opens the system picker for a video, resolves the chosen item to a file path through the DATA
 * column, and starts TrimVideoActivity with that path in the selectstr extra. A non-OK result or
 * an unresolved path reports onVideoPickerCancel to native code, and the activity finishes once a
 * result arrives.
 */
package com.solroria.edxtravel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class GalleryVideoPickerActivity extends Activity {
    private static final String TAG = "VideoPicker";
    private static final int SELECT_VIDEO = 1;

    private String selectedVideoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        intent.setType("video/*");
        startActivityForResult(intent, SELECT_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancel, is reported as a cancel; an OK result with
        // another request code only finishes.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VIDEO) {
                selectedVideoPath = getPath(data.getData());
                if (selectedVideoPath == null) {
                    Log.e(TAG, "selected video path = null!");
                    onVideoPickerCancel();
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), TrimVideoActivity.class);
                    intent.putExtra("selectstr", selectedVideoPath);
                    startActivity(intent);
                }
            }
        } else {
            onVideoPickerCancel();
        }
        finish();
        Log.v(TAG, "onActivityResult resultCode=" + resultCode);
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if DATA is missing; the path
            // is read from the first row.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }

    public static native void onVideoPickerCancel();
}
