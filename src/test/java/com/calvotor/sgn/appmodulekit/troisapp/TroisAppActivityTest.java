package com.calvotor.sgn.appmodulekit.troisapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TroisAppActivityTest {
    @Test
    public void launchCreatesTheSwitchedOnModules() {
        ActivityController<TroisAppActivity> controller = Robolectric.buildActivity(TroisAppActivity.class).setup();
        assertSame(controller.get(), UnityPlayer.currentActivity);
        assertNotNull(NoahParyHandler.Instance());
        assertNotNull(BundleVersion.Instance());
        System.out.println(BundleVersion.Instance().getVersionName() + " " + BundleVersion.Instance().getPackageName());
    }
}
