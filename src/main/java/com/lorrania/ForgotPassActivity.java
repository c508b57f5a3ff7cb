/*
 * Collects a mobile number and an email address, asks the user to confirm, and then sends a
 * forgot-password request tagged with the device id to the stored domain's controller, showing the
 * server's message as the result. The flow is validateInputs → confirmReset → submitReset →
 * ResetPasswordTask → showResultDialog. On the result dialog, OK either clears the fields after a
 * failure or opens MainActivity after a success. controllerUrl is computed once in onCreate, so a
 * domain saved later is not seen by this instance. Back and the up arrow both close the screen
 * with a slide-out animation.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lorrania.util.DeviceInfo;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mobileInput;
    private EditText emailInput;
    private Button resetButton;
    private String controllerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (ServerConfig.getDomainName(this) != null) {
            controllerUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            // With no stored domain, the URL is just "/" plus the controller name, a path with no
            // host.
            controllerUrl = "/" + CryptoLib.getController();
        }

        mobileInput = (EditText) findViewById(R.id.etMobileNumber);
        emailInput = (EditText) findViewById(R.id.etEmailAddress);

        resetButton = (Button) findViewById(R.id.btnReset);
        resetButton.setOnClickListener(this);

        // Done on the email field is the keyboard counterpart of the Reset button. It returns true
        // even when validation fails, so the key action is consumed either way.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(validateInputs()) {
                        confirmReset();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both fields are checked without short-circuit so each can show its own error. Only presence
     * is required, not format.
     */
    private boolean validateInputs() {
        boolean mobileValid = InputValidator.validateRequired(mobileInput);
        boolean emailValid = InputValidator.validateRequired(emailInput);

        if (!(mobileValid && emailValid)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it; only Yes sends the request.
     */
    private void confirmReset() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.fpass));
        dialog.setMessage(getResources().getString(R.string.reset_title));
        dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The send starts before this dialog is dismissed; the task then shows its own
                // progress dialog.
                submitReset();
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

    private void submitReset() {
        KeyboardUtils.hideKeyboard(emailInput, this);

        // The outer map carries the action and the device id. The user fields are turned into JSON
        // by RequestEncoder.toJson and nested as one value under CryptoLib.getParameter(), and
        // then the whole map goes through encryptMap.
        Map<String, String> params = new HashMap<String, String>();
        params.put(CryptoLib.getAction(), ApiParams.forgotPasswordAction());
        // Keys come from ApiParams.forgotPasswordKeys by index: 0 is the device id, 1 the email
        // and 2 the mobile number, so the array order must match this use.
        params.put(ApiParams.forgotPasswordKeys[0], DeviceInfo.getDeviceId(this));

        Map<String, String> req_data = new HashMap<String, String>();
        req_data.put(ApiParams.forgotPasswordKeys[1], emailInput.getText().toString().trim());
        req_data.put(ApiParams.forgotPasswordKeys[2], mobileInput.getText().toString().trim());
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        String encoded = RequestEncoder.encryptMap(params);
        HttpRequest request = new HttpRequest();
        request.setUrl(controllerUrl);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), encoded);
        Logger.log(request.getUrl() + " " + request.getParams());

        // When offline, only a toast is shown and no request is made.
        if(NetworkUtil.isConnected(this)) {
            new ResetPasswordTask(this, request).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back key below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes directly with a slide animation, and returning true stops the default back
        // handling.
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
            confirmReset();
        }
    }

    /**
     * fail chooses what OK does: true clears both fields for a retry, and false opens MainActivity
     * and closes this screen. cntx supplies only the OK label.
     */
    private void showResultDialog(Context cntx, String title, String msg, final boolean fail) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(cntx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fail) {
                    clearFields();
                } else {
                    goToMain();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Here the transition is set before finish(), and finish() removes this screen from the back
     * stack.
     */
    private void goToMain() {
        Intent in = new Intent(this, MainActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    private void clearFields() {
        mobileInput.setText("");
        emailInput.setText("");
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progressDialog;

        public ResetPasswordTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ForgotPassActivity.this, "", ForgotPassActivity.this.getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Unlike the other tasks, dismissal here has no isShowing check or try/catch.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (serverResponse != null) {
                JSONObject response_reset;
                Logger.log(serverResponse);
                try {
                    response_reset = new JSONObject(serverResponse.trim());
                    // "data" is parsed before "response" is checked, so a reply without a parsable
                    // "data" string goes to the JSONException branch even when "response" is
                    // present. The server's "msg" is shown on success and on error alike.
                    JSONObject data_reset = new JSONObject(response_reset.getString("data"));
                    if (response_reset.getString("response").equalsIgnoreCase("VALID")) {
                        showResultDialog(this.context, "Success", data_reset.getString("msg"), false);
                    } else {
                        showResultDialog(this.context, "Error", data_reset.getString("msg"), true);
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + "");
                    // Malformed JSON and a null reply both show the generic server error with
                    // fail=true, so OK clears the fields.
                    showResultDialog(this.context, "Error", this.context.getResources().getString(R.string.serv_error), true);
                }
            } else {
                showResultDialog(this.context, "Error", this.context.getResources().getString(R.string.serv_error), true);
            }
        }
    }
}
