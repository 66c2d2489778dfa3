/*
 * Dialog button handler that only dismisses its dialog; the fragment passed to the constructor is
 * not kept.
 */
package sharing;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {

	public DismissDialogListener(CardResetFragment cardResetFragment)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
