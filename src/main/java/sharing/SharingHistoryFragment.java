/*
 * Shows the sharing history as a list: onViewCreated loads the history from the database into
 * SharingHistoryDao.sharingCompanyNames and binds it through a SharingHistoryAdapter.
 */
package sharing;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.SplashActivity;

import adapter.SharingHistoryAdapter;
import app.data.DatabaseHelper;
import app.data.SharingHistoryDao;

public class SharingHistoryFragment extends Fragment {

    @Override
    public void onResume() {
        int defaultCode= SplashActivity.defaultCode;
        // The floating action button stays hidden while this screen is resumed.
        MainActivity.setFabHidden(true);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The static field is overwritten each time the view is created.
        activity = getActivity();
        // getView() is not null here because onCreateView has already returned the inflated
        // layout.
        ListView lv = getView().findViewById(R.id.sharing_history_list);

        // Loading must come first, since the adapter is built on
        // SharingHistoryDao.sharingCompanyNames.
        SharingHistoryDao.loadSharingHistory(DatabaseHelper.getInstance(getActivity()));

        SharingHistoryAdapter adapter = new SharingHistoryAdapter(activity, SharingHistoryDao.sharingCompanyNames);

        lv.setAdapter(adapter);
    }

    public static Activity activity;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setHasOptionsMenu(true) is called before the layout is inflated.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_friends_histort, container, false);
    }
}
