/*
 * Shows a loading layout for a fixed delay, then opens the main activity and closes itself.
 * onCreate posts message 1 to the delay handler, whose handleMessage starts XHDMainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. onDestroy removes any message still pending,
 * so the launch cannot fire after the screen is gone.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.eltemex.atrsviewer.xhdvideoplayer4k.R;

public class XHDLoadingActivity extends AppCompatActivity {
    public Context context;

    @SuppressLint("HandlerLeak")
    Handler delayHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            delayHandler.removeMessages(1);
            startActivity(new Intent(context, XHDMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    };
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xhdactivity_loading);
        this.context = this;
        // The delay is 1500 milliseconds, and the id 1 is the same one that handleMessage and
        // onDestroy remove.
        this.delayHandler.sendEmptyMessageDelayed(1, 1500L);
    }
    public void onDestroy()
    {
        if (this.context != null)
        {
            Handler handler = this.delayHandler;
            if (handler != null)
            {
                handler.removeMessages(1);
                this.delayHandler = null;
            }
            this.context = null;
            super.onDestroy();
        }
    }
}
