/*
 * Shows a web view that loads the URL passed in the "url" argument, which the help topic list
 * supplies when a topic is tapped.
 */
package com.bririra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bririra.R;
import com.bririra.fragment.base.ESFragment;

public class HelpFragment extends ESFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContentView(R.layout.fragment_help);
		mbShowContent = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected void buildCurrentState() {
		super.buildCurrentState();
		WebView wv = (WebView) mRootView.findViewById(R.id.webview);
		// The fragment must be created with arguments holding "url"; a missing bundle throws here.
		wv.loadUrl(getArguments().getString("url"));
	}	
}
