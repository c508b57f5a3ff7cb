/*
 * Sends a fund request for the entered amount and shows the server's reply in a dialog. A click
 * checks the amount field, then submitFund builds a request and hands it to AddFundTask. The
 * request is an outer map of action, token and a JSON params map, encrypted as a whole and posted
 * as one form field to controllerUrl. The task runs HttpClient.execute off the UI thread, then
 * dismisses its progress dialog and reads the reply's status and message. The amount field is
 * cleared only after a VALID reply.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.model.ApiKeys;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment gateway fund request: sends the amount and shows the server's message.
 */
public class AddFundActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText amountInput;
    private Button addButton;
    /**
     * Set once in onCreate and reused by every submit. With a stored domain it is <domain>/api;
     * with none it is only the relative path /api.
     */
    private String controllerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_fund_layout);

        // Up navigation is wired to onOptionsItemSelected below, which closes the screen the same
        // way the back key does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (ServerConfig.getDomainName(this) != null) {
            controllerUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            controllerUrl = "/" + CryptoLib.getController();
        }

        amountInput = (EditText) findViewById(R.id.etAmount);
        addButton = (Button) findViewById(R.id.btnAddFund);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // submitFund runs only when validateRequired passes for the amount; this screen checks
        // nothing else about the value before sending it.
        if (InputValidator.validateRequired(amountInput)) {
            submitFund();
        }
    }

    private void submitFund() {
        // Hides the keyboard first so the progress and result dialogs are not covered by it.
        KeyboardUtils.hideKeyboard(amountInput, this);

        // Outer map: action name and the signed-in user's token. The amount goes in a separate
        // inner map below.
        Map<String, String> params = new HashMap<String, String>();
        params.put(CryptoLib.getAction(), ApiKeys.getAddFundAction());
        params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        Map<String, String> req_data = new HashMap<String, String>();
        // The trimmed amount goes under the second entry of ApiKeys.amountKeys. For example, " 250
        // " is sent as "250".
        req_data.put(ApiKeys.amountKeys[1], amountInput.getText().toString().trim());
        // The inner map becomes JSON text stored under the outer params key, so the server gets
        // one nested value and not loose fields.
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        HttpRequest request = new HttpRequest();
        request.setUrl(controllerUrl);
        request.setMethod(CryptoLib.getMethod());
        // The whole outer map, including the token, is encrypted into a single value and posted as
        // the one form field every request uses.
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(params));

        // When offline, only a toast is shown. No task starts and the typed amount stays in the
        // field.
        if (NetworkUtil.isConnected(this)) {
            new AddFundTask(this, request).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish so the closing screen slides out to the right instead of using
            // the default transition.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here (true is returned), so the default back handling never runs and
        // the slide animation is always used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showResultDialog(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // The dialog can't be dismissed by tapping outside or by back; only the OK button closes
        // it.
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * One-shot task: it takes a request that is already built, and all of its UI work (progress
     * dialog, result dialog, clearing the field) happens on the UI thread before and after the
     * network call.
     */
    private class AddFundTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progressDialog;

        public AddFundTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, with an empty title. It is
            // dismissed first thing in onPostExecute.
            progressDialog = ProgressDialog.show(this.context, "", getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread. A null result is treated below as a server error.
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null reply skips JSON parsing and shows the generic server error string.
            if (serverResponse == null) {
                showResultDialog("Error", getResources().getString(R.string.serv_error));
                return;
            }
            Logger.log(serverResponse);
            try {
                JSONObject response = new JSONObject(serverResponse.trim());
                // data is parsed before the status is checked. Even an error reply must carry a
                // data object with msg; if it doesn't, the catch below shows the generic error.
                JSONObject data = new JSONObject(response.getString("data"));
                // The status match ignores case, so "valid" or "Valid" also count as success.
                if (response.getString("response").equalsIgnoreCase("VALID")) {
                    // Only success clears the amount. An error keeps it so the user can retry.
                    amountInput.setText("");
                    showResultDialog("Success", data.getString("msg"));
                } else {
                    showResultDialog("Error", data.getString("msg"));
                }
            } catch (JSONException e) {
                // Any parse failure, such as a missing "response", "data" or "msg", lands here and
                // shows the generic server error.
                Logger.log(e.getMessage() + "");
                showResultDialog("Error", getResources().getString(R.string.serv_error));
            }
        }
    }
}
