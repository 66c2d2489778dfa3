/*
 * Dialog button handler with an empty body. An AlertDialog button using it still closes the dialog
 * by default.
 */
package sharing;

import android.content.DialogInterface;

public class EmptyDialogListener implements DialogInterface.OnClickListener {
    public EmptyDialogListener(SettingsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
