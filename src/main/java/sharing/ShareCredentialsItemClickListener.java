/*
 * Runs when a device is picked from the BLE scan list. It cancels the sheet, makes sure the
 * account has a UUID saved in the database, and loads the chosen device and a share message into
 * static BleController fields. It then asks for confirmation. One list position indexes both
 * deviceNames and scanResults, so the two lists must stay aligned. Both button listeners are built
 * without arguments, so they get nothing from this click except through shared state such as those
 * static fields.
 */
package sharing;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.fragment.app.FragmentActivity;
import com.gallevik.stashpass.R;
import app.ble.BleController;
import app.ble.ConnectClickListener;
import app.ble.NoOpClickListener;
import app.data.AccountWriter;
import app.nfc.AppState;

import java.util.Objects;

/**
 * Handles the user picking a receiving device from the BLE scan results
 * and asks for confirmation before sharing the login credentials.
 */
public class ShareCredentialsItemClickListener implements AdapterView.OnItemClickListener {
    public final CompanyListFragment fragment;
    public final BottomSheetDialog dialog;

    public ShareCredentialsItemClickListener(CompanyListFragment fragment,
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
        if (AppState.accountUuid == null) {
            // The UUID is created only while none is set. If generating or saving it throws, the
            // error is only logged and sharing continues, with accountUuid still null if
            // generation failed.
            try {
                AppState.accountUuid = AppState.generateUuid();
                AccountWriter.updateAccountUuid(
                    CompanyListFragment.database,
                    AppState.accountUuid,
                    AppState.accountId
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set up BLE connection
        BleController.targetName = BleController.deviceNames.get(position);
        BleController.connectedDevice = BleController.scanResults.get(position).getDevice();

        // The message is the notification prefix joined directly to the company name, then
        // username, password and UUID on separate lines. For example, Acme, user1 and secret give
        // prefix plus Acme, then user1, secret and the UUID.
        BleController.pendingData = fragment.getString(R.string.notification_share) + fragment.selectedCompanyName + "\n" + fragment.username + "\n" +
            fragment.password + "\n" + AppState.accountUuid;
        BleController.context = fragment.getContext();

        FragmentActivity activity = fragment.getActivity();
        BleController.targetName = BleController.deviceNames.get(position);
        BleController.connectedDevice = BleController.scanResults.get(position).getDevice();
        Objects.toString(BleController.connectedDevice);

        androidx.appcompat.app.AlertDialog.Builder bleBuilder =
            new androidx.appcompat.app.AlertDialog.Builder(activity);
        bleBuilder.setTitle("SHARING!");

        // The prompt names AppState.companyName, while the message above uses
        // fragment.selectedCompanyName. The two come from different fields.
        String sharingMessage = new StringBuilder("Do you want to share your login credentials for ")
            .append(AppState.companyName)
            .append(" with ")
            .append(BleController.targetName)
            .append(" ?")
            .toString();
        bleBuilder.setMessage(sharingMessage);
        // Being cancelable lets Back close the prompt without choosing either button.
        bleBuilder.setCancelable(true);

        ConnectClickListener connectListener = new ConnectClickListener();
        bleBuilder.setPositiveButton("Yes", connectListener);

        NoOpClickListener noOpListener = new NoOpClickListener();
        bleBuilder.setNegativeButton("No", noOpListener);

        bleBuilder.create().show();
        new StringBuilder().append("Connecting...").append(BleController.scanResults.get(position));
    }
}
