/*
 * Shows an optional profile form and sends the user on to MainActivity when they continue. If the
 * email field is empty, the form is skipped and nothing is sent. If it holds text, the email is
 * validated first. A valid email triggers a tracker event, a JSON form payload built from the
 * field values and the newsletter checkbox, and a submission on a background thread. An invalid
 * email shows a warning dialog and keeps the user on this screen. Two text links open an
 * explanation dialog and a privacy policy web page.
 */
package com.gallevik.stashpass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gallevik.stashpass.R;
import com.kochava.base.Tracker;

import org.json.JSONObject;

import forms.FormSubmitTask;

public class ProfileActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 00000;

    public EditText firstNameField;
    public EditText lastNameField;
    public EditText emailField;
    public CheckBox newsletterCheckbox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support action bar is null when the theme provides none, so the guard avoids a
        // NullPointerException.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_profile);



        TextView whatIsThisTv = findViewById( R.id.profile_what_is_this);
        whatIsThisTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this, R.style.AlertDialogTheme_ReqTap);
                builder.setMessage(R.string.profile_what_is_this_msg)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The dialog is not cancelable, so this Ok button is the only way
                                // to close it.
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        firstNameField = findViewById( R.id.profile_first_name );
        lastNameField = findViewById( R.id.profile_last_name );
        emailField = findViewById( R.id.profile_email );
        newsletterCheckbox = findViewById( R.id.profile_newsletter_chbox );
        // The box starts ticked, so "Accept" is sent unless the user unticks it.
        newsletterCheckbox.setChecked(true);

        Button continueButton = findViewById( R.id.profile_continue_btn );
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty text goes to validation, even text that is only spaces.
                if(emailField.getText().length() > 0){
                    String email = String.valueOf(emailField.getText());
                    //validate
                    if(validateEmail(email)){
                        // The event is sent only for a valid email, and before the form is
                        // submitted.
                        Tracker.sendEvent(getResources().getString(R.string.EventEmailSubmit), "");
                        // Build the form submission payload
                        String str = "{\"fields\":[{\"name\":\"email\",\"value\":\"" + escapeJson(email);
                        // The payload is built by concatenation, and each append closes the
                        // previous value's quote. User-typed values go through escapeJson, so a
                        // first name like O"Neil becomes O\"Neil and the JSON stays well formed.
                        str += "\"},{\"name\":\"firstname\",\"value\":\"" + escapeJson(firstNameField.getText().toString());
                        str += "\"},{\"name\":\"lastname\",\"value\":\"" + escapeJson(lastNameField.getText().toString());
                        String appLabel = "Android Free Trial";
                        str += "\"},{\"name\":\"app_status\",\"value\":\"" + appLabel;
                        str += "\"},{\"name\":\"app_newsletter\",\"value\":\"" + (newsletterCheckbox.isChecked() ? "Accept" : "Decline");

                        str += "\"},{\"name\":\"lifecyclestage\",\"value\":\"" + "customer";
                        str +=  "\"}],\"context\":{\"pageName\":\"" + "Android Getting Started Form" + "\"}}";
                        // The submission runs on a new thread to keep network work off the main
                        // thread. The screen moves on without waiting, so a failed submission is
                        // never shown to the user.
                        new Thread(new FormSubmitTask(str)).start();

                        Intent mainActivityIntent = new Intent(ProfileActivity.this, MainActivity.class);
                        ProfileActivity.this.startActivity(mainActivityIntent);
                        // Finishing removes this screen from the back stack, so Back from the main
                        // screen does not return here.
                        ProfileActivity.this.finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this, R.style.AlertDialogTheme_ReqTap);
                        builder.setMessage(R.string.profile_valid_email_warning)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }

                } else {
                    Intent mainActivityIntent = new Intent(ProfileActivity.this, MainActivity.class);
                    ProfileActivity.this.startActivity(mainActivityIntent);
                    ProfileActivity.this.finish();
                }
            }
        });

        TextView pp_btn = findViewById( R.id.profile_pp_btn );
        pp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://vaultapp.example/policies/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // ACTION_VIEW with an https Uri lets the system pick an app that handles web
                // links, such as a browser.
                ProfileActivity.this.startActivity(intent);
            }
        });
    }

    private boolean validateEmail(@NonNull CharSequence email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        String quoted = JSONObject.quote(value);
        // JSONObject.quote wraps its result in double quotes, and the substring strips only those
        // two characters. For example, He said "hi" is quoted as "He said \"hi\"", and the method
        // returns He said \"hi\".
        return quoted.substring(1, quoted.length() - 1);
    }

}
