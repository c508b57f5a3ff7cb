/*
 * Fetches the report lines in the background with one blocking call and maps each entry to a
 * Report holding four strings. The outer reply carries a status and a data string. That string is
 * parsed again to reach the reports array, and service, title, amount and cost are copied as text
 * with no number conversion. A parse failure anywhere throws away everything built so far.
 */
package com.lorrania.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Report;
import com.lorrania.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the report lines of ReportActivity. A VALID reply's data is
 * {"reports":[{"service":..,"title":..,"amount":..,"cost":..}]}; no reply, another status or bad
 * JSON gives an empty list. The screen calls forceLoad() right after initLoader on every resume,
 * so starting the loader fetches nothing more.
 */
public class ReportLoader extends AsyncTaskLoader<ArrayList<Report>> {
    /**
     * Kept for the loader's lifetime; each resume's forceLoad sends this same request again.
     */
    private HttpRequest request;

    public ReportLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Report> loadInBackground() {
        ArrayList<Report> reports = new ArrayList<Report>();
        // Runs on the AsyncTaskLoader's worker thread, so the wait does not block the screen. null
        // here stands for no reply.
        String response = HttpClient.execute(request);
        if (response == null) {
            return reports;
        }
        try {
            JSONObject object = new JSONObject(response.trim());
            // getString throws when the status key is missing, which lands in the catch. Any
            // status other than VALID, in any case, skips the loop and returns the empty list.
            if (object.getString("response").equalsIgnoreCase("VALID")) {
                // The data value holds JSON as text, so it is parsed on its own to reach the
                // array.
                JSONArray array = new JSONObject(object.getString("data")).getJSONArray("reports");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Report report = new Report();
                    // Every entry needs all four keys; one missing key throws and ends the whole
                    // load.
                    report.setServiceCode(item.getString("service"));
                    report.setTitle(item.getString("title"));
                    report.setAmount(item.getString("amount"));
                    report.setCost(item.getString("cost"));
                    reports.add(report);
                }
            }
        } catch (JSONException e) {
            // The + "" keeps a null message from reaching Logger as null.
            Logger.log(e.getMessage() + "");
            // Clears rows added before the failing entry, so the screen never sees a partial
            // report.
            reports.clear();
        }
        return reports;
    }
}
