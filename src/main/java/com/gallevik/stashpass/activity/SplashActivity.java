/*
 * Shows a splash screen in the theme colour for two seconds while the billing lifecycle starts,
 * then opens WelcomeStashActivity and finishes; leaving the screen cancels the timer and returning
 * restarts the full delay.
 */
package com.gallevik.stashpass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.billing.SubApp;

import app.nfc.AppState;

public class SplashActivity extends Activity {

    public static final int defaultCode = 0;
    public RelativeLayout headerBackground;
    public CountDownTimer countDownTimer;

    @Override
    public void onBackPressed() {
        // Stops onFinish from opening the next screen after the user has backed out.
        countDownTimer.cancel();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        headerBackground = (RelativeLayout)findViewById(R.id.header_bg);

        // Theme colours are applied first so themeColor holds the value to paint.
        AppState.applyThemeColors(this);
        headerBackground.setBackgroundColor(AppState.themeColor);

        /* Start the billing lifecycle */
        ((SubApp) this.getApplication()).getBillingLifecycle().create();

        // Runs 2000 ms in total; the 1000 ms ticks do nothing, and only onFinish acts.
        countDownTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                startNextActivity();
            }
        }.start();

    }

    private void startNextActivity() {
        try {
            // Finishing removes the splash from the back stack, so Back from the welcome screen
            // does not return here.
            this.startActivity(new Intent(SplashActivity.this, WelcomeStashActivity.class));
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // A hidden splash must not open the next screen.
        countDownTimer.cancel();
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // the timer was cancelled in onStop: the two seconds start again on return
        countDownTimer.start();
    }
}
