/*
 * Opens a web page in a dialog to upgrade an account, then turns the callback URL the page
 * navigates to into success, failure or cancel events for the registered listeners.
 * simpleSignupWebUpgrade builds the URL from the stored host settings and shows the dialog. The
 * dialog reports callback navigations, load errors and closes to an inner listener, which forwards
 * them here. That listener keeps one finished flag per dialog, so once a result URL has been
 * handled, later closes no longer reach the account listeners as cancels.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Log;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class SimpleSignupAccountUpgrader
{
	private final static String TAG = SimpleSignupAccountUpgrader.class.getSimpleName();

	public interface AccountUpgradeListener
	{
		void onSuccess(String message);

		void onFailure(String message);

		void onCancel(String message);
	}

	private Activity _activityContext;
	private String _hostUriScheme;
	private String _hostEndpoint;
	private int _hostPort;
	private List<AccountUpgradeListener> _upgradeListeners;

	public SimpleSignupAccountUpgrader(Activity activityContext, String hostUriScheme, String hostEndPoint, int hostPort)
	{
		_hostUriScheme = hostUriScheme;
		_hostEndpoint = hostEndPoint;
		_hostPort = hostPort;
		_upgradeListeners = new ArrayList<AccountUpgradeListener>();
		_activityContext = activityContext;
	}

	/**
	 * The URL is built on each call, so a host changed through setHostEndPoint affects only later
	 * upgrades. Each dialog gets its own UpgradeDialogListenerImpl, so its finished flag is not
	 * shared between upgrades.
	 */
	public void simpleSignupWebUpgrade(String urlPath, String completeQueryString)
	{
		String url = UrlHelper.buildUrl(_hostUriScheme, _hostEndpoint, _hostPort, urlPath, completeQueryString);

		SimpleSignupAccountUpgraderDialog dialog = SimpleSignupAccountUpgraderDialog.newInstance(url, _activityContext);
		dialog.addUpgradeDialogListener(new UpgradeDialogListenerImpl());
		dialog.show(_activityContext.getFragmentManager(), "web_view_dialog");
	}

	/**
	 * Returns true only for an upgrade result URL. Any other callback URL reports a failure but
	 * leaves the upgrade open, so a later result URL can still finish it.
	 */
	protected boolean onUrlLoading(WebView webView, DialogFragment dialog, String url)
	{
		boolean result = false;

		if(UrlHelper.isUpgradeResultUrl(url))
		{
			try
			{
				Map<String, String> urlParamsMap = parseUrl(url);
				String success = urlParamsMap.get("success");
				if(success == null)
				{
					triggerOnUpgradeFailure("Simple signup attempt failed to retrieve result from callback");
				}
				else
				{
					// parseBoolean accepts only "true" in any letter case, so success=1 or
					// success=yes counts as a failure.
					if(Boolean.parseBoolean(success))
					{
						triggerOnUpgradeSuccess("Simple signup account upgrade successful.");
					}
					else
					{
						triggerOnUpgradeFailure("Simple signup account upgrade failed.");
					}
				}
			}
			catch (URISyntaxException e)
			{
				triggerOnUpgradeFailure("Simple signup account upgrade failed due to malformed callback URL.");
				Log.e(TAG, e.getMessage());
			}

			// The dialog is dismissed for every result URL, including one with no success value or
			// a malformed URL.
			dialog.dismiss();
			result = true;
		}
		else
		{
			triggerOnUpgradeFailure("URL prefix in callback not correct: " + url);
		}

		return result;
	}

	protected Map<String, String> parseUrl(String url) throws URISyntaxException
	{
		// A name repeated in the query keeps its last value, since each pair is put into the map
		// in turn.
		List<NameValuePair> kvps = URLEncodedUtils.parse(new URI(url), "UTF-8");
		Map<String, String> result = new HashMap<String, String>();
		for(NameValuePair p : kvps)
		{
			result.put(p.getName(), p.getValue());
		}
		return result;
	}

	public void addAccountUpgradeListener(AccountUpgradeListener listener)
	{
		_upgradeListeners.add(listener);
	}

	private void triggerOnUpgradeSuccess(String message)
	{
		for(AccountUpgradeListener listener : _upgradeListeners)
		{
			listener.onSuccess(message);
		}
	}

	private void triggerOnUpgradeFailure(String message)
	{
		for(AccountUpgradeListener listener : _upgradeListeners)
		{
			listener.onFailure(message);
		}
	}

	private void triggerOnUpgradeCancel(String message)
	{
		for(AccountUpgradeListener listener : _upgradeListeners)
		{
			listener.onCancel(message);
		}
	}

	public void setHostEndPoint(String host)
	{
		_hostEndpoint = host;
	}

	private final class UpgradeDialogListenerImpl implements SimpleSignupAccountUpgraderDialog.UpgradeDialogListener
	{
		private boolean _upgradeAlreadyFinished;

		public UpgradeDialogListenerImpl()
		{
			_upgradeAlreadyFinished = false;
		}

		@Override
		public void urlLoading(WebView webView, DialogFragment dialog, String url)
		{
			if(!_upgradeAlreadyFinished)
			{
				// The flag comes from the return value, so only a handled result URL ends the
				// upgrade. After that, failure and close events from this dialog are ignored.
				_upgradeAlreadyFinished = onUrlLoading(webView, dialog, url);
			}
		}

		@Override
		public void onFailure(DialogFragment dialog, String message)
		{
			if(!_upgradeAlreadyFinished)
			{
				triggerOnUpgradeFailure(message);
			}
		}

		@Override
		public void onClose(DialogFragment dialog, String message)
		{
			if(!_upgradeAlreadyFinished)
			{
				triggerOnUpgradeCancel(message);
			}
		}
	}
}
