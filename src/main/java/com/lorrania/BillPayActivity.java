/*
 * Shows a toolbar and swipeable tabs of bill-pay pages for one Service. The Service passed in the
 * intent sets the title and is given to BillPayPagerAdapter, which supplies the pages. The tabs
 * follow the pager.
 */
package com.lorrania;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.lorrania.adapter.BillPayPagerAdapter;
import com.lorrania.model.Service;

/**
 * Tabbed pager of bill pay pages for the Service passed in the "SERV" extra.
 */
public class BillPayActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager pager;
    private BillPayPagerAdapter pagerAdapter;
    private Service service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_pay_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The Toolbar must be set as the support action bar before getSupportActionBar is used on
        // the next lines.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The caller must put a Service under "SERV". Without it, service is null and the next
        // line throws.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());

        pager = (ViewPager) findViewById(R.id.billpager);
        pagerAdapter = new BillPayPagerAdapter(getSupportFragmentManager(), service);
        pager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.billtabs);
        // Must come after setAdapter: the tabs are built from the adapter's pages and stay in step
        // with swipes.
        tabLayout.setupWithViewPager(pager);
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
        // Back is consumed after finishing, so the slide-right animation replaces the default back
        // transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
