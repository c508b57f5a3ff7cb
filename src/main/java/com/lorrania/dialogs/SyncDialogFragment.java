/*
 * Fetches the user's account and service list from the server and replaces the local copies,
 * showing a translucent progress view while it runs. onCreate prepares database access and casts
 * the host to CompletionCallback. onCreateView restores the token, builds the encrypted sync
 * request and starts SyncTask when the device is online. SyncTask parses the reply on a background
 * thread, rewrites t_user and t_services, adds the built-in dashboard entries and any missing
 * colors, and then calls onComplete on the host only when the reply was valid. setToken must be
 * called before the dialog is first shown.
 */
package com.lorrania.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.lorrania.CryptoLib;
import com.lorrania.R;
import com.lorrania.callback.CompletionCallback;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Service;
import com.lorrania.model.UserModel;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDialogFragment extends DialogFragment {

    private DatabaseAccess database;
    /**
     * Sent with each sync and kept across recreation under key TKN.
     */
    private String token;
    private Activity activity;
    /**
     * Stays null when the host does not implement CompletionCallback, and then a finished sync is
     * not reported.
     */
    private CompletionCallback listener;
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

    /**
     * Does the network call and all database writes off the UI thread; its result is "1" on
     * success and null otherwise.
     */
    private class SyncTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;

        public SyncTask(Context context, HttpRequest request){
            this.context = context;
            this.request = request;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Without response text, parsing is skipped and the task returns null.
            String response = HttpClient.execute(this.request);
            if(response != null){
                Logger.log(response);
                try {
                    JSONObject obj = new JSONObject(response.trim());
                    // Only a response field of VALID, in any letter case, changes the database;
                    // any other value falls through to return null.
                    if(obj.getString("response").equalsIgnoreCase("VALID")){
                        // data is read as text and parsed again, so it works both as a nested
                        // object and as a JSON-encoded string.
                        JSONObject dataObj = new JSONObject(obj.getString("data"));
                        UserModel user = new UserModel();
                        user.setUsername(dataObj.getString("username"));
                        user.setFullname(dataObj.getString("fullname"));
                        user.setMobile(dataObj.getString("mobile"));
                        user.setEmail(dataObj.getString("username"));
                        user.setType(Integer.parseInt(dataObj.getString("type")));
                        // A balance such as "150.25 BDT" becomes "150.25" before parsing.
                        user.setBalance(Double.parseDouble(stripCurrency(dataObj.getString("balance"))));
                        //Save notice and front message
                        DeviceUtil.saveNotice(this.context, dataObj.getString("notice"), dataObj.getString("frontmsg"));
                        // A login value of "true" in any case becomes "1", any other becomes "0",
                        // the form getLoggedInUser filters on.
                        if(dataObj.getString("login").equalsIgnoreCase("true")){
                            user.setLogin("1");
                        }else {
                            user.setLogin("0");
                        }

                        // The tables are emptied before the services array is read, so a parse
                        // failure partway leaves the user row and only the services inserted so
                        // far.
                        database.open();
                        database.clearUsers();
                        database.clearServices();
                        database.insertUser(user);
                        JSONArray array = dataObj.getJSONArray("services");
                        for(int i = 0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            Service service = new Service();
                            service.setId(object.getString("id"));
                            service.setTitle(object.getString("title"));
                            service.setUri(object.getString("spaceuri"));
                            service.setType(Integer.parseInt(object.getString("type")));
                            service.setEnable(Integer.parseInt(object.getString("enable")));
                            service.setMinimum(Double.parseDouble(object.getString("min_amnt")));
                            service.setMaximum(Double.parseDouble(object.getString("max_amnt")));
                            service.setMinLength(Integer.parseInt(object.getString("min_length")));
                            service.setMaxLength(Integer.parseInt(object.getString("max_length")));
                            service.setRiskAmount(Double.parseDouble(object.getString("risk_amount")));
                            service.setRequiredPin(Integer.parseInt(object.getString("require_pin")));
                            service.setShorting(Integer.parseInt(object.getString("short")));
                            database.insertService(service);
                            // A service keeps the color it got on its first sync, because t_colors
                            // is keyed by uri and not cleared here.
                            if(!database.hasColor(service.getUri())){
                                database.insertColor(service.getUri(), colorGenerator.getRandomColor());
                            }
                        }

                        // Adds the app's built-in dashboard entries to the same table, enabled
                        // with zero limits, so getActiveServices returns them mixed with server
                        // services in shorting order.
                        String[] dmenu = activity.getResources().getStringArray(R.array.dashmenues);
                        for(int i=0; i<dmenu.length; i++){
                            // Each entry reads title##order##type##uri; "Top up##5##2##topup"
                            // gives title Top up, id "5", shorting 5, type 2 and uri topup.
                            String[] vals = dmenu[i].split("##");
                            Service service = new Service();
                            service.setTitle(vals[0]);
                            service.setId(vals[1]); //the second field is used as both id and sort order
                            service.setType(Integer.parseInt(vals[2]));
                            service.setUri(vals[3]);
                            service.setEnable(1);
                            service.setRequiredPin(0);
                            service.setMaximum(0.0);
                            service.setMinimum(0.0);
                            service.setMinLength(0);
                            service.setMaxLength(0);
                            service.setRiskAmount(0.0);
                            service.setShorting(Integer.parseInt(vals[1]));
                            database.insertService(service);
                            if(!database.hasColor(service.getUri())){
                                database.insertColor(service.getUri(), colorGenerator.getRandomColor());
                            }
                        }

                        return "1";
                    }
                }catch (JSONException ex){
                    // A malformed reply is only logged, and the task then returns null.
                    Logger.log("" +ex.getMessage());
                }finally {
                    // closed however the reply's rows end; closing an unopened database does nothing
                    database.close();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            notifyFinished(result);
        }

        protected void notifyFinished(String result){
            // Only a non-null result reaches onComplete; failure with a missing host callback or
            // without one ends without notice.
            if(result!=null && listener!=null) {
                listener.onComplete();
            }
        }
    }

    public static SyncDialogFragment newInstance(){
        return new SyncDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a translucent theme, so the progress layout is drawn over the current
        // screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        database = new DatabaseAccess(getActivity());
        try{
            // The host is optional: a failed cast is printed and listener stays null.
            listener = (CompletionCallback) getActivity();
        }catch (ClassCastException ex){
            ex.printStackTrace();
        }
        activity = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("TKN", token);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated fragment gets its token back here, before the request is built.
        if(savedInstanceState!=null){
            token = savedInstanceState.getString("TKN");
        }

        // Offline, a toast is shown and no task starts, so onComplete is not called.
        if(NetworkUtil.isConnected(activity)){
            // The parameters are encoded to JSON with the token encrypted first, then sent as one
            // value under the default action key.
            String url = ServerConfig.getDomainName(getActivity())+ "/" + CryptoLib.getController();
            Map<String, String> params = new HashMap<String, String>();
            params.put(CryptoLib.getAction(), ApiKeys.getSyncAction());
            params.put(CryptoLib.getToken(), RequestEncoder.encryptString(token));
            String request  = RequestEncoder.toJson(params);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(url);
            httpRequest.setMethod(CryptoLib.getMethod());
            httpRequest.addParam(CryptoLib.getDefaultAction(), request);
            // This runs each time the view is created, so a recreated dialog sends the sync again.
            new SyncTask(activity, httpRequest).execute();
        }else {
            Toast.makeText(activity, this.activity.getResources().getString(R.string.no_internet),Toast.LENGTH_LONG).show();
        }

        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String stripCurrency(String value){
        // Only " BDT" with its leading space is removed; other values are returned unchanged.
        if(value.contains("BDT")){
            return value.replace(" BDT", "");
        }
        return value;
    }
}
