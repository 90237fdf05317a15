/*
 * Builds host URLs from their parts and sorts URLs reached in the WebView into callback and
 * upgrade-result URLs.
 */
package com.norverex.unityconnect;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class UrlHelper
{
	private final static String TAG = UrlHelper.class.getSimpleName();

	protected static String buildUrl(String uriScheme, String hostName, String hostPort, String hostEndpoint)
	{
		return uriScheme + "://" + hostName + ":" + hostPort + "/" + hostEndpoint;
	}

	protected static String buildUrl(String uriScheme, String hostName, int hostPort, String hostEndpoint)
	{
		return buildUrl(uriScheme, hostName, String.valueOf(hostPort), hostEndpoint);
	}

	protected static String buildUrl(String uriScheme, String hostName, String hostPort, String hostEndpoint, String queryParameters)
	{
		String urlWithoutParameters = buildUrl(uriScheme, hostName, hostPort, hostEndpoint);
		// The query is appended after a literal question mark even when it is empty, giving a URL
		// that ends in "?".
		return urlWithoutParameters + "?" + queryParameters;
	}

	protected static String buildUrl(String uriScheme, String hostName, int hostPort, String hostEndpoint, String queryParameters)
	{
		return buildUrl(uriScheme, hostName, String.valueOf(hostPort), hostEndpoint, queryParameters);
	}

	/**
	 * The URL is decoded before testing; if the charset is unsupported or an escape is malformed,
	 * the raw URL is tested instead. Any URL starting with "pal" counts as a callback.
	 */
	protected static boolean isCallbackUrl(String url, String charSet)
	{
		String decodedUrl = url;
		try { decodedUrl = URLDecoder.decode(url, charSet); } catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			Log.v(TAG, "Failed to decode URL, will attempt using the encoded URL instead");
		}
		return decodedUrl.startsWith("pal");
	}

	protected static boolean isCallbackUrl(String url)
	{
		return isCallbackUrl(url, "UTF-8");
	}

	protected static boolean isUpgradeResultUrl(String url, String charSet)
	{
		String decodedUrl = url;
		try { decodedUrl = URLDecoder.decode(url, charSet); } catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			Log.v(TAG, "Failed to decode URL, will attempt using the encoded URL instead");
		}
		// The decoded URL is decoded once more inside isCallbackUrl before the prefix test. The
		// pattern needs "//upgrade_account_result?" somewhere in the URL, so a URL with the
		// callback prefix and that path but no question mark is not a result URL.
		return isCallbackUrl(decodedUrl) && decodedUrl.matches(".*\\/\\/upgrade_account_result\\?.*");
	}

	protected static boolean isUpgradeResultUrl(String url)
	{
		return isUpgradeResultUrl(url, "UTF-8");
	}
}
