/*
 * Static entry points that Unity script calls. The first initialize builds one
 * NorverexConnectUnityProxy on the UI thread, and the authorization, upgrade and activity-result
 * calls forward to it once it exists. Results return through unityMessage as strings sent to the
 * named Unity object. The remaining methods look up the client packages directly through the
 * PackageManager of UnityPlayer.currentActivity.
 */
package com.norverex.unityconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NorverexConnectUnity {
    private static final String TAG = NorverexConnectUnityProxy.class.getSimpleName();
    /**
     * Checked in array order. openAppStore links to the first entry, and Authorization accepts
     * services only from these packages.
     */
    static final String[] NORVEREX_CLIENT_PACKAGES = {
        "com.norverex.android",
        "com.norverex.android.alpha",
        "com.norverex.android.beta.main"
    };

    private static NorverexConnectUnityProxy _proxy;
    private static String _unityMessageHandlerName;
    private static String _clientId;

    public static String MessageHandlerName;

    public static void initialize(final String unityMessageHandlerName,
                                  final String hostConfigurationEndPoint,
                                  final String hostUriScheme,
                                  final int hostPort) {
        _unityMessageHandlerName = unityMessageHandlerName;
        MessageHandlerName = unityMessageHandlerName;

        // The proxy is built by a posted Runnable, so _proxy stays null until it runs, and calls
        // made before then do nothing. Later initialize calls change only the host endpoint and
        // the handler name; the scheme and port stay as first given.
        if(_proxy == null) {
            _clientId = "";
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "initializing...");
                    _proxy = new NorverexConnectUnityProxy(unityMessageHandlerName,
                        hostConfigurationEndPoint,
                        hostUriScheme,
                        hostPort
                    );
                }
            });
        } else {
            _proxy.setHostEndPoint(hostConfigurationEndPoint);
            Log.w(TAG, "already initialized");
        }
    }

    /**
     * Calls authorizeAppSwitch feature from Authorization
     */
    public static void authorizeAppSwitch(String clientId) {
        // The id is kept even while no proxy exists, because openAppStore builds its referrer from
        // it.
        _clientId = clientId;
        if (_proxy != null) {
            _proxy.authorizeAppSwitch(clientId);
        }
    }

    /**
     * Opens the first installed Norverex client app.
     */
    public static void openNorverex() {
        // Launches only the first listed package that has a launch Intent, and does nothing if
        // none is installed.
        for (int i=0; i< NORVEREX_CLIENT_PACKAGES.length; i++) {
            Intent intent = UnityPlayer.currentActivity.getPackageManager()
                .getLaunchIntentForPackage(NORVEREX_CLIENT_PACKAGES[i]);

            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent);
                break;
            }
        }
    }

    /**
     * Checks the Norverex app is installed.
     */
    public static boolean isClientInstalled() {
        // Returns true at the first package found, and false only after the lookup fails for all
        // three packages.
        boolean installed = true;
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();

        for (int i=0; i< NORVEREX_CLIENT_PACKAGES.length; i++) {
            try {
                packageManager.getPackageInfo(NORVEREX_CLIENT_PACKAGES[i], PackageManager.GET_ACTIVITIES);
                installed = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
                // Not this package, try the next one
                installed = false;
            }
        }
        return installed;
    }


    public static void openAppStore() {
        try {
            // The id is URL-encoded into the referrer, so clientId "a b" gives
            // referrer=clientId:a+b. Before authorizeAppSwitch the id is the empty string set by
            // the first initialize, which gives referrer=clientId:.
            String encodedClientId = URLEncoder.encode(_clientId, "utf-8");
            Uri storeUri = Uri.parse("market://details?id=" +
                NORVEREX_CLIENT_PACKAGES[0] +
                "&referrer=clientId:" + encodedClientId
            );

            Intent marketIntent = new Intent(Intent.ACTION_VIEW, storeUri);
            UnityPlayer.currentActivity.startActivity(marketIntent);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "unsupported encoding");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Market not installed");
        }
    }

    /**
     * Calls authorizeWebLogin feature from Authorization
     */
    public static void authorizeWebLogin(String webLoginPath, String webLoginQueryParameters) {
        if (_proxy != null) {
            _proxy.authorizeWebLogin(webLoginPath, webLoginQueryParameters);
        }
    }

    /**
     * Calls simpleSignupWebUpgrade feature from SimpleSignupAccountUpgrader
     */
    public static void simpleSignupWebUpgrade(String urlPath, String completeQueryString) {
        if (_proxy != null) {
            _proxy.simpleSignupWebUpgrade(urlPath, completeQueryString);
        }
    }

    /**
     * Lets the proxy deal with onActivityResult
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity has to call this from its own onActivityResult for an app-switch login
        // to finish.
        if (_proxy != null) {
            _proxy.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Routes our return messages to Unity by sending a String message to the
     * method of the registered Unity message handler.
     */
    public static void unityMessage(String method, String message) {
        // UnitySendMessage calls the named method on the Unity object registered in initialize;
        // when no object is registered, the message is only logged.
        if(_unityMessageHandlerName != null) {
            UnityPlayer.UnitySendMessage(
                _unityMessageHandlerName, method, message);
        }   else {
            Log.e(TAG, "No unity message handler was set. Failed to send message: "
                + message + " - to handler method: " + method);
        }
    }
}
