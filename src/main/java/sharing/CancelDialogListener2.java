/*
 * Dialog button handler that cancels its own dialog. The fragment passed to the constructor is
 * ignored.
 */
package sharing;

import android.content.DialogInterface;

public class CancelDialogListener2 implements DialogInterface.OnClickListener {
    public CancelDialogListener2(CompanyListFragment accountsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
