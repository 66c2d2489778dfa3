/*
 * Handles NFC tags seen by CardResetFragment. Each tag is stored on the fragment, then one branch
 * runs, chosen by the fragment's flags in this order: tapDialogShowing, resetPending, tapPending,
 * deleteRequested. In the first branch, a card with a stored code and a matching stored UID gets a
 * MemoryLocationTask that writes random bytes from offset 0 up to the length from
 * AccountWriter.computeNextMemoryLocation; any other card is reported as unknown. The other
 * branches authenticate with the stored card code or only vibrate, and the tap dialog is cancelled
 * on every path.
 */
package sharing;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.Arrays;
import java.util.Random;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.DeviceCardDao;
import app.nfc.AppState;
import app.nfc.CardSession;
import app.nfc.MemoryLocationTask;
import app.nfc.NfcI2cChannel;

public class TagDiscoveryCallback implements NfcAdapter.ReaderCallback {
    public final CardResetFragment fragment;

    public TagDiscoveryCallback(CardResetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        CardResetFragment.currentTag = tag;
        fragment.connectedTag = tag;

        fragment.connectedTag = tag;
        byte[] incomingUid = tag.getId();

        if (fragment.tapDialogShowing) {
            MemoryLocationTask.vibrate3(fragment.getActivity());
            DeviceCardDao.findCardByTagId(CardResetFragment.cardDatabase, tag);
            // Arrays.equals compares the UIDs byte by byte; the card is written only when both the
            // code lookup and this match succeed.
            if (DeviceCardDao.cardCode != null && Arrays.equals(DeviceCardDao.cardUid, incomingUid)) {
                CardResetFragment.cardDatabase = DatabaseHelper.getInstance(fragment.getActivity());
                fragment.dataLength = AccountWriter.computeNextMemoryLocation(CardResetFragment.cardDatabase, -1);
                byte[] randomBuffer = new byte[fragment.dataLength];
                new Random().nextBytes(randomBuffer);
                CardSession.bytesToHex(DeviceCardDao.cardCode);
                fragment.wipeTask = new MemoryLocationTask(fragment.getActivity(), (byte) 'I',
                        fragment.connectedTag, 0, fragment.dataLength,
                        randomBuffer, DeviceCardDao.cardCode);
                // The task runs and the progress view appears only when isReady is true; otherwise
                // only the final dialog cancel follows.
                if (fragment.wipeTask.isReady()) {
                    fragment.wipeTask.execute();
                    fragment.tapDialog.cancel();
                    MemoryLocationTask.vibrate3(fragment.getActivity());
                    AppState.currentActivity = fragment.getActivity();
                    // UiUpdateRunnable touches views, so it is posted to the UI thread rather than
                    // run from this callback.
                    fragment.getActivity().runOnUiThread(new UiUpdateRunnable(fragment));
                }
            } else {
                CardSession.showUnknownCard(fragment.getActivity());
                fragment.tapDialog.cancel();
            }
        } else if (fragment.resetPending) {
            MemoryLocationTask.vibrate3(fragment.getActivity());
            CardSession.authenticate(tag, DeviceCardDao.cardCode);
            MemoryLocationTask.vibrate3(fragment.getActivity());
            fragment.tapDialog.cancel();
        } else if (fragment.tapPending) {
            MemoryLocationTask.vibrate3(fragment.getActivity());
            try {
                // The channel is kept on the fragment, so the catch block below can still close
                // its connection.
                fragment.nfcState = new NfcI2cChannel(tag);
                fragment.nfcState.nfc.connect();
                CardSession.authenticate(fragment.nfcState, DeviceCardDao.cardCode);
                fragment.nfcState.nfc.close();
            } catch (Exception error) {
                error.printStackTrace();
                try {
                    fragment.nfcState.nfc.close(); // the tag is released on a failed check too
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            MemoryLocationTask.vibrate3(fragment.getActivity());
            fragment.tapDialog.cancel();
        } else if (fragment.deleteRequested) {
            MemoryLocationTask.vibrate3(fragment.getActivity());
        }
        fragment.tapDialog.cancel();
    }
}
