/*
 * Tests the licence check with no key set: it answers false and tells the user with a Toast. The
 * check runs once, when BackgroundGeolocation is first set up, no matter how often getInstance is
 * called after that.
 */
package com.dorbefen.locationmanager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refusesWithoutKeyAndTellsTheUser() {
        assertFalse(PlatformValidator.isAuthorized(context));
        // Config.checkPermissions also answers false, and the two calls together show two Toasts.
        assertFalse(Config.checkPermissions(context));
        // Toasts are shown through the main looper, so they are counted only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void libraryChecksOnceWhenSetUp() {
        BackgroundGeolocation.getInstance(context);
        // The second call returns the instance already set up, so no second Toast appears.
        BackgroundGeolocation.getInstance(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
