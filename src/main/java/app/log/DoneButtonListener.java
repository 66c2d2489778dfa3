/*
 * On click, opens MainActivity and then finishes the backup activity, so it leaves the back stack
 * and Back does not return to it.
 */
package app.log;

import android.content.Intent;
import android.view.View;

import com.gallevik.stashpass.activity.BackupActivity;
import com.gallevik.stashpass.activity.MainActivity;

public class DoneButtonListener implements View.OnClickListener {

    public final BackupActivity activity;

    public DoneButtonListener(BackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
