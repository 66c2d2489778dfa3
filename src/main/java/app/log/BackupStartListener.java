/*
 * On click, opens the backup activity's password popup with argument 0; RestoreButtonListener
 * calls the same method with 3.
 */
package app.log;

import android.view.View;

import com.gallevik.stashpass.activity.BackupActivity;

public class BackupStartListener implements View.OnClickListener {

    public final BackupActivity activity;

    public BackupStartListener(BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BackupActivity.showPasswordPopup(activity, 0);
    }
}
