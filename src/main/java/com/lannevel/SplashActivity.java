/*
 * Shows a splash layout for three seconds, then opens MainSwipeActivity and finishes itself so
 * that back does not return here.
 */
package com.lannevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends Activity {
	private SplashHandler mHandler;

	@Override
	public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            mHandler = new SplashHandler();
            setContentView(R.layout.splash_activity);
            Message msg = new Message();
            msg.what = 0;
            // Message 0 after 3000 ms; onDestroy cancels it by removing the same what value.
            mHandler.sendMessageDelayed(msg, 3000);
	}

	@Override
	protected void onDestroy() {
		// Left before the 3 s (back): the main screen is not opened.
		mHandler.removeMessages(0);
		super.onDestroy();
	}


    private class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created on the main thread in onCreate, so this runs there;
            // finishing after starting the next screen drops the splash from the back stack.
            super.handleMessage(msg);
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, MainSwipeActivity.class);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();            	
        }
    }

}
