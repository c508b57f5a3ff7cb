/*
 * Builds every spinner row from the items list given to the constructor. It reads the Category at
 * the requested position and writes its title into the row's txtSpinnervalue, so the closed
 * spinner and the drop-down list show the same text.
 */
package com.lorrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrania.R;
import com.lorrania.model.Category;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each Category by its title in spinner_row, for both the closed spinner
 * and the open drop-down list.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<Category> {

    private ArrayList<Category> items;
    private Context context;

    public CategorySpinnerAdapter(Context context,
                               ArrayList<Category> items) {
        super(context, R.layout.spinner_row, items);
        this.context = context;
        this.items = items;

    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return row(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, parent);
    }

    /**
     * Inflates a new spinner_row on every call with attachToRoot false, so parent supplies only
     * layout parameters and the spinner adds the row itself.
     */
    private View row(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.spinner_row, parent, false);
        TextView txtTitle = row.findViewById(R.id.txtSpinnervalue);
        // A position outside items throws IndexOutOfBoundsException from ArrayList.get.
        txtTitle.setText(items.get(position).getTitle());

        return row;
    }


}
