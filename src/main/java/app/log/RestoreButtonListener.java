/*
 * On click, opens the backup activity's password popup with argument 3, where BackupStartListener
 * passes 0 to the same method.
 */
package app.log;

import android.view.View;

import com.gallevik.stashpass.activity.BackupActivity;

public class RestoreButtonListener implements View.OnClickListener {

    public final BackupActivity activity;

    public RestoreButtonListener(BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BackupActivity.showPasswordPopup(activity, 3);
    }
}
