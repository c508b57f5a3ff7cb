/*
 * Supplies the two pages of a tabbed pager for one Service: a page for sending a new SMS and the
 * SMS history list. Each page is created with that Service set on it, and the tab labels come from
 * tabTitles by position.
 */
package com.lorrania.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorrania.model.Service;
import com.lorrania.history.SmsFragment;
import com.lorrania.history.SmsLogsFragment;

public class SmsPagerAdapter extends FragmentPagerAdapter {

    private Service service;
    private String tabTitles[] = new String[] { "NEW SMS", "SMS HISTORY" };

    public SmsPagerAdapter(FragmentManager fm, Service service) {
        super(fm);
        this.service = service;
    }


    /**
     * The tab count follows tabTitles, so adding a title needs a matching branch in getItem(int).
     */
    @Override
    public int getCount() {
        return tabTitles.length;
    }


    /**
     * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
     * position yet, so setService runs once per new fragment. Any position other than 0 or 1
     * returns null.
     */
    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            SmsFragment smsFragment = new SmsFragment();
            smsFragment.setService(service);

            return smsFragment;
        }
        else if (position == 1) {
            SmsLogsFragment smsLogsFragment = new SmsLogsFragment();
            smsLogsFragment.setService(service);

            return smsLogsFragment;
        }
        

        return null;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return tabTitles[position];
    }


}
