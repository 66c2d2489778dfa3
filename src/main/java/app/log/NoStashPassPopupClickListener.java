package app.log;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;

/**
 * Shows a popup that offers setup without a card, reusing the welcome warning layout with new
 * texts.
 */
public class NoStashPassPopupClickListener implements View.OnClickListener {
    public final ConfirmationCardActivity activity;

    public NoStashPassPopupClickListener(ConfirmationCardActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view_1 = activity.getLayoutInflater().inflate(R.layout.welcome_warning_popup, null);
        TextView title = view_1.findViewById(R.id.setupTitle);
        TextView message = view_1.findViewById(R.id.setup_desc);
        // These texts are hard-coded, so they are not translated with the string resources.
        title.setText("Don’t have a StashPass?");
        message.setText("No problem! You can Stash your passwords directly on your phone.");
        Button ok_button_1 = view_1.findViewById(R.id.ok_btn);
        ok_button_1.setText("Continue");
        builder.setView(view_1);
        AlertDialog alert_1 = builder.create();
        alert_1.show();
        // Touching outside cannot close the popup, so Continue is the only way on.
        alert_1.setCanceledOnTouchOutside(false);
        // Continue creates the device key and moves to the main screen.
        ok_button_1.setOnClickListener(new ContinueSetupClickListener(activity, alert_1));
    }

}
