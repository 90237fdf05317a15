/*
 * Wraps an Android WebView that can restrict which URLs it loads, and reports page events to Unity
 * as small JSON strings tagged with its ID. Programmatic loads through loadUrl and link clicks
 * through the WebViewClient both pass canLoadUrl. While filtering is on, a URL must match an
 * allowed host and an allowed scheme; otherwise an onUrlFiltered message is sent instead. The host
 * map, scheme set and enabled flag are read on every check, so setter changes apply from the next
 * navigation.
 */
package com.norverex.gamingutilities.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PooledWebView extends WebView {

    private static final String TAG = PooledWebView.class.getSimpleName();
    /**
     * Stays -1 until setUniqueID is called. WebViewDialog sets it right after construction, before
     * any page can load, so every message carries the pool ID.
     */
    private int _webViewID = -1;
    private boolean _filterEnabled = false;

    /**
     * Maps each allowed host to whether URLs with a fragment are accepted for it.
     */
    Map<String, Boolean> _hostFilters = new HashMap<String, Boolean>();
    /**
     * Schemes are compared exactly against URI.getScheme(), so case and spelling must match.
     */
    Set<String> _schemeFilters = new HashSet<String>();

    public PooledWebView(Context pContext) {

        super(pContext);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebViewClient(createWebViewClient());
        setWebChromeClient(createWebChromeClient());

    }

    private WebViewClient createWebViewClient() {

        return new WebViewClient() {
            private boolean _loadFailed = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets on each page so an error on an earlier load doesn't keep the next page
                // hidden.
                _loadFailed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // onPageFinished also fires after onReceivedError. The flag keeps a failed page
                // hidden while onUrlLoaded is still reported.
                if (!_loadFailed) {
                    view.setVisibility(VISIBLE);
                }
                UnityMessenger.unityMessage("{\"id\": " + _webViewID + ",\"type\": \"onUrlLoaded\", \"url\": \"" + url + "\"}");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                _loadFailed = true;
                view.setVisibility(GONE);
                UnityMessenger.unityMessage("{\"id\": " + _webViewID + ",\"type\": \"onUrlLoadFailed\", \"error\": \"" + description + "\"}");
            }

            // Returning true cancels the WebView's own navigation, which happens only for filtered
            // links. Allowed links are passed to loadUrl and false is returned.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Does the link match the current filter?
                boolean canLoadUrl = canLoadUrl(url);

                // If Yes, then load it inside this frame
                if (canLoadUrl) {
                    view.loadUrl(url);
                } else {

                    // if Not, then just stop the load and allow user to decide what to do with the link.
                    UnityMessenger.unityMessage("{\"id\": " + _webViewID + ",\"type\": \"onUrlFiltered\", \"url\": \"" + url + "\"}");
                }

                // returning !canLoadUrl so that if the url is filtered, the web view doesn't handle it.
                return !canLoadUrl;
            }
        };
    }

    /**
     * With filtering off, every URL passes. With it on, a URL passes only if both checks succeed,
     * and a string that java.net.URI can't parse is rejected.
     */
    private boolean canLoadUrl(String pUrl) {

        boolean canLoadUrl = true;

        if (_filterEnabled) {

            try {
                URI uri = new URI(pUrl);
                canLoadUrl = checkAgainstHosts(uri) && checkAgainstSchemes(uri);

            } catch (URISyntaxException e) {
                e.printStackTrace();
                canLoadUrl = false;
            }
        }

        return canLoadUrl;
    }

    private boolean checkAgainstHosts(URI pUri) {

        boolean uriIsInHostList = false;

        for (Map.Entry<String, Boolean> hostToAllow : _hostFilters.entrySet()) {

            // Do we have a host to filter on, and is this url on this host or one of its subdomains?
            if (pUri.getHost() != null && hostMatches(pUri.getHost(), hostToAllow.getKey())) {

                // Check if we should allow link fragments.
                if (hostToAllow.getValue() || pUri.getFragment() == null) {
                    uriIsInHostList = true;
                    break;
                }
            }
        }

        return uriIsInHostList;
    }

    private static boolean hostMatches(String pHost, String pAllowedHost) {

        if (pAllowedHost == null) {
            return false;
        }

        if (pAllowedHost.isEmpty() || pAllowedHost.startsWith(".")) {
            return pHost.endsWith(pAllowedHost);
        }

        return pHost.equals(pAllowedHost) || pHost.endsWith("." + pAllowedHost);
    }

    @Override
    public void loadUrl(String pUrl) {

        if (canLoadUrl(pUrl)) {

            super.loadUrl(pUrl);

        } else {

            UnityMessenger.unityMessage("{\"id\": " + _webViewID + ",\"type\": \"onUrlFiltered\", \"url\": \"" + pUrl + "\"}");
        }
    }

    /**
     * A relative URI has a null scheme, so it fails unless null itself was added to the set.
     */
    private boolean checkAgainstSchemes(URI pUri) {

        return _schemeFilters.contains(pUri.getScheme());
    }

    private WebChromeClient createWebChromeClient() {

        return new WebChromeClient();
    }

    public void setUniqueID(int pUniqueID) {
        _webViewID = pUniqueID;
    }

    public int getUniqueID() {
        return _webViewID;
    }

    public void clearFilter() {

        _hostFilters.clear();
        _schemeFilters.clear();
    }

    /**
     * Enabling the filter with no hosts or schemes added blocks every URL.
     */
    public void setFilter(boolean pEnabled) {
        _filterEnabled = pEnabled;
    }

    public void addSchemeFilter(String pSchemeToAllow) {
        _schemeFilters.add(pSchemeToAllow);
    }

    public void removeSchemeFilter(String pSchemeToRemove) {
        _schemeFilters.remove(pSchemeToRemove);
    }

    public void addHostFilter(String pHostToAllow, boolean pAllowFragments) {

        _hostFilters.put(pHostToAllow, pAllowFragments);
    }

    public void removeHostFilter(String pHostToRemove) {
        _hostFilters.remove(pHostToRemove);
    }
}
