/*
 * Shows the app version and runs the card reset: a confirmation dialog leads either to an
 * immediate local wipe or to a tap-card dialog, and NFC reader mode stays enabled while the
 * fragment is resumed. Results of card work come back as local broadcasts to TaskReceiver, which
 * is registered only between onStart and onStop. On a successful MemoryLocationTask result the
 * receiver looks the current tag up in the database, authenticates with the stored or default key
 * and wipes local data; failures keep the reset pending and reopen the tap dialog. onPause turns a
 * pending sign-in, password update or received data into a redirect or an incomplete-process
 * alert.
 */
package sharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import app.ble.BleConstants;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.SplashActivity;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcDialogHelper;
import app.nfc.NfcI2cChannel;
import prefs.AppPreferences;

import java.io.IOException;

/**
 * About screen. Shows the app version and lets the user delete all stash data
 * and reformat the Stash Card.
 **/
public class CardResetFragment extends androidx.fragment.app.Fragment {

    public static final String logTag = CardResetFragment.class.getSimpleName();
    /**
     * Static so DeleteConfirmListener and TaskReceiver work on the same helper; it is set again in
     * onViewCreated and on each successful broadcast.
     */
    public static DatabaseHelper cardDatabase;
    public NfcI2cChannel nfcState;
    /**
     * Built in onViewCreated and used by onStart to register taskReceiver.
     */
    public IntentFilter intentFilter;

    // default card key (placeholder value)
    public static final byte[] defaultKey = new byte[]{0, 0, 0, 0};
    /**
     * Overwritten by each showTapCardDialog call, so it always refers to the most recent tap
     * dialog.
     */
    public Dialog tapDialog;
    public TaskReceiver taskReceiver;
    /**
     * Null on devices without NFC, in which case onResume enables no reader mode.
     */
    public NfcAdapter nfcAdapter;
    public AppPreferences stashPrefs;

    /**
     * Set by DeleteConfirmListener from the next free memory location just before a local wipe.
     */
    public int dataLength;

    // currently attached NFC tag
    public static Tag currentTag;

    // tag of the card that was found in the database during the last reset
    public Tag connectedTag;

    /**
     * Used by TaskReceiver only to turn a NAK error code into a message for a toast.
     */
    public MemoryLocationTask wipeTask;



    /**
     * barLayer and textLayer are shown alternately; each path that finishes or abandons work makes
     * barLayer GONE and textLayer VISIBLE again.
     */
    public LinearLayout barLayer;
    public LinearLayout textLayer;
    /**
     * Request byte from the latest MemoryLocationTask.Main broadcast; it picks what happens after
     * a successful result.
     */
    public byte lastRequest;

    /**
     * Cancelling the tap dialog clears all four; onViewCreated clears all but tapDialogShowing,
     * and DeleteConfirmListener sets deleteRequested.
     */
    public boolean tapDialogShowing, resetPending, tapPending, deleteRequested;

    /**
     * The checks run after super.onPause. A pending sign-in or password update with no master set
     * and the card not ready replaces the content with CompanyListFragment carrying a notification
     * message; if the card is ready an incomplete-restore alert shows, and if a master is set an
     * incomplete master-reset alert shows. Only the sign-in branch cancels notifications before
     * its alert.
     */
    @Override
    public void onPause()
    {
        boolean fromService = CompanyListFragment.signInPending;
        super.onPause();

        if(CompanyListFragment.signInPending)
        {
            if (!AppPreferences.isMasterSet()) {

                if(!stashPrefs.isStashReady()) {

                    // Unchecks the fourth navigation item before the content is swapped to the
                    // account list.
                    MainActivity.navigationView.getMenu().getItem(3).setChecked(false);
                    CompanyListFragment editFragment = new CompanyListFragment();
                    Bundle bundle = new Bundle();
                    // The "message" argument tells CompanyListFragment which pending action caused
                    // the redirect; the update branch below passes a different value.
                    bundle.putString("message", "signInNotification");
                    editFragment.setArguments(bundle);
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, editFragment);
                    fragmentTransaction.commit();


                }
                else
                {
                    CardResetFragment.this.cancelNotifications();
                    CardResetFragment.this.showRestoreIncompleteAlert();
                }
            }
            else
            {
                CardResetFragment.this.cancelNotifications();
                CardResetFragment.this.showMasterResetIncompleteAlert();
            }
        }

        else if(CompanyListFragment.updatePending)
        {
            if (!AppPreferences.isMasterSet()) {

                if(!stashPrefs.isStashReady()) {

                    MainActivity.navigationView.getMenu().getItem(3).setChecked(false);
                    CompanyListFragment editFragment = new CompanyListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "updatePasswordNotification");
                    editFragment.setArguments(bundle);
                    androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, editFragment);
                    fragmentTransaction.commit();


                }
                else
                {
                    CardResetFragment.this.showRestoreIncompleteAlert();
                }
            }
            else
            {
                CardResetFragment.this.showMasterResetIncompleteAlert();
            }
        }



        String s = CompanyListFragment.receivedData ;
        // The null check comes first; data starting with @n.e.w is consumed by setting it to an
        // empty string, so a later onPause does not show the alert again. When the card is not
        // ready and no master is set the data is left untouched.
        if  ( (s != null) && (s.startsWith("@n.e.w")) )
        {
            if(stashPrefs.isStashReady())
            {
                CompanyListFragment.receivedData = "";
                cancelNotifications();
                CardResetFragment.this.showRestoreIncompleteAlert();

            }
            else if(AppPreferences.isMasterSet())
            {
                CompanyListFragment.receivedData = "";
                cancelNotifications();
                CardResetFragment.this.showMasterResetIncompleteAlert();
            }
        }


    }

    @Override
    public void onResume()
    {
        super.onResume();

        MainActivity.setFabHidden(true);
        // Reader mode sends NFC-A taps to TagDiscoveryCallback without an NDEF check or platform
        // sound; with no adapter this is skipped and no tag callback arrives.
        if (nfcAdapter != null)
        {
            // Enable ReaderMode for NFC-A cards
            nfcAdapter.enableReaderMode(getActivity(),
                    new TagDiscoveryCallback(CardResetFragment.this),
                    NfcAdapter.FLAG_READER_NFC_A
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                            | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null);
        }

    }

    @Override
    public void onStart()
    {
        // The receiver is registered here and unregistered in onStop, so broadcasts only arrive between
        // these two calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(taskReceiver, intentFilter);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(taskReceiver);
        super.onStop();
    }

    /**
     * Must run before onStart, since the intent filter and receiver that onStart registers are
     * created here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        getActivity().setTitle(R.string.fragment_about_title);
        // The shared current activity is what DeleteConfirmListener and the NFC check read later.
        AppState.currentActivity = getActivity();
        cardDatabase = DatabaseHelper.getInstance(getActivity());
        nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        stashPrefs = new AppPreferences(getActivity());
        resetPending = false;
        deleteRequested = false;
        tapPending =false;

        intentFilter = new IntentFilter("MemoryLocationTask.AddAccount");
        intentFilter = new IntentFilter("RVAdapter.GetData");
        intentFilter.addAction("RVAdapter.DeleteCompany");
        intentFilter.addAction("DeviceDataTask.Main");
        intentFilter.addAction(BleConstants.BLE_READY);
        intentFilter.addAction("MemoryLocationTask.Main");
        // TaskReceiver handles MemoryLocationTask.Main on its own path; every other registered
        // action goes to its else branch and reopens the tap dialog.
        taskReceiver = new TaskReceiver();

        TextView version_txt = getView().findViewById(R.id.version_txt);


        textLayer = getView().findViewById(R.id.text_layer);
        AppState.percentLabel = getView().findViewById(R.id.status_text);
        barLayer = getView().findViewById(R.id.bar_layer_about);
        // The progress row stays hidden until DeleteConfirmListener starts a reset.
        barLayer.setVisibility(View.INVISIBLE);
        // The bar and label are stored on shared static fields so ProgressUpdater and TaskReceiver
        // can update this screen.
        AppState.progressBar = getView().findViewById(R.id.delete_progress_bar_about);

        TextView delete_stash = getView().findViewById(R.id.delete_stashcard_btn);
        delete_stash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // NFC is checked only when resets are not allowed, because only that path goes on
                // to ask for a card tap; a failed check returns before the confirmation dialog.
                if(!stashPrefs.isResetAllowed())
                {
                    if (!new NfcDialogHelper().checkNfc(AppState.currentActivity, nfcAdapter))
                    {
                        return;
                    }
                }

                CardResetFragment.showDeleteConfirmation(CardResetFragment.this, false);

            }

        });
        try {
            version_txt.setText("Version: 3.6");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Static so DeleteConfirmListener can reopen it with showError true after a wrong entry; a new
     * dialog and view are built on every call, so the text field starts empty.
     */
    public static void showDeleteConfirmation(CardResetFragment fragment, Boolean showError)
    {

        // Hides the progress row in case an earlier reset left it showing.
        fragment.barLayer.setVisibility(View.GONE);
        fragment.textLayer.setVisibility(View.VISIBLE);

        // build dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getContext(),
                R.style.AlertDialogTheme);
        LayoutInflater inflater = fragment.getLayoutInflater();
        View dialoguiView = inflater.inflate(R.layout.about_deletecard_confirmation, null);

        alert.setTitle(R.string.delete_stash_card_tap);
        alert.setMessage(R.string.delete_card_msg_txt);
        final EditText edittext = (EditText) dialoguiView.findViewById(R.id.edt_comment);
        final TextView errorTxt = (TextView) dialoguiView.findViewById(R.id.alert_error_txt);
        if (showError)
        {
            errorTxt.setVisibility(View.VISIBLE);
        }
        else
        {
            errorTxt.setVisibility(View.GONE);
        }

        // The positive button only dismisses; "Yes, Reset Now" sits in the negative slot and hands
        // the typed text to DeleteConfirmListener.
        alert.setPositiveButton(R.string.delete_card_delete_yes_txt, new DismissDialogListener(fragment));
        alert.setNegativeButton("Yes, Reset Now", new DeleteConfirmListener(fragment, dialoguiView, edittext));
        alert.setView(dialoguiView);
        alert.show();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, viewGroup, false);
    }


    /**
     * Cancels notification ids 1, 2 and 3 on CompanyListFragment's shared manager; these ids must
     * match those used when the notifications are posted.
     */
    public void cancelNotifications()
    {
        CompanyListFragment.notificationManager.cancel(1);
        CompanyListFragment.notificationManager.cancel(3);
        CompanyListFragment.notificationManager.cancel(2);
    }
    /**
     * "Try again" replaces the activity's whole content view with a new SettingsFragment through
     * the parent fragment manager; Cancel only closes the alert.
     */
    public final void showRestoreIncompleteAlert()
    {

        String msg = getString(R.string.restore_card_incomplete_process_alert);
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme_ReqTap);
        // set dialog message
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton("Try again", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {

                SettingsFragment editFragment = new SettingsFragment();
                androidx.fragment.app.FragmentManager fragmentManager = CardResetFragment.this.getParentFragmentManager();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(android.R.id.content, editFragment);
                fragmentTransaction.commit();

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        // show alert
        alertDialogBuilder.create().show();
    }
    /**
     * Built like the restore alert but with the master-reset message; AlertDialog closes itself
     * after either button's listener runs.
     */
    public final void showMasterResetIncompleteAlert()
    {

        String msg = getString(R.string.master_reset_incomplete_process_alert);
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme_ReqTap);
        // set dialog message
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton("Try again", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {



            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        // show alert
        alertDialogBuilder.create().show();
    }
    /**
     * Ends a reset by starting SplashActivity in a new, cleared task and finishing this activity,
     * so no screen from before the wipe remains on the back stack.
     */
    public final void showMasterResetSuccess()
    {


        Toast toast = Toast.makeText(getActivity()
                , "Master Reset Successfully!", Toast.LENGTH_LONG);
        toast.setGravity( Gravity.CENTER , 0, 0 );

        toast.show();

        // Needs the fragment's view to still exist, since its context starts the activity.
        Intent intent2 = new Intent(getView().getContext(), SplashActivity.class);

        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        getView().getContext().startActivity(intent2);
        getActivity().finish();


    }
    /**
     * Each call builds a fresh dialog; cancelling it by button or back clears the pending flags,
     * while the bar and text rows are reset before it shows.
     */
    public final void showTapCardDialog()
    {

        barLayer.setVisibility(View.GONE);
        textLayer.setVisibility(View.VISIBLE);
        tapDialog = new Dialog(getActivity());
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme_ReqTap);
        dialog.setTitle(R.string.delete_stash_card_tap);
        dialog.setMessage(R.string.tapCard_del_title);

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        tapDialog = dialog.create();
        //if the user cancels, then cancel the transfer
        tapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                tapDialogShowing = false;
                resetPending = false;
                tapPending = false;
                CardResetFragment.this.deleteRequested = false;
                CardResetFragment.this.tapDialog.cancel();
            }
        });
        tapDialogShowing = true;
        tapDialog.show();
    }

    /**
     * TaskReceiver Broadcast Receiver extends BroadcastReceiver listens
     * for broadcast messages from different activities, threads and
     * tasks.
     */
    public class TaskReceiver extends BroadcastReceiver
    {
        /**
         * Two paths: MemoryLocationTask.Main reports a card operation, and its Success extra
         * chooses between the wipe logic and the incomplete path; every other action shows a NAK
         * error if one is present and reopens the tap dialog.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if(intent.getAction().equals("MemoryLocationTask.Main"))
            {
                // A missing request extra defaults to 0x30, which matches neither case of the
                // final switch below, so a success then ends without a follow-up screen.
                lastRequest = intent.getByteExtra("MemoryLocationTask.Request",(byte)0x30);
                if (intent.getBooleanExtra("MemoryLocationTask.Success",false))
                {
                    //on global NFC connection
                    Tag tag = currentTag;

                    // The shared static helper is fetched again before the lookup, since
                    // wipeDatabase closes it.
                    DatabaseHelper db = cardDatabase = DatabaseHelper.getInstance(getActivity());
                    //let's see if this card is already in
                    // out database?

                    if (DeviceCardDao.findCardByTagId(db, tag))
                    {
                        // this is my existing card
                        connectedTag = tag;

                        CardSession.bytesToHex(DeviceCardDao.cardCode);

                        // The stored code is used only when it is exactly 4 bytes; otherwise the
                        // card row is deleted and local data wiped without authenticating.
                        if (DeviceCardDao.cardCode != null && DeviceCardDao.cardCode.length == 4)
                        {
                            // authenticate to see if the stored key matches
                            int result = CardSession.authenticate(tag, DeviceCardDao.cardCode);
                            // Result 0 deletes the card row and then wipes, or only warns if the
                            // row delete fails. Result 1 wipes without deleting the row. Any other
                            // value reopens the tap dialog, keeps the reset pending, zeroes the
                            // bar and returns before the shared tail below.
                            switch (result)
                            {
                                case 0:

                                    // we're good on key matching

                                    if (!DeviceCardDao.deleteCardByUid(
                                            cardDatabase, DeviceCardDao.cardUid))
                                    {

                                        Toast.makeText(getActivity(), "Card is reformatted, but error removing " +
                                                        "from database!", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    else
                                    {

                                        try
                                        {
                                            // Exceptions from the wipe are swallowed so the tail
                                            // below still runs and clears the pending flag.
                                            wipeDatabase();
                                        }
                                        catch (Exception ex)
                                        {
                                            // ignored
                                        }
                                    }
                                    break;
                                case 1:
                                    try
                                    {
                                        wipeDatabase();
                                    }
                                    catch (Exception ex)
                                    {
                                        // ignored
                                    }
                                    break;
                                default:
                                    showTapCardDialog();
                                    stashPrefs.setResetPending(true);

                                    AppState.progressBar.setProgress(0);
                                    if(AppPreferences.isMasterSet())
                                    {
                                        CardResetFragment.this.showResetIncomplete();
                                    }
                                    Toast.makeText(getActivity(), "Error!  Please try again!", Toast.LENGTH_LONG).show();
                                    return;
                            }
                        }
                        else
                        {
                            // delete the card
                            DeviceCardDao.deleteCardByUid(
                                    cardDatabase, DeviceCardDao.cardUid);

                            try
                            {
                                wipeDatabase();
                            }
                            catch (Exception ex)
                            {
                                // ignored
                            }
                        }
                    }
                    else
                    {
                        // after when searching the card in database
                        // couldnt find it, then try to authenticate

                        int result = CardSession.authenticate(tag, defaultKey);

                        // With the default key, 0 changes nothing, 1 wipes local data and asks the
                        // user to initiate the card, and any other value only shows an error; all
                        // three continue to the shared tail.
                        switch (result)
                        {
                            case 0:
                                // we're good on key matching
                                break;
                            case 1:

                                try
                                {
                                    wipeDatabase();
                                }
                                catch (Exception ex)
                                {
                                    ex.toString();
                                }

                                Toast.makeText(getActivity(), "Card is not protected yet! " +
                                        "Please initiate card!", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getActivity(), "Error!  Please try again!", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }

                    MemoryLocationTask.vibrate3(getActivity());

                    AppState.progressBar.getMax();


                    // Reached after every success branch, even when an error toast was shown
                    // above, so the pending flag is cleared; a failed check of the stored card code
                    // returns before this and leaves the reset pending.
                    stashPrefs.setResetPending(false);
                    barLayer.setVisibility(View.GONE);
                    textLayer.setVisibility(View.VISIBLE);
                    byte lastRequest = CardResetFragment.this.lastRequest;

                    // Request 0x4F stops here, 0x49 finishes with the success screen, and any
                    // other value does nothing more.
                    switch (lastRequest)
                    {
                        case (byte) 0x4F:
                            break;
                        case (byte) 0x49:

                            // At progress 0 success shows at once; any other value starts a
                            // one-second timer that waits for the card to leave the field.
                            if(AppState.progressBar.getProgress()==0)
                            {
                                CardResetFragment.this.showMasterResetSuccess();
                            }
                            else
                            {
                                CountDownTimer c = new CountDownTimer(1000, 1000) {

                                    @Override
                                    public void onTick(long millisUntilFinished)
                                    {
                                        long timeRemaning = millisUntilFinished / 1000;
                                    }

                                    @Override
                                    public void onFinish() {
                                        // currentTag is static and read when the timer fires, so a
                                        // tag removed in the meantime shows success immediately.
                                        Tag tag = currentTag;
                                        if (tag == null)
                                        {
                                            CardResetFragment.this.showMasterResetSuccess();
                                        }
                                        else
                                        {

                                            try
                                            {
                                                NfcA nfcA = NfcA.get(tag);
                                                // While the tag still reports connected, the timer
                                                // starts again and looks once more a second later;
                                                // showMasterResetSuccess runs once it is gone.
                                                nfcA.connect();
                                                // wait until the card is taken away
                                                if (nfcA.isConnected())
                                                {
                                                    nfcA.close();
                                                    start();
                                                    return;
                                                }
                                                nfcA.close();
                                                CardResetFragment.this.showMasterResetSuccess();
                                            }
                                            catch (IOException e)
                                            {
                                                // An IOException from connecting is taken as the
                                                // card being gone, so success still shows.
                                                e.printStackTrace();
                                                e.toString();
                                                CardResetFragment.this.showMasterResetSuccess();
                                            }
                                        }
                                    }
                                };

                                c.start();
                            }


                            break;
                        default:
                    }

                }
                else {
                    // Failure path: the reset stays pending, and showResetIncomplete sets the flag
                    // again and reopens the tap dialog.
                    String action = intent.getAction();
                    action.toString();
                    MemoryLocationTask.vibrate3(getActivity());
                    stashPrefs.setResetPending(true);

                    showResetIncomplete();

                }

            }
            else
            {
                // Reached for any registered action other than MemoryLocationTask.Main.
                barLayer.setVisibility(View.GONE);
                textLayer.setVisibility(View.VISIBLE);
                byte lastRequest = CardResetFragment.this.lastRequest;
                ///if we got a NAK, display the error to the user
                if (intent.getBooleanExtra("MemoryLocationTask.NAK",false))
                {
                    byte errorCode = intent
                            .getByteExtra("MemoryLocationTask.Error", (byte) 0);
                    // Codes of 0 or below get no toast; the byte is signed, so for example (byte)
                    // 0x90 reads as -112 and is skipped too.
                    if (errorCode > 0)
                    {
                                    Toast.makeText(getActivity(),
                                                wipeTask.errorMessage(errorCode),Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    barLayer.setVisibility(View.GONE);
                    textLayer.setVisibility(View.VISIBLE);


                }
                // The tap dialog reopens for every non-Main action, whether or not it carried a
                // NAK.
                showTapCardDialog();
            }

        }
    }
    /**
     * Persists the pending flag, reopens the tap dialog and shows a centred toast; TaskReceiver
     * calls it after a failed operation and after a failed check of the stored key when a master
     * is set.
     */
    public final void showResetIncomplete()
    {

        stashPrefs.setResetPending(true);

        showTapCardDialog();

        Toast toast = Toast.makeText(getActivity()
                , getString(R.string.master_reset_incomplete_process), Toast.LENGTH_SHORT);
        toast.setGravity( Gravity.CENTER , 0, 0 );

        toast.show();

    }

    /**
     * Closes the shared helper before deleting the accountManager database, then clears the
     * pending and master flags and all preferences; each caller in TaskReceiver catches any
     * exception it throws.
     */
    public final void wipeDatabase()
    {

        cardDatabase.close();
        this.getActivity().deleteDatabase("accountManager");
        stashPrefs.setResetPending(false);
        stashPrefs.setMasterFlag(false);
        stashPrefs.clearAll();


    }

}
