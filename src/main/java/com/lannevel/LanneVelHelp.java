package com.lannevel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Help page of the swipe host: shows the help asset in a WebView.
 */
public class LanneVelHelp extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help, container, false);
		WebView web = (WebView) view.findViewById(R.id.webView1);
		web.loadUrl("file:///android_asset/help.html");
		return view;
	}
}
