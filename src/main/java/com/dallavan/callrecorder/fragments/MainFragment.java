/*
 * Hosts the main screen: a toolbar with a search view, a navigation drawer, and a four-page
 * ViewPager of three CallListFragment pages (all calls, favorites, search) and a SettingsFragment.
 * Drawer items set currentFilter, which is shared by the calls page and the toolbar title, and
 * page changes switch search visibility, the drawer lock and the navigation icon. Page fragments
 * are found by the FragmentPagerAdapter tag, so search text, filter changes and finish-record
 * broadcasts reach the live page. A receiver registered in onCreate and removed in onDestroy
 * refreshes the current list when that broadcast arrives. Each time the view is created with
 * recording off, a dialog offers to turn it on and start the recorder service.
 */
package com.dallavan.callrecorder.fragments;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.DialogHelper;
import com.dallavan.callrecorder.view.CustomToast;
import com.dallavan.core.CrsDialogFragment;
import com.bstech.recorder.auto.callrecorder.R;

public class MainFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Page indexes; getCount returns 4, so only indexes 0 to 3 are pages.
     */
    public static final int TAB_CALLS = 0;
    public static final int TAB_FAVORITES = 1;
    public static final int TAB_SEARCH = 2;
    public static final int TAB_SETTINGS = 3;
    public static final int TAB_EXTRA = 4;

    /**
     * Any broadcast with this action makes FinishRecordReceiver refresh the visible list.
     */
    public static final String ACTION_FINISH_RECORD = "com.dallavan.callrecord.FINISH_RECORD";
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private SearchView searchView;
    private ViewPager viewPager;
    private SharedPreferences prefs;
    private FinishRecordReceiver finishRecordReceiver;
    /**
     * Starts as all calls, matching the filter the calls page is created with.
     */
    private String currentFilter = CallListFragment.FILTER_ALL_CALLS;

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate because onViewCreated checks it before any user action.
        prefs = AppUtils.getPreferences(getActivity());

        IntentFilter filter = new IntentFilter(ACTION_FINISH_RECORD);
        finishRecordReceiver = new FinishRecordReceiver();
        // Registered on the activity, and unregistered on it in onDestroy; the two must stay
        // paired or the receiver leaks or the unregister throws.
        requireActivity().registerReceiver(finishRecordReceiver, filter);
    }

    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(finishRecordReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Order matters: the drawer toggle takes the toolbar, and the page listener set in
        // initViewPager uses toolbar, searchView and drawerLayout.
        initToolbar(rootView);
        initDrawer(rootView);
        initViewPager(rootView);
        // Default false, so the prompt shows until the user accepts it.
        if (!prefs.getBoolean("enable_record", false)) {
            showEnableRecordDialog();
        }
    }

    private void initToolbar(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.all_calls);
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);

        // The search view lives in the inflated menu, so it is looked up only after inflateMenu.
        searchView = toolbar.findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        // Submit and every text change both go to the search page, so results update as the user
        // types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return true;
            }
        });
    }

    private void applySearchQuery(String query) {
        // If the search page has not been created yet, the query is dropped.
        CallListFragment fragment = getPageFragment(TAB_SEARCH);
        if (fragment != null) {
            fragment.setPhoneNumber(query);
        }
    }

    private void initDrawer(View view) {
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The toggle is added as a drawer listener so it follows the drawer's open and close
        // events.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.closeDrawers();

        // All drawer items are handled by this fragment's onClick.
        view.findViewById(R.id.nav_all_calls).setOnClickListener(this);
        view.findViewById(R.id.nav_outgoing_calls).setOnClickListener(this);
        view.findViewById(R.id.nav_incoming_calls).setOnClickListener(this);
        view.findViewById(R.id.nav_rate).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
        view.findViewById(R.id.nav_pro_version).setOnClickListener(this);
    }

    private void showEnableRecordDialog() {
        // Not cancelable, so only OK or Cancel closes it. OK turns on recording for both call
        // directions and starts the service with the "action_start_foreground" action; Cancel
        // leaves enable_record false, so the prompt returns the next time the view is created.
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.msg_enable_call_recorder)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("enable_record", true).apply();
                        prefs.edit().putBoolean("enable_record_incoming", true).apply();
                        prefs.edit().putBoolean("enable_record_outgoing", true).apply();
                        Intent intent = new Intent(getContext(), CallRecorderService.class);
                        intent.setAction("action_start_foreground");
                        requireContext().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setCancelable(false));
    }

    private void initViewPager(View rootView) {
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);

        viewPager = rootView.findViewById(R.id.view_pager);
        // Pages are children of this fragment. FragmentPagerAdapter tags each page
        // "android:switcher:<pager id>:<position>", the tag getPageFragment and the settings case
        // look up.
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Forces left-to-right tabs on API 17+, where setLayoutDirection exists, so tab order
        // matches the page indexes in right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reports the new page to the hosting activity when it is a MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSelectedPosition(position);
                }

                // The search view is visible and expanded only on the search page.
                if (position == TAB_SEARCH) {
                    searchView.setVisibility(View.VISIBLE);
                    searchView.onActionViewExpanded();
                } else {
                    searchView.onActionViewCollapsed();
                    searchView.setVisibility(View.GONE);
                }

                switch (position) {
                    case TAB_CALLS:
                        // The calls page title follows the last drawer filter, e.g. incoming after
                        // choosing incoming calls.
                        switch (currentFilter) {
                            case CallListFragment.FILTER_INCOMING_CALL:
                                toolbar.setTitle(R.string.incoming_calls);
                                break;

                            case CallListFragment.FILTER_OUTGOING_CALL:
                                toolbar.setTitle(R.string.outgoing_calls);
                                break;

                            default:
                                toolbar.setTitle(R.string.all_calls);
                                break;
                        }
                        setDrawerEnabled(true);
                        break;

                    case TAB_FAVORITES:
                        toolbar.setTitle(R.string.favorite_calls);
                        setDrawerEnabled(true);
                        break;

                    // The search page keeps the previous title; only the drawer is locked.
                    case TAB_SEARCH:
                        setDrawerEnabled(false);
                        break;

                    case TAB_SETTINGS:
                        toolbar.setTitle(R.string.nav_setting);
                        setDrawerEnabled(false);
                        FragmentManager fm = getChildFragmentManager();
                        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + TAB_SETTINGS);
                        // Refreshes the ad only when the settings page fragment already exists.
                        if (fragment instanceof SettingsFragment) {
                            ((MainActivity) requireActivity()).refreshAd();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tabs exist only after setupWithViewPager, and they carry icons only because getPageTitle
        // returns null.
        tabLayout.getTabAt(TAB_CALLS).setIcon(R.drawable.selector_call);
        tabLayout.getTabAt(TAB_FAVORITES).setIcon(R.drawable.selector_call_fav);
        tabLayout.getTabAt(TAB_SEARCH).setIcon(R.drawable.selector_search);
        tabLayout.getTabAt(TAB_SETTINGS).setIcon(R.drawable.selector_setting);
    }

    /**
     * Enabled: menu icon opens the drawer. Disabled: back icon returns to the calls page and the
     * drawer is locked closed.
     */
    private void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        } else {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(TAB_CALLS);
                }
            });
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Nullable
    public CallListFragment getPageFragment(int position) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        if (fragment instanceof CallListFragment) {
            return (CallListFragment) fragment;
        }
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        searchView.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // Filter items change the filter and title, the other items open dialogs or store pages,
        // and the drawer closes after any click.
        switch (v.getId()) {
            case R.id.nav_all_calls:
                setFilter(CallListFragment.FILTER_ALL_CALLS);
                // Choosing all calls sets the title to the app name.
                toolbar.setTitle(R.string.app_name);
                break;

            case R.id.nav_feedback:
                AppUtils.sendEmail(requireActivity(), getString(R.string.app_name), "feedback@mail.example");
                break;

            case R.id.nav_incoming_calls:
                setFilter(CallListFragment.FILTER_INCOMING_CALL);
                toolbar.setTitle(R.string.incoming_calls);
                break;

            case R.id.nav_info:
                // Appends the installed version name to the about text; a failed package lookup
                // shows an error message instead.
                try {
                    String about = getString(R.string.msg_about);
                    about += ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    alertDialog = DialogHelper.createMessageDialog(getActivity(), getString(R.string.nav_info), about);
                    alertDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomToast.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;

            case R.id.nav_more_app:
                try {
                    new CrsDialogFragment().show(requireActivity().getSupportFragmentManager(), "CrsDialogFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.nav_outgoing_calls:
                setFilter(CallListFragment.FILTER_OUTGOING_CALL);
                toolbar.setTitle(R.string.outgoing_calls);
                break;

            case R.id.nav_pro_version:
                // Opens the store page for a separate package; the rate item uses this app's own
                // package.
                AppUtils.openStorePage(requireActivity(), "com.lockscreen.recorder.callrecorder.pro");
                break;

            case R.id.nav_rate:
                AppUtils.openStorePage(requireActivity(), requireActivity().getPackageName());
                break;
        }
        drawerLayout.closeDrawers();
    }

    private void setFilter(String filter) {
        // Choosing the current filter does nothing. Otherwise the filter is stored, the calls page
        // is brought forward, and the filter is handed to that page if it exists.
        if (currentFilter.equals(filter)) {
            return;
        }
        currentFilter = filter;
        if (viewPager.getCurrentItem() != TAB_CALLS) {
            viewPager.setCurrentItem(TAB_CALLS);
        }
        CallListFragment fragment = getPageFragment(TAB_CALLS);
        if (fragment != null) {
            fragment.setCallFilter(filter);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The ads item opens the same dialog as the more-apps drawer item and refreshes the ad.
        if (item.getItemId() == R.id.action_ads) {
            new CrsDialogFragment().show(requireActivity().getSupportFragmentManager(), "CrsDialogFragment");
            ((MainActivity) requireActivity()).refreshAd();
            return true;
        }
        return false;
    }

    @Override
    public void goBack() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (viewPager.getCurrentItem() != TAB_CALLS) {
                viewPager.setCurrentItem(TAB_CALLS);
            } else if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showInterstitialAd();
            }
        }
    }

    /**
     * Lets callers lock or unlock the drawer directly.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Inner class, so it reads this fragment's viewPager; only the current page is refreshed, and
     * only if it is a call list.
     */
    class FinishRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallListFragment fragment = getPageFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_CALLS:
                    return CallListFragment.newInstance(CallListFragment.FILTER_ALL_CALLS);

                case TAB_FAVORITES:
                    return CallListFragment.newInstance(CallListFragment.FILTER_FAVORITE_CALL);

                case TAB_SEARCH:
                    return CallListFragment.newInstance(CallListFragment.FILTER_SEARCH_CALL, "");

                case TAB_SETTINGS:
                    return SettingsFragment.newInstance();

                // Any other position gets an all-calls list.
                default:
                    return CallListFragment.newInstance(CallListFragment.FILTER_ALL_CALLS);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles; the tabs show only the icons set in initViewPager.
            return null;
        }
    }
}
