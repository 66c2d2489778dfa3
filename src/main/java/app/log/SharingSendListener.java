/*
 * On confirm, makes sure the account has a UUID, sends a share message built from the global
 * account state, and records a "send" history entry.
 */
package app.log;

import android.content.DialogInterface;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.data.SharingHistoryDao;
import app.nfc.AppState;
import com.gallevik.stashpass.R;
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
        activity.database = DatabaseHelper.getInstance(activity);
        // A UUID is generated and written only while none is set; if the write throws, the new
        // value still stays in AppState.
        if (AppState.accountUuid == null) {
            try {
                AppState.accountUuid = AppState.generateUuid();
                AccountWriter.updateAccountUuid(activity.database, AppState.accountUuid, AppState.accountId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After the notification text come company name (with no separator), username, password
        // and UUID, one per line.
        String msg = activity.getString(R.string.notification_share) + AppState.companyName + "\n" + AppState.username + "\n" + AppState.password + "\n" + AppState.accountUuid;

        activity.sendMessage(msg);
        try {
            // Runs after sending, so a failed history write does not stop the message.
            SharingHistoryDao.insertSharingHistory(activity.database, recipient, AppState.companyName + "-" + AppState.username, "send");
        } catch (Exception e) {
            e.toString();
        }
    }
}
