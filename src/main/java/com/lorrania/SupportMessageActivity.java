/*
 * Shows the message thread of one support ticket, received as intent extra "SPP", and lets the
 * user post replies to it. Loader 0, a MessageListLoader, gets the thread with a request that
 * onCreateLoader builds once from the ticket id, so a reload that needs a new request destroys the
 * loader first. A reply is built in sendMessage and posted on a background AsyncTask. A valid
 * answer clears the input and reloads the thread, while a rejected or unreadable one shows an
 * error dialog. Pull to refresh reloads with the swipe indicator instead of the progress wheel.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.adapter.MessageListAdapter;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Message;
import com.lorrania.model.SupportTicket;
import com.lorrania.loader.MessageListLoader;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportMessageActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<Message>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private String url;
    private Toolbar toolbar;

    /**
     * The ticket being viewed: its title becomes the screen title, and its id goes into both the
     * thread request and each reply.
     */
    private SupportTicket message;
    private ArrayList<Message> messages = new ArrayList<Message>();
    private ListView messagesList;
    private ProgressWheel progressWheel;
    private LinearLayout composeBar;
    private EditText messageInput;
    private ImageButton sendButton;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.support_message_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The extra must be present, because its title is read right away.
        message = (SupportTicket) getIntent().getSerializableExtra("SPP");
        getSupportActionBar().setTitle(message.getTitle());

        if (ServerConfig.getDomainName(this) != null) {
            url = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            url = "/" + CryptoLib.getController();
        }

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.msgContainer);

        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.blue),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.purple));

        refreshLayout.setOnRefreshListener(this);
        messagesList = (ListView) findViewById(R.id.lvMessages);

        composeBar = (LinearLayout) findViewById(R.id.llMsgCompose);
        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageButton) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        // The first load is not a refresh, so the progress wheel shows until onLoadFinished hides
        // it.
        loadMessages(false);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // the same check as the send button: no empty reply is posted
                    if (hasInputText()) sendMessage();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * initLoader returns loader 0 if it already exists, and forceLoad then fetches again with that
     * loader's request. Without a connection nothing is fetched and only a toast appears.
     */
    private void loadMessages(boolean isRefresh) {
        if (NetworkUtil.isConnected(this)) {
            if (!isRefresh) progressWheel.setVisibility(View.VISIBLE);
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            // no load starts, so none will stop a pull to refresh's spinner
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        boolean result = false;

        // Back closes the screen with the same slide animation as the Up button and consumes the
        // key.
        if (i == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            result = true;
        } else {
            result = super.onKeyDown(i, keyEvent);
        }

        return result;
    }

    private boolean hasInputText() {
        // Both the send button and the Done key send only when the input passes this required
        // check.
        return InputValidator.validateRequired(messageInput);
    }

    @Override
    public void onClick(View view) {
        if (hasInputText()) {
            sendMessage();
        }
    }

    /**
     * Builds the reply from the ticket id and the trimmed input, encrypts it with the action and
     * the user token, and posts it through SendMessageTask. The input is cleared only after a
     * valid answer, so a failed send leaves the text in place for another try.
     */
    private void sendMessage() {
        KeyboardUtils.hideKeyboard(messageInput, this);

        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put(CryptoLib.getAction(), ApiKeys.getSupportAction());
        requestMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        Map<String, String> params = new HashMap<String, String>();
        params.put(ApiKeys.params[0], ApiKeys.params[7]);
        params.put(ApiKeys.params[6], message.getId());
        params.put(ApiKeys.params[3], messageInput.getText().toString().trim());
        requestMap.put(CryptoLib.getParameter(), RequestEncoder.toJson(params));

        String encodedRequestString = RequestEncoder.encryptMap(requestMap);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setMethod(CryptoLib.getMethod());
        httpRequest.addParam(CryptoLib.getDefaultAction(), encodedRequestString);
        // The connection is checked only after the request is built; without one, a long toast
        // appears and nothing is sent.
        if (NetworkUtil.isConnected(this)) {
            new SendMessageTask(this, httpRequest).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request, with the ticket id and the thread action, stays fixed for the life of this
     * loader; forced loads in loadMessages reuse it.
     */
    @Override
    public Loader<ArrayList<Message>> onCreateLoader(int i, Bundle bundle) {
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put(CryptoLib.getAction(), ApiKeys.getSupportAction());
        requestMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        Map<String, String> params = new HashMap<String, String>();
        params.put(ApiKeys.params[0], ApiKeys.params[5]);
        params.put(ApiKeys.params[6], message.getId());
        requestMap.put(CryptoLib.getParameter(), RequestEncoder.toJson(params));

        String encodedRequestString = RequestEncoder.encryptMap(requestMap);
        Logger.log(encodedRequestString);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);
        httpRequest.setMethod(CryptoLib.getMethod());
        httpRequest.addParam(CryptoLib.getDefaultAction(), encodedRequestString);

        return new MessageListLoader(this, httpRequest);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Message>> loader, ArrayList<Message> data) {
        // A null or empty result keeps the current list and adapter; otherwise a new adapter is
        // made over the delivered list. Either way both progress indicators stop.
        if (data != null && data.size() > 0) {
            messages.clear();
            messages = data;
            MessageListAdapter adapter = new MessageListAdapter(this, messages);
            messagesList.setAdapter(adapter);
        }

        refreshLayout.setRefreshing(false);
        progressWheel.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Message>> loader) {

    }

    @Override
    public void onRefresh() {
        // Destroying first makes onCreateLoader build a new loader and request; the refresh flag
        // keeps the progress wheel hidden behind the swipe indicator.
        getSupportLoaderManager().destroyLoader(0);
        loadMessages(true);
    }

    /**
     * The dialog cannot be closed with back or by tapping outside, only with OK. The builder takes
     * its theme from this activity, while the OK text comes from the given context.
     */
    private void showDialog(Context context, String title, String message, boolean isError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // Sends a reply on the ticket in the background
    private class SendMessageTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        /**
         * Shown in onPreExecute and dismissed first thing in onPostExecute.
         */
        private ProgressDialog progressDialog;

        public SendMessageTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // A modal dialog with an empty title covers the screen while the reply is sent.
            progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.sending));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; the raw response goes to onPostExecute, which ignores
            // null.
            return HttpClient.execute(request);
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialog != null) progressDialog.dismiss();

            // A null response only closes the progress dialog, and no error is shown.
            if (response != null) {
                Logger.log(response);
                try {
                    JSONObject objResponse = new JSONObject(response.trim());
                    // data is read before the status, so a response without it goes to the catch
                    // below and shows the generic send error.
                    JSONObject objData = new JSONObject(objResponse.getString("data"));

                    String status = objResponse.getString("response");

                    // On success the input is cleared and loader 0 is rebuilt, with the progress
                    // wheel shown, so the thread reloads with the new reply.
                    if (status.equalsIgnoreCase("VALID")) {
                        messageInput.setText("");
                        // reload
                        getSupportLoaderManager().destroyLoader(0);
                        loadMessages(false);
                    } else {
                        // A rejected reply shows the server's msg text from data, and the input
                        // keeps its text.
                        showDialog(context, "Error", objData.getString("msg"), false);
                    }
                } catch (JSONException e) {
                    Logger.log("" + e.getMessage());
                    showDialog(context, "Error", "Could not send your message", false);
                }
            }
        }
    }
}
