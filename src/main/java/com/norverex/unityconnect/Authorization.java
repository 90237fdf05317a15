/*
 * Gets a login token in one of two ways and reports each outcome to the registered
 * AuthorizationListener objects as success, failure or cancel. The web path shows a login URL in a
 * NorverexAndroidWebLoginDialog and checks every navigation in onUrlLoading until one carries
 * credentials or ends the attempt. The app-switch path binds a service from one of the client
 * packages and sends it a versioned request over Messenger objects. It then launches the Intent
 * the service returns and finishes when the host activity passes the result into onActivityResult.
 */
package com.norverex.unityconnect;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONStringer;

public class Authorization {
    /**
     * onSuccess gets a JSON object built from the credential query parameters on the web path, and
     * the service's TOKEN_STRING extra on the app-switch path.
     */
    public interface AuthorizationListener {
        void onFailure(String message);

        void onCancel(String message);

        void onSuccess(String accessToken);
    }

    private static final String TAG = Authorization.class.getSimpleName();
    /**
     * These are Bundle keys exchanged with the bound service: the request carries
     * SDK_CONNECT_VERSION and the client minimum, and an incompatibility reply carries the client
     * version and the SDK minimum.
     */
    private static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED = "NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED";
    private static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION = "NORVEREX_CLIENT_CONNECT_VERSION";
    private static final String ARGUMENT_SDK_CONNECT_VERSION = "SDK_CONNECT_VERSION";
    private static final String ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED = "SDK_CONNECT_MIN_VERSION_SUPPORTED";
    private static final String RESPONSE_TOKEN_STRING = "TOKEN_STRING";
    private static final String BUNDLE_KEY_REQUEST_TOKEN_INTENT = "REQUEST_TOKEN_INTENT";
    private static final String INTENT_EXTRA_CLIENT_ID = "CLIENT_ID";
    /**
     * SDK_VERSION 7 and CLIENT_MIN_VERSION 1 go out with every credential request, so the service
     * can answer with MSG_RESPONSE_VERSION_INCOMPATIBILITY instead of credentials.
     */
    private static final int SDK_VERSION = 7;
    private static final int CLIENT_MIN_VERSION = 1;
    /**
     * Message codes 1, 2 and 3 are the request sent by continueAuthorization and the two replies
     * handled in onHandleMessage.
     */
    private static final int MSG_REQUEST_CREDENTIALS = 1;
    private static final int MSG_RESPONSE_CREDENTIALS = MSG_REQUEST_CREDENTIALS + 1;
    private static final int MSG_RESPONSE_VERSION_INCOMPATIBILITY = MSG_RESPONSE_CREDENTIALS + 1;
    /**
     * onActivityResult ignores any other request code, so results of the host's own activities
     * pass through it untouched.
     */
    private static final int REQUEST_AUTH_TOKEN = 31859;
    private String _hostEndpoint;
    private String _hostUriScheme;
    private int _hostPort;
    private Activity _activityContext;
    private List<AuthorizationListener> _authorizationListeners = new ArrayList<>();
    /**
     * _inMessenger receives the service's replies; _outMessenger is set only while the service is
     * bound, and it is what isConnected checks.
     */
    private Messenger _inMessenger;
    private Messenger _outMessenger;
    private ServiceConnection _serviceConnection;
    private String _clientId;

    public Authorization(Activity activityContext, String hostUriScheme, String hostEndPoint, int hostPort) {
        _activityContext = activityContext;
        _hostEndpoint = hostEndPoint;
        _hostUriScheme = hostUriScheme;
        _hostPort = hostPort;
        // A Handler made without a Looper uses the constructing thread's Looper, so replies run
        // onHandleMessage on that thread; NorverexConnectUnity builds this object inside
        // runOnUiThread.
        _inMessenger = new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return onHandleMessage(msg);
            }
        }));
        setupServiceConnection();
    }

    public void addAuthorizationListener(AuthorizationListener listener) {
        _authorizationListeners.add(listener);
    }

    private void onAuthSuccess(String accessToken) {
        for (AuthorizationListener listener : _authorizationListeners) {
            listener.onSuccess(accessToken);
        }
    }

    private void onAuthFailure(String message) {
        for (AuthorizationListener listener : _authorizationListeners) {
            listener.onFailure(message);
        }
    }

    private void onAuthCancel(String message) {
        for (AuthorizationListener listener : _authorizationListeners) {
            listener.onCancel(message);
        }
    }


    /**
     * Web login methods
     * * *
     */
    public boolean authorizeWebLogin(String webLoginPath, String webLoginQueryParameters) {
        String loginUrl = UrlHelper.buildUrl(_hostUriScheme, _hostEndpoint, _hostPort, webLoginPath, webLoginQueryParameters);

        // Each login gets a new listener, so its finished flag starts false for every attempt.
        NorverexAndroidWebLoginDialog webLogin = NorverexAndroidWebLoginDialog.newInstance(loginUrl, _activityContext);
        webLogin.addWebViewListener(new AuthorizationWebViewLogin());
        webLogin.show(_activityContext.getFragmentManager(), "web_view_dialog");
        return true;
    }

    /**
     * Returns whether this navigation ends the attempt, and AuthorizationWebViewLogin stores that
     * result to ignore later events. A URL starting with "pal" carries the credentials in its
     * query and ends in success. A host URL is loaded and the flow goes on. A URL ending in
     * gameNewWindow opens outside and counts as a cancel, and anything else is a failure. A parse
     * error reports a failure but returns false, so later pages are still handled.
     */
    protected boolean onUrlLoading(WebView webView, DialogFragment dialogFragment, String url) {
        if (url.startsWith("pal")) {
            try {
                String accessToken = parseToken(url);
                onAuthSuccess(accessToken);
                dialogFragment.dismiss();
                return true;
            } catch (URISyntaxException exception) {
                String error = exception.getMessage();
                Log.e(TAG, "Unable to parse login credentials from URL: " + error);
                onAuthFailure(error);
            }
        } else if (isHostUrl(url)) {
            // Returning false keeps the attempt open across several pages on the same host.
            webView.loadUrl(url);
        } else if(url.endsWith("gameNewWindow")) {
            try {
                Uri newWindowURL = Uri.parse(url);
                Intent newWindowIntent = new Intent(Intent.ACTION_VIEW, newWindowURL);
                _activityContext.startActivity(newWindowIntent);
                onAuthCancel("Opened up new window with fragment gameNewWindow");
                dialogFragment.dismiss();
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to open new window for url with fragment gameNewWindow");
                onAuthFailure("Failed to open new window for url with fragment gameNewWindow");
                return true;
            }
        } else {
            onAuthFailure("URL prefix not correct: " + url);
            return true;
        }
        return false;
    }

    /**
     * Matches the host exactly or as a subdomain, ignoring case. With endpoint example.com, both
     * login.example.com and EXAMPLE.COM match, while myexample.com does not because of the leading
     * dot. A URL without a host, or an empty endpoint, never matches.
     */
    private boolean isHostUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null || _hostEndpoint == null || _hostEndpoint.isEmpty()) {
            return false;
        }
        return host.equalsIgnoreCase(_hostEndpoint)
                || host.toLowerCase().endsWith("." + _hostEndpoint.toLowerCase());
    }

    /**
     * Writes one flat JSON object of string values, so {token=abc} becomes {"token":"abc"}. Key
     * order follows the map's iteration order, which a HashMap does not fix.
     */
    public String createCredentialsJSON(Map<String, String> credentials) {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            for (Map.Entry<String, String> entry : credentials.entrySet()) {
                jsonStringer.key(entry.getKey()).value(entry.getValue());
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            onAuthFailure("Unable to create access token string: " + e.getMessage());
        }
        return jsonStringer.toString();
    }

    /**
     * Only URLs built later and later isHostUrl checks see the new host; a dialog that is already
     * showing keeps its URL.
     */
    public void setHostEndPoint(String host) {
        _hostEndpoint = host;
    }

    /**
     * Decodes the URL's query as UTF-8 name/value pairs. A repeated name keeps its last value, so
     * a=1&a=2 gives a=2, and a URL that java.net.URI rejects throws URISyntaxException.
     */
    protected Map<String, String> extractLoginCredentials(String url) throws URISyntaxException {
        return new HashMap<String, String>() {{
            for (NameValuePair p : URLEncodedUtils.parse(new URI(url), "UTF-8")) {
                put(p.getName(), p.getValue());
            }
        }};
    }

    private String parseToken(String url) throws URISyntaxException {
        Map<String, String> credentials = extractLoginCredentials(url);
        return createCredentialsJSON(credentials);
    }


    /**
     * App switch methods
     * * *
     */
    public void authorizeAppSwitch(String clientId) {
        // The id is stored now because it is attached only later, when the service's reply reaches
        // onHandleMessage.
        _clientId = clientId;
        // If the service is already bound, the request goes out at once; otherwise
        // onServiceConnected sends it once binding completes.
        if (!isConnected()) {
            if (!connect()) {
                onAuthFailure("Failed to bind an explicit service");
            }
        } else {
            continueAuthorization();
        }
    }

    /**
     * The host activity has to forward its results here. Every result for REQUEST_AUTH_TOKEN
     * unbinds the service, whatever the outcome, so the next app switch binds again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AUTH_TOKEN) {
            if (resultCode == Activity.RESULT_OK) {
                String tokenString = data.getStringExtra(RESPONSE_TOKEN_STRING);
                Log.d(TAG, "got token");
                onAuthSuccess(tokenString);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onAuthCancel("ActivityResult was Cancelled");
            } else {
                onAuthFailure("unknown problem");
            }
            disconnect();
        }
    }

    public boolean isConnected() {
        return _outMessenger != null;
    }


    /**
     * App switch private methods
     * * *
     */
    private boolean onHandleMessage(Message msg) {
        boolean recognized = true;
        Bundle extras = msg.getData();
        switch (msg.what) {
            case MSG_RESPONSE_CREDENTIALS:
                if (_clientId != null && !_clientId.isEmpty()) {
                    // The service supplies the Intent to launch, and the app switch then finishes
                    // in onActivityResult.
                    Intent request = extras.getParcelable(BUNDLE_KEY_REQUEST_TOKEN_INTENT);
                    request.putExtra(INTENT_EXTRA_CLIENT_ID, _clientId);
                    _activityContext.startActivityForResult(request, REQUEST_AUTH_TOKEN);
                } else {
                    onAuthFailure("Missing client id when app switching");
                }
                break;
            case MSG_RESPONSE_VERSION_INCOMPATIBILITY:
                // getInt returns -1 for a value the reply leaves out, producing for example
                // "incompatible client version (client=-1, minSdkVersion=-1)".
                int clientVersion = extras.getInt(ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION, -1);
                int supportedSdkVersion = extras.getInt(ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED, -1);
                String errMsg = "incompatible client version (client=" + clientVersion + ", minSdkVersion=" + supportedSdkVersion + ")";
                Log.e(TAG, errMsg);
                onAuthFailure(errMsg);
                disconnect();
                break;
            default:
                recognized = false;
                break;
        }
        return recognized;
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so _outMessenger is cleared here to make
     * isConnected return false.
     */
    private void disconnect() {
        Log.d(TAG, "Disconnecting from Norverex...");
        _activityContext.unbindService(_serviceConnection);
        _outMessenger = null;
    }

    private boolean connect() {
        Log.d(TAG, "Connecting to Norverex...");
        Intent requestIntent;
        // From Lollipop on, bindService rejects implicit intents, so the action is resolved to a
        // concrete service in a client package; earlier versions bind by the action alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestIntent = createExplicitIntentFromString("com.norverex.android.REQUEST_CREDENTIALS");
            if (requestIntent == null) {
                Log.e(TAG, "Failed to retrieve an explicit intent for 'com.norverex.android request credentials'. Authorization will fail.");
                return false;
            }
        } else {
            requestIntent = new Intent("com.norverex.android.REQUEST_CREDENTIALS");
        }
        // BIND_AUTO_CREATE starts the service if it is not running. A false result means nothing
        // was bound, and authorizeAppSwitch then reports a failure.
        return _activityContext.bindService(
                requestIntent,
                _serviceConnection,
                Context.BIND_AUTO_CREATE
        );
    }

    /**
     * Asks the PackageManager for services that handle the action and takes the first one, in the
     * order returned, whose package is in NORVEREX_CLIENT_PACKAGES. It copies the action into an
     * Intent aimed at that component, and returns null when no such service is installed.
     */
    Intent createExplicitIntentFromString(String implicitIntentValue) {
        Intent explicitIntent = null;
        if (implicitIntentValue != null && implicitIntentValue != "") {
            Intent implicitIntent = new Intent(implicitIntentValue);

            PackageManager pm = _activityContext.getPackageManager();
            for (ResolveInfo serviceInfo : pm.queryIntentServices(implicitIntent, 0)) {
                String packageName = serviceInfo.serviceInfo.packageName;
                if (Arrays.asList(NorverexConnectUnity.NORVEREX_CLIENT_PACKAGES).contains(packageName)) {
                    String className = serviceInfo.serviceInfo.name;
                    ComponentName component = new ComponentName(packageName, className);
                    explicitIntent = new Intent(implicitIntent);
                    explicitIntent.setComponent(component);
                    break;
                }
            }
        }

        return explicitIntent;
    }

    /**
     * Needs _outMessenger to be set; replyTo sends the service's answer to _inMessenger and from
     * there into onHandleMessage.
     */
    private void continueAuthorization() {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_SDK_CONNECT_VERSION, SDK_VERSION);
        args.putInt(ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED, CLIENT_MIN_VERSION);

        Message msg = Message.obtain(null, MSG_REQUEST_CREDENTIALS);
        msg.setData(args);
        msg.replyTo = _inMessenger;

        try {
            _outMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, "failed to request credentials: " + ex.getMessage());
            onAuthFailure(ex.getMessage());
        }
    }

    private void setupServiceConnection() {
        // onServiceConnected both records the binder and sends the request; this is how a first
        // authorizeAppSwitch call continues after bindService.
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Service disconnected");
                _outMessenger = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected");
                _outMessenger = new Messenger(service);
                continueAuthorization();
            }
        };
    }

    /**
     * Web view listener implementation for authorization.
     */
    private final class AuthorizationWebViewLogin implements NorverexAndroidWebLoginDialog.WebViewListener {
        /**
         * Becomes true once an event ends the attempt, and from then on every callback from this
         * dialog is ignored, so a dismiss or destroy after a success does not also report a
         * cancel.
         */
        private boolean _authorizationAlreadyFinished = false;

        @Override
        public void urlLoading(WebView webView, DialogFragment dialogFragment, String url) {
            if (!_authorizationAlreadyFinished) {
                _authorizationAlreadyFinished = onUrlLoading(webView, dialogFragment, url);
            }
        }

        @Override
        public void onFailure(DialogFragment dialogFragment, String message) {
            if (!_authorizationAlreadyFinished) {
                onAuthFailure(message);
                _authorizationAlreadyFinished = true;
            }
        }

        @Override
        public void onClose(DialogFragment dialogFragment, String message) {
            if (!_authorizationAlreadyFinished) {
                onAuthCancel(message);
                _authorizationAlreadyFinished = true;
            }
        }
    }
}
