/*
 * Asks the user for a verification code, either typed in or filled from an SMS, and has it checked
 * by the SMS service in the background. submitCode starts SMSService with the code and shows a
 * progress dialog; the service's answer comes back as a local broadcast that resultReceiver
 * handles. A success opens SyncDialogFragment with the auth token, a block shows an alert that
 * leads back to MainActivity, and onComplete moves on to the dashboard. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it hears answers only while this screen exists.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.dialogs.SyncDialogFragment;
import com.lorrania.callback.CompletionCallback;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.ServerConfig;
import com.lorrania.services.SMSService;

import java.util.IllegalFormatException;

public class PhoneVarificationActivity extends AppCompatActivity implements View.OnClickListener,CompletionCallback {
    private Button continueButton;
    private EditText codeInput;
    private String authToken;
    private String verificationType;
    private TextView infoText;
    private TextView brandText;
    private ProgressDialog progressDialog;
    /**
     * Every answer first closes the progress dialog; then an error clears the code, and otherwise
     * extra_msg chooses between filling the code, starting the sync and showing the block alert.
     * Any other value of extra_msg does nothing more.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                // Any exception while dismissing is only logged, and finally clears the field
                // either way, so a later answer will not try to dismiss the same dialog again.
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }
                    }
                } catch (IllegalFormatException ifex) {
                    Logger.log(ifex.getMessage() + " ");
                } catch (Exception ex) {
                    Logger.log(ex.getMessage() + " ");
                } finally {
                    progressDialog = null;
                }

                String msg = intent.getStringExtra("extra_msg");
                boolean hasError = intent.getBooleanExtra("has_error", false);

                if (hasError) {
                    // Clearing the text runs the TextWatcher, which disables the button as well.
                    codeInput.setText("");
                    continueButton.setEnabled(false);
                } else {
                    switch (msg) {
                        case "sms":
                            String code = intent.getStringExtra("extra_code");
                            // setText runs the TextWatcher, which enables the button because the
                            // text is now non-empty; the next line then disables it, so it stays
                            // disabled.
                            codeInput.setText(code);
                            continueButton.setEnabled(false);
                            break;
                        case "success":
                            continueButton.setEnabled(true);
                            // Posted so that the fragment transaction runs after onReceive
                            // returns; commitAllowingStateLoss lets it commit even if the
                            // activity's state was already saved.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SyncDialogFragment syncDialog = SyncDialogFragment.newInstance();
                                    if (!syncDialog.isAdded()) {
                                        syncDialog.setToken(authToken);
                                        syncDialog.setCancelable(false);
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        transaction.add(syncDialog, "dg");
                                        transaction.commitAllowingStateLoss();
                                    }
                                }
                            });
                            break;

                        case "block":
                            continueButton.setEnabled(true);
                            // The alert cannot be cancelled, so its OK button, which opens
                            // MainActivity, is the only way out.
                            showAlert("QUICKTOPUP", "Maximum retry limit exist");
                            break;

                    }
                }


            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag is set before super.onCreate and before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.layout_six);
        // registered once for the screen's life, within this app only, so that no other app can
        // send the code check's result
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("ezzeload.com.ezzeload.intent.action.MESSAGE_RESP"));
        authToken = getIntent().getStringExtra("auth_token");
        verificationType = getIntent().getStringExtra("ver_type");
        infoText = (TextView) findViewById(R.id.resetPasswordInfo);

        // ver_type picks the info text: OTP and PIN each have their own string, and any other
        // value keeps the layout's text.
        if (verificationType.equalsIgnoreCase("OTP")) {

            infoText.setText(getResources().getString(R.string.verification));

        }
        if (verificationType.equalsIgnoreCase("PIN")) {
            infoText.setText(getResources().getString(R.string.pinverification));


        }
        codeInput = (EditText) findViewById(R.id.etVerification);
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);
        // The keyboard's Done action submits just as the Continue button does.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                    return true;
                }
                return false;
            }


        });

        brandText = (TextView) findViewById(R.id.txtBrandName);
        brandText.setText(ServerConfig.getBrandName(this));

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The button is enabled only by non-blank text: "  " trims to length 0 and keeps
                // it disabled.
                if (codeInput.getText().toString().trim().length() > 0) {

                    continueButton.setEnabled(true);

                } else {
                    continueButton.setEnabled(false);
                }

            }
        });


    }

    // Checks that the entered code is valid
    private boolean isCodeValid() {
        return InputValidator.validateRequired(codeInput);
    }

    @Override
    public void onClick(View view) {
        submitCode();
    }

    /**
     * Shared by the button and the keyboard's Done action; the code goes to SMSService under the
     * key VPC, and the result returns later through resultReceiver.
     */
    private void submitCode() {
        KeyboardUtils.hideKeyboard(codeInput, this);
        if (isCodeValid()) {
            String code = codeInput.getText().toString().trim();
            if (NetworkUtil.isConnected(this)) {
                Intent serIntent = new Intent(this, SMSService.class);
                serIntent.putExtra("VPC", code);
                startService(serIntent);
                // The dialog stays up until resultReceiver dismisses it.
                progressDialog = ProgressDialog.show(PhoneVarificationActivity.this, "", "Verifying...");
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while the user waits for the SMS or the check; onDestroy clears the
        // flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    private void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                openMainActivity();
                dialog.dismiss();
            }
        });
        builder.show();


    }

    /**
     * finish comes before the transition override so that the slide animation applies to leaving
     * this screen.
     */
    private void openMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }



    /**
     * Leaves for the dashboard and finishes, so going back does not return to code entry.
     */
    @Override
    public void onComplete() {

        Logger.log("From Phone");
        Intent intent = new Intent(this, MainDashboardActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();


    }
}
