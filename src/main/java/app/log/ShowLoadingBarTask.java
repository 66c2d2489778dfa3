/*
 * Runnable that switches the confirmation screen to its loading state: it cancels the tap request
 * dialog, shows the loading bar, hides the centre layout and sets the title to the activity's
 * pending action title. Because it changes views, it must run on the UI thread.
 */
package app.log;

import android.view.View;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;

import app.nfc.MemoryLocationTask;

public class ShowLoadingBarTask implements Runnable {
    public final ConfirmationCardActivity activity;

    public ShowLoadingBarTask(ConfirmationCardActivity activity) {
        this.activity = activity;
    }

    public void run() {
        int progress = MemoryLocationTask.updateCount;

        activity.tapRequestDialog.cancel();
        activity.loadingLayout = activity.findViewById(R.id.stash_loadingbar_confirm);
        activity.loadingLayout.setVisibility(View.VISIBLE);
        activity.centerLayout.setVisibility(View.GONE);
        activity.loadingTitleText.setText(activity.pendingActionTitle);
    }
}
