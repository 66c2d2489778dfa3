/*
 * Runnable that ends setup on the confirmation screen with the welcome popup; its OK button hands
 * control to OkMainNavigationListener, which clears first-run and moves to the main screen.
 */
package app.log;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;

/**
 * Runnable that closes the setup sheet if one was opened, moves to page 1 and shows the welcome warning.
 */
public class ShowWelcomeWarningTask implements Runnable {
    public final ConfirmationCardActivity activity;

    public ShowWelcomeWarningTask(ConfirmationCardActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // bottomSheet is set only after ShowSetupDialogClickListener passes its NFC check, so it
        // can be null here.
        if (activity.bottomSheet != null) activity.bottomSheet.cancel();
        activity.viewPager.setCurrentItem(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.welcome_warning_popup, null);
        Button ok_button = view.findViewById(R.id.ok_btn);

        builder.setView(view);
        AlertDialog alert = builder.create();

        alert.show();
        // Touches outside the popup do not dismiss it, so it is normally left through its OK
        // button.
        alert.setCanceledOnTouchOutside(false);

        ok_button.setOnClickListener(new OkMainNavigationListener(activity, alert));
    }
}
