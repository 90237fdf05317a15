/*
 * Shows one URL in a full-screen WebView dialog and hands each navigation, load error and close to
 * the registered WebViewListener objects, which decide what those events mean. newInstance stores
 * the URL and activity in fields, and onCreateView builds the WebView from them; listeners have to
 * be added before the dialog is shown. Both onDestroyView and onDismiss report a close, so a
 * listener can hear more than one close from one dialog.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class NorverexAndroidWebLoginDialog extends DialogFragment {
    public static NorverexAndroidWebLoginDialog newInstance(String url, Activity currentActivity) {
        NorverexAndroidWebLoginDialog webLogin = new NorverexAndroidWebLoginDialog();
        webLogin._url = url;
        webLogin._currentActivity = currentActivity;
        return webLogin;
    }

    public interface WebViewListener {
        void urlLoading(WebView webView, DialogFragment dialogFragment, String url);
        void onFailure(DialogFragment dialogFragment, String message);
        void onClose(DialogFragment dialogFragment, String message);
    }

    private Activity _currentActivity;
    private String _url;
    private List<WebViewListener> _webViewListeners = new ArrayList<>();

    /**
     * Creates the dialog's view and sets up the base frame layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilds has no activity to build its WebView with.
        if (_currentActivity == null) {
            return null;
        }
        FrameLayout root = new FrameLayout(_currentActivity);
        // Has to come before the dialog's content is set, which DialogFragment does after
        // onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        root.setLayoutParams(params);

        WebView webView = createWebView();
        webView.loadUrl(_url);

        root.addView(webView);
        return root;
    }

    private WebView createWebView() {
        WebViewFactory webViewFactory = new WebViewFactory(_currentActivity);
        WebView webView = webViewFactory.newMatchParent();
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        return webView;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.setVisibility(View.GONE);
                NorverexAndroidWebLoginDialog.this.onUrlLoading(view, url);

                boolean shouldOverride = false;
                if (url.startsWith("pal")) {
                    shouldOverride = true;
                } else {
                    view.loadUrl(url);
                }
                return shouldOverride;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors reach the listeners as failures that carry the WebView's error
                // description.
                NorverexAndroidWebLoginDialog.this.onFailure(description);
            }
        };
    }

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            public void onProgressChanged(WebView window, int newProgress) {}

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Fires when page script closes the window, and listeners receive it as a close.
                NorverexAndroidWebLoginDialog.this.onClose("WebView closed by user");
            }
        };
    }

    public void addWebViewListener(WebViewListener listener) {
        _webViewListeners.add(listener);
    }

    private void onUrlLoading(WebView webView, String url) {
        for (WebViewListener listener : _webViewListeners) {
            listener.urlLoading(webView, this, url);
        }
    }

    private void onFailure(String message) {
        for (WebViewListener listener : _webViewListeners) {
            listener.onFailure(this, message);
        }
    }

    private void onClose(String message) {
        for (WebViewListener listener : _webViewListeners) {
            listener.onClose(this, message);
        }
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to the full parent size in both directions each time the
        // dialog resumes, since a dialog window otherwise wraps its content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog from sending its
        // dismiss callback while the view is torn down.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Reported even if onDismiss follows; the Authorization listener ignores any close after
        // the first finishing event.
        onClose("WebView was destroyed");
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onClose("WebView was dismissed");
        super.onDismiss(dialog);
    }
}
