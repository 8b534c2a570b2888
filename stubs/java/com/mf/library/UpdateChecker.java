/*
 * Stand-in for an app-store update checker, which can't be had here: only the members MainActivity
 * calls. No store is reachable, so checkUpdate() tells the callback that no update was found, and
 * clearReminder() has nothing to clear.
 */
package com.mf.library;

import android.content.Context;
import android.util.Log;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private final Context context;
    private OnCallBack callBack;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /** The label of the store's update button: no button is ever shown here. */
    public void setUpdateLabel(String updateLabel) {
    }

    /** Whether skipping the update closes the app: no update is ever offered here. */
    public void setForceCloseOnSkip(boolean forceCloseOnSkip) {
    }

    public void setOnCallBack(OnCallBack callBack) {
        this.callBack = callBack;
    }

    public void checkUpdate() {
        Log.i(TAG, "no store reachable: no update found for " + context.getPackageName());
        if (callBack != null) {
            callBack.Done(false, false, null);
        }
    }

    public static void clearReminder(Context context) {
        Log.i(TAG, "no reminder to clear");
    }
}
