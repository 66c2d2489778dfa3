/*
 * On click, stores "ExistingCard" in InitializeCardActivity's static defaultText and opens
 * MainActivity with that same value under the "initialize" extra. The initializing activity is not
 * finished, so it stays on the back stack.
 */
package app.log;

import android.content.Intent;
import android.view.View;

import com.gallevik.stashpass.activity.InitializeCardActivity;
import com.gallevik.stashpass.activity.MainActivity;

public class ExistingCardOpenListener implements View.OnClickListener {

    public final InitializeCardActivity activity;

    public ExistingCardOpenListener(InitializeCardActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InitializeCardActivity.defaultText = "ExistingCard";
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("initialize",InitializeCardActivity.defaultText);
        activity.startActivity(intent);
    }
}
