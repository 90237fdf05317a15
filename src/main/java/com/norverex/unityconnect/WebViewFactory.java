/*
 * Creates WebViews that fill their parent, run JavaScript and start hidden; the dialog's client
 * makes each one visible when a page finishes loading.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class WebViewFactory
{
	private Activity _currentActivity;

	public WebViewFactory(Activity activityContext)
	{
		_currentActivity = activityContext;
	}

	public WebView newMatchParent()
	{
		return newMatchParent(_currentActivity);
	}

	/**
	 * The Activity passed here overrides the one given to the constructor, which only the
	 * no-argument overload uses.
	 */
	public WebView newMatchParent(Activity activityContext)
	{
		WebView webView = new WebView(activityContext);
		webView.setVisibility(View.GONE);
		ViewGroup.LayoutParams webviewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webviewParams);
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}
}
