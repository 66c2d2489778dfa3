package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sharing.EditAccountFragment;
import sharing.SourceListFragment;

/**
 * Pages of the company edit screen: tab 0 is the company info, tab 1 its source links.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public int tabCount;

    public TabPagerAdapter(FragmentManager fm, int tabCount, int behavior) {
        super(fm, behavior);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new SourceListFragment();
        }
        return new EditAccountFragment();
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
