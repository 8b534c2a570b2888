/*
 * Drives MainActivity's static entry points against Robolectric shadows and checks what each one
 * changes. The checks cover return values, started activities, permission requests, recorded
 * native callbacks, views under the content root and location requests. Calls that post work need
 * idle() before their effects can be read. Permission chains are answered one request at a time by
 * assertRequests.
 */
package com.solroria.edxtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solroria.edxtravel.shadows.NativeCalls;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

/** Device ID, network, permissions, Bluetooth, device facts, map area, location and login. */
public class DeviceJobsTest extends AppTestBase {
    @Test
    public void deviceIdIs32UpperCaseHexDigits() {
        // Exactly 32 characters from 0-9 and A-F, with no lowercase and no separators.
        assertTrue(MainActivity.getUniquePsuedoID().matches("[0-9A-F]{32}"));
    }

    @Test
    public void internetStatusFollowsTheActiveNetwork() {
        // The default shadow has an active network, giving 1; clearing the active network info
        // gives 0.
        assertEquals(1, MainActivity.callGetInternetStatus());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, MainActivity.callGetInternetStatus());
    }

    /**
     * Indexed by request code minus 100: code 102 asks for CAMERA, and 105 for
     * ACCESS_NOTIFICATION_POLICY.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NOTIFICATION_POLICY};

    /** Checks the permission of a type, then answers each request that follows as the system would. */
    private void assertRequests(int type, int... codes) {
        MainActivity.callCheckPermissions(type);
        for (int code : codes) {
            // The newest request must carry the expected code and, as its first permission,
            // PERMISSIONS[code - 100].
            PermissionsRequest request = shadowApp().getLastRequestedPermission();
            assertEquals(code, request.requestCode);
            assertEquals(PERMISSIONS[code - 100], request.requestedPermissions[0]);
            // Answers the activity started for result with RESULT_OK, which lets the next request
            // in the chain go out.
            shadowApp().receiveResult(shadowApp().getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        // No further activity for result may be pending once the expected codes are used up.
        assertNull(shadowApp().getNextStartedActivityForResult());
    }

    @Test
    public void permissionsAskTheirOwnCodesAndChain() {
        // Type 0 asks 100, 101, then 105; each type starts its own chain, for example type 2 asks
        // camera (102) and then storage (104).
        assertRequests(0, 100, 101, 105);
        assertRequests(1, 101, 105);
        assertRequests(2, 102, 104);
        assertRequests(3, 103, 104);
        assertRequests(4, 104);
        assertRequests(5, 105);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA already granted, type 2 sends no request at all, so the storage step 104
        // does not follow either.
        assertRequests(2);
    }

    @Test
    public void bluetoothCheckTellsOnOffAndNoLe() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Enabled with LE support gives 0.
        assertEquals(0, MainActivity.callCheckBluetooth());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Enabled without LE support gives 1.
        assertEquals(1, MainActivity.callCheckBluetooth());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Disabled gives 2, whatever the LE feature says.
        assertEquals(2, MainActivity.callCheckBluetooth());
    }

    @Test
    public void versionDpiStorageAlbumAndUrlReachTheirTargets() {
        MainActivity.callGetVersion();
        MainActivity.callGetDpi();
        MainActivity.callGetStorageDirectory();
        MainActivity.callUpdateToAlbum("/sdcard/FLY_HIGH", "clip.mp4");
        MainActivity.callOpenUrl("https://example.com/post");
        idle();
        // The exact string is expected, leading space included.
        assertEquals(" v1.0:1", lastArg("getAppVersionString"));
        // The density is sent as a float's string; for example, 160 becomes "160.0".
        assertEquals(app.getResources().getDisplayMetrics().densityDpi + ".0", lastArg("getAppDpiVal"));
        String root = Environment.getExternalStorageDirectory().toString();
        // With storage mounted, the directory is FLY_HIGH under the external root; it is created
        // on disk and also returned by getStorageDirectory.
        assertEquals(root + "/FLY_HIGH", lastArg("storageDirectory"));
        assertTrue(new File(root, "FLY_HIGH").isDirectory());
        assertEquals(root + "/FLY_HIGH", MainActivity.getStorageDirectory());
        // The album update is a media-scanner broadcast for the folder and file name joined with a
        // slash.
        Intent scan = shadowOf(app.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/FLY_HIGH/clip.mp4")), scan.getData());
        Intent view = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/post", view.getDataString());

        // With storage unmounted, the directory falls back to the external root itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity.callGetStorageDirectory();
        idle();
        assertEquals(root, lastArg("storageDirectory"));
        assertEquals(root, MainActivity.getStorageDirectory());
    }

    @Test
    public void mapAreaOpensOverTheGameHidesAndCloses() {
        MainActivity.callMapSetup("google-key", "gaode-key");
        assertEquals("google-key", MainActivity.GoogleMapSdkKey);
        assertEquals("gaode-key", MainActivity.GaodeMapSdkKey);
        ViewGroup content = app.findViewById(android.R.id.content);
        MainActivity.callOpenGoogleMap(0, 0, 10, 10, 1);
        // A second open replaces the first rather than adding another view; the left value 10.9
        // becomes margin 10, so it is truncated.
        MainActivity.callOpenGoogleMap(10.9f, 20, 300, 200, 1);
        idle();
        assertEquals(2, content.getChildCount());
        View map = content.getChildAt(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) map.getLayoutParams();
        assertEquals("10 20 300 200", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
        MainActivity.callSetGoogleMapVisible(false);
        idle();
        assertEquals(View.GONE, map.getVisibility());
        MainActivity.callSetGoogleMapVisible(true);
        idle();
        assertEquals(View.VISIBLE, map.getVisibility());
        MainActivity.callCloseGoogleMap();
        idle();
        // Closing removes the map view from its parent instead of only hiding it.
        assertNull(map.getParent());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void locationUpdatesComeFromGpsElseNetworkOnce() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // First pass: GPS is enabled and requests go to GPS. Second pass: GPS is off and they
            // go to NETWORK.
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals(LocationManager.GPS_PROVIDER));
            MainActivity.callLBS_Start();
            // Starting twice must still leave a single request on the provider.
            MainActivity.callLBS_Start();
            idle();
            assertEquals(1, shadowOf(manager).getLocationRequests(provider).size());
            // Each request asks for updates at most every 1000 ms or every 10 m.
            assertEquals(1000, shadowOf(manager).getLocationRequests(provider).get(0).getIntervalMillis());
            assertEquals(10f, shadowOf(manager).getLocationRequests(provider).get(0).getMinUpdateDistanceMeters(), 0);
            MainActivity.callLBS_Stop();
            idle();
            assertTrue(shadowOf(manager).getLocationRequests(provider).isEmpty());
        }
    }

    @Test
    public void weChatLoginStaysEmpty() {
        NativeCalls.clear();
        MainActivity.callWxLogin();
        idle();
        // The login entry point must neither call native code nor start an activity.
        assertTrue(NativeCalls.names().isEmpty());
        assertNull(shadowApp().getNextStartedActivity());
    }
}
