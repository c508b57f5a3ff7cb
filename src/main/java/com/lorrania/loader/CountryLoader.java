/*
 * Fetches and parses the country list on the loader's worker thread. The request is prepared by
 * the caller and kept for every load. Each array entry becomes one Country built from three string
 * fields, and the list is returned to the loader's callbacks.
 */
package com.lorrania.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Country;
import com.lorrania.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the countries of GlobalActivity. A VALID reply's data is
 * {"countries":[{"id":..,"name":..,"dialCode":..}]}; no reply, another status or bad JSON gives an
 * empty list. The screen calls forceLoad() right after initLoader, so starting the loader fetches
 * nothing more.
 */
public class CountryLoader extends AsyncTaskLoader<ArrayList<Country>> {
    private HttpRequest request;

    public CountryLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Country> loadInBackground() {
        ArrayList<Country> countries = new ArrayList<Country>();
        // Blocking call; it runs here because loadInBackground is already off the UI thread.
        String response = HttpClient.execute(request);
        if (response == null) {
            return countries;
        }
        try {
            JSONObject object = new JSONObject(response.trim());
            // The status match ignores case. A non-VALID reply skips the block and returns the
            // empty list.
            if (object.getString("response").equalsIgnoreCase("VALID")) {
                JSONArray array = new JSONObject(object.getString("data")).getJSONArray("countries");
                for (int i = 0; i < array.length(); i++) {
                    // Every entry must have id, name and dialCode as values getString accepts; a
                    // missing one throws and ends the loop.
                    JSONObject item = array.getJSONObject(i);
                    Country country = new Country();
                    country.setId(item.getString("id"));
                    country.setName(item.getString("name"));
                    country.setDialCode(item.getString("dialCode"));
                    countries.add(country);
                }
            }
        } catch (JSONException e) {
            Logger.log(e.getMessage() + "");
            // Drops entries added before the failure. For example, if the third entry lacks
            // "dialCode", two countries have been added, then cleared, and an empty list is
            // returned.
            countries.clear();
        }
        return countries;
    }
}
