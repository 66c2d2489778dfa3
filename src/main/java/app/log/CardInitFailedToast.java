/*
 * Runnable that shows a long toast on the given activity saying card initialization failed and
 * asking the user to retry.
 */
package app.log;

import android.widget.Toast;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;

public class CardInitFailedToast implements Runnable {
    public final ConfirmationCardActivity activity;

    public CardInitFailedToast(final ConfirmationCardActivity activity) {this.activity = activity;}

    public void run() {
        Toast.makeText(activity, "Failed to initialize card!\nPlease try again.", Toast.LENGTH_LONG).show();
    }
}
