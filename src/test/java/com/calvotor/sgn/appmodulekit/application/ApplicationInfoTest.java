/*
 * Checks BundleVersion's manifest details, Android ID and device-id-based UUID under Robolectric,
 * and the answer GoogleAdId sends when Google Play Services are not present.
 */
package com.calvotor.sgn.appmodulekit.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calvotor.sgn.appmodulekit.troisapp.TroisAppActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.PluginTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoTest extends PluginTestSupport {

    @Test
    public void bundleVersionAnswersTheManifestsVersionAndTheAndroidId() {
        // Stored before the activity is built, so it is already there when BundleVersion is set up
        // at launch.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        BundleVersion version = BundleVersion.Instance();
        assertEquals(1, version.getVersionCode());
        assertEquals("1.0.0", version.getVersionName());
        assertEquals("com.calvotor.fantasytheater", version.getPackageName());
        assertEquals("a1b2c3", version.getAndroidID());
    }

    @Test
    public void uuidComesFromTheDeviceIdWhenPhoneStateIsGranted() {
        // Both the phone-state permission and the device id are in place before launch and before
        // requestUUID.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        BundleVersion.Instance().requestUUID();
        // The expected value is the name-based UUID of the device id's bytes, in its 36-character
        // text form.
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), BundleVersion.Instance().getUUID());
    }

    @Test
    public void googleAdIdSendsTheFailureAnswerWithoutPlayServices() throws Exception {
        Robolectric.buildActivity(TroisAppActivity.class).setup();
        GoogleAdId.getGoogleAdId(com.unity3d.player.UnityPlayer.currentActivity, "Ads", "OnAdId");
        // The failure answer is -1, a colon, then an all-zero id.
        assertEquals("-1:00000000-0000-0000-0000-000000000000", await("Ads.OnAdId"));
    }
}
