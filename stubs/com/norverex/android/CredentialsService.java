// Stand-in for the sign-in client app's credentials service, which the client app supplies on a
// device. It answers Authorization's credentials request (message 1) with the intent for the
// client's token screen (message 2), or, when the SDK is older than it supports, with a
// version-incompatibility answer (message 3).
package com.norverex.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class CredentialsService extends Service {
    public static final String ACTION_REQUEST_CREDENTIALS = "com.norverex.android.REQUEST_CREDENTIALS";
    public static final String ACTION_REQUEST_TOKEN = "com.norverex.android.REQUEST_TOKEN";
    public static final int CLIENT_CONNECT_VERSION = 1;

    private static final String TAG = CredentialsService.class.getSimpleName();
    private static final int MSG_REQUEST_CREDENTIALS = 1;
    private static final int MSG_RESPONSE_CREDENTIALS = 2;
    private static final int MSG_RESPONSE_VERSION_INCOMPATIBILITY = 3;

    /** The least SDK connect version this client answers with credentials. */
    public int sdkConnectMinVersionSupported = 1;

    private final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return msg.what == MSG_REQUEST_CREDENTIALS && answer(msg);
        }
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return _messenger.getBinder();
    }

    private boolean answer(Message request) {
        Bundle data = new Bundle();
        Message response;
        if (request.getData().getInt("SDK_CONNECT_VERSION", -1) < sdkConnectMinVersionSupported) {
            response = Message.obtain(null, MSG_RESPONSE_VERSION_INCOMPATIBILITY);
            data.putInt("NORVEREX_CLIENT_CONNECT_VERSION", CLIENT_CONNECT_VERSION);
            data.putInt("SDK_CONNECT_MIN_VERSION_SUPPORTED", sdkConnectMinVersionSupported);
        } else {
            response = Message.obtain(null, MSG_RESPONSE_CREDENTIALS);
            data.putParcelable("REQUEST_TOKEN_INTENT", new Intent(ACTION_REQUEST_TOKEN).setPackage("com.norverex.android"));
        }
        response.setData(data);
        try {
            request.replyTo.send(response);
        } catch (RemoteException e) {
            Log.e(TAG, "failed to answer the credentials request: " + e.getMessage());
        }
        return true;
    }
}
