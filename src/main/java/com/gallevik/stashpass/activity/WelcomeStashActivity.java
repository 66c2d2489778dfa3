package com.gallevik.stashpass.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallevik.stashpass.R;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.log.BluetoothPairingListener;
import prefs.AppPreferences;
import bluetooth.BluetoothService;

import android.database.SQLException;

/**
 * Onboarding screen. It records that first launch has happened, then sends the user to card
 * confirmation or the main screen depending on whether any cards are stored.
 */
public class WelcomeStashActivity extends Activity {

    public static final int FIRST_PAGE_INDEX = 0;
    public ViewPager viewPager;
    public LinearLayout dotsLayout;
    public TextView[] dots;
    public int[] layouts;
    public Button nextButton;
    public BluetoothService stateHelper = null;
    public BluetoothAdapter bluetoothAdapter;
    public TextView bluetoothEnableText, bluetoothCheckingText, nfcCheckingText;
    public DatabaseHelper dbHelper;
    public AppPreferences prefs;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent currentIntent = getIntent();
        currentIntent.setAction("Already created");
        NfcAdapter.getDefaultAdapter(this);
        prefs = new AppPreferences(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        dbHelper = DatabaseHelper.getInstance(this);

        // On a later launch the flag is false, so navigation starts before any layout is set. The
        // rest of onCreate still runs, because finish() does not stop this method.
        if (!AppPreferences.sharedPreferences.getBoolean("IsFirstTimeLaunch", true)) {
            navigateNext();
        }

        // Making notification bar transparent
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_welcome_stash);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        nextButton = findViewById(R.id.btn_next);
        // Returning true consumes every touch, so the user cannot swipe. Pages change only through
        // code or the next button.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The dots, the adapter's page count and the colour lookups in updateDots all follow the
        // length of this array.
        layouts = new int[] {
                R.layout.welcome_stash_slide1
        };

        // This must run after layouts is assigned, because updateDots sizes the dot array from it.
        updateDots(0);

        final Window window = this.getWindow();

        // let the window draw the system bar backgrounds:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(0x00000000);
        SlideAdapter myAdapter = new SlideAdapter();
        viewPager.setAdapter(myAdapter);
        viewPager
                .addOnPageChangeListener(onPageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNext();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // These checks only act once a page has stored its views in the fields. Returning from the
        // Bluetooth enable prompt refreshes that page.
        if (viewPager.getCurrentItem() == FIRST_PAGE_INDEX && nfcCheckingText != null) {
            nfcCheckingText = findViewById(R.id.txt_nfc_checking);
            navigateNext();
        }

        if ((viewPager.getCurrentItem() == FIRST_PAGE_INDEX + 1) && bluetoothEnableText != null){
            setupBluetoothPage();
        }
    }

    /**
     * Rebuilds every dot on each page change. Both colour arrays are indexed by the current page,
     * so each needs at least as many entries as there are layouts.
     */
    public final void updateDots(int currentPage) {
        dots = new TextView[layouts.length];
        int[] activeDots = getResources()
                .getIntArray(R.array.array_dot_active);
        int[] inactiveDots = getResources().getIntArray(R.array.array_dot_inactive);
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inactiveDots[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // This guard prevents an index error when there are no pages.
        if (dots.length > 0)
            dots[currentPage].setTextColor(activeDots[currentPage]);
    }

    /**
     * Page positions are offsets from FIRST_PAGE_INDEX: 0 leaves the screen, 1 sets up Bluetooth
     * and 2 is the final page.
     */
    public ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            if (position == FIRST_PAGE_INDEX) {
                nfcCheckingText = findViewById(R.id.txt_nfc_checking);
                    navigateNext();
            }

            if (position == FIRST_PAGE_INDEX + 1) {

                setupBluetoothPage();
            } else if (position == FIRST_PAGE_INDEX + 2) {
                bluetoothCheckingText = findViewById(R.id.txt_bluetooth_checking);

                nextButton.setText("DONE");

                bluetoothCheckingText.setOnClickListener(new BluetoothPairingListener(WelcomeStashActivity.this));
            }
        }

                @Override
                public void onPageScrolled(int arg0, float arg1,
                                           int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            };

    /**
     * The label and button depend on whether Bluetooth is already on. Tapping the label asks the
     * system to enable it; its result comes back with request code 1 and a later onResume
     * refreshes the page.
     */
    public final void setupBluetoothPage() {
        bluetoothEnableText = findViewById(R.id.txt_bluetooth_enable);

            if (!bluetoothAdapter
                    .isEnabled()){
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("SKIP");
            } else{
                bluetoothEnableText.setText(R.string.txt_checkbluetooth_enable);
                bluetoothEnableText.setTextColor(getResources().getColor(R.color.colorWhite));
                bluetoothEnableText.setBackgroundResource(R.color.colorPrimary);
                bluetoothEnableText.setTextSize(18);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(getString(R.string.next));
            }

        bluetoothEnableText
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                1);
                    }
                });
    }

    /**
     * Clears the first-launch flag before routing, so the next launch goes straight through. The
     * flag stays cleared even if the card query fails.
     */
    public final void navigateNext() {
        prefs.editor.putBoolean("IsFirstTimeLaunch", false);
        prefs.editor.commit();
        Cursor cursor;

        try {
            cursor = DeviceCardDao.queryAllCards(dbHelper);
            cursor.getCount();
            cursor.getCount();
            // The cursor is closed right after counting, so only the number of cards is used.
            int cardCount = cursor.getCount();
            cursor.close();
            Intent i;
            // With no stored cards the user goes to card confirmation; otherwise the user goes to
            // the main screen.
            if (cardCount == 0) {
                if (!prefs.isSetupComplete()){
                    prefs.setSetupComplete(false);
                }
                if (!prefs.isExistingUser()){
                    prefs.editor.putBoolean("IsExistingUser", false);
                    prefs.editor.commit();
                }
                if (!prefs.isSyncEnabled()){
                    prefs.setIsSyncEnabled(false);
                }
                i = new Intent(
                        WelcomeStashActivity.this,
                        ConfirmationCardActivity.class);
            }else {
                //get is existing user value from cache
                if (!AppPreferences.sharedPreferences.contains("IsExistingUser")) {
                    prefs.editor.putBoolean("IsExistingUser", true);
                    prefs.editor.commit();
                    // setup is not completed yet
                    prefs.setSetupComplete(false);
                }
                i = new Intent(
                        WelcomeStashActivity.this,
                        MainActivity.class);
            }
            // Start the next screen
            startActivity(i);
            // On success this screen is finished and removed from the back stack. If SQLException
            // is thrown the user stays here.
            finish();
        }catch(SQLException e){
            e.printStackTrace();
        }
    }

    public class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                                      final int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(layouts[position],
                    container, false);
            container.addView(view);

            // Inflating the first page immediately moves on, so the slide is shown only briefly.
            if (viewPager.getCurrentItem() == FIRST_PAGE_INDEX){
                nfcCheckingText = findViewById(R.id.txt_nfc_checking);
                navigateNext();
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }
}
