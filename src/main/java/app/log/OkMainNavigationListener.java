/*
 * OK handler for the welcome popup: dismisses it, clears the first-run flag, opens the main screen
 * and finishes the current activity so it does not stay on the back stack.
 */
package app.log;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.gallevik.stashpass.activity.MainActivity;

public class OkMainNavigationListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final ConfirmationCardActivity activity;

    public OkMainNavigationListener(ConfirmationCardActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();

        Intent i = new Intent(activity, MainActivity.class);
        activity.prefs.setFirstRun(false);

        activity.startActivity(i);
        activity.finish();
    }
}
