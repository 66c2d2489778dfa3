/*
 * Starts a primary card read. It sets the operation label and a global message key, and marks the
 * fragment as both exporting and a secondary read. It records a range from offset 0 to the next
 * free location in the database, then shows a tap request titled with the label.
 */
package sharing;

import android.view.View;

import app.data.AccountWriter;
import app.nfc.AppState;

public class ReadPrimaryCardClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public ReadPrimaryCardClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.operation = "Read Primary Card";
        AppState.messageText = "read_primary_card";
        fragment.exporting = true;
        fragment.secondaryRead = true;
        int len = AccountWriter.computeNextMemoryLocation(fragment.stashDb, 0);
        fragment.memoryLocation = 0;
        fragment.memoryLength = len;
        fragment.showTapRequest((byte) 79, fragment.operation);
    }
}
