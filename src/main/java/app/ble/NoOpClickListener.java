/*
 * Dialog button handler that takes no action when clicked.
 */
package app.ble;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {


  @Override
  public void onClick(DialogInterface dialog, int which) {
    return;
  }
}
