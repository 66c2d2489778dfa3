package sharing;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * Fragment is accepted but not kept.
     */
    public NoOpClickListener(SettingsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no op
    }
}
