/*
 * Records microphone audio as AAC in an MPEG-4 file on external storage. When recording ends, it
 * moves the file into the app's files directory and reports its name to native code through
 * onAudioFinish. onCreate resolves storageDirectory first, because startRecording builds the
 * external path from it, and onStartCommand starts a recording only when none is active. Recording
 * ends when onInfo sees the size or duration limit, or when the service is destroyed; both routes
 * go through stopRecording(true). The file names live in public static fields that startRecording
 * sets and stopRecording reads back.
 */
package com.solroria.edxtravel;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static android.content.ContentValues.TAG;

public class AudioRecordingService  extends Service implements MediaRecorder.OnInfoListener {

    private MediaRecorder mRecorder;
    /**
     * Byte limit for setMaxFileSize; at the nominal 64000 bit/s set below, 1000000 × 8 / 64000
     * gives about 125 seconds of audio, which is under the 180 second time limit.
     */
    private long Audio_MAX_FILE_SIZE= 1000000; //1 MB
    private int Audio_MAX_TIME_MS=180000; //3 minutes.
    private File mOutputFile;
    /**
     * Path under getFilesDir() where the finished recording ends up; it is set per recording and
     * filled only by the copy in stopRecording.
     */
    public static String audioFilename;
    /**
     * External-storage path the recorder actually writes to; it is deleted after a successful
     * copy.
     */
    public static String sdcard_audioFilename;
    /**
     * UUID shared by both paths; stopRecording rebuilds the file name reported to native code from
     * it.
     */
    public static String audioBaseFilename;
    public static String storageDirectory;
    private int amplitudes[] = new int[100];
    private int i = 0;
    private long mStartTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        getStorageDirectory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A start while a recording runs keeps that recording.
        if (mRecorder == null)
            startRecording();

        // START_STICKY lets the system recreate the service after killing it; the intent is never
        // read, so a restart with a null intent still starts recording.
        return START_STICKY;
    }

    private void startRecording(){

        mRecorder = new MediaRecorder();
        mRecorder.setOnInfoListener(this);
        // MediaRecorder needs the audio source before the output format and the format before the
        // encoder, with prepare coming last, so these calls must keep their order.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Reaching either limit stops the recorder and fires onInfo, which saves the file.
        mRecorder.setMaxDuration(Audio_MAX_TIME_MS);
        mRecorder.setMaxFileSize(Audio_MAX_FILE_SIZE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(64000);
        mRecorder.setAudioSamplingRate(16000);

        mOutputFile = getOutputFile();
        mOutputFile.getParentFile().mkdirs();

        // Record to external storage first, then copy into the app's files directory when done
        audioBaseFilename= UUID.randomUUID().toString();
        String filename= audioBaseFilename+".m4a";
        // Example: a UUID u gives getFilesDir()/u.m4a here and storageDirectory/u.m4a below, and
        // the shared base name links the two for the later copy.
        audioFilename=getFilesDir()+"/"+filename;
        sdcard_audioFilename=storageDirectory+"/"+filename;

        Log.v(TAG, "audio path=" + audioFilename);
        Log.v(TAG, "sd video path=" + sdcard_audioFilename);

        // Only the external path is given to the recorder.
        mRecorder.setOutputFile(new File(sdcard_audioFilename).getAbsolutePath());

        try {
            mRecorder.prepare();
            mRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();

        }
        catch (IOException e) {
            // Released and cleared, so stopRecording does not stop a recorder that never started.
            mRecorder.release();
            mRecorder = null;
        }

    }

    /**
     * Stops and releases any active recorder. When saveFile is true, it copies the external file
     * into the files directory, deletes the external one and reports the bare name (UUID plus
     * .m4a) to onAudioFinish. A copy or callback failure is printed and swallowed, and the service
     * stops itself either way.
     */
    protected void stopRecording(boolean saveFile) {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
        }
        // Cleared outside the null check so that a second call, such as from onDestroy after
        // stopSelf, skips stop and release.
        mRecorder = null;
        mStartTime = 0;

        if(saveFile) {
            try {
                String filename=audioBaseFilename+".m4a";
                copy(sdcard_audioFilename, audioFilename);
                // Runs only after copy returns, so a failed copy leaves the external file in place
                // and skips onAudioFinish.
                new File(sdcard_audioFilename).delete();

                onAudioFinish(filename);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Ends the service; the platform then calls onDestroy.
        stopSelf();
    }

    /**
     * Sets storageDirectory to <external root>/ALS, creating the folder if needed, unless the
     * storage state is one of the six unusable states listed; any other state, such as
     * MEDIA_MOUNTED, proceeds. If mkdir fails the field stays at the external root, and for an
     * excluded state it keeps its previous value.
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

    /**
     * Builds a name such as RECORDING_yyyyMMdd_HHmmssSSS.m4a under a Voice Recorder folder;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private File getOutputFile() {
        SimpleDateFormat tsFormatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Voice Recorder/RECORDING_" + tsFormatter.format(new Date()) + ".m4a");
    }

    /**
     * Copies the whole source through a single FileChannel.transferTo call, creating or
     * overwriting the destination.
     */
    public void copy(String src, String dst) throws IOException {
        FileInputStream inStream = new FileInputStream(new File(src));
        FileOutputStream outStream = new FileOutputStream(new File(dst));
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Native callback that receives only the file name, with no directory.
     */
    public static native void onAudioFinish(String filename);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service is used only as a started service.
        return null;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Both limits end the recording the same way and keep what was captured.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording(true);
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves whatever was recorded when the service is destroyed.
        stopRecording(true);
    }
}
