/*
 * Dialog button handler that only cancels its own dialog; the SourceListFragment passed in is not
 * kept.
 */
package sharing;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(SourceListFragment sourceListFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
