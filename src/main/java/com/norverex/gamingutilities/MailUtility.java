package com.norverex.gamingutilities;

import android.content.Intent;
import android.net.MailTo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MailUtility {

    /**
     * Opens a chooser for a send intent built from a mailto URI. Null or empty input only logs,
     * and nothing is sent.
     */
    public static final void openMailClient(String pMailToUri) {

        if(pMailToUri != null && !pMailToUri.isEmpty()) {

            // Parse the mailto uri into its components so we can
            // pass them off to the send intent
            MailTo mailTo = MailTo.parse(pMailToUri);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            // EXTRA_EMAIL and EXTRA_CC expect String arrays, so the To and CC values are wrapped in one.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            i.putExtra(Intent.EXTRA_TEXT   , mailTo.getBody());
            // Starts from whatever activity Unity currently holds. The chooser title is left
            // empty.
            UnityPlayer.currentActivity.startActivity(Intent.createChooser(i, ""));

        } else {

            Log.d("GAMING_UTILITIES", "Failed to open mail client. pMailToUri was null or empty.");
        }
    }
}
