package com.gallevik.stashpass.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.gallevik.stashpass.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import resources.ResourceColors;

import base.ActivityBase;

import adapters.TabPagerAdapter;

public class CompanyEditActivity extends ActivityBase {

    public Toolbar toolbar;
    public ViewPager viewPager;

    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_company_edit);

        //region Toolbar setup
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        if (getActionBarCompat() != null) {
            getActionBarCompat().m(true);

            getActionBarCompat().n(true);
        }

        //endregion

        //tabs layout
        tabLayout = findViewById(R.id.tablayout);
        TabItem tabInfo = (TabItem) findViewById(R.id.tabInfo);
        TabItem tabSources = (TabItem) findViewById(R.id.tabSources);

        //ViewPager for switching layouts
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The page count comes from the tabs in the layout, so tabs and pages stay in step.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), 1);
        viewPager.setAdapter(pagerAdapter);

        // Only the selected callback acts; reselecting or leaving a tab changes nothing.
        TabLayout.d_2 tabSelectedListener = new TabLayout.d_2() {
            @Override
            public void b(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.d);
                // Page 1 switches toolbar, tab strip and status bar to the accent color; every
                // other page restores primary, with the darker primary on the status bar.
                if (tab.d == 1) {
                    toolbar.setBackgroundColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorAccent));
                    tabLayout.setBackgroundColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorAccent));
                    getWindow().setStatusBarColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorAccent));
                } else {
                    toolbar.setBackgroundColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorPrimary));
                    tabLayout.setBackgroundColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorPrimary));
                    getWindow().setStatusBarColor(ResourceColors.getColor(CompanyEditActivity.this, R.color.colorPrimaryDark));
                }
            }

            @Override
            public void a(TabLayout.Tab tab) {
            }

            @Override
            public void c(TabLayout.Tab tab) {
            }
        };
        // The listener is added only if not already present, so the colour change cannot run twice
        // per selection.
        if (!tabLayout.H.contains(tabSelectedListener)) {
            tabLayout.H.add(tabSelectedListener);
        }

        //Setup for swiping between layouts with viewpager
        viewPager.b(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the activity but still falls through to the base handler, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Handle item selection
        return super.onOptionsItemSelected(item);
    }
}
