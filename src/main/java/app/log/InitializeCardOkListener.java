/*
 * On click, dismisses the dialog, opens MainActivity and finishes the initializing activity. The
 * dialog is dismissed first because finishing an activity while its dialog is still showing makes
 * Android report a leaked window.
 */
package app.log;

import android.content.Intent;
import android.view.View;

import com.gallevik.stashpass.activity.InitializeCardActivity;
import com.gallevik.stashpass.activity.MainActivity;

public class InitializeCardOkListener implements View.OnClickListener {
    public final InitializeCardActivity activity;

    public final androidx.appcompat.app.AlertDialog dialog;

    public InitializeCardOkListener(InitializeCardActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                activity.finish();

    }
}
