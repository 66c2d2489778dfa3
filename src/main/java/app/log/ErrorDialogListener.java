/*
 * Dismisses the dialog given at construction when its view is clicked; the activity argument is
 * accepted but not kept.
 */
package app.log;

import android.app.AlertDialog;
import android.view.View;

import com.gallevik.stashpass.activity.AccountAddActivity;

public class ErrorDialogListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public ErrorDialogListener(AccountAddActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
