/*
 * Changes a credential in steps: onCreate calls setUpForm, a click validates all fields, a yes/no
 * dialog confirms, submitChange builds the request and ChangeTask sends it. The protected fields
 * hold the dialog text, action name and request keys. Subclasses overwrite them, together with the
 * form views, in setUpForm, and they swap the match check and the success hook. The request is an
 * encrypted outer map of action, token and a JSON params map holding the current and new values. A
 * VALID reply calls onChanged with the submitted value, clears all three fields and shows the
 * server's message.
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
 * Changes the password; ChangePinActivity changes the PIN through the same steps, with its own
 * form, match check, request keys and no stored value.
 */
public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    protected EditText currentInput;
    protected EditText newInput;
    protected EditText confirmInput;
    protected Button changeButton;
    protected String confirmTitle = "Change Password";
    protected String confirmMessage = "Do you want to change your password?";
    /**
     * Defaults for the password form. They are set at construction, before onCreate, so a
     * subclass's setUpForm can overwrite them later.
     */
    protected String action = ApiKeys.getChangePasswordAction();
    protected String currentKey = ApiKeys.getPasswordKey();
    protected String newKey = ApiKeys.getNewPasswordKey();
    /**
     * Built in onCreate: <domain>/api, or just /api when no domain is stored.
     */
    private String controllerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (ServerConfig.getDomainName(this) != null) {
            controllerUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            controllerUrl = "/" + CryptoLib.getController();
        }

        // setUpForm must run before the listener is attached, because it calls setContentView and
        // assigns changeButton. A subclass override must do the same.
        setUpForm();
        changeButton.setOnClickListener(this);
    }

    protected void setUpForm() {
        setContentView(R.layout.change_password_layout);
        currentInput = (EditText) findViewById(R.id.etCurrentPassword);
        newInput = (EditText) findViewById(R.id.etNewPassword);
        confirmInput = (EditText) findViewById(R.id.etConfirmPassword);
        changeButton = (Button) findViewById(R.id.btnChangePassword);
    }

    /**
     * Hook for the new/confirm check. The base form uses the password rule and ChangePinActivity
     * swaps in the PIN rule.
     */
    protected boolean newValuesMatch() {
        return InputValidator.validatePasswordMatch(newInput, confirmInput);
    }

    /** Keeps the new password for the next sign-in. */
    protected void onChanged(String newValue) {
        // Called only after a VALID reply, with the value that was submitted, not whatever the
        // field holds by then.
        DeviceUtil.saveLoginState(this, ServerConfig.getDomainName(this), DeviceUtil.getUserId(this), newValue, true);
    }

    private boolean validateInputs() {
        // All three checks run into locals before they are combined, so none is skipped by
        // short-circuiting and every field gets its own check.
        boolean current = InputValidator.validateRequired(currentInput);
        boolean fresh = InputValidator.validateRequired(newInput);
        boolean confirm = InputValidator.validateRequired(confirmInput);

        // The match check runs only when all three fields pass validateRequired.
        return current && fresh && confirm && newValuesMatch();
    }

    private void confirmChange() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(confirmTitle);
        dialog.setMessage(confirmMessage);
        dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request is started before the confirm dialog is dismissed. The no button
                // just closes the dialog and sends nothing.
                submitChange();
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void submitChange() {
        KeyboardUtils.hideKeyboard(confirmInput, this);
        // Read once and handed to the task, so onChanged gets exactly the value that was sent.
        String newValue = newInput.getText().toString().trim();

        Map<String, String> params = new HashMap<String, String>();
        // Uses the action field, so the same code sends either a password or a PIN change
        // depending on what setUpForm set.
        params.put(CryptoLib.getAction(), action);
        params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        Map<String, String> req_data = new HashMap<String, String>();
        // The current value goes under currentKey and the new one under newKey, both trimmed; the
        // confirm field is never sent.
        req_data.put(currentKey, currentInput.getText().toString().trim());
        req_data.put(newKey, newValue);
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        HttpRequest request = new HttpRequest();
        request.setUrl(controllerUrl);
        request.setMethod(CryptoLib.getMethod());
        // The whole outer map, token included, is encrypted into the single form field that all
        // requests use.
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(params));

        // When offline, only a toast is shown. The fields keep their text and no request is made.
        if (NetworkUtil.isConnected(this)) {
            new ChangeTask(this, request, newValue).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Runs after finish so the leaving screen slides right instead of using the default
            // animation.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // The confirm dialog opens only when validateInputs passes. Otherwise the fields are left
        // as they are.
        if (validateInputs()) {
            confirmChange();
        }
    }

    private void showResultDialog(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so only the OK button closes it.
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
     * Called only on success, after onChanged has already received the new value.
     */
    private void clearFields() {
        currentInput.setText("");
        newInput.setText("");
        confirmInput.setText("");
    }

    /**
     * One-shot task that carries the submitted new value through to the success hook.
     */
    private class ChangeTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private String newValue;
        private ProgressDialog progressDialog;

        public ChangeTask(Context context, HttpRequest request, String newValue) {
            this.context = context;
            this.request = request;
            this.newValue = newValue;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the network call and dismissed at the start of
            // onPostExecute.
            progressDialog = ProgressDialog.show(this.context, "", getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread. A null result means no usable reply.
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (serverResponse == null) {
                // A null reply shows the generic error and leaves the fields filled.
                showResultDialog("Error", getResources().getString(R.string.serv_error));
                return;
            }
            Logger.log(serverResponse);
            try {
                JSONObject response = new JSONObject(serverResponse.trim());
                // data is parsed before the status check. A reply without a data object goes to
                // the catch and shows the generic error.
                JSONObject data = new JSONObject(response.getString("data"));
                if (response.getString("response").equalsIgnoreCase("VALID")) {
                    // Order matters: the value is passed on and the fields are cleared only on a
                    // case-insensitive VALID status.
                    onChanged(newValue);
                    clearFields();
                    showResultDialog("Success", data.getString("msg"));
                } else {
                    showResultDialog("Error", data.getString("msg"));
                }
            } catch (JSONException e) {
                // Covers any missing key or malformed JSON in the reply. Nothing is cleared or
                // saved.
                Logger.log(e.getMessage() + "");
                showResultDialog("Error", getResources().getString(R.string.serv_error));
            }
        }
    }
}
