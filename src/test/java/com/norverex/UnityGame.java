package com.norverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.norverex.android.CredentialsService;
import com.norverex.unityconnect.NorverexUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's side under Robolectric: launches its activity, clears the plug-in's static
 * state between runs, and reads the messages that reached Unity.
 */
public final class UnityGame {
    private static ActivityController<NorverexUnityActivity> game;

    public static NorverexUnityActivity launch() {
        clearStatic(com.norverex.gamingutilities.webview.UnityMessenger.class,
                "_pool", "_unityMessageHandlerName", "_nativeMessengerReceiverMethod");
        clearStatic(com.norverex.unityconnect.NorverexConnectUnity.class,
                "_proxy", "_unityMessageHandlerName", "_clientId");
        ShadowLog.clear();
        game = Robolectric.buildActivity(NorverexUnityActivity.class).setup();
        return game.get();
    }

    /** Rebuilds the game's activity, as the system does on a rotation, and returns the new one. */
    public static NorverexUnityActivity recreate() {
        return game.recreate().get();
    }

    /** Runs what the plug-in posted to the UI thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each message that reached UnityPlayer.UnitySendMessage, as "object.method: message". */
    public static List<String> messages() {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Registers the sign-in client app's credentials service, as installing the app would. */
    public static CredentialsService installClientService() {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.norverex.android", CredentialsService.class.getName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(CredentialsService.ACTION_REQUEST_CREDENTIALS));
        CredentialsService service = Robolectric.setupService(CredentialsService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(null));
        return service;
    }

    private static void clearStatic(Class<?> owner, String... fields) {
        try {
            for (String field : fields) {
                java.lang.reflect.Field f = owner.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private UnityGame() {}
}
