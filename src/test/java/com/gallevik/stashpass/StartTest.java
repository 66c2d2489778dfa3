package com.gallevik.stashpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import com.gallevik.stashpass.activity.SplashActivity;
import com.gallevik.stashpass.activity.WelcomeStashActivity;
import com.gallevik.stashpass.billing.BillingClientLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void resetBilling() {
        BillingClientLifecycle.instance = null;
    }

    @Test
    public void splashStartsBillingThenWelcome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(BillingClientLifecycle.instance);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeStashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeftDuringItsTimerGoesOnAfterTheReturn() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        splash.restart().start().resume();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeStashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void freshInstallIsUnpaid() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.isUnlocked());
        assertFalse(prefs.isSubscribed());
        assertFalse(prefs.isTrialActive());
    }
}
