/*
 * Clears the activity's waitingForTag flag when the dialog is cancelled, as by Back or an outside
 * touch; a plain dismiss does not call onCancel.
 */
package app.log;

import android.content.DialogInterface;

import com.gallevik.stashpass.activity.SettingLevelActivity;

public class SettingLevelCancelListener implements DialogInterface.OnCancelListener {

    public final SettingLevelActivity activity;

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.waitingForTag = false;
    }

    public SettingLevelCancelListener(SettingLevelActivity activity) {
        this.activity = activity;
    }
}
