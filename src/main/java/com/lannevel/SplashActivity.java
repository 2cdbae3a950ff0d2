package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Shows the splash layout for 3 seconds, then replaces itself with MainSwipeActivity.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            SplashHandler mHandler = new SplashHandler();
            setContentView(R.layout.splash_activity);
            Message msg = new Message();
            msg.what = 0;
            // 3000 ms delay; the message content is ignored by the handler.
            mHandler.sendMessageDelayed(msg, 3000);
	}


    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	int what = msg.what;
            super.handleMessage(msg);
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainSwipeActivity.class);
            SplashActivity.this.startActivity(intent);
            // Finishing keeps back navigation from returning to the splash.
            SplashActivity.this.finish();            	
        }
    }

}
