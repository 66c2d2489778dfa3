/*
 * On click, opens a fixed product page with an ACTION_VIEW intent and lets the system choose the
 * app. If no app can view it, startActivity throws ActivityNotFoundException.
 */
package app.log;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gallevik.stashpass.activity.InitializeCardActivity;

public class OpenWebsiteListener implements View.OnClickListener {

    public final InitializeCardActivity activity;

    public OpenWebsiteListener(InitializeCardActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse("https://vault-shop.example/products/card");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
