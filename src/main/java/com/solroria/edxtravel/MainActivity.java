/*
 * Bridges native game code to Android services. Static call* methods, invoked from native code,
 * pack their arguments into a Bundle and post a Message to JNI_Handler. The handler maps msg.what
 * back to a JNI_HANDLE_CALL value and runs the matching msg* instance method on theApp. Results
 * flow back through the static native callbacks such as bcReturn, storageDirectory,
 * getAppVersionString and getAppDpiVal, not through return values. Permission checks, the
 * Bluetooth check, the network check and the composite device ID run synchronously and return
 * directly. All of these reach the activity through theApp, so onCreate must have run first.
 */
package com.solroria.edxtravel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mf.library.OnCallBack;
import com.mf.library.UpdateChecker;
import com.radiusnetworks.ibeacon.IBeacon;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFrameLayout, used by the augmented-reality methods, is not declared here and so comes from the
 * Cocos2dxActivity base class.
 */
public class MainActivity extends Cocos2dxActivity {
    /**
     * Static handle to the live activity, assigned in onCreate. The static call*, callCheck* and
     * handler code reach instance state only through it, so none of them may run before onCreate.
     */
    public static MainActivity theApp;

    // Map SDK Key
    public static String GoogleMapSdkKey = "";
    public static String GaodeMapSdkKey = "";
    /**
     * Non-null only while a map container is on screen: msgCallOpenGoogleMap creates it and
     * msgCallCloseGoogleMap removes it and resets it to null.
     */
    private static FrameLayout mMapLayout;
    /**
     * When false, msgCallOpenGoogleMap turns map type 0 into 1; callCheckService returns it as-is.
     */
    public static boolean mMapSupport;
	public static int mDisResult;

    /**
     * Folder name created under the external storage root by getStorageDirectory and
     * msgGetStorageDirectory.
     */
    public static String StoreDir = "FLY_HIGH";

    /// Camera view
    public static SurfaceView m_CamView;
    /**
     * Non-null while the camera preview is attached: created by msgCallAugmentedReality, paused in
     * onPause, cleared by msgCallAugmentedRealityClose.
     */
    public static CameraPreview m_CamPreview;

	/**
	 * Shared by callCheckBluetooth, the beacon open and close methods, and onResume. Only
	 * msgCallCloseBeacons sets it back to null.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Non-null only between msgCallQRScanner and msgCallQRScannerClose, so it doubles as the flag
	 * that a scan activity was launched.
	 */
	private static Intent scanScreen;
	/**
	 * Registered in onCreate and unregistered in onDestroy with the same manager instance.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	private LocalBroadcastManager localBroadcast = null;
    /**
     * App files directory path with a trailing separator, handed once to logInit.
     */
    private static String m_SDCard;

    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

    /**
     * Implemented in the native library. logInit is called once from onCreate; each callback below
     * carries one string result back after the matching msg* method finishes.
     */
    public static native void logInit(String sdcard_path);
	private static native void bcReturn(String val);
	private static native void downloadFileReturn(String success);
	private static native void uploadFileReturn(String success);
	private static native void storageDirectory(String success);
	private static native void getAppVersionString(String version);
	private static native void getAppDpiVal(String dpi);
    private static native void SetPackageName(String pname);

	/**
	 * Scan callback used below API 21. It parses each advertisement with IBeacon.fromScanData.
	 * Packets that are not beacons give null and are dropped. Beacons are sent to native code as
	 * JSON with uuid, rssi and dist fields.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
            if (iBeacon != null) {
                try {
                    JSONObject obj = new JSONObject();
                    // The key joins three identifiers so one string names a beacon; for example
                    // uuid ABC-1, major 1 and minor 7 give "abc-1:1:7".
                    obj.put("uuid", iBeacon.getProximityUuid().toLowerCase() + ":" + iBeacon.getMajor() + ":" + iBeacon.getMinor());
                    obj.put("rssi", iBeacon.getRssi());
                    obj.put("dist", iBeacon.getProximity());
                    // A JSON error is swallowed, so one bad packet never stops later results from
                    // reaching bcReturn.
                    bcReturn(obj.toString());
                } catch (Exception e) {

                }
            }
		}
	};

	/**
	 * API 21+ counterpart of mLeScanCallback. It feeds the raw record bytes to the same parser and
	 * builds the same JSON, so native code sees one format on every SDK level.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int type, ScanResult result) {
			super.onScanResult(type, result);
			int rssi = result.getRssi();
			IBeacon iBeacon = IBeacon.fromScanData(result.getScanRecord().getBytes(), rssi);
			if (iBeacon != null) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("uuid", iBeacon.getProximityUuid().toLowerCase() + ":" + iBeacon.getMajor() + ":" + iBeacon.getMinor());
					obj.put("rssi", iBeacon.getRssi());
                    obj.put("dist", iBeacon.getProximity());
					bcReturn(obj.toString());
				}
					catch (Exception e) {

				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}
	};

    /**
     * Passes the JSON result of a blob download to native code as a string.
     */
    public void blobdownloadfinish(JSONObject res) {
        downloadFileReturn(res.toString());
    }

    /**
     * Passes the JSON result of a blob upload to native code as a string.
     */
    public void blobuploadfinish(JSONObject res) {
        uploadFileReturn(res.toString());
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);

        ImagePicker.getInstance().init(this);
		theApp = this;

        // An empty file name resolves to the directory itself. For example, with storage mounted,
        // f is the app's external files directory.
        File f = getAbsoluteFile("", getApplicationContext());
        m_SDCard = f.getAbsolutePath()+ File.separator;
        logInit(m_SDCard);

		// Kept in a field so onDestroy can unregister the same receiver from the same manager.
		localBroadcast = LocalBroadcastManager.getInstance(this);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action= intent.getAction();
                if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                }
                else
                if(action.equals(Intent.ACTION_SCREEN_ON)) {
                }
            }
        };
        localBroadcast.registerReceiver(broadcastReceiver, intentFilter);
	}

    /**
     * Resolves fileName against the app-specific external files directory when external storage is
     * mounted, and against the internal files directory in every other state.
     */
    private File getAbsoluteFile(String fileName, Context context) {
        File returnFile = null;

        final String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            final File externalStorage = context.getExternalFilesDir(null);
            returnFile = new File(externalStorage, fileName);
        } else {
            returnFile = new File(context.getFilesDir(), fileName);
        }

        return returnFile;
    }

    /**
     * setIntent makes later getIntent calls return this newest launch intent instead of the one
     * the activity was first created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override 
	public void onDestroy() {
	    super.onDestroy();
	    // Stops any beacon scan and location updates before the receiver is removed.
	    msgCallCloseBeacons();
	    LBS_Stop();
		if (localBroadcast != null)
			localBroadcast.unregisterReceiver(broadcastReceiver);
    }
	
    @Override 
    protected void onStart() {
		// The package name reaches native code before super.onStart runs.
		SetPackageName(getPackageName());
    	super.onStart();

        // A Handler created here on the UI thread posts the update check to run after onStart
        // returns, not inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                UpdateChecker updateChecker = new UpdateChecker(MainActivity.theApp);
                updateChecker.setUpdateLabel("Update");
                updateChecker.setForceCloseOnSkip(true);
                updateChecker.setOnCallBack(new OnCallBack() {
                    @Override
                    public boolean Done(boolean success, boolean forceClosed, String symbol) {
                        // Returns true for every outcome, so this callback reports nothing further
                        // to native code.
                        return true;
                    }
                });

                updateChecker.checkUpdate();
                // The reminder is cleared on every start, right after the check is launched.
                UpdateChecker.clearReminder(MainActivity.theApp);
            }
        });
    }

    @Override 
    protected void onStop() {
    	super.onStop();

    }

    @Override 
    protected void onPause() {
    	// The preview is paused before the activity itself pauses.
    	if (m_CamPreview != null)
    		m_CamPreview.onPause();
    	super.onPause();
    }

    @Override 
    protected void onResume() {
    	super.onResume();
    	// Below API 21 restarts the legacy LE scan whenever an adapter was stored earlier by
    	// callCheckBluetooth or msgCallOpenBeacons; from 21 the BluetoothLeScanner keeps scanning.
    	if (mBluetoothAdapter != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    		mBluetoothAdapter.startLeScan(mLeScanCallback);
    }
    
    //	Back
    @Override 
    public void onBackPressed()	{
    	super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to ImagePicker first, so picks started by msgCallPhotoGallery and
        // msgCallCamera are delivered before the base class sees the result.
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns an uppercase 32-character hex MD5 of six parts plus a fixed salt: device id, Build
     * digits, Android ID, Wi-Fi MAC, Bluetooth address and a timestamp. Because the timestamp has
     * one-second resolution, the result changes from one second to the next.
     */
    static String getUniquePsuedoID() {
        // Each part falls back to a random number when it cannot be read
        Random rand = new Random(System.currentTimeMillis());
        String m_szDevIDShort;
        try {
            TelephonyManager tm = (TelephonyManager) theApp.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without phone-state permission, and the catch
            // then substitutes a random number.
            m_szDevIDShort = tm.getDeviceId();
        }
        catch(Exception e)
        {
            m_szDevIDShort = String.valueOf( Math.abs( rand.nextInt()) );
        }

        // digits derived from the Build fields
        String serial = null;
        try {
            // Gives a 15-digit string: "35" followed by the last digit of each of 13 Build field
            // lengths. For example, a 7-character BOARD adds 7 and a 12-character MODEL adds 2.
            serial = "35" +
                    Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                    Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                    Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                    Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                    Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                    Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                    Build.USER.length()%10;
        }
        catch(Exception e)
        {
            serial = String.valueOf( Math.abs( rand.nextInt()) );
        }

        String m_szAndroidID;
        try {
            m_szAndroidID = Settings.Secure.getString(theApp.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        catch(Exception e)
        {
            m_szAndroidID = String.valueOf( Math.abs( rand.nextInt()) );
        }

        // get MAC address
        String wlanMAC;
        try {
            WifiManager wm = (WifiManager) theApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo can throw when Wi-Fi access is denied; any exception falls back to
            // a random number.
            wlanMAC = wm.getConnectionInfo().getMacAddress();
        }
        catch(Exception e)
        {
            wlanMAC = String.valueOf( Math.abs( rand.nextInt()) );
        }

        // get Bluetooth address
        String btMAC;
        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The resulting
            // NullPointerException lands in the catch and gives a random number.
            btMAC = BluetoothAdapter.getDefaultAdapter().getAddress();
        }
        catch(Exception e)
        {
            btMAC = String.valueOf( Math.abs( rand.nextInt()) );
        }

        // timestamp
        String timestamp;
        try {
            // hh is the 12-hour field, so 01:00 and 13:00 both format with hour 01.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
            timestamp = sdf.format(new Date());
        }
        catch(Exception e)
        {
            timestamp = String.valueOf( Math.abs( rand.nextInt()) );
        }

        // concatenate all parts
        String m_szDevID = m_szDevIDShort +
                serial + m_szAndroidID +
                wlanMAC + btMAC +
                timestamp;

        // MD5
        String saltedDevID = m_szDevID + "edxtravel";

        MessageDigest m;
        try
        {
            // Android always provides MD5, so getInstance returns a digest here.
            m = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            m = null;
            e.printStackTrace();
        }
        m.update(saltedDevID.getBytes(), 0, saltedDevID.length());
        // digest returns 16 bytes.
        byte[] p_md5Data = m.digest();

        String s = new String();
        // Each of the 16 bytes becomes two hex digits, giving 32 characters; for example 0x0A
        // gives "0a" through the padding and 0xF3 gives "f3".
        for (int i = 0; i < p_md5Data.length; i++) {
            // The mask turns a signed byte into 0–255; byte -13 becomes 243 (0xF3).
            int b =  0xFF & p_md5Data[i];
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF) s += "0";
            // add number to string
            s += Integer.toHexString(b);
        }

        s = s.toUpperCase();
        Log.v("MainActivity", "m_szUniqueID=" + s);

        return s;
    }

	/**
	 * Like every call* helper below, this only posts a Message whose what is the enum ordinal. The
	 * native caller returns at once, and the work runs later in JNI_Handler.
	 */
	static void callQRScanner() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.QRCODE_SCANNER.ordinal();
		JNI_Handler.sendMessage(msg);
	}

    static void callQRScannerClose() {
        Message msg = new Message();
        msg.what = JNI_HANDLE_CALL.QRCODE_SCANNER_CLOSE.ordinal();
        JNI_Handler.sendMessage(msg);
    }
    
    static void callPhotoGallery() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.PHOTO_GALLERY.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callCamera() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.CAMERA.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callOpenBeacons() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.OPEN_BEACONS.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callCloseBeacons() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.CLOSE_BEACONS.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	/**
	 * Bundle keys must match the ones handleMessage reads back: MESSAGE, URL and IMAGE.
	 */
	static void callSharePost(String message, String url, String image) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("MESSAGE", message);
		b.putString("URL", url);
		b.putString("IMAGE", image);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.SHARE_POST.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callOpenUrl(String url) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("URL", url);
		msg.setData(b);		
		msg.what = JNI_HANDLE_CALL.OPEN_URL.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	/**
	 * Returns 1 when an active network is connected or connecting. It returns 0 otherwise,
	 * including when there is no active network.
	 */
	static int callGetInternetStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager) theApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting())
			return 1;
		return 0;
	}

	/**
	 * Chains permission prompts: coarse location (100) leads to fine location, fine (101) leads to
	 * notification policy, and camera (102) or audio (103) lead to storage. Grant results are not
	 * read, so the chain advances whatever the user chose. It stops early when the next permission
	 * is already granted, because then no dialog opens and no further callback arrives.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if ( requestCode == 100 ) {
			callCheckPermissions(1);
		}
		else
		if ( requestCode == 101 ) {
			callCheckPermissions(5);
		}
		else
		if ( requestCode == 103 ) {
			callCheckPermissions(4);
		}
		else
		if ( requestCode == 102 ) {
			callCheckPermissions(4);
        }
	}

    /**
     * On API 23 and above, an ungranted permission starts a dialog with request code 105 and
     * returns false; the answer arrives later in onRequestPermissionsResult. Older versions return
     * true because permissions are granted at install.
     */
    static boolean callCheckNotification() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 105);
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern with request code 100; onRequestPermissionsResult then moves on to fine
     * location.
     */
    static boolean callCheckCoarseLocation() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (theApp.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 101 makes onRequestPermissionsResult move on to the notification-policy check.
     */
    static boolean callCheckFineLocation() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 102 makes onRequestPermissionsResult move on to the storage check.
     */
    static boolean callCheckCamera() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.CAMERA},102);
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 103 makes onRequestPermissionsResult move on to the storage check, like camera.
     */
    static boolean callCheckRecordAudio() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},103);
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 104 has no branch in onRequestPermissionsResult, so the chain ends here.
     */
    static boolean callCheckExternalStorage() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (theApp.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                theApp.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},104);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps type 0–5 to one check: coarse, fine, camera, audio, storage, notification. Any other
     * value does nothing. The boolean result is discarded, so callers learn the outcome only
     * through the prompt chain.
     */
    static void callCheckPermissions(int type) {
        if (type == 0) {
            callCheckCoarseLocation();
        }
        else
        if (type == 1) {
            callCheckFineLocation();
        }
        else
        if ( type == 2 ) {
            callCheckCamera();
        }
        else
        if ( type == 3 ) {
            callCheckRecordAudio();
        }
        else
        if ( type == 4 ) {
            callCheckExternalStorage();
        }
        else
        if ( type == 5 ) {
            callCheckNotification();
        }
    }

	/**
	 * Returns 0 when Bluetooth LE is usable and 2 when an adapter exists but is switched off. It
	 * returns 1 for no adapter, no LE feature or any exception; for example, an enabled adapter
	 * without FEATURE_BLUETOOTH_LE gives 1. As a side effect it stores the adapter, which onResume
	 * and msgCallOpenBeacons then reuse.
	 */
	static int callCheckBluetooth() {
		int state = 0;

		try {
			state = 1;
			// Initializes a Bluetooth adapter.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null)
				return 1;

			state = mBluetoothAdapter.isEnabled() ? 0 : 2;
			if (state != 0)
				return state;

			state = theApp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 0 : 1;

		}
		catch (Exception e)	{
			return 1;
		}
		return state;
	}
	
	/**
	 * Values are known only by ordinal within this class: senders use ordinal() and the handler
	 * maps back through jnicall. Reordering changes the codes but keeps both sides consistent.
	 */
	public enum JNI_HANDLE_CALL {
		QRCODE_SCANNER,
        QRCODE_SCANNER_CLOSE,
		PHOTO_GALLERY,
		CAMERA,
		OPEN_URL,
		OPEN_BEACONS,
		CLOSE_BEACONS,
		OPEN_GOOGLEMAP,
		SET_GOOGLEMAP_VIEW,
		ADD_GOOGLEMAP_MARK,
		CLOSE_GOOGLEMAP,
		SET_GOOGLEMAP_VISIBLE,
		CHECK_MAP_SERVICE,
		WECHAT_LOGIN,
		LBS_START,
		LBS_STOP,
		MAP_SET_MARK,
		MAP_DEL_MARK,
		MAP_GET_POS,
		VIDEO_RECORD,
		AUGMENTED_REALITY,
		AUGMENTED_REALITY_CLOSE,
		GET_VERSION,
		GET_DPI,
		DOWNLOAD_BLOB,
		UPLOAD_BLOB,
		SHARE_POST,
		OPEN_VIDEO,
		PLAY_VIDEO,
		AUDIO_RECORD_START,
		AUDIO_RECORD_STOP,
		UPDATE_ALBUM,
		GET_STORE_DIR
	}
	
	/**
	 * Cached once so each message indexes this array instead of allocating a new values() array.
	 */
	public static JNI_HANDLE_CALL jnicall[] = JNI_HANDLE_CALL.values();
    
	/**
	 * Created during class initialisation with no explicit Looper, so it is bound to the Looper of
	 * the thread that first loads this class. Every msg* method runs on that thread.
	 */
	static Handler JNI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			String url = "";
			// The bound check keeps a stray what value from indexing past jnicall.
			if (msg.what < jnicall.length)	{
				switch (jnicall[msg.what]) {
			
	        	case QRCODE_SCANNER:
                    theApp.msgCallQRScanner();
                    break;
                case QRCODE_SCANNER_CLOSE:
                    theApp.msgCallQRScannerClose();
                    break;
                case PHOTO_GALLERY:
	        		theApp.msgCallPhotoGallery();
	        		break;
	        	case CAMERA:
	        		theApp.msgCallCamera();
	        		break;
	        	case OPEN_URL:
	        		url = msg.getData().getString("URL");
	        		theApp.msgCallOpenUrl(url);
	        		break;
	        	case OPEN_BEACONS:
	        		theApp.msgCallOpenBeacons();
	        		break;
	        	case CLOSE_BEACONS:
	        		theApp.msgCallCloseBeacons();
	        		break;
	        	case LBS_START:
	        		theApp.LBS_Start();
	        		break;
	        	case LBS_STOP:
	        		theApp.LBS_Stop();
	        		break;
	        	case OPEN_GOOGLEMAP:
	        		// Keys mirror those written by callOpenGoogleMap; a missing key reads as 0.
	        		theApp.msgCallOpenGoogleMap(msg.getData().getFloat("POSX"),msg.getData().getFloat("POSY"),msg.getData().getFloat("WIDTH"),msg.getData().getFloat("HEIGHT"),msg.getData().getInt("TYPE"));
	        		break;
	        	case CLOSE_GOOGLEMAP:
	        		theApp.msgCallCloseGoogleMap();
	        		break;
	        	case SET_GOOGLEMAP_VISIBLE:
	        		theApp.msgCallSetGoogleMapVisible(msg.getData().getBoolean("VISIBLE"));
	        		break;
				case MAP_SET_MARK:
					theApp.msgMapSetMarkPosition(msg.getData().getInt("TAG"),msg.getData().getFloat("POSX"),msg.getData().getFloat("POSY"));
					break;
				case MAP_DEL_MARK:
					theApp.msgMapRemoveMark(msg.getData().getInt("TAG"));
					break;
				case MAP_GET_POS:
					theApp.msgUpdateMyLocation();
					break;
	        	case WECHAT_LOGIN:
	        		theApp.msgCallWxLogin();
	        		break;
				case GET_VERSION:
					theApp.msgCallGetVersion();
					break;
				case GET_DPI:
					theApp.msgCallGetDpi();
					break;
	        	case OPEN_VIDEO:
                    theApp.msgCallOpenVideo();
	        		break;
	        	case VIDEO_RECORD:
	        		theApp.msgCallVideoRecord();
	        		break;
	        	case PLAY_VIDEO:
                    theApp.msgCallPlayVideoFullscreen(msg.getData().getString("FILESTR"));
					break;
	        	case AUDIO_RECORD_START:
	        		theApp.msgCallStartAudioRecord();
					break;
	        	case AUDIO_RECORD_STOP:
	        		theApp.msgCallStopAudioRecord();
					break;
	        	case AUGMENTED_REALITY:
	        		theApp.msgCallAugmentedReality(msg.getData().getString("dimen"));
	        		break;
	        	case AUGMENTED_REALITY_CLOSE:
	        		theApp.msgCallAugmentedRealityClose();
	        		break;
	        	case DOWNLOAD_BLOB:
	        		// The Bundle re-orders arguments: postID is the fourth parameter of
	        		// callDownloadBlob but the first here, and the keys keep them matched.
	        		theApp.msgCallDownloadBlob(msg.getData().getInt("postID"), msg.getData().getString("sourceBlobname"), msg.getData().getString("target_pathfile"), msg.getData().getString("userdata"), msg.getData().getString("sas_key"));
	        		break;
	        	case UPLOAD_BLOB:
	        		// As with download, the keys re-map callUploadBlob's parameter order into
	        		// msgCallUploadBlob's.
	        		theApp.msgCallUploadBlob(msg.getData().getInt("postID"), msg.getData().getString("sourceBlobname"), msg.getData().getString("target_pathfile"), msg.getData().getString("sas_key"), msg.getData().getString("url"));
	        		break;
	        	case UPDATE_ALBUM:
                    theApp.msgCallUpdateToAlbum(msg.getData().getString("filepath"),msg.getData().getString("filename"));
	        		break;
	        	case GET_STORE_DIR:
	        		theApp.msgGetStorageDirectory();
	        		break;
	        	case SHARE_POST:
	        		theApp.SharePost(msg.getData().getString("MESSAGE"),msg.getData().getString("URL"),msg.getData().getString("IMAGE"));
	        		break;
	        	}
	        }
        }
	};

	/**
	 * Builds one ACTION_SEND intent per installed activity whose package matches an INTENT_FILTER
	 * entry. Each carries the image and the text "message url". The first becomes the chooser's
	 * main intent and the rest go in EXTRA_INITIAL_INTENTS, so only matching apps are offered. Any
	 * exception ends the method silently.
	 */
	void SharePost(String message, String urlstr, String imagepath) {
        try {
            List<Intent> targetShareIntents = new ArrayList<Intent>();

            Intent baseIntent = new Intent();
            baseIntent.setAction(android.content.Intent.ACTION_SEND);
            baseIntent.setType("image/*");

            Bitmap b = BitmapFactory.decodeFile(imagepath);
            // Inserts the decoded bitmap into the media store, adding a new gallery entry on every
            // share, and parses the returned content URI string.
            Uri pictureUri = Uri.parse(MediaStore.Images.Media.insertImage(
                    theApp.getContentResolver(), b, "Blade of Goddess", "Blade of Goddess"));

            // The untargeted base intent lists every activity that accepts image sends; the loop
            // then narrows the list by package.
            List<ResolveInfo> resInfo = getPackageManager()
                    .queryIntentActivities(baseIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    int filterIndex = checkShareIntent(packageName);
                    if (filterIndex >= 0) {
                        Intent targetedShare = new Intent();
                        targetedShare.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                        targetedShare.setAction(android.content.Intent.ACTION_SEND);
                        targetedShare.setType("image/*");
                        // The entry at index 2 of INTENT_FILTER receives its text under the key
                        // Kdescription; all others use EXTRA_TEXT.
                        if (filterIndex == 2) {
                            targetedShare.putExtra("Kdescription", message + " " + urlstr);
                        }
                        else {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, message + " " + urlstr);
                        }
                        targetedShare.putExtra(Intent.EXTRA_STREAM, pictureUri);
                        targetedShare.setPackage(packageName);
                        targetShareIntents.add(targetedShare);
                    }
                }
                if (!targetShareIntents.isEmpty()) {
                    // remove(0) keeps the main target from appearing twice; the chooser title is
                    // empty.
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                }
            }
        }
        catch (Exception e) {
        }
	}

    /**
     * Order matters: checkShareIntent returns the first matching index, and SharePost gives index
     * 2 special handling.
     */
    private final String[] INTENT_FILTER = {"com.twitter.android", "com.facebook.katana", "com.tencent.mm", "com.sina.weibo", "tencent.mobileqq", "com.tencent.wblog", "com.tencent.qq", "com.google.android.apps.plus"};

    /**
     * Substring match that returns the index of the first entry contained in packageName, or -1
     * for no match or a null name.
     */
    private int checkShareIntent(String packageName) {
        for (int i = 0; i < INTENT_FILTER.length; i++) {
                if (packageName != null && packageName.contains(INTENT_FILTER[i])) {
                    return i;
                }
        }
        return -1;
    }

	/**
	 * Only stores the keys; nothing is created here.
	 */
	static void callMapSetup(String google_sdkkey, String gaode_sdkkey) {
		GoogleMapSdkKey = google_sdkkey;
        GaodeMapSdkKey = gaode_sdkkey;
	}

	/**
	 * The floats become pixel margins and size after truncation in msgCallOpenGoogleMap.
	 */
	static void callOpenGoogleMap(float x, float y, float w, float h, int mapid) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putFloat("POSX", x);
		b.putFloat("POSY", y);
		b.putFloat("WIDTH", w);
		b.putFloat("HEIGHT", h);
		b.putInt("TYPE", mapid);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.OPEN_GOOGLEMAP.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callMapSetMarkPosition(int tag, float x, float y) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("TAG", tag);
		b.putFloat("POSX", x);
		b.putFloat("POSY", y);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.MAP_SET_MARK.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callMapRemoveMark(int tag) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("TAG", tag);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.MAP_DEL_MARK.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callCloseGoogleMap() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.CLOSE_GOOGLEMAP.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callSetGoogleMapView(float x, float y) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putFloat("X", x);
		b.putFloat("Y", y);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.SET_GOOGLEMAP_VIEW.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callGetGoogleMapDist(float lat, float lng) {
	}

	static int callGetDistResult() {
		return mDisResult;
	}

	static void callAddGoogleMapMark(String title, String description, float x, float y, String icon, int tag) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putFloat("X", x);
		b.putFloat("Y", y);
		b.putString("TITLE", title);
		b.putString("DESC", description);
		b.putString("ICONNAME", icon);
		b.putInt("TAG", tag);

		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.ADD_GOOGLEMAP_MARK.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callUpdateMyLocation() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.MAP_GET_POS.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callSetGoogleMapVisible(boolean vis) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putBoolean("VISIBLE", vis);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.SET_GOOGLEMAP_VISIBLE.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	/**
	 * The message is only queued, so the value returned is mMapSupport as it stood before the
	 * handler runs.
	 */
	static boolean callCheckService() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.CHECK_MAP_SERVICE.ordinal();
		JNI_Handler.sendMessage(msg);
		return mMapSupport;
	}
	
	static void callLBS_Start() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.LBS_START.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callLBS_Stop() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.LBS_STOP.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callOpenVideo() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.OPEN_VIDEO.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	/**
	 * Launched with the application context and not for a result.
	 */
	public void msgCallOpenVideo() {
		Intent myIntent = new Intent(getApplicationContext(), GalleryVideoPickerActivity.class);
		startActivity(myIntent);
	}
	
	static void callVideoRecord() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.VIDEO_RECORD.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callPlayVideoFullscreen(String fileStr) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("FILESTR", fileStr);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.PLAY_VIDEO.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callStartAudioRecord()	{
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.AUDIO_RECORD_START.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callStopAudioRecord() {
	    Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.AUDIO_RECORD_STOP.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callAugmentedReality(String dimen) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("dimen", dimen);
		msg.setData(b);
		msg.what = JNI_HANDLE_CALL.AUGMENTED_REALITY.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	static void callAugmentedRealityClose() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.AUGMENTED_REALITY_CLOSE.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	/**
	 * Parameter order differs from msgCallDownloadBlob; the Bundle keys, not positions, carry each
	 * value across.
	 */
	static void callDownloadBlob(String sourceBlobname, String target_pathfile, String sas_key, int postID, String userdata) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("sourceBlobname", sourceBlobname);
        b.putString("target_pathfile", target_pathfile);
        b.putString("sas_key", sas_key);
        b.putString("userdata", userdata);
        b.putInt("postID", postID);
        msg.setData(b);
        msg.what = JNI_HANDLE_CALL.DOWNLOAD_BLOB.ordinal();
        JNI_Handler.sendMessage(msg);
    }

	static void callUploadBlob(String sourceBlobname, String target_pathfile, String sas_key, String url, int postID) {
	    Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("sourceBlobname", sourceBlobname);
        b.putString("target_pathfile", target_pathfile);
        b.putString("sas_key", sas_key);
        b.putString("url", url);
        b.putInt("postID", postID);
        msg.setData(b);
        msg.what = JNI_HANDLE_CALL.UPLOAD_BLOB.ordinal();
        JNI_Handler.sendMessage(msg);
	}

    /**
     * Returns the external storage root when storage is in one of six listed unusable states.
     * Otherwise it returns root/FLY_HIGH, creating the folder if needed, and falls back to root
     * when mkdir fails. States not listed, such as MEDIA_SHARED, take the folder branch.
     */
    static String getStorageDirectory() {
        if (Environment.MEDIA_BAD_REMOVAL.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_NOFS.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_UNMOUNTABLE.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {

            return Environment.getExternalStorageDirectory().toString();
        }

        String path = Environment.getExternalStorageDirectory().toString();
        File folder = new File(path + "/" + StoreDir);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }

        String storePath;
        if (success) {
            storePath = path + "/" + StoreDir;
        }
        else {
            storePath = Environment.getExternalStorageDirectory().toString();
        }
        return storePath;
    }

    /**
     * The empty Bundle carries nothing; the path comes back through the storageDirectory native
     * callback.
     */
    static void callGetStorageDirectory() {
        Message msg = new Message();
        Bundle b = new Bundle();
        msg.setData(b);
        msg.what = JNI_HANDLE_CALL.GET_STORE_DIR.ordinal();
        JNI_Handler.sendMessage(msg);
    }

    static void callUpdateToAlbum(String filepath, String filename) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("filepath", filepath);
        b.putString("filename", filename);
        msg.setData(b);
        msg.what = JNI_HANDLE_CALL.UPDATE_ALBUM.ordinal();
        JNI_Handler.sendMessage(msg);
    }

	static void callWxLogin() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.WECHAT_LOGIN.ordinal();
		JNI_Handler.sendMessage(msg);
	}
	
	/**
	 * The version string returns through getAppVersionString, not as a return value.
	 */
	static void callGetVersion() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.GET_VERSION.ordinal();
		JNI_Handler.sendMessage(msg);
	}

	static void callGetDpi() {
		Message msg = new Message();
		msg.what = JNI_HANDLE_CALL.GET_DPI.ordinal();
		JNI_Handler.sendMessage(msg);
	}

    /**
     * Non-null exactly while location updates are registered, so it doubles as the started flag.
     */
    private LocationManager lbs_locationManager = null;

    /**
     * Repeated starts return early. It prefers GPS when that provider is enabled, otherwise
     * network, and asks for updates at most every 1000 ms or 10 m of movement.
     */
    private void LBS_Start() {
		if (lbs_locationManager != null)
			return;
		lbs_locationManager =(LocationManager)theApp.getSystemService(Context.LOCATION_SERVICE);
		if (lbs_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lbs_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, lbs_listener);
		else
			lbs_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, lbs_listener);
	}
	
	/**
	 * Safe to call when stopped. Nulling the manager lets a later LBS_Start register again.
	 */
	private void LBS_Stop() {
		if (lbs_locationManager == null)
			return;

		lbs_locationManager.removeUpdates(lbs_listener);
		lbs_locationManager = null;
	}

	/**
	 * The same listener instance is passed to both requestLocationUpdates and removeUpdates, so
	 * removal matches the registration.
	 */
	private final LocationListener lbs_listener = new LocationListener() {
	
		@Override
		public void onLocationChanged(Location location) {
		}
	
		@Override
		public void onProviderDisabled(String provider) {
		}
	
		@Override
		public void onProviderEnabled(String provider) {
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	// Purpose of method call from JNI;
	
	public void msgCallWxLogin() {
        regToWX();
	}

	public void msgUpdateMyLocation() {
	}

	public void msgMapSetMarkPosition(int tag, float posx, float posy) {
	}

	public void msgMapRemoveMark(int tag) {
	}

    public void msgCallQRScanner() {
        scanScreen = new Intent(getApplicationContext(), QRScanActivity.class);
        // Started for a result, so msgCallQRScannerClose can finish it by its request code.
        startActivityForResult(scanScreen, 999);
    }

    /**
     * finishActivity(999) closes the activity started with that request code; the guard skips it
     * when no scan was launched.
     */
    public void msgCallQRScannerClose() {
        if (scanScreen != null) {
            finishActivity(999);
            scanScreen = null;
        }
    }

    /**
     * The chosen image returns through onActivityResult, which forwards it to ImagePicker.
     */
    public void msgCallPhotoGallery() {
        ImagePicker.getInstance().openPhoto();
	}
	
    public void msgCallCamera() {
        ImagePicker.getInstance().openCamera();
	}
	
	/**
	 * Opens with whatever app handles ACTION_VIEW for the URI's scheme.
	 */
	public void msgCallOpenUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	/**
	 * Reuses an adapter left by callCheckBluetooth or fetches the default one. Below API 21 it
	 * uses startLeScan; from 21 it uses BluetoothLeScanner in low-latency mode. The empty
	 * ScanFilter matches every advertisement, so beacon filtering happens in the callbacks.
	 */
	public void msgCallOpenBeacons() {

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (mBluetoothAdapter == null)
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		else {
			ScanSettings.Builder settingBuilder = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

			// These two setters exist only from API 23, hence the nested check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				settingBuilder.setCallbackType( ScanSettings.CALLBACK_TYPE_ALL_MATCHES );
				settingBuilder.setMatchMode( ScanSettings.MATCH_MODE_AGGRESSIVE );
			}
			if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
				// A delay of 0 asks for each result to be reported immediately rather than
				// batched.
				settingBuilder.setReportDelay( 0L );
			}

			List<ScanFilter> scanfilter  = Arrays.asList(
					new ScanFilter.Builder().build()
			);

			ScanSettings settings = settingBuilder.build();
			// There is no scanner while Bluetooth is off.
			BluetoothLeScanner mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBLEScanner != null)
				mBLEScanner.startScan(scanfilter, settings, mScanCallback);
		}
	}
	
	/**
	 * Stops whichever scan API matches the SDK level and nulls the adapter. onResume then will not
	 * restart legacy scanning, and the next open fetches a fresh adapter.
	 */
	public void msgCallCloseBeacons() {
		if (mBluetoothAdapter != null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			else {
				BluetoothLeScanner mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
				if (mBLEScanner != null)
					mBLEScanner.stopScan(mScanCallback);
			}
			mBluetoothAdapter = null;
		}
	}
	
	/**
	 * Closes any existing container first, so at most one exists. The new FrameLayout is placed at
	 * (x, y) with size w × h in pixels, truncated; for example x = 10.9 gives leftMargin 10. It is
	 * added on top of the current content with addContentView.
	 */
	public void msgCallOpenGoogleMap(float x, float y, float w, float h, int type) {
        if (type == 0 && !mMapSupport)
            type = 1;

        msgCallCloseGoogleMap();
        mMapLayout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int)x;
        lp.topMargin = (int)y;
        lp.width = (int)w;
        lp.height = (int)h;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        mMapLayout.setLayoutParams(lp);
        addContentView(mMapLayout, lp);

        Log.v("MainActivity", "new Cocos2dxMapView");
	}
	
	/**
	 * Detaches the container from its parent and clears its children. Any exception still resets
	 * the field, so the next open starts fresh.
	 */
	public void msgCallCloseGoogleMap() {
        try {
            if (mMapLayout != null) {
                ((ViewGroup) mMapLayout.getParent()).removeView(mMapLayout);
                mMapLayout.removeAllViews();
                mMapLayout = null;
            }
        }
        catch (Exception e) {
            mMapLayout = null;
        }
    }

	/**
	 * GONE rather than INVISIBLE, so the hidden container takes no layout space. Nothing happens
	 * when no map is open.
	 */
	public void msgCallSetGoogleMapVisible(boolean vis) {
        if (mMapLayout != null) {
            if (vis)
                mMapLayout.setVisibility(View.VISIBLE);
            else
                mMapLayout.setVisibility(View.GONE);
        }
	}

	public void msgCallVideoRecord() {
		Intent myIntent = new Intent(getApplicationContext(), CameraAppActivity.class);
		startActivity(myIntent);
	}
	
	public void msgCallPlayVideoFullscreen(String fileStr) {
		Intent myIntent = new Intent(getApplicationContext(), VideoPlayer.class);
		// The path travels under the extra filestr.
		myIntent.putExtra("filestr", fileStr);
		startActivity(myIntent);
	}
	
	public void msgCallStartAudioRecord() {
		Intent myIntent = new Intent(this, AudioRecordingService.class);
		// Start and stop build identical explicit intents, so stopService matches the service
		// started here.
		startService(myIntent);
	}
	
	public void msgCallStopAudioRecord() {
		Intent myIntent = new Intent(this, AudioRecordingService.class);
		stopService(myIntent);
	}
	
	/**
	 * Expects JSON with string fields w, h and f, each parsed as an int; for example
	 * {"w":"640","h":"480","f":"0"}. The preview is built only when none exists, so a second call
	 * while open keeps the old size. Malformed JSON leaves things unchanged.
	 */
	@SuppressWarnings("deprecation")
	public void msgCallAugmentedReality(String dimen) {
		
		JSONObject retobj;
		try {
			retobj = new JSONObject(dimen);
			String w = retobj.getString("w");
			String h = retobj.getString("h");
			String f = retobj.getString("f");
			
			if (m_CamPreview == null) {
				m_CamPreview = new CameraPreview(this, Integer.parseInt(w), Integer.parseInt(h), Integer.parseInt(f));
		        mFrameLayout.addView(m_CamPreview);
			}		        
		} catch (JSONException e) {
		}
		
		
	}
	
	/**
	 * Detaches the preview from the base-class layout and clears both fields, so the next open
	 * builds a new preview.
	 */
	public void msgCallAugmentedRealityClose() {
		if (m_CamPreview != null) {
			mFrameLayout.removeView(m_CamPreview);
			m_CamView = null;
			m_CamPreview = null;
		}
	}
	
	/**
	 * The task receives all inputs through its constructor and runs with an empty parameter array.
	 */
	public void msgCallDownloadBlob(int postID, String sourceBlobname, String target_pathfile, String userdata, String sas_key) {
        BlobDownloadAsyncTask blobdownloadtask = new BlobDownloadAsyncTask(this,postID, sourceBlobname, target_pathfile,userdata,sas_key);
        String[] params = {};
        blobdownloadtask.execute(params);
    }

	public void msgCallUploadBlob(int postID, String sourceBlobname, String target_pathfile, String sas_key, String url) {
        BlobUploadAsyncTask blobuploadtask = new BlobUploadAsyncTask(this,postID, sourceBlobname, target_pathfile,sas_key,url);
        String[] params = {};
        blobuploadtask.execute(params);
	}

	/**
	 * Formats versionName for native code. A name with exactly one underscore, such as 1.2_34,
	 * becomes " v1.2:34". Any other name, such as 1.2, becomes " v1.2". A failed lookup sends "
	 * vnot available".
	 */
	public void msgCallGetVersion() {
		Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String version = "";
        String packageName = context.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "not available";
        }

        String [] strVer = version.split("_");
        String str = " v" + version;
        if ( strVer.length == 2 ) {
            str =  " v" + strVer[0] + ":" + strVer[1];
        }

        getAppVersionString(str);
	}

    public void msgCallGetDpi() {

        // densityDpi is an int stored in a float, so the string has a decimal part; for example
        // 480 is sent as "480.0".
        float dpival = 0.0f ;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        dpival = metrics.densityDpi;
        String str = "" + dpival;

        getAppDpiVal(str);
    }

    public void msgCallUpdateToAlbum(String filepath, String filename) {
        Context context = getApplicationContext();
        String str =  filepath + "/" + filename;
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(str));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Applies the same storage-state rules as getStorageDirectory but delivers the path through
     * the storageDirectory callback; the two copies must be kept in step.
     */
    public void msgGetStorageDirectory() {
        String storePath;
        if (Environment.MEDIA_BAD_REMOVAL.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_NOFS.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_UNMOUNTABLE.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState()) ) {

            storePath = Environment.getExternalStorageDirectory().toString();
        }
        else {
            String path = Environment.getExternalStorageDirectory().toString();
            File folder = new File(path + "/" + StoreDir);
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
            }

            if (success) {
                storePath = path + "/" + StoreDir;
            }
            else {
                storePath = Environment.getExternalStorageDirectory().toString();
            }
        }

        storageDirectory(storePath);
    }

	private void regToWX() {
	}

}
