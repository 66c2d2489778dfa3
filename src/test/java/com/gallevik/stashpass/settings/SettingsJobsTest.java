package com.gallevik.stashpass.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.ble.BleController;
import app.data.DatabaseHelper;
import app.util.FileCryptoUtil;
import cardsim.ShadowSimNfcA;
import cardsim.SimCard;
import prefs.AppPreferences;
import sharing.CompanyListFragment;
import sharing.SettingsFragment;

/** The settings screen's jobs, each started from the drawer; card mode uses the stand-in card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimNfcA.class)
public class SettingsJobsTest {
    static final byte[] UID = {4, 1, 2, 3, 4, 5, 6};

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        latest().getButton(button).performClick();
        Stash.idle();
    }

    @Test
    public void backUpReadsTheCardIntoAnEncryptedFile() throws Exception {
        Stash s = new Stash(new SimCard(UID));
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.backup_btn).performClick();
        assertEquals("No accounts found!", ShadowToast.getTextOfLatestToast());

        s.add("Acme", "acme.com", "work", "ann", "pw1");
        s.add("Beta", null, "home", "", "pw2"); // an empty username is kept too
        File file = s.backup(f, "secret");
        String csv = new String(FileCryptoUtil.decryptStream("secret".toCharArray(), new FileInputStream(file)), "UTF-8");
        assertTrue(csv.contains("\"table=secrets\"\n\"Username\",\"Password\",\"aID\"\n\"ann\",\"pw1\",\"1\"\n\"\",\"pw2\",\"2\"\n"));
    }

    @Test
    public void restoreRebuildsTheStashAndWritesTheCard() throws Exception {
        SimCard card = new SimCard(UID);
        Stash s = new Stash(card);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        s.add("Bank", null, "home", "bob", "pw2");
        List<String> before = s.accounts();
        SettingsFragment f = s.open();
        File file = s.backup(f, "secret");
        DatabaseHelper.database.execSQL("DELETE FROM account");
        Arrays.fill(card.storage, (byte) 0);

        f.getView().findViewById(R.id.restore_btn).performClick();
        Stash.password("secret");
        s.pick(Intent.ACTION_OPEN_DOCUMENT, file);
        assertTrue(new AppPreferences(s.activity).isRestorePending());
        s.tap(card, f);
        assertEquals(before, s.accounts());
        assertFalse(new AppPreferences(s.activity).isRestorePending());
    }

    @Test
    public void exportReadsTheCardIntoAPlainCsv() throws Exception {
        SimCard card = new SimCard(UID);
        Stash s = new Stash(card);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.export_btn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        s.tap(card, f);
        File file = new File(s.activity.getCacheDir(), "export.csv");
        s.pick(Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("\"Acme\",\"acme.com\",\"work\",\"ann\",\"pw1\"", Files.readAllLines(file.toPath()).get(1));
    }

    @Test
    public void copyWritesThePrimaryCardOntoANewCard() throws Exception {
        SimCard primary = new SimCard(UID);
        SimCard spare = new SimCard(new byte[]{4, 9, 9, 9, 9, 9, 9});
        Stash s = new Stash(primary);
        s.add("Acme", "acme.com", "work", "ann", "pw1");
        s.add("Bank", "bank.com", "home", "bob", "pw2");
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.copy_card_btn).performClick();
        s.tap(primary, f);
        press(DialogInterface.BUTTON_POSITIVE); // "New Stash Card"
        s.tap(spare, f);

        assertTrue(spare.isProtected());
        assertArrayEquals(Arrays.copyOf(primary.storage, f.memoryLength), Arrays.copyOf(spare.storage, f.memoryLength));
        assertTrue(f.memoryLength > 0);
        assertEquals(2, DatabaseHelper.database.rawQuery("SELECT _id FROM device", null).getCount());
    }

    @Test
    public void importSelectedAccountsOntoTheCardAndIntoTheList() throws Exception {
        SimCard card = new SimCard(UID);
        Stash s = new Stash(card);
        s.add("Club", null, "play", "cat", "pw3");
        s.add("Dock", null, "boat", "dan", "pw4");
        File csv = s.file("chrome.csv", "name,url,username,password\nAcme,https://acme.com,ann,pw1\nBank,https://bank.com,bob,pw2\n");
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.import_btn).performClick();
        ListView sources = latest().findViewById(R.id.password_manager_list);
        sources.performItemClick(null, 1, 1); // Google Chrome
        s.pick(Intent.ACTION_OPEN_DOCUMENT, csv);

        ListView rows = SettingsFragment.importDialog.getListView();
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);
        assertEquals("Stash storage: 2%", ((TextView) SettingsFragment.importDialog.findViewById(R.id.storage_val)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        s.tap(card, f);
        assertEquals(Arrays.asList("Club|play|cat|pw3", "Dock|boat|dan|pw4", "Acme|ann|ann|pw1", "Bank|bob|bob|pw2"), s.accounts());

        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_company_list, 0);
        Stash.idle();
        CompanyListFragment list = (CompanyListFragment) s.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(4, list.companyRecycler.getAdapter().getItemCount());
    }

    @Test
    public void advertiseSwitchAsksForBluetoothAndIsSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        Stash s = new Stash(null);
        SettingsFragment f = s.open();
        Switch advertise = f.getView().findViewById(R.id.advertising_switch);
        shadowOf(bluetooth).setEnabled(false); // turned off while the app runs

        advertise.performClick();
        Stash.idle();
        assertTrue(shadowOf(latest()).getMessage().toString().startsWith("Bluetooth is off."));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bluetooth.isEnabled());
        assertEquals(1, shadowOf(MainActivity.advertiser.advertiser).getAdvertisementRequestCount());
        assertTrue(new AppPreferences(s.activity).isSharingEnabled());

        advertise.performClick();
        Stash.idle();
        press(DialogInterface.BUTTON_POSITIVE); // "Stop"
        assertFalse(advertise.isChecked());
        assertFalse(BleController.isAdvertising());
        assertFalse(new AppPreferences(s.activity).isSharingEnabled());
    }

    @Test
    public void advertiseSwitchTurnsBluetoothOnWhenItWasOffAtStart() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        Stash s = new Stash(null);
        Switch advertise = s.open().getView().findViewById(R.id.advertising_switch);

        advertise.performClick();
        Stash.idle();
        press(DialogInterface.BUTTON_POSITIVE); // "Turn On"
        assertTrue(bluetooth.isEnabled());
        assertTrue(new AppPreferences(s.activity).isSharingEnabled());
    }

    @Test
    public void autofillSwitchAndRowOpenTheSystemChoice() {
        Stash s = new Stash(null);
        SettingsFragment f = s.open();
        f.getView().findViewById(R.id.autofill_switch).performClick();
        Intent choice = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, choice.getAction());
        assertEquals("package:" + s.activity.getPackageName(), choice.getDataString());
        f.getView().findViewById(R.id.autofill_txt).performClick();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, shadowOf(s.activity).getNextStartedActivity().getAction());
    }
}
