/*
 * Runs the main screen: a navigation drawer whose selections swap fragments into the content
 * frame, a floating button that opens account creation, and the subscription or store-connection
 * dialogs. onCreate sets up the views, theme colors, the notification channel and BLE advertising,
 * and observes purchase updates so a pending startup dialog closes once purchases arrive. onStart
 * registers the Bluetooth state receiver that onDestroy unregisters. onResume repeats the
 * subscription check, queries purchases and shows or hides the redeem menu item. Several views and
 * the advertiser sit in static fields, shared across instances and overwritten by each onCreate.
 */
package com.gallevik.stashpass.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.BleController;
import bluetooth.BluetoothListener;
import app.log.Logger;
import app.nfc.AppState;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.billing.BillingClientLifecycle;
import com.gallevik.stashpass.billing.SubApp;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import subscription.StartupDialog;

import sharing.CardResetFragment;
import sharing.CompanyListFragment;
import sharing.SettingsFragment;

import prefs.AppPreferences;

import java.util.List;

/**
 * Every drawer selection is routed through selectNavigationItem, which the activity also calls
 * itself to show the default screen.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to false in onCreate; nothing in this class sets it to true.
     */
    public static boolean isForeground = false;

    /**
     * Static so setFabHidden can reach it without an instance; each onCreate replaces it with the
     * new activity's button.
     */
    public static FloatingActionButton fab;
    public static Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public static NavigationView navigationView;

    /**
     * Set in onCreate and never cleared here, so it keeps the most recently created instance.
     */
    public static Activity currentActivity = null;
    public AppPreferences appPrefs;

    /**
     * Created in onCreate; onDestroy uses its inner advertiser and advertiseCallback to stop
     * advertising.
     */
    public static BleController advertiser = null;

    /**
     * The most recent StartupDialog shown, kept so the purchase observer can dismiss it when
     * purchase results arrive.
     */
    public StartupDialog activeDialog;


    public BillingClientLifecycle billingLifecycle;

    /**
     * Hiding does nothing until onCreate has assigned the button.
     */
    public static void setFabHidden(boolean hidden) {
        if (hidden) {
            if (fab != null) {
                fab.hide();
            }
        } else {
            fab.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both static references are set before AppPreferences is built, because its constructor
        // is passed AppState.currentActivity.
        currentActivity = this;
        AppState.currentActivity = this;
        NfcAdapter.getDefaultAdapter(this);

        // to get existing user data
        appPrefs = new AppPreferences(AppState.currentActivity);

        fab = findViewById(R.id.fab);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AppState.bluetoothAdapter = adapter;

        // Must run before the toolbar, button and drawer below read AppState.themeColor and
        // AppState.tintList.
        AppState.applyThemeColors(this);
        toolbar.setBackgroundColor(AppState.themeColor);
        fab.setBackgroundTintList(ColorStateList.valueOf(AppState.themeColor));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restore is checked before reset here; account creation opens only when neither
                // process is incomplete.
                if (appPrefs.isRestoreIncomplete()) {
                    showRestoreIncompleteDialog();
                } else if (AppPreferences.isResetIncomplete()) {
                    showResetIncompleteDialog();
                } else {
                    Intent intent = new Intent(MainActivity.this, AccountAddActivity.class);
                    startActivity(intent);
                }
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // set background color and icon color of the drawer.
        navigationView.getHeaderView(0).setBackgroundColor(AppState.themeColor);

        navigationView.setItemTextColor(AppState.tintList);
        navigationView.setItemIconTintList(AppState.tintList);

        // open the company list fragment by default
        selectNavigationItem(R.id.nav_company_list);


        // Notification channels exist only from API 26, so older versions skip this; creating a
        // channel with an ID that already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_ID), name, importance);
            notificationChannel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        isForeground = false;


        Intent intent = getIntent();
        intent.getStringExtra("initialize");
        intent.getStringExtra("activity");
        // Any exception while building or starting the advertiser is swallowed, so the rest of
        // onCreate still runs; advertising starts only when sharing is enabled and not already
        // active.
        try {
        advertiser = new BleController(MainActivity.this);
        if (appPrefs.isSharingEnabled() && !BleController.isAdvertising()) {
            appPrefs.isSharingEnabled();
            advertiser.startAdvertising();
        } else {
            appPrefs.isSharingEnabled();
        }
        } catch (Exception e) {
            e.toString();
        }

        // The application object must be a SubApp, otherwise this cast throws.
        billingLifecycle = ((SubApp) getApplication()).getBillingLifecycle();


        // Bound to this activity's lifecycle, so no callbacks arrive after it is destroyed; any
        // non-null list, even an empty one, dismisses the active startup dialog.
        billingLifecycle.purchaseUpdates.observe(this, new Observer() {
            @Override
            public void onChanged(Object t) {
                List list = (List) t;

                if (list != null) {
                    if (activeDialog != null) {
                        activeDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Without a subscription, shows the subscription popup or, when the store is not connected, a notice dialog.
     */
    public final void showStoreConnectionDialog() {
        // Subscribed users never see a dialog. Example: an existing user who has not yet
        // acknowledged gets either the StartupDialog or the notice, then returns; a trial user
        // gets nothing.
        if (!appPrefs.isSubscribed()) {
            // Existing users who have not yet acknowledged the notice.
            if (appPrefs.isExistingUser() && !AppPreferences.preferences.getBoolean("existingUserUnderstands", false)) {
                // While the SKU query flag is set the StartupDialog is shown; otherwise a
                // non-cancelable notice is built instead.
                if (BillingClientLifecycle.skuQueryRunning) {
                    StartupDialog startupDialog = new StartupDialog(this);
                    activeDialog = startupDialog;
                    startupDialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.noStoreConnection_title).setMessage(R.string.noStoreConnectionExisting_desc).setPositiveButton(R.string.understand_btn_txt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This flag is the one the condition above reads, so after tapping the
                            // button an existing user skips this branch on later resumes; commit
                            // writes it synchronously.
                            appPrefs.editor.putBoolean("existingUserUnderstands", true);
                            appPrefs.editor.commit();
                            dialog.cancel();
                        }
                    }).setCancelable(false);
                    builder.create();
                    builder.show();
                }
                // Returning here keeps existing users from falling through to the
                // expired-subscription prompt.
                return;
            }

            // Trial users and existing users who have acknowledged the notice get no prompt.
            if (appPrefs.isTrialActive() || appPrefs.isExistingUser()) {
                return;
            }

            if (BillingClientLifecycle.skuQueryRunning) {
                StartupDialog startupDialog = new StartupDialog(this);
                activeDialog = startupDialog;
                // The StartupDialog's description is replaced with the expired text before it is
                // shown.
                startupDialog.descriptionView.setText(R.string.sub_popup_desc_expired);
                startupDialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.noStoreConnection_title).setMessage(R.string.noStoreConnectionExpired_desc);
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onStart.
        unregisterReceiver(bluetoothStateReceiver);
        try {
            // Wrapped because unregistering a receiver that is not registered throws; the failure
            // is only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(CompanyListFragment.actionReceiver);
        } catch (Exception ex) {
            Logger.logError("onStop: Exception:", ex);
        }
        // Advertising is stopped only when background sharing is off and the advertiser, GATT
        // server and advertising flag show it is running.
        if (!appPrefs.isBackgroundSharingEnabled() && advertiser != null && BleController.gattServer != null && BleController.advertising) {
            advertiser.advertiser.stopAdvertising(advertiser.advertiseCallback);
        }

        // The superclass call comes after the cleanup that still uses this activity.
        super.onDestroy();
    }

    /**
     * Reacts to adapter state changes while registered between onStart and onDestroy; only the
     * turning-off and on states do work.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth OFF
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Bluetooth is disconnecting
                        try {
                            // Stops the company list from receiving local broadcasts while
                            // Bluetooth shuts down; errors, such as not being registered, are
                            // logged.
                            LocalBroadcastManager.getInstance(CompanyListFragment.currentActivity).unregisterReceiver(CompanyListFragment.actionReceiver);
                        } catch (Exception ex) {
                            Logger.logError("onStop: Exception:", ex);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth ON: restart from the splash screen
                        CompanyListFragment.initBluetooth();
                        Intent i = new Intent();
                        i.setClass(MainActivity.this, SplashActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finishAffinity();

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // Bluetooth is connecting
                        break;
                }
            }
        }
    };

    @Override
    public synchronized void onResume() {
        super.onResume();

        BluetoothListener listener = AppState.listener;
        // The shared listener, when set, is refreshed so its state matches the current Bluetooth
        // status.
        if (listener != null) listener.refresh();

        AppState.statusText.equalsIgnoreCase("CompanyListFragment");
        showStoreConnectionDialog();

        if (billingLifecycle != null) {
            // Results arrive through purchaseUpdates, whose observer dismisses any startup dialog
            // opened just above.
            billingLifecycle.queryPurchases();
        }

        // The redeemed flag is cleared only when the user taps the button, so the popup returns on
        // every resume until then.
        if (AppPreferences.preferences.getBoolean("IsRedeemed", false)) {
            // Show popup congratulations
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Congratulations!").setMessage("You have successfully redeemed your All-Access code and can continue to enjoy Lockbox for free from this Google Play Store account.").setPositiveButton("Thank you!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    appPrefs.setRedeemed(false);
                    dialog.cancel();
                }
            }).setCancelable(false);
            builder.create();
            builder.show();
        }

        // Same condition as the redeem branch in selectNavigationItem, so the item shows only when
        // that branch would act.
        if (appPrefs.isExistingUser() && !appPrefs.isSubscribed()) {
            navigationView.getMenu().findItem(R.id.nav_redeem).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_redeem).setVisible(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister call in onDestroy.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectNavigationItem(item.getItemId());
        // Returning true shows the item as selected.
        return true;
    }

    /**
     * Switches the content fragment for the selected navigation item and closes the drawer.
     */
    public final void selectNavigationItem(int itemId) {
        // A null fragment at the end means no replacement is committed after the switch.
        Fragment fragment;
        switch (itemId) {
            case R.id.nav_company_list:
                // Reset is checked before restore; the dialog is shown but the list fragment still
                // replaces the content, so both appear together.
                if (AppPreferences.isResetIncomplete()) {
                    showResetIncompleteDialog();
                    fragment = new CompanyListFragment(this);
                } else if (appPrefs.isRestoreIncomplete()) {
                    showRestoreIncompleteDialog();
                    fragment = new CompanyListFragment(this);
                } else {
                    fragment = new CompanyListFragment(this);
                }
                break;
            // Settings always receive the initialize argument ExistingCard and are committed
            // inside each branch; fragment is then set to null so the shared commit below does not
            // repeat it.
            case R.id.nav_setting:
                if (AppPreferences.isResetIncomplete()) {
                    showResetIncompleteDialog();
                    Bundle args = new Bundle();
                    args.putString("initialize", "ExistingCard");
                    fragment = new SettingsFragment();
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                    fragment = null;
                } else if (appPrefs.isRestoreIncomplete()) {
                    showRestoreIncompleteDialog();
                    Bundle args = new Bundle();
                    args.putString("initialize", "ExistingCard");
                    fragment = new SettingsFragment();
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                    fragment = null;
                } else {
                    Bundle args = new Bundle();
                    args.putString("initialize", "ExistingCard");
                    fragment = new SettingsFragment();
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                    fragment = null;
                }
                break;
            case R.id.nav_about:
                if (AppPreferences.isResetIncomplete()) {
                    showResetIncompleteDialog();
                    fragment = new CardResetFragment();
                } else if (appPrefs.isRestoreIncomplete()) {
                    showRestoreIncompleteDialog();
                    fragment = new CardResetFragment();
                } else {
                    fragment = new CardResetFragment();
                }
                break;

            // Shows the same dialogs as the existing-user branch of showStoreConnectionDialog but
            // does not record the acknowledgment, and swaps no fragment.
            case R.id.nav_redeem:

                if (appPrefs.isExistingUser() && !appPrefs.isSubscribed()) {
                    if (BillingClientLifecycle.skuQueryRunning) {
                        StartupDialog startupDialog = new StartupDialog(this);
                        activeDialog = startupDialog;
                        startupDialog.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.noStoreConnection_title).setMessage(R.string.noStoreConnectionExisting_desc).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                }

                fragment = null;
                break;
            case R.id.nav_shop:
                // Opens the shop page in an external viewer through ACTION_VIEW; the content frame
                // is left as it is.
                fragment = null;
                Uri uri = Uri.parse("https://lockbox.example/products/lockbox");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            default:
                fragment = null;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }
        // Runs for every item, including those that replace no fragment.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Close the navigation drawer if it is open
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public final void showResetIncompleteDialog() {
        // Used only to close the drawer before the dialog appears.
        onBackPressed();
        String errMessage = getString(R.string.master_reset_incomplete_process_alert);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);
        builder.setMessage(errMessage)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Try again opens the card reset screen so the reset can be repeated.
                        Fragment fragment = new CardResetFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        fragmentTransaction.commit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    public final void showRestoreIncompleteDialog() {
        onBackPressed();
        String errMessage = getString(R.string.restore_card_incomplete_process_alert);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme_ReqTap);
        builder.setMessage(errMessage)
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Try again opens settings with the same ExistingCard argument as the
                        // settings menu item.
                        Bundle args = new Bundle();
                        args.putString("initialize", "ExistingCard");
                        Fragment fragment = new SettingsFragment();
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, fragment);
                        fragmentTransaction.commit();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // Stays 0 when the intent has no extras, and getInt also returns 0 when the key is
        // missing, so only an explicit 4 sets manual send mode.
        int notificationID = 0;
        if (bundle != null) {
            notificationID = bundle.getInt("NOTIFICATION_ID_REQUEST");
        }
        if (notificationID == 4) {
            CompanyListFragment.manualSendMode = true;
        }
    }

}
