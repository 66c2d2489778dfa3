/*
 * Shows a popup offering to keep passwords on the phone without a card: it reuses the welcome
 * warning layout, rewrites its title, message and button text, and makes the button run
 * ContinueSetupClickListener.
 */
package app.log;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;

public class NoStashPassPopupClickListener implements View.OnClickListener {
    public final ConfirmationCardActivity activity;

    public NoStashPassPopupClickListener(ConfirmationCardActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.welcome_warning_popup, null);
        TextView title = view.findViewById(R.id.setupTitle);
        TextView message = view.findViewById(R.id.setup_desc);
        title.setText("Don’t have a StashPass?");
        message.setText("No problem! You can Stash your passwords directly on your phone.");
        Button ok_button = view.findViewById(R.id.ok_btn);
        ok_button.setText("Continue");
        builder.setView(view);
        AlertDialog alert = builder.create();
        alert.show();
        // Touches outside the popup do not close it; the listener is attached after create so it
        // can receive the dialog it must dismiss.
        alert.setCanceledOnTouchOutside(false);
        ok_button.setOnClickListener(new ContinueSetupClickListener(activity, alert));
    }

}
