/*
 * Turns the callbacks of one Authorization and one SimpleSignupAccountUpgrader, both built with
 * the same host settings, into unityMessage calls with fixed method names. Unity script therefore
 * hears every outcome of either flow as a string message.
 */
package com.norverex.unityconnect;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Simply holds the passed in parameters so we don't need to keep passing them around. Actual
 * work is passed through to Authorization and SimpleSignupAccountUpgrader.
 */
class NorverexConnectUnityProxy {

    /**
     * These are method names passed to UnitySendMessage, so each one has to match a method on the
     * handler object for its message to arrive.
     */
    private static final String UNITY_AUTH_SUCCESSFUL = "OnAuthSuccess";
    private static final String UNITY_AUTH_FAILED = "OnAuthFailed";
    private static final String UNITY_AUTH_CANCELLED = "OnAuthCancelled";
    private static final String UNITY_UPGRADE_CALLBACK = "OnUpgradeResult";

    private String _unityMessageHandlerName;
    private Authorization _authorization;
    private SimpleSignupAccountUpgrader _accountUpgrader;

    public NorverexConnectUnityProxy(String unityMessageHandlerName,
                                     String hostConfigurationEndPoint,
                                     String hostUriScheme,
                                     int hostPort) {

        // Authorization keeps the activity it is given here, so it binds, launches and shows
        // dialogs from whichever activity was current when initialize ran.
        _authorization = new Authorization(
            UnityPlayer.currentActivity,
            hostUriScheme,
            hostConfigurationEndPoint,
            hostPort
        );

        _accountUpgrader = new SimpleSignupAccountUpgrader(
            UnityPlayer.currentActivity,
            hostUriScheme,
            hostConfigurationEndPoint,
            hostPort
        );

        _unityMessageHandlerName = unityMessageHandlerName;
        // Runs once, after both objects exist, so each of them gets exactly one listener from this
        // proxy.
        setupListeners();
    }

    private void setupListeners() {
        setupAuthorizationListeners();
        setupAccountUpgradeListeners();
    }

    private void setupAccountUpgradeListeners() {
        if (_accountUpgrader != null) {
            // Upgrade outcomes reduce to a SimpleSignupUpgradeResult: the token and messages are
            // dropped, and Unity receives String.valueOf of the result.
            _accountUpgrader.addAccountUpgradeListener(new SimpleSignupAccountUpgrader.AccountUpgradeListener() {
                @Override
                public void onSuccess(String accessToken) {
                    onUpgradeResult(SimpleSignupUpgradeResult.SUCCEEDED);
                }

                @Override
                public void onFailure(String message) {
                    onUpgradeResult(SimpleSignupUpgradeResult.FAILED);
                }

                @Override
                public void onCancel(String message) {
                    onUpgradeResult(SimpleSignupUpgradeResult.CANCELLED);
                }
            });
        }
    }

    private void setupAuthorizationListeners() {
        if (_authorization != null) {
            // Authorization outcomes pass their token or message through unchanged as the Unity
            // message body.
            _authorization.addAuthorizationListener(new Authorization.AuthorizationListener() {
                @Override
                public void onSuccess(String accessToken) {
                    onAuthSucceeded(accessToken);
                }

                @Override
                public void onFailure(String message) {
                    onAuthFailure(message);
                }

                @Override
                public void onCancel(String message) {
                    onAuthCancelled(message);
                }
            });
        }
    }

    /**
     * Updates both objects so that later web logins and upgrades use the same new host.
     */
    public final void setHostEndPoint(String host) {
        _authorization.setHostEndPoint(host);
        _accountUpgrader.setHostEndPoint(host);
    }

    public final void authorizeWebLogin(String webLoginPath, String webLoginQueryParameters) {
        _authorization.authorizeWebLogin(webLoginPath, webLoginQueryParameters);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        _authorization.onActivityResult(requestCode, resultCode, data);
    }

    public final void authorizeAppSwitch(String clientId) {
        _authorization.authorizeAppSwitch(clientId);
    }

    public void simpleSignupWebUpgrade(String urlPath, String completeQueryString) {
        _accountUpgrader.simpleSignupWebUpgrade(urlPath, completeQueryString);
    }

    private void onAuthSucceeded(String accessToken) {
        NorverexConnectUnity.unityMessage(UNITY_AUTH_SUCCESSFUL, accessToken);
    }

    private void onAuthFailure(String message) {
        NorverexConnectUnity.unityMessage(UNITY_AUTH_FAILED, message);
    }

    private void onAuthCancelled(String message) {
        NorverexConnectUnity.unityMessage(UNITY_AUTH_CANCELLED, message);
    }

    private void onUpgradeResult(SimpleSignupUpgradeResult result) {
        NorverexConnectUnity.unityMessage(UNITY_UPGRADE_CALLBACK, String.valueOf(result));
    }
}
