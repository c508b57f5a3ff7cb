/*
 * Collects a phone number, an amount and an optional type and posts a top-up request for the
 * Service passed in the launching intent. onCreate reads the service, builds the request URL in
 * domain, binds the views and starts loader 0, whose operator list fills the operator spinner.
 * Picking an operator runs FetchPackagesTask, which fills the package spinner, and picking a
 * package copies its amount into the amount field. The send button or the Done key validates the
 * input and then opens a PIN dialog or a confirmation dialog. Either dialog leads to sendRequest,
 * which runs SendTopupTask; on a "VALID" reply the task stores the number locally and shows a
 * result dialog. The database and the suggestion cursor opened in onCreate are shared by these
 * steps and closed in onDestroy.
 */
package com.lorrania;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.adapter.BankSpinnerAdapter;
import com.lorrania.adapter.CategorySpinnerAdapter;
import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.loader.ServiceLoader;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Category;
import com.lorrania.model.Operator;
import com.lorrania.model.Service;
import com.lorrania.model.Transaction;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own loader callback for the operator list, as the click listener for the send and
 * pick buttons, and as the item listener for the number suggestions.
 */
public class DataPackageActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Operator>>, View.OnClickListener, AdapterView.OnItemClickListener {

    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private RadioGroup typeGroup;
    private RadioButton prepaidButton;
    private RadioButton postpaidButton;
    private Button sendButton;
    /**
     * Its uri, title, minimum, maximum and requiredPin choose the type options, the validation
     * range, the PIN step and the request action.
     */
    private Service service;
    /**
     * Suggestion cursor from setupNumberInput, held here so that onDestroy can close it.
     */
    private Cursor cursor;
    /**
     * Opened in onCreate, then closed and set to null in onDestroy; SendTopupTask checks for null
     * to decide whether to open its own instance.
     */
    private DatabaseAccess database;
    private MainApplication app;
    private Spinner packageSpinner;
    private Spinner operatorSpinner;
    /**
     * Set only by configureTypeOptions; showPinDialog and sendRequest read it to pick the type
     * label and the type value.
     */
    private boolean hasTypeOptions = false;
    /**
     * Every request on this screen is posted here. With no domain name configured it is only "/"
     * plus the controller, so a controller "x" gives "/x".
     */
    private String domain;
    /**
     * Shown by loadOperators, and dismissed and set to null in onLoadFinished.
     */
    private ProgressDialog progressDialog;
    private Button pickButton;

    /**
     * Copies the chosen package's amount into the amount field. The placeholder row has amount
     * "-1" and leaves the field unchanged, while a package with amount "199" sets the field to
     * "199".
     */
    private AdapterView.OnItemSelectedListener packageSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Category category = (Category) packageSpinner.getSelectedItem();
            if (category != null && !category.getAmount().equalsIgnoreCase("-1")) {
                amountInput.setText(category.getAmount());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * For a real operator, builds an encrypted request for that operator's packages and runs
     * FetchPackagesTask. When offline it only shows a toast, and the package spinner keeps
     * whatever it held before.
     */
    private AdapterView.OnItemSelectedListener operatorSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Operator operator = (Operator) operatorSpinner.getSelectedItem();
            if (operator != null && !operator.getId().equalsIgnoreCase("-1")) {
                Map<String, String> packParams = new HashMap<String, String>();
                // The action comes from DATA_PACKAGE_KEYS[1], while the operator list loaded in
                // onCreateLoader uses DATA_PACKAGE_KEYS[0].
                packParams.put(CryptoLib.getAction(), ApiKeys.DATA_PACKAGE_KEYS[1]);
                packParams.put(CryptoLib.getToken(), DeviceUtil.getUserToken(DataPackageActivity.this));

                Map<String, String> contentParams = new HashMap<String, String>();
                contentParams.put(ApiKeys.DATA_PACKAGE_KEYS[2], operator.getId());

                // The inner map is turned into one JSON string and stored as a single value of the
                // outer map, and then the whole outer map is encrypted.
                packParams.put(CryptoLib.getParameter(), RequestEncoder.toJson(contentParams));
                String encodedData = RequestEncoder.encryptMap(packParams);
                HttpRequest request = new HttpRequest();
                request.setUrl(domain);
                request.setMethod(CryptoLib.getMethod());
                request.addParam(CryptoLib.getDefaultAction(), encodedData);
                if (NetworkUtil.isConnected(DataPackageActivity.this)) {
                    new FetchPackagesTask(DataPackageActivity.this, request).execute();
                } else {
                    Toast.makeText(DataPackageActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            } else {
                // An operator with id "-1" only disables the package spinner; any entries already
                // in it stay there.
                packageSpinner.setEnabled(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_package_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = (MainApplication) this.getApplicationContext();
        database = new DatabaseAccess(this);
        database.open();
        // When a domain name is configured the request URL is domain + "/" + controller.
        if (ServerConfig.getDomainName(this) != null) {
            domain = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            domain = "/" + CryptoLib.getController();
        }
        // The launching intent must carry a Service under "SERV", because the next line reads its
        // title.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());
        packageSpinner = (Spinner) findViewById(R.id.spPackages);
        packageSpinner.setOnItemSelectedListener(packageSelectedListener);
        operatorSpinner = (Spinner) findViewById(R.id.spOperator);
        operatorSpinner.setOnItemSelectedListener(operatorSelectedListener);

        numberInput = (AutoCompleteTextView) findViewById(R.id.etNumber);
        numberInput.setOnItemClickListener(this);

        amountInput = (EditText) findViewById(R.id.etAmount);
        typeGroup = (RadioGroup) findViewById(R.id.rdGroup);
        prepaidButton = (RadioButton) findViewById(R.id.rdPrepaid);
        postpaidButton = (RadioButton) findViewById(R.id.rdPostpaid);
        sendButton = (Button) findViewById(R.id.btnSendNow);
        pickButton = (Button) findViewById(R.id.btnPickNumber);
        sendButton.setOnClickListener(this);
        pickButton.setOnClickListener(this);
        // Must run after the radio views are bound and the service is read, since it switches on
        // the service uri.
        configureTypeOptions();

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key goes through the same validation and PIN/confirm choice as the send
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInputs() && validateAmount()) {
                        if (service.getRequiredPin() == 1) {
                            showPinDialog();
                        } else {
                            showSendConfirmation();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Needs the database opened above, because the suggestion cursor is queried from it.
        setupNumberInput();
        // Runs last, so domain is set before onCreateLoader builds its request.
        loadOperators();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "SERV", the same key the launching intent uses, and under the keys that
        // the single-Bundle onRestoreInstanceState reads back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("SERV", service);
        outState.putString("DOMAIN", domain);
        outState.putSerializable("SER", service);
    }

    /**
     * This overload reads back only the service under "SERV"; domain stays as onCreate set it.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            service = (Service) savedInstanceState.getSerializable("SERV");
        }
    }

    /**
     * Uses loader id 0. initLoader returns the existing loader with that id if there is one, and
     * forceLoad makes it fetch again. When offline, no loader starts and the operator spinner
     * stays empty, so no packages can be fetched.
     */
    private void loadOperators() {
        if (NetworkUtil.isConnected(this)) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.opt_loading));
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onPause() {
        // Same loader id 0 as in loadOperators. A screen that only pauses keeps its loader, which
        // delivers the operators when the screen resumes.
        if (isFinishing()) getSupportLoaderManager().destroyLoader(0);
        super.onPause();
    }

    /**
     * A search with "" gives a cursor over the stored requests. Threshold 1 shows suggestions once
     * a single character has been typed.
     */
    private void setupNumberInput() {
        cursor = database.searchRequests("");
        RequestSuggestionAdapter adapter = new RequestSuggestionAdapter(this,
                cursor,
                0, database);
        numberInput.setAdapter(adapter);
        numberInput.setThreshold(1);
    }

    /**
     * Closes the cursor before the database it came from. Setting database to null is what a
     * SendTopupTask that is still running checks for.
     */
    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroy();
    }

    /**
     * Writes domain and service under "DOMAIN" and "SER", the keys that the one-argument
     * onRestoreInstanceState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putString("DOMAIN", domain);
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Restores both domain and service. Each save overload writes these keys, so they are present
     * whichever one ran.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            domain = savedInstanceState.getString("DOMAIN");
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Yes or No. Yes calls sendRequest,
     * which runs the validation again before sending.
     */
    private void showSendConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(service.getTitle());
        alertDialogBuilder.setMessage(getResources().getString(R.string.send_title));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No PIN on this path. sendRequest sends an empty PIN unless the service's
                        // requiredPin is 1.
                        sendRequest(null);
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a summary of the type, number and amount above a PIN field. The dialog cannot be
     * dismissed by touching outside it, so it closes only through its own buttons.
     */
    private void showPinDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_pin_dialog, null);
        final TextView typeText = (TextView) dialogView.findViewById(R.id.txtType);
        final TextView numberText = (TextView) dialogView.findViewById(R.id.txtNumber);
        final TextView amountText = (TextView) dialogView.findViewById(R.id.txtAmount);
        final EditText pinInput = (EditText) dialogView.findViewById(R.id.etPinNumber);
        TextView titleText = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
        titleText.setText(getResources().getString(R.string.pinconfm));
        final Button confirmButton = (Button) dialogView.findViewById(R.id.btnConfirm);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        confirmButton.setText(getResources().getString(R.string.conf));
        cancelButton.setText(getResources().getString(R.string.cancel));

        alertDialogBuilder.setView(dialogView);
        final AlertDialog dialog = alertDialogBuilder.create();

        // With the type group shown, the label is the text of the checked option, and the second
        // option's text is used whenever the first is not checked. Without the group, a generic
        // transaction label is shown.
        if (hasTypeOptions) {
            if (prepaidButton.isChecked()) {
                typeText.setText(prepaidButton.getText().toString());
            } else {
                typeText.setText(postpaidButton.getText().toString());
            }
        } else {
            typeText.setText(getResources().getString(R.string.trns));
        }
        // Number and amount are trimmed here for display; sendRequest trims them again from the
        // fields when it sends.
        numberText.setText(numberInput.getText().toString().trim());
        amountText.setText(amountInput.getText().toString().trim());

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(pinInput, DataPackageActivity.this);

                // A PIN that fails the required check closes the dialog without sending, so the
                // user has to press send again.
                if (isPinValid(pinInput)) {
                    // The PIN text is passed untrimmed, as typed.
                    sendRequest(pinInput.getText().toString());
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button is enabled only while the trimmed PIN is non-empty, so a PIN
                // of only spaces disables it.
                if (pinInput.getText().toString().trim().length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Only "flexiload", "bkash" and "intopup" show the two-option group. Any other uri hides it
     * and sends an empty type value. A null uri throws NullPointerException in the switch.
     */
    private void configureTypeOptions() {
        switch (service.getUri()) {
            case "flexiload":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            case "bkash":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Cash In");
                postpaidButton.setText("Cash Out");
                break;
            case "intopup":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            default:
                hasTypeOptions = false;
                typeGroup.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The up arrow finishes the screen with the same slide animation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back finishes the screen with the slide animation; all other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isPinValid(EditText pin) {
        return InputValidator.validateRequired(pin);
    }

    /**
     * Both required checks run before either result is used, so the number field is checked even
     * when the amount is empty. The method returns true only when both fields pass.
     */
    private boolean validateInputs() {
        boolean numberValidation = InputValidator.validateRequired(numberInput);
        boolean amountValidation = InputValidator.validateRequired(amountInput);

        if (!amountValidation) {
            return false;
        }

        return numberValidation;
    }

    /**
     * Checks the amount against the service's own minimum and maximum.
     */
    public boolean validateAmount() {
        return InputValidator.validateAmountRange(amountInput, service.getMinimum(), service.getMaximum());
    }

    @Override
    public void onClick(View v) {
        // The send case matches the Done-key path. The pick case opens the contact phone picker
        // with request code 1202, which onActivityResult matches.
        switch (v.getId()) {
            case R.id.btnSendNow:
                if (validateInputs() && validateAmount()) {
                    if (service.getRequiredPin() == 1) {
                        showPinDialog();
                    } else {
                        showSendConfirmation();
                    }
                }
                break;
            case R.id.btnPickNumber:
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, 1202);
                break;
            default:
                break;
        }
    }

    /**
     * Called from both dialogs and validates again before it builds anything. With validation
     * failing, it sends nothing and shows no message of its own.
     */
    private void sendRequest(String pin) {
        KeyboardUtils.hideKeyboard(amountInput, this);

        if (this.validateInputs() && this.validateAmount()) {
            Map<String, String> packParams = new HashMap<String, String>();
            // For a top-up the action is the service uri itself, trimmed.
            packParams.put(CryptoLib.getAction(), service.getUri().trim());
            packParams.put(CryptoLib.getToken(), DeviceUtil.getUserToken(DataPackageActivity.this));

            Map<String, String> contentParams = new HashMap<String, String>();
            contentParams.put(ApiKeys.RECHARGE_KEYS[0], numberInput.getText().toString().trim());
            contentParams.put(ApiKeys.RECHARGE_KEYS[1], amountInput.getText().toString().trim());
            // Type value is "1" when the first option is checked and "2" otherwise, which includes
            // the case where neither option is checked. Without type options the value is empty.
            if (hasTypeOptions) {
                if (prepaidButton.isChecked()) {
                    contentParams.put(ApiKeys.RECHARGE_KEYS[2], "1");
                } else {
                    contentParams.put(ApiKeys.RECHARGE_KEYS[2], "2");
                }
            } else {
                contentParams.put(ApiKeys.RECHARGE_KEYS[2], "");
            }
            // The PIN is included only for services with requiredPin 1. Otherwise the key is sent
            // with an empty value.
            if (service.getRequiredPin() == 1) {
                contentParams.put(ApiKeys.getPinKey(), pin);
            } else {
                contentParams.put(ApiKeys.getPinKey(), "");
            }
            // This screen always sends "-1" for these two keys.
            contentParams.put(ApiKeys.RECHARGE_KEYS[3], "-1");
            contentParams.put(ApiKeys.RECHARGE_KEYS[4], "-1");
            packParams.put(CryptoLib.getParameter(), RequestEncoder.toJson(contentParams));
            // Built the same way as the package and operator requests: a JSON parameter string
            // inside the outer map, which is then encrypted as a whole.
            String encodedData = RequestEncoder.encryptMap(packParams);
            Logger.log("bka " + encodedData);
            HttpRequest request = new HttpRequest();
            request.setUrl(domain);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), encodedData);
            Logger.log("bka " + request.getUrl());
            if (NetworkUtil.isConnected(this)) {
                new SendTopupTask(this, request).execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the request off the main thread. A progress dialog is shown before the call and closed
     * when the reply is handled on the main thread.
     */
    private class SendTopupTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progress;

        public SendTopupTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(DataPackageActivity.this, "", getResources().getString(R.string.sending));
        }

        @Override
        protected void onPostExecute(String result) {
            handleSendResult(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestSend(params);
        }

        protected String requestSend(Void... arg) {
            return HttpClient.execute(request);
        }

        /**
         * Any exception thrown while dismissing the progress dialog is logged rather than stopping
         * the reply handling, and progress is set to null either way.
         */
        protected void handleSendResult(String response) {
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progress = null;
            }

            // A null reply shows no dialog at all; the user only sees the progress dialog close.
            if (response != null) {
                Logger.log(response);
                try {
                    JSONObject jobj = new JSONObject(response.trim());
                    // "data" is parsed before "response" is checked. A reply without a parsable
                    // data object therefore goes to the catch and shows the generic server error.
                    JSONObject data = new JSONObject(jobj.getString("data"));
                    if (jobj.getString("response").equalsIgnoreCase("VALID")) {
                        Transaction trax = new Transaction();
                        // The number and amount are read from the fields when the reply arrives,
                        // not when the request was built.
                        trax.setNumber(numberInput.getText().toString().trim());
                        trax.setAmount(Double.parseDouble(amountInput.getText().toString().trim()));
                        trax.setService(service.getUri());
                        // One stored transaction per number: an existing number is updated, a new
                        // one is inserted. A screen destroyed meanwhile has closed its database,
                        // so the number is then stored through one opened for it.
                        DatabaseAccess store = database != null ? database : new DatabaseAccess(context);
                        store.open();
                        if (store.hasRequest(numberInput.getText().toString().trim())) {
                            store.updateRequest(trax);
                        } else {
                            store.insertRequest(trax);
                        }
                        if (store != database) store.close();

                        // The OK button of the success dialog clears the number and amount fields.
                        showResultDialog(context, "Success", data.getString("msg"), true);
                    } else {
                        showResultDialog(context, "Error", data.getString("msg"), false);
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + "");
                    showResultDialog(context, "Error", context.getResources().getString(R.string.serv_error), false);
                }
            }
        }
    }

    /**
     * Column 1 of the suggestion row supplies the text put into the number field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor selected = (Cursor) parent.getAdapter().getItem(position);
        numberInput.setText(selected.getString(1));
        // the row's cursor is the suggestion adapter's own, kept open for the next suggestions
    }

    /**
     * Fills the number field from a contact picked through request code 1202. The picked row's
     * NUMBER column is reduced to digits and then has known prefixes rewritten.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 1202 && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();
            Cursor cursor = getContentResolver()
                    .query(contactUri, null, null, null, null);
            // Reads the first row of the picked contact's data.
            cursor.moveToFirst();
            String mobileNumber = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    .trim();
            // Removes every non-digit, including "+", spaces and hyphens, so "+880 1234" becomes
            // "8801234".
            mobileNumber = mobileNumber.replaceAll("[\\D]", "");

            if (mobileNumber.contains("-")) {
                mobileNumber = mobileNumber.replace("-", "");
            }

            // Turn international prefixes into the local number format
            if (mobileNumber.startsWith("880")) {
                mobileNumber = mobileNumber.replaceFirst("880", "0");
            }

            if (mobileNumber.startsWith("0088")) {
                mobileNumber = mobileNumber.replaceFirst("0088", "");
            }

            if (mobileNumber.startsWith("00")) {
                mobileNumber = mobileNumber.replaceFirst("00", "");
            }

            numberInput.setText(mobileNumber);
            cursor.close();
        }
    }

    /**
     * Only loader id 0 is started, and the request carries just the action from
     * DATA_PACKAGE_KEYS[0] and the token, with no parameter map. The result arrives in
     * onLoadFinished.
     */
    @Override
    public Loader<ArrayList<Operator>> onCreateLoader(int id, Bundle args) {
        Map<String, String> packParams = new HashMap<String, String>();
        packParams.put(CryptoLib.getAction(), ApiKeys.DATA_PACKAGE_KEYS[0]);
        packParams.put(CryptoLib.getToken(), DeviceUtil.getUserToken(DataPackageActivity.this));
        String encodedData = RequestEncoder.encryptMap(packParams);
        HttpRequest request = new HttpRequest();
        request.setUrl(domain);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), encodedData);

        return new ServiceLoader(this, request);
    }

    /**
     * A non-empty list fills the operator spinner. A null or empty list sets the adapter to null,
     * which leaves the spinner empty so no package fetch can start.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Operator>> loader, ArrayList<Operator> data) {
        if (data != null && data.size() > 0) {
            BankSpinnerAdapter optionAdapter = new BankSpinnerAdapter(this, data);
            operatorSpinner.setAdapter(optionAdapter);
        } else {
            operatorSpinner.setAdapter(null);
        }

        // The dismissal is guarded the same way as in the two tasks, and progressDialog is set to
        // null even if dismiss throws.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            Logger.log(e.getMessage() + " ");
        } catch (final Exception e) {
            Logger.log(e.getMessage() + " ");
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Nothing is held from the loader here, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Operator>> loader) {

    }

    /**
     * Fetches the package list for one operator. It shows a progress dialog before the call and
     * rebuilds the package spinner from the reply.
     */
    private class FetchPackagesTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private HttpRequest request;
        private ProgressDialog progress;

        public FetchPackagesTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(DataPackageActivity.this, "", getResources().getString(R.string.amt_loading));
        }

        @Override
        protected void onPostExecute(String result) {
            parsePackages(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestPackages(params);
        }

        protected String requestPackages(Void... arg) {
            return HttpClient.execute(request);
        }

        /**
         * Only a "VALID" reply that parses fully fills and enables the spinner. A null reply, any
         * other response value or a JSON error disables it, and any entries already in it stay
         * there.
         */
        protected void parsePackages(String response) {
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progress = null;
            }

            if (response != null) {
                Logger.log(response);
                try {
                    JSONObject jobj = new JSONObject(response.trim());
                    if (jobj.getString("response").equalsIgnoreCase("VALID")) {
                        ArrayList<Category> categories = new ArrayList<Category>();
                        // The placeholder is always at position 0 with amount "-1", which
                        // packageSelectedListener skips. A reply with two packages gives three
                        // entries.
                        Category placeholder = new Category();
                        placeholder.setTitle("-- Packages --");
                        placeholder.setAmount("-1");
                        categories.add(placeholder);

                        JSONObject data = new JSONObject(jobj.getString("data"));
                        JSONArray packages = data.getJSONArray("packages");
                        for (int i = 0; i < packages.length(); i++) {
                            JSONObject pack = packages.getJSONObject(i);
                            Category category = new Category();
                            category.setTitle(pack.getString("title"));
                            category.setAmount(pack.getString("amount"));
                            categories.add(category);
                        }

                        CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(context, categories);
                        packageSpinner.setAdapter(categoryAdapter);
                        packageSpinner.setEnabled(true);
                    } else {
                        packageSpinner.setEnabled(false);
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + "");
                    packageSpinner.setEnabled(false);
                }
            } else {
                packageSpinner.setEnabled(false);
            }
        }
    }

    /**
     * The dialog is built on the activity, while the button text comes from the passed context.
     * Only a success clears the inputs, so after an error the user can retry with the same values.
     */
    private void showResultDialog(Context context, String title, String message, final boolean isSuccess) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DataPackageActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isSuccess) {
                    clearInputs();
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The number and amount are cleared, while the operator, package and type choices stay as they
     * are.
     */
    private void clearInputs() {
        numberInput.setText("");
        amountInput.setText("");
    }
}
