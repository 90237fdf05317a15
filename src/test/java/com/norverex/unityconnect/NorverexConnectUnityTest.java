/*
 * Tests the sign-in bridge the way the game's scripts drive it: web login and account-upgrade
 * pages in a dialog fragment, the app switch to an installed client app, the client-app checks and
 * the store link. Each test launches a fresh game, which clears the bridge's static state and the
 * log, then initializes the bridge with "Auth" as the handler object. Page events are played by
 * calling the dialog's WebViewClient directly, and results are read back as "Auth.method: text"
 * lines that reached Unity. Tests with a second flow call initializeSignIn again, so earlier
 * messages and dialogs do not leak into the next assertion.
 */
package com.norverex.unityconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norverex.UnityGame;
import com.norverex.android.CredentialsService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.bravavex.balloonyland.NorverexConnectProxy;

@RunWith(RobolectricTestRunner.class)
public class NorverexConnectUnityTest {
    /**
     * The request code the sign-in uses to start the client's token screen. The proxy-hook test
     * shows that results carrying any other code are ignored.
     */
    private static final int REQUEST_AUTH_TOKEN = 31859;

    private Activity game;

    @Before
    public void initializeSignIn() {
        game = UnityGame.launch();
        NorverexConnectUnity.initialize("Auth", "login.example.com", "https", 8443);
    }

    /**
     * The dialog is added on the UI thread, so it is looked up only after an idle. A null result
     * means no sign-in dialog is open.
     */
    private DialogFragment dialog() {
        UnityGame.idle();
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("web_view_dialog");
    }

    private WebView page() {
        // The dialog's WebView is the first child of its root view.
        return (WebView) ((ViewGroup) dialog().getView()).getChildAt(0);
    }

    /** Plays the page sending the view to url, as a WebView hands it to its client. */
    private void navigate(String url) {
        // The client's return value is ignored here. Outcomes are read from Unity messages, the
        // dialog and the view's last loaded URL.
        WebView page = page();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private void failPage(String description) {
        WebView page = page();
        // The error code and URL are fixed. Only the description shows up in the failure messages
        // the tests check.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, description, "https://login.example.com/");
    }

    // Web login

    @Test
    public void initializeSetsTheHostOnceAndALaterCallChangesIt() {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "client=game");
        assertEquals("https://login.example.com:8443/oauth/login?client=game", shadowOf(page()).getLastLoadedUrl());
        dialog().dismiss();

        NorverexConnectUnity.initialize("Auth", "other.example.com", "http", 80);
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "client=game");
        // The second initialize changes the host to other.example.com, but the URL keeps https and
        // 8443 from the first call rather than taking http and 80.
        assertEquals("https://other.example.com:8443/oauth/login?client=game", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void aCallbackUrlSendsItsParametersAsJsonAndClosesTheDialog() throws Exception {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "client=game");

        // A URL in the pal123 scheme counts as a callback. Its query becomes a JSON object of
        // string values, with "%20" decoded to a space and no other keys, and the dialog closes.
        navigate("pal123://callback?access_token=abc%20d&user_id=42");

        List<String> messages = UnityGame.messages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("Auth.OnAuthSuccess: "));
        JSONObject credentials = new JSONObject(messages.get(0).substring("Auth.OnAuthSuccess: ".length()));
        assertEquals("abc d", credentials.getString("access_token"));
        assertEquals("42", credentials.getString("user_id"));
        assertEquals(2, credentials.length());
        assertNull(dialog());
    }

    @Test
    public void webLoginLinksAndPageErrors() {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "");

        // A subdomain of the configured host loads inside the dialog and sends nothing to Unity.
        navigate("https://www.login.example.com/signup");
        assertEquals("https://www.login.example.com/signup", shadowOf(page()).getLastLoadedUrl());
        assertEquals(Collections.emptyList(), UnityGame.messages());

        failPage("net::ERR_NAME_NOT_RESOLVED");
        // Dismissing after a page error adds no cancellation, so the error message is the only
        // one.
        dialog().dismiss();
        assertEquals(Collections.singletonList("Auth.OnAuthFailed: net::ERR_NAME_NOT_RESOLVED"), UnityGame.messages());

        initializeSignIn();
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "");
        // A URL outside the configured host fails the sign-in at once. The callback and dismissal
        // that follow add no message, so each flow reports only its first outcome.
        navigate("https://phish.example.net/login");
        navigate("pal123://callback?access_token=abc");
        dialog().dismiss();
        assertEquals(Collections.singletonList("Auth.OnAuthFailed: URL prefix not correct: https://phish.example.net/login"),
                UnityGame.messages());
    }

    @Test
    public void aNewWindowLinkOpensOutsideAndCancels() {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "");

        // A URL whose fragment is gameNewWindow is opened in another app through ACTION_VIEW with
        // the full URL. The sign-in is then reported as cancelled with that fragment named, and
        // the dialog closes.
        navigate("https://help.example.net/faq#gameNewWindow");

        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://help.example.net/faq#gameNewWindow"), opened.getData());
        assertEquals(Collections.singletonList("Auth.OnAuthCancelled: Opened up new window with fragment gameNewWindow"),
                UnityGame.messages());
        assertNull(dialog());
    }

    @Test
    public void closingTheLoginDialogCancels() {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "");

        dialog().dismiss();

        assertEquals(Collections.singletonList("Auth.OnAuthCancelled: WebView was dismissed"), UnityGame.messages());
    }

    @Test
    public void signInDialogsRebuiltByTheSystemClose() {
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "");
        // recreate rebuilds the activity as on a rotation. Closing the rebuilt login dialog
        // reports "WebView was destroyed" rather than "WebView was dismissed".
        game = UnityGame.recreate();
        dialog().dismiss();
        assertEquals(Collections.singletonList("Auth.OnAuthCancelled: WebView was destroyed"), UnityGame.messages());

        initializeSignIn();
        NorverexConnectUnity.simpleSignupWebUpgrade("account/upgrade", "token=t");
        // A rebuilt upgrade dialog also goes away when dismissed. Only its closing is checked
        // here, not the messages it sends.
        game = UnityGame.recreate();
        dialog().dismiss();
        assertNull(dialog());
    }

    // Simple-signup upgrade

    private List<String> upgradeEndingWith(String url) {
        // The returned list holds every message since launch, so callers start afresh with
        // initializeSignIn between uses.
        NorverexConnectUnity.simpleSignupWebUpgrade("account/upgrade", "token=t");
        navigate(url);
        return UnityGame.messages();
    }

    @Test
    public void anUpgradeResultUrlWithSuccessSendsSucceeded() {
        // Only the upgrade_account_result host with success=true gives SUCCEEDED, and the dialog
        // then closes.
        assertEquals(Collections.singletonList("Auth.OnUpgradeResult: SUCCEEDED"),
                upgradeEndingWith("pal123://upgrade_account_result?success=true"));
        assertNull(dialog());
    }

    @Test
    public void upgradeFailuresAndClose() {
        assertEquals(Collections.singletonList("Auth.OnUpgradeResult: FAILED"),
                upgradeEndingWith("pal123://upgrade_account_result?success=false"));
        initializeSignIn();
        assertEquals(Collections.singletonList("Auth.OnUpgradeResult: FAILED"),
                upgradeEndingWith("pal123://upgrade_account_result?state=done"));
        initializeSignIn();
        assertEquals(Collections.singletonList("Auth.OnUpgradeResult: FAILED"),
                upgradeEndingWith("pal123://somewhere_else?success=true"));

        // The dialog is still open after the other-host URL, since page() finds it. A page error
        // then sends a second FAILED.
        failPage("net::ERR_CONNECTION_RESET");
        assertEquals(Arrays.asList("Auth.OnUpgradeResult: FAILED", "Auth.OnUpgradeResult: FAILED"), UnityGame.messages());

        initializeSignIn();
        NorverexConnectUnity.simpleSignupWebUpgrade("account/upgrade", "token=t");
        dialog().dismiss();
        List<String> closed = UnityGame.messages();
        // Closing an upgrade sends CANCELLED. The loop requires every message to be CANCELLED but
        // does not fix how many arrive.
        assertFalse(closed.isEmpty());
        for (String message : closed) {
            assertEquals("Auth.OnUpgradeResult: CANCELLED", message);
        }
    }

    // App switch

    @Test
    public void appSwitchStartsTheClientsTokenScreenAndSendsTheToken() {
        // Registers a bindable credentials service for the client app's package. It answers the
        // credentials request with the client's token-screen intent.
        UnityGame.installClientService();

        NorverexConnectUnity.authorizeAppSwitch("game-client");
        // The bind and the messenger exchange run on the main looper, so the idle lets the answer
        // arrive before the started activity is read.
        UnityGame.idle();

        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CredentialsService.ACTION_REQUEST_TOKEN, request.intent.getAction());
        assertEquals("game-client", request.intent.getStringExtra("CLIENT_ID"));
        assertEquals(REQUEST_AUTH_TOKEN, request.requestCode);

        // The TOKEN_STRING extra of an OK result is sent to Unity as plain text. Web login sends
        // JSON instead.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("TOKEN_STRING", "tok-123"));
        assertEquals(Collections.singletonList("Auth.OnAuthSuccess: tok-123"), UnityGame.messages());
    }

    @Test
    public void appSwitchAnswersOtherThanAToken() {
        CredentialsService client = UnityGame.installClientService();
        NorverexConnectUnity.authorizeAppSwitch("game-client");
        UnityGame.idle();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // A cancelled result reports a cancellation, and the RESULT_FIRST_USER result below
        // reports "unknown problem".
        shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);
        NorverexConnectUnity.authorizeAppSwitch("game-client");
        UnityGame.idle();
        request = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(request, Activity.RESULT_FIRST_USER, null);

        // An empty client ID fails before anything is bound or started.
        NorverexConnectUnity.authorizeAppSwitch("");
        UnityGame.idle();
        // With the service's minimum raised above the version the SDK sends, the service answers
        // with its own version 1 and the minimum 8, which Unity receives as a failure.
        client.sdkConnectMinVersionSupported = 8;
        NorverexConnectUnity.authorizeAppSwitch("game-client");

        assertEquals(Arrays.asList(
                "Auth.OnAuthCancelled: ActivityResult was Cancelled",
                "Auth.OnAuthFailed: unknown problem",
                "Auth.OnAuthFailed: Missing client id when app switching",
                "Auth.OnAuthFailed: incompatible client version (client=1, minSdkVersion=8)"), UnityGame.messages());
        // The first two requests were already taken, so null shows that neither the empty-ID call
        // nor the incompatible one started an activity.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void appSwitchWithoutTheClientServiceFails() {
        // A service answering the credentials action from another package is not used. The bind
        // fails, Unity gets the failure, and no connection is left bound.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Credentials");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        packages.addServiceIfNotPresent(other);
        packages.addIntentFilterForService(other, new IntentFilter(CredentialsService.ACTION_REQUEST_CREDENTIALS));

        NorverexConnectUnity.authorizeAppSwitch("game-client");

        assertEquals(Collections.singletonList("Auth.OnAuthFailed: Failed to bind an explicit service"), UnityGame.messages());
        assertTrue(shadowOf(game.getApplication()).getBoundServiceConnections().isEmpty());
        // A new launch clears the handler name, and initialize is not called again, so the same
        // call afterwards sends nothing to Unity.
        UnityGame.launch();
        NorverexConnectUnity.authorizeAppSwitch("game-client");
        assertEquals(Collections.emptyList(), UnityGame.messages());
    }

    @Test
    public void activityResultsReachTheSignInThroughTheProxyHook() {
        // The game activity's results reach the sign-in through NorverexConnectProxy. Code 7 is
        // ignored, and only REQUEST_AUTH_TOKEN produces a message.
        NorverexConnectProxy.onActivityResult(7, Activity.RESULT_OK, null);
        NorverexConnectProxy.onActivityResult(REQUEST_AUTH_TOKEN, Activity.RESULT_OK,
                new Intent().putExtra("TOKEN_STRING", "tok-456"));

        assertEquals(Collections.singletonList("Auth.OnAuthSuccess: tok-456"), UnityGame.messages());
    }

    // Client app checks and store link

    @Test
    public void clientChecksLaunchAndStoreLink() {
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // With no launcher activity in the client's package, isClientInstalled is false and
        // openNorverex starts nothing.
        assertFalse(NorverexConnectUnity.isClientInstalled());
        NorverexConnectUnity.openNorverex();
        assertNull(shadowOf(game).getNextStartedActivity());

        // A launcher activity in the com.norverex.android.beta.main package is enough for the
        // client to count as installed.
        ComponentName launcher = new ComponentName("com.norverex.android.beta.main", "com.norverex.android.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        assertTrue(NorverexConnectUnity.isClientInstalled());

        NorverexConnectUnity.openNorverex();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The client ID from the last authorizeAppSwitch goes into the store link's referrer,
        // form-encoded: "my game/1" becomes "my+game%2F1".
        NorverexConnectUnity.authorizeAppSwitch("my game/1");
        NorverexConnectUnity.openAppStore();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norverex.android&referrer=clientId:my+game%2F1", store.getDataString());
    }

    // UrlHelper's rules, on URL-encoded input

    @Test
    public void callbackAndUpgradeResultRulesDecodeTheUrl() {
        // UrlHelper percent-decodes before matching. An encoded pal123 callback URL matches, but
        // an encoded https URL does not.
        assertTrue(UrlHelper.isCallbackUrl("pal123%3A%2F%2Fcallback%3Ftoken%3Dx"));
        assertFalse(UrlHelper.isCallbackUrl("https%3A%2F%2Fpal.example.com"));
        // The two-argument form also takes a charset name. With an unknown name, "pal%zz" is still
        // accepted as a callback.
        assertTrue(UrlHelper.isCallbackUrl("pal%zz", "no-such-charset"));
        // A stray "%" that cannot be decoded does not make an https URL a callback, and on the
        // next line it does not stop an upgrade result URL from matching.
        assertFalse(UrlHelper.isCallbackUrl("https://login.example.com/offer?off=100%"));
        assertTrue(UrlHelper.isUpgradeResultUrl("pal123://upgrade_account_result?success=true&off=100%"));
        assertTrue(UrlHelper.isUpgradeResultUrl("pal123%3A%2F%2Fupgrade_account_result%3Fsuccess%3Dtrue"));
        // An upgrade result URL without a query does not match, and neither does
        // upgrade_account_result used as a path on another host.
        assertFalse(UrlHelper.isUpgradeResultUrl("pal123%3A%2F%2Fupgrade_account_result"));
        assertFalse(UrlHelper.isUpgradeResultUrl("https%3A%2F%2Fx.com%2F%2Fupgrade_account_result%3Fsuccess%3Dtrue"));
    }
}
