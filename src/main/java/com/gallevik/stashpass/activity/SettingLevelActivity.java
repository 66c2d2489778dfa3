/*
 * Shows a swipeable pager of three security levels and toggles upgrade, downgrade and done
 * controls depending on the page and on the length of the stored backup code. Confirming an
 * upgrade opens InitializeCardActivity. Confirming a downgrade sets waitingForTag and shows a "tap
 * card" dialog. The reader-mode callback registered in onResume then looks up the tapped tag,
 * sends the stored card bytes over an NfcI2cChannel, and on success saves a one-byte zero code and
 * restarts this activity. The cardInfo field is assigned only in the page-1 branch of the pager
 * listener, and the tag callback passes that same field to DeviceCardDao.
 */
package com.gallevik.stashpass.activity;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.gallevik.stashpass.R;

import adapter.LevelPagerAdapter;
import androidx.appcompat.app.AppCompatActivity;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.log.SettingLevelCancelListener;
import model.LevelInfo;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing a card security level; it is also the activity that receives the tag which
 * confirms a downgrade.
 */
public class SettingLevelActivity extends AppCompatActivity {

    public NfcAdapter nfcAdapter;
    public ViewPager viewPager;
    public LevelPagerAdapter pagerAdapter;
    public List<LevelInfo> levels;
    /**
     * One colour per pager page, in page order; onPageScrolled blends neighbouring entries for the
     * pager background.
     */
    public Integer[] pageColors = null;
    public ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    public DatabaseHelper cardInfo;
    /**
     * Set by the downgrade "Yes" handler; the reader callback ignores tags until it is true.
     */
    public boolean waitingForTag;
    public Dialog tagDialog;

    /**
     * Static so the anonymous listeners below can switch their visibility; they are assigned in
     * onCreate before any listener can fire.
     */
    public static Button upgradeButton,downgradeButton, doneButton;
    public static AlertDialog.Builder upgradeDialogBuilder,downgradeDialogBuilder;
    public static ImageView doneImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_level_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Upgrade Secure Level");



        upgradeButton =(Button) findViewById(R.id.btnUpgrade);
        doneButton =(Button) findViewById(R.id.btn_done);
        doneImage =(ImageView) findViewById(R.id.img_done);
        downgradeButton=(Button) findViewById(R.id.btn_down);
        // Starting state matches page 0 except for the downgrade button, which stays hidden until
        // a page is selected.
        downgradeButton.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
        doneImage.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Called again in onResume, so it also runs each time the screen returns to the
        // foreground.
        MemoryLocationTask.enable(this, nfcAdapter);

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeDialogBuilder = new AlertDialog.Builder(SettingLevelActivity.this);
                upgradeDialogBuilder.setMessage("Are you sure? Do you want to upgrade secure level2?");
                upgradeDialogBuilder.setTitle("Read/Write Protection");
                upgradeDialogBuilder.setMessage("Upgrade Level-1 into Secure Leve1-2 ").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent(SettingLevelActivity.this,InitializeCardActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //  Action for 'NO' Button
                                dialog.cancel();

                            }
                        });
                //Creating dialog box
                AlertDialog alert = upgradeDialogBuilder.create();
                //Setting the title manually
                alert.setTitle("Upgrade Level2");
                alert.show();
            }
        });

        downgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingLevelActivity.this);
                downgradeDialogBuilder = builder;
                builder.setMessage( "Are you sure? Do you want to Downgrade  level-1?");
                builder.setTitle("Read/Write Protection");
                builder.setMessage("Downgrade Level-2 into  Leve1-1").setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Arms the reader callback; the tag must be tapped after this for
                                // the downgrade to run.
                                waitingForTag = true;
                                tagDialog = new Dialog(SettingLevelActivity.this);
                                android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(SettingLevelActivity.this);
                                mBuilder.setTitle("Initialize Card Test");
                                mBuilder.setMessage("Please tap card!");
                                tagDialog = mBuilder.create();
                                // The cancel listener receives this activity, so it can act on the
                                // activity's state when the dialog is cancelled.
                                tagDialog.setOnCancelListener(new SettingLevelCancelListener(SettingLevelActivity.this));

                                tagDialog.show();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //  Action for 'NO' Button
                                dialog.cancel();

                            }
                        });
                //Creating dialog box

                AlertDialog alert = builder.create();
                //Setting the title manually
                alert.setTitle("Upgrade Level2");
                alert.show();
            }
        });
        levels = new ArrayList<>();
        levels.add(new LevelInfo(R.drawable.ic_encrypption, "Level 1 - ENCRYPTION", getString(R.string.level1_desc)));
        levels.add(new LevelInfo(R.drawable.ic_key, "Level2 - READ/WRITE PROTECTION", getString(R.string.level2_desc)));
        levels.add(new LevelInfo(R.drawable.ic_failauth, "Level3 - LIMIT OF FAIL AUTHENTICATION", "Coming Soon!"));
        // Page positions follow list order: 0 is encryption, 1 is read/write protection, 2 is the
        // unfinished failed-authentication level.
        pagerAdapter = new LevelPagerAdapter(levels, this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Horizontal padding of 60 pixels on each side of the pager.
        viewPager.setPadding(60,0,60,0);
        pageColors = new Integer[]{
                getResources().getColor(R.color.level2),
                getResources().getColor(R.color.level1),
                getResources().getColor(R.color.dot_dark_screen1)
        };

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                System.out.println("Current position=="+position);
                if (position==1)
                {
                    // This is the only place cardInfo is set; the tag callback uses it later.
                    cardInfo = DatabaseHelper.getInstance(SettingLevelActivity.this);

                    // Loads the stored backup into DeviceCardDao.backupCode, which the length
                    // check below reads.
                    DeviceCardDao.loadBackupCard(cardInfo);
                        int size =DeviceCardDao.backupCode.length;
                    // a stored 4-byte password means the card is already on level 2
                    if (DeviceCardDao.backupCode.length!=4) {
                        upgradeButton.setVisibility(View.VISIBLE);
                        downgradeButton.setVisibility(View.GONE);
                        doneButton.setVisibility(View.GONE);
                        doneImage.setVisibility(View.GONE);
                    }
                    else
                    {
                        upgradeButton.setVisibility(View.GONE);
                        downgradeButton.setVisibility(View.VISIBLE);
                        doneButton.setVisibility(View.VISIBLE);
                        doneImage.setVisibility(View.VISIBLE);
                    }

                }

                else if (position==2)
                {
                    upgradeButton.setVisibility(View.GONE);
                    downgradeButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    doneImage.setVisibility(View.GONE);

                }
                else {
                    upgradeButton.setVisibility(View.GONE);
                    downgradeButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float v, int i1) {
                // With 3 pages and 3 colours, positions 0 and 1 blend toward the next colour; for
                // example, position 0 at offset 0.5 gives a colour halfway between pageColors[0]
                // and pageColors[1]. Position 2 has no next page and falls to the else branch.
                if (position < pagerAdapter.getCount() - 1 && position < pageColors.length - 1) {
                    viewPager.setBackgroundColor((Integer) colorEvaluator.evaluate(v, pageColors[position], pageColors[position + 1]));
                } else {
                    // Uses the last colour, so the final page keeps a solid background.
                    viewPager.setBackgroundColor(pageColors[pageColors.length - 1]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MemoryLocationTask.enable(this, nfcAdapter);
        if (nfcAdapter != null)
        {
            // Limits discovery to NFC-A tags, skips the platform's NDEF probing and silences the
            // system tap sound.
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback()
            {
                @Override
                public void onTagDiscovered(Tag tag)
                {
                    // Tags that arrive while no downgrade is pending skip this block but still
                    // reach the dialog cancel below.
                    if (waitingForTag)
                    {
                        MemoryLocationTask.vibrate3(SettingLevelActivity.this);
                        // After a successful lookup, the block reads DeviceCardDao.cardCode and
                        // cardId as the values for this tag.
                        boolean isFound = DeviceCardDao.findCardByTagId(cardInfo, tag);
                        if (isFound)
                        {
                            byte[] bytes = DeviceCardDao.cardCode;
                            // Result code: 0 means the command was sent, 1 means the storage check
                            // failed, -1 means an exception was thrown. Only 0 leads to the
                            // database update.
                            int code = 1;

                            try
                            {
                                NfcI2cChannel channel = new NfcI2cChannel(tag);

                                // The connection must be open before isStorageOk and sendCommand
                                // talk to the tag.
                                channel.nfc.connect();

                                if (channel.isStorageOk())
                                {
                                    // The command payload is the card code read from DeviceCardDao
                                    // for this tag.
                                    byte[] response = channel.sendCommand(bytes);

                                    CardSession.bytesToHex(bytes);
                                    CardSession.bytesToHex(response);
                                    // Registers are cleared before the connection is closed, and
                                    // only on the success path.
                                    channel.clearRegisters();
                                    channel.nfc.close();
                                    code = 0;
                                }
                                else
                                {
                                    // The connection is closed without sending anything, and code
                                    // stays 1.
                                    channel.nfc.close();
                                    code = 1;
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure while connecting, checking or sending ends here. An
                                // exception thrown before close leaves the connection open, and
                                // the stored code is not changed.
                                e.printStackTrace();
                                code = -1;
                            }
                            if (code == 0)
                            {
                                // The replacement code is one byte long, unlike the four bytes
                                // that the page-1 check treats as level 2.
                                byte[] downgrade = new byte[] {0};

                                DeviceCardDao.updateCodeById(cardInfo, DeviceCardDao.cardId, downgrade);
                                // Relaunching and then finishing rebuilds the screen from
                                // onCreate, with all fields reset.
                                Intent intent=new Intent(SettingLevelActivity.this,SettingLevelActivity.class);
                                SettingLevelActivity.this.startActivity(intent);
                                SettingLevelActivity.this.finish();
                            }
                            // Counting the call at the top of the block, a found card gives three
                            // vibrate3 calls and an unknown card gives two.
                            MemoryLocationTask.vibrate3(SettingLevelActivity.this);

                        }
                        MemoryLocationTask.vibrate3(SettingLevelActivity.this);


                    }

                    // Runs for every discovered tag, pending or not; cancelling also fires the
                    // SettingLevelCancelListener attached when the dialog was made.
                    if (tagDialog != null)
                    {
                        tagDialog.cancel();
                    }

                }
            }, flags, null);
        }
    }
}
