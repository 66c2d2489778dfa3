/*
 * Builds and shows the password dialog: inflates the password popup, hides its warning line, sets
 * its message, and wires cancel to HideKeyboardDismissListener and OK to
 * PasswordSubmitClickListener, so a valid entry leads to the next step.
 */
package app.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.ConfirmationCardActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ShowPasswordDialogClickListener implements View.OnClickListener {
    public final ConfirmationCardActivity activity;

    public ShowPasswordDialogClickListener(final ConfirmationCardActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.password_input_popup, null);
        builder.setView(dialogView);

        FrameLayout layout = dialogView.findViewById(R.id.rootLayout);
        TextInputLayout passwordLayout = dialogView.findViewById(R.id.password_textInputLayout);
        TextInputEditText passwordInput = dialogView.findViewById(R.id.password_textInputEditText);
        TextView cancelText = dialogView.findViewById(R.id.cancel_textView);
        TextView okText = dialogView.findViewById(R.id.ok_textView);
        TextView warning_message_textView = dialogView.findViewById(R.id.warning_message_textView);
        warning_message_textView.setVisibility(View.GONE);
        TextView message_textView = dialogView.findViewById(R.id.message_textView);
        message_textView.setText(R.string.type_password_restore);

        // The dialog is created before the listeners so each can be given the instance it must
        // dismiss.
        Dialog pwDialog = builder.create();

        cancelText.setOnClickListener(new HideKeyboardDismissListener(activity, pwDialog));

        // Mode 3 is fixed here, so a non-empty password from this dialog opens the document picker
        // rather than the card read of mode 0.
        okText.setOnClickListener(new PasswordSubmitClickListener(activity, layout, passwordInput, passwordLayout, pwDialog, 3));

        pwDialog.show();
    }
}
