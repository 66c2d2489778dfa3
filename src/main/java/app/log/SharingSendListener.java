package app.log;

import android.content.DialogInterface;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.SharingHistoryDao;
import app.nfc.AppState;
import app.sharing.SharingState;
import com.gallevik.stashpass.activity.SharingEditActivity;

public class SharingSendListener implements DialogInterface.OnClickListener {

    public final SharingEditActivity activity;
    public final String recipient;

    public SharingSendListener(SharingEditActivity activity, String recipient) {
        this.activity = activity;
        this.recipient = recipient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.database = DatabaseHelper.openDatabase(activity);
        if (SharingState.sessionId == null) {
            try {
                SharingState.sessionId = AppState.generateUuid();
                AccountWriter.saveCardKey(activity.database, SharingState.sessionId, SharingState.sessionKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String msg = SharingState.deviceName + "\n" + SharingState.deviceAddress + "\n" + SharingState.pairingCode + "\n" + SharingState.sessionId;

        activity.sendMessage(msg);
        try {
            SharingHistoryDao.insertSharingHistory(activity.database, recipient, SharingState.deviceName + "-" + SharingState.deviceAddress, "send");
        } catch (Exception e) {
            e.toString();
        }
    }
}
