/*
 * Dialog button handler that cancels the dialog its button belongs to.
 */
package app.nfc;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
