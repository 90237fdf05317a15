/*
 * Checks the mail helper against a freshly launched game activity. A mailto URI must start a
 * chooser that wraps a send intent carrying the recipient, subject, copy address and decoded body,
 * and null or empty input must start no activity at all.
 */
package com.norverex.gamingutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norverex.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailUtilityTest {

    @Test
    public void openMailClientStartsAChooserAroundTheMail() {
        Activity game = UnityGame.launch();

        MailUtility.openMailClient("mailto:support@example.com?subject=Help&cc=boss@example.com&body=It%20broke");

        // Robolectric's getNextStartedActivity returns the oldest activity intent the game started
        // and removes it, or null when nothing was started.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        // The body arrives here as "It broke" from "It%20broke", so it is percent-decoded before
        // it goes into EXTRA_TEXT.
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nullOrEmptyInputStartsNothing() {
        Activity game = UnityGame.launch();

        MailUtility.openMailClient(null);
        MailUtility.openMailClient("");

        // One null check covers both calls, because an intent started by either of them would be
        // the one returned here.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
