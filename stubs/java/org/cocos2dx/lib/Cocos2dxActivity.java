/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which can't be had here: an Activity whose
 * onCreate makes the FrameLayout mFrameLayout its content view. No GL view, no native library.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }
}
