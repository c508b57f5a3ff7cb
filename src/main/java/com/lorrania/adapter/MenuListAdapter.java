/*
 * Backs a list of Service menu entries, each row showing the service title and an icon. The icon
 * is a PNG from assets named after the service uri. When none loads, the icon is a round tile with
 * the title's first letter, colored from the DatabaseAccess color stored for that uri or else by a
 * random color chosen once per row view. getView queries the database without opening it, so the
 * owner opens and closes it through openDatabase and closeDatabase.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.lorrania.R;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.Service;
import com.lorrania.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Service> services;
    private DatabaseAccess database;
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

    public MenuListAdapter(Context c, ArrayList<Service> services) {
        this.context = c;
        this.services = services;
        // Created here but not opened. openDatabase is the only place in this class that opens it.
        database = new DatabaseAccess(c);

    }

    @Override
    public int getCount() {
        return services.size();
    }

    public Service getService(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getService(position);
    }

    public void closeDatabase() {
        if(database != null) {
            database.close();
        }
    }

    public void openDatabase() {
        if(database != null) {
            database.open();
        }

    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        MenuViewHolder holder = null;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.menu_list_row, viewGroup, false);

            holder = new MenuViewHolder();
            holder.iconLayout = view.findViewById(R.id.layoutService);
            holder.defaultText = view.findViewById(R.id.txtDefaultService);
            holder.titleText = view.findViewById(R.id.txtMenu);

            // Picked once per inflated row, so a recycled row keeps the same fallback color for
            // whichever service it shows next.
            holder.iconColor = colorGenerator.getRandomColor();

            view.setTag(holder);

        } else {

            holder = (MenuViewHolder) view.getTag();

        }

        Service service = services.get(position);

        holder.titleText.setText(service.getTitle());


        // For this id the placeholder text is hidden and only the asset icon is tried. If no asset
        // loads, no tile is drawn and the row keeps whatever background it had before.
        if ("20089".equals(service.getId())) {

            holder.defaultText.setVisibility(View.GONE);
            setIconFromAsset(holder.iconLayout, service);

        } else if("5987678".equals(service.getId())){

            // This id always uses the bundled home drawable rather than an asset or a tile.
            holder.defaultText.setVisibility(View.GONE);
            holder.iconLayout.setBackgroundResource(R.drawable.ic_home_black_48dp);

        } else {

            // The placeholder text is hidden only when no asset loads. Nothing here makes it
            // visible again, so a recycled row keeps it hidden.
            if (!setIconFromAsset(holder.iconLayout, service)) {

                holder.defaultText.setVisibility(View.GONE);

                if (database.hasColor(service.getUri())) {

                    int color = database.getColor(service.getUri());

                    Logger.log("" + color);

                    // A stored color gives white, bold, upper-case text on that color. The letter
                    // is the title's first character in upper case, so a title of "airtime" shows
                    // "A", and an empty title throws StringIndexOutOfBoundsException.
                    TextDrawable tile = TextDrawable.builder().beginConfig().textColor(Color.WHITE).
                            useFont(Typeface.DEFAULT).bold().toUpperCase().endConfig().buildRound(Character.toString(service.getTitle().charAt(0)).toUpperCase(), color);

                    holder.iconLayout.setBackgroundDrawable(tile);

                } else {

                    TextDrawable tile = TextDrawable.builder().buildRound(Character.toString(service.getTitle().charAt(0)).toUpperCase(), holder.iconColor);
                    holder.iconLayout.setBackgroundDrawable(tile);

                }

            }

        }





        return view;
    }


    /**
     * Sets services/<uri>.png from the app assets as the layout background and returns true. If
     * the file cannot be opened, it logs the message and returns false, and the background stays
     * as it was.
     */
    private boolean setIconFromAsset(FrameLayout layout, Service service) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        try {

            in = assetManager.open("services/" + service.getUri() + ".png");
            Drawable background = Drawable.createFromStream(in, service.getUri());

            // setBackground exists only from Jelly Bean. Older releases need setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(background);
            } else {
                layout.setBackgroundDrawable(background);
            }

            in.close();

            return true;
        } catch (IOException ex) {

            Logger.log(ex.getMessage() + " ");

        }

        return false;
    }


    private class MenuViewHolder {

        FrameLayout iconLayout;
        TextView defaultText;
        TextView titleText;
        int iconColor;
    }


}
