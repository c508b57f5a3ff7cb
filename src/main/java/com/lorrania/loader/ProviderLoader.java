/*
 * Runs one blocking HTTP call on the loader's worker thread and turns the reply into Card objects.
 * The reply is parsed in two steps: first an outer object holding a status and a data string, then
 * that string as JSON holding the providers array. Each Card gets only a code and a name, and the
 * list comes back complete or empty, never partly filled.
 */
package com.lorrania.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Card;
import com.lorrania.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the bill-pay providers of BillPayFragment. A VALID reply's data is
 * {"providers":[{"code":..,"name":..}]}; no reply, another status or bad JSON gives an empty list.
 * The screen calls forceLoad() right after initLoader, so starting the loader fetches nothing
 * more.
 */
public class ProviderLoader extends AsyncTaskLoader<ArrayList<Card>> {
    /**
     * Set once in the constructor; every forceLoad sends this same request again.
     */
    private HttpRequest request;

    public ProviderLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Card> loadInBackground() {
        ArrayList<Card> providers = new ArrayList<Card>();
        // Blocks this background thread until the call ends; a null result means there was no
        // reply at all.
        String response = HttpClient.execute(request);
        if (response == null) {
            return providers;
        }
        try {
            JSONObject object = new JSONObject(response.trim());
            // A reply without a "response" key throws here and ends in the catch. The match
            // ignores case, so "valid" passes too.
            if (object.getString("response").equalsIgnoreCase("VALID")) {
                // data is read as a string and parsed a second time, so it must itself hold JSON
                // text.
                JSONArray array = new JSONObject(object.getString("data")).getJSONArray("providers");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Card provider = new Card();
                    // A provider that lacks code or name throws, which drops the whole list and
                    // not just that item.
                    provider.setCode(item.getString("code"));
                    provider.setName(item.getString("name"));
                    providers.add(provider);
                }
            }
        } catch (JSONException e) {
            // Appending "" turns a null exception message into the text "null", so Logger never
            // receives null.
            Logger.log(e.getMessage() + "");
            // Removes what earlier items added: a bad fourth item after three good ones yields an
            // empty list, not three.
            providers.clear();
        }
        return providers;
    }
}
