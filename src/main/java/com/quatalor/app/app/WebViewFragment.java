/*
 * Displays a web page in a WebView inside WebViewActivity, taking the URL and the title from the
 * activity intent's URL_TO_LOAD and ACTIVITY_TITLE extras. JavaScript is turned on, and page
 * loading is stopped when the fragment stops.
 */
package com.quatalor.app.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quatalor.app.old.R;

public class WebViewFragment extends BaseFragment {
	private WebViewActivity activity;
	private WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(View view){
		webView = (WebView) view.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = activity.getIntent().getStringExtra("URL_TO_LOAD");
		// Without the extra, nothing is loaded and the WebView stays blank.
		if (url != null)
			webView.loadUrl(url);
	}

	@Override
	public View createContentView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if (getActivity() != null && getActivity() instanceof WebViewActivity) {
			activity = (WebViewActivity) getActivity();
		} else {
			throw new IllegalStateException(WebViewFragment.class.getName() + " belong to " + WebViewActivity.class.getName());
		}
		setPullToBackEnabled(false);
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public CharSequence getTitleText() {
		// Title comes straight from the intent extra and may be null when it is absent.
		return activity.getIntent().getStringExtra("ACTIVITY_TITLE");
	}
	
	@Override
	public void onStop() {
		// Halts any page still loading when the fragment leaves the screen.
		webView.stopLoading();
		super.onStop();
	}
	
	@Override
	public String getFragmentName() {
		return "WebView";
	}
}
