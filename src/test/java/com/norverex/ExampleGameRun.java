package com.norverex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norverex.gamingutilities.MailUtility;
import com.norverex.gamingutilities.webview.UnityMessenger;
import com.norverex.unityconnect.NorverexConnectUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: does what the game's C# scripts do and prints what reaches Unity. Kept out of the
 * test run; start it with: mvn -B test -Dtest=ExampleGameRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() {
        Activity game = UnityGame.launch();
        System.out.println("Game activity " + game.getClass().getName() + " in " + game.getPackageName());

        // Sign-in: the login page redirects to a callback URL, as a WebView hands it to its client.
        NorverexConnectUnity.initialize("NorverexConnect", "login.example.com", "https", 443);
        NorverexConnectUnity.authorizeWebLogin("oauth/login", "client_id=balloony");
        UnityGame.idle();
        DialogFragment login = (DialogFragment) game.getFragmentManager().findFragmentByTag("web_view_dialog");
        WebView page = (WebView) ((ViewGroup) login.getView()).getChildAt(0);
        System.out.println("Login dialog loads " + shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "pal-balloony://login?access_token=a1b2c3&user_id=1042&expires_in=3600");

        // Web views: one view, one allowed host and scheme, an allowed and a blocked URL.
        UnityMessenger.initializeUnityMessaging("WebViews", "OnNativeMessage");
        int id = UnityMessenger.createWebViewHandle();
        UnityMessenger.setFilter(id, true);
        UnityMessenger.addHostFilter(id, "example.com", false);
        UnityMessenger.addSchemeFilter(id, "https");
        UnityMessenger.loadUrl(id, "https://news.example.com/today");
        UnityMessenger.loadUrl(id, "https://tracker.example.net/pixel");

        // Mail.
        MailUtility.openMailClient("mailto:support@example.com?subject=Balloony%20Land&body=Hello");

        for (String message : UnityGame.messages()) {
            System.out.println("Unity got " + message);
        }
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("Mail chooser " + chooser.getAction() + " around " + mail + " to "
                + String.join(",", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)) + ", subject "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + ", body " + mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
