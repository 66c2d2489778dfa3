package sharing;

import android.content.DialogInterface;

public class ThrowingClickListener implements DialogInterface.OnClickListener {

	public final GroupSharingFragment fragment;

	public ThrowingClickListener(GroupSharingFragment groupSharingFragment)
	{

		this.fragment = groupSharingFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		throw null;
	}


}
