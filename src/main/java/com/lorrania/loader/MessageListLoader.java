/*
 * Fetches and parses one ticket's messages on the loader's worker thread, using a request the
 * caller built. Each array entry becomes one Message made from four string fields, in the order
 * the server sent them, and the list is delivered through the loader's callbacks.
 */
package com.lorrania.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Message;
import com.lorrania.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the messages of one support ticket for SupportMessageActivity. A VALID reply's data is
 * {"messages":[{"side":..,"sender":..,"text":..,"date":..}]}; no reply, another status or bad
 * JSON gives an empty list. The screen calls forceLoad() right after initLoader, so starting the
 * loader fetches nothing more.
 */
public class MessageListLoader extends AsyncTaskLoader<ArrayList<Message>> {
    private HttpRequest request;

    public MessageListLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Message> loadInBackground() {
        ArrayList<Message> messages = new ArrayList<Message>();
        // Blocking network call, allowed here because this method runs off the UI thread.
        String response = HttpClient.execute(request);
        if (response == null) {
            return messages;
        }
        try {
            JSONObject object = new JSONObject(response.trim());
            // Case-insensitive status check. Any other status leaves the list empty without
            // raising an error.
            if (object.getString("response").equalsIgnoreCase("VALID")) {
                // data is re-parsed from its string form before the messages array is read. A
                // missing array throws and is handled below.
                JSONArray array = new JSONObject(object.getString("data")).getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Message message = new Message();
                    // side, sender, text and date are all required. If any is absent, getString
                    // throws and the loop stops.
                    message.setSide(item.getString("side"));
                    message.setSender(item.getString("sender"));
                    message.setText(item.getString("text"));
                    message.setDate(item.getString("date"));
                    messages.add(message);
                }
            }
        } catch (JSONException e) {
            Logger.log(e.getMessage() + "");
            // Clears any messages already added, so a partly bad reply never shows a truncated
            // conversation. For example, if the fifth message has no "date", four are added and
            // then discarded.
            messages.clear();
        }
        return messages;
    }
}
