package sharing;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.gallevik.stashpass.activity.SplashActivity;

import bluetooth.BluetoothState;

/**
 * Listens to ok of the group selection dialog
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final GroupSharingFragment fragment;

    public ConfirmClickListener(GroupSharingFragment groupSharingFragment, String[] groupNames)
    {
        this.fragment = groupSharingFragment;

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only has an effect when at least one group is checked, and in that case it always throws
        // a NullPointerException.
        int code = SplashActivity.defaultCode;
        fragment.groupIds.size();
        if (fragment.groupIds.size() > 0)
        {
            BluetoothAdapter adapter = BluetoothState.adapter;
            fragment.groupIds.get(0).intValue();
            throw null;
        }
    }
}
