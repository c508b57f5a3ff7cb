/*
 * Serves request suggestions from a database Cursor for a view that filters as text is typed. Each
 * row is list_item with txtRequest set from column 1 of the current cursor row. That same column
 * is the text the adapter reports for a chosen row.
 */
package com.lorrania.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorrania.R;
import com.lorrania.database.DatabaseAccess;

public class RequestSuggestionAdapter extends CursorAdapter implements Filterable {

    private LayoutInflater inflater;
    private Context context;
    private DatabaseAccess database = null;


    public RequestSuggestionAdapter(Context context, Cursor cursor, int flags, DatabaseAccess database) {
        super(context, cursor, flags);
        this.context = context;
        this.database = database;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item, parent, false);
        return v;
    }

    /**
     * Column 1 of the cursor holds the request text. It is read here for bindView and directly in
     * convertToString.
     */
    private String getRequestText(Cursor cursor) {
        return cursor.getString(1);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String data = getRequestText(cursor);

        TextView textView = view.findViewById(R.id.txtRequest);
        textView.setText(data);
    }

    /**
     * A null constraint yields a null cursor. When a FilterQueryProvider is set, it takes over the
     * query; otherwise the typed text goes to DatabaseAccess.searchRequests.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (constraint == null) {
            return null;
        }

        FilterQueryProvider filter = getFilterQueryProvider();

        if ((filter) != null) {
            return filter.runQuery(constraint);
        }

        String term = (constraint != null ? constraint.toString() : "");

        return database.searchRequests(term);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(1);
    }

}
