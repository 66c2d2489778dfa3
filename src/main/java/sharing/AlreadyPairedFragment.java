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
    public void T() {
        int defaultCode = SplashActivity.defaultCode;
        G = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView pairedDeviceView = I.findViewById(R.id.already_paired_device);
        database = DatabaseHelper.getInstance(g());
        // Both DAO calls run against the same helper; the list view found above is not filled
        // here.
        FriendsDao.loadFriends(database);
        FriendsDao.queryFriends(database) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        m0(true);
        return inflater.inflate(R.layout.fragment_already_paired, container, false);
    }

}
