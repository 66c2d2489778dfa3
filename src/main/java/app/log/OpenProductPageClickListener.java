/*
 * Opens a fixed product web page in whichever app handles ACTION_VIEW for that address, usually a
 * browser; the current activity stays open beneath it.
 */
package app.log;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gallevik.stashpass.activity.ConfirmationCardActivity;

public class OpenProductPageClickListener implements View.OnClickListener {
    public final ConfirmationCardActivity activity;

    public OpenProductPageClickListener(final ConfirmationCardActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse("https://shop.example/products/card");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
