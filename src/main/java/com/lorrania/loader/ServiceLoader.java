/*
 * Loads a list of operators in the background. One blocking call fetches the reply, whose status
 * must be VALID. Its data string is then parsed again into the operators array, and each entry
 * becomes an Operator with only id and name set. A subclass reuses this loader as it stands for
 * another screen.
 */
package com.lorrania.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Operator;
import com.lorrania.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the operators of DataPackageActivity. A VALID reply's data is
 * {"operators":[{"id":..,"name":..}]}; no reply, another status or bad JSON gives an empty list.
 * The screen calls forceLoad() right after initLoader, so starting the loader fetches nothing
 * more.
 */
public class ServiceLoader extends AsyncTaskLoader<ArrayList<Operator>> {
    /**
     * Stored once; each load sends this same request.
     */
    private HttpRequest request;

    public ServiceLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Operator> loadInBackground() {
        ArrayList<Operator> operators = new ArrayList<Operator>();
        // Blocking is fine here because loadInBackground runs off the main thread. null means
        // there was no reply.
        String response = HttpClient.execute(request);
        if (response == null) {
            return operators;
        }
        try {
            JSONObject object = new JSONObject(response.trim());
            // A missing status key throws and is caught. The comparison ignores case, so "VALID"
            // and "valid" both fill the list.
            if (object.getString("response").equalsIgnoreCase("VALID")) {
                // data holds JSON as text, which is why a second JSONObject is built from it.
                JSONArray array = new JSONObject(object.getString("data")).getJSONArray("operators");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Operator operator = new Operator();
                    // Only id and name are set, so code stays null on these operators.
                    operator.setId(item.getString("id"));
                    operator.setName(item.getString("name"));
                    operators.add(operator);
                }
            }
        } catch (JSONException e) {
            // + "" turns a null message into "null" before logging.
            Logger.log(e.getMessage() + "");
            // Discards earlier items, so a failure on any entry gives an empty list rather than a
            // partial one.
            operators.clear();
        }
        return operators;
    }
}
