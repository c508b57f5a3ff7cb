/*
 * Lets the user enter a server domain, checks it with the server in a background task, and on a
 * VALID reply stores the domain and brand through ServerConfig before opening MainActivity. The
 * stored domain always carries the scheme the server asks for. onCreate builds the screen and
 * requests phone-state and storage permissions. Once they are granted, checkSavedDomain re-checks
 * any stored domain on its own, while the Continue button or the keyboard Done action runs
 * submitDomain for typed input. Both paths build the same request and hand it to DomainCheckTask,
 * whose onPostExecute reads the JSON reply and either saves and navigates or shows an error
 * dialog. When the reply arrives, the task reads the EditText again rather than reusing the URL it
 * sent.
 */
package com.lorrania;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lorrania.api.ApiParams;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceInfo;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ScreenNavigator;
import com.lorrania.util.ServerConfig;
import com.permission.base.BaseActivity;
import com.permission.base.PermissionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only in onResume, to animate its first child into view.
     */
    private ViewFlipper flipper;
    private EditText domainInput;
    private Button continueButton;
    private TextView poweredByLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the window is
        // configured before any content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.domain_layout);

        flipper = (ViewFlipper) findViewById(R.id.vwflipper);

        domainInput = (EditText) findViewById(R.id.etDomainName);
        continueButton = (Button) findViewById(R.id.btnContinue);
        // Continue starts disabled; the TextWatcher below enables it only once the trimmed text is
        // longer than 6 characters.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this);

        poweredByLabel = (TextView)findViewById(R.id.txtPoweredBy);
        poweredByLabel.setOnClickListener(this);

        // The automatic check of a saved domain runs only from the onGranted callback, so it does
        // not happen until the permissions are granted.
        requestPermissions();

		domainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits; returning true consumes it, and any other action
				// falls through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitDomain();
					return true;
				}
				return false;
			}
		});

		domainInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                String text = domainInput.getText().toString().trim();
                // Only length is checked here, and format is checked later by isDomainValid. For
                // example, "abc.com" is 7 characters and enables the button, while "a.co" (4)
                // disables it.
                if(text.length() > 6) {
                    if(!continueButton.isEnabled()) {
                        continueButton.setEnabled(true);
                    }
                } else {
                    continueButton.setEnabled(false);
                }
            }
        });

        // Prefilling fires the TextWatcher, so a stored domain longer than 6 characters leaves
        // Continue enabled.
        if (ServerConfig.getDomainName(this) != null) {
            domainInput.setText(ServerConfig.getDomainName(this));
        }
    }

    /**
     * Both permissions are requested together. onGranted always continues to checkSavedDomain, and
     * the READ_PHONE_STATE test only controls whether the device id is logged. onDenied shows a
     * rationale dialog instead.
     */
    private void requestPermissions() {
        PermissionManager.getInstance().request(
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionRequest permissionRequest) {
                        if (permissionRequest.isGranted(Manifest.permission.READ_PHONE_STATE)) {
                            Logger.log(DeviceInfo.getDeviceId(DomainActivity.this) + " ");
                        }
                        checkSavedDomain();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionDenial permissionDenial, String... strings) {
                        PermissionManager.getInstance().showRationale("Allow Permissions", "DEMOAPP app need permissions for work properly", null, permissionDenial);
                    }
                },
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void checkSavedDomain() {
        // When ServerConfig reports no stored domain, nothing is sent, and the user must type one
        // and press Continue.
        if (TextUtils.isEmpty("") && ServerConfig.isDomainEmpty(this)) {
            Logger.log("Please Enter Your Domain");
        } else if (!ServerConfig.isDomainEmpty(this)) {
            // The automatic check runs only for domain types 1 and 2; for any other stored type
            // the field is left as it is and no request is made.
            if (ServerConfig.getDomainType(this) == 2 || ServerConfig.getDomainType(this) == 1) {
                String domain = ServerConfig.getDomainName(this);
                if (domain != null) {
                    domainInput.setText(domain);
                    verifyDomain(domain);
                } else {
                    domainInput.setText("");
                    verifyDomain("");
                }
            }
        } else {
            Logger.log("Please Enter Your Domain");
        }
    }

    /**
     * finish() after startActivity removes this screen from the back stack; the transition call
     * after it gives the slide animation.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the activity resumes while child 0 is showing, that child is animated in from
		// the right.
		if (flipper.getDisplayedChild() == 0) {
			ScreenNavigator.showFromRight(0, flipper);
		}
	}

	/**
	 * Both validators always run, with no short-circuit, so each can flag the field on its own;
	 * the result is false if either fails.
	 */
	private boolean isDomainValid() {
		boolean valid = InputValidator.validateRequired(domainInput);
		if (!InputValidator.validateDomain(domainInput, true)) valid = false;
		return valid;
	}

    @Override
    public void onClick(View view) {
        // The Continue button and the powered-by label share this listener, and the view id
        // selects the action.
        switch (view.getId()) {
            case R.id.btnContinue:
                submitDomain();
                break;
            case R.id.txtPoweredBy:
                openWebsite();
                break;
        }
    }

    private void openWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/"));
        startActivity(browserIntent);
    }

    /**
     * Builds the check request from the typed text. If the text is invalid or the device is
     * offline, nothing is sent.
     */
    private void submitDomain() {
        KeyboardUtils.hideKeyboard(domainInput, this);
        if (isDomainValid()) {
            String domain_url = domainInput.getText().toString().trim();
            String controller = CryptoLib.getController();

            String dom_url = domain_url + "/" + controller;
            // A domain typed without a scheme is checked over plain http
            if(!domain_url.startsWith("http://") && !domain_url.startsWith("https://")) {
                dom_url = "http://" + domain_url + "/" + controller;
            }
            Logger.log(dom_url);

            // The action pair is put in a map and passed through RequestEncoder.encryptMap, and
            // the result is sent as the single parameter under CryptoLib.getDefaultAction().
            // verifyDomain and the other screens use the same shape.
            Map<String, String> encoded_map = new HashMap<String, String>();
            encoded_map.put(CryptoLib.getAction(), ApiParams.domainAction());
            String encoded = RequestEncoder.encryptMap(encoded_map);

            HttpRequest request = new HttpRequest();
            request.setUrl(dom_url);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), encoded);
            Logger.log(request.getUrl());

            // Connectivity is checked only after the request is built. When offline, a toast is
            // shown and neither the analytics event nor the request is sent.
            if(NetworkUtil.isConnected(this)) {
                // The analytics event is logged before the request runs, so it counts attempts
                // rather than successful checks.
                logDomainEvent(dom_url);

                new DomainCheckTask(this, request).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Works like submitDomain but sends to domain_url unchanged. Validity is still judged from the
     * EditText, which checkSavedDomain fills with the same value just before calling this.
     */
    private void verifyDomain(final String domain_url) {
        KeyboardUtils.hideKeyboard(domainInput, this);
        if (isDomainValid()) {
            String controller = CryptoLib.getController();

            String dom_url = domain_url + "/" + controller;
            Logger.log(dom_url);

            Map<String, String> encoded_map = new HashMap<String, String>();
            encoded_map.put(CryptoLib.getAction(), ApiParams.domainAction());
            String encoded = RequestEncoder.encryptMap(encoded_map);

            HttpRequest request = new HttpRequest();
            request.setUrl(dom_url);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), encoded);
            Logger.log(request.getUrl());

            if(NetworkUtil.isConnected(this)) {
                logDomainEvent(dom_url);

                new DomainCheckTask(this, request).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends an Answers custom event named DOMAIN with the full request URL as its attribute.
     */
    private void logDomainEvent(String dom_url) {
        CustomEvent m_dom_ev = new CustomEvent("DOMAIN").putCustomAttribute("domain_url", dom_url);
        Answers.getInstance().logCustom(m_dom_ev);
    }

    /**
     * Shows a non-cancelable error dialog whose only button dismisses it; any exception from
     * building or showing the dialog is caught and logged instead of propagating.
     */
    private void showErrorDialog(Context cntx, String msg) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.err));
            dialog.setMessage(msg);
            dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }
    }

    /**
     * The task keeps the Context it was given for the ServerConfig and DeviceUtil writes, but
     * reads the EditText and shows dialogs through the enclosing activity.
     */
    private class DomainCheckTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progressDialog;

        public DomainCheckTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the request starts, and onPostExecute
            // always tries to dismiss it.
            progressDialog = ProgressDialog.show(DomainActivity.this, "", DomainActivity.this.getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute treats a null result as a failed check.
            return HttpClient.execute(this.request);
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Dismissal is wrapped so an exception from a detached window cannot stop the reply
            // handling, and the field is cleared in finally either way.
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

            if(serverResponse != null) {
                JSONObject response_dom;
                Logger.log(serverResponse);
                try {
                    response_dom = new JSONObject(serverResponse.trim());
                    // A missing "response" key throws JSONException and lands in the catch below.
                    // Any value other than VALID, compared without case, shows the license error.
                    if (response_dom.getString("response").equalsIgnoreCase("VALID")) {
                        // "data" holds a JSON string that is parsed into a second object, which
                        // must contain "ssl" and "brand".
                        JSONObject data_dom = new JSONObject(response_dom.getString("data"));
                        // This is the field's current text, not the URL that was sent.
                        String dom_temp = domainInput.getText().toString().trim();

                        // Normalize the scheme to what the server reports in "ssl"
                        String url_temp = "";
                        // First pass: a typed scheme is removed; with no typed scheme, one is
                        // added based on ssl.
                        if(dom_temp.startsWith("http://")) {
                            url_temp = dom_temp.substring(("http://").length());
                        } else if (dom_temp.startsWith("https://")) {
                            url_temp = dom_temp.substring(("https://").length());
                        } else {
                            if(data_dom.getString("ssl").equalsIgnoreCase("0")) {
                                url_temp = "http://" + dom_temp;
                            } else {
                                url_temp = "https://" + dom_temp;
                            }
                        }

                        if(data_dom.getString("ssl").equalsIgnoreCase("0")) {
                            DeviceUtil.setSslEnabled(context, false);
                            if(!url_temp.startsWith("http://")) {
                                url_temp = "http://" + url_temp;
                            }
                        } else {
                            DeviceUtil.setSslEnabled(context, true);
                            if(!url_temp.startsWith("https://")) {
                                if(url_temp.startsWith("http://")) {
                                    url_temp = "https://" + url_temp.substring(("http://").length());
                                } else if (url_temp.startsWith("https://")) {
                                    url_temp = "https://" + url_temp.substring(("https://").length());
                                } else {
                                    url_temp = "https://" + url_temp;
                                }
                            }
                        }

                        Logger.log(url_temp);
                        // The domain is saved as type 2. Navigation happens only if saveDomain
                        // returns true and the stored type reads back as 2; otherwise the screen
                        // stays with no message.
                        if (ServerConfig.saveDomain(this.context, url_temp, data_dom.getString("brand"), 2)
                                && ServerConfig.getDomainType(this.context) == 2) {
                            goToMain();
                        }
                    } else {
                        // A non-VALID reply, malformed JSON and a null response all show the same
                        // license message.
                        showErrorDialog(context, DomainActivity.this.getResources().getString(R.string.license));
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + "");
                    showErrorDialog(context, DomainActivity.this.getResources().getString(R.string.license));
                }
            } else {
                showErrorDialog(context, DomainActivity.this.getResources().getString(R.string.license));
            }
        }
    }
}
