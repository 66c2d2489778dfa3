/*
 * Cancel handler for a dialog: hides the soft keyboard using the tapped view's window token, then
 * dismisses the dialog.
 */
package app.log;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;

public class HideKeyboardDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public final ConfirmationCardActivity activity;

    public HideKeyboardDismissListener(ConfirmationCardActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With a null view there is no window token to pass, so only the dismiss runs.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        dialog.dismiss();
    }
}
