package com.gallevik.stashpass.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.WelcomeStashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import prefs.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class WelcomeStashTest {

    @After
    public void closeDatabase() {
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
    }

    private String nextScreen() {
        WelcomeStashActivity welcome = Robolectric.buildActivity(WelcomeStashActivity.class).setup().get();
        assertEquals(1, welcome.viewPager.getChildCount());
        assertTrue(welcome.nextButton.isShown());
        welcome.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.sharedPreferences.getBoolean("IsFirstTimeLaunch", true));
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void noCardGoesToCardConfirmation() {
        assertEquals(ConfirmationCardActivity.class.getName(), nextScreen());
    }

    @Test
    public void storedCardGoesToMain() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(DeviceCardDao.resetPrimaryCard(db, new byte[]{4, 1, 2, 3}, new byte[]{1, 2, 3, 4}, new byte[32]));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertTrue(AppPreferences.sharedPreferences.getBoolean("IsExistingUser", false));
    }
}
