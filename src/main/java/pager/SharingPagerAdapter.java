package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sharing.FriendsDeviceFragment;
import sharing.GroupSharingFragment;
import sharing.SharingHistoryFragment;

/**
 * Pages of the sharing screen: tab 0 is the friends list, tab 1 the groups, tab 2 the history.
 */
public class SharingPagerAdapter extends FragmentStatePagerAdapter {
    public int tabCount;

    public SharingPagerAdapter(FragmentManager fm, int tabCount, int behavior) {
        super(fm, behavior);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new GroupSharingFragment();
        }
        if (position == 2) {
            return new SharingHistoryFragment();
        }
        return new FriendsDeviceFragment();
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
