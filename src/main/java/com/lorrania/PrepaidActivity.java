/*
 * Shows the Service passed in the SERV extra as a set of tabbed pages: CardPagerAdapter builds the
 * pages from that service, and setupWithViewPager ties the tab strip to the pager so each one
 * follows the other. The toolbar takes the service's title, and the home button and the back key
 * both finish the screen with a slide animation.
 */
package com.lorrania;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lorrania.adapter.CardPagerAdapter;
import com.lorrania.model.Service;

public class PrepaidActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager pager;
    private CardPagerAdapter pagerAdapter;
    private Service service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pager = (ViewPager) findViewById(R.id.prepager);
        // The service must be present in the intent, since its title and the pager adapter both
        // depend on it.
        service = (Service) getIntent().getSerializableExtra("SERV");

        getSupportActionBar().setTitle(service.getTitle());
        pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(),service);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.pretabs);
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        // Called after the adapter is set, so the tabs are built from the adapter's pages.
        tabLayout.setupWithViewPager(pager);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under SER, not the intent's SERV key; onRestoreInstanceState reads it back after
        // onCreate has already built the adapter from the intent.
        outState.putSerializable("SER",service);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if(state != null) {
            service = (Service)state.getSerializable("SER");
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

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }





    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Moves the pager to the chosen page with a smooth scroll and marks the tab strip as
        // selected.
        pager.setCurrentItem(position,true);
        tabLayout.setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int position) {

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
