/*
 * Redeems a voucher number and PIN for the signed-in user. After validation and a confirmation
 * dialog, it sends the pair with the stored user token to the domain's controller and shows the
 * server's message. The flow is validateInputs → confirmRedeem → submitRedeem → RedeemTask →
 * showResultDialog, with controllerUrl built once in onCreate from ServerConfig. This screen never
 * navigates away on success; the fields are cleared as soon as a reply arrives and again on OK,
 * whatever the outcome.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.api.ApiParams;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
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

public class FundRequestActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText voucherInput;
    private EditText pinInput;
    private Button redeemButton;
    private String controllerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fund_req_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (ServerConfig.getDomainName(this) != null) {
            controllerUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            // With no stored domain, the URL is only "/" plus the controller name, with no host.
            controllerUrl = "/" + CryptoLib.getController();
        }

        voucherInput = (EditText) findViewById(R.id.etVoucherNumber);
        pinInput = (EditText) findViewById(R.id.etPinNumber);

        redeemButton = (Button) findViewById(R.id.btnRedeemVoucher);
        redeemButton.setOnClickListener(this);

        // Done on the PIN field validates and opens the confirmation, like the Redeem button, and
        // returns true even when validation fails.
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(validateInputs()) {
                        confirmRedeem();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both fields are checked without short-circuit so each can flag its own error, and only
     * presence is required.
     */
    private boolean validateInputs() {
        boolean voucherValid = InputValidator.validateRequired(voucherInput);
        boolean pinValid = InputValidator.validateRequired(pinInput);

        if (!(voucherValid && pinValid)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The confirmation cannot be cancelled by touching outside it; only Yes sends the redemption.
     */
    private void confirmRedeem() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.epin));
        dialog.setMessage(getResources().getString(R.string.redeem_title));
        dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitRedeem();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void submitRedeem() {
        KeyboardUtils.hideKeyboard(pinInput, this);

        // The action and the user token from DeviceUtil.getUserToken go in the outer map. Voucher
        // and PIN are nested as one JSON value under CryptoLib.getParameter(), and the whole map
        // is passed through encryptMap.
        Map<String, String> params = new HashMap<String, String>();
        params.put(CryptoLib.getAction(), ApiParams.redeemVoucherAction());
        params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        Map<String, String> req_data = new HashMap<String, String>();
        // ApiParams.voucherKeys is used by index: 0 is the voucher number and 1 is the PIN.
        req_data.put(ApiParams.voucherKeys[0], voucherInput.getText().toString().trim());
        req_data.put(ApiParams.voucherKeys[1], pinInput.getText().toString().trim());
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        String encoded = RequestEncoder.encryptMap(params);
        HttpRequest request = new HttpRequest();
        request.setUrl(controllerUrl);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), encoded);
        Logger.log(request.getUrl() + " " + request.getParams());

        // When offline, a toast is shown and nothing is sent.
        if(NetworkUtil.isConnected(this)) {
            new RedeemTask(this, request).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with a slide animation, and returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if (validateInputs()) {
            confirmRedeem();
        }
    }

    /**
     * When clearOnOk is true, OK empties both fields. Every call in this class passes true, so OK
     * always clears them.
     */
    private void showResultDialog(Context cntx, String title, String msg, final boolean clearOnOk) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(cntx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clearOnOk) {
                    clearFields();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void clearFields() {
        pinInput.setText("");
        voucherInput.setText("");
    }

    private class RedeemTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progressDialog;

        public RedeemTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // Unlike the domain check, the progress dialog is attached to the Context passed in,
            // which is this activity.
            progressDialog = ProgressDialog.show(this.context, "", FundRequestActivity.this.getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Dismissal is guarded so an exception from a detached window cannot stop the reply
            // handling, and the field is cleared in finally.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }

            // The fields are cleared before any reply is examined, so even a failed redemption
            // needs the voucher and PIN typed again.
            clearFields();

            if(serverResponse != null) {
                JSONObject response_redm;
                Logger.log(serverResponse);
                try {
                    response_redm = new JSONObject(serverResponse.trim());
                    // "data" is parsed before "response" is checked, so a reply without a parsable
                    // "data" string ends in the generic error branch. The server's "msg" is shown
                    // in both cases.
                    JSONObject data_redm = new JSONObject(response_redm.getString("data"));
                    if (response_redm.getString("response").equalsIgnoreCase("VALID")) {
                        showResultDialog(this.context, "Success", data_redm.getString("msg"), true);
                    } else {
                        showResultDialog(this.context, "Error", data_redm.getString("msg"), true);
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + "");
                    // Malformed JSON shows the generic server error instead of a server message.
                    showResultDialog(this.context, "Error", this.context.getResources().getString(R.string.serv_error), true);
                }
            } else {
                // no answer: the voucher may or may not be redeemed, so the user is told
                showResultDialog(this.context, "Error", this.context.getResources().getString(R.string.serv_error), true);
            }
        }
    }
}
