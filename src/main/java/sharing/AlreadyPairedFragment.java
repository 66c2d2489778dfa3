/*
 * Shows the already-paired screen. onCreateView inflates its layout and turns on the options menu,
 * and onViewCreated then takes the shared DatabaseHelper for the host activity and passes it to
 * FriendsDao, first to load friends and then to query them.
 */
package sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.SplashActivity;

import app.data.DatabaseHelper;
import app.data.FriendsDao;

public class AlreadyPairedFragment extends Fragment {
    public DatabaseHelper database;
    @Override
    public void onResume() {
        int defaultCode = SplashActivity.defaultCode;
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView pairedDeviceView = getView().findViewById(R.id.already_paired_device);
        // The helper is kept in a public field, so it can still be reached after this callback
        // returns.
        database = DatabaseHelper.getInstance(getActivity());
        FriendsDao.loadFriends(database);
        FriendsDao.queryFriends(database) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_already_paired, container, false);
    }

}
