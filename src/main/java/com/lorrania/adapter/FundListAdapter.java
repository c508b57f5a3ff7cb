/*
 * Backs a list of Fund items with rows from fund_list_row, each showing the fund title over one of
 * two background images. getView reuses a recycled row when it gets one and finds that row's views
 * through the FundViewHolder stored as its tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.lorrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrania.R;
import com.lorrania.model.Fund;

import java.util.ArrayList;

/**
 * List of funds. Each row shows its title and a background picked by the fund id.
 */
public class FundListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Fund> funds;

    public FundListAdapter(Context c, ArrayList<Fund> funds) {
        this.context = c;
        this.funds = funds;
    }

    @Override
    public int getCount() {
        return funds.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when funds are inserted or removed ahead of
        // it.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return funds.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        FundViewHolder holder = null;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.fund_list_row, viewGroup, false);

            holder = new FundViewHolder();

            holder.icon = view.findViewById(R.id.icon);
            holder.title = view.findViewById(R.id.title);

            view.setTag(holder);

        } else {

            // Every row this method inflates is tagged with a FundViewHolder, so the cast holds
            // for the rows it hands out.
            holder = (FundViewHolder) view.getTag();

        }

        Fund fund = funds.get(position);

        holder.title.setText(fund.getTitle());

        // Id "1", ignoring case, gets the fund background and any other value gets the voucher
        // one. A null id throws.
        if(fund.getId().equalsIgnoreCase("1")){
            holder.icon.setBackgroundResource(R.mipmap.fund_bg);
        } else {
            holder.icon.setBackgroundResource(R.mipmap.voucher_bg);
        }


        return view;
    }


    /**
     * Caches a row's two child views so a recycled row can be refilled without searching its
     * layout again.
     */
    private class FundViewHolder {

        ImageView icon;
        TextView title;

    }

}
