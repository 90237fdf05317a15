/*
 * Keeps each web view dialog in a map under an integer ID and routes operations to the right one.
 * generateID hands out IDs and createWebView builds the dialog for one. Every other method looks
 * the dialog up by ID and, when it is missing, logs an error and does nothing. UnityMessenger
 * calls each of these methods from runOnUiThread.
 */
package com.norverex.gamingutilities.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WebViewPool {

    private static final String TAG = WebViewPool.class.getSimpleName();
    /**
     * Starts at 0 and only grows, so an ID is never handed out twice until the int overflows.
     */
    private int nextUniqueIdAvail = 0;

    private Activity _currentActivity;
    /**
     * Holds every live dialog; an ID leaves it only through removeWebViewDialog.
     */
    private Map<Integer, WebViewDialog> _dialogs;

    public WebViewPool(Activity pActivity) {

        _currentActivity = pActivity;
        _dialogs = new HashMap<Integer, WebViewDialog>();
    }

    /**
     * The dialog's web view carries the ID that was passed in, so the map key matches it. put
     * replaces any dialog already stored under that ID.
     */
    public int createWebView(int pWebViewUniqueID) {

        final WebViewDialog dia = createDialog(pWebViewUniqueID);
        PooledWebView webView = dia.getWebView();
        _dialogs.put(webView.getUniqueID(), dia);
        return webView.getUniqueID();
    }

    /**
     * Calls the PooledWebView override through the WebView type, so the host and scheme filter
     * still applies.
     */
    public void loadUrl(int pWebViewID, String pUrl) {

        WebView webView = getWebView(pWebViewID);

        if (webView != null) {
            webView.loadUrl(pUrl);
        }
    }

    public void showWebView(int pWebViewID) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);

        if (dia != null) {
            dia.showDialog();
        }
    }

    public void hideWebView(int pWebViewID) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);

        if (dia != null) {
            dia.hideDialog();
        }
    }

    /**
     * Removes the dialog from the map and dismisses it, so the ID can no longer be used.
     */
    public void destroyWebView(int pWebViewID) {

        WebViewDialog dia = removeWebViewDialog(pWebViewID);

        if (dia != null) {
            dia.dismiss();

        } else {
            Log.e(TAG, "Failed to destroy web view with ID " + pWebViewID);
        }
    }

    /**
     * Insets are fractions of the screen per side. WebViewDialog rejects any set whose width or
     * height would come to zero.
     */
    public void setInsets(int pWebViewID, float topPercentage, float leftPercentage, float bottomPercentage, float rightPercentage) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);

        if (dia != null) {

            dia.changeInsets(topPercentage, leftPercentage, bottomPercentage, rightPercentage);

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    /**
     * The filter methods below all follow one pattern: find the dialog, take its web view and
     * delegate to it. A missing ID only logs an error.
     */
    public void clearFilter(int pWebViewID) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.clearFilter();
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    public void setFilter(int pWebViewID, boolean pEnabled) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.setFilter(pEnabled);
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    public void addSchemeFilter(int pWebViewID, String pScheme) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.addSchemeFilter(pScheme);
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    public void removeSchemeFilter(int pWebViewID, String pScheme) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.removeSchemeFilter(pScheme);
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    public void addHostFilter(int pWebViewID, String pHostToAllow, boolean pAllowFragments) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.addHostFilter(pHostToAllow, pAllowFragments);
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }

    public void removeHostFilter(int pWebViewID, String pHostToRemove) {

        WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

            if (webView != null) {
                webView.removeHostFilter(pHostToRemove);
            }

        } else {
            Log.e(TAG, "Failed to set Inset on Web View with ID " + pWebViewID);
        }
    }


    protected WebViewDialog createDialog(final int pWebViewUniqueID) {

        return new WebViewDialog(_currentActivity, pWebViewUniqueID);
    }

    /**
     * Post-increment returns the current value, so the first call gives 0 and the next gives 1.
     */
    public int generateID() {
        return nextUniqueIdAvail++;
    }

    /**
     * Returns null for an unknown ID, after getWebViewDialog has already logged it.
     */
    public WebView getWebView(int pWebViewID) {

        final WebViewDialog dia = getWebViewDialog(pWebViewID);
        PooledWebView webView = null;

        if (dia != null) {

            webView = dia.getWebView();

        } else {

            Log.e(TAG, "Failed to find Web view with id " + pWebViewID);
        }

        return webView;
    }

    public WebViewDialog getWebViewDialog(int pWebViewID) {

        WebViewDialog dia = _dialogs.get(pWebViewID);

        if (dia == null) {

            Log.e(TAG, "Web view dialog with ID " + pWebViewID + " does not exist");
        }

        return dia;
    }

    /**
     * Dismisses the dialog as it leaves the map and returns it, or returns null when the ID wasn't
     * present.
     */
    public WebViewDialog removeWebViewDialog(int pWebViewID) {

        WebViewDialog dia = _dialogs.remove(pWebViewID);

        if (dia != null) {

            dia.dismiss();

        } else {

            Log.e(TAG, "Web view dialog with ID " + pWebViewID + " could not be removed");
        }

        return dia;
    }
}
