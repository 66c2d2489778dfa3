/*
 * Dismisses the password dialog given at construction when clicked; the backup activity argument
 * is accepted but not stored.
 */
package app.log;

import android.app.Dialog;
import android.view.View;

import com.gallevik.stashpass.activity.BackupActivity;

public class PasswordCancelListener implements View.OnClickListener {
    public final Dialog dialog;

    public PasswordCancelListener(BackupActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
