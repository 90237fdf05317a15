/*
 * Static entry points that Unity calls to drive native web views. Each one checks for the shared
 * WebViewPool and then posts the work to the activity's UI thread with runOnUiThread.
 * initializeUnityMessaging must run first: until then every call only logs an error and
 * createWebViewHandle returns -1. Posted runnables run in the order they are posted, so a call
 * made right after createWebViewHandle finds the dialog already built. unityMessage carries events
 * the other way, from the web views back to a named Unity object and method.
 */
package com.norverex.gamingutilities.webview;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger {

    private static final String TAG = UnityMessenger.class.getSimpleName();
    private static final String NOT_INITIALIZED_LOG = "The web view pool is not initialized";

    /**
     * Created once by initializeUnityMessaging with the activity current at that time, and never
     * reset.
     */
    private static WebViewPool _pool = null;
    /**
     * The Unity object name and method used by unityMessage. Both are replaced on every
     * initialization call.
     */
    private static String _unityMessageHandlerName = null;
    private static String _nativeMessengerReceiverMethod = null;

    public static final boolean initializeUnityMessaging(String unityMessageHandlerName, String nativeMessengerReceiver) {

        // No step can set this to false, so the method always reports success.
        boolean initSuccessful = true;

        _unityMessageHandlerName = unityMessageHandlerName;
        _nativeMessengerReceiverMethod = nativeMessengerReceiver;

        // A second call keeps the existing pool, but the handler names above have already been
        // overwritten.
        if (_pool == null) {
            Log.d(TAG, "Initializing...");
            _pool = new WebViewPool(UnityPlayer.currentActivity);
        } else {
            Log.w(TAG, "Already initialized");
        }

        return initSuccessful;
    }

    /**
     * Returns the new ID at once on the caller's thread, while the dialog and web view are built
     * later on the UI thread. A return of -1 means there is no pool.
     */
    public static final int createWebViewHandle() {

        int newUniqueID = -1;

        if (_pool != null) {
            newUniqueID = _pool.generateID();
            // The anonymous Runnable can only capture a final local, so the reassigned ID is
            // copied into one.
            final int finalNewUniqueID = newUniqueID;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.createWebView(finalNewUniqueID);
                }
            });

        } else {
            Log.e(TAG, "Could not create a web view. The web view pool is not initialized.");
        }

        return newUniqueID;
    }

    /**
     * The load goes through PooledWebView.loadUrl, so an enabled filter can turn it into an
     * onUrlFiltered message instead.
     */
    public static final void loadUrl(final int pWebViewID, final String pUrl) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.loadUrl(pWebViewID, pUrl);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not load " + pUrl + " " + NOT_INITIALIZED_LOG);
        }
    }

    /**
     * Show and hide keep the dialog and its page; only destroyWebView removes it from the pool.
     */
    public static final void showWebView(final int pWebViewID) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.showWebView(pWebViewID);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not show web view." + NOT_INITIALIZED_LOG);
        }
    }

    public static final void hideWebView(final int pWebViewID) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.hideWebView(pWebViewID);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not load a web page." + NOT_INITIALIZED_LOG);
        }
    }

    /**
     * After this the ID is gone from the pool, so later calls with it only log that the dialog
     * doesn't exist. IDs are not handed out again.
     */
    public static final void destroyWebView(final int pWebViewID) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.destroyWebView(pWebViewID);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not load a web page." + NOT_INITIALIZED_LOG);
        }
    }

    /**
     * Each value is a fraction of the screen size, such as 0.1 for ten percent; see
     * WebViewDialog.updateInsets.
     */
    public static final void setInsets(final int pWebViewID,
                                       final float pTopPercentage,
                                       final float pLeftPercentage,
                                       final float pBottomPercentage,
                                       final float pRightPercentage) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.setInsets(pWebViewID, pTopPercentage, pLeftPercentage, pBottomPercentage, pRightPercentage);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not set inset values. " + NOT_INITIALIZED_LOG);
        }
    }

    public static final void clearFilter(final int pWebViewID) {

        if (_pool != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.clearFilter(pWebViewID);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not clear filter." + NOT_INITIALIZED_LOG);
        }
    }

    /**
     * Toggles filtering without touching the host and scheme lists, so turning it back on restores
     * the earlier rules.
     */
    public static final void setFilter(final int pWebViewID, final boolean pEnabled) {

        if (_pool != null) {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.setFilter(pWebViewID, pEnabled);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could set filter." + NOT_INITIALIZED_LOG);
        }
    }

    public static final void addSchemeFilter(final int pWebViewID, final String pSchemeToAllow) {

        if (_pool != null) {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.addSchemeFilter(pWebViewID, pSchemeToAllow);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not set scheme filter." + NOT_INITIALIZED_LOG);
        }
    }

    public static final void removeSchemeFilter(final int pWebViewID, final String pScheme) {

        if (_pool != null) {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.removeSchemeFilter(pWebViewID, pScheme);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not remove scheme filter." + NOT_INITIALIZED_LOG);
        }
    }

    /**
     * pAllowFragments decides whether URLs with a # fragment on this host may load.
     */
    public static final void addHostFilter(final int pWebViewID, final String pHostToAllow, final boolean pAllowFragments) {

        if (_pool != null) {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.addHostFilter(pWebViewID, pHostToAllow, pAllowFragments);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not add host filter. " + NOT_INITIALIZED_LOG);
        }
    }

    public static final void removeHostFilter(final int pWebViewID, final String pHost) {

        if (_pool != null) {

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _pool.removeHostFilter(pWebViewID, pHost);
                }
            });

        } else {
            Log.e(TAG, stringRepresentation(pWebViewID) + " could not remove host filter. " + NOT_INITIALIZED_LOG);
        }
    }

    private static String stringRepresentation(int pWebViewID) {
        return "Web view #" + pWebViewID;
    }


    /**
     * Called from the web view callbacks on the UI thread. Sends the JSON string to the Unity
     * object and method stored at initialization, or only logs it if messaging was never
     * initialized.
     */
    public static void unityMessage(String message) {

        if (_unityMessageHandlerName != null) {
            UnityPlayer.UnitySendMessage(_unityMessageHandlerName, _nativeMessengerReceiverMethod, message);
        } else {
            Log.e(TAG, "No unity message handler was set. Failed to send message: " + message + " - to handler method: " + _nativeMessengerReceiverMethod);
        }
    }
}
