/*
 * Checks TroisAppActivity's wiring under Robolectric: at launch it becomes
 * UnityPlayer.currentActivity, creates each module whose manifest meta-data flag is not switched
 * off, and logs lifecycle events under the AppModuleHook tag. It also checks that deep links reach
 * Noah Party at launch, on a later intent and after relaunch, that activity results reach Social,
 * and that permission answers reach Storage and UUID generation.
 */
package com.calvotor.sgn.appmodulekit.troisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvotor.cs1.Social;
import com.calvotor.cs1.Storage;
import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.server.NoahPartyServer;
import testsupport.PluginTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TroisAppActivityTest extends PluginTestSupport {

    /**
     * A VIEW intent for the uri carrying the browser's application_id extra, as a link opened from
     * a browser would.
     */
    private static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.putExtra("com.android.browser.application_id", "com.android.browser");
        return intent;
    }

    /**
     * True when any AppModuleHook log message starts with the event name, such as onResume.
     */
    private static boolean hookLogged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppModuleHook")) {
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchCreatesSwitchedOnModulesAndHookHearsLifecycle() {
        ActivityController<TroisAppActivity> controller = Robolectric.buildActivity(TroisAppActivity.class).setup();
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertNotNull(NoahParyHandler.Instance());
        assertNotNull(BundleVersion.Instance());
        assertTrue(hookLogged("onCreate") && hookLogged("onResume"));
        controller.pause();
        assertTrue(hookLogged("onPause"));
    }

    @Test
    public void switchedOffModuleIsNotCreated() {
        // Switching the Noah Party flag off in the package meta-data before launch leaves
        // NoahParyHandler.Instance null while BundleVersion is still created.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putBoolean("com.calvotor.sgn.appmodulekit.APPMODULEKIT_NOAH_PARTY", false);
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        assertNull(NoahParyHandler.Instance());
        assertNotNull(BundleVersion.Instance());
    }

    @Test
    public void deepLinksReachNoahPartyAtLaunchLaterAndAfterRelaunch() throws Exception {
        // Port 0 and no plaza data; the server's URL goes into SERVER_URL meta-data so the SDK
        // sends its requests there.
        NoahPartyServer server = new NoahPartyServer(0, "YOUR_APP_ID", "YOUR_SECRET_KEY", "YOUR_GAME_ID", null, 3600, System.err);
        try {
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                    .applicationInfo.metaData.putString("jp.synotia.sdk.SERVER_URL", server.getUrl());
            // An invite link with type, user and verify code; each route below must produce an
            // OnOpenURL answer of 1.
            String invite = "com.calvotor.fantasytheater.party://invite?t=invite&u=1&v=2";
            ActivityController<TroisAppActivity> controller = Robolectric.buildActivity(TroisAppActivity.class, link(invite)).setup();
            assertEquals("1", await("NoahParty.OnOpenURL"));

            // Second route: the link arrives as a new intent while paused and is handled once the
            // activity resumes.
            controller.pause();
            controller.newIntent(link(invite));
            controller.resume();
            assertEquals("1", await("NoahParty.OnOpenURL"));

            controller.pause().stop().destroy();
            // Third route: after a full teardown, a fresh launch with no link gets one by
            // newIntent.
            controller = Robolectric.buildActivity(TroisAppActivity.class).setup();
            controller.newIntent(link(invite));
            assertEquals("1", await("NoahParty.OnOpenURL"));

            // A link with no extras; then extras with no link, which opens nothing
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(TroisAppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(invite))).setup();
            assertEquals("1", await("NoahParty.OnOpenURL"));
            controller.pause();
            // A VIEW intent with the browser extra but no data must open nothing.
            controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("com.android.browser.application_id", "com.android.browser"));
            controller.resume();
            // settleSdk lets pending SDK work finish first, so an empty message list shows nothing
            // was sent.
            settleSdk();
            assertTrue(messages().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void activityResultReachesSocial() {
        Activity activity = Robolectric.buildActivity(TroisAppActivity.class).setup().get();
        Social.ActionView("example.com", "https://");
        // The request code of the started view is reused so the result routes back to Social.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertEquals(1, Social.Result());
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        // Routed through the activity, a cancelled result sets Result to RESULT_CANCELED, which is
        // 0.
        assertEquals(Activity.RESULT_CANCELED, Social.Result());
    }

    @Test
    public void permissionAnswersReachStorageAndUuidGeneration() throws Exception {
        Activity activity = Robolectric.buildActivity(TroisAppActivity.class).setup().get();
        Storage.RequestPermission();
        BundleVersion.Instance().requestUUID();
        // Before any permission answer arrives, HasPermission reads 0 and the UUID is empty.
        assertEquals(0, Storage.HasPermission());
        assertEquals("", BundleVersion.Instance().getUUID());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).grantPermissions(storage);
        // Request code 2 carries the storage answer.
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, Storage.HasPermission());

        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // Request code 0 carries the phone-state answer; even a denial ends with a UUID, which
        // appears asynchronously, so it is polled for up to 5 seconds.
        activity.onRequestPermissionsResult(0, phone, new int[] {PackageManager.PERMISSION_DENIED});
        long deadline = System.currentTimeMillis() + 5000;
        while (BundleVersion.Instance().getUUID().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // 36 is the length of a UUID's standard text form.
        assertEquals(36, BundleVersion.Instance().getUUID().length());
    }

    @Test
    public void refusedStoragePermissionReadsMinusOne() {
        Activity activity = Robolectric.buildActivity(TroisAppActivity.class).setup().get();
        Storage.RequestPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage answer makes HasPermission read -1.
        assertEquals(-1, Storage.HasPermission());
    }
}
