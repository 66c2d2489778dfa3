/*
 * Dialog button handler that empties the fragment's checked-member indices and clears the list
 * view's checks, so the two stay in step.
 */
package sharing;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ClearChoicesListener implements DialogInterface.OnClickListener {

	public final GroupSharingFragment fragment;

	public ClearChoicesListener(GroupSharingFragment groupSharingFragment)
	{

		this.fragment = groupSharingFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		fragment.checkedMembers.clear();
		((AlertDialog) dialog).getListView().clearChoices();
	}


}
