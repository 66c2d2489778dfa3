package sharing;

import android.content.DialogInterface;

/**
 * Click listener that dismisses its dialog.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * Fragment is accepted but not kept.
     */
    public DismissClickListener(GroupSharingFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
