/*
 * Shows a full-screen dialog holding a WebView that loads the upgrade URL and watches its
 * navigations. Navigations to callback URLs are not loaded but handed to the registered listeners,
 * and load errors are reported as failures. A page closing its window, destruction of the view and
 * dismissal of the dialog are each reported as a close. Because both onDestroyView and onDismiss
 * report a close, a listener can receive onClose more than once for one dialog.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SimpleSignupAccountUpgraderDialog extends DialogFragment
{
	private final static String TAG = SimpleSignupAccountUpgraderDialog.class.getSimpleName();

	public interface UpgradeDialogListener
	{
		void urlLoading(WebView webView, DialogFragment dialog, String url);

		void onFailure(DialogFragment dialog, String message);

		void onClose(DialogFragment dialog, String message);
	}

	private Activity                            _activityContext;
	private List<UpgradeDialogListener>         _upgradeDialogListeners = new ArrayList<UpgradeDialogListener>();
	private String                              _url;

	/**
	 * Use this instead of the constructor, which leaves the URL and activity unset.
	 */
	public static SimpleSignupAccountUpgraderDialog newInstance(String url, Activity activityContext)
	{
		SimpleSignupAccountUpgraderDialog upgradeDialog = new SimpleSignupAccountUpgraderDialog();
		upgradeDialog._url = url;
		upgradeDialog._activityContext = activityContext;
		return upgradeDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = null;
		// newInstance sets these fields directly rather than through arguments. An instance built
		// through the no-argument constructor, as when the framework recreates the fragment,
		// therefore reaches this branch and shows no content.
		if(_activityContext == null)
		{
			Log.e(TAG, "Activity context is null but is required when creating a WebView");
		}
		else
		{
			view = new FrameLayout(_activityContext);
			// The window feature must be requested before the dialog's content is set, which
			// happens after this method returns.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
			view.setLayoutParams(params);

			WebView webView = createWebView();
			webView.loadUrl(_url);
			view.addView(webView);
		}
		return view;
	}

	private WebView createWebView()
	{
		WebViewFactory webViewFactory = new WebViewFactory(_activityContext);
		WebView webView = webViewFactory.newMatchParent();
		webView.setWebViewClient(createWebViewClient());
		webView.setWebChromeClient(createWebChromeClient());
		return webView;
	}

	private WebViewClient createWebViewClient()
	{
		return new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean handled = false;
				// The WebView is hidden while any new page loads and shown again by
				// onPageFinished. A callback URL is never loaded, so the view stays hidden after
				// one.
				view.setVisibility(View.GONE);
				// Example: a link whose decoded form starts with the callback prefix goes to
				// triggerUrlLoading and the method returns true; any other link is loaded into
				// this same WebView.
				if(UrlHelper.isCallbackUrl(url))
				{
					triggerUrlLoading(view, url);
					handled = true;
				}
				else
				{
					view.loadUrl(url);
				}
				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Only the description reaches listeners; the error code and failing URL are
				// dropped.
				triggerOnFailure(description);
			}
		};
	}

	private WebChromeClient createWebChromeClient()
	{
		return new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
			}
			@Override
			public void onCloseWindow(WebView window)
			{
				// Called when the page asks to close its window, for example through
				// window.close().
				super.onCloseWindow(window);
				triggerOnClose("WebView closed by user");
			}
		};
	}

	@Override
	public void onResume()
	{
		// Stretches the dialog window to the full screen on each resume, before the base class
		// runs.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = FrameLayout.LayoutParams.MATCH_PARENT;
		params.height = FrameLayout.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(params);
		super.onResume();
	}

	@Override
	public void onDestroyView()
	{
		Dialog dialog = getDialog();

		// keep a retained fragment's dialog from being dismissed along with its view
		if (dialog != null && getRetainInstance())
		{
			dialog.setDismissMessage(null);
		}

		triggerOnClose("WebView was destroyed");

		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		triggerOnClose("WebView was dismissed");

		super.onDismiss(dialog);
	}

	public void addUpgradeDialogListener(UpgradeDialogListener listener)
	{
		_upgradeDialogListeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, each with this dialog so it can be
	 * dismissed from the callback.
	 */
	private void triggerUrlLoading(WebView webView, String url)
	{
		for(UpgradeDialogListener listener : _upgradeDialogListeners)
		{
			listener.urlLoading(webView, this, url);
		}
	}

	private void triggerOnFailure(String message)
	{
		for(UpgradeDialogListener listener : _upgradeDialogListeners)
		{
			listener.onFailure(this, message);
		}
	}

	private void triggerOnClose(String message)
	{
		for(UpgradeDialogListener listener : _upgradeDialogListeners)
		{
			listener.onClose(this, message);
		}
	}
}
