/*
 * Dialog button handler that dismisses its dialog; the constructor ignores the group fragment it
 * receives.
 */
package sharing;

import android.content.DialogInterface;

/**
 * Listens to cancel and dismiss the Dialog
 */
public class DismissDialogListenerAlt implements DialogInterface.OnClickListener {

    public DismissDialogListenerAlt(GroupSharingFragment groupSharingFragment)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        dialog.dismiss();
    }



}
