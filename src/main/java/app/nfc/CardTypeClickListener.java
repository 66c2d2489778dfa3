/*
 * Dialog choice handler that saves its card type to preferences and restarts the app flow at
 * SplashActivity.
 */
package app.nfc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.gallevik.stashpass.activity.SplashActivity;

import prefs.AppPreferences;

public class CardTypeClickListener implements DialogInterface.OnClickListener {
    public final int cardType;
    public final Context context;

    public CardTypeClickListener(int cardType, Context context) {
        this.cardType = cardType;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // AppState.prefs must already be set, as applyThemeColors does; commit writes
        // synchronously, so the value is stored before SplashActivity starts.
        AppPreferences prefs = AppState.prefs;
        prefs.editor.putInt("IsCardType", this.cardType);
        prefs.editor.commit();
        this.context.startActivity(new Intent(this.context, SplashActivity.class));
    }
}
