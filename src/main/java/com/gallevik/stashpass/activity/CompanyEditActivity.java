/*
 * Shows a tabbed editing screen. The TabLayout and the ViewPager are wired both ways: tapping a
 * tab moves the pager, and swiping the pager selects the matching tab. Selecting the tab at
 * position 1 switches the toolbar, tabs and status bar to the accent color, and any other tab
 * restores the primary colors. The toolbar's up arrow closes the activity.
 */
package com.gallevik.stashpass.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.gallevik.stashpass.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import adapters.TabPagerAdapter;

public class CompanyEditActivity extends AppCompatActivity {

    /**
     * Kept as a field because the tab listener recolors it long after onCreate returns.
     */
    public Toolbar toolbar;
    public ViewPager viewPager;

    /**
     * The tab listener reads this field, so it must be assigned before any tab can be selected.
     */
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must define the toolbar, tablayout, tabInfo, tabSources and viewPager ids, or
        // the lookups below return null and the first call on them throws.
        setContentView(R.layout.fragment_company_edit);

        //region Toolbar setup
        toolbar = findViewById(R.id.toolbar);
        // The toolbar has to become the action bar before getSupportActionBar can return it for
        // the up-arrow setup below.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setHomeButtonEnabled(true);
        }

        //endregion

        //tabs layout
        tabLayout = findViewById(R.id.tablayout);
        TabItem tabInfo = (TabItem) findViewById(R.id.tabInfo);
        TabItem tabSources = (TabItem) findViewById(R.id.tabSources);

        //ViewPager for switching layouts
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The page count is read from the tabs declared in the layout, so every tab position has a
        // page.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), 1);
        viewPager.setAdapter(pagerAdapter);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // The choice follows the tab index, for example tapping the second tab (position
                // 1) gives accent colors on all three surfaces.
                if (tab.getPosition() == 1) {
                    toolbar.setBackgroundColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorAccent));
                    tabLayout.setBackgroundColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorAccent));
                    getWindow().setStatusBarColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorAccent));
                } else {
                    toolbar.setBackgroundColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorPrimary));
                    tabLayout.setBackgroundColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorPrimary));
                    // The status bar takes the darker primary shade, while the toolbar and tabs
                    // take plain primary.
                    getWindow().setStatusBarColor(ContextCompat.getColor(CompanyEditActivity.this, R.color.colorPrimaryDark));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        };
        // This handles tab taps moving the pager; the page-change listener below covers the other
        // direction.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        //Setup for swiping between layouts with viewpager
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home id is the up arrow enabled in onCreate. The call still falls through to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Handle item selection
        return super.onOptionsItemSelected(item);
    }
}
