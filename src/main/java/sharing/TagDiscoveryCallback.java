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
    public final CardResetFragment activity;

    public TagDiscoveryCallback(CardResetFragment activity) {
        this.activity = activity;
    }

    /**
     * Runs on the NFC reader thread, so any view change must go through runOnUiThread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        CardResetFragment.currentTag = tag;
        activity.connectedTag = tag;

        activity.connectedTag = tag;
        byte[] incomingUid = tag.getId();

        if (activity.tapDialogShowing) {
            MemoryLocationTask.vibrate3(activity.getActivity());
            DeviceCardDao.findCardByTagId(CardResetFragment.cardDatabase, tag);
            // Only proceeds when a stored card code exists and the stored UID matches this tag
            // byte for byte; any other tag shows a read error.
            if (DeviceCardDao.cardCode != null && Arrays.equals(DeviceCardDao.cardUid, incomingUid)) {
                CardResetFragment.cardDatabase = DatabaseHelper.getInstance(activity.getActivity());
                activity.dataLength = AccountWriter.computeNextMemoryLocation(CardResetFragment.cardDatabase, -1);
                // The buffer is sized to the stored card length and filled with random bytes, so
                // the card area is overwritten with noise.
                byte[] randomBuffer = new byte[activity.dataLength];
                new Random().nextBytes(randomBuffer);
                // The session must be prepared with the card code before the task that writes with
                // that same code is built.
                CardSession.bytesToHex(DeviceCardDao.cardCode);
                activity.wipeTask = new MemoryLocationTask(activity.getActivity(), (byte) 'I',
                        activity.connectedTag, 0, activity.dataLength,
                        randomBuffer, DeviceCardDao.cardCode);
                // When the task is not ready, nothing is written and the dialog stays open until
                // the final cancel below.
                if (activity.wipeTask.isReady()) {
                    activity.wipeTask.execute();
                    activity.tapDialog.cancel();
                    MemoryLocationTask.vibrate3(activity.getActivity());
                    int bytesReady = MemoryLocationTask.chunkCount;
                    int blocksReady = activity.dataLength / 64;
                    AppState.currentActivity = activity.getActivity();
                    // The visibility changes touch views, so they are posted to the UI thread
                    // rather than run here.
                    activity.getActivity().runOnUiThread(new UiUpdateRunnable(activity));
                }
            } else {
                CardSession.showUnknownCard(activity.getActivity());
                activity.tapDialog.cancel();
            }
        } else if (activity.resetPending) {
            MemoryLocationTask.vibrate3(activity.getActivity());
            CardSession.authenticate(tag, DeviceCardDao.cardCode);
            MemoryLocationTask.vibrate3(activity.getActivity());
            activity.tapDialog.cancel();
        } else if (activity.tapPending) {
            MemoryLocationTask.vibrate3(activity.getActivity());
            try {
                activity.nfcState = new NfcI2cChannel(tag);
                activity.nfcState.nfc.connect();
                CardSession.authenticate(activity.nfcState, DeviceCardDao.cardCode);
                activity.nfcState.nfc.close();
            } catch (Exception error) {
                error.printStackTrace();
                try {
                    activity.nfcState.nfc.close(); // the tag is released on a failed check too
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            MemoryLocationTask.vibrate3(activity.getActivity());
            activity.tapDialog.cancel();
        } else if (activity.deleteRequested) {
            MemoryLocationTask.vibrate3(activity.getActivity());
        }
        // Always cancels the dialog, even when a branch above already did so or no mode was set.
        activity.tapDialog.cancel();
    }
}
