/*
 * Signs an agent in. onCreate skips to the dashboard when a login is already stored; otherwise it
 * wires the form. A Sign In tap or the keyboard's Done key passes validateInputs and reaches
 * submitLogin, which packs the credentials and device id into one encrypted form value and starts
 * LoginTask. LoginTask posts that value off the UI thread, then parses the reply on the UI thread:
 * a failure opens showErrorDialog, and success saves the session and continues to openVerification
 * or runSync. When the sync finishes, onComplete opens LoginActivity.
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.callback.CompletionCallback;
import com.lorrania.dialogs.SyncDialogFragment;
import com.lorrania.model.ApiKeys;
import com.lorrania.util.DeviceInfo;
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
 * Sign-in screen. A VALID reply stores the user, the token and the verification type; OTP and PIN
 * users verify the device first, NONE users are synced here and go to the grid dashboard.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompletionCallback {

    private EditText userIdInput;
    private EditText passwordInput;
    private Button signInButton;
    /**
     * Set once in onCreate from the stored domain name plus the controller path; with no domain it
     * is only "/" and that path. Every sign-in request is posted here.
     */
    private String controllerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored login skips the form, and the return keeps the rest of onCreate from setting a
        // layout and listeners on an activity that is already finishing.
        if (DeviceUtil.isLoggedIn(this)) {
            startActivity(new Intent(this, MainDashboardActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.sign_in_layout);

        if (ServerConfig.getDomainName(this) != null) {
            controllerUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            controllerUrl = "/" + CryptoLib.getController();
        }

        ((TextView) findViewById(R.id.txtBrandName)).setText(ServerConfig.getBrandName(this));
        userIdInput = (EditText) findViewById(R.id.etUserId);
        passwordInput = (EditText) findViewById(R.id.etPassword);

        signInButton = (Button) findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);

        findViewById(R.id.txtForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ForgotPassActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        // Done on the password keyboard runs the same onClick as the button; onClick never reads
        // its view, so passing the TextView is enough. Other actions return false so the keyboard
        // handles them as usual.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(v);
                    return true;
                }
                return false;
            }
        });
    }

    private boolean validateInputs() {
        // Both results are stored before they are combined, so the password check still runs when
        // the user id fails; a direct && would skip the second call.
        boolean userValid = InputValidator.validateRequired(userIdInput);
        boolean passValid = InputValidator.validateRequired(passwordInput);
        return userValid && passValid;
    }

    @Override
    public void onClick(View view) {
        if (validateInputs()) {
            submitLogin();
        }
    }

    private void submitLogin() {
        KeyboardUtils.hideKeyboard(passwordInput, this);
        // Both values are trimmed, so leading or trailing spaces in the password are never sent.
        String userId = userIdInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        // The request is nested: the inner map (user id, password, device id) becomes JSON text
        // under the parameter key, next to the login action, and encryptMap turns the whole outer
        // map into one form value.
        Map<String, String> params = new HashMap<String, String>();
        params.put(CryptoLib.getAction(), ApiKeys.getLoginAction());

        Map<String, String> req_data = new HashMap<String, String>();
        req_data.put(ApiKeys.getUserIdKey(), userId);
        req_data.put(ApiKeys.getPasswordKey(), password);
        req_data.put(ApiKeys.getDeviceKey(), DeviceInfo.getDeviceId(this));
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        HttpRequest request = new HttpRequest();
        request.setUrl(controllerUrl);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(params));

        // Offline, only a toast is shown; no task starts, so no progress dialog appears.
        if (NetworkUtil.isConnected(this)) {
            new LoginTask(this, request, userId, password).execute();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so only OK closes it; OK also clears the password and keeps the user id
        // for the next try.
        dialog.setCancelable(false);
        dialog.setTitle("Error");
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                passwordInput.setText("");
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void openVerification(String token, String verType) {
        Intent intent = new Intent(this, PhoneVarificationActivity.class);
        intent.putExtra("auth_token", token);
        intent.putExtra("ver_type", verType);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // finish drops the sign-in screen, so going back from verification does not return here.
        finish();
    }

    private void runSync(String token) {
        SyncDialogFragment syncDialog = SyncDialogFragment.newInstance();
        syncDialog.setToken(token);
        syncDialog.setCancelable(false);
        syncDialog.show(getSupportFragmentManager(), "dg");
    }

    /**
     * The CompletionCallback method; like openVerification, it replaces this screen rather than
     * stacking on it.
     */
    @Override
    public void onComplete() {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * A non-static inner class, so it calls the activity's getResources, showErrorDialog,
     * openVerification and runSync directly; userId and password are the trimmed values from
     * submitLogin.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private String userId;
        private String password;
        private ProgressDialog progressDialog;

        public LoginTask(Context context, HttpRequest request, String userId, String password) {
            this.context = context;
            this.request = request;
            this.userId = userId;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the wait dialog shows while the
            // request runs on the worker thread.
            progressDialog = ProgressDialog.show(this.context, "", getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Dismissed first, so the dialog closes on every path, including a null reply and a
            // parse failure.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (serverResponse == null) {
                showErrorDialog(getResources().getString(R.string.serv_error));
                return;
            }
            Logger.log(serverResponse);
            try {
                JSONObject response = new JSONObject(serverResponse.trim());
                // "data" is read as text and parsed as its own object before the response word is
                // checked. An INVALID reply therefore needs parseable data holding a msg; missing
                // or malformed data falls into the catch as a server error.
                JSONObject data = new JSONObject(response.getString("data"));
                if (response.getString("response").equalsIgnoreCase("VALID")) {
                    String token = data.getString("token");
                    String verType = data.getString("vertype");
                    // User, token and vertype are saved before branching, so both the verification
                    // screen and the sync dialog start from a stored session.
                    DeviceUtil.saveUser(this.context, ServerConfig.getDomainName(this.context), userId, password, true);
                    DeviceUtil.setUserToken(this.context, token);
                    DeviceUtil.setUserVertype(this.context, verType);
                    // The match ignores case; any other vertype, such as NONE, is synced here
                    // without a code.
                    if (verType.equalsIgnoreCase("OTP") || verType.equalsIgnoreCase("PIN")) {
                        openVerification(token, verType);
                    } else {
                        runSync(token);
                    }
                } else {
                    showErrorDialog(data.getString("msg"));
                }
            } catch (JSONException e) {
                // Appending "" turns a null message into the text "null" for the log.
                Logger.log(e.getMessage() + "");
                showErrorDialog(getResources().getString(R.string.serv_error));
            }
        }
    }
}
