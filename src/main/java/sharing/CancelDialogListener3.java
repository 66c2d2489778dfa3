/*
 * Dialog button handler that cancels its own dialog. The fragment passed to the constructor is
 * ignored.
 */
package sharing;

import android.content.DialogInterface;

public class CancelDialogListener3 implements DialogInterface.OnClickListener {
    public CancelDialogListener3(CompanyListFragment accountsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
