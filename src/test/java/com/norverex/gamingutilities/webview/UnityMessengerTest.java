/*
 * Drives the web-view bridge through its static entry points as the game would, then inspects the
 * results through Robolectric shadows. Each test first launches a fresh game, which wipes the
 * bridge's static pool and handler names, so handle numbering restarts at 0. Work the bridge posts
 * to the UI thread only happens after UnityGame.idle(), so tests idle before reading a dialog, its
 * window or a loaded URL. The private pool is read by reflection to reach each dialog's
 * PooledWebView, whose WebViewClient is then called directly to play page events.
 */
package com.norverex.gamingutilities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.norverex.UnityGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityMessengerTest {
    /**
     * Every message this bridge sends to Unity starts with the handler object and method passed to
     * initializeUnityMessaging, then a colon and a space, followed by a JSON event.
     */
    private static final String PREFIX = "WebBridge.OnNativeMessage: ";

    @Before
    public void launchGame() {
        UnityGame.launch();
    }

    /**
     * On a fresh pool this gives handle 0. The idle runs whatever the creation posted to the UI
     * thread, so the view is there before a test reaches it through pool().
     */
    private int initializedView() {
        UnityMessenger.initializeUnityMessaging("WebBridge", "OnNativeMessage");
        int id = UnityMessenger.createWebViewHandle();
        UnityGame.idle();
        return id;
    }

    /**
     * Reads the private static _pool field. It stays null until initializeUnityMessaging runs,
     * which the first test checks.
     */
    private static WebViewPool pool() throws ReflectiveOperationException {
        java.lang.reflect.Field field = UnityMessenger.class.getDeclaredField("_pool");
        field.setAccessible(true);
        return (WebViewPool) field.get(null);
    }

    private static PooledWebView view(int id) throws ReflectiveOperationException {
        return pool().getWebViewDialog(id).getWebView();
    }

    private static String lastLoaded(int id) throws ReflectiveOperationException {
        return shadowOf(view(id)).getLastLoadedUrl();
    }

    private static WebViewClient client(int id) throws ReflectiveOperationException {
        return shadowOf(view(id)).getWebViewClient();
    }

    @Test
    public void initializeMakesThePoolAndHandlesCount() throws Exception {
        // Before initialization there is no pool, so a handle request answers -1 instead of an ID.
        assertEquals(-1, UnityMessenger.createWebViewHandle());
        assertNull(pool());

        assertTrue(UnityMessenger.initializeUnityMessaging("WebBridge", "OnNativeMessage"));
        // Handles are handed out in order from 0, and each view's getUniqueID equals its handle,
        // as view(1) shows.
        assertEquals(0, UnityMessenger.createWebViewHandle());
        assertEquals(1, UnityMessenger.createWebViewHandle());
        UnityGame.idle();
        assertEquals(1, view(1).getUniqueID());
    }

    @Test
    public void loadUrlLoadsAndReportsFinishedAndFailedPages() throws Exception {
        int id = initializedView();

        UnityMessenger.loadUrl(id, "https://example.com/news");
        UnityGame.idle();
        assertEquals("https://example.com/news", lastLoaded(id));

        client(id).onPageFinished(view(id), "https://example.com/news");
        // Only the description reaches Unity as the "error" value. The error code and the failing
        // URL given here do not appear in the JSON.
        client(id).onReceivedError(view(id), -2, "host lookup failed", "https://example.com/news");
        assertEquals(Arrays.asList(
                PREFIX + "{\"id\": 0,\"type\": \"onUrlLoaded\", \"url\": \"https://example.com/news\"}",
                PREFIX + "{\"id\": 0,\"type\": \"onUrlLoadFailed\", \"error\": \"host lookup failed\"}"),
                UnityGame.messages());

        // A failed load still finishes; its error page stays hidden until the next page.
        client(id).onPageFinished(view(id), "https://example.com/news");
        // The finish that follows the error leaves the view GONE. A new onPageStarted clears that
        // state, so the finish after it makes the view VISIBLE again.
        assertEquals(View.GONE, view(id).getVisibility());
        client(id).onPageStarted(view(id), "https://example.com/", null);
        client(id).onPageFinished(view(id), "https://example.com/");
        assertEquals(View.VISIBLE, view(id).getVisibility());
    }

    @Test
    public void showHideAndDestroyDriveTheDialog() throws Exception {
        int id = initializedView();
        WebViewDialog dialog = pool().getWebViewDialog(id);

        // Show and hide are posted to the UI thread, so each call is followed by an idle before
        // isShowing is checked.
        UnityMessenger.showWebView(id);
        UnityGame.idle();
        assertTrue(dialog.isShowing());

        UnityMessenger.hideWebView(id);
        UnityGame.idle();
        assertFalse(dialog.isShowing());

        UnityMessenger.showWebView(id);
        // Show and destroy are queued together. After the idle the dialog is not showing and the
        // pool no longer returns it for this ID.
        UnityMessenger.destroyWebView(id);
        UnityGame.idle();
        assertFalse(dialog.isShowing());
        assertNull(pool().getWebViewDialog(id));
    }

    @Test
    public void setInsetsPlacesTheWindowByScreenFractions() throws Exception {
        int id = initializedView();
        WebViewDialog dialog = pool().getWebViewDialog(id);
        Point screen = new Point();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getSize(screen);

        // Read from the assertions, the fractions are top, left, bottom and right of the screen.
        // For a 1000 by 2000 screen: width = 1000 - 200 - 400 = 400, height = 2000 - 200 - 600 =
        // 1200, x = 200, y = 200.
        UnityMessenger.setInsets(id, 0.1f, 0.2f, 0.3f, 0.4f);
        UnityGame.idle();

        WindowManager.LayoutParams placed = dialog.getWindow().getAttributes();
        assertEquals(Math.round(screen.x - screen.x * 0.2f - screen.x * 0.4f), placed.width);
        assertEquals(Math.round(screen.y - screen.y * 0.1f - screen.y * 0.3f), placed.height);
        assertEquals(Math.round(screen.x * 0.2f), placed.x);
        assertEquals(Math.round(screen.y * 0.1f), placed.y);
    }

    @Test
    public void insetsThatLeaveNoRoomAreRejected() throws Exception {
        int id = initializedView();
        WebViewDialog dialog = pool().getWebViewDialog(id);
        UnityMessenger.setInsets(id, 0.1f, 0.1f, 0.1f, 0.1f);
        UnityGame.idle();
        // The layout params' toString is a snapshot of every placed value, so any change made by
        // the later calls would show up in the comparison.
        String placed = dialog.getWindow().getAttributes().toString();

        // Left and right of 0.5 each leave zero width, and top 0.6 plus bottom 0.4 leave zero
        // height. Both calls must leave the window as the first call placed it.
        UnityMessenger.setInsets(id, 0.1f, 0.5f, 0.1f, 0.5f);
        UnityMessenger.setInsets(id, 0.6f, 0.1f, 0.4f, 0.1f);
        UnityGame.idle();

        assertEquals(placed, dialog.getWindow().getAttributes().toString());
    }

    @Test
    public void theFilterLetsOnlyAllowedHostsAndSchemesLoad() throws Exception {
        int id = initializedView();
        // With the filter on, a URL loads only when both a host rule and a scheme rule match it. A
        // blocked URL is reported to Unity as onUrlFiltered with that URL.
        UnityMessenger.setFilter(id, true);
        UnityMessenger.addHostFilter(id, "example.com", false);
        UnityMessenger.addSchemeFilter(id, "https");

        UnityMessenger.loadUrl(id, "https://example.com/");
        UnityMessenger.loadUrl(id, "https://badexample.com/");
        UnityGame.idle();

        // "badexample.com" ends with "example.com" but is not a subdomain of it, so it is blocked
        // and the last loaded URL stays the allowed one.
        assertEquals("https://example.com/", lastLoaded(id));
        assertEquals(Collections.singletonList(
                PREFIX + "{\"id\": 0,\"type\": \"onUrlFiltered\", \"url\": \"https://badexample.com/\"}"),
                UnityGame.messages());
    }

    /** Loads through UnityMessenger and tells whether the view took the URL. */
    private static boolean loads(int id, String url) throws ReflectiveOperationException {
        // The result comes from comparing against the last loaded URL, so each probe must use a
        // URL no earlier probe loaded. That is why every probe has its own path letter.
        UnityMessenger.loadUrl(id, url);
        UnityGame.idle();
        return url.equals(lastLoaded(id));
    }

    @Test
    public void filterRules() throws Exception {
        int id = initializedView();
        UnityMessenger.setFilter(id, true);
        // With the filter on and both rule lists empty, nothing loads.
        assertFalse("empty lists block all", loads(id, "https://example.com/a"));

        UnityMessenger.addHostFilter(id, "example.com", false);
        // The boolean on a host rule decides whether URLs with a fragment may load for that host:
        // example.com rejects "#top" while docs.example.org accepts it.
        UnityMessenger.addHostFilter(id, "docs.example.org", true);
        UnityMessenger.addSchemeFilter(id, "https");
        // A host rule also covers its subdomains, so shop.example.com passes the example.com rule.
        assertTrue("subdomain", loads(id, "https://shop.example.com/b"));
        assertFalse("fragment not allowed", loads(id, "https://example.com/d#top"));
        assertTrue("fragment allowed", loads(id, "https://docs.example.org/e#top"));
        assertFalse("scheme not allowed", loads(id, "http://example.com/f"));
        // A mailto URL has no host, so no host rule can match it.
        assertFalse("no host", loads(id, "mailto:someone@example.com"));

        UnityMessenger.removeSchemeFilter(id, "https");
        assertFalse("scheme removed", loads(id, "https://example.com/g"));
        UnityMessenger.addSchemeFilter(id, "https");
        // The scheme is added back first, so the failure that follows can only come from the
        // removed host.
        UnityMessenger.removeHostFilter(id, "example.com");
        assertFalse("host removed", loads(id, "https://example.com/h"));
        // clearFilter empties the rules but leaves filtering on, so even docs.example.org, which
        // still had a rule, is now blocked.
        UnityMessenger.clearFilter(id);
        assertFalse("cleared", loads(id, "https://docs.example.org/i"));

        UnityMessenger.setFilter(id, false);
        // With the filter off, scheme, host and fragment go unchecked.
        assertTrue("filter off", loads(id, "http://anything.test/j#k"));
    }

    @Test
    public void aLinkFollowedInThePageIsFilteredToo() throws Exception {
        int id = initializedView();
        UnityMessenger.setFilter(id, true);
        UnityMessenger.addHostFilter(id, "example.com", true);
        UnityMessenger.addSchemeFilter(id, "https");
        UnityGame.idle();

        // For an allowed link the client loads it into the view and answers false. For a blocked
        // link it answers true, the view keeps its last URL, and only the blocked link is reported
        // to Unity.
        assertFalse(client(id).shouldOverrideUrlLoading(view(id), "https://example.com/next"));
        assertEquals("https://example.com/next", lastLoaded(id));
        assertTrue(client(id).shouldOverrideUrlLoading(view(id), "https://elsewhere.net/"));
        assertEquals("https://example.com/next", lastLoaded(id));
        assertEquals(Collections.singletonList(
                PREFIX + "{\"id\": 0,\"type\": \"onUrlFiltered\", \"url\": \"https://elsewhere.net/\"}"),
                UnityGame.messages());
    }

    @Test
    public void anUnknownIdOnlyLogs() throws Exception {
        int id = initializedView();

        // ID 7 was never created, and ID 0 is destroyed before it is used again. Calls on either
        // ID send nothing to Unity.
        UnityMessenger.loadUrl(7, "https://example.com/");
        UnityMessenger.showWebView(7);
        UnityMessenger.setInsets(7, 0f, 0f, 0f, 0f);
        UnityMessenger.setFilter(7, true);
        UnityMessenger.destroyWebView(id);
        UnityMessenger.loadUrl(id, "https://example.com/");
        // The second destroy of ID 0 is the one that logs the failure under the WebViewPool tag.
        // The assertion reads the newest entry logged with that tag.
        UnityMessenger.destroyWebView(id);
        UnityGame.idle();

        assertEquals(Collections.emptyList(), UnityGame.messages());
        assertEquals("Failed to destroy web view with ID 0",
                ShadowLog.getLogsForTag("WebViewPool").get(ShadowLog.getLogsForTag("WebViewPool").size() - 1).msg);
    }

    @Test
    public void callsBeforeInitializationOnlyLog() {
        // Without initializeUnityMessaging, each of these four calls writes one entry under the
        // UnityMessenger tag and sends nothing to Unity. The count is exact because launching the
        // game clears the log.
        UnityMessenger.loadUrl(0, "https://example.com/");
        UnityMessenger.showWebView(0);
        UnityMessenger.setFilter(0, true);
        UnityMessenger.unityMessage("{}");
        UnityGame.idle();

        assertEquals(Collections.emptyList(), UnityGame.messages());
        assertEquals(4, ShadowLog.getLogsForTag("UnityMessenger").size());
    }
}
