/*
 * Does nothing when its dialog button is clicked, and keeps no reference to the activity passed
 * in.
 */
package app.log;

import android.content.DialogInterface;

import com.gallevik.stashpass.activity.SharingEditActivity;

public class SharingCancelListener implements DialogInterface.OnClickListener {
    public SharingCancelListener( SharingEditActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
