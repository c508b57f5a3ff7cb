/*
 * Backs a list of Report rows, each showing a title, an amount, a cost and an icon for the
 * report's service code. The icon is the PNG asset named after that code. Failing that, it is a
 * round tile of the code's first character, colored by DatabaseAccess when a color is stored for
 * the code and otherwise by a random color fixed per row view. Unlike the service adapters, it
 * opens and closes the database itself for each row that needs a tile.
 */
package com.lorrania.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.lorrania.R;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.Report;
import com.lorrania.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReportListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Report> reports;
    private DatabaseAccess database;

    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

    public ReportListAdapter(Context c, ArrayList<Report> reports) {
        this.context = c;
        this.reports = reports;

        // Created in the constructor and opened only for the span of one tile lookup in getView.
        database = new DatabaseAccess(c);
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public Object getItem(int position) {
        return getReport(position);
    }


    /**
     * Gives typed access to the same list that getItem reads. An out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public Report getReport(int position) {
        return reports.get(position);
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ReportViewHolder holder = null;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.report_list_row, viewGroup, false);

            holder = new ReportViewHolder();

            holder.iconView = view.findViewById(R.id.imgIcon);
            holder.titleText = view.findViewById(R.id.txtTitle);
            holder.amountText = view.findViewById(R.id.txtAmount);
            holder.costText = view.findViewById(R.id.txtCost);

            // Chosen once when the row is inflated, so recycling keeps this color on the row for
            // later reports that have no stored color.
            holder.iconColor = colorGenerator.getRandomColor();

            view.setTag(holder);

        } else {

            holder = (ReportViewHolder) view.getTag();

        }

        Report report = reports.get(position);

        // The asset goes in as the view background, while the letter tile goes in through
        // setImageDrawable, so each path clears the layer that the other one sets.
        if(!setIconFromAsset(holder.iconView, report)) {

            // The database is opened only for this row's color lookup and closed once the tile is
            // set. A recycled row's asset background is cleared from behind the tile.
            holder.iconView.setBackgroundResource(0);
            database.open();

            if (database.hasColor(report.getServiceCode())) {

                int color = database.getColor(report.getServiceCode());

                Logger.log("" + color);

                // A stored color gives white, bold, upper-case text. The letter is the code's
                // first character in upper case, so a code of "abc" shows "A", and an empty code
                // throws StringIndexOutOfBoundsException.
                TextDrawable tile = TextDrawable.builder().beginConfig().textColor(Color.WHITE).
                        useFont(Typeface.DEFAULT).bold().toUpperCase().endConfig().buildRound(Character.toString(report.getServiceCode().charAt(0)).toUpperCase(), color);

                holder.iconView.setImageDrawable(tile);

            } else {

                TextDrawable tile = TextDrawable.builder().buildRound(Character.toString(report.getServiceCode().charAt(0)).toUpperCase(), holder.iconColor);
                holder.iconView.setImageDrawable(tile);

            }

            database.close();
        }

        holder.titleText.setText(report.getTitle());
        // The amount gets a fixed label, while the cost is shown as given.
        holder.amountText.setText("Amount: " + report.getAmount());
        holder.costText.setText(report.getCost());


        return view;
    }


    /**
     * Looks up services/<code>.png in the app assets. A file that cannot be opened is logged and
     * gives false, so getView falls back to the letter tile.
     */
    private boolean setIconFromAsset(ImageView view, Report report) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        try {

            in = assetManager.open("services/" + report.getServiceCode() + ".png");
            Drawable background = Drawable.createFromStream(in, report.getServiceCode());

            // setBackground exists only from Jelly Bean. Older releases need setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
            // a recycled row's letter tile would cover the asset
            view.setImageDrawable(null);

            in.close();

            return true;
        } catch (IOException ex) {

            Logger.log(ex.getMessage() + " ");

        }

        return false;
    }


    /**
     * Holds a row's views plus its fallback color. It is stored as the row tag so a recycled row
     * skips findViewById.
     */
    private class ReportViewHolder {

        ImageView iconView;
        TextView titleText;
        TextView amountText;
        TextView costText;
        int iconColor;
    }

}
