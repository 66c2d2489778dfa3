/*
 * Dialog button handler that dismisses its dialog. Unlike cancel, dismiss does not fire the
 * dialog's cancel listener.
 */
package sharing;

import android.content.DialogInterface;

public class DismissDialogListener2 implements DialogInterface.OnClickListener {
    public DismissDialogListener2(CompanyListFragment accountsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
