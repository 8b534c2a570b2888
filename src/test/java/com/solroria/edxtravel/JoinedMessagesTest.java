/*
 * Covers the paths whose results reach native code as one assembled message: beacon scan results,
 * the share chooser, and the video pick through GalleryVideoPickerActivity into TrimVideoActivity.
 * Each test calls the entry point and then feeds in what a device would supply, through the shadow
 * scanner, the package manager or the activity result. It then reads the recorded native calls and
 * the started intents.
 */
package com.solroria.edxtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.solroria.edxtravel.shadows.NativeCalls;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Beacons, share and video pick, from the senders that join their JNI messages. */
public class JoinedMessagesTest extends AppTestBase {
    /**
     * Parses two hex characters per byte, so "0A1F" gives {10, 31}; an odd trailing character is
     * dropped.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void beaconScanReportsIBeaconsOnlyUntilClosed() {
        MainActivity.callOpenBeacons();
        idle();
        // The scan must survive a pause and resume, because a callback is still fetched from the
        // scanner afterwards.
        controller.pause().resume();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(hex("0201060303AAFE")), -60, 0));
        // The first record must not produce any bcReturn call.
        assertTrue(NativeCalls.argsOf("bcReturn").isEmpty());
        String iBeacon = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010005C5";
        callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(hex(iBeacon)), -60, 0));
        // The rssi of -60 given to ScanResult appears unchanged in the message.
        assertEquals("{\"uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0:1:5\",\"rssi\":-60,\"dist\":2}", lastArg("bcReturn"));

        MainActivity.callCloseBeacons();
        idle();
        // Closing must remove the scanner callback and leave no legacy LE scan callback on the
        // adapter either.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        org.robolectric.shadows.ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        adapter.setEnabled(false);
        adapter.setBleScanAlwaysAvailable(false);
        // With Bluetooth off and background BLE scanning unavailable, opening and closing must
        // still complete without throwing.
        MainActivity.callOpenBeacons();
        MainActivity.callCloseBeacons();
        idle();
    }

    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    @Test
    public void shareOffersTheNamedAppsAndNoChooserWithoutThem() throws Exception {
        String image = app.getCacheDir() + "/post.png";
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity.callSharePost("message", "url", image);
        idle();
        // With no sharing app installed, nothing is started.
        assertNull(shadowApp().getNextStartedActivity());

        // Of the three packages installed, the test expects the first and third to be offered and
        // the second left out.
        install("com.tencent.mm");
        install("com.example.notes");
        install("com.twitter.android");
        MainActivity.callSharePost("message", "url", image);
        idle();
        Intent chooser = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, Intent> targets = new HashMap<>();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's main intent and its initial intents are collected by package, so two
        // entries means exactly the two expected apps.
        targets.put(first.getPackage(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.put(((Intent) p).getPackage(), (Intent) p);
        }
        assertEquals(2, targets.size());
        // Both targets carry the message and the url joined by one space, under Kdescription for
        // one package and EXTRA_TEXT for the other.
        assertEquals("message url", targets.get("com.tencent.mm").getStringExtra("Kdescription"));
        assertEquals("message url", targets.get("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
        for (Intent target : targets.values()) {
            // Each stream extra must be a URI the content resolver can open.
            assertNotNull(app.getContentResolver().openInputStream(target.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void pickedVideoGoesToTrimAndBackingOutCancels() {
        MainActivity.callOpenVideo();
        idle();
        Intent open = shadowApp().getNextStartedActivity();
        assertEquals(GalleryVideoPickerActivity.class.getName(), open.getComponent().getClassName());
        // The same open intent is replayed twice, once accepted and once cancelled.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            GalleryVideoPickerActivity picker = Robolectric.buildActivity(GalleryVideoPickerActivity.class, open).setup().get();
            Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals("video/*", pick.getType());
            ContentValues video = new ContentValues();
            video.put(MediaStore.Video.Media.DISPLAY_NAME, "trip.mp4");
            video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // Inserting into the shadow MediaStore gives a content URI whose DATA column the
            // picker resolves.
            Uri picked = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
            shadowOf(picker).receiveResult(pick, result, new Intent().setData(picked));
            // The picker finishes after either result.
            assertTrue(picker.isFinishing());
            if (result == Activity.RESULT_OK) {
                Cursor cursor = app.getContentResolver().query(picked, null, null, null, null);
                cursor.moveToFirst();
                Intent trim = shadowOf(picker).getNextStartedActivity();
                assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
                // The trim activity receives the DATA path read back from the same URI.
                assertEquals(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)), trim.getStringExtra("selectstr"));
            }
        }
        // Only the cancelled pick reports onVideoPickerCancel, and only once.
        assertEquals(1, NativeCalls.argsOf("onVideoPickerCancel").size());
    }
}
