/*
 * Shows a tabbed pager for the service passed in the intent under "SERV". The pages come from a
 * SmsPagerAdapter built with that service. setupWithViewPager ties the tabs and the pager
 * together, so tab taps and swipes stay in step. Up and Back both finish with a reversed slide.
 * The service is kept in saved state under "SER".
 */
package com.lorrania;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lorrania.adapter.SmsPagerAdapter;
import com.lorrania.model.Service;

public class SMSActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener{
    private Toolbar toolbar;
    private ViewPager viewPager;
    private SmsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Service service;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sms_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar must become the action bar before the getSupportActionBar calls that follow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.smspager);
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());
        // The adapter gets the service from the intent. A service restored later in
        // onRestoreInstanceState is not passed to it.
        pagerAdapter = new SmsPagerAdapter(getSupportFragmentManager(), service);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.smstabs);
        // This activity's tab callbacks are empty; switching pages on tab taps comes from
        // setupWithViewPager below.
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.setCurrentItem(position, true);
        tabLayout.setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
