package sharing;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.activity.ActivityContext;
import app.ble.BleController;
import app.ble.ConnectClickListener;
import app.ble.NoOpClickListener;
import app.data.AccountWriter;
import app.nfc.AppState;
import app.session.SessionState;
import app.util.DebugLog;

import java.util.Objects;

/**
 * Handles the user picking a receiving device from the BLE scan results
 * and asks for confirmation before sharing the login credentials.
 */
public class ShareCredentialsItemClickListener implements AdapterView.OnItemClickListener {
    public final AccountsFragment fragment;
    public final BottomSheetDialog dialog;

    public ShareCredentialsItemClickListener(AccountsFragment fragment,
                                             BottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.cancel();

        String credentials = fragment.username + "\n" + fragment.password;
        byte[] credentialBytes = credentials.getBytes();
        System.out.println(credentialBytes);

        // Generate session ID and save account if needed
        if (SessionState.sessionId == null) {
            try {
                SessionState.sessionId = AppState.generateUuid();
                AccountWriter.saveAccount(
                    AccountsFragment.database,
                    SessionState.sessionId,
                    SessionState.key
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set up BLE connection
        BleController.targetName = BleController.deviceNames.get(position);
        BleController.connectedDevice = BleController.scanResults.get(position).getDevice();

        BleController.pendingData = fragment.selectedCompanyName + "\n" + fragment.username + "\n" +
            fragment.password + "\n" + SessionState.sessionId;
        BleController.context = fragment.k();

        ActivityContext activity = fragment.g();
        BleController.targetName = BleController.deviceNames.get(position);
        BleController.connectedDevice = BleController.scanResults.get(position).getDevice();
        Objects.toString(BleController.connectedDevice);

        androidx.appcompat.app.d_2.a_2 bleBuilder =
            new androidx.appcompat.app.d_2.a_2(activity);
        bleBuilder.a.d = "SHARING!";

        String sharingMessage = DebugLog.startMessage("Do you want to share your login credentials for ")
            .append(SessionState.accountName)
            .append(" with ")
            .append("company")
            .append(" ?")
            .toString();
        bleBuilder.a.f = sharingMessage;
        bleBuilder.a.m = true;

        ConnectClickListener connectListener = new ConnectClickListener();
        bleBuilder.a.g = "Yes";
        bleBuilder.a.h = connectListener;

        NoOpClickListener noOpListener = new NoOpClickListener();
        bleBuilder.a.i = "No";
        bleBuilder.a.j = noOpListener;

        bleBuilder.a().show();
        new StringBuilder().append("Connecting...").append(BleController.scanResults.get(position));
    }
}
