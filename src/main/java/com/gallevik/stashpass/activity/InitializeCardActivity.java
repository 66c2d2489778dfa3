/*
 * Runs a two-slide card setup flow. While the activity is resumed, reader mode delivers NFC-A tags
 * to a callback. On slide 0 that callback matches the tag's UID against cards stored in the
 * database, then authenticates the card with a freshly generated 4-byte key, falling back to a
 * previously stored code. The resulting key is written back as that card's code. On success the UI
 * thread waits on the tag connection and then moves the pager to slide 1; on failure it shows a
 * toast. Slide 1's Next button needs a ticked checkbox before it shows a warning dialog. State
 * shared with the callback lives in static fields of CardSession and DeviceCardDao, which the
 * callback assigns before use.
 */
package com.gallevik.stashpass.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.log.ExistingCardOpenListener;
import app.log.InitializeCardOkListener;
import app.log.OpenWebsiteListener;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;

import crypto.CryptoEngine;

import com.gallevik.stashpass.R;

import androidx.appcompat.app.AppCompatActivity;

import prefs.AppPreferences;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

/**
 * Welcome card tutorial for initializing a card
 */

public class InitializeCardActivity extends AppCompatActivity {

    public ViewPager viewPager;
    /**
     * Pager position equals index here, so index 0 is the tap-card slide and index 1 the
     * confirmation slide that the Next listener and onPageSelected test for.
     */
    public int[] slideLayouts;
    public Button nextButton;
    public AppPreferences cardStorage;
    /**
     * Written by the reader callback and read again in the runnable it posts to the UI thread.
     */
    public Tag tag;
    public static String defaultText = "";
    /**
     * Assigned only when page 1 is selected; the Next click on page 1 reads it.
     */
    public CheckBox readCheckBox;

    public TextView existingCardText, shopCardText;
    public NfcAdapter nfcAdapter;

    /**
     * The candidate key, generated once per onCreate, so every tag tapped during this activity
     * instance is offered the same 4 bytes.
     */
    public byte[] randomBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_stash);


        viewPager = (ViewPager) findViewById(R.id.view_pager);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setText("Next");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        cardStorage = new AppPreferences(this);
        MemoryLocationTask.enable(this, nfcAdapter);

        // SecureRandom supplies the key bytes, not java.util.Random.
        randomBytes = new byte[4];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);

        CardSession.bytesToHex(randomBytes);

        // Swiping is disabled; pages change from code only
        viewPager.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        slideLayouts = new int[]{
                R.layout.welcome_stash_slide4,
                R.layout.welcome_stash_slide5
        };
        //Make status bar transparent
        Window window = getWindow();
        // setStatusBarColor below only takes effect while the window draws system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        SlidePagerAdapter slidePagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(slidePagerAdapter);
        // The listener attaches click handlers to each slide's views as pages scroll and are
        // selected.
        viewPager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //VIEWPAGER SLIDES
                if (viewPager.getCurrentItem() == 1) {
                    // The flag is cleared before the checkbox test, so an unticked attempt clears
                    // it too.
                    cardStorage.setInitializing(false);
                    if (readCheckBox.isChecked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InitializeCardActivity.this);
                        View mView = getLayoutInflater().inflate(R.layout.welcome_warning_popup, null);

                        final Button okButton = mView.findViewById(R.id.ok_btn);

                        builder.setView(mView);

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The dialog is handed to the OK listener together with the activity.
                        okButton.setOnClickListener(new InitializeCardOkListener(InitializeCardActivity.this, dialog));
                    } else {
                        // With the box unticked, the user stays on slide 1 and only sees this
                        // warning.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.read_content_warning), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MemoryLocationTask.enable(this, nfcAdapter);

        if (nfcAdapter != null) {
            // The reader callback runs off the UI thread, so every UI change below is posted
            // through runOnUiThread.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    InitializeCardActivity.this.tag = tag;
                    // Tags discovered while slide 1 is showing are stored in the field but
                    // otherwise ignored.
                    if (viewPager.getCurrentItem() == 0) {
                        MemoryLocationTask.vibrate3(InitializeCardActivity.this);
                        boolean jobsSuccess = false;
                        // Starts as the random key; only the stored-code fallback below reassigns
                        // it.
                        byte[] key = randomBytes;

                        //Store card's UID into storage
                        AppPreferences cardStorage = new AppPreferences(InitializeCardActivity.this);
                        byte[] tagBytes = tag.getId();
                        //Get card's UID

                        byte[] accessCode = tag.getId();

                        CardSession.bytesToHex(accessCode);
                        CardSession.bytesToHex(accessCode);

                        // Sets the shared static helper that the DeviceCardDao calls below use.
                        CardSession.databaseHelper = DatabaseHelper.getInstance(InitializeCardActivity.this);

                        boolean cardFound = false;
                        // Every stored row is scanned. If several rows share this UID, the last
                        // one wins DeviceCardDao.cardId.
                        Cursor cursor = DeviceCardDao.queryAllCards(CardSession.databaseHelper);
                        int length = cursor.getCount();
                        // An empty table skips the scan, so cardFound stays false.
                        if (length != 0) {
                            while (cursor.moveToNext()) {
                                DeviceCardDao.cardUid = cursor.getBlob(cursor.getColumnIndex("uid"));
                                CardSession.bytesToHex(DeviceCardDao.cardUid);
                                //Compare this card's UID to selected card's UID.
                                if (Arrays.equals(DeviceCardDao.cardUid, accessCode)) {
                                    DeviceCardDao.cardId = cursor.getInt(cursor.getColumnIndex("_id"));
                                    cardFound = true;
                                    byte[] cardCode = cursor.getBlob(cursor.getColumnIndex("code"));
                                    CardSession.bytesToHex(cardCode);
                                }
                            }
                        }
                        cursor.close();
                        // An empty UID skips all authentication, leaving jobsSuccess false and
                        // showing the failure toast.
                        // A UID that no stored card has does the same.
                        if (tagBytes.length != 0 && cardFound) {
                            cardStorage.setTagId(Base64.encodeToString(tagBytes, Base64.DEFAULT));
                            CardSession.bytesToHex(tagBytes);
                            // Save the key as stored code when none is stored yet
                            if(!cardStorage.hasStoredCode()) {
                                cardStorage.setStoredCode(Base64.encodeToString(key,
                                        Base64.DEFAULT));
                            }
                            // A status of 0 goes straight to saving, 1 tries the fallback
                            // authentication, and anything else aborts.
                            int authStatus = CardSession.checkTag(tag, key);
                            // Any break out of this labeled block skips the save and leaves
                            // jobsSuccess false.
                            authentication:
                            {
                                if (authStatus == 1) {
                                    // Authentication failed with the current key

                                    try {
                                        // Open a channel and verify with the key, then with the stored code
                                        CardSession.nfcChannel = new NfcI2cChannel(tag);
                                        CardSession.nfcChannel.nfc.connect();

                                        // A result of 0 means the random key verified, so the code
                                        // jumps to the close and saves that key unchanged.
                                        int verifyStatus = CardSession.authenticate(
                                                CardSession.nfcChannel, key);

                                        if (verifyStatus != 0) {
                                            // A status of 1, or an empty stored code, ends the
                                            // attempt here.
                                            if (verifyStatus == 1 || "".equals(cardStorage.getStoredCode())) {
                                                CardSession.nfcChannel.nfc.close();
                                                break authentication;
                                            }

                                            try {
                                                // Second attempt with the stored code. For example,
                                                // authenticate(random)=2 followed by
                                                // authenticate(stored)=0 takes the else branch and
                                                // saves the stored code.
                                                verifyStatus = CardSession.authenticate(
                                                        CardSession.nfcChannel, Base64.decode(
                                                                cardStorage.getStoredCode(), Base64.DEFAULT));

                                                if (verifyStatus != 0) {
                                                    if (verifyStatus == 1 || "".equals(cardStorage.getStoredCode())) {
                                                        CardSession.nfcChannel.nfc.close();
                                                        break authentication;
                                                    }

                                                    // When verifying with the stored code gives neither
                                                    // 0 nor 1, the tag is checked with that code
                                                    // instead.
                                                    int authStatus2 = CardSession.checkTag(
                                                            tag, Base64.decode(cardStorage.getStoredCode(), Base64.DEFAULT));

                                                    // Protecting with the stored code must return 0
                                                    // to carry on to saving; the card then carries it.
                                                    if (authStatus2 != 0) {
                                                        break authentication;
                                                    }
                                                    // On success the stored code replaces the random key
                                                    // as the value to save.
                                                    key = Base64.decode(cardStorage.getStoredCode(), Base64.DEFAULT);
                                                } else {
                                                    key = Base64.decode(cardStorage.getStoredCode(), Base64.DEFAULT);
                                                }
                                                CardSession.nfcChannel.nfc.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                break authentication;
                                            }
                                        }
                                        CardSession.nfcChannel.nfc.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break authentication;
                                    }
                                } else if (authStatus != 0) {
                                    break authentication;
                                }

                                //Create CryptoEngine and save the key as the card's code
                                CryptoEngine crypto = new CryptoEngine(2);

                                CardSession.databaseHelper = DatabaseHelper.getInstance(InitializeCardActivity.this);
                                // Writes the chosen key as the code of the row matched during the
                                // scan, using the cardId captured there.
                                DeviceCardDao.replaceCodeById(CardSession.databaseHelper, DeviceCardDao.cardId, key);
                                jobsSuccess = true;
                            }
                        }
                        if (jobsSuccess) {
                            MemoryLocationTask.vibrate3(InitializeCardActivity.this);
                            // Posted to the UI thread because it touches the pager.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Objects.toString(InitializeCardActivity.this.tag);
                                    Tag currentTag = InitializeCardActivity.this.tag;
                                    // If no tag is held, the pager is not advanced.
                                    if (currentTag != null) {
                                        try {
                                            NfcA nfc = NfcA.get(currentTag);
                                            nfc.connect();
                                            // Wait until the card is taken away
                                            do {
                                                System.out.println(1);
                                            } while (nfc.isConnected());
                                            nfc.close();
                                            // The pager moves to slide 1 only once isConnected
                                            // reports false.
                                            viewPager.setCurrentItem(1);
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            // An I/O error, for example connect failing because
                                            // the card has already left, still advances, since the
                                            // code was saved.
                                            viewPager.setCurrentItem(1);
                                        }
                                    }
                                }
                            });
                        } else {
                            // The device vibrates on failure as well, before the toast is posted.
                            MemoryLocationTask.vibrate3(InitializeCardActivity.this);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InitializeCardActivity.this, "Failed to initialize card!\n" +
                                            "Please try again.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK |
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }

    }

    @Override
    public void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Page change listener for viewpager
     * Checks current slide to initialize elements on each slide
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // This runs on every scroll callback for position 0, so slide 0's handlers are set
            // again each time, replacing the earlier ones.
            if (position == 0) {
                //RESTORE ACCESS SCREEN
                ((TextView) findViewById(R.id.passcode_txt)).setVisibility(View.GONE);

                existingCardText = findViewById(R.id.restoreScrn_existing_card);
                shopCardText = findViewById(R.id.shop_card_btn);

                existingCardText.setOnClickListener(new ExistingCardOpenListener(InitializeCardActivity.this));

                shopCardText.setOnClickListener(new OpenWebsiteListener(InitializeCardActivity.this));

            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting slide 1 binds the checkbox that the Next listener reads and makes Next
            // visible.
            if (position == 1) {
                readCheckBox = findViewById(R.id.read_checkbox);
                nextButton.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.passcodetxt)).setVisibility(View.GONE);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Adapter/container for layout pages
     */
    public class SlidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each page is inflated from slideLayouts at its position and added to the container
            // by hand, as PagerAdapter requires.
            View view = layoutInflater.inflate(slideLayouts[position], container, false);
            container.addView(view);

            // Visibility depends on the pager's current item when the page is built, not on the
            // position being built. So pages built while slide 0 is current all hide Next.
            if (viewPager.getCurrentItem() == 0) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes exactly the view returned by instantiateItem.
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object, so an identity check is enough.
            return view == object;
        }
    }
}
