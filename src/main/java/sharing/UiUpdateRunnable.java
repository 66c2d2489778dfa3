/*
 * Runs on the UI thread after a card write starts: it cancels the fragment's tap dialog, shows its
 * bar layer and hides its text layer.
 */
package sharing;

import android.view.View;

public class UiUpdateRunnable implements Runnable {
    public final CardResetFragment activity ;

    public UiUpdateRunnable(CardResetFragment activity) {
        this.activity = activity ;
    }

    @Override
    public void run() {
        activity.tapDialog.cancel();
        activity.barLayer.setVisibility(View.VISIBLE);
        activity.textLayer.setVisibility(View.GONE);

    }
}
