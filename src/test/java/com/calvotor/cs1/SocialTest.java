/*
 * Checks under Robolectric that Social starts its view and share intents for a result from the
 * current TroisAppActivity, and that Social.Result reports 1 once one is started.
 */
package com.calvotor.cs1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calvotor.sgn.appmodulekit.troisapp.TroisAppActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.PluginTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends PluginTestSupport {

    @Test
    public void actionViewOpensOptionPlusUrlAndWaitsForItsResult() {
        Activity activity = Robolectric.buildActivity(TroisAppActivity.class).setup().get();
        // Result reads -1 before anything has been started.
        assertEquals(-1, Social.Result());
        Social.ActionView("example.com/page", "https://");
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        assertEquals(1, Social.Result());
        // Handing request code 1 and result code 5 straight to Social.onActivityResult leaves
        // Result at 1.
        Social.onActivityResult(1, 5, null);
        assertEquals(1, Social.Result());
    }

    @Test
    public void actionSendSharesPngAndTextWithOnePackage() {
        Activity activity = Robolectric.buildActivity(TroisAppActivity.class).setup().get();
        Social.ActionSend("look", "http://x", "/tmp/shot.png", "com.example.share");
        // The share is wrapped in a chooser whose EXTRA_INTENT holds the actual SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("com.example.share", send.getPackage());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image path is attached as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(new File("/tmp/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, Social.Result());
    }
}
